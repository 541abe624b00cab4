package hdi.edi.csv;

import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.ANY;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import hdi.util.GlobUtils;

import java.util.LinkedHashSet;
import java.util.Set;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * How arrays whose path matches one of the names are converted. Read from the schema file; the keys
 * are the field names.
 */
@Getter
@Accessors(fluent=true)
@ToString
@NoArgsConstructor
@JsonAutoDetect(fieldVisibility=ANY)
public class ListConversionSchema {
    /**
     * Glob patterns matched against the list path, e.g. "Lines" or "*Adjs".
     */
    private Set<String> names = new LinkedHashSet<>();
    private ListConversionStrategy strategy = ListConversionStrategy.COLUMNS;
    /**
     * COLUMNS only: the number of column groups written, whatever the number of elements.
     */
    private int numberOfColumnRepeats = 1;
    /**
     * Paths (globs) of this list whose values lead the rows of its child ROWS lists.
     */
    private Set<String> repeatFields = new LinkedHashSet<>();
    /**
     * Those of the repeated paths that lead every child row, not only the first one.
     */
    private Set<String> repeatEachRow = new LinkedHashSet<>();
    private boolean isWriteOutput = true;
    private boolean isDisabled;

    public ListConversionSchema(String name, ListConversionStrategy strategy) {
        this.names.add(name);
        this.strategy = strategy;
    }

    public void setRepeatFields(Set<String> repeatFields) {
        this.repeatFields = repeatFields;
    }

    public boolean matches(String listName) {
        return GlobUtils.matchesOneOfPatterns(listName, names);
    }
}
