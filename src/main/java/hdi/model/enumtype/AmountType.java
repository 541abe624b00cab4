/*
 * Maps amount qualifier codes to enum constants, each holding its code and a description. fromEdi
 * scans values() in declaration order and returns the first constant whose code equals the input
 * ignoring case, or null. NONE carries code 99999, so fromEdi("99999") returns NONE and not null.
 */
package hdi.model.enumtype;

import hdi.edi.qualifier.EdiQualifier;

import org.apache.commons.lang3.StringUtils;

public enum AmountType implements EdiQualifier {

    PATIENT_PAID("F5", "Patient Amount Paid"),
    PATIENT_RESP("F3", "Patient Responsibility - Estimated"),
    OWED("EAF", "Amount Owed"),
    NON_COVERED("A8", "Non covered Charges - Actual"),
    /**
     * Matching compares whole strings, so "D" selects PAYER_PAID and never DISCOUNT_AMOUNT, whose
     * code is "D8".
     */
    PAYER_PAID("D", "Payor Amount Paid"),
    COVERAGE_AMOUNT("AU", "Coverage Amount"),
    DISCOUNT_AMOUNT("D8", "Discount Amount"),
    ALLOWED_ACTUAL("B6", "Allowed - Actual"),
    DEDUCTION("KH", "Deduction Amount"),
    SERVICE_TAX("GT", "Goods and Services Tax"),
    TAX("T", "Tax"),
    POSTAGE("F4", "Postage Claimed"),
    MISC_TAX("N8", "Miscellaneous Taxes"),
    PAID("YW", "Paid"),
    PAID_FOR_THIS_FACILITY("YX", "Paid for This Facility"),
    RETURNED("YY", "Returned"),
    INTEREST("I", "Interest"),

    NONE("99999", "None"),

    ;


    //region Fields

    private final String ediValue;
    private final String desc;

    //endregion

    //region Static Methods

    public static AmountType fromEdi(final String ediCode) {
        for (final AmountType v : values()) {
            // StringUtils.equalsIgnoreCase is null-safe, so a null ediCode matches no constant and
            // the loop falls through.
            if (v.ediValue != null && StringUtils.equalsIgnoreCase(ediCode, v.ediValue)) {
                return v;
            }
        }
        // Unknown codes give null, so callers must check for it before use.
        return null;
    }

    //endregion

    //region Getters/Setters
    @Override
    public String ediValue() {
        return ediValue;
    }

    @Override
    public String desc() {
        return desc;
    }

    //endregion


    //region Constructors
    AmountType(final String ediValue, final String desc) {
        this.ediValue = ediValue;
        this.desc = desc;
    }
    //endregion
}
