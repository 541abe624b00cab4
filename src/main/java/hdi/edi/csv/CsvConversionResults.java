package hdi.edi.csv;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * Rows of one converted object: the root ("Main") values, the rows of each ROWS list, and the
 * values each list repeats on the rows of its child lists.
 */
@Accessors(fluent=true)
public class CsvConversionResults {
    @Getter
    private final List<Object> rootValues = new ArrayList<>();
    private final Map<String, List<List<Object>>> rowsByList = new LinkedHashMap<>();
    private final Map<String, List<Object>> repeatedValuesByList = new HashMap<>();

    public void add(String listName, List<Object> row) {
        rowsByList.computeIfAbsent(listName, k -> new ArrayList<>()).add(row);
    }

    /**
     * Main gives the root values as its only row; a list without rows gives an empty list.
     */
    public List<List<Object>> getRows(String listName) {
        if (ConversionSchema.HEADER_LIST_NAME.equals(listName)) {
            return List.of(rootValues);
        }
        return rowsByList.getOrDefault(listName, List.of());
    }

    /**
     * Main first, then each list with its first row.
     */
    public Map<String, List<Object>> getTopRows() {
        Map<String, List<Object>> topRows = new LinkedHashMap<>();
        topRows.put(ConversionSchema.HEADER_LIST_NAME, rootValues);
        rowsByList.forEach((listName, rows) -> topRows.put(listName, rows.get(0)));
        return topRows;
    }

    public void addRepeatedField(String listName, Object value) {
        repeatedValuesByList.computeIfAbsent(listName, k -> new ArrayList<>()).add(value);
    }

    public List<Object> getRepeatedValues(String listName) {
        return repeatedValuesByList.getOrDefault(listName, List.of());
    }

    public void clearRepeatedValues(String listName) {
        repeatedValuesByList.remove(listName);
    }
}
