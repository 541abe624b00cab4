/*
 * Holds one named CSV conversion configuration: glob patterns for transaction types, separator,
 * null marker, path delimiter, included and excluded field sets, per-list schemas and per-object
 * schemas. A schema can inherit unset settings and list schemas from a base through
 * mergeFromBaseSchema. initMeta serializes headerObject, asks JsonToCsvConverter for header rows
 * per list and stores the enabled ones in headers, which then drive getListNamesForOutput and
 * isValidListName. headerObject must be set before initMeta, and transactionTypeInUse should be
 * set too so that errors can name it; getListMeta caches one ListConversionMeta per list name.
 */
package hdi.edi.csv;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import hdi.edi.legacyparser.TransactionType;
import hdi.util.GlobUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class ConversionSchema {

    private static final Logger log = LoggerFactory.getLogger(ConversionSchema.class);

    /**
     * "Main" is also the list name given to DEFAULT_MAIN_LIST_SINGLE_FILE_CONVERSION_SCHEMA below.
     */
    public static final String HEADER_LIST_NAME = "Main";
    public static final String LINE_LIST_NAME = "Lines";

    public static final String DEFAULT_SCHEMA_NAME = "default";
    public static final String SINGLE_FILE_SCHEMA_NAME = "lines-with-header-repeat-first-row";
    public static final String SINGLE_FILE_REPEAT_ALL_SCHEMA_NAME = "lines-with-header-repeat-each-row";
    public static final String HEADER_ONLY_SCHEMA_NAME = "header-only";
    public static final String LINES_ONLY_SCHEMA_NAME = "lines-only";
    public static final String KEY_FIELDS_SCHEMA_NAME = "key-fields";

    /**
     * getListSchema returns this shared instance when no configured list schema matches a name.
     */
    public static final ListConversionSchema DEFAULT_LIST_CONVERSION_SCHEMA = new ListConversionSchema();
    private static final ObjectConversionSchema DEFAULT_OBJECT_CONVERSION_SCHEMA = new ObjectConversionSchema();
    /**
     * Built with "code" and stored by addDefaultEntObjectSchema, so every key registered that way
     * shares this one instance.
     */
    private static final ObjectConversionSchema DEFAULT_CODE_ENT_OBJECT_CONVERSION_SCHEMA = new ObjectConversionSchema("code");
    /**
     * A static, shared list schema for "Main" with the ROWS strategy; the static block marks all
     * fields with "*" as repeat fields and makes three id columns repeat on each row.
     */
    public static final ListConversionSchema DEFAULT_MAIN_LIST_SINGLE_FILE_CONVERSION_SCHEMA = new ListConversionSchema(HEADER_LIST_NAME, ListConversionStrategy.ROWS);
    static {
        DEFAULT_MAIN_LIST_SINGLE_FILE_CONVERSION_SCHEMA.repeatFields().add("*");
        DEFAULT_MAIN_LIST_SINGLE_FILE_CONVERSION_SCHEMA.repeatEachRow().addAll(Set.of("Id", "PatientControlNumber", "PayerControlNumber"));
    }

    /**
     * Required in JSON; each entry is a glob pattern tested against both the EDI code and the enum
     * name of a TransactionType.
     */
    @JsonProperty(required=true)
    private List<String> transactionTypes = new ArrayList<>();

    private boolean isOutputHeaders = true;

    @JsonProperty(required=true)
    private String name;
    private String baseName;
    private String separator;
    private String nullValue;
    /**
     * Null until set, so mergeFromBaseSchema can take the base delimiter; read as "" when unset.
     */
    private String pathDelimiter;

    private Set<String> excludedFields = new LinkedHashSet<>();
    private Set<String> includedFields = new LinkedHashSet<>();

    private Map<String, JsonNode> headerJsonForLists = new HashMap<>();

    /**
     * Serialized by initMeta into a JSON tree whose structure determines the header columns of
     * every list.
     */
    private Object headerObject;
    private List<ListConversionSchema> listSchemas = new ArrayList<>();

    private TransactionType transactionTypeInUse;
    /**
     * Filled by initMeta with list name to header row values for each enabled list; its keys are
     * the output list names.
     */
    private Map<String, List<Object>> headers = new HashMap<>();

    /**
     * Filled lazily by getListMeta so each list name resolves its metadata once.
     */
    private Map<String, ListConversionMeta> listMetas = new HashMap<>();

    private Map<String, ObjectConversionSchema> objectSchemasByName = new HashMap<>();

    /**
     * Builds new collections but keeps the same element objects, so list schemas, metas and the
     * header object are shared with the source schema.
     */
    public ConversionSchema(ConversionSchema anotherSchema) {
        this.name                   = anotherSchema.name;
        this.baseName               = anotherSchema.baseName;
        this.transactionTypes       = new ArrayList<>(anotherSchema.transactionTypes);
        this.transactionTypeInUse   = anotherSchema.transactionTypeInUse;
        this.isOutputHeaders        = anotherSchema.isOutputHeaders;
        this.separator              = anotherSchema.separator;
        this.nullValue              = anotherSchema.nullValue;
        this.pathDelimiter          = anotherSchema.pathDelimiter;
        this.includedFields         = new HashSet<>(anotherSchema.includedFields);
        this.excludedFields         = new HashSet<>(anotherSchema.excludedFields);
        this.listSchemas            = new ArrayList<>(anotherSchema.listSchemas);
        this.headers                = new HashMap<>(anotherSchema.headers);
        this.headerObject           = anotherSchema.headerObject;
        this.listMetas              = new HashMap<>(anotherSchema.listMetas);
        this.headerJsonForLists     = new HashMap<>(anotherSchema.headerJsonForLists);
        this.objectSchemasByName    = new HashMap<>(anotherSchema.objectSchemasByName);
    }

    /**
     * Scalars are taken from the base only when unset here, and field sets are unioned. Base list
     * schemas go first; because getListSchema keeps the last match, a local schema matching
     * "Lines" overrides a base one that also matches it.
     */
    public void mergeFromBaseSchema(ConversionSchema anotherSchema) {
        if (separator==null) separator = anotherSchema.separator;
        if (nullValue==null) nullValue = anotherSchema.nullValue;
        if (pathDelimiter==null) pathDelimiter = anotherSchema.pathDelimiter;
        excludedFields.addAll(anotherSchema.excludedFields);
        includedFields.addAll(anotherSchema.includedFields);
        var combinedListSchemas = new ArrayList<>(anotherSchema.listSchemas);
        combinedListSchemas.addAll(listSchemas);
        listSchemas = combinedListSchemas;
    }

    /**
     * An unset separator falls back to a comma.
     */
    public String separator() {
        if (separator == null) return ",";
        return separator;
    }

    /**
     * An unset null marker falls back to the empty string.
     */
    public String nullValue() {
        if (nullValue == null) return "";
        return nullValue;
    }

    public boolean matchesTransactionType(TransactionType transactionType) {

        // The EDI code is tried first and the enum name only when that fails, so a pattern may be
        // written in either form.
        boolean matches = GlobUtils.matchesOneOfPatterns(transactionType.ediCode(), transactionTypes);
        if (!matches) {
         matches = GlobUtils.matchesOneOfPatterns(transactionType.name(), transactionTypes);
        }
        return matches;
    }

    /**
     * Must run after headerObject is set; it adds entries to headers rather than clearing them, so
     * repeated calls accumulate lists.
     */
    void initMeta(Collection<String> enabledLists) {

        JsonToCsvConverter jsonConverter = new JsonToCsvConverter(this);
        // The cast assumes headerObject serializes to a JSON object; a null or scalar value would
        // not produce an ObjectNode.
        JsonNode rootNode = CsvConverter.JSON_SERIALIZER_FOR_CSV.valueToTree(headerObject);
        CsvConversionResults conversionResults = jsonConverter.createHeaders((ObjectNode) rootNode);

        Map<String, List<Object>> allListsHeaders = conversionResults.getTopRows();

        // A null or empty request is replaced with a fresh list, so the additions below never
        // modify the caller's collection.
        if (enabledLists == null || enabledLists.isEmpty()) {
            enabledLists = new ArrayList<>();
        }

        // if no specific lists are requested -
        // include any that are not disabled in schema itself
        if (enabledLists.isEmpty()) {
            // With no explicit request, every list the converter produced is kept unless its
            // resolved schema says not to write output.
            var allListNames = allListsHeaders.keySet();
            for (String listName: allListNames) {
                var listSchema = getListSchema(listName);
                if (listSchema.isWriteOutput()) {
                    enabledLists.add(listName);
                }
            }
        }

        for (String listName: enabledLists) {
            List<Object> listHeaders = allListsHeaders.get(listName);
            // Requested names must match converter list names exactly, case included; a miss
            // throws and names the transaction in use.
            if (listHeaders == null) {
                throw new CsvConversionException("List '%s' is not defied in the schema for transaction %s", listName, transactionTypeInUse);
            }
            headers.put(listName, listHeaders);
        }
    }

    /**
     * Scans every schema without stopping early; the last match that is not disabled wins. For
     * example, matches at index 0 and 2 with index 2 disabled return index 0, and no match returns
     * the shared default.
     */
    public ListConversionSchema getListSchema(String listName) {
        ListConversionSchema matchedSchema = DEFAULT_LIST_CONVERSION_SCHEMA;
        int i = 0;
        for (ListConversionSchema listSchema: listSchemas) {
            log.debug("Matching {} against schema {} {}", listName, listSchema.names(), i);
            if (listSchema.matches(listName) && ! listSchema.isDisabled()) {
                matchedSchema = listSchema;
            }
            i++;
        }
        return matchedSchema;
    }

    /**
     * Falls back to the shared default object schema for unregistered names.
     */
    public ObjectConversionSchema getObjectSchema(String objectName) {
        ObjectConversionSchema objectSchema = objectSchemasByName.get(objectName);
        if (objectSchema == null) {
            objectSchema = DEFAULT_OBJECT_CONVERSION_SCHEMA;
        }
        return objectSchema;
    }

    public void addObjectSchema(String objectKey, ObjectConversionSchema objectSchema) {
        objectSchemasByName.put(objectKey, objectSchema);
    }

    public void addDefaultEntObjectSchema(String... objectKeys) {
        for (String objectKey: objectKeys) {
            objectSchemasByName.put(objectKey, DEFAULT_CODE_ENT_OBJECT_CONVERSION_SCHEMA);
        }
    }

    /**
     * Creates a fresh object schema whose included fields are parsed from the given string by
     * ObjectConversionSchema.addIncludedFields.
     */
    public void addObjectSchema(String objectKey, String includedFieldsStr) {
        ObjectConversionSchema objSchema = new ObjectConversionSchema();
        objSchema.addIncludedFields(includedFieldsStr);
        objectSchemasByName.put(objectKey, objSchema);
    }

    /**
     * Returns a copy whose order follows HashMap iteration, not insertion order.
     */
    public List<String> getListNamesForOutput() {
        return new ArrayList<>(headers.keySet());
    }

    /**
     * Uses a case-insensitive set, so "lines" is accepted when headers contains "Lines", unlike
     * the exact lookup in initMeta.
     */
    public boolean isValidListName(String listName) {
        Set<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        names.addAll(getListNamesForOutput());
        return names.contains(listName);
    }

    /**
     * The first call fixes the list schema resolved at that moment; later changes to listSchemas
     * do not affect a cached meta. The field sets are passed as this schema's own set references.
     */
    public ListConversionMeta getListMeta(String listName) {
        ListConversionMeta meta = listMetas.get(listName);
        if (meta == null) {
            meta = new ListConversionMeta(listName, getListSchema(listName), excludedFields, includedFields);
            listMetas.put(listName, meta);
        }
        return meta;
    }

    public List<String> transactionTypes() { return transactionTypes; }
    public boolean isOutputHeaders() { return isOutputHeaders; }
    public String name() { return name; }
    public String baseName() { return baseName; }
    /**
     * An unset delimiter reads as the empty string, while the field stays null so that
     * mergeFromBaseSchema can still fill it.
     */
    public String pathDelimiter() { return pathDelimiter == null ? "" : pathDelimiter; }
    public Set<String> excludedFields() { return excludedFields; }
    public Set<String> includedFields() { return includedFields; }
    public Map<String, JsonNode> headerJsonForLists() { return headerJsonForLists; }
    public Object headerObject() { return headerObject; }
    public List<ListConversionSchema> listSchemas() { return listSchemas; }
    public TransactionType transactionTypeInUse() { return transactionTypeInUse; }
    public Map<String, List<Object>> headers() { return headers; }
    public Map<String, ListConversionMeta> listMetas() { return listMetas; }
    public Map<String, ObjectConversionSchema> objectSchemasByName() { return objectSchemasByName; }

    public ConversionSchema() {
    }
    @Override
    public String toString() {
        return "ConversionSchema(transactionTypes=" + this.transactionTypes() + ", isOutputHeaders=" + this.isOutputHeaders() + ", name=" + this.name() + ", baseName=" + this.baseName() + ", separator=" + this.separator() + ", nullValue=" + this.nullValue() + ", pathDelimiter=" + this.pathDelimiter() + ", excludedFields=" + this.excludedFields() + ", includedFields=" + this.includedFields() + ", headerJsonForLists=" + this.headerJsonForLists() + ", headerObject=" + this.headerObject() + ", listSchemas=" + this.listSchemas() + ", transactionTypeInUse=" + this.transactionTypeInUse() + ", headers=" + this.headers() + ", listMetas=" + this.listMetas() + ", objectSchemasByName=" + this.objectSchemasByName() + ")";
    }
    /**
     * Fluent setters return this so that the header object and the transaction type can be chained
     * before initMeta.
     */
    public ConversionSchema headerObject(Object headerObject) {
        this.headerObject = headerObject;
        return this;
    }
    public ConversionSchema transactionTypeInUse(TransactionType transactionTypeInUse) {
        this.transactionTypeInUse = transactionTypeInUse;
        return this;
    }
    /**
     * Replaces the map outright; initMeta then adds its entries into whatever map is passed here.
     */
    public ConversionSchema headers(Map<String, List<Object>> headers) {
        this.headers = headers;
        return this;
    }


}
