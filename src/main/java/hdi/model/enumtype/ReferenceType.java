/*
 * Maps reference identification qualifier codes to enum constants holding a code and a
 * description. fromEdi does a case-insensitive, whole-string match over values() and returns null
 * when no code matches. NONE carries code 99999. isMedicalCode is true only for PROVIDER_TAXONOMY.
 */
package hdi.model.enumtype;

import hdi.edi.qualifier.EdiQualifier;

import org.apache.commons.lang3.StringUtils;

public enum ReferenceType implements EdiQualifier {

    PROVIDER_TAXONOMY("PXC", "Health Care Provider Taxonomy Code"),
    /**
     * This description contains a typographic apostrophe rather than ASCII "'". Output written in
     * a non-Unicode encoding must be able to represent it.
     */
    EIN("EI", "Employer’s Identification Number"),
    SSN("SY", "Social Security Number"),
    /**
     * "F5" is also the code of AmountType.PATIENT_PAID. Codes are unique only within one enum, so
     * a code must be resolved with the enum that matches its context.
     */
    MEDICARE_VERSION_CODE("F5", "Medicare Version Code"),
    REFERRAL_NUMBER("9F", "Referral Number"),
    MEDICAL_RECORD_NUMBER("EA", "Medical Record Number"),
    ORIGINAL_REFERENCE_NUMBER("F8", "Original Reference Number"),
    PRIOR_AUTHORIZATION_NUMBER("G1", "Prior Authorization Number"),
    LINK_SEQUENCE_NUMBER("VY","Link Sequence Number"),
    PHARMACY_PRESCRIPTION_NUMBER("XZ", "Pharmacy Prescription Number"),
    PROVIDER_COMMERCIAL_NUMBER("G2","Provider Commercial Number"),
    PROVIDER_UPIN_NUMBER("1G","Provider UPIN Number"),
    CLAIM_NUMBER("D9","Claim Number"),
    PROVIDER_CONTROL_NUMBER("6R","Provider Control Number"),
    RECEIVER_IDENTIFICATION_NUMBER("EV","Receiver Identification Number"),
    STATE_LICENSE_NUMBER("0B","State License Number"),
    TAX_ID("TJ","Federal Taxpayer's ID"),
    MEDICARE_PROVIDER_NUMBER("1C","Medicare Provider Number"),
    MEDICAID_PROVIDER_NUMBER("1D","Medicaid Provider Number"),
    LOCATION_NUMBER("LU","Location Number"),
    PROJECT_CODE("P4","Project Code"),
    PAYER_IDENTIFICATION_NUMBER("2U","Payer Identification Number"),
    SUBMITTER_IDENTIFICATION_NUMBER("EQ","Submitter Identification Number"),
    HEALTH_INDUSTRY_NUMBER("HI","Health Industry Number"),
    CLAIM_OFFICE_NUMBER("FY","Claim Office Number"),
    NAIC_CODE("NF","NAIC Code"),
    PAYEE_IDENTIFICATION_NUMBER("PQ","Payee Identification Number"),
    NCPDP_PHARMACY_NUMBER("D3","NCPDP Pharmacy Number"),
    HEALTHCARE_POLICY_IDENTIFICATION("0K","Healthcare Policy Identification"),
    GROUP_OR_POLICY_NUMBER("1L","Group or Policy Number"),
    MEMBER_IDENTIFICATION_NUMBER("1W","Member Identification Number"),
    EMPLOYEE_IDENTIFICATION_NUMBER("28","Employee Identification Number"),
    GROUP_NUMBER("6P","Group Number"),
    REPRICED_REFERENCE_NUMBER("9A","Repriced Reference Number"),
    REPRICED_LINE_REFERENCE_NUMBER("9B","Repriced Line Item Reference Number"),
    ADJUSTED_REPRICED_REFERENCE_NUMBER("9C","Adjusted Repriced Reference Number"),
    ADJUSTED_REPRICED_LINE_REFERENCE_NUMBER("9D","Adjusted Repriced Line Item Reference Number"),
    AUTHORIZATION_NUMBER("BB","Authorization Number"),
    CLASS_OF_CONTRACT_CODE("CE","Class of Contract Code"),
    PREDETERMINATION_OF_BENEFITS_NUMBER("G3","Predetermination of Benefits Number"),
    INSURANCE_POLICY_NUMBER("IG","Insurance Policy Number"),
    APG_NUMBER("1S","Ambulatory Patient Group Number"),
    /**
     * Codes range from two to three characters ("APC", "HPI", "PXC"). Matching is exact, so "AP"
     * finds nothing.
     */
    AMBULATORY_PAYMENT("APC", "Ambulatory Payment Classification"),
    ATTACHMENT_CODE("E9","Attachment Code"),
    RATE_CODE_NUMBER("RB","Rate Code Number"),
    BLUE_CROSS_PROVIDER_NUMBER("1A","Blue Cross Provider Number"),
    BLUE_SHIELD_PROVIDER_NUMBER("1B","Blue Shield Provider Number"),
    CHAMPUS_ID("1H","CHAMPUS Identification Number"),
    FACILITY_ID("1J","Facility ID Number"),
    /**
     * CMS_NPI ("HPI") and NPI ("XX") share the description "NPI". Only ediValue distinguishes
     * them.
     */
    CMS_NPI("HPI", "NPI"),
    NPI("XX","NPI"),
    LINE_ITEM_CONTROL_NUMBER("FJ", "Line Item Control Number"),
    MEDICAL_ASSISTANCE_CATEGORY("M7","Medical Assistance Category"),
    SPECIAL_PAYMENT_REFERENCE_NUMBER("4N","Special Payment Reference Number"),

    /**
     * NONE is an ordinary constant with code 99999, so fromEdi("99999") returns NONE rather than
     * null.
     */
    NONE("99999", "None"),

    ;


    //region Fields

    private final String ediValue;
    private final String desc;

    //endregion

    //region Static Methods

    public static ReferenceType fromEdi(final String ediCode) {
        for (final ReferenceType v : values()) {
            // The first constant in declaration order wins. No two constants here share a code.
            if(StringUtils.equalsIgnoreCase(ediCode, v.ediValue)) return v;
        }
        // Returns null both for unknown codes and for a null input.
        return null;
    }

    //endregion

    @Override
    public boolean isMedicalCode() {
        // An identity comparison is reliable because each enum constant is a singleton. For
        // example, PROVIDER_TAXONOMY gives true, while NPI and NONE give false.
        return this == PROVIDER_TAXONOMY;
    }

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
    ReferenceType(final String ediValue, final String desc) {
        this.ediValue = ediValue;
        this.desc = desc;
    }
    //endregion
}
