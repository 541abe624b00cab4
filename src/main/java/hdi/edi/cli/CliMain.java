/*
 * Command-line entry point that parses arguments with picocli, checks the license, then configures
 * an EdiFileConverter and runs it over one file or a directory. main builds the CommandLine, which
 * fills the annotated fields and then invokes call. call works out the effective CSV/JSONL mode,
 * split mode, chunk size and CSV schema from those fields before calling convertFiles. When no
 * output file is given, results go to a standard-out writer that is flushed even if conversion
 * throws. A nonzero exit code ends the JVM unless the static suppression flag is set, and the last
 * code is kept in a static field.
 */
package hdi.edi.cli;

import hdi.edi.csv.ConversionSchema;
import hdi.edi.legacyparser.TransactionType;
import hdi.license.LicenseException;
import hdi.license.LicenseInfo;
import hdi.license.LicenseReader;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Callable;

import lombok.SneakyThrows;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import picocli.CommandLine;

@CommandLine.Command(name = "ediconvert", mixinStandardHelpOptions = true, sortOptions = false,
        usageHelpAutoWidth = true, versionProvider = CliVersionProvider.class,
        footer = """
                
                See https://vendor.example/docs/ediconvert-cli for more details""",
        description = "Converts X12 EDI files to JSON or CSV")
public class CliMain implements Callable<Integer> {
    private static final Logger log = LoggerFactory.getLogger(CliMain.class);

    /**
     * readLicense returning null is treated by checkLicense as a missing license file.
     */
    private final LicenseReader licenseReader = new LicenseReader();

    @CommandLine.Parameters(index="0", description = "X12 EDI file or a directory containing X12 EDI files")
    private File ediFileOrDir;

    @CommandLine.Option(names={"-p", "--patterns"},
            description = "File name patterns to match in the directory, e.g., '*.edi'. " +
                    "You can specify multiple comma-delimited patterns, e.g., '*837*.edi, *837*.txt'. " +
                    "Defaults to '*' (all files) if ediFileOrDir is a directory.")
    private String filePatterns;

    @CommandLine.Option(names={"-r", "--recurse"}, description="Recursively search for matching files in all subdirectories")
    private boolean isRecursive;

    @CommandLine.Option(names={"-o", "--out"}, description="Output file or " +
            "existing directory where to save output files. It must be a file for CSV conversion; all matching EDI files are converted into a single CSV file. The file will be created if it doesn't exist. " +
            "In the case of a directory, the output file name will be the name of the EDI file + '.json', or '.jsonl' extension. If omitted, the converted will output to the console (standard out), which can be used for piping/streaming the output. ")
    private File outFile;

    /**
     * Combined in call with the hidden --jsonl and --csv flags: either the matching mode value or
     * the flag turns CSV or JSON lines on. Values match case-insensitively because main enables
     * that on the CommandLine.
     */
    @CommandLine.Option(names = {"-m", "--mode"}, description = "Output format. Acceptable values: ${COMPLETION-CANDIDATES}. Defaults to '${DEFAULT-VALUE}'.",
            defaultValue = "JSON")
    private OutputFormat outputFormat;

    @CommandLine.Option(names= {"-l", "--jsonl", "--ndjson"}, hidden = true,
            description = "Use JSON lines (NDJSON). Each claim/payment/transaction converted separately, " +
                    "followed by a new line, instead of being enclosed in an array. " +
                    "Use it for large files or for streaming. If not set, the resulting file can contain a large array " +
                    "of claims/payments.")
    private boolean isJsonLines;

    @CommandLine.Option(names={"-s", "--csv"},                         
            hidden = true,
            description="Convert to CSV format (JSON is the default)")
    private boolean isCsv;    

    @CommandLine.Option(names = "--format-json", description = "Format JSON with indentation and new lines. Ignored for CSV and JSONL.")
    private boolean formatJson;

    /**
     * Both defaults apply only when --chunk-size is left at its negative sentinel.
     */
    public static final int DEFAULT_CHUNK_SIZE_TRAN = 5;
    public static final int DEFAULT_CHUNK_SIZE_SPLIT = 200;

