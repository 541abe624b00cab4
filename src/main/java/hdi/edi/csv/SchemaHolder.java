/*
 * Loads a list of CSV conversion schemas from a file and finds the one that fits a transaction
 * type and optional name. The file is located by the CSV_SCHEMA_FILE variable, or else by file
 * name in the working directory, then in a conf directory. A lookup takes the last matching entry,
 * builds a new ConversionSchema from it and merges in its chain of base schemas. It then fills in
 * the header object, excluded fields, object schemas and transaction type, and may add list
 * schemas rendered as rows before calling initMeta.
 */
package hdi.edi.csv;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.core.StreamReadFeature;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;

import hdi.edi.legacyparser.TransactionType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds all schemas for CSV conversion defined in a schema file
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class SchemaHolder {
  private static final Logger log = LoggerFactory.getLogger(SchemaHolder.class);

  public static final String DEFAULT_SCHEMA_FILE_NAME = "csv_conversion.yaml";
  public static final String CONFIG_DIR = "conf";
  public static final String APP_HOME_ENV = "APP_HOME";
  public static final String CONF_DIR_ENV = "EDI_CONVERT_CONF_DIR";

  public static final String SCHEMA_FILE_ENV = "CSV_SCHEMA_FILE";

  /**
   * Set only by readSchema(File) after parsing, so it stays null for holders built from a Reader
   * or through addSchema; the not-found message then says "the added schemas".
   */
  private File schemaFile;

  /**
   * Kept in file order, which matters because lookups keep the last match while
   * findMatchingSchemaName returns the first.
   */
  private List<ConversionSchema> schemas = new ArrayList<>();

  /**
   * @param transactionType
   * @param name            optional name, finds the last schema with matching
   *                        transaction type when null
   */
  private ConversionSchema findSchemaAndPrep(TransactionType transactionType, String name) {
    ConversionSchema matchedSchema = findSchemaWithoutPrep(transactionType, name);

    // The caller's original type is passed here, so a DENTAL request matches a PROF schema yet is
    // still prepped as DENTAL, with DENTAL exclusions and a ClaimCsv header.
    return prepSchema(matchedSchema, transactionType);
  }

  private ConversionSchema findSchemaWithoutPrep(TransactionType transactionType, String name) {
    // we use the Professional schema for Dental
    if (transactionType == TransactionType.DENTAL) {
      // Only the local copy is reassigned; the caller's transaction type is unchanged.
      transactionType = TransactionType.PROF;
    }

    ConversionSchema matchedSchema = null;
    // No break: every entry is checked, so with two PROF schemas named "default" the second one
    // wins. A null name accepts any name.
    for (ConversionSchema schema : this.schemas) {
      if (schema.matchesTransactionType(transactionType)
          && (name == null || StringUtils.equalsIgnoreCase(schema.name(), name))) {
        matchedSchema = schema;
      }
    }
    if (matchedSchema == null) {
      throw new CsvConversionException("Didn't find CSV schema for transaction type %s and name %s in %s",
          transactionType, name, schemaFile != null ? schemaFile.getAbsolutePath() : "the added schemas");
    }
    // Merging and prepping are applied to this new instance rather than to the list entry.
    matchedSchema = new ConversionSchema(matchedSchema);
    // The base is looked up with the same, already mapped, transaction type, and its own base is
    // merged first through the recursive call.
    inheritFromBase(matchedSchema, transactionType);

    return matchedSchema;
  }

  /**
   * Ignores transaction type; the comparison is case-insensitive.
   */
  public boolean hasSchema(String schemaName) {
    for (ConversionSchema schema : this.schemas) {
      if (StringUtils.equalsIgnoreCase(schema.name(), schemaName)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Find the first schema name that starts with the given prefix and contains the contains string
   */
  public String findMatchingSchemaName(String prefix, String contains) {
    // Both checks are case-insensitive.
    for (ConversionSchema schema : this.schemas) {
      if (StringUtils.startsWithIgnoreCase(schema.name(), prefix) 
            && StringUtils.containsIgnoreCase(schema.name(), contains)) {
        return schema.name();
      }
    }
    return null;
  }

  private ConversionSchema prepSchema(ConversionSchema sourceSchema, TransactionType transactionType) {
    // PAYMENT gets a PaymentCsv and claim types get a ClaimCsv; any other type gets null.
    sourceSchema.headerObject(getObjectForHeader(transactionType));

    // Adds to the schema's existing exclusions, including any merged from base schemas.
    sourceSchema.excludedFields().addAll(IncludedExcludedFields.getExcludedFields(transactionType));
    IncludedExcludedFields.populateObjectSchemas(sourceSchema, transactionType);

    sourceSchema.transactionTypeInUse(transactionType);
    return sourceSchema;
  }

  private void inheritFromBase(ConversionSchema schema, TransactionType transactionType) {
    if (schema.baseName() != null) {
      ConversionSchema baseSchema = findSchemaWithoutPrep(transactionType, schema.baseName());
      schema.mergeFromBaseSchema(baseSchema);
    }
  }

  /**
   * Schema with name "default" for given transaction type
   */
  public ConversionSchema findSchema(TransactionType transactionType) {
    // Uses ConversionSchema.DEFAULT_SCHEMA_NAME, so only a schema with that name (any case) can
    // match.
    return findSchema(ConversionSchema.DEFAULT_SCHEMA_NAME, transactionType);
  }

  public ConversionSchema findSchema(String schemaName, TransactionType transactionType) {
    // An empty list means no row list schemas are added.
    return findSchema(schemaName, transactionType, List.of());
  }

  /**
   * Prepare the schema for the given list names, which will be rendered as separate rows
   */
  public ConversionSchema findSchema(String schemaName, TransactionType transactionType, List<String> listNamesAsRows) {
    ConversionSchema schema = findSchemaAndPrep(transactionType, schemaName);

    // A null list skips this block, and initMeta then receives null.
    if (listNamesAsRows != null && !listNamesAsRows.isEmpty()) {
      for (String listName : listNamesAsRows) {
        // The new ROWS schema is appended; any existing schema with the same list name remains in
        // listSchemas as well.
        ListConversionSchema newListSchema = new ListConversionSchema(listName, ListConversionStrategy.ROWS);

        // copy the settings from the existing list schema (could be configured as repeat
        // fields)
        ListConversionSchema existingListSchema = schema.getListSchema(listName);
        if (existingListSchema != null) {
          // keep the repeat fields setting from the initial repeated list
          newListSchema.setRepeatFields(existingListSchema.repeatFields());
          // Copies the repeat-each-row entries so values configured for the repeated list are
          // still emitted on each new row.
          newListSchema.repeatEachRow().addAll(existingListSchema.repeatEachRow());
        }

        schema.listSchemas().add(newListSchema);
      }
    }
    schema.initMeta(listNamesAsRows);
    return schema;
  }

  private Object getObjectForHeader(TransactionType transactionType) {
    return switch (transactionType) {
      case PAYMENT -> new PaymentCsv();
      case INST, PROF, DENTAL -> new ClaimCsv();
      default -> null;
    };
  }

  public void addSchema(ConversionSchema schema) {
    this.schemas.add(schema);
  }

  public static SchemaHolder loadSchemas() {
    String conversionSchemaPath = System.getenv(SCHEMA_FILE_ENV);
    // When the variable is set, a missing file is an error; there is no fallback to the default
    // name.
    if (conversionSchemaPath != null) {
      File schemaFile = new File(conversionSchemaPath);
      if (!schemaFile.exists()) {
        throw new CsvConversionException(
            "CSV conversion schema file '%s' does not exist. The path was defined by the environment variable '%s'.",
            schemaFile.getAbsolutePath(), SCHEMA_FILE_ENV);
      }
      return readSchema(schemaFile);
    }
    return loadSchemas(DEFAULT_SCHEMA_FILE_NAME);
  }

  /**
   * Load the CSV conversion schema file. Trying with the given name, using
   * the current directory, and the "conf" directory.
   */
  public static SchemaHolder loadSchemas(String schemaFileName) {
    // A relative name resolves against the working directory, and an absolute path is used as
    // given.
    File schemaFile = new File(schemaFileName);
    if (schemaFile.exists()) {
      return readSchema(schemaFile);
    }

    File confDir = getConfigDir();

    // The name is joined to the config directory even when it contains directories, for example
    // "sub/x.yaml" becomes conf/sub/x.yaml.
    schemaFile = new File(confDir, schemaFileName);
    if (!schemaFile.exists()) {
      throw new CsvConversionException("CSV conversion schema file %s does not exist", schemaFile.getAbsolutePath());
    }
    return readSchema(schemaFile);
  }

  private static File getConfigDir() {
    /**
     * Look for the directory containing the conversion schemas. Try the following:
     * 1. The environment variable EDI_CONVERT_CONF_DIR
     * 2. Under the directory pointed to by APP_HOME
     * 3. The directory "conf" in the current directory
     */
    File configDir;
    // CONF_DIR_ENV takes priority, then APP_HOME/conf, then conf under the working directory.
    String confDirPath = System.getenv(CONF_DIR_ENV);
    if (confDirPath != null) {
      configDir = new File(confDirPath);
    } else {
      String appHomePath = System.getenv(APP_HOME_ENV);
      if (appHomePath != null) {
        configDir = new File(appHomePath, CONFIG_DIR);
      } else {
        configDir = new File(CONFIG_DIR);
      }
    }

    // Only existence is checked; a plain file with that name passes this test and fails later when
    // the schema file inside it is not found.
    if (!configDir.exists()) {
      throw new CsvConversionException(
          "The 'conf' directory containing conversion schemas does not exist. Define %s environment variable with its location. Tried: %s",
          CONF_DIR_ENV, configDir.getAbsolutePath());
    }
    return configDir;
  }

  @SneakyThrows
  public static SchemaHolder readSchema(File schemaFile) {
    // FileReader decodes with the platform default charset.
    try (BufferedReader reader = new BufferedReader(new FileReader(schemaFile))) {
      // The parser format is chosen from the file name, for example by its extension.
      SchemaHolder schemaHolder = readSchema(reader, SchemaFileFormat.fromFileName(schemaFile.getName()));
      schemaHolder.schemaFile = schemaFile;
      return schemaHolder;
    }
  }

  @SneakyThrows
  private static SchemaHolder readSchema(Reader reader, SchemaFileFormat schemaFileFormat) {
    // INCLUDE_SOURCE_IN_LOCATION makes parse error locations include source content, so a
    // malformed schema file points to the offending text.
    ObjectMapper mapper = JsonMapper.builder(schemaFileFormat.jsonFactory())
        .enable(StreamReadFeature.INCLUDE_SOURCE_IN_LOCATION)
        .build();

    // The document's top level must be a list of schemas; a single object fails to parse.
    List<ConversionSchema> schemas = mapper.readValue(reader, new TypeReference<List<ConversionSchema>>() {
    });
    SchemaHolder schemaHolder = new SchemaHolder();
    for (ConversionSchema schema : schemas) {
      schemaHolder.addSchema(schema);
    }
    return schemaHolder;
  }

  @Override
  public String toString() {
    return "SchemaHolder(schemaFile=" + schemaFile() + ", schemas=" + schemas + ")";
  }

  public File schemaFile() {
    return schemaFile;
  }
}
