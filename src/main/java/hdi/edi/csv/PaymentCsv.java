/*
 * Flattens one Payment model object into a Jackson-serializable row for CSV output. The
 * constructor copies claim-level values and the values of the payment's shared transaction, then
 * passes parties, code entities and lists through CsvUtils helpers. Each ServiceLine becomes a
 * PaymentLineCsv in prepLines. The patient and subscriber take a separate path through
 * prepOptionalPatSub. The id is never set by a constructor; callers chain id(String) after
 * construction.
 */
package hdi.edi.csv;

import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.ANY;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import hdi.edi.edient.Amount;
import hdi.edi.edient.Quantity;
import hdi.edi.edient.Reference;
import hdi.edi.legacyparser.TransactionType;
import hdi.model.ServiceLine;
import hdi.model.orgperson.EntityRole;
import hdi.model.orgperson.OrgOrPerson;
import hdi.model.patientsubscriber.PatientSubscriber;
import hdi.model.payment.Adjustment;
import hdi.model.payment.ClaimStatus;
import hdi.model.payment.Payment;
import hdi.model.payment.PaymentMethodType;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/**
 * Field visibility ANY lets Jackson read the private fields directly, since the class declares no
 * getters.
 */
@JsonAutoDetect(fieldVisibility=ANY)
public class PaymentCsv {
	/**
	 * Left null by both constructors and assigned only through id(String).
	 */
	private String id;
	/**
	 * Every instance carries the payment transaction code, whatever the source Payment holds.
	 */
	private final String transactionType			= TransactionType.PAYMENT.ediCode();
	private String fileName;
	private String transactionControlNumber;
	private String patientControlNumber;
	private ClaimStatus claimStatus;
	private BigDecimal chargeAmount;
	private BigDecimal paymentAmount;
	private BigDecimal patientResponsibilityAmount;
	private String claimFilingIndicatorCode;
	private String payerControlNumber;

	private String facilityTypeCode;
	private String frequencyTypeCode;
	private String drgCode;
	private BigDecimal drgWeight;
	private BigDecimal dischargeFraction;

	private BigDecimal totalPaymentAmount;
	private String creditOrDebitFlagCode;
	private PaymentMethodType paymentMethodType;
	private String receiverAccountNumber;
	private LocalDate paymentDate;
	private String checkOrEftTraceNumber;
	private String payerEin;
	private LocalDate productionDate;
	private BigDecimal totalAdjAmount;

	/**
	 * The final fields are assigned exactly once, in the Payment constructor, so every final field
	 * must be set there.
	 */
	private final List<Adjustment> adjs;

	private final OrgOrPerson payer;
	private final OrgOrPerson payee;
	private OrgOrPerson patient;
	private OrgOrPerson subscriber;
	private OrgOrPerson correctedPatient;
	private final OrgOrPerson serviceProvider;
	private final OrgOrPerson crossoverCarrier;
	private final OrgOrPerson correctedPayer;
	private final OrgOrPerson otherSubscriber;

	private List<Reference> otherClaimRelatedIds;

	private LocalDate serviceDateFrom;
	private LocalDate serviceDateTo;
	private LocalDate statementDateFrom;
	private LocalDate statementDateTo;
	private LocalDate coverageExpirationDate;
	private LocalDate claimReceivedDate;

	private BigDecimal coverageAmount;
	private final List<Amount> supplementalAmts;
	private final List<Quantity> supplementalQties;

	private List<PaymentLineCsv> lines;

	/**
	 * Builds a row from a fresh, empty Payment. This works only if that default Payment returns a
	 * non-null transaction(), because the other constructor dereferences it without a check.
	 */
	public PaymentCsv() {
		this(new Payment());
	}

