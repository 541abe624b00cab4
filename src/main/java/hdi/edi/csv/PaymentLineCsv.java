/*
 * Flattens one ServiceLine into a Jackson-serializable row, field by field, for CSV output.
 * PaymentCsv.prepLines creates one per service line. The constructor copies amounts and dates
 * directly. The procedure codes stay full CodeEntity objects typed as PROCEDURE, while drug and
 * revenue codes become plain strings. The lists pass through CsvUtils.prepList.
 */
package hdi.edi.csv;

import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.ANY;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import hdi.codeent.CodeEntity;
import hdi.codeent.PrimaryCodeType;
import hdi.edi.edient.Amount;
import hdi.edi.edient.Quantity;
import hdi.edi.edient.Reference;
import hdi.model.ServiceLine;
import hdi.model.payment.Adjustment;

import lombok.ToString;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

@JsonAutoDetect(fieldVisibility=ANY)
@ToString
public class PaymentLineCsv {
	private String controlNumber;
	/**
	 * Unlike the revenue and drug codes, the procedure keeps its whole CodeEntity, prepared with
	 * the PROCEDURE code type.
	 */
	private CodeEntity procedure;
	private String revenueCode;
	private String drugCode;
	private BigDecimal chargeAmount;
	private BigDecimal paidAmount;
	private BigDecimal unitCount;
	private CodeEntity originalProcedure;
	private String originalRevenueCode;
	private String originalDrugCode;
	private BigDecimal originalUnitCount;

	private LocalDate serviceDateFrom;
	private LocalDate serviceDateTo;
	private BigDecimal totalAdjAmount;
	private List<Adjustment> adjs;
	private List<Reference> serviceIds;
	private String healthcarePolicyId;
	private List<Reference> renderingProviderIds;
	private BigDecimal allowedAmount;
	private List<Amount> supplementalAmts;
	private List<Quantity> supplementalQties;
	private List<String> remarkCodes;

	/**
	 * Builds a row from a blank ServiceLine, matching the blank element PaymentCsv passes when
	 * there are no lines.
	 */
	public PaymentLineCsv() {
		this(new ServiceLine());
	}

	public PaymentLineCsv(ServiceLine line) {
		this.chargeAmount = line.chargeAmount();
		this.paidAmount = line.paidAmount();
		this.unitCount = line.unitCount();
		this.originalUnitCount = line.originalUnitCount();

		this.serviceDateFrom = line.serviceDateFrom();
		this.serviceDateTo = line.serviceDateTo();
		this.healthcarePolicyId = line.healthcarePolicyId();

		this.procedure = CsvUtils.prepCodeEnt(line.procedure(), PrimaryCodeType.PROCEDURE);
		this.drugCode = CsvUtils.codeFromCodeEnt(line.drug());
		this.revenueCode = CsvUtils.codeFromCodeEnt(line.revenueCode());
		this.originalProcedure = CsvUtils.prepCodeEnt(line.originalProcedure(), PrimaryCodeType.PROCEDURE);
		this.originalDrugCode = CsvUtils.codeFromCodeEnt(line.originalDrug());
		this.originalRevenueCode = CsvUtils.codeFromCodeEnt(line.originalRevenueCode());

		// Both totals come from ServiceLine getters rather than stored fields.
		this.totalAdjAmount = line.getTotalAdjustmentAmount();
		this.allowedAmount = line.getAllowedAmount();
		this.adjs = CsvUtils.prepList(line.adjustments(), new Adjustment());

		// The line's source identifier is exported under the name controlNumber.
		this.controlNumber = line.sourceLineId();
		this.serviceIds = CsvUtils.prepList(line.serviceIds(), new Reference());
		this.renderingProviderIds = CsvUtils.prepList(line.renderingProviderIds(), new Reference());
		this.supplementalAmts = CsvUtils.prepList(line.supplementalAmounts(), new Amount());
		this.supplementalQties = CsvUtils.prepList(line.supplementalQuantities(), new Quantity());
		// Remark codes are plain strings, so null is passed where the other calls pass a fresh
		// empty element.
		this.remarkCodes = CsvUtils.prepList(line.remarkCodes(), null);
	}
}
