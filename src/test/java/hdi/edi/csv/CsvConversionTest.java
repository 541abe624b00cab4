/*
 * Tests CSV output of EdiFileConverter set up as CliMain does. It covers the default schema
 * writing claims and lines to separate files joined by Id, single-file schemas, 835 payments,
 * institutional claims, lists sent to their own files, Ids across inputs and a caller's writer.
 * Each test converts into a temporary directory and reads the files back with a small CSV parser.
 */
package hdi.edi.csv;

import hdi.edi.cli.CliMain;
import hdi.edi.cli.EdiFileConverter;
import hdi.edi.cli.NameAndWriter;
import hdi.util.GlobUtils;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CsvConversionTest {

    static final File RESOURCES = new File("src/test/resources");

    @TempDir
    File dir;

    /**
     * Set up as CliMain sets it up for CSV: split mode, chunk size 200.
     */
    static EdiFileConverter csvConverter(String schemaName) {
        // Only the schema name varies between tests; callers chain further settings such as a code
        // resolver or list names.
        return new EdiFileConverter(CliMain.DEFAULT_CHUNK_SIZE_SPLIT, false, false, true)
                .isSplitMode(true)
                .csvConversionSchemaName(schemaName);
    }

    private File convert(String sample, EdiFileConverter converter) {
        // The main rows go to out.csv; with the default schema the lines go beside it into
        // out_lines.csv, which tests read separately.
        File out = new File(dir, "out.csv");
        converter.convertFiles(new File(RESOURCES, sample), null, false, out, null);
        return out;
    }

    /**
     * Rows with quotes resolved; every row must be as wide as the header.
     */
    static List<List<String>> read(File file) throws IOException {
        String text = Files.readString(file.toPath());
        List<List<String>> rows = new ArrayList<>();
        List<String> row = new ArrayList<>();
        var cell = new StringBuilder();
        boolean isQuoted = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Inside quotes every character, commas and newlines included, belongs to the cell; a
            // doubled quote stands for one quote, so "a""b" reads as a"b, and a single quote ends
            // the quoted part.
            if (isQuoted) {
                if (c != '"') {
                    cell.append(c);
                } else if (i + 1 < text.length() && text.charAt(i + 1) == '"') {
                    cell.append(c);
                    i++;
                } else {
                    isQuoted = false;
                }
            } else if (c == '"') {
                isQuoted = true;
            } else if (c == ',' || c == '\n') {
                row.add(cell.toString());
                cell.setLength(0);
                if (c == '\n') {
                    assertTrue(rows.isEmpty() || row.size() == rows.get(0).size(), "row " + rows.size() + " of " + file);
                    rows.add(row);
                    row = new ArrayList<>();
                }
            } else {
                cell.append(c);
            }
        }
        return rows;
    }

    static List<String> column(List<List<String>> rows, String name) {
        // The index comes from the header row, and skip(1) keeps only data rows, one value per
        // claim or line.
        int i = rows.get(0).indexOf(name);
        assertTrue(i >= 0, name);
        return rows.stream().skip(1).map(row -> row.get(i)).toList();
    }

    @Test
    void defaultSchemaWritesClaimsAndLinesApart() throws IOException {
        List<String> resolvedCodes = new ArrayList<>();
        var main = read(convert("837P-sample.edi", csvConverter(ConversionSchema.DEFAULT_SCHEMA_NAME)
                .codeResolver(holder -> holder.codes().forEach(code -> resolvedCodes.add(code.code())))));
        var lines = read(new File(dir, "out_lines.csv"));

        assertTrue(resolvedCodes.containsAll(List.of("J209", "99213")), resolvedCodes.toString());
        assertEquals(List.of("1", "2"), column(main, "Id"));
        assertEquals(List.of("PCN1001", "PCN1002"), column(main, "PatientControlNumber"));
        assertEquals(List.of("250.00", "95.00"), column(main, "ChargeAmount"));
        assertEquals(List.of("Id", "PatientControlNumber"), lines.get(0).subList(0, 2));
        // Four line rows for two claims, each led by its claim's Id and PatientControlNumber so
        // lines join back to main rows.
        assertEquals(List.of("1", "1", "1", "2"), column(lines, "Id"));
        assertEquals(List.of("PCN1001", "PCN1001", "PCN1001", "PCN1002"), column(lines, "PatientControlNumber"));
        assertEquals(List.of("99213", "J3301", "36415", "99203"), column(lines, "LineProcedureCode"));
        // column groups are padded to their count
        assertEquals(List.of("J209", "S9301XA"), column(main, "Diag1Code"));
        // Diag12Code exists with empty values for both claims, so the header follows the schema,
        // not the data.
        assertEquals(List.of("", ""), column(main, "Diag12Code"));

        // The default schema leaves description, entity-role and provider gender and birth date
        // columns out of both files.
        var excluded = List.of("*Desc", "*EntityRole*", "*Provider*Gender*", "*Provider*BirthDate*");
        for (String name : main.get(0)) {
            assertFalse(GlobUtils.matchesOneOfPatterns(name, excluded), name);
        }
        for (String name : lines.get(0)) {
            assertFalse(GlobUtils.matchesOneOfPatterns(name, excluded), name);
        }
    }

    @Test
    void singleFileSchemasRepeatClaimFieldsOnFirstOrEveryRow() throws IOException {
        var firstRow = read(convert("837P-sample.edi", csvConverter(ConversionSchema.SINGLE_FILE_SCHEMA_NAME)));
        // No lines file is written; each line is a row of out.csv, and claim fields such as
        // ChargeAmount fill only a claim's first row.
        assertFalse(new File(dir, "out_lines.csv").exists());
        assertEquals(List.of("1", "1", "1", "2"), column(firstRow, "Id"));
        assertEquals(List.of("PCN1001", "PCN1001", "PCN1001", "PCN1002"), column(firstRow, "PatientControlNumber"));
        assertEquals(List.of("250.00", "", "", "95.00"), column(firstRow, "ChargeAmount"));
        assertEquals(List.of("150.00", "60.00", "40.00", "95.00"), column(firstRow, "LineChargeAmount"));

        var eachRow = read(convert("837P-sample.edi", csvConverter(ConversionSchema.SINGLE_FILE_REPEAT_ALL_SCHEMA_NAME)));
        // The repeat-all schema has the same header but repeats claim fields on every line row of
        // the claim.
        assertEquals(firstRow.get(0), eachRow.get(0));
        assertEquals(List.of("250.00", "250.00", "250.00", "95.00"), column(eachRow, "ChargeAmount"));
    }

    @Test
    void paymentLinesAreLedByBothControlNumbers() throws IOException {
        var main = read(convert("835-sample.edi", csvConverter(ConversionSchema.DEFAULT_SCHEMA_NAME)));
        var lines = read(new File(dir, "out_lines.csv"));

        assertEquals(List.of("PAYERCN0001", "PAYERCN0002"), column(main, "PayerControlNumber"));
        // Only the second payment has a third claim adjustment, and only the first has another
        // claim related id; empty slots stay blank.
        assertEquals(List.of("", "15.00"), column(main, "Adj3Amount"));
        assertEquals(List.of("ORIGREF01", ""), column(main, "OtherClaimRelatedId1Id"));
        assertEquals(List.of("Id", "PatientControlNumber", "PayerControlNumber"), lines.get(0).subList(0, 3));
        // Three payment line rows: two for the first payment, one for the second.
        assertEquals(List.of("1", "1", "2"), column(lines, "Id"));
        assertEquals(List.of("PAYERCN0001", "PAYERCN0001", "PAYERCN0002"), column(lines, "PayerControlNumber"));
        assertEquals(List.of("400.00", "250.00", "500.00"), column(lines, "LinePaidAmount"));
    }

    @Test
    void institutionalClaims() throws IOException {
        var main = read(convert("837I-sample.edi", csvConverter(ConversionSchema.DEFAULT_SCHEMA_NAME)));
        var lines = read(new File(dir, "out_lines.csv"));

        assertEquals(List.of("INSTPCN01", "INSTPCN02"), column(main, "PatientControlNumber"));
        assertEquals(List.of("I214", "M545"), column(main, "PrincipalDiagCode"));
        // Institutional claims carry PrincipalDiagCode and revenue codes, and the professional
        // diagnosis columns are absent.
        assertFalse(main.get(0).contains("Diag1Code"), "professional diagnoses are left out");
        assertEquals(List.of("INSTPCN01", "INSTPCN01", "INSTPCN02"), column(lines, "PatientControlNumber"));
        assertEquals(List.of("0120", "0450", "0320"), column(lines, "LineRevenueCodeCode"));
    }

    @Test
    void namedListsGoToFilesOfTheirOwn() throws IOException {
        var converter = csvConverter(ConversionSchema.DEFAULT_SCHEMA_NAME).csvListNames(List.of("Lines", "OtherSubscribers"));
        // The first named list, Lines, takes out.csv itself and OtherSubscribers goes to
        // out_othersubscribers.csv; no out_lines.csv is written.
        var lines = read(convert("837P-sample.edi", converter));
        var otherSubscribers = read(new File(dir, "out_othersubscribers.csv"));

        assertFalse(new File(dir, "out_lines.csv").exists());
        assertEquals(List.of("1", "1", "1", "2"), column(lines, "Id"));
        assertEquals(List.of("1", "2"), column(otherSubscribers, "Id"));
        // One row per claim even though only the first has another subscriber; the second row's
        // values are empty.
        assertEquals(List.of("DOE", ""), column(otherSubscribers, "OtherSubscriberLastName"));
    }

    @Test
    void idsRunOverAllFilesOfOneOutputAndOtherTypesAreSkipped() throws IOException {
        File claims = new File(RESOURCES, "837P-sample.edi");
        File out = new File(dir, "out.csv");
        // Several inputs go to one output: Ids keep counting, so the claims sample read twice
        // gives 1 to 4, while the 999 and 835 add no rows.
        csvConverter(ConversionSchema.DEFAULT_SCHEMA_NAME).convertFilesToCsv(List.of(claims,
                new File(RESOURCES, "999-sample.edi"), new File(RESOURCES, "835-sample.edi"), claims), out, null);
        assertEquals(List.of("1", "2", "3", "4"), column(read(out), "Id"));
    }

    @Test
    void callersWriterTakesTheRows() {
        var out = new StringWriter();
        csvConverter(ConversionSchema.SINGLE_FILE_SCHEMA_NAME)
                .convertFiles(new File(RESOURCES, "837P-sample.edi"), null, false, null, new NameAndWriter("console", out));
        // The single-file schema writes a header plus four line rows to the writer, five lines in
        // all.
        assertEquals(5, out.toString().lines().count());
    }
}
