package hdi.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import hdi.edi.legacyparser.TransactionType;
import hdi.edi.parser.DataType;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.EdiSeg;
import hdi.edi.parser.EdiTransactionSeg;
import hdi.edi.parser.Elt;
import hdi.edi.parser.EltSet;
import hdi.model.claim.Claim;
import hdi.model.payment.Payment;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Claims, payments and other transactions (as JSON segment trees) parsed so far, with running
 * counts. Clearing the items keeps the counts unless clearWithCounts is used.
 */
@Data
@Accessors(fluent = true)
public class ClaimPaymentContainer {

    private List<Claim> claims = new ArrayList<>();
    private List<Payment> payments = new ArrayList<>();
    private List<JsonNode> segments = new ArrayList<>();
    private Counts counts = new Counts();

    @Data
    @Accessors(fluent = true)
    public static class Counts {
        private int tranCount;
        private int claimCount;
        private int paymentCount;

        public void add(Counts other) {
            tranCount += other.tranCount;
            claimCount += other.claimCount;
            paymentCount += other.paymentCount;
        }

        public void clear() {
            tranCount = 0;
            claimCount = 0;
            paymentCount = 0;
        }
    }

    /**
     * Copies the claims and payments of the results, since the parser reuses its results between
     * chunks. Transactions that are neither claims nor payments become JSON segment trees; with
     * isIncludeAllTransactionSegs every transaction does.
     */
    public static ClaimPaymentContainer fromParsingResults(EdiParsingResults results, boolean isIncludeAllTransactionSegs) {
        var container = new ClaimPaymentContainer();
        container.claims.addAll(results.claims());
        container.payments.addAll(results.payments());
        for (EdiSeg seg : results.segs()) {
            if (seg instanceof EdiTransactionSeg tranSeg) {
                container.counts.tranCount++;
                TransactionType tranType = tranSeg.transactionType();
                if (isIncludeAllTransactionSegs || tranType == null || !tranType.isClaimOrPayment()) {
                    container.segments.add(segToJson(tranSeg));
                }
            }
        }
        container.counts.claimCount = container.claims.size();
        container.counts.paymentCount = container.payments.size();
        return container;
    }

    /**
     * One object per segment: its type, name and loop when known, its elements under their names
     * (or X12 positions such as NM103 when nameless) and its children under "segments".
     */
    static ObjectNode segToJson(EdiSeg seg) {
        ObjectNode node = JsonNodeFactory.instance.objectNode();
        node.put("segment", seg.typeAsString());
        if (seg.name() != null) {
            node.put("name", seg.name());
        }
        if (seg.loop() != null) {
            node.put("loop", seg.loop());
        }
        addElts(node, seg.eltSet(), seg.typeAsString());
        if (!seg.childSegs().isEmpty()) {
            ArrayNode children = node.putArray("segments");
            for (EdiSeg child : seg.childSegs()) {
                children.add(segToJson(child));
            }
        }
        return node;
    }

    /**
     * Composites become nested objects whose nameless components are named "<composite>-<position>".
     * A name given more than once (repeated components) collects its values in an array.
     */
    private static void addElts(ObjectNode node, EltSet eltSet, String positionPrefix) {
        if (eltSet == null || eltSet.elts() == null) {
            return;
        }
        for (Elt elt : eltSet.elts()) {
            String name = elt.name();
            if (name == null) {
                name = String.format("%s%02d", positionPrefix, elt.position());
            }
            JsonNode value;
            if (elt.dataType() == DataType.ELT_SET) {
                ObjectNode composite = JsonNodeFactory.instance.objectNode();
                addElts(composite, elt.eltSet(), name + "-");
                value = composite;
            } else {
                value = JsonNodeFactory.instance.textNode(elt.valAsStr());
            }
            JsonNode existing = node.get(name);
            if (existing == null) {
                node.set(name, value);
            } else if (existing instanceof ArrayNode array) {
                array.add(value);
            } else {
                node.putArray(name).add(existing).add(value);
            }
        }
    }

    public void add(ClaimPaymentContainer other) {
        claims.addAll(other.claims);
        payments.addAll(other.payments);
        segments.addAll(other.segments);
        counts.add(other.counts);
    }

    public boolean isEmpty() {
        return claims.isEmpty() && payments.isEmpty() && segments.isEmpty();
    }

    /**
     * Clears the items; the counts keep accumulating.
     */
    public void clear() {
        claims.clear();
        payments.clear();
        segments.clear();
    }

    public void clearWithCounts() {
        clear();
        clearCounts();
    }

    public void clearCounts() {
        counts.clear();
    }

    /**
     * The first claim's transaction type, else PAYMENT when there are payments, else UNKNOWN when
     * only other transactions' segments are held, else null.
     */
    public TransactionType getClaimOrPaymentTransactionType() {
        if (!claims.isEmpty()) {
            return claims.get(0).transactionType();
        }
        if (!payments.isEmpty()) {
            return TransactionType.PAYMENT;
        }
        return segments.isEmpty() ? null : TransactionType.UNKNOWN;
    }

    /**
     * Claims first, then payments.
     */
    public List<ClaimOrPayment> getClaimsOrPayments() {
        List<ClaimOrPayment> claimsOrPayments = new ArrayList<>(claims);
        claimsOrPayments.addAll(payments);
        return claimsOrPayments;
    }
}
