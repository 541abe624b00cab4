package hdi.edi.csv;

import hdi.util.GlobUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Conversion state of one list. Glob results are kept per path, because every claim asks the same
 * questions about the same paths.
 */
@Accessors(fluent=true)
public class ListConversionMeta {
    @Getter
    private final String name;
    private final ListConversionSchema listSchema;
    private final Set<String> excludedFields;
    private final Set<String> includedFields;
    @Getter @Setter
    private String prefix;

    /**
     * One entry per repeated path, in the order the header pass met them: whether that path is
     * also repeated on every row.
     */
    private final List<Boolean> repeatedAllRows = new ArrayList<>();

    private final Map<String, Boolean> excludedByPath = new HashMap<>();
    private final Map<String, Boolean> includedByPath = new HashMap<>();
    private final Map<String, Boolean> repeatedByPath = new HashMap<>();

    public ListConversionMeta(String listName, ListConversionSchema listSchema, Set<String> excludedFields, Set<String> includedFields) {
        this.name = listName;
        this.listSchema = listSchema;
        this.excludedFields = excludedFields;
        this.includedFields = includedFields;
    }

    public boolean isExcluded(String path, boolean isHeaderMode) {
        return excludedByPath.computeIfAbsent(path, p -> GlobUtils.matchesOneOfPatterns(p, excludedFields));
    }

    /**
     * An empty include set includes every field.
     */
    public boolean isIncluded(String path, boolean isHeaderMode) {
        return includedByPath.computeIfAbsent(path, p -> includedFields.isEmpty() || GlobUtils.matchesOneOfPatterns(p, includedFields));
    }

    /**
     * In header mode each repeated path is recorded, so isRepeatedAllRows can answer by position.
     */
    public boolean isRepeatedFirst(String path, boolean isHeaderMode) {
        boolean isRepeated = repeatedByPath.computeIfAbsent(path, p -> GlobUtils.matchesOneOfPatterns(p, listSchema.repeatFields()));
        if (isRepeated && isHeaderMode) {
            repeatedAllRows.add(GlobUtils.matchesOneOfPatterns(path, listSchema.repeatEachRow()));
        }
        return isRepeated;
    }

    public boolean isRepeatedAllRows(int repeatedValueIndex) {
        return repeatedAllRows.get(repeatedValueIndex);
    }
}
