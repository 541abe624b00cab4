/*
 * Turns an EDI source into EdiParsingResults by driving a LegacyEdiParser, created on the first
 * parse and reused by every later call until closed. In transaction mode each call wraps up to
 * batchSize groups of root segments as EdiSeg objects. In split mode the input is cut at CLM and
 * CLP segments, and one results object is reused across calls and cleared of the previous batch
 * each time. Both paths collect code entities from the new segments, resolve them when a resolver
 * is set, and prepare derived values on claims and payments.
 */
package hdi.edi.parser;

import hdi.edi.codecollector.CodeEntityCollector;
import hdi.edi.codecollector.CodeEntityHolder;
import hdi.edi.codecollector.CodeEntityResolver;
import hdi.edi.fileinfo.FileInfo;
import hdi.edi.legacyparser.EdiSegment;
import hdi.edi.legacyparser.LegacyEdiParser;
import hdi.edi.legacyparser.SegmentType;
import hdi.edi.legacyparser.TransactionType;
import hdi.model.ClaimOrPayment;
import hdi.model.claim.Claim;
import hdi.model.payment.Payment;

import java.io.Closeable;
import java.io.File;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EdiParser implements Closeable {
    private static final Logger log = LoggerFactory.getLogger(EdiParser.class);

    private CodeEntityResolver codeResolver;
    private final FileInfo fileInfo;
    private LegacyEdiParser legacyParser;
    private final CodeEntityCollector codeEntityCollector = new CodeEntityCollector();
    private boolean buildLoopHierarchy = true;
    private boolean isFragmentMode = false;
    private boolean isStrictMode = false;
    // isSplit means split by CLP or CLM
    private boolean isSplitMode = false;
    /**
     * Results shared by split-mode calls; null until the first split batch.
     */
    private EdiParsingResults curParsingResultsForBatch;

    /**
     * Child-segment hash tags kept on the root when split mode drops the previous chunk's
     * children.
     */
    private final static Set<String> SEGMENT_KEYS_TO_PRESERVE = Set.of("LX__2000");

    public EdiParser(File ediFile) {
        this(new FileInfo(ediFile));
    }

    public EdiParser(Reader reader) {
        this(new FileInfo(null, reader));
    }

    public EdiParser(FileInfo fileInfo) {
        this.fileInfo = fileInfo;
    }

    public EdiParser(FileInfo fileInfo, TransactionType transactionTypeHint) {
        this(fileInfo);
    }

    /**
     * Forces split mode, so a negative batchSize reads to the end; the flag stays on for later
     * calls.
     */
    public List<Claim> parse837(int batchSize) {
       isSplitMode = true;
       EdiParsingResults results = parse(batchSize);
       return results.claims();
    }

    public List<Payment> parse835(int batchSize) {
        isSplitMode = true;
        EdiParsingResults results = parse(batchSize);
        return results.payments();
    }

    public EdiParsingResults parse() {
        return parse(-1);
    }

    public EdiParsingResults parse(int batchSize) {
        return parse(batchSize, true);
    }

    public List<EdiSeg> parseAllSegs() {
        return parse(-1).segs();
    }

    /**
     * Only entry point that turns transactions-only off, so in transaction mode non-ST roots are
     * wrapped too; split mode ignores that flag.
     */
    public EdiParsingResults parseAll() {
        return parse(-1, false);
    }

    @SuppressWarnings("SameParameterValue")
    private EdiParsingResults parse(int batchSize, boolean isTransactionsOnly) {
        initLegacyParser();

        if (isSplitMode) {
            return parseBatchOfClaimsOrPayments(batchSize);
        }

        return parseBatchOfTransactions(batchSize, isTransactionsOnly);
    }

    @NotNull
    private EdiParsingResults parseBatchOfTransactions(int batchSize, boolean isTransactionsOnly) {
        EdiParsingResults results = new EdiParsingResults(fileInfo);
        List<EdiSeg> segs = new ArrayList<>();
        List<EdiSeg> segsFromBatch = new ArrayList<>();
        int segCount = 0;

        if (!isTransactionsOnly) {
            legacyParser.stopSegTypes(List.of());
        }

        // segCount counts calls to parseNextTranOrAllSegments, not segments; a negative batchSize
        // removes the limit.
        for (; segCount < batchSize || batchSize < 0; segCount++) {
            segsFromBatch = parseNextTranOrAllSegments(legacyParser, results, isTransactionsOnly);
            // An empty list ends the batch; in transactions-only mode this also happens when a
            // call yields only non-ST segments.
            if (segsFromBatch.isEmpty()) {
                break;
            }
            segs.addAll(segsFromBatch);
        }

        // The parser is closed and the results marked done only when a call came back empty; a
        // batch stopped by the limit stays open for the next call. With batchSize 0 the loop never
        // runs, the initial empty list matches, and the parser closes without reading.
        if (segsFromBatch.isEmpty()) {
            legacyParser.close();
            results.isDone(true);
        }

        results.ediSeparators(legacyParser.ediSeparators());
        log.debug("Parsed {} root segment(s)", segCount);
        results.segs(segs);

        prepDerived(results);
        return results;
    }

    private void initLegacyParser() {
        // Runs only once, so fragment and strict settings changed after the first parse never
        // reach the legacy parser.
        if (legacyParser == null) {
            legacyParser = new LegacyEdiParser(fileInfo.getContent());
            legacyParser.isFragmentMode(isFragmentMode);
            legacyParser.isStrictMode(isStrictMode);
        }
    }

    @SuppressWarnings("UnusedReturnValue")
    private EdiParsingResults parseBatchOfClaimsOrPayments(int batchSize) {
        legacyParser.splitSegTypes(List.of(SegmentType.CLM, SegmentType.CLP));
        if (curParsingResultsForBatch == null) {
            curParsingResultsForBatch = new EdiParsingResults(fileInfo);
        } else {
            // this is not the first iteration, so previous batch needs to be cleared
            curParsingResultsForBatch.clearEntsForClaimPaymentBatch();
        }
        EdiParsingResults ediParsingResults = curParsingResultsForBatch;
        // Once an earlier call marked the results done, later calls return them without parsing.
        if (ediParsingResults.isDone()) {
            return ediParsingResults;
        }
        int claimPaymentCount = 0;

        // The count is re-read from the shared results after each chunk; batchSize 0 returns
        // without parsing anything.
        for (; claimPaymentCount < batchSize || batchSize < 0; ) {
            parseBySplitSeg(ediParsingResults);
            claimPaymentCount = ediParsingResults.claimAndPaymentCount();
            if (ediParsingResults.isDone()) {
                break;
            }
        }

        log.debug("Parsed {} claim(s) or payment(s) in split mode", claimPaymentCount);

        return ediParsingResults;
    }

    private void parseBySplitSeg(EdiParsingResults ediParsingResults) {
        // due to splitting mode, we need to clean previous entities
        ediParsingResults.clearEntsForClaimPaymentChunk();

        // drop the children of the previous root segment, keeping only the preserved ones
        EdiSegment oldRootSeg = legacyParser.getCurrentRootParent();
        if (oldRootSeg != null) {
            clearTransactionChildSegsForSplit(oldRootSeg);
        }
        legacyParser.parseSegments();
        EdiSegment rootSeg = legacyParser.getCurrentRootParent();
        if (rootSeg != null) {
            // True when parsing stayed under the same root segment object as the previous chunk.
            ediParsingResults.isPreserveTransaction(oldRootSeg == rootSeg);
            // Loop hierarchy is built only when the legacy parser has no transaction schema.
            boolean buildLoops = buildLoopHierarchy && legacyParser.transactionSchema() == null;
            // Takes the type from the legacy parser's current transaction rather than from fromST.
            EdiTransactionSeg seg = new EdiTransactionSeg(rootSeg, buildLoops, ediParsingResults).transactionType(legacyParser.currentTransactionType());
            ediParsingResults.segs().add(seg);
            ediParsingResults.ediSeparators(legacyParser.ediSeparators());
            prepDerived(ediParsingResults);

            CodeEntityHolder codeEntHolder = codeEntityCollector.processEdi(List.of(seg));
            if (codeResolver != null) {
                codeResolver.resolve(codeEntHolder);
            }
            ediParsingResults.addCodeEntities(codeEntHolder.codes());
        } else {
            // No root segment left means the input is exhausted.
            legacyParser.close();
            ediParsingResults.isDone(true);
        }
    }

    private void clearTransactionChildSegsForSplit(EdiSegment transactionSegment) {
        List<EdiSegment> childSegs = transactionSegment.segments();
        // The LinkedHashMap keeps one child per preserved tag, the last one seen, at the tag's
        // first position, and each kept child loses its own children.
        Map<String, EdiSegment> childSegMap = new LinkedHashMap<>();
        for (EdiSegment childSeg: childSegs) {
            if (SEGMENT_KEYS_TO_PRESERVE.contains(childSeg.hashTag())) {
                childSeg.segments(new ArrayList<>());
                childSegMap.put(childSeg.hashTag(), childSeg);
            }
        }

        transactionSegment.segments(new ArrayList<>(childSegMap.values()));
    }

    private List<EdiSeg> parseNextTranOrAllSegments(LegacyEdiParser legacyParser,
                                                    EdiParsingResults ediParsingResults,
                                                    boolean isTransactionsOnly)  {
        List<EdiSeg> segs = new ArrayList<>();
        List<EdiSegment> legacyEdiSegs = legacyParser.parseSegments();
        // Index restarts at 0 on every call.
        ediParsingResults.parsedSegIndex(0);

        for (EdiSegment legacySeg: legacyEdiSegs) {
            if (legacySeg.type() == SegmentType.ST) {
                // Same schema rule as split mode; non-ST segments below use buildLoopHierarchy
                // alone.
                boolean buildLoops = buildLoopHierarchy && legacyParser.transactionSchema() == null;
                EdiSeg seg = new EdiTransactionSeg(legacySeg, buildLoops, ediParsingResults)
                        .transactionType(TransactionType.fromST(legacySeg));
                segs.add(seg);
            } else if (!isTransactionsOnly) {
                EdiSeg seg = new EdiSeg(legacySeg, buildLoopHierarchy, ediParsingResults);
                segs.add(seg);
            }
        }

        CodeEntityHolder codeEntHolder = codeEntityCollector.processEdi(segs);
        if (codeResolver != null) {
            codeResolver.resolve(codeEntHolder);
        }
        ediParsingResults.addCodeEntities(codeEntHolder.codes());
        return segs;
    }

    @SuppressWarnings("unchecked")
    private void prepDerived(EdiParsingResults parsingResults) {
        parsingResults.payments().forEach(ClaimOrPayment::prepDerived);
        parsingResults.claims().forEach(ClaimOrPayment::prepDerived);
    }

    @Override
    public void close() {
        // Does nothing when no parse ever created the legacy parser.
        if (legacyParser != null) {
            legacyParser.close();
        }
    }

    public EdiParser codeResolver(CodeEntityResolver codeResolver) {
        this.codeResolver = codeResolver;
        return this;
    }

    public FileInfo fileInfo() {
        return fileInfo;
    }

    public EdiParser buildLoopHierarchy(boolean buildLoopHierarchy) {
        this.buildLoopHierarchy = buildLoopHierarchy;
        return this;
    }

    public EdiParser isFragmentMode(boolean isFragmentMode) {
        this.isFragmentMode = isFragmentMode;
        return this;
    }

    public EdiParser isStrictMode(boolean isStrictMode) {
        this.isStrictMode = isStrictMode;
        return this;
    }

    /**
     * Read on every parse call, unlike the fragment and strict flags.
     */
    public EdiParser isSplitMode(boolean isSplitMode) {
        this.isSplitMode = isSplitMode;
        return this;
    }
}
