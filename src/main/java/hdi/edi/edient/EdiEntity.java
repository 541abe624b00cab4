package hdi.edi.edient;

import hdi.codeent.CodeEntity;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.EdiSeg;

/**
 * The object a segment builds (a claim, a line, a person ...). The entity is created for its
 * segment with populateFromSegInitial, then every finished segment of the transaction is offered
 * to it through populateFromSeg; each entity takes only what is its own.
 */
public interface EdiEntity {

    /**
     * results may be null when the entity is refreshed outside parsing.
     */
    void populateFromSegInitial(EdiSeg seg, EdiParsingResults results);

    void populateFromSeg(EdiSeg seg, EdiParsingResults results);

    default void addCodeEntityForSeg(CodeEntity codeEnt) {
    }
}
