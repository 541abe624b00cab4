/*
 * Maps the BPR04 payment method codes of an 835 to enum constants, each holding its code and a
 * readable description, exposed through the EdiQualifier accessors; fromEdi turns a parsed code
 * back into a constant.
 */
package hdi.model.payment;

import hdi.edi.qualifier.EdiQualifier;

import org.apache.commons.lang3.StringUtils;

/**
 * Payment method codes of an 835 transaction (BPR04).
 */
public enum PaymentMethodType implements EdiQualifier {

    ACH("ACH", "Automated Clearing House (ACH)"),
    BOP("BOP", "Financial Institution Option"),
    CHECK("CHK", "Check"),
    WIRE_TRANSFER("FWT", "Federal Reserve Funds/Wire Transfer - Nonrepetitive"),
    NON_PAYMENT("NON", "Non-Payment Data"),
    ;

    private final String ediValue;
    private final String desc;

    /**
     * Matching ignores case. A null or unknown code returns null.
     */
    public static PaymentMethodType fromEdi(final String ediCode) {
        for (final PaymentMethodType v : values()) {
            // StringUtils.equalsIgnoreCase is null-safe, so a null code matches no constant and
            // the loop falls through to null; "chk" gives CHECK.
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

    PaymentMethodType(final String ediValue, final String desc) {
        this.ediValue = ediValue;
        this.desc = desc;
    }
}
