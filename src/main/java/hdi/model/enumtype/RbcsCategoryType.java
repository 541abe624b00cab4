package hdi.model.enumtype;

import hdi.edi.qualifier.EdiQualifier;

import org.apache.commons.lang3.StringUtils;

/**
 * Levels of the Restructured BETOS Classification System (RBCS), used as the subtype of procedure
 * category entries.
 */
public enum RbcsCategoryType implements EdiQualifier {

    CATEGORY("CATEGORY", "Category"),
    SUBCATEGORY("SUBCATEGORY", "Subcategory"),
    FAMILY("FAMILY", "Family"),
    PROCEDURE("PROCEDURE", "Procedure"),
    ;

    private final String ediValue;
    private final String desc;

    /**
     * Matching ignores case. A null or unknown code returns null.
     */
    public static RbcsCategoryType fromEdi(final String ediCode) {
        for (final RbcsCategoryType v : values()) {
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

    RbcsCategoryType(final String ediValue, final String desc) {
        this.ediValue = ediValue;
        this.desc = desc;
    }
}
