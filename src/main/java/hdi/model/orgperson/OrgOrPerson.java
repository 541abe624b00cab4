/*
 * Builds a person or organization from an NM1 or N1 segment and then from the segments under it.
 * populateFromSegInitial runs first: it maps the segment's elements with the shared mapper, and
 * for a billing provider it takes the taxonomy from PRV siblings under the same parent. It also
 * keeps a cloned copy of the segment in seg. populateFromSeg relies on that copy to ignore
 * segments outside its own loop. It then fills the address, demographics, extra ids, tax id,
 * contacts or taxonomy, depending on the segment type.
 */
package hdi.model.orgperson;

import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.ANY;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;

import hdi.codeent.CodeEntity;
import hdi.edi.edient.EdiEntFactory;
import hdi.edi.edient.EdiEntity;
import hdi.edi.edient.Reference;
import hdi.edi.legacyparser.SegmentType;
import hdi.edi.objmapper.EdiObjectMapper;
import hdi.edi.objmapper.annotations.EdiElt;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.EdiSeg;
import hdi.model.enumtype.ReferenceType;
import hdi.util.CollectionUtils;

import java.time.LocalDate;
import java.util.List;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;
import org.springframework.data.annotation.Transient;

/**
 * A person or an organization named by an NM1 or N1 segment, with the N3/N4, REF, PER, DMG and
 * PRV segments of its own loop. Equality is identity.
 */
@Getter
@Setter
@Accessors(fluent = true)
@ToString
@FieldDefaults(level = AccessLevel.PRIVATE)
@JsonAutoDetect(fieldVisibility = ANY)
public class OrgOrPerson implements EdiEntity {
    /**
     * Shared by every instance; fields marked EdiElt.Exclude are set by the code in this class
     * instead.
     */
    public static EdiObjectMapper<OrgOrPerson> mapper = new EdiObjectMapper<>();
    public static final EdiObjectMapper<Address> addressMapper = new EdiObjectMapper<>();

    /**
     * Null until populateFromSegInitial runs, and populateFromSeg dereferences it, so the two
     * calls must come in that order.
     */
    @EdiElt.Exclude
    @Transient
    @JsonIgnore
    @ToString.Exclude
    EdiSeg seg;

    @EdiElt("entity_identifier_code")
    EntityRole entityRole;
    @EdiElt("entity_type_qualifier")
    String entityType;
    String lastNameOrOrgName;
    String firstName;
    String middleName;
    String namePrefix;
    String nameSuffix;
    @EdiElt("identification_code_qualifier")
    String identificationType;
    String identifier;
    /**
     * Set from EIN or SSN references only; a later one replaces an earlier one.
     */
    @EdiElt.Exclude
    String taxId;
    @EdiElt.Exclude
    List<Reference> additionalIds;
    @EdiElt.Exclude
    Address address;
    @EdiElt.Exclude
    List<Contact> contacts;
    @EdiElt.Exclude
    CodeEntity providerTaxonomy;
    String gender;
    LocalDate birthDate;

    @Override
    public void populateFromSegInitial(EdiSeg seg, EdiParsingResults results) {
        mapper.populate(this, seg);
        // The billing provider's PRV sits in the HL loop just before its NM1, so it is taken from
        // the segments already under that loop.
        if (entityRole == EntityRole.BILLING_PROVIDER && seg.parentSeg() != null) {
            // Each PRV child of the parent is passed to the taxonomy setter, so a later PRV can
            // replace an earlier one.
            for (EdiSeg sibling : seg.parentSeg().childSegs()) {
                if (sibling.isInType(SegmentType.PRV)) {
                    sibling.codeEntityConsumer(this::providerTaxonomy);
                }
            }
        }
        // Taken after the mapping and PRV scan; populateFromSeg uses this copy as the boundary of
        // the loop.
        this.seg = EdiSeg.cloneKeySegInfo(seg);
    }

    /**
     * Takes only the segments under its own NM1 or N1.
     */
    @Override
    public void populateFromSeg(EdiSeg seg, EdiParsingResults results) {
        if (!this.seg.isParentOf(seg)) {
            return;
        }
        if (seg.isInType(SegmentType.N3, SegmentType.N4)) {
            // N3 and N4 fill the same Address, created by whichever of them comes first.
            if (address == null) {
                address = new Address();
            }
            addressMapper.populate(address, seg);
        } else if (seg.isInType(SegmentType.DMG)) {
            // DMG is mapped onto this object itself, the same way the NM1 or N1 was.
            mapper.populate(this, seg);
        } else if (seg.entity() instanceof Reference reference) {
            additionalIds = CollectionUtils.initList(additionalIds, reference);
            // Every REF is collected in additionalIds; only EIN and SSN also set taxId.
            if (reference.type() == ReferenceType.EIN || reference.type() == ReferenceType.SSN) {
                taxId = reference.id();
            }
        } else if (seg.isInType(SegmentType.PER)) {
            addContacts(seg);
        } else if (seg.isInType(SegmentType.PRV)) {
            seg.codeEntityConsumer(this::providerTaxonomy);
        }
    }

    /**
     * PER holds a contact name and up to three qualifier/number pairs; each pair becomes a contact
     * with that name.
     */
    private void addContacts(EdiSeg seg) {
        String name = EdiEntFactory.rawElt(seg, 2);
        boolean isAdded = false;
        // i takes 3, 5 and 7, reading the qualifier at i and the number at i + 1: PER03/04,
        // PER05/06 and PER07/08.
        for (int i = 3; i <= 7; i += 2) {
            String number = EdiEntFactory.rawElt(seg, i + 1);
            // A pair without a number is skipped, even when its qualifier is present.
            if (number != null) {
                Contact contact = new Contact().name(name)
                        .communicationNumberQualifier(EdiEntFactory.rawElt(seg, i))
                        .communicationNumber(number);
                contacts = CollectionUtils.initList(contacts, contact);
                isAdded = true;
            }
        }
        // A PER with a name but no number still gives one name-only contact; a PER with neither
        // adds nothing.
        if (!isAdded && name != null) {
            contacts = CollectionUtils.initList(contacts, new Contact().name(name));
        }
    }

    /**
     * N3 and N4.
     */
    @Getter
    @Setter
    @Accessors(fluent = true)
    @ToString
    @FieldDefaults(level = AccessLevel.PRIVATE)
    @JsonAutoDetect(fieldVisibility = ANY)
    public static class Address {
        String addressLine1;
        String addressLine2;
        String city;
        String state;
        String zip;
        String countryCode;
    }

    /**
     * One communication number from a PER segment, with the contact name.
     */
    @Getter
    @Setter
    @Accessors(fluent = true)
    @ToString
    @FieldDefaults(level = AccessLevel.PRIVATE)
    @JsonAutoDetect(fieldVisibility = ANY)
    public static class Contact {
        String name;
        String communicationNumberQualifier;
        String communicationNumber;
    }
}
