/*
 * Flattens one ServiceLine into a flat holder whose private fields Jackson reads directly, because
 * field visibility is ANY and there are no getters. The constructor copies plain values as they
 * are, normalizes code entities through CsvUtils.prepCodeEnt with a primary code type, resolves
 * each provider slot by EntityRole through CsvUtils.prepProvider, and passes diagnosis pointers
 * through CsvUtils.prepList. The @Prop annotations tie fields to an EDI element, a transaction
 * type, a reference type or a date type, so annotation-aware code can decide which fields apply to
 * a given transaction.
 */
package hdi.edi.csv;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import hdi.codeent.CodeEntity;
import hdi.codeent.PrimaryCodeType;
import hdi.edi.legacyparser.TransactionType;
import hdi.edi.meta.annotations.Prop;
import hdi.model.PlaceOfServiceType;
import hdi.model.ServiceLine;
import hdi.model.enumtype.DateType;
import hdi.model.enumtype.ReferenceType;
import hdi.model.enumtype.UnitType;
import hdi.model.orgperson.EntityRole;
import hdi.model.orgperson.OrgOrPerson;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

/**
 * Field visibility ANY lets Jackson serialize and populate the private fields below without
 * accessor methods, which this class does not declare.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class ClaimLineCsv {

    /**
     * Filled from line.sourceLineId() and tagged with the provider control number reference type.
     */
    @Prop(refType = ReferenceType.PROVIDER_CONTROL_NUMBER)
    private String controlNumber;

    /**
     * Tagged as element SV201 and limited to institutional transactions; the constructor
     * normalizes it with the UB04 revenue code type, while procedure uses the PROCEDURE type.
     */
    @Prop(edi="SV201", tran = TransactionType.INST)
    private CodeEntity revenueCode;
    private CodeEntity procedure;

    private BigDecimal chargeAmount;

    private UnitType unitType;
    private BigDecimal unitCount;

    /**
     * Carries element SV105 and is limited to professional transactions, whereas nonCoveredAmount
     * below belongs to institutional ones through SV207.
     */
    @Prop(edi="SV105", tran = TransactionType.PROF)
    private PlaceOfServiceType placeOfService;
    @Prop(edi="SV207", tran = TransactionType.INST)
    private BigDecimal nonCoveredAmount;

    // diagnosis code pointers
    @Prop(edi="SV107", tran = TransactionType.PROF)
    private List<Integer> diagPointers;

    /**
     * Both service dates carry DateType.SERVICE and are copied unchanged from the line, so a
     * single-day service has equal from and to values only if the source line has them.
     */
    @Prop(dateType = DateType.SERVICE)
    private LocalDate   serviceDateFrom;
    @Prop(dateType = DateType.SERVICE)
    private LocalDate   serviceDateTo;
    /**
     * These dates carry only a professional transaction tag, with no EDI element or date type.
     */
    @Prop(tran = TransactionType.PROF)
    private LocalDate   prescriptionDate;
    @Prop(tran = TransactionType.PROF)
    private LocalDate   beginTherapyDate;
    @Prop(tran = TransactionType.PROF)
    private LocalDate   lastSeenDate;
    @Prop(tran = TransactionType.PROF)
    private LocalDate   testPerformedDate;
    @Prop(tran = TransactionType.PROF)
    private LocalDate   lastXRayDate;
    @Prop(tran = TransactionType.PROF)
    private LocalDate   initialTreatmentDate;

    /**
     * Both are tied to reference types and limited to professional transactions; the constructor
     * copies them straight from the line.
     */
    @Prop(refType = ReferenceType.PRIOR_AUTHORIZATION_NUMBER, tran = TransactionType.PROF)
    private String priorAuthorization;
    @Prop(refType = ReferenceType.REFERRAL_NUMBER, tran = TransactionType.PROF)
    private String referralNumber;

    // if this line is repriced from different reported line
    @Prop(refType = ReferenceType.REPRICED_LINE_REFERENCE_NUMBER)
    private String repricedReferenceNumber;

    // if this line was adjusted and repriced from a different reported line
    @Prop(refType = ReferenceType.ADJUSTED_REPRICED_LINE_REFERENCE_NUMBER)
    private String adjustedRepricedReferenceNumber;

    /**
     * The line note comes from lineNote() and is tagged professional-only; thirdPartyNote carries
     * no annotation.
     */
    @Prop(tran = TransactionType.PROF)
    private String note;
    private String thirdPartyNote;

    /**
     * The drug code is normalized with the DRUG primary code type, while quantity and unit type
     * are copied as given.
     */
    private CodeEntity drug;
    private BigDecimal drugQuantity;
    private UnitType drugUnitType;
    @Prop(refType = ReferenceType.PHARMACY_PRESCRIPTION_NUMBER)
    private String prescriptionNumber;

    /**
     * The operating and other operating slots are limited to institutional transactions and are
     * resolved from the line's OPERATING and OTHER_OPERATING roles.
     */
    @Prop(tran = TransactionType.INST)
    private OrgOrPerson operatingPhysician;

    @Prop(tran = TransactionType.INST)
    private OrgOrPerson otherOperatingPhysician;

    private OrgOrPerson renderingProvider;

    @Prop(tran = TransactionType.PROF)
    private OrgOrPerson purchasedServiceProvider;

    @Prop(tran = TransactionType.PROF)
    private OrgOrPerson serviceFacility;

    @Prop(tran = TransactionType.PROF)
    private OrgOrPerson supervisingProvider;

    private OrgOrPerson referringProvider;
    @Prop(tran = TransactionType.PROF)
    private OrgOrPerson orderingProvider;

    /**
     * The ambulance endpoints are stored as OrgOrPerson and resolved through the PICKUP_ADDRESS
     * and DROP_OFF_LOCATION roles, the same way as the provider slots.
     */
    @Prop(tran = TransactionType.PROF)
    private OrgOrPerson ambulancePickUp;
    @Prop(tran = TransactionType.PROF)
    private OrgOrPerson ambulanceDropOff;


    /**
     * Delegating with an empty ServiceLine sends even the no-argument case through the full
     * mapping below, and it gives Jackson the default constructor it needs to build instances.
     */
    public ClaimLineCsv() {
        this(new ServiceLine());
    }

    /**
     * Each field is taken from the matching ServiceLine accessor; code entities, providers and the
     * pointer list go through CsvUtils helpers instead of being copied directly.
     */
    public ClaimLineCsv(ServiceLine line) {
        chargeAmount = line.chargeAmount();
        unitCount = line.unitCount();
        unitType = line.unitType();
        placeOfService = line.placeOfServiceType();
        serviceDateFrom = line.serviceDateFrom();
        serviceDateTo = line.serviceDateTo();
        prescriptionDate = line.prescriptionDate();
        beginTherapyDate = line.beginTherapyDate();
        lastSeenDate = line.lastSeenDate();
        lastXRayDate = line.lastXRayDate();
        testPerformedDate = line.testPerformedDate();
        // prepCodeEnt receives the raw code entity together with the primary code type that
        // applies to this column.
        revenueCode = CsvUtils.prepCodeEnt(line.revenueCode(), PrimaryCodeType.UB04_REVENUE_CODE);
        procedure = CsvUtils.prepCodeEnt(line.procedure(), PrimaryCodeType.PROCEDURE);
        controlNumber = line.sourceLineId();
        drug = CsvUtils.prepCodeEnt(line.drug(), PrimaryCodeType.DRUG);
        drugQuantity = line.drugQuantity();
        drugUnitType = line.drugUnitType();
        prescriptionNumber = line.prescriptionNumber();

        // Each provider slot is looked up on the same line by a distinct EntityRole, so one
        // prepProvider call fills exactly one field.
        operatingPhysician = CsvUtils.prepProvider(line, EntityRole.OPERATING);
        otherOperatingPhysician = CsvUtils.prepProvider(line, EntityRole.OTHER_OPERATING);
        renderingProvider = CsvUtils.prepProvider(line, EntityRole.RENDERING);
        purchasedServiceProvider = CsvUtils.prepProvider(line, EntityRole.PURCHASE_SERVICE);
        serviceFacility = CsvUtils.prepProvider(line, EntityRole.SERVICE_FACILITY);
        supervisingProvider = CsvUtils.prepProvider(line, EntityRole.SUPERVISING);
        referringProvider = CsvUtils.prepProvider(line, EntityRole.REFERRING);
        orderingProvider = CsvUtils.prepProvider(line, EntityRole.ORDERING);

        ambulancePickUp = CsvUtils.prepProvider(line, EntityRole.PICKUP_ADDRESS);
        ambulanceDropOff = CsvUtils.prepProvider(line, EntityRole.DROP_OFF_LOCATION);

        // The second argument to prepList is passed as null here.
        diagPointers = CsvUtils.prepList(line.diagPointers(), null);
        priorAuthorization = line.priorAuthorization();
        referralNumber = line.referralNumber();
        repricedReferenceNumber = line.repricedReferenceNumber();
        adjustedRepricedReferenceNumber = line.adjustedRepricedReferenceNumber();
        note = line.lineNote();
        thirdPartyNote = line.thirdPartyNote();
    }

    /**
     * Concatenates every declared field in declaration order; unset fields print as "null".
     */
    @Override
    public String toString() {
        return "ClaimLineCsv("
        +"controlNumber="+controlNumber
        +", revenueCode="+revenueCode
        +", procedure="+procedure
        +", chargeAmount="+chargeAmount
        +", unitType="+unitType
        +", unitCount="+unitCount
        +", placeOfService="+placeOfService
        +", nonCoveredAmount="+nonCoveredAmount
        +", diagPointers="+diagPointers
        +", serviceDateFrom="+serviceDateFrom
        +", serviceDateTo="+serviceDateTo
        +", prescriptionDate="+prescriptionDate
        +", beginTherapyDate="+beginTherapyDate
        +", lastSeenDate="+lastSeenDate
        +", testPerformedDate="+testPerformedDate
        +", lastXRayDate="+lastXRayDate
        +", initialTreatmentDate="+initialTreatmentDate
        +", priorAuthorization="+priorAuthorization
        +", referralNumber="+referralNumber
        +", repricedReferenceNumber="+repricedReferenceNumber
        +", adjustedRepricedReferenceNumber="+adjustedRepricedReferenceNumber
        +", note="+note
        +", thirdPartyNote="+thirdPartyNote
        +", drug="+drug
        +", drugQuantity="+drugQuantity
        +", drugUnitType="+drugUnitType
        +", prescriptionNumber="+prescriptionNumber
        +", operatingPhysician="+operatingPhysician
        +", otherOperatingPhysician="+otherOperatingPhysician
        +", renderingProvider="+renderingProvider
        +", purchasedServiceProvider="+purchasedServiceProvider
        +", serviceFacility="+serviceFacility
        +", supervisingProvider="+supervisingProvider
        +", referringProvider="+referringProvider
        +", orderingProvider="+orderingProvider
        +", ambulancePickUp="+ambulancePickUp
        +", ambulanceDropOff="+ambulanceDropOff
        +")";
    }
}
