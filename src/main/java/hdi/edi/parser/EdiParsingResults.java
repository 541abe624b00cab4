package hdi.edi.parser;

import hdi.codeent.CodeEntity;
import hdi.edi.EdiTransaction;
import hdi.edi.OwnerIdHolder;
import hdi.edi.edient.EdiEntity;
import hdi.edi.fileinfo.FileInfo;
import hdi.edi.legacyparser.SegmentType;
import hdi.model.ServiceLine;
import hdi.model.claim.Claim;
import hdi.model.claim.ClaimTransaction;
import hdi.model.orgperson.OrgOrPerson;
import hdi.model.patientsubscriber.PatientSubscriber;
import hdi.model.payment.Payment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.bson.types.ObjectId;

/**
 * What a parse call produced (segments, claims, payments, codes) and the entities still open while
 * segments are built. One entity per class is open: transaction, claim, payment, line,
 * org-or-person, patient-subscriber. A new one replaces the open one of its class, a new claim or
 * payment also closes the open line, and a new transaction closes all of them.
 */
@Getter
@Setter
@Accessors(fluent = true)
public class EdiParsingResults {
    private final FileInfo fileInfo;
    private List<Claim> claims = new ArrayList<>();
    private List<Payment> payments = new ArrayList<>();
    private List<ClaimTransaction> claimTransactions = new ArrayList<>();
    private List<EdiSeg> segs = new ArrayList<>();
    private List<CodeEntity> codeEntities = new ArrayList<>();
    private EdiSeparators ediSeparators;
    private boolean isDone;
    /**
     * True while the segments being built continue the transaction of the previous split chunk.
     */
    private boolean isPreserveTransaction;
    private int parsedSegIndex;

    /**
     * In order, the entities of the current transaction whose segment is not inside a claim or a
     * payment (billing provider, subscriber, patient, payer, payee ...). Kept across split chunks
     * of one transaction.
     */
    @Setter(AccessLevel.NONE)
    private final List<EdiEntity> curTranEntities = new ArrayList<>();

    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    private final OpenEntity[] openEntities = new OpenEntity[Kind.values().length];

    public EdiParsingResults(FileInfo fileInfo) {
        this.fileInfo = fileInfo;
    }

    private enum Kind { TRANSACTION, CLAIM, PAYMENT, LINE, ORG_OR_PERSON, PATIENT_SUBSCRIBER }

    private record OpenEntity(EdiEntity entity, EdiSeg seg) {
    }

    /**
     * Registers the entity just built for seg. Entities of other classes (adjustments, amounts,
     * references ...) are not kept open, since their segment alone fills them.
     */
    public void addEntity(EdiSeg seg, EdiEntity entity) {
        Kind kind = kindOf(entity);
        if (kind == Kind.TRANSACTION) {
            if (entity != curTransaction()) {
                closeAll();
                curTranEntities.clear();
            }
        } else if (!isInClaimOrPayment(seg)) {
            // A new subscriber starts a new patient hierarchy: an earlier subscriber's patient no
            // longer applies to the claims that follow.
            if (entity instanceof PatientSubscriber patSub && patSub.isSubscriber()) {
                curTranEntities.removeIf(ent -> ent instanceof PatientSubscriber other && !other.isSubscriber());
            }
            curTranEntities.add(entity);
        }
        if (kind == Kind.CLAIM || kind == Kind.PAYMENT) {
            openEntities[Kind.LINE.ordinal()] = null;
        }
        if (kind != null) {
            openEntities[kind.ordinal()] = new OpenEntity(entity, seg);
        }
    }

    /**
     * Hands the finished segment (its children already mapped) to every open entity.
     */
    public void mapEntities(EdiSeg seg) {
        for (OpenEntity open : openEntities) {
            if (open != null) {
                open.entity().populateFromSeg(seg, this);
            }
        }
    }

    public OwnerIdHolder createOwner() {
        return new OwnerIdHolder()
                .transactionId(openSegId(Kind.TRANSACTION))
                .claimId(openSegId(Kind.CLAIM))
                .paymentId(openSegId(Kind.PAYMENT))
                .lineId(openSegId(Kind.LINE));
    }

    public EdiTransaction curTransaction() {
        return (EdiTransaction) openEntity(Kind.TRANSACTION);
    }

    public int getCurrentIndexAndIncrement() {
        return parsedSegIndex++;
    }

    public int claimAndPaymentCount() {
        return claims.size() + payments.size();
    }

    public void addCodeEntities(Collection<? extends CodeEntity> codes) {
        if (codes != null) {
            codeEntities.addAll(codes);
        }
    }

    /**
     * Closes the claim-level entities before the next split chunk; the transaction and its
     * entities stay.
     */
    public void clearEntsForClaimPaymentChunk() {
        for (Kind kind : Kind.values()) {
            if (kind != Kind.TRANSACTION) {
                openEntities[kind.ordinal()] = null;
            }
        }
    }

    /**
     * Starts a new batch. The lists are replaced, not cleared, so a caller still holding the
     * previous batch keeps it.
     */
    public void clearEntsForClaimPaymentBatch() {
        claims = new ArrayList<>();
        payments = new ArrayList<>();
        claimTransactions = new ArrayList<>();
        segs = new ArrayList<>();
        codeEntities = new ArrayList<>();
    }

    private void closeAll() {
        Arrays.fill(openEntities, null);
    }

    private EdiEntity openEntity(Kind kind) {
        OpenEntity open = openEntities[kind.ordinal()];
        return open != null ? open.entity() : null;
    }

    private ObjectId openSegId(Kind kind) {
        OpenEntity open = openEntities[kind.ordinal()];
        return open != null ? open.seg().objId() : null;
    }

    private static Kind kindOf(EdiEntity entity) {
        if (entity instanceof EdiTransaction) {
            return Kind.TRANSACTION;
        } else if (entity instanceof Claim) {
            return Kind.CLAIM;
        } else if (entity instanceof Payment) {
            return Kind.PAYMENT;
        } else if (entity instanceof ServiceLine) {
            return Kind.LINE;
        } else if (entity instanceof OrgOrPerson) {
            return Kind.ORG_OR_PERSON;
        } else if (entity instanceof PatientSubscriber) {
            return Kind.PATIENT_SUBSCRIBER;
        }
        return null;
    }

    private static boolean isInClaimOrPayment(EdiSeg seg) {
        for (EdiSeg cur = seg; cur != null; cur = cur.parentSeg()) {
            if (cur.isInType(SegmentType.CLM, SegmentType.CLP)) {
                return true;
            }
        }
        return false;
    }
}
