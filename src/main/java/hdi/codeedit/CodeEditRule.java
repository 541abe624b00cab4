package hdi.codeedit;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Code edit rules attached to a code: the codes that must not be billed with it (NCCI
 * procedure-to-procedure pairs).
 */
@Data
@Accessors(fluent = true)
public class CodeEditRule {
    private List<String> ptpCodes;

    /**
     * One search word per paired code, prefixed with "ptp:"; empty when there are none.
     */
    public List<String> prepSearchWordsWithPTPCodes() {
        List<String> words = new ArrayList<>();
        if (ptpCodes != null) {
            for (String code : ptpCodes) {
                words.add("ptp:" + code);
            }
        }
        return words;
    }
}
