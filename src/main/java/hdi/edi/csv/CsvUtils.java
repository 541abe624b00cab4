package hdi.edi.csv;

import hdi.codeent.CodeEntity;
import hdi.codeent.PrimaryCodeType;
import hdi.edi.edient.Reference;
import hdi.model.orgperson.EntityRole;
import hdi.model.orgperson.OrgOrPerson;
import hdi.model.orgperson.ProviderHolder;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Helpers for the CSV row classes. The prep methods never return null and never return an empty
 * list: the blank objects they make give the header its columns.
 */
public class CsvUtils {

    /**
     * Splits on commas and trims. Case and order are kept, empty items dropped; null gives an empty
     * set.
     */
    public static Set<String> stringListToSet(String commaSeparated) {
        var set = new LinkedHashSet<String>();
        for (String item : StringUtils.split(StringUtils.defaultString(commaSeparated), ',')) {
            if (StringUtils.isNotBlank(item)) {
                set.add(item.trim());
            }
        }
        return set;
    }

    /**
     * A missing code becomes a blank one of the given type; a blank procedure gets one blank
     * modifier so that the modifier columns exist.
     */
    public static CodeEntity prepCodeEnt(CodeEntity codeEnt, PrimaryCodeType type) {
        if (codeEnt != null) {
            return codeEnt;
        }
        var blank = new CodeEntity(type);
        if (type == PrimaryCodeType.PROCEDURE) {
            blank.addModifier(new CodeEntity(PrimaryCodeType.MODIFIER));
        }
        return blank;
    }

    /**
     * The input list is never changed; null or empty gives a new list with one blank code.
     */
    public static List<CodeEntity> prepCodeEnts(List<CodeEntity> codeEnts, PrimaryCodeType type) {
        return prepList(codeEnts, prepCodeEnt(null, type));
    }

    public static String codeFromCodeEnt(CodeEntity codeEnt) {
        return codeEnt == null ? null : codeEnt.code();
    }

    /**
     * A missing entity becomes a blank one of that role, with a blank address, contact, additional
     * id and taxonomy so that their columns exist.
     */
    public static OrgOrPerson prepOrgOrPerson(OrgOrPerson orgOrPerson, EntityRole role) {
        if (orgOrPerson != null) {
            return orgOrPerson;
        }
        return new OrgOrPerson()
                .entityRole(role)
                .address(new OrgOrPerson.Address())
                .contacts(prepList(null, new OrgOrPerson.Contact()))
                .additionalIds(prepReferenceList(null))
                .providerTaxonomy(new CodeEntity(PrimaryCodeType.PROVIDER_TAXONOMY));
    }

    public static OrgOrPerson prepProvider(ProviderHolder holder, EntityRole role) {
        return prepOrgOrPerson(holder.getProvider(role), role);
    }

    /**
     * Null or empty input gives a new list holding only blankElement (which may be null); other
     * input is returned as it is.
     */
    public static <T> List<T> prepList(List<T> list, T blankElement) {
        if (list != null && !list.isEmpty()) {
            return list;
        }
        List<T> blankList = new ArrayList<>();
        blankList.add(blankElement);
        return blankList;
    }

    public static List<Reference> prepReferenceList(List<Reference> refs) {
        return prepList(refs, new Reference());
    }
}
