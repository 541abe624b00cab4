package hdi.model.enumtype;

import hdi.edi.qualifier.EdiQualifier;

import org.apache.commons.lang3.StringUtils;

/**
 * Diagnosis code qualifiers (HI01-1 and following). The ICD-9 constants share the descriptions of
 * their ICD-10 counterparts apart from the code set name.
 */
public enum DiagType implements EdiQualifier {

    ICD_10_PRINCIPAL("ABK", "ICD-10 Principal Diagnosis"),
    ICD_10_ADMITTING("ABJ", "ICD-10 Admitting Diagnosis"),
    ICD_10_REASON_FOR_VISIT("APR", "ICD-10 Patient Reason for Visit"),
    ICD_10_EXTERNAL_CAUSE_OF_INJURY("ABN", "ICD-10 External Cause of Injury"),
    ICD_10("ABF", "ICD-10 Diagnosis"),
    ICD_9_PRINCIPAL("BK", "ICD-9 Principal Diagnosis"),
    ICD_9_ADMITTING("BJ", "ICD-9 Admitting Diagnosis"),
    ICD_9_REASON_FOR_VISIT("PR", "ICD-9 Patient Reason for Visit"),
    ICD_9_EXTERNAL_CAUSE_OF_INJURY("BN", "ICD-9 External Cause of Injury"),
    ICD_9("BF", "ICD-9 Diagnosis"),
    ;

    private final String ediValue;
    private final String desc;

    /**
     * Matching ignores case. A null or unknown code returns null.
     */
    public static DiagType fromEdi(final String ediCode) {
        for (final DiagType v : values()) {
            if (StringUtils.equalsIgnoreCase(ediCode, v.ediValue)) return v;
        }
        return null;
    }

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

    DiagType(final String ediValue, final String desc) {
        this.ediValue = ediValue;
        this.desc = desc;
    }
}
