package hdi.model.enumtype;

import hdi.edi.qualifier.EdiQualifier;

import org.apache.commons.lang3.StringUtils;

/**
 * Levels of the health care provider taxonomy, used as the subtype of taxonomy category entries.
 */
public enum ProviderTaxonomyType implements EdiQualifier {

    GROUPING("GROUPING", "Grouping"),
    CLASSIFICATION("CLASSIFICATION", "Classification"),
    SPECIALIZATION("SPECIALIZATION", "Specialization"),
    ;

    private final String ediValue;
    private final String desc;

    /**
     * Matching ignores case. A null or unknown code returns null.
     */
    public static ProviderTaxonomyType fromEdi(final String ediCode) {
        for (final ProviderTaxonomyType v : values()) {
            if (StringUtils.equalsIgnoreCase(ediCode, v.ediValue)) return v;
        }
        return null;
    }

    @Override
    public String ediValue() {
        return ediValue;
    }

    @Override
    public String desc() {
        return desc;
    }

    ProviderTaxonomyType(final String ediValue, final String desc) {
        this.ediValue = ediValue;
        this.desc = desc;
    }
}
