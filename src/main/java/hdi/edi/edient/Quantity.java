/*
 * Holds one QTY segment as an entity. EdiEntFactory.entityForSeg creates it and calls
 * populateFromSegInitial, which reads QTY01 and QTY02 by X12 position. populateFromSeg takes
 * nothing from the transaction's later segments.
 */
package hdi.edi.edient;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;

import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.EdiSeg;

import java.math.BigDecimal;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A QTY segment: qualifier (QTY01) and quantity (QTY02), with the name of its segment.
 */
@Data
@Accessors(fluent = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Quantity implements EdiEntity {
    private String name;
    private String qualifier;
    private BigDecimal quantity;

    @Override
    public void populateFromSegInitial(EdiSeg seg, EdiParsingResults results) {
        name = seg.name();
        qualifier = EdiEntFactory.rawElt(seg, 1);
        // rawNumber gives null for a missing or blank QTY02, and new BigDecimal throws
        // NumberFormatException for non-numeric text.
        quantity = EdiEntFactory.rawNumber(seg, 2);
    }

    @Override
    public void populateFromSeg(EdiSeg seg, EdiParsingResults results) {
    }
}
