/*
 * Adds a transaction type to the segment that heads a transaction, and exposes the name of its
 * control-number element. Equality also compares the transaction type.
 */
package hdi.edi.parser;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import hdi.edi.legacyparser.EdiSegment;
import hdi.edi.legacyparser.TransactionType;

import lombok.EqualsAndHashCode;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@EqualsAndHashCode(callSuper = true)
public class EdiTransactionSeg extends EdiSeg {

    private TransactionType transactionType;
    public static final String CONTROL_NUMBER_NAME = "transaction_set_control_number";

    public EdiTransactionSeg(EdiSegment coreParserEdiSegment, boolean buildLoopHierarchy, EdiParsingResults ediParsingResults) {
        super(coreParserEdiSegment, buildLoopHierarchy, ediParsingResults);
    }

    public EdiTransactionSeg transactionType(TransactionType transactionType) {
        this.transactionType = transactionType;
        // need to populate st entity;
        if (this.entity() != null) {
            this.entity().populateFromSegInitial(this, null);
        }
        return this;
    }

    public TransactionType transactionType() {
        return transactionType;
    }

}
