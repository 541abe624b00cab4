/*
 * Tests EdiParser's entry points and the tree it builds: whole-file and batch parsing, split
 * parsing with one claim or payment per call, fragment input without an envelope, transactions
 * that have no loop definitions, and the names, loops, data types and text forms of parsed
 * segments. Most tests use two-transactions-837P.edi, whose first transaction holds claims PCN2001
 * and PCN2002 and whose second holds PCN2003, along with the 835 and 999 samples.
 */
package hdi.edi.parser;

import static org.junit.jupiter.api.Assertions.*;

import hdi.edi.cli.EdiFileConverter;
import hdi.edi.legacyparser.EdiParseException;
import hdi.edi.fileinfo.FileCollectorTest;
import hdi.edi.legacyparser.SegmentType;
import hdi.edi.legacyparser.TransactionType;
import hdi.model.ClaimOrPayment;
import hdi.model.claim.Claim;
import hdi.model.payment.Payment;

import java.io.File;
import java.io.StringReader;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class EdiParserTest {
    static final String TWO_837P = "two-transactions-837P.edi";
    /**
     * One ST to SE transaction with no ISA or GS, which parses only in fragment mode.
     */
    static final String FRAGMENT = "ST*837*0001*005010X222A1~BHT*0019*00*B1*20240115*1200*CH~"
            + "HL*2**22*0~SBR*P*18*G1******CI~NM1*IL*1*DOE*JOHN****MI*S1~CLM*PCN9*10.00***11:B:1*Y*A*Y*Y~"
            + "LX*1~SV1*HC:99213*10.00*UN*1***1~DTP*472*D8*20240102~SE*10*0001~";

    static EdiParser parser(String name) {
        return new EdiParser(new File("src/test/resources/" + name));
    }

    /**
     * Maps claims or payments to their patient control numbers to keep the assertions short.
     */
    static List<String> pcns(List<? extends ClaimOrPayment> items) {
        return items.stream().map(ClaimOrPayment::patientControlNumber).toList();
    }

    @Test
    void parseModes() {
        // parse(): every transaction of the file, parser done
        EdiParsingResults all = parser(TWO_837P).parse();
        assertTrue(all.isDone());
        assertEquals(2, all.segs().size());
        assertEquals(List.of("PCN2001", "PCN2002", "PCN2003"), pcns(all.claims()));

        // parse(n): n transactions a call, done once input ran out
        EdiParser batches = parser(TWO_837P);
        // parse(1) returns one transaction per call: first two claims, then PCN2003 with isDone
        // still false. The end of input is found only by the next call, which returns no segments
        // and is done.
        assertEquals(2, batches.parse(1).claims().size());
        EdiParsingResults second = batches.parse(1);
        assertEquals(List.of("PCN2003"), pcns(second.claims()));
        assertFalse(second.isDone());
        EdiParsingResults last = batches.parse(1);
        assertTrue(last.isDone());
        assertTrue(last.segs().isEmpty());

        // parseAll keeps the envelope; parseAllSegs only the transactions
        List<EdiSeg> envelope = parser(TWO_837P).parseAll().segs();
        assertEquals(List.of("ISA", "GS", "ST", "ST", "GE", "IEA"),
                envelope.stream().map(EdiSeg::typeAsString).toList());
        // Elements are looked up by name; in this sample the ISA component separator is a colon.
        assertEquals(":", envelope.get(0).eltVal("component_element_separator"));
        assertEquals(2, parser(TWO_837P).parseAllSegs().size());

        // one call reads every transaction; each keeps its own type
        String mixed = FileCollectorTest.resource("835-sample.edi") + FileCollectorTest.resource("999-sample.edi");
        assertEquals(List.of(TransactionType.PAYMENT, TransactionType.UNKNOWN), new EdiParser(new StringReader(mixed))
                .parseAll().segs().stream().filter(seg -> seg instanceof EdiTransactionSeg)
                .map(seg -> ((EdiTransactionSeg) seg).transactionType()).toList());
    }

    @Test
    void splitModeGivesOneChunkPerClaimOrPayment() throws Exception {
        EdiParser split = parser(TWO_837P);
        List<List<String>> batches = new ArrayList<>();
        List<String> splitJson = new ArrayList<>();
        List<Claim> batch;
        // parse837(1) returns one claim per call, even when a transaction holds two, and an empty
        // list at the end.
        while (!(batch = split.parse837(1)).isEmpty()) {
            batches.add(pcns(batch));
            splitJson.add(EdiFileConverter.JSON_SERIALIZER.writeValueAsString(batch));
        }
        assertEquals(List.of(List.of("PCN2001"), List.of("PCN2002"), List.of("PCN2003")), batches);
        List<Claim> whole = parser(TWO_837P).parse().claims();
        // Each split claim must serialize to the same JSON as the same claim from a whole parse,
        // so splitting changes none of its content.
        for (int i = 0; i < whole.size(); i++) {
            assertEquals(EdiFileConverter.JSON_SERIALIZER.writeValueAsString(List.of(whole.get(i))), splitJson.get(i));
        }

        // -1 reads all payments in one call; the first payment has two service lines and the
        // second has one.
        List<Payment> payments = parser("835-sample.edi").parse835(-1);
        assertEquals(List.of("PCN1001", "PCN1002"), pcns(payments));
        assertEquals(2, payments.get(0).lines().size());
        assertEquals(1, payments.get(1).lines().size());
        assertEquals(new BigDecimal("750.00"), payments.get(0).getCoverageAmount());
    }

    @Test
    void readerAndFragmentMode() {
        EdiParser noIsa = new EdiParser(new StringReader(FRAGMENT));
        // Without fragment mode, a missing ISA is a parse error.
        assertThrows(EdiParseException.class, noIsa::parse);

        EdiParsingResults results = new EdiParser(new StringReader(FRAGMENT)).isFragmentMode(true).parse();
        assertEquals(List.of("PCN9"), pcns(results.claims()));
        // The D8 date in the fragment becomes a LocalDate on the service line.
        assertEquals(LocalDate.of(2024, 1, 2), results.claims().get(0).lines().get(0).serviceDateFrom());
    }

    @Test
    void transactionWithoutDefinitions() {
        // Whether or not loops are built, the 999 segments stay flat under ST with no loop id, yet
        // segments and elements still get names.
        for (boolean loops : new boolean[]{true, false}) {
            EdiSeg st = parser("999-sample.edi").buildLoopHierarchy(loops).parse().segs().get(0);
            assertEquals(List.of("AK1", "AK2", "IK5", "AK9", "SE"),
                    st.childSegs().stream().map(EdiSeg::typeAsString).toList());
            EdiSeg ak2 = st.childSegs().get(1);
            assertNull(ak2.loop());
            assertEquals("transaction_set_response_header", ak2.name());
            assertEquals("837", ak2.eltVal("transaction_set_identifier_code"));
        }
    }

    @Test
    void treeShapeNamesAndElements() throws Exception {
        EdiSeg st = parser(TWO_837P).parse().segs().get(0);
        EdiSeg clm = st.childSegs().stream().filter(s -> s.type() == SegmentType.CLM).findFirst().orElseThrow();
        assertEquals("2300", clm.loop());
        assertEquals("claim_information", clm.name());
        // The 2310B NM1 and both 2400 LX segments hold their own children, so CLM lists only six
        // direct children.
        assertEquals(List.of("DTP", "REF", "HI", "NM1", "LX", "LX"),
                clm.childSegs().stream().map(EdiSeg::typeAsString).toList());
        EdiSeg rendering = clm.childSegs().get(3);
        assertEquals("2310B", rendering.loop());
        assertTrue(rendering.isLoopParent());
        assertEquals("PRV", rendering.childSegs().get(0).typeAsString());
        EdiSeg lx2 = clm.childSegs().get(5);
        assertEquals("2400", lx2.loop());
        EdiSeg dtp = lx2.childSegs().get(1);
        // Dates come back as LocalDate, with the end of the range under its own name,
        // service_date_to.
        assertEquals(LocalDate.of(2024, 1, 3), dtp.eltVal("service_date"));
        assertEquals(LocalDate.of(2024, 1, 5), dtp.eltVal("service_date_to"));
        assertEquals(DataType.DATE, dtp.eltByName("service_date_to").dataType());
        assertEquals("onset_of_current_illness_or_injury_date", clm.childSegs().get(0).eltByPosition(3).name());

        // composite: components keep their names, the qualifier is resolved
        EdiSeg sv1 = clm.childSegs().get(4).childSegs().get(0);
        Elt procedure = sv1.eltByPosition(1);
        assertEquals(DataType.ELT_SET, procedure.dataType());
        assertEquals("99213", procedure.eltSet().eltVal("procedure_code"));
        // eltByIndex counts from 0 and eltByPosition from 1, so both reach the first element here.
        assertEquals(DataType.QUALIFIER, procedure.eltSet().eltByIndex(0).dataType());
        assertNotNull(procedure.eltSet().eltByIndex(0).qualifier());
        assertEquals(new BigDecimal("100.00"), sv1.eltVal("charge_amount"));

        // 835: LX holds the CLPs, each CLP its SVCs
        EdiSeg st835 = parser("835-sample.edi").parse().segs().get(0);
        List<EdiSeg> lxs = st835.childSegs().stream().filter(s -> s.type() == SegmentType.LX).toList();
        assertEquals(2, lxs.size());
        // Index 1 because another child comes before the CLP in the LX.
        EdiSeg clp = lxs.get(0).childSegs().get(1);
        assertEquals("2100", clp.loop());
        List<EdiSeg> svcs = clp.childSegs().stream().filter(s -> s.type() == SegmentType.SVC).toList();
        assertEquals(2, svcs.size());
        assertEquals("2110", svcs.get(0).loop());
        assertEquals("rendering_provider_information", svcs.get(0).childSegs().get(5).name());

        // The formatted text ends each segment with ~ and a newline and indents each level by two
        // spaces.
        String text = clm.toFormattedStringWithChildren();
        assertTrue(text.startsWith("CLM*PCN2001*150.00***11:B:1*Y*A*Y*Y~\n  DTP*431*D8*20240101~\n"), text);
        assertTrue(text.contains("\n    PRV*PE*PXC*207Q00000X~\n"), text);
        // a key-info clone (no elements) still renders; Jackson writes a segment with its children
        assertEquals("CLM*PCN2001*150.00***11:B:1*Y*A*Y*Y~", EdiSeg.cloneKeySegInfo(clm).rawStringWithSegID());
        assertTrue(EdiFileConverter.JSON_SERIALIZER.writeValueAsString(clm).contains("\"rawElts\":[\"431\",\"D8\",\"20240101\"]"));
    }
}
