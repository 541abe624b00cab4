/*
 * Turns a Claim into a flat bean for CSV output. The constructor copies the transaction header,
 * claim codes, dates, amounts, references, parties, subscribers and service lines into private
 * fields, and Jackson reads those fields directly. Nested values pass through CsvUtils helpers,
 * which give code entities a primary code type and people or organizations an entity role. The
 * other-subscriber list always holds at least one entry, and an empty line list is handed to
 * CsvUtils.prepList with a blank ClaimLineCsv. The no-arg constructor sends an empty Claim down
 * the same path, and id is set afterwards through a chained call.
 */
package hdi.edi.csv;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import hdi.codeent.CodeEntity;
import hdi.codeent.PrimaryCodeType;
import hdi.edi.EdiTransaction;
import hdi.edi.legacyparser.TransactionType;
import hdi.edi.meta.annotations.Prop;
import hdi.model.PlaceOfServiceType;
import hdi.model.ServiceLine;
import hdi.model.claim.Claim;
import hdi.model.enumtype.AmountType;
import hdi.model.enumtype.ClaimOrEncounterIdentifierType;
import hdi.model.enumtype.DateType;
import hdi.model.enumtype.DiagType;
import hdi.model.enumtype.ProcType;
import hdi.model.enumtype.ReferenceType;
import hdi.model.orgperson.EntityRole;
import hdi.model.orgperson.OrgOrPerson;
import hdi.model.patientsubscriber.PatientSubscriber;
import hdi.model.payment.Adjustment;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

/**
 * Field visibility ANY lets Jackson serialize the private fields without getters, because the
 * class itself only writes them; that is also why the unused warnings are suppressed.
 */
