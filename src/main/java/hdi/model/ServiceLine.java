/*
 * Models one claim service line and fills it from parsed EDI segments. populateFromSegInitial maps
 * the opening segment and keeps a key copy of it. populateFromSeg then uses that copy to decide
 * which later segments belong to this line's own loop, while segments from the adjudication,
 * service payment, drug and other 24xx loops are accepted by loop id. Procedure, revenue and drug
 * codes arrive through addCodeEntityForSeg, and claim diagnoses through addDiag once pointers are
 * set. Several accessors substitute a fallback when the parsed value is missing.
 */
package hdi.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import hdi.codeent.CodeEntity;
import hdi.codeent.PrimaryCodeType;
import hdi.edi.edient.Amount;
import hdi.edi.edient.EdiEntity;
import hdi.edi.edient.Quantity;
import hdi.edi.edient.Reference;
import hdi.edi.legacyparser.SegmentType;
import hdi.edi.legacyparser.TransactionType;
import hdi.edi.objmapper.EdiObjectMapper;
import hdi.edi.objmapper.annotations.EdiElt;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.EdiSeg;
import hdi.model.enumtype.AmountType;
import hdi.model.enumtype.CarcRarcType;
import hdi.model.enumtype.DrugIdentificationType;
import hdi.model.enumtype.ProcType;
import hdi.model.enumtype.UbCodeType;
import hdi.model.enumtype.UnitType;
import hdi.model.orgperson.EntityRole;
import hdi.model.orgperson.OrgOrPerson;
import hdi.model.orgperson.ProviderHolder;
import hdi.model.payment.Adjustment;
import hdi.model.payment.GroupedAdjustments;
import hdi.util.CollectionUtils;
import hdi.util.DateRange;
import hdi.util.NumbersUtils;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.annotation.Transient;

