/*
 * Reads CSV text from a file or a string and turns each header column into a Column that holds
 * that column's values from every later row, so a table can be shown one column per line as "name:
 * v1,v2,...". The constructors do all the parsing. print and toFormattedString only read the
 * filled columns list. Read errors are rethrown unchecked through sneakyThrow.
 */
package hdi.edi.csv;

import hdi.util.GlobUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import lombok.Data;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;

public class CsvTransposer {

    @Data
    @Accessors(fluent=true)
    @ToString
    public static class Column {
        private String name;
        private int index;
        private List<String> values = new ArrayList<>();

        /**
         * Nulls are written as empty text, so name "Id" with values [1, null, 3] gives "Id: 1,,3".
         */
        public String toColumnLine() {
            var sb = new StringBuilder();
            sb.append(name);
            sb.append(COLUMN_NAME_DELIM);

            int i = 0;
            for (var value : values) {
                if (i > 0) {
                    sb.append(",");
                }
                if (value == null) {
                    value = "";
                }
                sb.append(value);
                i++;
            }
            return sb.toString();
        }
    }

    public CsvTransposer(File csvFile) {
        transposeFromFile(csvFile);
    }

    public CsvTransposer(String csvStr) {
        transposeFromReader(new StringReader(csvStr));
    }

    private void transposeFromFile(File csvFile) {
        try (FileReader reader = new FileReader(csvFile)) {
            transposeFromReader(reader);
        } catch(Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    private void transposeFromReader(Reader csvReader) {
        try (BufferedReader reader = new BufferedReader(csvReader)) {

            // First line, create the columns
            String headerLine = reader.readLine();
            if (headerLine != null) {
                // The header uses String.split, which drops trailing empty names, while data rows
                // use splitPreserveAllTokens, which keeps empty cells; "a,,b" gives three values.
                String headers[] = headerLine.split(",");
                for (int i = 0; i<headers.length; i++) {
                    var column = new Column();
                    column.name(headers[i]);
                    column.index(i);
                    columns.add(column);
                }
            } 

            String line;
            while ((line = reader.readLine()) != null) {
                String[] values = StringUtils.splitPreserveAllTokens(line, ",");
                for (int i=0; i<values.length; i++) {
                    // Add to each column
                    if (i<columns.size()) {
                        columns.get(i).values().add(values[i]);
                    }
                }
            }
        } catch(Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    public void print(String columnsToInclude) {
        var includedColumns = CsvUtils.stringListToSet(columnsToInclude);
        for (var column : this.columns) {
            // A blank filter prints every column; otherwise a column is printed only when its name
            // matches one of the patterns. Output goes to standard error, not standard output.
            if (!StringUtils.isBlank(columnsToInclude) && !GlobUtils.matchesOneOfPatterns(column.name, includedColumns)) {
                continue;
            }
            System.err.println(column.toColumnLine());
        }
    }

    public String toFormattedString() {
        var sb = new StringBuilder();
        for (var column : this.columns) {
            sb.append(column.toColumnLine());
            sb.append("\n");
        }
        return sb.toString();
    }

    /**
     * Filled in header order; it stays empty when the input has no header line.
     */
    private final List<Column> columns = new ArrayList<>();
    private static final String COLUMN_NAME_DELIM = ": ";

    public static String transposeString(String csvStr) {
        return new CsvTransposer(csvStr).toFormattedString();
    }
      
    /**
     * Type erasure makes the cast to E unchecked, so the original throwable, checked or not,
     * propagates without wrapping; the RuntimeException return type only lets callers write "throw
     * sneakyThrow(ex)".
     */
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }
}
