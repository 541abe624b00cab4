package hdi.model.payment;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;

import hdi.codeent.CodeEntity;
import hdi.edi.EdiTransaction;
import hdi.edi.edient.Amount;
import hdi.edi.edient.EdiEntity;
import hdi.edi.edient.Quantity;
import hdi.edi.edient.Reference;
import hdi.edi.legacyparser.SegmentType;
import hdi.edi.objmapper.EdiObjectMapper;
import hdi.edi.objmapper.annotations.EdiElt;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.EdiSeg;
import hdi.model.ClaimOrPayment;
import hdi.model.ObjectType;
import hdi.model.ServiceLine;
import hdi.model.enumtype.AmountType;
import hdi.model.enumtype.UbCodeType;
import hdi.model.orgperson.OrgOrPerson;
import hdi.model.patientsubscriber.PatientSubscriber;
import hdi.util.CollectionUtils;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import lombok.AccessLevel;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.annotation.Transient;

/**
 * A claim payment of an 835 transaction (loop 2100, CLP), with its service lines (loop 2110).
 */
@Data
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true, onlyExplicitlyIncluded = true)
@Accessors(fluent = true)
@FieldDefaults(level = AccessLevel.PRIVATE)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class Payment extends ClaimOrPayment {
  // A single mapper instance is shared by all payments.
  public static EdiObjectMapper<Payment> mapper = new EdiObjectMapper<>();

  @EdiElt.Exclude
  @Transient
  @ToString.Exclude
  @JsonIgnore EdiSeg seg;

  ClaimStatus claimStatus;
  BigDecimal paymentAmount;
  BigDecimal patientResponsibilityAmount;
  @EdiElt("claim_filling_indicator_code") String claimFilingIndicatorCode;
  String payerControlNumber;

  @EdiElt.Exclude
  CodeEntity drg;
  BigDecimal drgWeight;
  BigDecimal dischargeFraction;

  LocalDate coverageExpirationDate;
  LocalDate claimReceivedDate;

  @EdiElt.Exclude
  OrgOrPerson payer;
  @EdiElt.Exclude
  OrgOrPerson payee;
  @EdiElt.Exclude
  OrgOrPerson correctedInsured;
  @EdiElt.Exclude
  OrgOrPerson serviceProvider;
  @EdiElt.Exclude
  OrgOrPerson crossoverCarrier;
  @EdiElt.Exclude
  OrgOrPerson correctedPayer;
  @EdiElt.Exclude
  OrgOrPerson otherSubscriber;

  @EdiElt.Exclude
  List<Amount> supplementalAmounts;
  @EdiElt.Exclude
  List<Quantity> supplementalQuantities;
  @EdiElt.Exclude
  List<Adjustment> adjustments;
  @EdiElt.Exclude
  List<Reference> otherClaimRelatedIds;

  public Payment() {
    super();
    this.objectType = ObjectType.PAYMENT;
    // Payment rows read the transaction without a check, so even an empty payment has one.
    this.transaction = new EdiTransaction();
  }

  @Override
  public void populateFromSegInitial(EdiSeg seg, EdiParsingResults results) {
    mapper.populate(this, seg);
    if (results != null) {
      if (results.curTransaction() != null) {
        this.transaction = results.curTransaction();
      }
      // Payer (1000A) and payee (1000B) come before the first CLP of the transaction.
      for (EdiEntity ent : results.curTranEntities()) {
        if (ent instanceof OrgOrPerson orgOrPerson && orgOrPerson.entityRole() != null) {
          switch (orgOrPerson.entityRole()) {
            case PAYER -> this.payer = orgOrPerson;
            case PAYEE -> this.payee = orgOrPerson;
            default -> {
            }
          }
        }
      }
      results.payments().add(this);
    }
    // Only key segment info is kept, for the parent and ancestor tests of populateFromSeg.
    this.seg = EdiSeg.cloneKeySegInfo(seg);
  }

  @Override
  public void populateFromSeg(EdiSeg seg, EdiParsingResults results) {
    EdiEntity ent = seg.entity();
    // Service lines are taken from any descendant; everything else only from direct children of
    // the CLP segment, so nothing of loop 2110 reaches the payment.
    if (ent instanceof ServiceLine line && this.seg.isAncestorOf(seg)) {
      this.addLine(line);
      return;
    }
    if (!this.seg.isParentOf(seg)) {
      return;
    }
    if (seg.isInType(SegmentType.DTM)) {
      mapper.populate(this, seg);
    }
    if (ent instanceof GroupedAdjustments groupedAdjs) {
      if (adjustments == null) {
        adjustments = new ArrayList<>();
      }
      adjustments.addAll(groupedAdjs.adjustments());
    } else if (ent instanceof Amount amt) {
      supplementalAmounts = CollectionUtils.initList(supplementalAmounts, amt);
    } else if (ent instanceof Quantity qty) {
      supplementalQuantities = CollectionUtils.initList(supplementalQuantities, qty);
    } else if (ent instanceof Reference ref && StringUtils.equals(seg.name(), "other_claim_related_identification")) {
      otherClaimRelatedIds = CollectionUtils.initList(otherClaimRelatedIds, ref);
    } else if (ent instanceof OrgOrPerson orgOrPerson && orgOrPerson.entityRole() != null) {
      addParty(orgOrPerson);
    }
  }

  // The NM1 parties of loop 2100, told apart by NM101.
  private void addParty(OrgOrPerson orgOrPerson) {
    switch (orgOrPerson.entityRole()) {
      case PATIENT -> this.patient = new PatientSubscriber().person(orgOrPerson);
      case INSURED_SUBSCRIBER -> this.subscriber = new PatientSubscriber().person(orgOrPerson).isSubscriber(true);
      case CORRECTED_INSURED -> this.correctedInsured = orgOrPerson;
      case RENDERING -> this.serviceProvider = orgOrPerson;
      case CROSSOVER_CARRIER -> this.crossoverCarrier = orgOrPerson;
      case PAYER -> this.correctedPayer = orgOrPerson;
      case OTHER_SUBSCRIBER -> this.otherSubscriber = orgOrPerson;
      default -> {
      }
    }
  }

  /**
   * The DRG code (CLP11) is kept here; facility and frequency codes go to the superclass.
   */
  @Override
  public void addCodeEntityForSeg(CodeEntity codeEntity) {
    if (codeEntity.subType() == UbCodeType.DRG) {
      this.drg = codeEntity;
    } else {
      super.addCodeEntityForSeg(codeEntity);
    }
  }

  /**
   * The coverage amount (AMT*AU), null when the payment has none.
   */
  @JsonIgnore
  public BigDecimal getCoverageAmount() {
    return Amount.findAmountByType(supplementalAmounts, AmountType.COVERAGE_AMOUNT);
  }

  /**
   * The sum of the claim-level adjustments; zero when there are none.
   */
  @JsonIgnore
  public BigDecimal getTotalAdjustmentAmount() {
    return Adjustment.totalAmount(adjustments);
  }
}
