package hdi.edi;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;

import hdi.edi.edient.EdiEntFactory;
import hdi.edi.edient.EdiEntity;
import hdi.edi.fileinfo.FileInfo;
import hdi.edi.legacyparser.SegmentType;
import hdi.edi.legacyparser.TransactionType;
import hdi.edi.objmapper.EdiObjectMapper;
import hdi.edi.objmapper.annotations.EdiElt;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.EdiSeg;
import hdi.edi.parser.EdiTransactionSeg;
import hdi.model.enumtype.ClaimOrEncounterIdentifierType;
import hdi.model.payment.PaymentMethodType;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Set;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The entity of an ST segment. The type and control number come from ST, the claim values from
 * BHT, the payment values from BPR, TRN and DTM*405 (835), all read from the segments directly
 * under ST.
 */
@Data
@Accessors(fluent = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class EdiTransaction implements EdiEntity {
    public static EdiObjectMapper<EdiTransaction> mapper = new EdiObjectMapper<>();

    private static final Set<String> HEADER_SEG_TYPES = Set.of("BHT", "BPR", "TRN", "DTM");

    @EdiElt.Exclude
    private TransactionType transactionType;
    @EdiElt.Exclude
    private FileInfo fileInfo;
    @EdiElt(EdiTransactionSeg.CONTROL_NUMBER_NAME)
    private String controlNumber;

    // BHT
    private String originatorApplicationTransactionId;
    private LocalDate creationDate;
    private LocalTime creationTime;
    private ClaimOrEncounterIdentifierType claimOrEncounterIdentifierType;

    // BPR, TRN, DTM*405
    private BigDecimal totalPaymentAmount;
    private String creditOrDebitFlagCode;
    private PaymentMethodType paymentMethodType;
    private String receiverAccountNumber;
    private LocalDate paymentDate;
    private String checkOrEftTraceNumber;
    private String payerIdentifier;
    private LocalDate productionDate;

    /**
     * The creation date with its time of day (midnight when BHT05 is missing); null without a
     * date.
     */
    @JsonIgnore
    public LocalDateTime getCreationDateTime() {
        if (creationDate == null) {
            return null;
        }
        return creationTime != null ? creationDate.atTime(creationTime) : creationDate.atStartOfDay();
    }

    /**
     * Runs again with null results once the transaction segment knows its type; values already
     * set are kept. The type is read from this transaction's own ST01 and ST03.
     */
    @Override
    public void populateFromSegInitial(EdiSeg seg, EdiParsingResults results) {
        if (results != null) {
            fileInfo = results.fileInfo();
        }
        mapper.populate(this, seg);
        if (transactionType == null) {
            transactionType = TransactionType.fromStElements(EdiEntFactory.rawElt(seg, 1),
                    EdiEntFactory.rawElt(seg, 3));
        }
    }

    @Override
    public void populateFromSeg(EdiSeg seg, EdiParsingResults results) {
        EdiSeg parent = seg.parentSeg();
        if (parent != null && parent.isInType(SegmentType.ST) && HEADER_SEG_TYPES.contains(seg.typeAsString())) {
            mapper.populate(this, seg);
        }
    }
}
