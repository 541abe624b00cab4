/*
 * Converts EDI files into JSON, JSON Lines or CSV output, configured through fluent setters that
 * must be called before conversion starts. convertFiles turns the input path into a collection of
 * files, scanning a directory when patterns apply, and hands the collection to the CSV or the JSON
 * path. Both paths parse each file in chunks of chunkSize through an EdiParser. They merge each
 * chunk into a ClaimPaymentContainer, write it out and clear it, so output is produced chunk by
 * chunk while the container's counts keep running totals for logging. CSV output always goes to a
 * single destination, and its converter is created lazily from the first non-empty chunk's
 * transaction type. JSON output goes either to one combined destination or to one file per input
 * when the destination is an existing directory.
 */
package hdi.edi.cli;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import hdi.edi.codecollector.CodeEntityResolver;
import hdi.edi.csv.CsvConversionContext;
import hdi.edi.csv.CsvConverter;
import hdi.edi.csv.SchemaHolder;
import hdi.edi.fileinfo.FileCollector;
import hdi.edi.legacyparser.TransactionType;
import hdi.edi.parser.EdiParser;
import hdi.edi.parser.EdiParsingResults;
import hdi.model.ClaimOrPayment;
import hdi.model.ClaimPaymentContainer;
import hdi.model.ErrorInfo;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Collection;
import java.util.List;

