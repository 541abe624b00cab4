/*
 * Maps the LIN02 drug product id qualifiers to constants, each with a two-letter code and a
 * description exposed through EdiQualifier. fromEdi scans the constants in declaration order and
 * compares with equalsIgnoreCase, so "n4" gives NDC and "XX" gives null.
 */
package hdi.model.enumtype;

import hdi.edi.qualifier.EdiQualifier;

import org.apache.commons.lang3.StringUtils;

/**
 * Drug product id qualifiers (LIN02).
 */
public enum DrugIdentificationType implements EdiQualifier {

    NDC("N4", "National Drug Code"),
    EAN_UCC_13("EN", "EAN/UCC-13"),
    EAN_UCC_8("EO", "EAN/UCC-8"),
    HIBC("HI", "Health Industry Bar Code Supplier Labeling Standard"),
    GTIN("UK", "GTIN 14-digit Data Structure"),
    UPC("UP", "UCC-12"),
    ;

    private final String ediValue;
    private final String desc;

    /**
     * Matching ignores case. A null or unknown code returns null.
     */
    public static DrugIdentificationType fromEdi(final String ediCode) {
        for (final DrugIdentificationType v : values()) {
            if (StringUtils.equalsIgnoreCase(ediCode, v.ediValue)) return v;
        }
        return null;
    }

    /**
     * Every constant answers true, whichever qualifier it stands for.
     */
    @Override
    public boolean isMedicalCode() {
        return true;
    }

    @Override
    public String ediValue() {
        return ediValue;
    }

    @Override
    public String desc() {
        return desc;
    }

    DrugIdentificationType(final String ediValue, final String desc) {
        this.ediValue = ediValue;
        this.desc = desc;
    }
}
