/*
 * Tests LegacyEdiParser, which reads X12 into EdiSegment trees, and checks some of the same files
 * with EdiParser. The tests cover separators taken from ISA, how a segment outside its loop is
 * handled in strict and lenient modes, and chunked parsing split at CLM segments. The last test
 * checks that the bundled X12 definitions use only tags that SegmentType knows.
 */
package hdi.edi.legacyparser;

import static org.junit.jupiter.api.Assertions.*;

import hdi.edi.parser.EdiParser;
import hdi.edi.parser.EdiSeg;
import hdi.edi.parser.EdiSeparators;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class LegacyEdiParserTest {

    /**
     * The path is relative to the working directory, so tests must run from the project root.
     */
    static LegacyEdiParser parser(String name) throws IOException {
        return new LegacyEdiParser(new FileReader("src/test/resources/" + name));
    }

    @Test
    void separatorsComeFromIsa() throws IOException {
        // The sample's ISA declares |, >, ! and newline in place of the usual characters, and
        // ediSeparators reports them after parsing.
        LegacyEdiParser parser = parser("custom-separators-837P.edi");
        List<EdiSegment> roots = parser.parseSegments();
        assertEquals(new EdiSeparators("|", ">", "!", "\n"), parser.ediSeparators());
        // Only ISA, GS and ST are roots; later segments are children of ST, with SE last.
        assertEquals(List.of("ISA", "GS", "ST"), roots.stream().map(EdiSegment::tag).toList());
        EdiSegment clm = roots.get(2).segments().stream().filter(s -> s.type() == SegmentType.CLM).findFirst()
                .orElseThrow();
        // getRawElt keeps the composite unsplit. getRawValue(5, 2) picks its second component, B,
        // so component positions count from 1.
        assertEquals("11>B>1", clm.getRawElt(5));
        assertEquals("B", clm.getRawValue(5, 2));
        assertEquals("SE", roots.get(2).segments().get(roots.get(2).segments().size() - 1).tag());

        // EdiParser reads the same file; its formatted output keeps the file's separators and
        // indents each child level by two spaces.
        EdiSeg st = new EdiParser(new File("src/test/resources/custom-separators-837P.edi")).parse().segs().get(0);
        EdiSeg sv1 = st.findChildSegs(SegmentType.SV1).get(0);
        assertEquals("25", sv1.eltByPosition(1).eltSet().eltVal("procedure_modifier"));
        String text = st.toFormattedStringWithChildren();
        assertTrue(text.contains("\n  CLM|PCN4001|100.00|||11>B>1|Y|A|Y|Y\n    HI|ABK>J0300|ABF>R05\n"), text);
    }

    @Test
    void strictModeThrowsForSegmentOutOfPlace() throws IOException {
        // Strict mode stops at the SV1 found directly after CLM in loop 2300 and puts the segment
        // number in the message.
        EdiParseException e = assertThrows(EdiParseException.class,
                () -> new EdiParser(new File("src/test/resources/out-of-place-837P.edi")).isStrictMode(true).parse());
        assertTrue(e.getMessage().startsWith("Segment SV1 (segment number 19) does not belong in loop 2300"),
                e.getMessage());

        // not strict: the segment stays in the current loop with no name
        EdiSegment st = parser("out-of-place-837P.edi").parseSegments().get(2);
        EdiSegment clm = st.segments().stream().filter(s -> s.type() == SegmentType.CLM).findFirst().orElseThrow();
        EdiSegment sv1 = clm.segments().get(0);
        assertEquals("SV1", sv1.tag());
        assertEquals("2300", sv1.loop());
        assertNull(sv1.name());
        // hashTag joins the tag and loop id; the LX after the stray SV1 still starts loop 2400.
        assertEquals("LX__2400", clm.segments().get(2).hashTag());
    }

    @Test
    void splitChunksShareTheirTransactionRoot() throws IOException {
        // Splitting at CLM yields one chunk per claim. After each chunk the test empties the
        // root's children so the next chunk shows only new segments. The same ST object comes back
        // while its transaction continues.
        LegacyEdiParser parser = parser("two-transactions-837P.edi").splitSegTypes(List.of(SegmentType.CLM));
        List<EdiSegment> roots = new ArrayList<>();
        List<String> chunks = new ArrayList<>();
        EdiSegment root;
        while (parser.parseSegments() != null && (root = parser.getCurrentRootParent()) != null) {
            roots.add(root);
            chunks.add(root.segments().stream().filter(s -> s.type() == SegmentType.CLM).map(s -> s.getRawElt(1))
                    .toList() + (root.segments().get(root.segments().size() - 1).tag().equals("SE") ? " SE" : ""));
            root.segments(new ArrayList<>());
        }
        // PCN2002 ends the first transaction, so its SE arrives with it; the second transaction
        // brings a new root.
        assertEquals(List.of("[PCN2001]", "[PCN2002] SE", "[PCN2003] SE"), chunks);
        assertSame(roots.get(0), roots.get(1));
        assertNotSame(roots.get(1), roots.get(2));
        assertEquals(TransactionType.PROF, parser.currentTransactionType());
        // After the end of input, a further call gives an empty list.
        assertTrue(parser.parseSegments().isEmpty());
    }

    @Test
    void definitionsLoadAndUseKnownTags() {
        for (TransactionType type : List.of(TransactionType.PROF, TransactionType.INST, TransactionType.DENTAL,
                TransactionType.PAYMENT)) {
            // Every listed type needs a loop schema whose segment tags all resolve in SegmentType,
            // and the same holds for each entry of the shared segment table; UNKNOWN has no
            // schema.
            TransactionSchema schema = X12Definitions.schema(type);
            assertNotNull(schema, type.name());
            schema.loops().forEach(loop -> loop.segments().forEach(e ->
                    assertNotNull(SegmentType.fromTag(e.tag()), type + " " + loop.id() + " " + e.tag())));
        }
        assertNull(X12Definitions.schema(TransactionType.UNKNOWN));
        for (Map.Entry<String, SegmentDef> e : X12Definitions.segments().entrySet()) {
            assertNotNull(SegmentType.fromTag(e.getKey()), e.getKey());
        }
    }
}
