/*
 * Tests JsonObjectSerializer in three modes. Each run writes a plain map and an ErrorInfo between
 * writeStart and writeEnd, closes the serializer, then writes "#" to the same writer. The trailing
 * "#" shows that closing the serializer leaves the writer usable.
 */
package hdi.edi.cli;

import hdi.model.ErrorInfo;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class JsonObjectSerializerTest {

    private static String write(boolean isJsonLines, boolean isFormatJson) throws IOException {
        var out = new StringWriter();
        var writer = new BufferedWriter(out);
        try (var serializer = new JsonObjectSerializer(writer, isJsonLines, isFormatJson)) {
            serializer.writeStart();
            serializer.serialize(Map.of("id", 1));
            serializer.serialize(new ErrorInfo(new IllegalStateException()).fileName("a.edi"));
            serializer.writeEnd();
        }
        // the serializer must leave the writer open
        writer.write("#");
        writer.flush();
        return out.toString();
    }

    @Test
    void writesOneArrayOrJsonLines() throws IOException {
        // Compact output is one array ending in a newline; an ErrorInfo writes the exception's
        // toString as message, its simple class name and the file name.
        assertEquals("[{\"id\":1},{\"message\":\"java.lang.IllegalStateException\","
                + "\"exceptionType\":\"IllegalStateException\",\"fileName\":\"a.edi\"}]\n#", write(false, false));
        String pretty = "[\n  {\n    \"id\" : 1\n  },\n  {\n";
        // Only the start is compared, enough to show the indented layout of the formatted array.
        assertEquals(pretty, write(false, true).substring(0, pretty.length()));
        // JSON Lines writes one compact object per line even when formatting is asked for.
        assertEquals("{\"id\":1}\n{\"message\":\"java.lang.IllegalStateException\","
                + "\"exceptionType\":\"IllegalStateException\",\"fileName\":\"a.edi\"}\n#", write(true, true));
    }
}
