package hdi.edi.qualifier;

import org.apache.commons.lang3.StringUtils;

/**
 * X12 transaction set identifier codes (ST01) of the transactions the converter reads.
 */
public enum TransactionSetType implements EdiQualifier {

    PAYMENT("835", "Health Care Claim Payment/Advice"),
    CLAIM("837", "Health Care Claim"),
    ;

    private final String ediValue;
    private final String desc;

    /**
     * A null or unknown code returns null.
     */
    public static TransactionSetType fromEdi(final String ediCode) {
        for (final TransactionSetType v : values()) {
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

    TransactionSetType(final String ediValue, final String desc) {
        this.ediValue = ediValue;
        this.desc = desc;
    }
}
