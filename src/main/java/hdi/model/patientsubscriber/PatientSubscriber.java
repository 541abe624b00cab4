package hdi.model.patientsubscriber;

import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.ANY;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;

import hdi.edi.edient.EdiEntity;
import hdi.edi.legacyparser.SegmentType;
import hdi.edi.objmapper.EdiObjectMapper;
import hdi.edi.objmapper.annotations.EdiElt;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.EdiSeg;
import hdi.model.orgperson.EntityRole;
import hdi.model.orgperson.OrgOrPerson;
import hdi.model.payment.Adjustment;
import hdi.model.payment.GroupedAdjustments;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;
import org.springframework.data.annotation.Transient;

/**
 * A subscriber (SBR: 2000B, or 2320 for another payer's subscriber) or a patient (PAT in 2000C),
 * with the person and payer named in its loop. A PAT in 2000B fills the subscriber's own fields.
 */
@Getter
@Setter
@Accessors(fluent = true)
@ToString
@NoArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
@JsonAutoDetect(fieldVisibility = ANY)
public class PatientSubscriber implements EdiEntity {
    public static EdiObjectMapper<PatientSubscriber> mapper = new EdiObjectMapper<>();

    // The segment whose children are its own: the HL of its loop (2000B, 2000C), or its own SBR
    // where that starts the loop (2320).
    @EdiElt.Exclude
    @Transient
    @JsonIgnore
    @ToString.Exclude
    EdiSeg seg;

    // Set from the segment type: SBR gives a subscriber, PAT a patient.
    @EdiElt.Exclude
    @JsonIgnore
    boolean isSubscriber;

    @EdiElt.Exclude
    OrgOrPerson person;
    @EdiElt.Exclude
    OrgOrPerson payer;

    @EdiElt("payer_responsibility_sequence_number_code")
    String payerResponsibilitySequence;
    @EdiElt("individual_relationship_code")
    String relationshipCode;
    String groupOrPolicyNumber;
    String groupName;
    String insurancePlanType;
    @EdiElt({"claim_filing_indicator_code", "claim_filling_indicator_code"})
    String claimFilingIndicatorCode;

    LocalDate deathDate;
    BigDecimal weight;
    String pregnancyIndicator;

    BigDecimal payerPaidAmount;
    BigDecimal nonCoveredAmount;
    BigDecimal remainingPatientLiabilityAmount;
    @EdiElt.Exclude
    List<Adjustment> adjustments;

    /**
     * Copies the given subscriber field by field. Person, payer and the adjustments list are
     * shared, so replacing one of them on the copy leaves the original untouched.
     */
    public PatientSubscriber(PatientSubscriber other) {
        this.seg = other.seg;
        this.isSubscriber = other.isSubscriber;
        this.person = other.person;
        this.payer = other.payer;
        this.payerResponsibilitySequence = other.payerResponsibilitySequence;
        this.relationshipCode = other.relationshipCode;
        this.groupOrPolicyNumber = other.groupOrPolicyNumber;
        this.groupName = other.groupName;
        this.insurancePlanType = other.insurancePlanType;
        this.claimFilingIndicatorCode = other.claimFilingIndicatorCode;
        this.deathDate = other.deathDate;
        this.weight = other.weight;
        this.pregnancyIndicator = other.pregnancyIndicator;
        this.payerPaidAmount = other.payerPaidAmount;
        this.nonCoveredAmount = other.nonCoveredAmount;
        this.remainingPatientLiabilityAmount = other.remainingPatientLiabilityAmount;
        this.adjustments = other.adjustments;
    }

    @JsonIgnore
    public boolean isSubscriber() {
        return isSubscriber;
    }

    @Override
    public void populateFromSegInitial(EdiSeg seg, EdiParsingResults results) {
        this.isSubscriber = seg.isInType(SegmentType.SBR);
        mapper.populate(this, seg);
        EdiSeg parent = seg.parentSeg();
        this.seg = EdiSeg.cloneKeySegInfo(parent != null && parent.isSameLoopOf(seg) ? parent : seg);
    }

    @Override
    public void populateFromSeg(EdiSeg seg, EdiParsingResults results) {
        if (!this.seg.isParentOf(seg)) {
            return;
        }
        if (seg.entity() instanceof OrgOrPerson orgOrPerson) {
            EntityRole role = orgOrPerson.entityRole();
            if (role == EntityRole.PAYER) {
                payer = orgOrPerson;
            } else if (role == EntityRole.PATIENT || role == EntityRole.INSURED_SUBSCRIBER) {
                person = orgOrPerson;
            }
        } else if (seg.entity() instanceof GroupedAdjustments groupedAdjs) {
            if (adjustments == null) {
                adjustments = new ArrayList<>();
            }
            adjustments.addAll(groupedAdjs.adjustments());
        } else if (seg.isInType(SegmentType.PAT, SegmentType.AMT)) {
            mapper.populate(this, seg);
        }
    }
}
