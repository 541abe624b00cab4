/*
 * Tests how CSV conversion schemas are read, chosen and applied. The tests load either the default
 * schema file from the conf directory through SchemaHolder or a small JSON schema written into the
 * JUnit temporary directory. Conversions run through the csvConverter helper shared with
 * CsvConversionTest, and its read and column helpers read the output back. The last test starts a
 * second JVM that only prints the schema file path SchemaHolder.loadSchemas resolves, so
 * environment variables can be set without touching this process's environment.
 */
package hdi.edi.csv;

import hdi.edi.legacyparser.TransactionType;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static hdi.edi.csv.CsvConversionTest.column;
import static hdi.edi.csv.CsvConversionTest.csvConverter;
import static hdi.edi.csv.CsvConversionTest.read;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

class CsvSchemaTest {

    /**
     * Made absolute because the assertions compare it with getAbsoluteFile() of the resolved file,
     * and File.equals compares paths, so a relative and an absolute path to the same file would
     * not be equal.
     */
    static final File CONF_FILE = new File(SchemaHolder.CONFIG_DIR, SchemaHolder.DEFAULT_SCHEMA_FILE_NAME).getAbsoluteFile();
    static final File SAMPLE = new File(CsvConversionTest.RESOURCES, "837P-sample.edi");

    @TempDir
    File dir;

    /**
     * The name may contain a subdirectory, which must already exist, since Files.writeString
     * creates no parent directories; the environment test creates them first.
     */
    private File write(String name, String text) throws IOException {
        File file = new File(dir, name);
        Files.writeString(file.toPath(), text);
        return file;
    }

    @Test
    void everySchemaServesEveryCsvType() {
        var holder = SchemaHolder.readSchema(CONF_FILE);
        // Each schema name maps to the list names it must output; the actual names are sorted so
        // the check does not depend on the order getListNamesForOutput returns them in.
        var listsBySchema = Map.of(
                ConversionSchema.DEFAULT_SCHEMA_NAME, List.of("Lines", "Main"),
                ConversionSchema.SINGLE_FILE_SCHEMA_NAME, List.of("Lines"),
                ConversionSchema.SINGLE_FILE_REPEAT_ALL_SCHEMA_NAME, List.of("Lines"),
                ConversionSchema.HEADER_ONLY_SCHEMA_NAME, List.of("Main"),
                ConversionSchema.LINES_ONLY_SCHEMA_NAME, List.of("Lines"),
                ConversionSchema.KEY_FIELDS_SCHEMA_NAME, List.of("Lines", "Main"));
        // Every schema is checked for each of the four types, so a schema that lacks a type or
        // gives an extra list fails with the schema name and type in the message.
        for (var type : List.of(TransactionType.PROF, TransactionType.DENTAL, TransactionType.INST, TransactionType.PAYMENT)) {
            listsBySchema.forEach((name, lists) -> assertEquals(lists,
                    holder.findSchema(name, type).getListNamesForOutput().stream().sorted().toList(), name + " " + type));
        }
        // On the PROF Main header, the key-fields schema keeps the identifier column but drops the
        // name column.
        var keyFields = holder.findSchema(ConversionSchema.KEY_FIELDS_SCHEMA_NAME, TransactionType.PROF).headers().get("Main");
        assertTrue(keyFields.contains("BillingProviderIdentifier"));
        assertFalse(keyFields.contains("BillingProviderLastNameOrOrgName"));
    }

    @Test
    void customSchemaRules() throws IOException {
        // The schema applies to PROF only and writes NULL for absent values. It drops columns that
        // match either wildcard, gives Lines the ROWS strategy, which the last assertion shows
        // writes a separate out_lines.csv, and repeats Diags over two column groups.
        File schemaFile = write("custom.json", """
                [{"name": "custom", "transactionTypes": ["PROF"], "nullValue": "NULL",
                  "excludedFields": ["Billing*", "*Subscriber*"],
                  "listSchemas": [{"names": ["Lines"], "strategy": "ROWS"},
                                  {"names": ["Diags"], "numberOfColumnRepeats": 2}]}]""");
        // The note gets a comma and quotes, so the CSV writer must quote the field and double the
        // inner quotes, which the raw-text check below looks for as ,"PATIENT, ""SEEN""".
        File edi = write("note.edi", Files.readString(SAMPLE.toPath())
                .replace("PATIENT SEEN FOR FOLLOW UP", "PATIENT, \"SEEN\""));
        File out = new File(dir, "out.csv");
        csvConverter("custom").schemaHolder(SchemaHolder.readSchema(schemaFile)).convertFiles(edi, null, false, out, null);

        var main = read(out);
        // Two claims give two rows; the second claim has no note and gets the schema's nullValue.
        assertEquals(List.of("PATIENT, \"SEEN\"", "NULL"), column(main, "Note"));
        assertTrue(Files.readString(out.toPath()).contains(",\"PATIENT, \"\"SEEN\"\"\","));
        // three diagnoses on the first claim, two columns
        assertEquals(List.of("J209", "S9301XA"), column(main, "Diag1Code"));
        assertEquals(List.of("R051", "NULL"), column(main, "Diag2Code"));
        // main.get(0) is the header row; with numberOfColumnRepeats 2 there is no third diagnosis
        // column.
        assertFalse(main.get(0).contains("Diag3Code"));
        // Billing* matches by prefix and *Subscriber* anywhere in the column name.
        assertTrue(main.get(0).stream().noneMatch(name -> name.startsWith("Billing") || name.contains("Subscriber")));
        assertTrue(new File(dir, "out_lines.csv").exists());
    }

