package hdi.edi.edient;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;

import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.EdiSeg;
import hdi.edi.qualifier.EdiQualifier;
import hdi.model.enumtype.AmountType;

import java.math.BigDecimal;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * An AMT segment: qualifier (AMT01) and amount (AMT02), with the name of its segment.
 */
@Data
@Accessors(fluent = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Amount implements EdiEntity {
    private String name;
    private AmountType type;
    private BigDecimal amount;

    /**
     * The amount of the first entry of that type; null for a null list or no match.
     */
    public static BigDecimal findAmountByType(List<Amount> amounts, EdiQualifier type) {
        if (amounts != null) {
            for (Amount amt : amounts) {
                if (amt.type == type) {
                    return amt.amount;
                }
            }
        }
        return null;
    }

    @Override
    public void populateFromSegInitial(EdiSeg seg, EdiParsingResults results) {
        name = seg.name();
        type = AmountType.fromEdi(EdiEntFactory.rawElt(seg, 1));
        amount = EdiEntFactory.rawNumber(seg, 2);
    }

    @Override
    public void populateFromSeg(EdiSeg seg, EdiParsingResults results) {
    }
}
