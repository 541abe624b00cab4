/*
 * Converts 835 remittance files to JSON through EdiFileConverter and checks the resulting payment
 * objects. The checks cover the nested transaction block, claim status, amounts, parties,
 * statement and service dates, supplemental amounts and quantities, and line-level procedures,
 * adjustments and remarks. A payment's service dates are derived from its lines, and each CAS
 * reason triple becomes one adjustment entry. Split-mode output must equal whole-file output. An
 * inline file in a temporary directory covers several CAS segments, DRG weight and fraction, and a
 * line without dates.
 */
package hdi.model.payment;

import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import hdi.edi.cli.EdiFileConverter;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PaymentTest {
    static final File SAMPLE = new File("src/test/resources/835-sample.edi");

    // Several CAS segments on the payment (one with two triples and a quantity), a DRG with weight
    // and fraction, a line with revenue code and original units, and a line without dates.
    static final String MULTI_CAS = "ISA*00*          *00*          *ZZ*PAYERSENDER    *ZZ*PROVRECEIVER   "
            + "*240201*1200*^*00501*000000102*0*T*:~GS*HP*PAYERSENDER*PROVRECEIVER*20240201*1200*102*X*005010X221A1~"
            + "ST*835*0002~BPR*I*80.00*C*CHK************20240201~TRN*1*CHK2*1512345678~"
            + "N1*PR*OTHER PLAN~N1*PE*OTHER CLINIC*XX*1999999999~LX*1~"
            + "CLP*PCN2001*1*100.00*80.00*10.00*MC*CTRL2001*13*1**470*1.5*0.25~"
            + "CAS*CO*45*5.00*1*253*3.00~CAS*OA*23*2.00~NM1*QC*1*POE*ANN****MI*M3~"
            + "SVC*HC:99285*100.00*80.00*0450*1*HC:99284*2~CAS*CO*45*20.00~SE*12*0002~GE*1*102~IEA*1*000000102~";

    /**
     * This plain mapper reads fractional numbers as doubles, so amounts are compared by value
     * through assertAmt rather than as text.
     */
    static final ObjectMapper JSON = new ObjectMapper();

    /**
     * Uses chunk size 200 in split mode and 5 otherwise; both paths go through convertToString and
     * parse the full string.
     */
    static JsonNode convert(File file, boolean isSplit) throws Exception {
        // As CliMain sets it up for JSON: chunk size by mode, no CSV.
        var converter = new EdiFileConverter(isSplit ? 200 : 5, false, false, false);
        converter.isSplitMode(isSplit);
        return JSON.readTree(converter.convertToString(file));
    }

    static void assertAmt(String expected, JsonNode node) {
        // compareTo ignores scale, so "1155" matches 1155.00 where BigDecimal.equals would not.
        // The message supplier runs only on failure.
        assertEquals(0, new BigDecimal(expected).compareTo(node.decimalValue()), () -> "amount " + node);
    }

    static void assertPerson(String last, String id, JsonNode person) {
        // path returns a missing node rather than null, so an absent identifier reads as ""; that
        // is how payers are asserted to have no identifier.
        assertEquals(last, person.path("lastNameOrOrgName").asText());
        assertEquals(id, person.path("identifier").asText());
    }

    // The text at the pointer ("" for the element itself) of each array element.
    static List<String> texts(JsonNode array, String pointer) {
        var result = new ArrayList<String>();
        // With pointer "", at returns the element itself, so a plain string array such as
        // remarkCodes yields its values.
        array.forEach(n -> result.add(n.at(pointer).asText()));
        return result;
    }

    @Test
    void samplePayments() throws Exception {
        JsonNode payments = convert(SAMPLE, false);
        // The sample holds two claims, and each becomes its own payment.
        assertEquals(2, payments.size());

        JsonNode tran = payments.get(0).get("transaction");
        // Payment-level fields from the transaction appear under each payment's "transaction"
        // node; here they are read from the first payment.
        assertAmt("1155", tran.get("totalPaymentAmount"));
        assertEquals("C", tran.get("creditOrDebitFlagCode").asText());
        assertEquals("ACH", tran.get("paymentMethodType").asText());
        assertEquals("654321", tran.get("receiverAccountNumber").asText());
        assertEquals("2024-01-16", tran.get("paymentDate").asText());
        assertEquals("CHK12345", tran.get("checkOrEftTraceNumber").asText());
        assertEquals("1512345678", tran.get("payerIdentifier").asText());
        assertEquals("2024-01-15", tran.get("productionDate").asText());

        JsonNode p1 = payments.get(0);
        assertEquals("PAYMENT", p1.get("objectType").asText());
        assertEquals("PCN1001", p1.get("patientControlNumber").asText());
        assertEquals("PROCESSED_AS_PRIMARY", p1.get("claimStatus").asText());
        assertAmt("800", p1.get("chargeAmount"));
        assertAmt("650", p1.get("paymentAmount"));
        assertAmt("50", p1.get("patientResponsibilityAmount"));
        assertEquals("12", p1.get("claimFilingIndicatorCode").asText());
        assertEquals("PAYERCN0001", p1.get("payerControlNumber").asText());
        assertEquals("11", p1.at("/facilityCode/code").asText());
        assertEquals("1", p1.at("/frequencyCode/code").asText());
        // The payer has a name but no identifier, while the payee has both.
        assertPerson("SAMPLE HEALTH PLAN", "", p1.get("payer"));
        assertPerson("EXAMPLE CLINIC", "1234567893", p1.get("payee"));
        assertPerson("DOE", "MEMBER001", p1.at("/patient/person"));
        assertPerson("DOE", "SUB001", p1.at("/subscriber/person"));
        assertPerson("SMITH", "1111111112", p1.get("serviceProvider"));
        assertEquals("2024-01-01", p1.get("statementDateFrom").asText());
        assertEquals("2024-01-05", p1.get("statementDateTo").asText());
        // Service dates come from the lines: earliest start, latest end.
        assertEquals("2024-01-02", p1.get("serviceDateFrom").asText());
        assertEquals("2024-01-05", p1.get("serviceDateTo").asText());
        assertEquals("2024-01-10", p1.get("claimReceivedDate").asText());
        assertEquals("COVERAGE_AMOUNT", p1.at("/supplementalAmounts/0/type").asText());
        assertAmt("750", p1.at("/supplementalAmounts/0/amount"));
        assertEquals("CA", p1.at("/supplementalQuantities/0/qualifier").asText());
        assertAmt("2", p1.at("/supplementalQuantities/0/quantity"));
        // Line adjustments stay on the lines.
        assertFalse(p1.has("adjustments"));

        JsonNode lines = p1.get("lines");
        assertEquals(2, lines.size());
        JsonNode l1 = lines.get(0);
        assertEquals("99213", l1.at("/procedure/code").asText());
        // Modifiers keep their order from the source, 25 before 59.
        assertEquals(List.of("25", "59"), texts(l1.at("/procedure/modifiers"), "/code"));
        assertEquals("99214", l1.at("/originalProcedure/code").asText());
        assertAmt("500", l1.get("chargeAmount"));
        assertAmt("400", l1.get("paidAmount"));
        assertAmt("1", l1.get("unitCount"));
        assertEquals("2024-01-02", l1.get("serviceDateFrom").asText());
        // Two adjustments on the first line, CO 45 and PR 1; the first, with reason subtype CARC,
        // carries 70.
        assertEquals(List.of("CO", "PR"), texts(l1.get("adjustments"), "/groupCode"));
        assertEquals(List.of("45", "1"), texts(l1.get("adjustments"), "/reasonCode"));
        assertEquals("CARC", l1.at("/adjustments/0/reason/subType").asText());
        assertAmt("70", l1.at("/adjustments/0/amount"));
        assertEquals("ALLOWED_ACTUAL", l1.at("/supplementalAmounts/0/type").asText());
        assertEquals("LINE001", l1.get("sourceLineId").asText());
        assertEquals(List.of("11"), texts(l1.get("serviceIds"), "/id"));
        assertEquals(List.of("1111111112"), texts(l1.get("renderingProviderIds"), "/id"));
        assertEquals("POLICY01", l1.get("healthcarePolicyId").asText());
        // remarkCodes is a list of plain codes, while remarks holds coded objects with subtype
        // RARC.
        assertEquals(List.of("N130"), texts(l1.get("remarkCodes"), ""));
        assertEquals("RARC", l1.at("/remarks/0/subType").asText());
        JsonNode l2 = lines.get(1);
        assertEquals("2024-01-03", l2.get("serviceDateFrom").asText());
        assertEquals("2024-01-05", l2.get("serviceDateTo").asText());
        assertAmt("2", l2.get("unitCount"));

        JsonNode p2 = payments.get(1);
        // The second payment adds corrected insured, crossover carrier, corrected payer and other
        // subscriber parties, each checked by name and identifier.
        assertEquals("PROCESSED_AS_SECONDARY", p2.get("claimStatus").asText());
        assertPerson("SAMPLE HEALTH PLAN", "", p2.get("payer"));
        assertPerson("ROE", "NEWID02", p2.get("correctedInsured"));
        assertPerson("CROSSOVER PLAN", "CROSS01", p2.get("crossoverCarrier"));
        assertPerson("SECOND PAYER", "PAYER02", p2.get("correctedPayer"));
        assertPerson("ROE", "OTHSUB02", p2.get("otherSubscriber"));
        assertEquals("2024-12-31", p2.get("coverageExpirationDate").asText());
        // Reason codes appear both flat as reasonCode and inside reason/code, and both lists read
        // 1, 2, 3 in order.
        assertEquals(List.of("1", "2", "3"), texts(p2.get("adjustments"), "/reasonCode"));
        assertEquals(List.of("1", "2", "3"), texts(p2.get("adjustments"), "/reason/code"));
        assertAmt("25", p2.at("/adjustments/1/amount"));
        // Its only line has no dates, so neither has the payment.
        assertFalse(p2.has("serviceDateFrom"));
        assertFalse(p2.at("/lines/0").has("serviceDateFrom"));
        assertEquals("LINE003", p2.at("/lines/0/sourceLineId").asText());
    }

    @Test
    void splitModeGivesSamePayments() throws Exception {
        // The sample's payments must come out identical whether or not the file is split into
        // chunks.
        assertEquals(convert(SAMPLE, false), convert(SAMPLE, true));
    }

    @Test
    void severalCasSegmentsAndLineWithoutDates(@TempDir Path dir) throws Exception {
        // The inline text is written to disk because convert takes a File.
        File file = dir.resolve("multi-cas.edi").toFile();
        Files.writeString(file.toPath(), MULTI_CAS);
        JsonNode p = convert(file, false).get(0);
        // CAS*CO*45*5.00*1*253*3.00 gives two CO entries: 45 with amount 5.00 and quantity 1, then
        // 253 with amount 3.00. CAS*OA*23*2.00 adds a third, keeping segment order.
        assertEquals(List.of("CO", "CO", "OA"), texts(p.get("adjustments"), "/groupCode"));
        assertEquals(List.of("45", "253", "23"), texts(p.get("adjustments"), "/reasonCode"));
        assertEquals(List.of("45", "253", "23"), texts(p.get("adjustments"), "/reason/code"));
        assertAmt("1", p.at("/adjustments/0/quantity"));
        assertAmt("3", p.at("/adjustments/1/amount"));
        // From the CLP: DRG 470 with weight 1.5 and discharge fraction 0.25, and facility code 13
        // from the composite 13 element.
        assertEquals("470", p.at("/drg/code").asText());
        assertAmt("1.5", p.get("drgWeight"));
        assertAmt("0.25", p.get("dischargeFraction"));
        assertEquals("13", p.at("/facilityCode/code").asText());
        assertPerson("OTHER PLAN", "", p.get("payer"));
        assertPerson("OTHER CLINIC", "1999999999", p.get("payee"));
        JsonNode line = p.at("/lines/0");
        // From SVC*HC:99285*100.00*80.00*0450*1*HC:99284*2: revenue code 0450, original procedure
        // 99284 and original unit count 2.
        assertEquals("0450", line.at("/revenueCode/code").asText());
        assertEquals("99284", line.at("/originalProcedure/code").asText());
        assertAmt("2", line.get("originalUnitCount"));
        assertEquals(List.of("45"), texts(line.get("adjustments"), "/reasonCode"));
        // No date segment follows the SVC, so neither the line nor the payment derived from it
        // gets a service start.
        assertFalse(line.has("serviceDateFrom"));
        assertFalse(p.has("serviceDateFrom"));
    }
}
