/*
 * Maps the two-character CMS place of service codes to constants, each with a description exposed
 * through the EdiQualifier accessors. Callers run cleanupCode on the raw element before fromCode,
 * because fromCode only finds exact matches. Without that step, "1" or " 1" would not match "01".
 * fromCode returns null for institutional transactions and for codes it does not know, so callers
 * must handle a null result.
 */
package hdi.model;

import hdi.edi.legacyparser.TransactionType;
import hdi.edi.qualifier.EdiQualifier;

import org.apache.commons.lang3.StringUtils;

/**
 * CMS place of service codes (CLM05-1 and SV105 of professional and dental claims).
 */
public enum PlaceOfServiceType implements EdiQualifier {
    PHARMACY("01", "Pharmacy"),
    TELEHEALTH("02", "Telehealth Provided Other than in Patient's Home"),
    SCHOOL("03", "School"),
    HOMELESS_SHELTER("04", "Homeless Shelter"),
    PRISON("09", "Prison/Correctional Facility"),
    TELEHEALTH_IN_HOME("10", "Telehealth Provided in Patient's Home"),
    OFFICE("11", "Office"),
    HOME("12", "Home"),
    ASSISTED_LIVING("13", "Assisted Living Facility"),
    GROUP_HOME("14", "Group Home"),
    MOBILE_UNIT("15", "Mobile Unit"),
    WALK_IN_RETAIL_CLINIC("17", "Walk-in Retail Health Clinic"),
    OFF_CAMPUS_OUTPATIENT_HOSPITAL("19", "Off Campus-Outpatient Hospital"),
    URGENT_CARE("20", "Urgent Care Facility"),
    INPATIENT_HOSPITAL("21", "Inpatient Hospital"),
    OUTPATIENT_HOSPITAL("22", "On Campus-Outpatient Hospital"),
    EMERGENCY_ROOM("23", "Emergency Room - Hospital"),
    AMBULATORY_SURGICAL_CENTER("24", "Ambulatory Surgical Center"),
    BIRTHING_CENTER("25", "Birthing Center"),
    SKILLED_NURSING_FACILITY("31", "Skilled Nursing Facility"),
    NURSING_FACILITY("32", "Nursing Facility"),
    CUSTODIAL_CARE_FACILITY("33", "Custodial Care Facility"),
    HOSPICE("34", "Hospice"),
    AMBULANCE_LAND("41", "Ambulance - Land"),
    AMBULANCE_AIR_OR_WATER("42", "Ambulance - Air or Water"),
    INDEPENDENT_CLINIC("49", "Independent Clinic"),
    FEDERALLY_QUALIFIED_HEALTH_CENTER("50", "Federally Qualified Health Center"),
    INPATIENT_PSYCHIATRIC_FACILITY("51", "Inpatient Psychiatric Facility"),
    COMMUNITY_MENTAL_HEALTH_CENTER("53", "Community Mental Health Center"),
    RESIDENTIAL_SUBSTANCE_ABUSE_FACILITY("55", "Residential Substance Abuse Treatment Facility"),
    INPATIENT_REHABILITATION_FACILITY("61", "Comprehensive Inpatient Rehabilitation Facility"),
    OUTPATIENT_REHABILITATION_FACILITY("62", "Comprehensive Outpatient Rehabilitation Facility"),
    END_STAGE_RENAL_DISEASE_FACILITY("65", "End-Stage Renal Disease Treatment Facility"),
    PUBLIC_HEALTH_CLINIC("71", "Public Health Clinic"),
    RURAL_HEALTH_CLINIC("72", "Rural Health Clinic"),
    INDEPENDENT_LABORATORY("81", "Independent Laboratory"),
    OTHER("99", "Other Place of Service");

    /**
     * The code that fromCode compares exactly; desc is the text returned by desc().
     */
    private final String ediValue;
    private final String desc;

    PlaceOfServiceType(String ediValue, String desc) {
        this.ediValue = ediValue;
        this.desc = desc;
    }

    @Override
    public String ediValue() {
        return ediValue;
    }

    @Override
    public String desc() {
        return desc;
    }

    /**
     * Strips the code and pads a single digit with a zero, so " 1" gives "01". Blank gives null.
     */
    public static String cleanupCode(String code) {
        code = StringUtils.stripToNull(code);
        // Only a single numeric character is padded: "7" gives "07", while "A" and "123" are
        // returned stripped but otherwise unchanged.
        if (code != null && code.length() == 1 && StringUtils.isNumeric(code)) {
            code = "0" + code;
        }
        return code;
    }

    /**
     * Takes a code already cleaned by cleanupCode. Institutional claims carry a facility type code
     * in CLM05-1, not a place of service, so they give null. Unknown codes give null too.
     */
    public static PlaceOfServiceType fromCode(TransactionType transactionType, String code) {
        // Checked before the lookup, so even a listed code such as "11" gives null when the
        // transaction is institutional.
        if (transactionType == TransactionType.INST) {
            return null;
        }
        // Scans the constants in declaration order and compares case-sensitively with equals. A
        // null code never equals a non-null ediValue, so null falls through to null.
        for (PlaceOfServiceType v : values()) {
            if (v.ediValue.equals(code)) {
                return v;
            }
        }
        return null;
    }
}
