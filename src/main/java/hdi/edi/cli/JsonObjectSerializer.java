package hdi.edi.cli;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.util.DefaultIndenter;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;

import java.io.Closeable;
import java.io.IOException;
import java.io.Writer;

/**
 * Writes objects one at a time through a single generator, either as one JSON array or as JSON
 * Lines (one object per line, nothing before or after). The target writer is never closed here.
 */
public class JsonObjectSerializer implements Closeable {

    private final JsonGenerator generator;
    private final boolean isJsonLines;

    public JsonObjectSerializer(Writer writer, boolean isJsonLines, boolean isFormatJson) throws IOException {
        this.isJsonLines = isJsonLines;
        generator = EdiFileConverter.JSON_SERIALIZER.getFactory().createGenerator(writer);
        generator.disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET);
        if (isJsonLines) {
            // lines are separated by the new line written after each value
            generator.setRootValueSeparator(null);
        } else if (isFormatJson) {
            var indenter = new DefaultIndenter("  ", "\n");
            generator.setPrettyPrinter(new DefaultPrettyPrinter()
                    .withObjectIndenter(indenter)
                    .withArrayIndenter(indenter));
        }
    }

    public void writeStart() throws IOException {
        if (!isJsonLines) {
            generator.writeStartArray();
        }
    }

    public void writeEnd() throws IOException {
        if (!isJsonLines) {
            generator.writeEndArray();
            generator.writeRaw('\n');
        }
        generator.flush();
    }

    public void serialize(Object value) throws IOException {
        EdiFileConverter.JSON_SERIALIZER.writeValue(generator, value);
        if (isJsonLines) {
            generator.writeRaw('\n');
        }
    }

    public void flush() throws IOException {
        generator.flush();
    }

    /**
     * Flushes the generator; the writer stays open.
     */
    @Override
    public void close() throws IOException {
        generator.close();
    }
}
