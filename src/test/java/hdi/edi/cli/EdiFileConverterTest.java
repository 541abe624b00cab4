/*
 * Tests JSON conversion through EdiFileConverter. It covers choosing inputs by directory, patterns
 * and recursion, writing to a caller's writer, an output directory or a single file, and JSON
 * Lines and split mode. It also covers an error item after the items read before it, and non-claim
 * transactions as segment trees. Helpers copy samples into a temporary directory, convert them and
 * reduce the result to a sorted key set.
 */
package hdi.edi.cli;

import com.fasterxml.jackson.databind.JsonNode;

import hdi.edi.objmapper.EdiMapperException;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import picocli.CommandLine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EdiFileConverterTest {

    @TempDir
    Path tmp;

    private static File sample(String name) {
        return new File("src/test/resources/" + name);
    }

    private static JsonNode read(String json) throws IOException {
        return EdiFileConverter.JSON_SERIALIZER.readTree(json);
    }

    private File copy(String sample, String target) throws IOException {
        Path path = tmp.resolve(target);
        Files.createDirectories(path.getParent());
        return Files.copy(sample(sample).toPath(), path).toFile();
    }

    /** Control numbers of the claims and types of the other transactions, in a sorted set. */
    private static Set<String> keys(JsonNode items) {
        Set<String> keys = new TreeSet<>();
        // Claims and payments are keyed by patientControlNumber and other items by their ST
        // transaction code, so a 999 shows up as "999"; comparing sets ignores order.
        items.forEach(item -> keys.add(item.has("patientControlNumber") ? item.get("patientControlNumber").asText()
                : item.get("transaction_set_identifier_code").asText()));
        return keys;
    }

    private static JsonNode convert(File in, String patterns, boolean isRecursive) throws IOException {
        var out = new StringWriter();
        // A null output file with a NameAndWriter sends the whole result to the in-memory writer,
        // which is parsed back as one JSON array.
        new EdiFileConverter(5, false, false, false).convertFiles(in, patterns, isRecursive, null, new NameAndWriter("out", out));
        return read(out.toString());
    }

    @Test
    void scansDirectoryWithPatterns() throws IOException {
        File dir = tmp.resolve("in").toFile();
        copy("837P-sample.edi", "in/a.EDI");
        copy("999-sample.edi", "in/b.txt");
        copy("two-transactions-837P.edi", "in/sub/c.edi");
        copy("837I-sample.edi", "in/.hidden.edi");

        // Without recursion only a.EDI and b.txt qualify: matching ignores case, and sub/c.edi
        // lies below the top level. .hidden.edi matches "*.edi", yet its claims appear in no
        // result, so the converter leaves it out.
        assertEquals(Set.of("999", "PCN1001", "PCN1002"), keys(convert(dir, "*.edi, *.TXT", false)));
        assertEquals(Set.of("PCN1001", "PCN1002", "PCN2001", "PCN2002", "PCN2003"), keys(convert(dir, "*.edi", true)));
        // A null pattern string gives the same two top-level files as the first call.
        assertEquals(Set.of("999", "PCN1001", "PCN1002"), keys(convert(dir, null, false)));

        // A pattern that matches no file is an error quoting the pattern; patterns with a single
        // input file and a missing input are errors too.
        var noMatch = assertThrows(CliException.class, () -> convert(dir, "*.xml", false));
        assertTrue(noMatch.getMessage().contains("'*.xml'"), noMatch.getMessage());
        assertThrows(CliException.class, () -> convert(new File(dir, "a.EDI"), "*.edi", false));
        assertThrows(CliException.class, () -> convert(new File(dir, "missing.edi"), null, false));
    }

    @Test
    void writesOneOutputPerInputIntoDirectory() throws IOException {
        File dir = copy("835-sample.edi", "in/pay.edi").getParentFile();
        copy("two-transactions-837P.edi", "in/claims.edi");
        File outDir = Files.createDirectories(tmp.resolve("out")).toFile();
        var converter = new EdiFileConverter(5, false, false, false);
        // An existing output directory receives one JSON file per input, named after the input
        // with .json in place of .edi, and equal to convertToString of that input.
        converter.convertFiles(dir, "*.edi", false, outDir, null);

        assertEquals(Set.of("claims.json", "pay.json"), new TreeSet<>(List.of(outDir.list())));
        String claims = Files.readString(outDir.toPath().resolve("claims.json"));
        assertEquals(converter.convertToString(new File(dir, "claims.edi")), claims);
        assertEquals(3, read(claims).size());
        assertEquals(2, read(Files.readString(outDir.toPath().resolve("pay.json"))).size());

        // one output file over all inputs; the extension is added to a name without one
        converter.convertFiles(dir, "*.edi", false, tmp.resolve("all").toFile(), null);
        // The five control numbers are the three claims of claims.edi and the two payments of
        // pay.edi, so all.json gathers the items of both inputs.
        assertEquals(Set.of("PCN1001", "PCN1002", "PCN2001", "PCN2002", "PCN2003"),
                keys(read(Files.readString(tmp.resolve("all.json")))));
    }

    @Test
    void writesJsonLines() throws IOException {
        File in = sample("two-transactions-837P.edi");
        // This configuration writes JSON Lines, adding .jsonl to the extensionless name res and
        // putting one item per line.
        new EdiFileConverter(5, true, true, false).convertFiles(in, null, false, tmp.resolve("res").toFile(), null);
        List<String> lines = Files.readAllLines(tmp.resolve("res.jsonl"));

        JsonNode array = read(new EdiFileConverter(5, false, false, false).convertToString(in));
        // A chunk size of 1 in split mode must give the same array as chunk size 5, so chunking
        // neither changes nor reorders items.
        JsonNode splitArray = read(new EdiFileConverter(1, false, false, false).isSplitMode(true).convertToString(in));
        assertEquals(3, lines.size());
        assertEquals(array, splitArray);
        for (int i = 0; i < lines.size(); i++) {
            assertEquals(array.get(i), read(lines.get(i)));
        }
    }

    @Test
    void writesErrorAfterItemsParsedBeforeIt() throws IOException {
        var out = new StringWriter();
        var converter = new EdiFileConverter(1, false, false, false);
        var e = assertThrows(EdiMapperException.class, () ->
                converter.convertFiles(sample("bad-amount-837P.edi"), null, false, null, new NameAndWriter("out", out)));

        // Although convertFiles throws, the writer holds a valid array. It contains the claim
        // parsed before the bad one, then an error item with the exception's message, its simple
        // class name and the input file name.
        JsonNode items = read(out.toString());
        assertEquals(2, items.size());
        assertEquals("PCN7001", items.get(0).get("patientControlNumber").asText());
        JsonNode error = items.get(1);
        assertEquals(e.getMessage(), error.get("message").asText());
        assertTrue(e.getMessage().contains("'8O.00'"), e.getMessage());
        assertTrue(e.getMessage().contains("Segment type: CLM"), e.getMessage());
        assertEquals("EdiMapperException", error.get("exceptionType").asText());
        assertEquals("bad-amount-837P.edi", error.get("fileName").asText());

        // the CLI prints the message only and exits non-zero
        var err = new StringWriter();
        var commandLine = new CommandLine(new CliMain()).setErr(new PrintWriter(err));
        // handleExecutionException returns a non-zero exit code and prints only the message to the
        // command line's error writer.
        assertNotEquals(0, new PrintExceptionMessageHandler().handleExecutionException(e, commandLine, null));
        assertEquals(e.getMessage(), err.toString().strip());
    }

    @Test
    void writesOtherTransactionsAsSegments() throws IOException {
        // A 999 comes out as its ST segment, with the following segments through SE nested under
        // "segments" and elements named in snake case.
        JsonNode items = read(new EdiFileConverter(5, false, false, false).convertToString(sample("999-sample.edi")));
        assertEquals(1, items.size());
        JsonNode st = items.get(0);
        assertEquals("ST", st.get("segment").asText());
        assertEquals("999", st.get("transaction_set_identifier_code").asText());
        List<String> children = new ArrayList<>();
        st.get("segments").forEach(seg -> children.add(seg.get("segment").asText()));
        assertEquals(List.of("AK1", "AK2", "IK5", "AK9", "SE"), children);
        assertEquals("A", st.get("segments").get(3).get("functional_group_acknowledge_code").asText());
    }
}