    @Test
    void unknownSchemaNameIsRefused() {
        var converter = csvConverter("no-such-schema");
        var e = assertThrows(CsvConversionException.class,
                () -> converter.convertFiles(SAMPLE, null, false, new File(dir, "out.csv"), null));
        // The message names the transaction type detected in the file and the schema name that was
        // requested.
        assertTrue(e.getMessage().startsWith("Didn't find CSV schema for transaction type PROF and name no-such-schema in "), e.getMessage());
    }

    /**
     * Without the environment variables the file is looked up as given, then in ./conf.
     */
    @Test
    void schemaFileIsFoundAsGivenOrInConf() throws IOException {
        // Skipped when any of the three variables is set, since each of them changes where the
        // file is looked for.
        assumeTrue(System.getenv(SchemaHolder.SCHEMA_FILE_ENV) == null && System.getenv(SchemaHolder.CONF_DIR_ENV) == null
                && System.getenv(SchemaHolder.APP_HOME_ENV) == null);
        assertEquals(CONF_FILE, SchemaHolder.loadSchemas().schemaFile().getAbsoluteFile());
        assertEquals(CONF_FILE, SchemaHolder.loadSchemas(SchemaHolder.DEFAULT_SCHEMA_FILE_NAME).schemaFile().getAbsoluteFile());
        // The copy's path is compared without making it absolute, so the resolved file must keep
        // exactly the path that was passed.
        File own = write("own.yaml", Files.readString(CONF_FILE.toPath()));
        assertEquals(own, SchemaHolder.loadSchemas(own.getPath()).schemaFile());
        // A name found neither as given nor in conf fails, and the message ends with that name.
        var e = assertThrows(CsvConversionException.class, () -> SchemaHolder.loadSchemas("missing.yaml"));
        assertTrue(e.getMessage().endsWith("missing.yaml does not exist"), e.getMessage());
    }

    /**
     * The environment variables are given to a separate JVM started in an empty directory.
     */
    @Test
    void schemaFileIsFoundThroughEnvironment() throws Exception {
        // Each variable points at a file of its own containing [], so the printed path shows which
        // lookup was used.
        File appHome = new File(dir, "home");
        Files.createDirectories(new File(appHome, "conf").toPath());
        File inAppHome = write("home/conf/" + SchemaHolder.DEFAULT_SCHEMA_FILE_NAME, "[]");
        File confDir = new File(dir, "confdir");
        Files.createDirectories(confDir.toPath());
        File inConfDir = write("confdir/" + SchemaHolder.DEFAULT_SCHEMA_FILE_NAME, "[]");
        File named = write("named.json", "[]");

        // Each child process gets only one variable, so each lookup is tested alone; precedence
        // between them is not tested.
        assertEquals(inAppHome.getPath(), loadSchemasWith(SchemaHolder.APP_HOME_ENV, appHome));
        assertEquals(inConfDir.getPath(), loadSchemasWith(SchemaHolder.CONF_DIR_ENV, confDir));
        assertEquals(named.getPath(), loadSchemasWith(SchemaHolder.SCHEMA_FILE_ENV, named));
    }

    /**
     * Runs LoadSchemas in a new JVM with the same java binary and class path, in an empty work
     * directory so that no conf there can be found. All three inherited variables are cleared and
     * only the given one is set. The child's standard output is the resolved path, and stderr goes
     * to this test's console.
     */
    private String loadSchemasWith(String envName, File value) throws Exception {
        File workDir = new File(dir, "work");
        Files.createDirectories(workDir.toPath());
        String java = new File(System.getProperty("java.home"), "bin/java").getPath();
        var builder = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), LoadSchemas.class.getName())
                .directory(workDir).redirectError(ProcessBuilder.Redirect.INHERIT);
        builder.environment().remove(SchemaHolder.SCHEMA_FILE_ENV);
        builder.environment().remove(SchemaHolder.CONF_DIR_ENV);
        builder.environment().remove(SchemaHolder.APP_HOME_ENV);
        builder.environment().put(envName, value.getPath());
        Process process = builder.start();
        // Reading all of the output before waitFor keeps the child from blocking on a full pipe; a
        // nonzero exit fails with that output as the message.
        String output = new String(process.getInputStream().readAllBytes()).strip();
        assertEquals(0, process.waitFor(), output);
        return output;
    }

    /**
     * Entry point of the child JVM; it prints the path without a newline so the parent gets it
     * after strip.
     */
    static class LoadSchemas {
        public static void main(String[] args) {
            System.out.print(SchemaHolder.loadSchemas().schemaFile().getPath());
        }
    }
}