import lombok.SneakyThrows;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EdiFileConverter {
    
    private static final Logger log = LoggerFactory.getLogger(EdiFileConverter.class);
    
    /**
     * Shared mapper that leaves out null fields, writes java.time values as text instead of
     * numeric timestamps, and neither flushes nor closes the target after each value.
     */
    public static final ObjectMapper JSON_SERIALIZER = new ObjectMapper()
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false) // silence the error when empty beans are serialized
            .configure(SerializationFeature.INDENT_OUTPUT, false)
            .configure(SerializationFeature.FLUSH_AFTER_WRITE_VALUE, false)
            .configure(SerializationFeature.CLOSE_CLOSEABLE, false)
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .setSerializationInclusion(JsonInclude.Include.NON_NULL)
            .registerModule(new JavaTimeModule());
    
    /**
     * Passed to EdiParser.parse for every chunk, in both the CSV and the JSON paths.
     */
    private final int chunkSize;
    private final boolean isJsonLines;
    private final boolean isFormatJson;
    private final boolean isCsv;
    private boolean isSplitMode;
    /**
     * When false, convertFiles switches cliLogger to the logger named "CliFileOnlyLogger", so
     * where progress lines end up depends on the logging configuration.
     */
    private boolean isShowProgress = true;
    /**
     * Loaded lazily on the first CSV conversion if not supplied, then reused by later calls.
     */
    private SchemaHolder schemaHolder;
    private String csvConversionSchemaFileName;
    private String csvConversionSchemaName;
    private List<String> csvListNames = List.of();
    private CodeEntityResolver codeResolver;
    private Logger cliLogger = LoggerFactory.getLogger(EdiFileConverter.class);
    /**
     * Replaced on every convertFilesToCsv call; the converter it holds carries the transaction
     * type that all later files in that call must match.
     */
    private CsvConversionContext conversionContext;
    /**
     * Null means every transaction type is converted.
     */
    private TransactionType transactionTypeFilter;
    
    public EdiFileConverter(int chunkSize, boolean isJsonLines, boolean formatJson, boolean isCsv) {
        this.chunkSize = chunkSize;
        this.isJsonLines = isJsonLines;
        this.isFormatJson = formatJson;
        this.isCsv = isCsv;
    }
    
    /**
     * Always produces JSON (or JSON Lines), whatever isCsv says; the container with the counts is
     * dropped.
     */
    public String convertToString(File ediFile) {
        var writer = new StringWriter();
        convertFileToJson(ediFile, writer);
        return writer.toString();
    }
    
    public void convertFiles(File ediFileOrDir, String patterns, boolean isRecursive, File outFileOrDir, NameAndWriter nameAndWriter) {
        if (!ediFileOrDir.exists()) {
            throw new CliException("File or directory %s does not exist", ediFileOrDir.getAbsolutePath());
        }
        
        // A directory given without patterns matches everything, so a blank pattern means
        // single-file mode only when the input is a file.
        if (StringUtils.isBlank(patterns) && ediFileOrDir.isDirectory()) {
            patterns = "*";
        }
        
        if (!isShowProgress) {
            cliLogger = LoggerFactory.getLogger("CliFileOnlyLogger");
        }
        
        Collection<File> files;
        // Patterns need a directory; for example, input a.edi with pattern "*.edi" throws instead
        // of being matched.
        if (StringUtils.isNotBlank(patterns)) {
            if (!ediFileOrDir.isDirectory()) {
                throw new CliException("You must provide directory when specifying patterns. You provided path to the file: %s", ediFileOrDir.getAbsolutePath());
            }
            cliLogger.info("Scanning '{}' for files matching '{}'", ediFileOrDir.getAbsolutePath(), patterns);
            files = FileCollector.scanFiles(ediFileOrDir.getAbsolutePath(), patterns, isRecursive);
            if (files.isEmpty()) {
                throw new CliException("Did not file any files matching '%s' in '%s'", patterns, ediFileOrDir.getAbsolutePath());
            }
        } else {
            files = List.of(ediFileOrDir);
        }
        
        if (isCsv) {
            convertFilesToCsv(files, outFileOrDir, nameAndWriter);
        } else {
            convertFilesToJson(files, outFileOrDir, nameAndWriter);
        }
    }
    
    private String inferPatternsFromInputFileOrDir(File ediFileOrDir) {
        return null;
    }
    
    @SneakyThrows
    public void convertFilesToCsv(Collection<File> ediFiles, File outFileOrDir, NameAndWriter nameAndWriter) {
        // Every input file is written into one CSV destination, so an existing directory is
        // rejected; null, a plain file or a path not yet created pass.
        if (!isSingleOutput(outFileOrDir)) {
            throw new CliException("The output cannot be an existing directory when converting to CSV. You provided: %s", outFileOrDir.getAbsolutePath());
        }
        
        // A schema set through schemaHolder() takes precedence; otherwise the schemas are loaded
        // from csvConversionSchemaFileName or from the defaults.
        if (schemaHolder == null) {
            if (csvConversionSchemaFileName == null) {
                schemaHolder = SchemaHolder.loadSchemas();
            } else {
                schemaHolder = SchemaHolder.loadSchemas(csvConversionSchemaFileName);
            }
        }
        // With no output path, the caller's writer must be supplied. Otherwise the output path is
        // not an existing directory, so determineOutputFile only appends ".csv" when the name has
        // no extension, e.g. "report" becomes "report.csv".
        if (outFileOrDir == null) {
            conversionContext = new CsvConversionContext(null, nameAndWriter.writer(), csvListNames, csvConversionSchemaName);
        } else {
            File outFile = determineOutputFile(ediFiles.iterator().next(), outFileOrDir);
            conversionContext = new CsvConversionContext(outFile, null, csvListNames, csvConversionSchemaName);
        }
        
        // One stopwatch covers all files, so each per-file log line shows time elapsed since the
        // whole run began.
        var sw = StopWatch.createStarted();
        ClaimPaymentContainer claimPaymentContainer = new ClaimPaymentContainer();
        
        try {
            cliLogger.info("Converting {} file(s) into {}", ediFiles.size(), outFileOrDir != null ? outFileOrDir.getAbsolutePath() : nameAndWriter.name());
            for (File ediFile : ediFiles) {
                logStartFileProcessing(ediFile);
                // Resets both the items and the counts, so each file's log line counts only that
                // file.
                claimPaymentContainer.clearWithCounts();
                convertFileToCsv(ediFile, conversionContext, claimPaymentContainer);
                logProcessedFile(claimPaymentContainer.counts(), ediFile, sw);
            }
        } finally {
            // No converter exists if every file was skipped or empty, in which case there is no
            // output manager to close.
            if (conversionContext.converter() != null) {
                conversionContext.converter().outputMgr().close();
            }
        }
    }
    
    private void convertFileToCsv(File ediFile, CsvConversionContext conversionContext, ClaimPaymentContainer claimPaymentContainer) {
        int chunkI = 0;
        boolean isDone;
        CsvConverter converter = conversionContext.converter();
        try (EdiParser ediParser = createEdiParser(ediFile)) {
            do {
                ClaimPaymentParsingState state = parseChunk(claimPaymentContainer, ediParser, chunkSize);
                isDone = state.isDone();
                // The chunk's own container decides emptiness, while the merged
                // claimPaymentContainer is what gets converted.
                if (!state.claimPaymentContainer().isEmpty()) { // may be empty if this is the very last chunk
                    // Only the first non-empty chunk of a file is checked; the type found there
                    // stands for the whole file.
                    if (chunkI == 0) { // the first processed chunk, lazy init some stuff
                        TransactionType fileTransactionType = claimPaymentContainer.getClaimOrPaymentTransactionType();
                        if (transactionTypeFilter != null && transactionTypeFilter != fileTransactionType) {
                            cliLogger.info("File {} contains transactions of type {}, skipping because of the transaction filter {}", ediFile.getName(), fileTransactionType.ediCode(), transactionTypeFilter.ediCode());
                            // Clearing counts as well makes the skipped file log zero items;
                            // returning still closes the parser through try-with-resources.
                            claimPaymentContainer.clearWithCounts();
                            return; // skipping!
                        }
                        // The converter is created once per context, from the first accepted
                        // file's type, and later files pick it up from the context.
                        if (converter == null) {
                            converter = conversionContext.initConverter(schemaHolder, fileTransactionType);
                        }
                        // at this point we know the transaction type for the first time or the file transaction is the same 
                        // as the previous transaction types
                        if (fileTransactionType != converter.schema().transactionTypeInUse()) {
                            cliLogger.warn("File {} contains transactions of type {}, but previous files contained {}. Skipping this file", ediFile.getName(), fileTransactionType.ediCode(), converter.schema().transactionTypeInUse().ediCode());
                            claimPaymentContainer.clearWithCounts();
                            return; // skipping!
                        }
                    }
                    // looks like the transaction types are consistent
                    converter.convert(claimPaymentContainer.getClaimsOrPayments());
                    // clear keeps the counts, so logProcessedChunk reports running totals for the
                    // file rather than per-chunk numbers.
                    claimPaymentContainer.clear();
                    logProcessedChunk(claimPaymentContainer.counts());
                    chunkI++;
                }
            } while (!isDone);
        }
        // Converts whatever is still held once the parser is closed, but only when a converter has
        // been created.
        if (!claimPaymentContainer.isEmpty() && converter != null) {
            converter.convert(claimPaymentContainer.getClaimsOrPayments());
            claimPaymentContainer.clear();
        }
    }
    
    @SneakyThrows
    public void convertFilesToJson(Collection<File> ediFiles, File outFileOrDir, NameAndWriter providedNameAndWriter) {
        boolean isDone;
        
        // Single-output mode shares one serializer, and one writeStart/writeEnd pair, across all
        // files.
        if (isSingleOutput(outFileOrDir)) {
            try (NameAndWriter nameAndWriter = openOutputForJson(null, outFileOrDir, providedNameAndWriter)) {
                try (JsonObjectSerializer serializer = new JsonObjectSerializer(nameAndWriter.writer(), isJsonLines, isFormatJson)) {
                    ClaimPaymentContainer claimPaymentContainer = new ClaimPaymentContainer();
                    cliLogger.info("Converting {} file(s) into {}", ediFiles.size(), nameAndWriter.name());
                    
                    serializer.writeStart();
                    for (File ediFile : ediFiles) {
                        // Unlike the CSV path, each file gets its own stopwatch.
                        var sw = StopWatch.createStarted();
                        try (EdiParser ediParser = createEdiParser(ediFile)) {
                            logStartFileProcessing(ediFile);
                            claimPaymentContainer.clearWithCounts();
                            do {
                                ClaimPaymentParsingState state = parseChunkForJson(claimPaymentContainer, ediParser, chunkSize, serializer);
                                isDone = state.isDone();
                            } while (!isDone);

                            if (!claimPaymentContainer.isEmpty()) {
                                serialize(claimPaymentContainer, serializer);
                            }
                            logProcessedFile(claimPaymentContainer.counts(), ediFile, sw);
                            // Counts are reset only after the file's summary has been logged.
                            claimPaymentContainer.clearCounts();
                        }
                    }
                    serializer.writeEnd();
                }
            }
        } else {
            // The output is an existing directory, so each input file gets its own output named
            // after it, with its own start and end markers written by convertFileToJson.
            for (File ediFile : ediFiles) {
                try (NameAndWriter nameAndWriter = openOutputForJson(ediFile, outFileOrDir, providedNameAndWriter)) {
                    var sw = StopWatch.createStarted();
                    cliLogger.info("Converting {} to {}", ediFile.getAbsolutePath(), nameAndWriter.name());
                    ClaimPaymentContainer claimPaymentContainer = convertFileToJson(ediFile, nameAndWriter.writer());
                    logProcessedFile(claimPaymentContainer.counts(), ediFile, sw);
                }
            }
        }
    }
    
    /**
     * Parses one chunk and writes it out at once. On a parse failure it writes an error object and
     * the end marker, so the output is still terminated, and then rethrows.
     */
    private ClaimPaymentParsingState parseChunkForJson(
            ClaimPaymentContainer claimPaymentContainer,
            EdiParser ediParser,
            int chunkSize,
            JsonObjectSerializer serializer) throws IOException {
        ClaimPaymentParsingState state;
        try {
            state = parseChunk(claimPaymentContainer, ediParser, chunkSize);
        } catch (Exception e) {
            serializeException(e, ediParser, serializer);
            serializer.writeEnd();
            throw e;
        }
        if (!state.claimPaymentContainer().isEmpty()) { // may be empty if this is the very last chunk
            serialize(claimPaymentContainer, serializer);
            // The final chunk is not logged here because the caller logs the file total right
            // after.
            if (!state.isDone()) {
                logProcessedChunk(claimPaymentContainer.counts());
            }
        }
        return state;
    }
    
    private boolean isSingleOutput(File outFileOrDir) {
        // False only for an existing directory; a missing path counts as a single output file to
        // be created.
        return outFileOrDir == null || !outFileOrDir.isDirectory() || !outFileOrDir.exists();
    }
    
    @SneakyThrows
    private NameAndWriter openOutputForJson(File ediFile, File outFileOrDir, NameAndWriter nameAndWriter) {
        if (nameAndWriter != null) {
            return nameAndWriter;
        }
        File outFile = determineOutputFile(ediFile, outFileOrDir);
        // Creates the parent of the given path; in directory mode that is the directory's parent,
        // which already exists.
        File parentDir = outFileOrDir.getParentFile();
        if (parentDir != null) {
            FileUtils.forceMkdir(parentDir);
        }
        // Overwrites an existing output file rather than appending to it.
        Writer writer = Files.newBufferedWriter(outFile.toPath(), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        String fileName = outFile.getAbsolutePath();
        return new NameAndWriter(fileName, writer);
    }
    
    @SneakyThrows
    private ClaimPaymentContainer convertFileToJson(File ediFile, Writer writer) {
        var claimPaymentContainer = new ClaimPaymentContainer();
        
        try (EdiParser ediParser = createEdiParser(ediFile)) {
            try (JsonObjectSerializer serializer = new JsonObjectSerializer(writer, isJsonLines, isFormatJson)) {
                serializer.writeStart();
                boolean isDone;
                do {
                    ClaimPaymentParsingState state = parseChunkForJson(claimPaymentContainer, ediParser, chunkSize, serializer);
                    isDone = state.isDone();
                } while (!isDone);
                if (!claimPaymentContainer.isEmpty()) { // may be empty if this is the very last chunk
                    serialize(claimPaymentContainer, serializer);
                }
                serializer.writeEnd();
            }
        }
        return claimPaymentContainer;
    }
    
    /**
     * A new parser for each file, carrying the current split mode and code resolver.
     */
    private EdiParser createEdiParser(File ediFile) {
        return new EdiParser(ediFile)
                .isSplitMode(isSplitMode)
                .codeResolver(codeResolver);
    }
    
    /**
     * Examples: directory "out" with input "/in/a.edi" gives "out/a.json"; file "result" gives
     * "result.json"; "result.txt" is kept as is.
     */
    private File determineOutputFile(File ediFile, File outputFileOrDir) {
        File outFile = outputFileOrDir;
        if (outputFileOrDir.isDirectory()) {
            String outFileName = FilenameUtils.getBaseName(ediFile.getAbsolutePath());
            outFile = new File(outputFileOrDir, outFileName + getExt());
        } else {
            String ext = FilenameUtils.getExtension(outFile.getName());
            if (StringUtils.isBlank(ext)) {
                outFile = new File(outFile.getAbsolutePath() + getExt());
            }
        }
        return outFile;
    }
    
    /**
     * isJsonLines is checked last, so ".jsonl" wins whenever it is set.
     */
    private String getExt() {
        String ext = ".json";
        if (isCsv) {
            ext = ".csv";
        }
        if (isJsonLines) {
            ext = ".jsonl";
        }
        return ext;
    }
    
    private ClaimPaymentParsingState parseChunk(
            ClaimPaymentContainer claimPaymentContainer,
            EdiParser ediParser,
            int chunkSize) {
        
        // Reads the next chunk and merges it into the running container; the returned state keeps
        // the chunk alone for emptiness checks and the parsing results for isDone.
        EdiParsingResults ediParsingResults = ediParser.parse(chunkSize);
        ClaimPaymentContainer claimPaymentContainerForChunk = ClaimPaymentContainer.fromParsingResults(ediParsingResults, false);
        claimPaymentContainer.add(claimPaymentContainerForChunk);
        
        return new ClaimPaymentParsingState(claimPaymentContainerForChunk, ediParsingResults);
    }
    
    private void serialize(
            ClaimPaymentContainer claimPaymentContainer,
            JsonObjectSerializer serializer) throws IOException {
        // Claims, then payments, then raw segment nodes; clearing afterwards stops the next chunk
        // from writing them again, and the flush pushes this chunk to the writer.
        serializeArray(claimPaymentContainer.claims(), serializer);
        serializeArray(claimPaymentContainer.payments(), serializer);
        if (claimPaymentContainer.segments() != null) {
            for (JsonNode jsonNode : claimPaymentContainer.segments()) {
                serializer.serialize(jsonNode);
            }
        }
        claimPaymentContainer.clear();
        serializer.flush();
    }
    
    private void serializeArray(
            Collection<? extends ClaimOrPayment> claimOrPayments,
            JsonObjectSerializer serializer) throws IOException {
        if (claimOrPayments != null) {
            for (ClaimOrPayment cp : claimOrPayments) {
                serializer.serialize(cp);
            }
        }
    }
    
    private void serializeException(
            Exception exception,
            EdiParser ediParser,
            JsonObjectSerializer serializer) throws IOException {
        // The file name is added only when the parser exposes file info.
        final ErrorInfo errorInfo = new ErrorInfo(exception);
        if (ediParser != null && ediParser.fileInfo() != null) {
            errorInfo.fileName(ediParser.fileInfo().name());
        }
        serializer.serialize(errorInfo);
    }
    
    private void logProcessedChunk(ClaimPaymentContainer.Counts totalCounts) {
        String msg;
        // Non-split mode logs once transactions are counted, split mode once claims are, and any
        // payment count always logs; e.g. split mode with 0 claims and 0 payments prints nothing.
        if ((!isSplitMode && totalCounts.tranCount() > 0) || (isSplitMode && totalCounts.claimCount() > 0) || totalCounts.paymentCount() > 0) {
            msg = createLogMessage(totalCounts);
            msg += " ...";
            cliLogger.info(msg);
        }
    }
    
    private void logStartFileProcessing(File ediFile) {
        cliLogger.info("Converting {}", ediFile.getAbsolutePath());
    }
    
    private void logProcessedFile(ClaimPaymentContainer.Counts totalCounts, File ediFile, StopWatch sw) {
        String msg = createLogMessage(totalCounts);
        if (ediFile != null) {
            msg += " from " + ediFile.getName();
        }
        // The "{}" placeholder is filled with the stopwatch's elapsed time by the logger.
        msg += " in {}";
        cliLogger.info(msg, sw);
    }
    
    /**
     * Example: non-split mode with 3 transactions, 5 claims and 0 payments gives "Converted 3
     * transaction(s) 5 claim(s)". "0 items" appears only in split mode when both claims and
     * payments are zero, since non-split mode always adds the transaction count.
     */
    private String createLogMessage(ClaimPaymentContainer.Counts totalCounts) {
        String msg = "Converted";
        
        String countMsg = "";
        if (!isSplitMode) {
            countMsg += String.format(" %d transaction(s)", totalCounts.tranCount());
        }
        if (totalCounts.claimCount() > 0) {
            countMsg += String.format(" %d claim(s)", totalCounts.claimCount());
        }
        if (totalCounts.paymentCount() > 0) {
            countMsg += String.format(" %d payment(s)", totalCounts.paymentCount());
        }
        if (StringUtils.isBlank(countMsg)) {
            countMsg = " 0 items";
        }
        msg += countMsg;
        
        return msg;
    }
    
    /**
     * Fluent setter; like the others below, it returns this so calls can be chained before
     * convertFiles.
     */
    public EdiFileConverter isSplitMode(boolean isSplitMode) {
        this.isSplitMode = isSplitMode;
        return this;
    }
    
    public EdiFileConverter isShowProgress(boolean isShowProgress) {
        this.isShowProgress = isShowProgress;
        return this;
    }
    
    public EdiFileConverter schemaHolder(SchemaHolder schemaHolder) {
        this.schemaHolder = schemaHolder;
        return this;
    }
    
    public EdiFileConverter csvConversionSchemaFileName(String csvConversionSchemaFileName) {
        this.csvConversionSchemaFileName = csvConversionSchemaFileName;
        return this;
    }
    
    public EdiFileConverter csvConversionSchemaName(String csvConversionSchemaName) {
        this.csvConversionSchemaName = csvConversionSchemaName;
        return this;
    }
    
    public EdiFileConverter csvListNames(List<String> csvListNames) {
        this.csvListNames = csvListNames;
        return this;
    }
    
    public EdiFileConverter codeResolver(CodeEntityResolver codeResolver) {
        this.codeResolver = codeResolver;
        return this;
    }
    
    /**
     * The context from the latest CSV conversion, or null if none has run.
     */
    public CsvConversionContext conversionContext() {
        return conversionContext;
    }
    
    public EdiFileConverter transactionTypeFilter(TransactionType transactionTypeFilter) {
        this.transactionTypeFilter = transactionTypeFilter;
        return this;
    }
}
