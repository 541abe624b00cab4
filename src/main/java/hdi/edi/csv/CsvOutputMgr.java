package hdi.edi.csv;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.SneakyThrows;
import lombok.experimental.Accessors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Writes the rows of each output list. Lists go in the order Main, then the others by name; the
 * first goes to the output file, each further one to "<base>_<list name in lower case>.<ext>"
 * beside it. A caller's writer takes every list. Header rows are written when the files are
 * opened.
 */
@Accessors(fluent=true)
public class CsvOutputMgr implements Closeable {

    private final ConversionSchema schema;
    private final Writer callerWriter;
    @Getter
    private final List<String> listNames;
    private final Map<String, Writer> writers = new LinkedHashMap<>();

    @SneakyThrows
    public CsvOutputMgr(ConversionSchema schema, File outFile, Writer writer) {
        this.schema = schema;
        this.callerWriter = writer;
        this.listNames = orderListNames(schema.getListNamesForOutput());
        for (String listName : listNames) {
            Writer listWriter = writer;
            if (writer == null) {
                File file = writers.isEmpty() ? outFile : listFile(outFile, listName);
                FileUtils.forceMkdir(file.getAbsoluteFile().getParentFile());
                listWriter = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8);
            }
            writers.put(listName, listWriter);
            if (schema.isOutputHeaders()) {
                writeRow(listWriter, schema.headers().get(listName));
            }
        }
    }

    public void writeRows(String listName, List<List<Object>> rows) throws IOException {
        Writer writer = writers.get(listName);
        for (List<Object> row : rows) {
            writeRow(writer, row);
        }
    }

    private void writeRow(Writer writer, List<Object> values) throws IOException {
        var line = new StringBuilder();
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) {
                line.append(schema.separator());
            }
            line.append(formatValue(values.get(i), schema.separator(), schema.nullValue()));
        }
        line.append('\n');
        writer.write(line.toString());
    }

    /**
     * Numbers are written without exponent. A value holding the separator, a quote or a line break
     * is quoted, with its quotes doubled.
     */
    private static String formatValue(Object value, String separator, String nullValue) {
        String text;
        if (value == null) {
            text = nullValue;
        } else if (value instanceof BigDecimal decimal) {
            text = decimal.toPlainString();
        } else {
            text = value.toString();
        }
        if (text.contains(separator) || StringUtils.containsAny(text, '"', '\n', '\r')) {
            text = '"' + text.replace("\"", "\"\"") + '"';
        }
        return text;
    }

    /**
     * A caller's writer is only flushed; the files are closed.
     */
    @Override
    public void close() throws IOException {
        for (Writer writer : writers.values()) {
            if (writer == callerWriter) {
                writer.flush();
            } else {
                writer.close();
            }
        }
    }

    private static List<String> orderListNames(List<String> names) {
        var ordered = new ArrayList<String>();
        if (names.contains(ConversionSchema.HEADER_LIST_NAME)) {
            ordered.add(ConversionSchema.HEADER_LIST_NAME);
        }
        names.stream().filter(n -> !n.equals(ConversionSchema.HEADER_LIST_NAME)).sorted().forEach(ordered::add);
        return ordered;
    }

    private static File listFile(File outFile, String listName) {
        String name = FilenameUtils.getBaseName(outFile.getName()) + "_" + listName.toLowerCase() + "." + FilenameUtils.getExtension(outFile.getName());
        return new File(outFile.getAbsoluteFile().getParentFile(), name);
    }
}