@SuppressWarnings("unused")
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class ClaimCsv {
    /**
     * Only id(String) sets this field, so it stays null for a bean built by either constructor
     * alone.
     */
    private String                  id;
    /**
     * Holds the EDI code string rather than the enum; it comes out as the PROF code whenever the
     * claim arrived without a transaction.
     */
    private String                  transactionType;                    // From TransactionType.ediCode
    /**
     * Stays null when the transaction carries no file info.
     */
    private String                  fileName;
    private String                  transactionControlNumber;
    private String                  originatorApplicationTransactionId;
    private LocalDateTime           transactionCreationDateTime;
    private ClaimOrEncounterIdentifierType claimOrEncounterIdentifierType;

    @Prop(desc = "Patient control number", edi = "CLM01")
    private String                  patientControlNumber;

    @Prop(edi = "CLM02")
    private BigDecimal              chargeAmount;

    /**
     * Both placeOfService (PROF) and facility (INST) point at CLM05, and the constructor fills
     * both from the claim whatever the transaction type.
     */
    @Prop(desc = "Place of Service", edi = "CLM05", tran = TransactionType.PROF)
    private PlaceOfServiceType      placeOfService;
    @Prop(desc = "Facility", edi = "CLM05-1", tran = TransactionType.INST)
    private CodeEntity              facility;

    @Prop(edi = "CLM05-3")
    private String                  frequencyTypeCode;

    /**
     * This field and assignmentParticipationCode are both tagged CLM07; only this one is limited
     * to PROF.
     */
    @Prop(edi = "CLM07", tran = TransactionType.PROF)
    private String                  providerSignatureIndicator;              // PRO
    @Prop(edi = "CLM07")
    private String                  assignmentParticipationCode;
    @Prop(edi = "CLM08")
    private String                  assignmentCertificationIndicator;
    @Prop(edi = "CLM09")
    private String                  releaseOfInformationCode;
    @Prop(edi = "CLM20")
    private String                  delayReasonCode;

    private OrgOrPerson             billingProvider;

    private PatientSubscriber       subscriber;
    private PatientSubscriber       patient;

    /**
     * Marked as derived; it is copied as is from claim.serviceDateFrom().
     */
    @Prop(isDerived = true, tran = TransactionType.PROF)
    private LocalDate               serviceDateFrom;                         // PRO
    @Prop(isDerived = true, tran = TransactionType.PROF)
    private LocalDate               serviceDateTo;                           // PRO
    @Prop(tran = TransactionType.INST, dateType = DateType.STATEMENT)
    private LocalDate               statementDateFrom;                       // INS
    @Prop(tran = TransactionType.INST, dateType = DateType.STATEMENT)
    private LocalDate               statementDateTo;                         // INS
    @Prop(tran = TransactionType.INST, dateType = DateType.DISCHARGE)
    private LocalTime               dischargeTime;                           // INS
    @Prop(tran = TransactionType.INST, dateType = DateType.ADMISSION)
    private LocalDateTime           admissionDateAndHour;                    // INS
    @Prop(edi = "CL101", tran = TransactionType.INST)
    private String                  admissionTypeCode;                       // INS
    @Prop(edi = "CL102", tran = TransactionType.INST)
    private String                  admissionSourceCode;                     // INS
    @Prop(edi = "CL103", tran = TransactionType.INST)
    private String                  patientStatusCode;                       // INS

    @Prop(tran = TransactionType.PROF)
    private LocalDate               onsetOfCurrentIllnessOrInjuryDate;       // PRO
    @Prop(tran = TransactionType.PROF)
    private LocalDate               initialTreatmentDate;                    // PRO
    @Prop(tran = TransactionType.PROF)
    private LocalDate               lastSeenDate;                            // PRO
    @Prop(tran = TransactionType.PROF)
    private LocalDate               acuteManifestationDate;                  // PRO
    @Prop(tran = TransactionType.PROF)
    private LocalDate               accidentDate;                            // PRO
    @Prop(tran = TransactionType.PROF)
    private LocalDate               lastMenstrualPeriodDate;                 // PRO
    @Prop(tran = TransactionType.PROF)
    private LocalDate               lastXRayDate;                            // PRO
    @Prop(tran = TransactionType.PROF)
    private LocalDate               prescriptionDate;                        // PRO
    @Prop(tran = TransactionType.PROF)
    private LocalDate               assumedCareDate;                         // PRO
    @Prop(tran = TransactionType.PROF)
    private LocalDate               relinquishedCareDate;                    // PRO
    @Prop(tran = TransactionType.PROF, dateType = DateType.ADMISSION)
    private LocalDate               admissionDate;                           // PRO
    @Prop(tran = TransactionType.PROF, dateType = DateType.DISCHARGE)
    private LocalDate               dischargeDate;                           // PRO

    @Prop(tran = TransactionType.PROF, amtType = AmountType.PATIENT_PAID)
    private BigDecimal              patientPaidAmount;                       // PRO

    @Prop(tran = TransactionType.INST, amtType = AmountType.PATIENT_RESP)
    private BigDecimal              patientResponsibilityAmount;             // INS

    @Prop(refType = ReferenceType.SPECIAL_PAYMENT_REFERENCE_NUMBER)
    private String                  serviceAuthorizationExceptionCode;

    @Prop(refType = ReferenceType.REFERRAL_NUMBER)
    private String                  referralNumber;

    @Prop(refType = ReferenceType.PRIOR_AUTHORIZATION_NUMBER)
    private String                  priorAuthorizationNumber;

    /**
     * Filled from claim.originalReferenceNumber(), which matches the ORIGINAL_REFERENCE_NUMBER
     * qualifier rather than the field's name.
     */
    @Prop(refType = ReferenceType.ORIGINAL_REFERENCE_NUMBER)
    private String                  payerClaimControlNumber;

    /**
     * Tagged with the CLAIM_NUMBER qualifier and filled from claim.clearinghouseTraceNumber().
     */
    @Prop(refType = ReferenceType.CLAIM_NUMBER)
    private String                  clearinghouseTraceNumber;

    @Prop(refType = ReferenceType.REPRICED_REFERENCE_NUMBER)
    private String                  repricedReferenceNumber;

    @Prop(refType = ReferenceType.ADJUSTED_REPRICED_REFERENCE_NUMBER)
    private String                  adjustedRepricedReferenceNumber;

    @Prop(refType = ReferenceType.LOCATION_NUMBER, tran = TransactionType.INST)
    private String                  accidentState;

    @Prop(refType = ReferenceType.MEDICAL_RECORD_NUMBER)
    private String                  medicalRecordNumber;

    @Prop(refType = ReferenceType.PROJECT_CODE, tran = TransactionType.INST)
    private String                  demonstrationProjectIdentifier;

    /**
     * note and billingNote both point at NTE02; note comes from claimNote() and billingNote from
     * billingNote().
     */
    @Prop(edi = "NTE02")
    private String                  note;
    @Prop(edi = "NTE02", tran = TransactionType.INST)
    private String                  billingNote;

    /**
     * Each diagnosis field holds a subset picked by DiagType from the claim's diagnoses, all
     * tagged with the DIAGNOSIS code type.
     */
    @Prop(desc = "Principal diagnosis", tran = TransactionType.INST)
    private CodeEntity              principalDiag;
    @Prop(desc = "Admitting diagnosis", tran = TransactionType.INST)
    private CodeEntity              admittingDiag;
    @Prop(tran = TransactionType.INST)
    private List<CodeEntity>        reasonForVisitDiags;
    @Prop(tran = TransactionType.INST)
    private List<CodeEntity>        externalCauseOfInjuryDiags;
    @Prop(tran = TransactionType.INST)
    private CodeEntity              drg;
    @Prop(tran = TransactionType.INST)
    private List<CodeEntity>        otherDiags;
    @Prop(tran = TransactionType.PROF)
    private List<CodeEntity>        diags;                                    // PRO

    @Prop(tran = TransactionType.INST)
    private CodeEntity              principalProcedure;
    @Prop(tran = TransactionType.INST)
    private List<CodeEntity>        otherProcedures;                          // INS
    @Prop(tran = TransactionType.INST)
    private List<CodeEntity>        occurrences;
    @Prop(tran = TransactionType.INST)
    private List<CodeEntity>        occurrenceSpans;
    private List<CodeEntity>        conditions;
    @Prop(tran = TransactionType.INST)
    private List<CodeEntity>        valueInfos;                               // INS

    @Prop(tran = TransactionType.INST)
    private OrgOrPerson             attendingProvider;
    @Prop(tran = TransactionType.INST)
    private OrgOrPerson             operatingPhysician;
    @Prop(tran = TransactionType.INST)
    private OrgOrPerson             otherOperatingPhysician;
    private OrgOrPerson             referringProvider;
    private OrgOrPerson             renderingProvider;
    private OrgOrPerson             serviceFacility;
    @Prop(tran = TransactionType.PROF)
    private OrgOrPerson             supervisingProvider;                      // PRO

    @Prop(tran = TransactionType.PROF)
    private OrgOrPerson             ambulancePickUp;                          // PROF
    @Prop(tran = TransactionType.PROF)
    private OrgOrPerson             ambulanceDropOff;                         // PROF

    /**
     * Once the constructor finishes, this holds at least one subscriber, and each entry has its
     * adjustments prepared.
     */
    private List<PatientSubscriber> otherSubscribers;
    private List<ClaimLineCsv>      lines;

    /**
     * An empty Claim has no transaction, so the main constructor attaches a PROF transaction to it
     * before reading anything.
     */
    public ClaimCsv() {
        this(new Claim());
    }

    /**
     * Callers must pass a non-null claim. The default transaction is set on the caller's own claim
     * object, so the caller sees it afterwards.
     */
    public ClaimCsv(Claim claim) {
        // Without this default, every later claim.transaction() call would have nothing to read
        // from.
        if (claim.transaction() == null) {
            EdiTransaction transaction = new EdiTransaction();
            transaction.transactionType(TransactionType.PROF);
            claim.transaction(transaction);
        }

        if (claim.transaction().fileInfo() != null) {
            this.fileName = claim.transaction().fileInfo().name();
        }
        // When a transaction already exists, its transactionType must be set, because ediCode() is
        // called on it directly.
        this.transactionType = claim.transaction().transactionType().ediCode();
        transactionControlNumber = claim.transaction().controlNumber();
        originatorApplicationTransactionId = claim.transaction().originatorApplicationTransactionId();
        transactionCreationDateTime = claim.transaction().getCreationDateTime();
        this.claimOrEncounterIdentifierType = claim.transaction()
                                                   .claimOrEncounterIdentifierType();

        this.patientControlNumber = claim.patientControlNumber();
        this.chargeAmount = claim.chargeAmount();

        this.placeOfService = claim.placeOfServiceType();
        // prepCodeEnt pairs the claim's facility code with the FACILITY_TYPE primary code type for
        // its CSV columns.
        this.facility = CsvUtils.prepCodeEnt(claim.facilityCode(),
                                             PrimaryCodeType.FACILITY_TYPE);
        // Only the code string is kept from the frequency code entity, not the whole entity.
        this.frequencyTypeCode = CsvUtils.codeFromCodeEnt(claim.frequencyCode());

        this.providerSignatureIndicator = claim.providerSignatureIndicator();
        this.assignmentParticipationCode = claim.assignmentParticipationCode();
        this.assignmentCertificationIndicator = claim.assignmentCertificationIndicator();
        this.releaseOfInformationCode = claim.releaseOfInformationCode();
        this.delayReasonCode = claim.delayReasonCode();

        this.referralNumber = claim.referralNumber();
        // The billing provider is prepared under the BILLING_PROVIDER role so its columns line up
        // with that role.
        this.billingProvider = CsvUtils.prepOrgOrPerson(claim.billingProvider(),
                                                        EntityRole.BILLING_PROVIDER);

        // Both go through prepOptionalSub, so subscriber and patient are always non-null copies,
        // even when the claim has neither.
        this.subscriber = prepOptionalSub(claim.subscriber());
        this.patient = prepOptionalSub(claim.patient());

        // Always at least one other subscriber, so the CSV layout has its columns
        this.otherSubscribers = new ArrayList<>();
        // Each other subscriber is copied and its adjustments are run through prepList with a
        // blank Adjustment template. For example, two other subscribers give two entries, while a
        // null or empty list falls to the else branch and gives one blank entry.
        if (claim.otherSubscribers() != null && !claim.otherSubscribers().isEmpty()) {
            for (PatientSubscriber otherSub : claim.otherSubscribers()) {
                PatientSubscriber otherSubscriber = prepOptionalSub(otherSub);
                otherSubscriber.adjustments(CsvUtils.prepList(otherSubscriber.adjustments(),
                                                              new Adjustment()));

                this.otherSubscribers.add(otherSubscriber);
            }
        } else {
            // Passing null makes prepOptionalSub build an empty subscriber with a prepared person
            // and payer, which keeps the other-subscriber columns in the layout.
            PatientSubscriber otherSubscriber = prepOptionalSub(null);
            otherSubscriber.adjustments(CsvUtils.prepList(otherSubscriber.adjustments(),
                                                          new Adjustment()));

            this.otherSubscribers.add(otherSubscriber);
        }

        this.serviceDateFrom = claim.serviceDateFrom();
        this.serviceDateTo = claim.serviceDateTo();
        this.statementDateFrom = claim.statementDateFrom();
        this.statementDateTo = claim.statementDateTo();

        this.dischargeTime = claim.dischargeTime();
        this.admissionDateAndHour = claim.admissionDateAndHour();
        this.admissionTypeCode = claim.admissionTypeCode();
        this.admissionSourceCode = claim.admissionSourceCode();
        this.patientStatusCode = claim.patientStatusCode();

        // The principal diagnosis comes from its own getter, and admitting, reason-for-visit,
        // external-cause and other diagnoses are picked by DiagType. Plain ICD_10 diagnoses become
        // otherDiags, while diags takes claim.diags() whole.
        this.principalDiag = CsvUtils.prepCodeEnt(claim.getPrincipalDiagnosis(),
                                                  PrimaryCodeType.DIAGNOSIS);
        this.admittingDiag = CsvUtils.prepCodeEnt(claim.getDiagByType(DiagType.ICD_10_ADMITTING),
                                                  PrimaryCodeType.DIAGNOSIS);
        this.reasonForVisitDiags = CsvUtils.prepCodeEnts(claim.getDiagsByType(DiagType.ICD_10_REASON_FOR_VISIT)
                                                         , PrimaryCodeType.DIAGNOSIS);
        this.externalCauseOfInjuryDiags = CsvUtils.prepCodeEnts(claim.getDiagsByType(DiagType.ICD_10_EXTERNAL_CAUSE_OF_INJURY),
                                                                PrimaryCodeType.DIAGNOSIS);
        // The DRG is tagged UB_CODE, not DIAGNOSIS, even though it sits among the diagnosis
        // fields.
        this.drg = CsvUtils.prepCodeEnt(claim.drg(),
                                        PrimaryCodeType.UB_CODE);
        this.otherDiags = CsvUtils.prepCodeEnts(claim.getDiagsByType(DiagType.ICD_10),
                                                PrimaryCodeType.DIAGNOSIS);
        this.diags = CsvUtils.prepCodeEnts(claim.diags(), // PRO
                                           PrimaryCodeType.DIAGNOSIS);

        // The principal procedure is picked by ICD_10_PCS_PRINCIPAL and the rest by ICD_10_PCS;
        // both are tagged PROCEDURE.
        this.principalProcedure = CsvUtils.prepCodeEnt(claim.getProcByType(ProcType.ICD_10_PCS_PRINCIPAL),
                                                       PrimaryCodeType.PROCEDURE);
        this.otherProcedures = CsvUtils.prepCodeEnts(claim.getProcsByType(ProcType.ICD_10_PCS),
                                                     PrimaryCodeType.PROCEDURE);

        // Occurrences, spans, values and conditions each get their own UB04 primary code type, so
        // their codes are read against different code sets.
        this.occurrences = CsvUtils.prepCodeEnts(claim.occurrences(), // INS
                                                 PrimaryCodeType.UB04_OCCURRENCE_CODE);
        this.occurrenceSpans = CsvUtils.prepCodeEnts(claim.occurrenceSpans(), // INS
                                                     PrimaryCodeType.UB04_OCCURRENCE_SPAN_CODE);
        this.valueInfos = CsvUtils.prepCodeEnts(claim.valueInfos(), // INS
                                                PrimaryCodeType.UB04_VALUE_CODE);
        // conditions is filled here for every transaction type, even though its field has no
        // @Prop.
        this.conditions = CsvUtils.prepCodeEnts(claim.conditions(),
                                                PrimaryCodeType.UB04_CONDITION_CODE);

        // Both amounts are copied for every claim; the PROF or INST restriction lives only in
        // their @Prop metadata.
        this.patientPaidAmount = claim.patientPaidAmount();
        this.patientResponsibilityAmount = claim.patientResponsibilityAmount();
        this.serviceAuthorizationExceptionCode = claim.serviceAuthorizationExceptionCode();

        this.lines = prepLines(claim.lines());
        // prepProvider gets the whole claim each time and picks the provider by the given role.
        this.referringProvider = CsvUtils.prepProvider(claim, EntityRole.REFERRING);
        // Each call searches the same claim for the given role, so one role's result does not
        // depend on the others.
        this.renderingProvider = CsvUtils.prepProvider(claim, EntityRole.RENDERING);
        this.serviceFacility = CsvUtils.prepProvider(claim, EntityRole.SERVICE_FACILITY);
        this.supervisingProvider = CsvUtils.prepProvider(claim, EntityRole.SUPERVISING);
        // Ambulance pick-up and drop-off points are stored as OrgOrPerson values found by their
        // location roles.
        this.ambulancePickUp = CsvUtils.prepProvider(claim, EntityRole.PICKUP_ADDRESS);
        ambulanceDropOff = CsvUtils.prepProvider(claim, EntityRole.DROP_OFF_LOCATION);
        // Attending and operating roles are looked up the same way as the others, though their
        // fields are flagged INST.
        attendingProvider = CsvUtils.prepProvider(claim, EntityRole.ATTENDING);
        operatingPhysician = CsvUtils.prepProvider(claim, EntityRole.OPERATING);
        otherOperatingPhysician = CsvUtils.prepProvider(claim, EntityRole.OTHER_OPERATING);

        this.onsetOfCurrentIllnessOrInjuryDate = claim.onsetOfCurrentIllnessOrInjuryDate();
        this.initialTreatmentDate = claim.initialTreatmentDate();
        this.lastSeenDate = claim.lastSeenDate();
        this.acuteManifestationDate = claim.acuteManifestationDate();
        this.accidentDate = claim.accidentDate();
        this.lastMenstrualPeriodDate = claim.lastMenstrualPeriodDate();
        this.lastXRayDate = claim.lastXRayDate();
        this.prescriptionDate = claim.prescriptionDate();
        this.assumedCareDate = claim.assumedCareDate();
        this.relinquishedCareDate = claim.relinquishedCareDate();
        this.admissionDate = claim.admissionDate();
        this.dischargeDate = claim.dischargeDate();

        this.priorAuthorizationNumber = claim.priorAuthorizationNumber();
        // The payer claim control number is the claim's original reference number under another
        // column name.
        this.payerClaimControlNumber = claim.originalReferenceNumber();
        this.clearinghouseTraceNumber = claim.clearinghouseTraceNumber();

        this.repricedReferenceNumber = claim.repricedReferenceNumber();
        this.adjustedRepricedReferenceNumber = claim.adjustedRepricedReferenceNumber();

        // The accident state is read as a reference value, tagged LOCATION_NUMBER in its @Prop.
        this.accidentState = claim.accidentState();

        this.demonstrationProjectIdentifier = claim.demonstrationProjectIdentifier();

        this.medicalRecordNumber = claim.medicalRecordNumber();

        this.note = claim.claimNote();
        this.billingNote = claim.billingNote();
    }

    /**
     * A non-empty list maps each ServiceLine to one ClaimLineCsv in the same order, so three lines
     * give three rows. A null or empty list goes to prepList with a blank ClaimLineCsv template.
     */
    private List<ClaimLineCsv> prepLines(final List<ServiceLine> serviceLines) {
        final List<ClaimLineCsv> lines;
        if (serviceLines != null && !serviceLines.isEmpty()) {
            lines = new ArrayList<>();

            for (ServiceLine serviceLine : serviceLines) {
                lines.add(new ClaimLineCsv(serviceLine));
            }
        } else {
            lines = CsvUtils.prepList(null, new ClaimLineCsv());
        }

        return lines;
    }

    /**
     * Copies the given subscriber, or creates an empty one when it is null,
     * and prepares its person and payer.
     *
     * @param patientSubscriber the subscriber to copy; may be null
     * @return a new PatientSubscriber with person and payer prepared
     */
    private PatientSubscriber prepOptionalSub(final PatientSubscriber patientSubscriber) {
        // The prepared person and payer are set on the new PatientSubscriber, never on the
        // argument.
        PatientSubscriber patientSubscriberNotNull;
        if (patientSubscriber == null) {
            patientSubscriberNotNull = new PatientSubscriber();
        } else {
            patientSubscriberNotNull = new PatientSubscriber(patientSubscriber);
        }
        // The person is prepared under the SUBSCRIBER role even when this method is handling the
        // claim's patient.
        patientSubscriberNotNull.person(CsvUtils.prepOrgOrPerson(patientSubscriberNotNull.person(),
                                                                 EntityRole.SUBSCRIBER));
        patientSubscriberNotNull.payer(CsvUtils.prepOrgOrPerson(patientSubscriberNotNull.payer(),
                                                                EntityRole.PAYER));

        return patientSubscriberNotNull;
    }

    /**
     * Returns this so a caller can chain it, as in new ClaimCsv(claim).id(value).
     */
    public ClaimCsv id(final String id) {
        this.id = id;
        return this;
    }
}
