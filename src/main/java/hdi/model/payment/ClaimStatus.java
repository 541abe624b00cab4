/*
 * Maps CLP02 claim status codes of an 835 payment to constants with descriptions, read through the
 * EdiQualifier accessors. fromEdi scans the constants in declaration order and compares with
 * equalsIgnoreCase, so "4" gives DENIED. A null or unlisted code, such as "5", gives null. No
 * trimming is done, so " 4" gives null too.
 */
package hdi.model.payment;

import hdi.edi.qualifier.EdiQualifier;

import org.apache.commons.lang3.StringUtils;

/**
 * Claim status codes of an 835 payment (CLP02).
 */
public enum ClaimStatus implements EdiQualifier {

    /**
     * Codes are one or two digits with no zero padding, so "01" matches nothing.
     */
    PROCESSED_AS_PRIMARY("1", "Processed as Primary"),
    PROCESSED_AS_SECONDARY("2", "Processed as Secondary"),
    PROCESSED_AS_TERTIARY("3", "Processed as Tertiary"),
    DENIED("4", "Denied"),
    PROCESSED_AS_PRIMARY_FORWARDED("19", "Processed as Primary, Forwarded to Additional Payer(s)"),
    PROCESSED_AS_SECONDARY_FORWARDED("20", "Processed as Secondary, Forwarded to Additional Payer(s)"),
    PROCESSED_AS_TERTIARY_FORWARDED("21", "Processed as Tertiary, Forwarded to Additional Payer(s)"),
    REVERSAL_OF_PREVIOUS_PAYMENT("22", "Reversal of Previous Payment"),
    NOT_OUR_CLAIM_FORWARDED("23", "Not Our Claim, Forwarded to Additional Payer(s)"),
    PREDETERMINATION_PRICING_ONLY("25", "Predetermination Pricing Only - No Payment"),
    ;

    private final String ediValue;
    private final String desc;

    /**
     * Matching ignores case. A null or unknown code returns null.
     */
    public static ClaimStatus fromEdi(final String ediCode) {
        for (final ClaimStatus v : values()) {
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

    ClaimStatus(final String ediValue, final String desc) {
        this.ediValue = ediValue;
        this.desc = desc;
    }
}
