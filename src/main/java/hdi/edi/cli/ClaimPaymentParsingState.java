package hdi.edi.cli;

import hdi.edi.parser.EdiParsingResults;
import hdi.model.ClaimPaymentContainer;

/**
 * The container built from one parsed chunk, and the parsing results it came from.
 */
public record ClaimPaymentParsingState(ClaimPaymentContainer claimPaymentContainer, EdiParsingResults ediParsingResults) {

    /**
     * True once the parser has run out of input.
     */
    public boolean isDone() {
        return ediParsingResults.isDone();
    }
}
