package hdi.model.payment;

import hdi.codeent.CodeEntity;
import hdi.edi.edient.EdiEntFactory;
import hdi.edi.edient.EdiEntity;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.EdiSeg;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;

/**
 * The entity of a CAS segment. After the group code (CAS01) the segment carries up to six
 * (reason, amount, quantity) triples; each triple with a reason code gives one Adjustment with the
 * segment's group code. The claim or line that holds the segment adds the adjustments to its own.
 */
@Getter
@Accessors(fluent = true)
@ToString
public class GroupedAdjustments implements EdiEntity {
    private static final int MAX_TRIPLES = 6;

    private final List<Adjustment> adjustments = new ArrayList<>();

    @Override
    public void populateFromSegInitial(EdiSeg seg, EdiParsingResults results) {
        // Read by X12 position, so an empty quantity keeps the triples aligned. The reason of triple
        // i (0-based) is at CAS position 2 + 3i.
        String groupCode = EdiEntFactory.rawElt(seg, 1);
        for (int i = 0; i < MAX_TRIPLES; i++) {
            int reasonPos = 2 + i * 3;
            String reasonCode = EdiEntFactory.rawElt(seg, reasonPos);
            if (reasonCode == null) {
                continue;
            }
            // A missing amount counts as zero, so totals can add every adjustment.
            BigDecimal amount = EdiEntFactory.rawNumber(seg, reasonPos + 1);
            adjustments.add(new Adjustment(groupCode, reasonCode, null, amount != null ? amount : BigDecimal.ZERO,
                    EdiEntFactory.rawNumber(seg, reasonPos + 2)));
        }
    }

    @Override
    public void populateFromSeg(EdiSeg seg, EdiParsingResults results) {
        // The segment alone fills this entity.
    }

    /**
     * Each reason code entity goes to the first adjustment with that code that has none yet.
     */
    @Override
    public void addCodeEntityForSeg(CodeEntity codeEnt) {
        for (Adjustment adjustment : adjustments) {
            if (adjustment.reason() == null && StringUtils.equals(adjustment.reasonCode(), codeEnt.code())) {
                adjustment.reason(codeEnt);
                return;
            }
        }
    }
}
