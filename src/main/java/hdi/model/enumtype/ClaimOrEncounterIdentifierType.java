package hdi.model.enumtype;

import hdi.edi.qualifier.EdiQualifier;

import org.apache.commons.lang3.StringUtils;

/**
 * BHT06 claim or encounter identifier: tells claims to be paid from encounters sent for reporting.
 */
public enum ClaimOrEncounterIdentifierType implements EdiQualifier {

    CHARGEABLE("CH", "Chargeable"),
    REPORTING("RP", "Reporting"),
    SUBROGATION_DEMAND("31", "Subrogation Demand"),
    ;

    private final String ediValue;
    private final String desc;

    /**
     * Matching ignores case. A null or unknown code returns null.
     */
    public static ClaimOrEncounterIdentifierType fromEdi(final String ediCode) {
        for (final ClaimOrEncounterIdentifierType v : values()) {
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

    ClaimOrEncounterIdentifierType(final String ediValue, final String desc) {
        this.ediValue = ediValue;
        this.desc = desc;
    }
}
