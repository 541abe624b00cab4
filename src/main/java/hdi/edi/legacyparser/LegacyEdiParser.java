package hdi.edi.legacyparser;

import hdi.edi.legacyparser.TransactionSchema.LoopDef;
import hdi.edi.legacyparser.TransactionSchema.SegmentEntry;
import hdi.edi.parser.EdiSeparators;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads X12 segments and builds the legacy tree from the definitions ({@link X12Definitions}).
 * <p>
 * Separators come from ISA: the element separator right after "ISA", the repetition separator
 * ISA11 (when it is not a letter or digit), the component separator ISA16 and the terminator right
 * after it; line breaks after terminators are ignored. In fragment mode input without ISA is read
 * with {@code * : ^ ~}; otherwise input must start with ISA.
 * <p>
 * ISA, GS, GE, IEA (and anything outside ST/SE) are roots; ST is the root of its transaction and SE
 * its last child. In a transaction with definitions a segment goes, in this order, to: a loop whose
 * start it matches and whose parent is the current loop or one of its ancestors (nearest first, up
 * to ST), as the start (loop parent) of a new instance; an entry of the current loop; an entry of
 * an ancestor loop (closing the loops below it). Else it is out of place: strict mode throws
 * {@link EdiParseException}; otherwise it stays in the current loop with no name. Without
 * definitions every segment is a child of ST with its dictionary name and no loop. Children are
 * always added through {@code parent.segments()}, since callers may replace those lists.
 */
public class LegacyEdiParser implements Closeable {

    private final BufferedReader reader;
    private boolean isFragmentMode;
    private boolean isStrictMode;
    private List<SegmentType> stopSegTypes = List.of(SegmentType.ST);
    private List<SegmentType> splitSegTypes = List.of();

    private EdiSeparators ediSeparators;
    private int segNumber;
    private EdiSegment pending;

    private EdiSegment transaction;
    private TransactionType transactionType;
    private TransactionSchema schema;
    private LoopDef headerLoop;
    private final Deque<Frame> loops = new ArrayDeque<>();
    private EdiSegment currentRootParent;

    private record Frame(LoopDef def, EdiSegment seg) {
    }

    public LegacyEdiParser(Reader reader) {
        this.reader = reader instanceof BufferedReader br ? br : new BufferedReader(reader);
    }

    public LegacyEdiParser isFragmentMode(boolean isFragmentMode) {
        this.isFragmentMode = isFragmentMode;
        return this;
    }

    public LegacyEdiParser isStrictMode(boolean isStrictMode) {
        this.isStrictMode = isStrictMode;
        return this;
    }

    /**
     * With ST among these (the default) a call of parseSegments ends at the end of a transaction
     * (its SE). Empty: read to the end.
     */
    public LegacyEdiParser stopSegTypes(List<SegmentType> stopSegTypes) {
        this.stopSegTypes = stopSegTypes;
        return this;
    }

    /**
     * A call of parseSegments ends just before the second of these segments inside a
     * transaction, at the end of a transaction, or at the end of input.
     */
    public LegacyEdiParser splitSegTypes(List<SegmentType> splitSegTypes) {
        this.splitSegTypes = splitSegTypes;
        return this;
    }

    /**
     * The root segments read in this call; an empty list at the end of input.
     */
    public List<EdiSegment> parseSegments() {
        List<EdiSegment> roots = new ArrayList<>();
        boolean isSplit = !splitSegTypes.isEmpty();
        int splitCount = 0;
        currentRootParent = null;
        EdiSegment seg;
        while ((seg = nextSegment()) != null) {
            if (isSplit && transaction != null && splitSegTypes.contains(seg.type()) && ++splitCount > 1) {
                pending = seg;
                break;
            }
            place(seg, roots);
            if (seg.type() == SegmentType.SE && (isSplit || stopSegTypes.contains(SegmentType.ST))) {
                break;
            }
        }
        return roots;
    }

    private void place(EdiSegment seg, List<EdiSegment> roots) {
        SegmentType type = seg.type();
        if (transaction != null && (type == SegmentType.ST || type == SegmentType.GE || type == SegmentType.IEA
                || type == SegmentType.GS || type == SegmentType.ISA)) {
            // a transaction without SE ends here
            if (isStrictMode) {
                throw outOfPlace(seg);
            }
            transaction = null;
        }
        if (type == SegmentType.ST) {
            startTransaction(seg);
            roots.add(seg);
            currentRootParent = seg;
            return;
        }
        if (transaction == null) {
            roots.add(seg);
            return;
        }
        currentRootParent = transaction;
        if (type == SegmentType.SE) {
            name(seg, headerLoop != null ? headerLoop.entry(seg) : null);
            transaction.segments().add(seg);
            transaction = null;
            return;
        }
        if (schema == null) {
            transaction.segments().add(seg);
            return;
        }
        placeInSchema(seg);
    }

    private void startTransaction(EdiSegment st) {
        transaction = st;
        transactionType = TransactionType.fromST(st);
        schema = X12Definitions.schema(transactionType);
        headerLoop = schema != null ? schema.headerLoop() : null;
        loops.clear();
        if (headerLoop != null) {
            name(st, headerLoop.entry(st));
        }
    }