/**
 * This corresponds to a claim service line.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Getter
@Accessors(fluent = true)
@ToString
public class ServiceLine implements EdiEntity, ProviderHolder {
    private static final Logger log = LoggerFactory.getLogger(ServiceLine.class);

    /**
     * Shared by every instance; it fills fields and setters marked with EdiElt from a segment.
     */
    public static final EdiObjectMapper<ServiceLine> mapper = new EdiObjectMapper<>();

    /**
     * Maps CTP segments into a temporary DrugQuantity, whose values are then copied onto this
     * line.
     */
    public static final EdiObjectMapper<DrugQuantity> drugQuantityMapper = new EdiObjectMapper<>();

    /**
     * Loop ids compared against EdiSeg.loop() in populateFromSeg to accept segments outside this
     * line's own loop.
     */
    public static final String ADJUDICATION_LOOP = "2430";
    public static final String SERVICE_PAYMENT_LOOP = "2110";
    public static final String DRUG_IDENTIFICATION_LOOP = "2410";

    /**
     * Key info of the opening segment, used as the loop reference for later segments; it is kept
     * out of mapping, persistence, JSON and toString.
     */
    @EdiElt.Exclude
    @Transient
    @JsonIgnore
    @ToString.Exclude
    private EdiSeg seg;
    @EdiElt(value = "line_item_control_number", segType = "REF")
    private String sourceLineId;
    private PlaceOfServiceType placeOfServiceType;
    private String placeOfServiceCode;
    @EdiElt(value = "repriced_line_item_reference_number", segType = "REF")
    private String repricedReferenceNumber;
    @EdiElt(value = "adjusted_repriced_line_item_reference_number", segType = "REF")
    private String adjustedRepricedReferenceNumber;
    private String priorAuthorization;
    private String referralNumber;
    private String healthcarePolicyId;
    private BigDecimal chargeAmount;
    @EdiElt({"monetary_amount", "Line_Item_Denied_Charge"})
    private BigDecimal nonCoveredAmount;
    private BigDecimal serviceTaxAmount;
    private BigDecimal facilityTaxAmount;
    @EdiElt("provider_payment")
    private BigDecimal paidAmount;
    private List<Amount> supplementalAmounts;
    private List<Quantity> supplementalQuantities;
    @EdiElt({"service_date", "service_period_start"})
    private LocalDate serviceDateFrom;
    @EdiElt({"service_date_to", "service_period_end"})
    private LocalDate serviceDateTo;
    private LocalDate prescriptionDate;
    private LocalDate beginTherapyDate;
    private LocalDate lastSeenDate;
    private LocalDate testPerformedDate;
    private LocalDate lastXRayDate;
    private LocalDate initialTreatmentDate;
    @EdiElt("unit_or_basis_for_measurement_code")
    private UnitType unitType;
    private BigDecimal unitCount;
    private BigDecimal originalUnitCount;
    private CodeEntity drug;
    @EdiElt("national_drug_unit_count")
    private BigDecimal drugQuantity;
    private UnitType drugUnitType;
    @EdiElt({"prescription_number", "link_sequence_number"})
    private String prescriptionNumber;
    @EdiElt({"line_note", "line_note_text"})
    private String lineNote;
    @EdiElt("third_party_organization_notes")
    private String thirdPartyNote;

    /**
     * These codes are not mapped by name; addCodeEntityForSeg fills them, with the first code of a
     * kind as current and the next as original.
     */
    @EdiElt.Exclude
    private CodeEntity procedure;
    @EdiElt.Exclude
    private CodeEntity revenueCode;
    @EdiElt.Exclude
    private CodeEntity originalProcedure;
    @EdiElt.Exclude
    private CodeEntity originalRevenueCode;
    @EdiElt.Exclude
    private CodeEntity originalDrug;
    /**
     * Created on the first provider NM1; a LinkedHashSet keeps insertion order and drops entries
     * that are equal.
     */
    @EdiElt.Exclude
    @ToString.Exclude
    private Set<OrgOrPerson> providers;
    @EdiElt.Exclude
    private List<Adjustment> adjustments;
    private BigDecimal remainingPatientLiabilityAmount;
    private List<String> remarkCodes;
    private List<CodeEntity> remarks;
    /**
     * Zero-based position of the line, set through index(int); it drives the fallback in
     * sourceLineId().
     */
    @JsonIgnore
    private int index = 0;
    private List<Reference> serviceIds;
    private List<Reference> renderingProviderIds;
    @EdiElt("composite_diagnosis_code_pointer")
    @Transient
    @JsonIgnore
    private PointersHolder diagPointersHolder;
    /**
     * Filled by diagPointersHolder(PointersHolder) and read by addDiag; the values are 1-based
     * pointers.
     */
    private List<Integer> diagPointers;
    private List<CodeEntity> diags;

    /**
     * When a paid amount exists but no count was parsed, one unit is reported; otherwise the raw
     * value is returned, which may be null.
     */
    public BigDecimal unitCount() {
        if (paidAmount != null && unitCount == null) {
            return BigDecimal.ONE;
        }
        return unitCount;
    }

    /**
     * Reads the field, not unitCount(), so a paid line with no count gives 0 here rather than 1;
     * intValue drops any fraction, so 2.5 gives 2.
     */
    public int unitCountAsInt() {
        return unitCount != null ? unitCount.intValue() : 0;
    }


    /**
     * Called by the mapper for any of the listed element names; the value is stored only after
     * NumbersUtils.removeTrailingZerosUpToDecimal.
     */
    @SuppressWarnings("unused")
    @EdiElt({"service_unit_count", "service_units_days", "service_units_count", "units_of_service_paid_count"})
    public void setUnitCount(BigDecimal quantity) {
        this.unitCount = NumbersUtils.removeTrailingZerosUpToDecimal(quantity);
    }

    @SuppressWarnings("unused")
    @EdiElt("original_units_of_service_count")
    public void setOriginalUnitCount(BigDecimal quantity) {
        this.originalUnitCount = NumbersUtils.removeTrailingZerosUpToDecimal(quantity);
    }

    /**
     * Falls back to the 1-based line index when no control number was parsed
     */
    public String sourceLineId() {
        // Example: with no control number and index 2, the result is "3".
        if (sourceLineId != null) {
            return sourceLineId;
        }
        return Integer.toString(index + 1);
    }

    /**
     * Unlike sourceLineId(), this returns null when no control number was parsed.
     */
    public String lineControlNumber() {
        return sourceLineId;
    }

    /**
     * Always returns non null set
     */
    public Set<OrgOrPerson> providers() {
        // The empty set returned here is immutable, so callers cannot add providers through it.
        if (providers == null) {
            return Set.of();
        }
        return this.providers;
    }

    @Override
    public void populateFromSegInitial(EdiSeg seg, EdiParsingResults ediParsingResults) {
        // Must run before populateFromSeg, which reads this.seg to compare loops.
        mapper.populate(this, seg);
        this.seg = EdiSeg.cloneKeySegInfo(seg);
    }

    public LocalDate serviceDateTo() {
        // A line with only a start date is treated as a single-day service.
        if (serviceDateTo != null) return serviceDateTo;
        return serviceDateFrom;
    }

    /**
     * Built from the raw fields, so the end may be null here even though serviceDateTo() falls
     * back to the start date.
     */
    public DateRange serviceDates() {
        return new DateRange(serviceDateFrom, serviceDateTo);
    }

    public String serviceCode() {
        // The procedure wins over the revenue code when both are present.
        if (procedure != null) {
            return procedure.code();
        }
        if (revenueCode != null) {
            return revenueCode.code();
        }
        return null;
    }

    public ServiceLine placeOfServiceCode(String code) {
        code = PlaceOfServiceType.cleanupCode(code);
        this.placeOfServiceCode = code;
        // The type is always resolved as a professional transaction, whatever the line's source.
        this.placeOfServiceType = PlaceOfServiceType.fromCode(TransactionType.PROF, code);
        return this;
    }

    @Override
    public void populateFromSeg(EdiSeg seg, EdiParsingResults ediParsingResults) {
        // Dates, amounts, quantities, references, notes and LQ codes are mapped only from this
        // line's own loop or from the adjudication and drug loops.
        if (seg.isInType(SegmentType.DTP, SegmentType.AMT, SegmentType.QTY, SegmentType.REF, SegmentType.NTE, SegmentType.DTM,
                SegmentType.LQ)) {
            if (this.seg.isSameLoopOf(seg) || seg.isInLoop(ADJUDICATION_LOOP, DRUG_IDENTIFICATION_LOOP)) {
                mapper.populate(this, seg);
                // LQ codes in the service payment loop also feed remarks, where addRemarkCodeEnt
                // keeps only RARC codes.
                if (seg.isInType(SegmentType.LQ) && seg.isInLoop(SERVICE_PAYMENT_LOOP)) {
                    seg.codeEntityConsumer(this::addRemarkCodeEnt);
                }
            }
        }

        // Service line loops (24xx): providers and drugs
        if (StringUtils.startsWithAny(seg.loop(), "24")) {
            // Only NM1 entities whose role is a provider are collected, and the cast assumes NM1
            // entities are OrgOrPerson.
            if (seg.isInType(SegmentType.NM1)) {
                var namedEntity = (OrgOrPerson) seg.entity();
                if (namedEntity.entityRole().isProvider()) {
                    if (providers == null) {
                        providers = new LinkedHashSet<>();
                    }
                    providers.add(namedEntity);
                }
            } else if (seg.isInType(SegmentType.CTP)) {
                // A later CTP overwrites the drug quantity, but the unit type is replaced only
                // when the segment carries one.
                var drugQuantity = new DrugQuantity();
                drugQuantityMapper.populate(drugQuantity, seg);
                this.drugQuantity = drugQuantity.drugQuantity();
                if (drugQuantity.unitTypeHolder() != null) {
                    this.drugUnitType = drugQuantity.unitTypeHolder().unitType();
                }
            } else if (seg.isInType(SegmentType.LIN)) {
                // LIN sets drug directly, bypassing the current/original split in
                // addCodeEntityForSeg.
                seg.codeEntityConsumer(codeEnt -> this.drug = codeEnt);
            }
        }

        //Adjustments
        if (seg.isInLoop(ADJUDICATION_LOOP, SERVICE_PAYMENT_LOOP)) {
            // Adjustments accumulate across every grouped segment in both loops, in arrival order.
            if (seg.entity() instanceof GroupedAdjustments groupedAdjs) {
                if (adjustments == null) {
                    adjustments = new ArrayList<>();
                }
                adjustments.addAll(groupedAdjs.adjustments());
            }
        }

        // Supplemental amounts and quantities are told apart by segment name, and references are
        // routed by name into service ids or rendering provider ids.
        if (this.seg.isSameLoopOf(seg)) {
            if (seg.entity() instanceof Amount amt && StringUtils.containsIgnoreCase(seg.name(), "supplemental")) {
                supplementalAmounts = CollectionUtils.initList(supplementalAmounts, amt);
            } else if (seg.entity() instanceof Quantity qty && StringUtils.containsIgnoreCase(seg.name(), "supplemental")) {
                supplementalQuantities = CollectionUtils.initList(supplementalQuantities, qty);
            } else if (seg.entity() instanceof Reference reference) {
                if (StringUtils.startsWith(seg.name(), "service_identification")) {
                    serviceIds = CollectionUtils.initList(serviceIds, reference);
                }
                if (StringUtils.equals(seg.name(), "rendering_provider_information")) {
                    renderingProviderIds = CollectionUtils.initList(renderingProviderIds, reference);
                }
            }
        }
    }

    private void addRemarkCodeEnt(CodeEntity codeEntity) {
        // Codes of any subtype other than RARC are dropped.
        if (codeEntity.subType() == CarcRarcType.RARC) {
            if (remarks == null) {
                remarks = new ArrayList<>();
            }
            remarks.add(codeEntity);
        }
    }

    @Override
    public void addCodeEntityForSeg(CodeEntity codeEntity) {
        // The first revenue code stays current and the second becomes original; a third replaces
        // the second. Procedures and NDC drugs follow the same rule.
        if (codeEntity.subType().equals(UbCodeType.REVENUE_CODE)) {
            if (revenueCode == null) {
                revenueCode = codeEntity;
            } else {
                originalRevenueCode = codeEntity;
            }
        } else if (codeEntity.subType() instanceof ProcType) {
            if (procedure == null) {
                procedure = codeEntity;
            } else {
                originalProcedure = codeEntity;
            }
        } else if (codeEntity.subType() == DrugIdentificationType.NDC) {
            if (drug == null) {
                drug = codeEntity;
            } else {
                originalDrug = codeEntity;
            }
        }
    }


    @EdiElt("remark_code")
    public void addRemarkCode(String remarkCode) {
        // One entry is added per remark_code element, and duplicates are kept.
        if (remarkCodes == null) {
            remarkCodes = new ArrayList<>();
        }
        remarkCodes.add(remarkCode);
    }

    public boolean containsCodeEntity(CodeEntity codeEntity) {
        // Because && binds tighter than ||, the taxonomy check applies only when the other two
        // matches fail and a procedure exists.
        return CodeEntity.isSameCode(procedure, codeEntity)
                || CodeEntity.isSameCode(revenueCode, codeEntity)
                || codeEntity.type() == PrimaryCodeType.RBCS_TAXONOMY && procedure != null && procedure.containsCategory(codeEntity);
    }

    public ServiceLine diagPointersHolder(PointersHolder pointersHolder) {
        // The holder's list is shared, not copied.
        this.diagPointers = pointersHolder.pointers;
        return this;
    }

    public void addDiag(CodeEntity claimDiag, int i) {
        // Example: with pointers [1, 3], the diagnosis at i = 2 is added because 3 - 1 == 2; zero
        // or negative pointers never match, and a repeated pointer adds the diagnosis twice.
        if (diagPointers == null) return;
        for (Integer diagPointer : diagPointers) {
            if (diagPointer > 0 && diagPointer - 1 == i) {
                if (diags == null) {
                    diags = new ArrayList<>();
                }
                diags.add(claimDiag);
            }
        }
    }

    @Override
    public OrgOrPerson getProvider(EntityRole entityRole) {
        // The raw field is passed, so it is null when no provider NM1 was seen.
        return ProvidersUtils.findProvider(entityRole, providers);
    }

    /**
     * @return line codes (revenue, procedure, drug and their originals), adjustment reasons and remarks.
     */
    public List<CodeEntity> allCodeEntities() {
        // Order: revenue, original revenue, procedure, original procedure, drug and original drug,
        // then adjustment reasons, then remarks.
        List<CodeEntity> allCodeEntities = new ArrayList<>();

        CollectionUtils.addLineCodeEnt(this, allCodeEntities, revenueCode);
        CollectionUtils.addLineCodeEnt(this, allCodeEntities, originalRevenueCode);
        CollectionUtils.addLineCodeEnt(this, allCodeEntities, procedure);
        CollectionUtils.addLineCodeEnt(this, allCodeEntities, originalProcedure);
        CollectionUtils.addLineCodeEnt(this, allCodeEntities, drug);
        CollectionUtils.addLineCodeEnt(this, allCodeEntities, originalDrug);

        if (adjustments != null) {
            for (Adjustment adj : adjustments) {
                CollectionUtils.addIfNotNull(allCodeEntities, adj.reason());
            }
        }

        if (remarks != null) {
            for (CodeEntity remark : remarks) {
                CollectionUtils.addIfNotNull(allCodeEntities, remark);
            }
        }

        return allCodeEntities;
    }

    @JsonIgnore
    public BigDecimal getTotalAdjustmentAmount() {
        return Adjustment.totalAmount(adjustments);
    }

    @JsonIgnore
    public BigDecimal getAllowedAmount() {
        // Looked up among the supplemental amounts by the ALLOWED_ACTUAL type; this depends on the
        // same-loop AMT handling in populateFromSeg.
        return Amount.findAmountByType(supplementalAmounts, AmountType.ALLOWED_ACTUAL);

    }

    @JsonIgnore
    public ServiceLine index(int index) {
        this.index = index;
        return this;
    }

    @NoArgsConstructor
    @ToString
    public static class PointersHolder {
        @EdiElt("pointer")
        private final List<Integer> pointers = new ArrayList<>();
    }

}
