/*
 * Converts the professional, institutional and dental 837 samples through EdiFileConverter, parses
 * the text back with Jackson and compares single values picked out by JSON pointers. Whole-file
 * conversion is the reference: split mode at two chunk sizes must give an equal tree. One test
 * skips the converter and parses an inline transaction with EdiParser in fragment mode. It checks
 * that a patient under one subscriber does not reach the next subscriber's claim.
 */
package hdi.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.cfg.JsonNodeFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import hdi.edi.cli.CliMain;
import hdi.edi.cli.EdiFileConverter;
import hdi.edi.parser.EdiParser;

import java.io.File;
import java.io.StringReader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Claims of the 837 samples converted to JSON as the command line does it.
 */
class ClaimsToJsonTest {
    // Amounts keep their scale, so 250.00 reads as "250.00".
    private static final ObjectMapper READER = new ObjectMapper().enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)
            .configure(JsonNodeFeature.STRIP_TRAILING_BIGDECIMAL_ZEROES, false);

    /**
     * Passes false for all three of the converter's boolean flags and turns progress output off.
     * The whole converted output is held as one string before it is read into a tree. The sample
     * path is relative, so the tests expect the project root as the working directory.
     */
    private static JsonNode convert(String sample, boolean isSplitMode, int chunkSize) throws Exception {
        var converter = new EdiFileConverter(chunkSize, false, false, false).isSplitMode(isSplitMode).isShowProgress(false);
        return READER.readTree(converter.convertToString(new File("src/test/resources/" + sample)));
    }

    /**
     * Non-split conversion with the command line's transaction chunk size; the other tests compare
     * against this result.
     */
    private static JsonNode claims(String sample) throws Exception {
        return convert(sample, false, CliMain.DEFAULT_CHUNK_SIZE_TRAN);
    }

    // Pairs of JSON pointer and expected text; "" expects the value to be absent.
    private static void check(JsonNode node, String... pathsAndValues) {
        // Arguments must come in pairs, since each step reads index i + 1. The pointer also serves
        // as the failure message. For an absent path, at returns a missing node whose asText is
        // empty, which is how "" expresses absence.
        for (int i = 0; i < pathsAndValues.length; i += 2) {
            assertEquals(pathsAndValues[i + 1], node.at(pathsAndValues[i]).asText(), pathsAndValues[i]);
        }
    }

    @Test
    void professional() throws Exception {
        // The professional sample yields two claims. The first carries most of the fields,
        // other-subscriber adjustments among them; the second adds accident, original reference
        // and referral fields and a patient distinct from the subscriber.
        JsonNode claims = claims("837P-sample.edi");
        assertEquals(2, claims.size());
        // Amounts such as 250.00 keep both decimals because READER keeps BigDecimal scale.
        // /patient is expected absent here, where the subscriber has relationship code 18. The
        // second claim, which has a patient, shows code 19 on that patient.
        check(claims.get(0), "/objectType", "CLAIM", "/transaction/transactionType", "PROF",
                "/patientControlNumber", "PCN1001", "/chargeAmount", "250.00",
                "/placeOfServiceCode", "11", "/placeOfServiceType", "OFFICE", "/frequencyCode/code", "1",
                "/providerSignatureIndicator", "Y", "/assignmentParticipationCode", "A",
                "/assignmentCertificationIndicator", "Y", "/releaseOfInformationCode", "Y",
                "/onsetOfCurrentIllnessOrInjuryDate", "2024-01-02", "/initialTreatmentDate", "2024-01-03",
                "/serviceDateFrom", "2024-01-05", "/serviceDateTo", "2024-01-06",
                "/priorAuthorizationNumber", "AUTH5555", "/medicalRecordNumber", "MRN0001",
                "/claimNote", "PATIENT SEEN FOR FOLLOW UP",
                "/billingProvider/entityRole", "BILLING_PROVIDER",
                "/billingProvider/lastNameOrOrgName", "SUNNY VALLEY CLINIC", "/billingProvider/identifier", "1234567893",
                "/billingProvider/taxId", "123456789", "/billingProvider/address/addressLine1", "100 MAIN STREET",
                "/billingProvider/address/addressLine2", "SUITE 200", "/billingProvider/address/city", "SPRINGFIELD",
                "/billingProvider/address/zip", "627010001", "/billingProvider/providerTaxonomy/code", "207Q00000X",
                "/billingProvider/contacts/0/name", "FRONT DESK", "/billingProvider/contacts/0/communicationNumber", "5555550111",
                "/subscriber/person/lastNameOrOrgName", "DOE", "/subscriber/person/firstName", "JOHN",
                "/subscriber/person/middleName", "Q", "/subscriber/person/identifier", "MEM0001",
                "/subscriber/person/birthDate", "1980-01-01", "/subscriber/person/gender", "M",
                "/subscriber/person/address/zip", "62702", "/subscriber/relationshipCode", "18",
                "/subscriber/groupOrPolicyNumber", "GRP12345", "/subscriber/claimFilingIndicatorCode", "CI",
                "/subscriber/payer/lastNameOrOrgName", "EXAMPLE HEALTH PLAN", "/subscriber/payer/identifier", "PAYER01",
                "/patient", "",
                "/diags/0/subType", "ICD_10_PRINCIPAL", "/diags/0/code", "J209", "/diags/1/code", "R051", "/diags/2/code", "E119",
                "/providers/0/entityRole", "REFERRING", "/providers/0/lastNameOrOrgName", "SMITH",
                "/providers/1/entityRole", "RENDERING", "/providers/1/identifier", "2222222223",
                "/providers/1/providerTaxonomy/code", "207Q00000X",
                "/providers/2/entityRole", "SERVICE_FACILITY", "/providers/2/address/addressLine1", "200 OAK AVENUE",
                "/otherSubscribers/0/payerResponsibilitySequence", "S", "/otherSubscribers/0/relationshipCode", "01",
                "/otherSubscribers/0/groupName", "OTHER GROUP", "/otherSubscribers/0/person/firstName", "JANE",
                "/otherSubscribers/0/person/identifier", "OTHERMEM01",
                "/otherSubscribers/0/payer/lastNameOrOrgName", "SECOND INSURANCE CO",
                "/otherSubscribers/0/payerPaidAmount", "120.00",
                "/otherSubscribers/0/adjustments/0/reason/code", "1", "/otherSubscribers/0/adjustments/0/amount", "30.00",
                "/otherSubscribers/0/adjustments/1/reason/code", "2", "/otherSubscribers/0/adjustments/1/amount", "10.00");
        // claims.at keeps the pointers relative to the line. Here diagPointers/1 is 2 and diags/1
        // is R051, the claim's second diagnosis, so a line's diagnosis pointers count from 1.
        check(claims.at("/0/lines/0"), "/procedure/code", "99213", "/procedure/modifiers/0/code", "25",
                "/procedure/descFromClaim", "OFFICE VISIT", "/chargeAmount", "150.00", "/unitType", "UNIT",
                "/unitCount", "1", "/placeOfServiceType", "OFFICE", "/serviceDateFrom", "2024-01-05",
                "/diagPointers/1", "2", "/diags/0/code", "J209", "/diags/1/code", "R051",
                "/sourceLineId", "LINE0001", "/lineNote", "FOLLOW UP IN TWO WEEKS",
                "/providers/0/entityRole", "RENDERING", "/providers/0/lastNameOrOrgName", "GREEN",
                "/providers/0/providerTaxonomy/code", "208D00000X");
        // The second line adds a drug code, quantity and unit type to its procedure; its
        // serviceDateTo of 2024-01-06 equals the claim's end date.
        check(claims.at("/0/lines/1"), "/procedure/code", "J3301", "/procedure/modifiers/0/code", "JW",
                "/serviceDateTo", "2024-01-06", "/diags/1/code", "E119",
                "/drug/code", "00409123401", "/drugQuantity", "2", "/drugUnitType", "MILLILITER");
        // The second claim shows frequency code 7 with an original reference number, an accident
        // date and state, and a patient EMMA under subscriber RICHARD.
        check(claims.get(1), "/patientControlNumber", "PCN1002", "/frequencyCode/code", "7",
                "/accidentDate", "2023-12-20", "/accidentState", "IL", "/originalReferenceNumber", "ORIGCLAIM01",
                "/referralNumber", "REFNUM42", "/subscriber/person/firstName", "RICHARD",
                "/patient/relationshipCode", "19", "/patient/person/entityRole", "PATIENT",
                "/patient/person/firstName", "EMMA", "/patient/person/birthDate", "2010-03-15",
                "/diags/0/code", "S9301XA", "/serviceDateFrom", "2024-01-08", "/lines/0/procedure/code", "99203");
    }

    @Test
    void institutional() throws Exception {
        JsonNode claims = claims("837I-sample.edi");
        assertEquals(2, claims.size());
        // Institutional claims get no place-of-service type, so that pointer expects "". Diagnosis
        // subtypes run principal, admitting, reason for visit, then plain ICD_10 for the rest.
        // Date-times and times come out in ISO form, such as 2024-01-10T14:30:00 and 11:30:00.
        check(claims.get(0), "/transaction/transactionType", "INST", "/patientControlNumber", "INSTPCN01",
                "/facilityCode/code", "11", "/frequencyCode/code", "1", "/placeOfServiceType", "",
                "/statementDateFrom", "2024-01-10", "/statementDateTo", "2024-01-13",
                "/admissionDateAndHour", "2024-01-10T14:30:00", "/admissionTypeCode", "1", "/admissionSourceCode", "7",
                "/patientStatusCode", "01", "/dischargeTime", "11:30:00", "/patientResponsibilityAmount", "200.00",
                "/clearinghouseTraceNumber", "TRACE1001", "/billingNote", "INPATIENT STAY",
                "/billingProvider/providerTaxonomy/code", "282N00000X",
                "/diags/0/subType", "ICD_10_PRINCIPAL", "/diags/0/code", "I214",
                "/diags/1/subType", "ICD_10_ADMITTING", "/diags/1/code", "R079",
                "/diags/2/subType", "ICD_10_REASON_FOR_VISIT", "/diags/2/code", "R0789",
                "/diags/3/subType", "ICD_10", "/diags/3/code", "I10", "/diags/4/code", "E785",
                "/procs/0/subType", "ICD_10_PCS_PRINCIPAL", "/procs/0/code", "02703ZZ", "/procs/0/occurrenceDate", "2024-01-11",
                "/procs/1/subType", "ICD_10_PCS", "/procs/1/code", "B2111ZZ",
                "/occurrences/0/code", "11", "/occurrences/0/occurrenceDate", "2024-01-10",
                "/occurrenceSpans/0/code", "74", "/occurrenceSpans/0/occurrenceEndDate", "2024-01-13",
                "/conditions/0/code", "40", "/valueInfos/0/code", "80", "/valueInfos/0/amount", "3", "/drg/code", "280",
                "/providers/0/entityRole", "ATTENDING", "/providers/0/lastNameOrOrgName", "HOUSE",
                "/providers/0/providerTaxonomy/code", "207RC0000X",
                "/providers/1/entityRole", "OPERATING", "/providers/1/lastNameOrOrgName", "YANG",
                "/lines/0/revenueCode/code", "0120", "/lines/0/unitType", "DAYS", "/lines/0/unitCount", "3",
                "/lines/0/chargeAmount", "3600.00", "/lines/0/serviceDateTo", "2024-01-13",
                "/lines/1/revenueCode/code", "0450", "/lines/1/procedure/code", "99285");
        // The second institutional claim has facility code 13, and its line keeps revenue code
        // 0320 next to a procedure modifier.
        check(claims.get(1), "/patientControlNumber", "INSTPCN02", "/facilityCode/code", "13",
                "/statementDateFrom", "2024-01-20", "/lines/0/revenueCode/code", "0320",
                "/lines/0/procedure/modifiers/0/code", "26");
    }

    @Test
    void dental() throws Exception {
        JsonNode claims = claims("837D-sample.edi");
        assertEquals(2, claims.size());
        // Dental line procedures carry subtype ADA, and each line keeps its own sourceLineId and
        // charge, such as 70.00 on the third line.
        check(claims.get(0), "/transaction/transactionType", "DENTAL", "/patientControlNumber", "DENTPCN01",
                "/chargeAmount", "210.00", "/placeOfServiceType", "OFFICE", "/priorAuthorizationNumber", "DAUTH01",
                "/billingProvider/providerTaxonomy/code", "1223G0001X", "/subscriber/person/lastNameOrOrgName", "SAMPLE",
                "/diags/0/code", "K0251", "/providers/0/entityRole", "RENDERING", "/providers/0/lastNameOrOrgName", "WHITE",
                "/lines/0/procedure/subType", "ADA", "/lines/0/procedure/code", "D0120", "/lines/0/sourceLineId", "DLINE0001",
                "/lines/1/procedure/code", "D0274", "/lines/2/procedure/code", "D2391", "/lines/2/chargeAmount", "70.00");
        // The second dental claim's service start of 2024-03-05 is checked at claim level.
        check(claims.get(1), "/patientControlNumber", "DENTPCN02", "/lines/0/procedure/code", "D1110",
                "/serviceDateFrom", "2024-03-05");
    }

    // Chunks of one claim carry the transaction's entities (billing provider, a later subscriber
    // and patient) over; the second sample splits across transactions.
    @ParameterizedTest
    @ValueSource(strings = {"837P-sample.edi", "two-transactions-837P.edi"})
    void splitModeGivesTheSameClaims(String sample) throws Exception {
        // JsonNode equality compares the whole tree, array order included, so split mode must give
        // the same claims in the same order. Chunk size 1 is the smallest split.
        JsonNode claims = claims(sample);
        for (int chunkSize : new int[] {1, CliMain.DEFAULT_CHUNK_SIZE_SPLIT}) {
            assertEquals(claims, convert(sample, true, chunkSize), sample + " in chunks of " + chunkSize);
        }
    }

    @Test
    void patientOfAnEarlierSubscriberIsNotCarriedOver() {
        // The first top-level HL loop has a child HL (parent 1) holding PAT and the QC name ANN,
        // followed by claim PCN1. A second top-level HL brings subscriber ROE and claim PCN2, with
        // no patient loop of its own.
        String edi = "ST*837*0001*005010X222A1~BHT*0019*00*B1*20240115*1200*CH~"
                + "HL*1**22*1~SBR*P**G1******CI~NM1*IL*1*DOE*JOHN****MI*S1~HL*2*1*23*0~PAT*19~NM1*QC*1*DOE*ANN~"
                + "CLM*PCN1*10.00***11:B:1*Y*A*Y*Y~HL*3**22*0~SBR*P*18*G2******CI~NM1*IL*1*ROE*RAY****MI*S2~"
                + "CLM*PCN2*20.00***11:B:1*Y*A*Y*Y~SE*13*0001~";
        // Fragment mode is set because the text starts at ST, with no ISA or GS envelope around
        // it.
        var claims = new EdiParser(new StringReader(edi)).isFragmentMode(true).parse().claims();
        assertEquals("ANN", claims.get(0).patient().person().firstName());
        assertEquals("ROE", claims.get(1).subscriber().person().lastNameOrOrgName());
        // The second claim must have a null patient, not ANN carried over from the first
        // subscriber's loop.
        assertNull(claims.get(1).patient());
    }
}