    private void placeInSchema(EdiSegment seg) {
        List<Frame> chain = new ArrayList<>(loops);
        chain.add(new Frame(headerLoop, transaction));
        for (int i = 0; i < chain.size(); i++) {
            LoopDef loop = schema.startedLoop(chain.get(i).def().id(), seg);
            if (loop != null) {
                add(seg, chain, i, loop.id(), loop.entry(seg));
                seg.isLoopParent(true);
                loops.push(new Frame(loop, seg));
                return;
            }
        }
        for (int i = 0; i < chain.size(); i++) {
            SegmentEntry entry = chain.get(i).def().entry(seg);
            if (entry != null) {
                add(seg, chain, i, chain.get(i).def().id(), entry);
                return;
            }
        }
        if (isStrictMode) {
            throw outOfPlace(seg);
        }
        add(seg, chain, 0, chain.get(0).def().id(), null);
        seg.name(null);
    }

    /**
     * Adds the segment to the loop instance at a depth of the chain (0: the current loop), closing
     * the loops below it.
     */
    private void add(EdiSegment seg, List<Frame> chain, int depth, String loopId, SegmentEntry entry) {
        for (int i = 0; i < depth; i++) {
            loops.pop();
        }
        seg.loop(loopId);
        name(seg, entry);
        chain.get(depth).seg().segments().add(seg);
    }

    private static void name(EdiSegment seg, SegmentEntry entry) {
        seg.entry(entry);
        if (entry != null && entry.name() != null) {
            seg.name(entry.name());
        }
    }

    private EdiParseException outOfPlace(EdiSegment seg) {
        String loop = loops.isEmpty() ? "ST" : loops.peek().def().id();
        return new EdiParseException("Segment %s (segment number %d) does not belong in loop %s of transaction %s: %s",
                seg.tag(), seg.number(), loop, schema != null ? schema.transaction() : transactionType,
                seg.rawText());
    }

    private EdiSegment nextSegment() {
        if (pending != null) {
            EdiSegment seg = pending;
            pending = null;
            return seg;
        }
        try {
            List<String> elts = readSegmentElements();
            if (elts == null) {
                return null;
            }
            EdiSegment seg = new EdiSegment(elts, ediSeparators);
            seg.number(++segNumber);
            return seg;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private List<String> readSegmentElements() throws IOException {
        int c;
        do {
            c = reader.read();
        } while (c == '\r' || c == '\n' || c == '\uFEFF' || (c == ' ' && ediSeparators == null));
        if (c == -1) {
            return null;
        }
        StringBuilder text = new StringBuilder().append((char) c);
        if (c == 'I') {
            reader.mark(3);
            if (reader.read() == 'S' && reader.read() == 'A' && (c = reader.read()) != -1) {
                return readIsa((char) c);
            }
            reader.reset();
        }
        if (ediSeparators == null) {
            if (!isFragmentMode) {
                throw new EdiParseException("The input does not start with an ISA segment; "
                        + "read input without ISA in fragment mode");
            }
            ediSeparators = EdiSeparators.DEFAULT_EDI_SEPARATORS;
        }
        char terminator = ediSeparators.segmentTerminator().charAt(0);
        while ((c = reader.read()) != -1 && c != terminator) {
            text.append((char) c);
        }
        String segText = StringUtils.stripEnd(text.toString(), "\r\n");
        if (segText.isBlank()) {
            return null;
        }
        return split(segText, ediSeparators.elementSeparator());
    }

    /**
     * Reads ISA up to its terminator (the character after ISA16) and takes the separators from it.
     */
    private List<String> readIsa(char elementSep) throws IOException {
        StringBuilder text = new StringBuilder("ISA").append(elementSep);
        int seps = 1;
        int c;
        while (seps < 16 && (c = reader.read()) != -1) {
            text.append((char) c);
            if (c == elementSep) {
                seps++;
            }
        }
        int component = reader.read();
        int terminator = reader.read();
        if (component == -1 || terminator == -1) {
            throw new EdiParseException("Incomplete ISA segment: %s", text);
        }
        text.append((char) component);
        List<String> elts = split(text.toString(), String.valueOf(elementSep));
        String isa11 = elts.size() > 11 ? elts.get(11) : "";
        String repetition = isa11.length() == 1 && !Character.isLetterOrDigit(isa11.charAt(0)) ? isa11 : null;
        ediSeparators = new EdiSeparators(String.valueOf(elementSep), String.valueOf((char) component), repetition,
                String.valueOf((char) terminator));
        return elts;
    }

    private static List<String> split(String text, String sep) {
        return new ArrayList<>(List.of(StringUtils.splitByWholeSeparatorPreserveAllTokens(text, sep)));
    }

    /**
     * The ST of the transaction that the last call added segments to, null when it read none.
     */
    public EdiSegment getCurrentRootParent() {
        return currentRootParent;
    }

    /**
     * The definition of the current (or last) transaction, null for transactions without one.
     */
    public TransactionSchema transactionSchema() {
        return schema;
    }

    public TransactionType currentTransactionType() {
        return transactionType;
    }

    public EdiSeparators ediSeparators() {
        return ediSeparators;
    }

    @Override
    public void close() {
        try {
            reader.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
