package hdi.edi.cli;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * An output writer and the name shown for it in progress messages.
 */
public record NameAndWriter(String name, Writer writer) implements Closeable {

    private static final String STD_OUT_NAME = "console (standard out)";

    /**
     * Standard out in UTF-8. Closing it only flushes, so System.out stays open.
     */
    public static NameAndWriter stdOut() {
        return new NameAndWriter(STD_OUT_NAME, new BufferedWriter(new OutputStreamWriter(System.out, StandardCharsets.UTF_8)));
    }

    @Override
    public void close() throws IOException {
        if (STD_OUT_NAME.equals(name)) {
            writer.flush();
        } else {
            writer.close();
        }
    }
}
