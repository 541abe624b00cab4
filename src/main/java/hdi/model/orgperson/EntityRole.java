/*
 * Maps X12 entity identifier codes to fixed roles, each carrying its EDI code, a description, a
 * provider flag and a very short label. fromEdi resolves an incoming code to a constant, oneOf
 * tests membership in a caller-given set, and toCodeEntity turns a constant into a CodeEntity
 * under the X12 entity identifier code type with one shared subtype qualifier. All role data is
 * fixed at class load, so lookups and conversions share no mutable state.
 */
package hdi.model.orgperson;

import hdi.codeent.CodeEntity;
import hdi.codeent.PrimaryCodeType;
import hdi.edi.qualifier.EdiQualifier;
import hdi.edi.qualifier.X12CodeTypeEnt;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum EntityRole implements EdiQualifier {
    PAYEE("PE", "Payee", false, "Payee"),
    INSURED_SUBSCRIBER("IL", "Insured Subscriber", false, "Ins. Subs"),
    PAYER("PR", "Payer", false, "Payer"),
    PATIENT("QC", "Patient", false, "Patient"),
    DEPENDENT("03", "Dependent", false,  "Dependent"),
    CORRECTED_INSURED("74", "Corrected Insured or Patient", false, "Corrected Insured"),
    RECEIVER("40", "Receiver", false, "Receiver"),
    SUBMITTER("41", "Submitter", false, "Submitter"),
    SUBSCRIBER("44", "Subscriber", false, "Subs"),
    OTHER_SUBSCRIBER("GB", "Other Subscriber", false, "Subs"),
    PAY_TO_PROVIDER("87", "Pay to Provider", true, "Pay to Provider"),
    BILLING_PROVIDER("85", "Billing Provider", true, "Bill"),
    RENDERING("82", "Rendering Provider", true, "Rend"),
    SUPERVISING("DQ", "Supervising Provider", true, "Super"),
    /**
     * Codes are not unique: PURCHASE_SERVICE and PURCHASED both use QB, so fromEdi("QB") always
     * yields PURCHASE_SERVICE, which is declared first; labels such as Fac, Subs and Admitting are
     * also shared.
     */
    PURCHASE_SERVICE("QB", "Purchased Service Provider", true, "Purch. Serv"),
    ORDERING("DK", "Ordering Provider", true, "Ord"),
    REFERRING("DN", "Referring Provider", true, "Ref"),
    PRIMARY_CARE("P3", "Primary Care Referring Provider", true, "PCP Ref"),
    SERVICE_FACILITY("77", "Service Facility", true, "Fac"),
    SERVICE_PROVIDER("SJ", "Service Provider", true, "Svc Provider"),
    FACILITY("FA", "Facility", true, "Fac"),
    CLINIC("G3", "Clinic", true, "Clinic"),
    PURCHASED("QB", "Purchased Care Provider", true, "Purch. Care"),
    ATTENDING("71", "Attending Provider", true, "Att"),
    OPERATING("72", "Operating Provider", true, "Oper"),
    OTHER_PHYSICIAN("73", "Other Physician", true, "Other"),
    OTHER_OPERATING("ZZ", "Other Operating Provider", true, "Oth"),
    ASSISTANT_SURGEON("DD", "Assistant Surgeon Provider", true, "Surg"),
    PICKUP_ADDRESS("PW", "Pickup Address", true, "Pickup Addr"),
    DROP_OFF_LOCATION("45", "Drop-off Location", true, "Drop-off"),
    ADMITTING_PHYSICIAN("D0", "Admitting Physician", true, "Admitting"),
    ADMITTING_SERVICES("AAJ", "Admitting Services", true, "Admitting"),
    CROSSOVER_CARRIER("TT", "Crossover Carrier", false, "Crossover"),
    PROVIDER("1P", "Provider", true, "Provider"),
    UTILIZATION_MANAGEMENT_ORGANIZATION("X3", "Utilization Management Organization", false, "Utilization Management Organization"),
    EMPLOYEE_NAME("EY", "Employee Name", false, "Employee Name"),
    CLEARINGHOUSE("AY", "Clearinghouse", false, "Clearinghouse"),
    PATIENT_FACILITY("P0", "Patient Facility", true, "Patient Facility"),
    PREPARER("P1", "Preparer", false, "Preparer"),
    PRIMARY_INSURED("P2", "Primary Insured", false, "Primary Insured"),
    PRIOR_INSURANCE_CARRIER("P4", "Prior Insurance Carrier", false, "Prior Insurance Carrier"),
    PRIOR_INCORRECT_INSURED("70", "Prior Incorrect Insured", false, "Prior Incorrect Insured"),
    EDUCATIONAL_INSTITUTION("M8", "Educational Institution", false, "Educational Institution"),
    PLAN_SPONSOR("P5", "Plan Sponsor", false, "Plan Sponsor"),
    INSURER("IN", "Insurer", false, "Insurer"),
    IN_PATIENT_PHARMACY("IQ", "In-patient Pharmacy", true, "In-patient Pharmacy"),
    SELF_INSURED("IR", "Self Insured", true, "Self Insured"),
    SHIP_TO("ST", "Ship To", false, "Ship To");

    private static final Logger log = LoggerFactory.getLogger(EntityRole.class);

    public static EntityRole fromEdi(String ediCode) {
        // Scans constants in declaration order and returns the first match, ignoring case, so "pe"
        // gives PAYEE and a shared code resolves to the earlier constant.
        for(EntityRole v: EntityRole.values()) {
            if(StringUtils.equalsIgnoreCase(ediCode, v.ediValue)) {
                return v;
            }
        }
        // A null or unknown code matches nothing, since equalsIgnoreCase is false when only one
        // side is null, so it ends here with a debug log and a null result callers must check.
        log.debug("Unknown Entity Role type; EDI code: {}", ediCode);
        return null;
    }

    /**
     * Identity comparison is exact for enum constants; with no arguments the loop never runs and
     * the result is false.
     */
    public boolean oneOf(EntityRole... roles) {
        for (EntityRole role: roles) {
            if( role == this) {
                return true;
            }
        }
        return false;
    }

    private final String ediValue;
    private final String desc;
    /**
     * True for roles naming a provider or care location, such as RENDERING or FACILITY, and false
     * for payers, subscribers and other parties.
     */
    private final boolean isProvider;
    private final String veryShortDesc;

    @Override
    public String ediValue() { return ediValue; }

    @Override
    public String desc() {
        return desc;
    }

    public boolean isProvider() { return isProvider; }

    public String veryShortDesc() {
        return veryShortDesc;
    }

    /**
     * Only read inside toCodeEntity, so it is set before any constant converts itself, and every
     * resulting CodeEntity shares this one qualifier instance.
     */
    private static final EdiQualifier SUBTYPE_FOR_CODE_ENT =
            new X12CodeTypeEnt(PrimaryCodeType.X12_ENTITY_IDENTIFIER_CODE.name(), "X12 Entity Identifier Code");

    @Override
    public CodeEntity toCodeEntity() {

        // A new CodeEntity is built on each call, keyed by the EDI code, then given the long and
        // short descriptions and the constant name.
        CodeEntity codeEnt = new CodeEntity(
                PrimaryCodeType.X12_ENTITY_IDENTIFIER_CODE,
                SUBTYPE_FOR_CODE_ENT,
                ediValue);

        codeEnt.desc(desc);
        codeEnt.shortDesc(veryShortDesc);
        codeEnt.enumName(name());

        return codeEnt;
    }

    EntityRole(final String ediValue, final String desc, final boolean isProvider, final String veryShortDesc) {
        this.ediValue = ediValue;
        this.desc = desc;
        this.isProvider = isProvider;
        this.veryShortDesc = veryShortDesc;
    }
}
