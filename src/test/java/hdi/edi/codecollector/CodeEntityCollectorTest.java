package hdi.edi.codecollector;

import hdi.codeent.CodeEntity;
import hdi.codeent.PrimaryCodeType;
import hdi.edi.parser.EdiParser;
import hdi.edi.parser.EdiSeg;
import hdi.edi.parser.Elt;
import hdi.model.enumtype.CarcRarcType;
import hdi.model.enumtype.DiagType;
import hdi.model.enumtype.ProcType;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

class CodeEntityCollectorTest {

    private static List<EdiSeg> parse(String x12) {
        try (EdiParser parser = new EdiParser(new StringReader(x12)).isFragmentMode(true)) {
            return parser.parseAll().segs();
        }
    }

    @Test
    void hiDiagnosesBecomeLinkedDiagnosisCodes() {
        List<EdiSeg> segs = parse("HI*ABK:R69*ABF:I10~");
        List<CodeEntity> consumed = new ArrayList<>();
        segs.get(0).codeEntityConsumer(consumed::add);

        List<CodeEntity> codes = new CodeEntityCollector().processEdi(segs).codes();

        assertEquals(2, codes.size());
        assertEquals(codes, consumed);
        assertEquals(PrimaryCodeType.DIAGNOSIS, codes.get(0).type());
        assertEquals(DiagType.ICD_10_PRINCIPAL, codes.get(0).subType());
        assertEquals("R69", codes.get(0).code());
        assertEquals(DiagType.ICD_10, codes.get(1).subType());
        Elt codeElt = segs.get(0).eltSet().elts().get(1).eltSet().elts().get(1);
        assertSame(codes.get(1), codeElt.codeEntity());
    }

    @Test
    void proceduresWithModifiersAndFixedCodeTypes() {
        List<CodeEntity> codes = new CodeEntityCollector()
                .processEdi(parse("SV1*HC:J1234:25:59*10*UN*1~CAS*CO*45*10~LQ*HE*N130~")).codes();

        assertEquals(3, codes.size());
        assertEquals(ProcType.HCPCS, codes.get(0).subType());
        assertEquals(List.of("25", "59"), codes.get(0).modifiers().stream().map(CodeEntity::code).toList());
        assertEquals(CarcRarcType.CARC, codes.get(1).subType());
        assertEquals("45", codes.get(1).code());
        assertEquals(CarcRarcType.RARC, codes.get(2).subType());
    }
}
