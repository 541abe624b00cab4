package hdi.edi.csv;

import hdi.edi.legacyparser.TransactionType;

import java.io.File;
import java.io.Writer;
import java.util.List;

import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * Where the CSV goes (a file, or the caller's writer when outFile is null) and which schema and
 * lists to use. The converter is made once the transaction type is known.
 */
@Accessors(fluent=true)
public class CsvConversionContext {
    private final File outFile;
    private final Writer writer;
    private final List<String> listNames;
    private final String schemaName;
    @Getter
    private CsvConverter converter;

    public CsvConversionContext(File outFile, Writer writer, List<String> listNames, String schemaName) {
        this.outFile = outFile;
        this.writer = writer;
        this.listNames = listNames;
        this.schemaName = schemaName;
    }

    public CsvConverter initConverter(SchemaHolder schemaHolder, TransactionType transactionType) {
        ConversionSchema schema = schemaHolder.findSchema(schemaName, transactionType, listNames);
        converter = new CsvConverter(schema, new CsvOutputMgr(schema, outFile, writer));
        return converter;
    }
}