    /**
     * Any negative value means not given; call replaces it with 200 in split mode or 5 otherwise,
     * so CSV output with no --chunk-size converts 200 items per chunk. Zero or positive values are
     * passed through unchanged.
     */
    @CommandLine.Option(names = "--chunk-size",            
            description = "The number of EDI transactions or claims/payments for 837/835 that will be parsed and converted at once. " +
                    "This option determines the memory footprint and can be used for fine-tuning. " +
                    "Defaults to " + DEFAULT_CHUNK_SIZE_SPLIT + " when --split-tran is set, otherwise, defaults to " + DEFAULT_CHUNK_SIZE_TRAN + " transactions. " +
                    "Higher value improves performance but consumes more memory.")
    private int chunkSize = -1;

    /**
     * Forced on by call whenever CSV output is selected, whatever the user passed.
     */
    @CommandLine.Option(names = "--split-tran", description = "Split large transactions. " +
            "By default, the converter parses an entire transaction at once. For large transactions, this can be slow. " +
            "When this option is set, the converter will break up transactions into individual items, such as a claim or a payment. " +
            "Currently supported for 835 and 837 transactions. This option is set by default for CSV output but not for JSON.")
    private boolean isSplitMode;

    @CommandLine.Option(names= {"-q", "--quiet", "--suppress-progress"},
            description="Suppress logging file names and conversion progress to the console; use this option when converting to standard out")
    private boolean isSuppressShowProgress = false;

    /**
     * With no option from this group on the command line picocli leaves this field null, so every
     * use in call checks for null first.
     */
    @CommandLine.ArgGroup(validate = false, heading = "Options for CSV conversion:%n")
    private CsvOptions csvOptions;

    static class CsvOptions {
        @CommandLine.Option(names = "--csv-schema-name", 
                description = "Name of the 'schema' (configuration) in the CSV config file, such as 'key-fields'. " +
                "The schema determines the layout of the CSV file. See https://vendor.example/docs/csv/schemas for the list of schemas.")
        private String csvConversionSchemaName;
        
        @CommandLine.Option(names = {"--csv-config", "--csv-schema-file"},                                                
                description = "Name of the file containing CSV conversion schemas in the 'conf' directory. " +
                        "Defaults to 'conf/csv_conversion.yaml'.")
        private String csvConversionSchemaFileName;
        
        @CommandLine.Option(names = "--tran-type",                                      
                description = "Convert only the files that contain transactions of this type. All other files will be ignored. Acceptable values: 835, 837P, 837I.")
        private String transactionTypeFilter;
                
        /**
         * Consulted only when no schema name was given and output goes to a file; standard-out
         * output already picks the single-file schema.
         */
        @CommandLine.Option(names = "--single-csv",                
                description = "Convert all EDI files into a single CSV file containing the claim-level and the service line-level fields. " +
                        "If not provided, the converter will convert claim-level and line-level data into separate files. " +
                        "Same as providing '--csv-schema-name=lines-with-header-repeat-first-row'.")
        private boolean isSingleCsv;                
    }

    // for tests
    static boolean isSuppressExitForTesting;
    /**
     * Set by main on every run, including zero, so callers can read the result when exiting is
     * suppressed.
     */
    static int lastExitCode; 