	public PaymentCsv(Payment payment) {
		// A missing fileInfo leaves fileName null, but a null transaction() would throw
		// NullPointerException here and below.
		if (payment.transaction().fileInfo() != null) {
			this.fileName = payment.transaction().fileInfo().name();
		}
		this.transactionControlNumber = payment.transaction().controlNumber();
		this.payerControlNumber = payment.payerControlNumber();
		this.claimStatus = payment.claimStatus();
		this.chargeAmount = payment.chargeAmount();
		this.paymentAmount = payment.paymentAmount();
		this.patientResponsibilityAmount = payment.patientResponsibilityAmount();
		this.claimFilingIndicatorCode = payment.claimFilingIndicatorCode();
		this.patientControlNumber = payment.patientControlNumber();

		// These code entities are reduced to their code strings by CsvUtils.codeFromCodeEnt,
		// unlike procedure codes on the lines.
		this.frequencyTypeCode = CsvUtils.codeFromCodeEnt(payment.frequencyCode());
		this.facilityTypeCode = CsvUtils.codeFromCodeEnt(payment.facilityCode());
		this.drgCode = CsvUtils.codeFromCodeEnt(payment.drg());
		this.drgWeight = payment.drgWeight();
		this.dischargeFraction = payment.dischargeFraction();

		// These values are copied from the payment's transaction, so payments sharing a
		// transaction repeat the same totals, dates and trace number on each row.
		this.totalPaymentAmount = payment.transaction().totalPaymentAmount();
		this.creditOrDebitFlagCode = payment.transaction().creditOrDebitFlagCode();
		this.paymentMethodType = payment.transaction().paymentMethodType();
		this.receiverAccountNumber = payment.transaction().receiverAccountNumber();
		this.paymentDate = payment.transaction().paymentDate();
		this.checkOrEftTraceNumber = payment.transaction().checkOrEftTraceNumber();
		this.payerEin = payment.transaction().payerIdentifier();
		this.productionDate = payment.transaction().productionDate();

		// Each party is passed with the role it should carry. The corrected payer reuses the PAYER
		// role rather than a role of its own.
		this.payer = CsvUtils.prepOrgOrPerson(payment.payer(), EntityRole.PAYER);
		this.payee = CsvUtils.prepOrgOrPerson(payment.payee(), EntityRole.PAYEE);
		this.serviceProvider = CsvUtils.prepOrgOrPerson(payment.serviceProvider(), EntityRole.RENDERING);
		this.crossoverCarrier = CsvUtils.prepOrgOrPerson(payment.crossoverCarrier(), EntityRole.CROSSOVER_CARRIER);
		this.correctedPayer = CsvUtils.prepOrgOrPerson(payment.correctedPayer(), EntityRole.PAYER);
		this.otherSubscriber = CsvUtils.prepOrgOrPerson(payment.otherSubscriber(), EntityRole.OTHER_SUBSCRIBER);

		// The patient and subscriber bypass prepOrgOrPerson and store whatever person() returns,
		// or an empty OrgOrPerson.
		this.patient = prepOptionalPatSub(payment.patient(), EntityRole.PATIENT);
		this.subscriber = prepOptionalPatSub(payment.subscriber(), EntityRole.SUBSCRIBER);
		this.correctedPatient = CsvUtils.prepOrgOrPerson(payment.correctedInsured(), EntityRole.CORRECTED_INSURED);

		this.lines = prepLines(payment.lines());

		this.otherClaimRelatedIds = CsvUtils.prepReferenceList(payment.otherClaimRelatedIds());

		this.serviceDateFrom = payment.serviceDateFrom();
		this.serviceDateTo = payment.serviceDateTo();
		this.statementDateFrom = payment.statementDateFrom();
		this.statementDateTo = payment.statementDateTo();
		this.coverageExpirationDate = payment.coverageExpirationDate();
		this.claimReceivedDate = payment.claimReceivedDate();

		this.coverageAmount = payment.getCoverageAmount();
		// Each list is paired with a fresh empty element of its type, as with every other prepList
		// call in this class.
		this.supplementalAmts = CsvUtils.prepList(payment.supplementalAmounts(), new Amount());
		this.supplementalQties = CsvUtils.prepList(payment.supplementalQuantities(), new Quantity());

		this.totalAdjAmount = payment.getTotalAdjustmentAmount();

		this.adjs = CsvUtils.prepList(payment.adjustments(), new Adjustment());
	}

	/**
	 * Maps service lines one to one, in order; for example, three ServiceLines give three
	 * PaymentLineCsv rows. A null or empty list is handed to CsvUtils.prepList with a blank
	 * PaymentLineCsv instead, so it goes through the same helper as the other lists.
	 */
	private List<PaymentLineCsv> prepLines(List<ServiceLine> serviceLines) {
		List<PaymentLineCsv> lines;
		if (serviceLines == null || serviceLines.isEmpty()) {
			lines = CsvUtils.prepList(null, new PaymentLineCsv());
		} else {
			lines = new ArrayList<>();
			for (var serviceLine : serviceLines) {
				lines.add(new PaymentLineCsv(serviceLine));
			}
		}
		return lines;
	}

	/**
	 * Returns a new empty OrgOrPerson when either the wrapper or its person is null, so the field
	 * is never null.
	 */
	private OrgOrPerson prepOptionalPatSub(PatientSubscriber patSubscriber, EntityRole entityRole) {
		OrgOrPerson person;
		if (patSubscriber == null || patSubscriber.person() == null) {
			person = new OrgOrPerson();
		} else {
			person = patSubscriber.person();
		}
		return person;
	}

	/**
	 * Fluent setter that returns this so it can be chained onto the constructor, for example new
	 * PaymentCsv(payment).id("x").
	 */
	public PaymentCsv id(String value) {
		id = value;
		return this;
	}
}