    @Override
    @SneakyThrows
    public Integer call() {
        checkLicense();

        // This local shadows the isCsv field and also counts --mode CSV; later steps use the
        // local.
        boolean isCsv = outputFormat == OutputFormat.CSV || this.isCsv;
        // JSON lines are chosen either by --mode JSONL or by the hidden --jsonl flag.
        isJsonLines = outputFormat == OutputFormat.JSONL || isJsonLines;
        if (isCsv) {
            isSplitMode = true;
        }

        // Split mode must be settled first because it selects the default; for example JSON
        // without --split-tran and without --chunk-size gets 5.
        if(chunkSize < 0) {
            chunkSize = isSplitMode ? DEFAULT_CHUNK_SIZE_SPLIT : DEFAULT_CHUNK_SIZE_TRAN;
        }
        EdiFileConverter converter = new EdiFileConverter(chunkSize, isJsonLines, formatJson, isCsv);
        converter.isSplitMode(isSplitMode);
        converter.isShowProgress(!isSuppressShowProgress);

        // Schema precedence: an explicit --csv-schema-name wins, then standard-out output forces
        // the single-file schema, then --single-csv picks it, else the default schema. For example
        // -o out.csv with no CSV options yields DEFAULT_SCHEMA_NAME, while no -o yields
        // SINGLE_FILE_SCHEMA_NAME.
        String schemaName = null;
        if(csvOptions != null) {
            converter.csvConversionSchemaFileName(csvOptions.csvConversionSchemaFileName);
            schemaName = csvOptions.csvConversionSchemaName;
        }
                
        NameAndWriter stdOut = null;
        // A null outFile means console output, and stdOut stays non-null only in this case.
        if(outFile == null) {
            stdOut = NameAndWriter.stdOut();
            if(schemaName == null) {
                schemaName = ConversionSchema.SINGLE_FILE_SCHEMA_NAME;
            }
        }
        
        boolean isSingleCsv = false;
        if(csvOptions != null) {
            isSingleCsv = csvOptions.isSingleCsv;
        }
        
        if(schemaName == null) {
            schemaName = isSingleCsv ? ConversionSchema.SINGLE_FILE_SCHEMA_NAME : ConversionSchema.DEFAULT_SCHEMA_NAME;
        }
        
        // The schema name is set even for JSON output.
        converter.csvConversionSchemaName(schemaName);
        
        // A blank --tran-type is ignored; anything else is validated and may throw CliException
        // before conversion starts.
        if (csvOptions != null && StringUtils.isNotBlank(csvOptions.transactionTypeFilter)) {
            converter.transactionTypeFilter(getTransactionTypeFilter(csvOptions.transactionTypeFilter));
        }
        
        // The finally flush pushes buffered standard-out output even when convertFiles throws
        // partway.
        try {
            converter.convertFiles(ediFileOrDir, filePatterns, isRecursive, outFile, stdOut);
        } finally {
            if(stdOut != null) {
                stdOut.writer().flush();
            }            
        }        
        // Failures leave through exceptions rather than a nonzero return, so reaching here always
        // means success.
        return 0;
    }

    /**
     * Throws LicenseException when no license is found or it has expired; an expiring license only
     * prints a warning and conversion continues.
     */
    private void checkLicense() {
        LicenseInfo licenseInfo = licenseReader.readLicense();
        if (licenseInfo == null) {

            throw new LicenseException("Did not find the license file. Define the environment variable %s " +
                    "with the location of the file and try again.  Request license at https://vendor.example/products/license-request",
                    "EDI_LICENSE");
        }
        log.debug("License: {}", licenseInfo);
        if (licenseInfo.isExpired()) {
            throw new LicenseException("Your license has expired. Request license at https://vendor.example/products/license-request");
        }
        // The warning goes to standard error, which keeps it out of conversion output written to
        // standard out.
        if (licenseInfo.expiresSoon()) {
            long nDays = licenseInfo.expirationInDays();
            System.err.println("Your license will expire in " + nDays);
        }
    }

    /**
     * Accepts only codes that fromEdiCode maps to a CSV-supported type; an unknown code (null) and
     * a known but unsupported type both throw CliException listing the allowed codes.
     */
    private TransactionType getTransactionTypeFilter(String transactionTypeFilter) {
        TransactionType tranType = TransactionType.fromEdiCode(transactionTypeFilter);
        if (tranType != null && tranType.isCsvSupported()) {
            return tranType;
        }
        throw new CliException("You can only specify %s as the values for the '--tran-type' option. You entered: %s ",
                TransactionType.getListOfCsvSupportedEdiCodes(), transactionTypeFilter);
    }
    
    public static void main(String[] args) {
        log.debug("** Starting EDI converter with the following command line parameters:\n {}", Arrays.asList(args));

        // execute parses args into this CliMain's fields, runs call, and returns its result or the
        // handler's exit code when parsing or call fails.
        int exitCode = new CommandLine(new CliMain())
                .setExecutionExceptionHandler(new PrintExceptionMessageHandler())
                .setCaseInsensitiveEnumValuesAllowed(true)
                .execute(args);
        lastExitCode = exitCode;
        // A zero exit code returns normally without System.exit, and the test flag also prevents
        // exiting on errors.
        if(exitCode != 0 && !isSuppressExitForTesting) {
            System.exit(exitCode);
        }
    }
    
}
