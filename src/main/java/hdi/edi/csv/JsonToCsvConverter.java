package hdi.edi.csv;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;

/**
 * Converts a JSON tree to CSV according to the conversion schema. Header and data conversion share
 * one traversal, so column names and values come out in the same order.
 */
@RequiredArgsConstructor @Accessors(fluent=true)
public class JsonToCsvConverter {
    
    @Getter private final ConversionSchema conversionSchema;
        
    public CsvConversionResults createHeaders(ObjectNode rootNode) {
        return convertValues(rootNode, true);
    }

    public CsvConversionResults convertJson(ObjectNode rootNode) {
        return convertValues(rootNode, false);
    }

    private CsvConversionResults convertValues(ObjectNode rootNode, boolean isHeaderMode) {
        var results = new CsvConversionResults();

        convertJsonObj(
            results
            ,results.rootValues()
            ,conversionSchema.getListMeta(ConversionSchema.HEADER_LIST_NAME)
            ,null //path
            ,null //nodePath
            ,null //nodeKey
            ,rootNode
            ,isHeaderMode
        );
        return results;
    }

    private void convertJsonObj(
        CsvConversionResults results,
        List<Object> values,
        ListConversionMeta listMeta, 
        String path, 
        String nodePath,
        String nodeKey,
        ObjectNode parentObjectNode,
        boolean isHeaderMode
    ) {
        // For the root, nodeKey is null.
        var objectSchema = conversionSchema.getObjectSchema(nodeKey);
        var fields = parentObjectNode.fields();
        while (fields.hasNext()) {
            var keyAndNode = fields.next();
            String fieldName = keyAndNode.getKey();
            // A field is skipped unless it is included, and exclusion wins over inclusion.
            if (!objectSchema.isFieldIncluded(fieldName) || objectSchema.isFieldExcluded(fieldName)) {
                continue;
            }
            convertNode(results, values, listMeta, path, fieldName, fieldName, keyAndNode.getValue(), isHeaderMode);
        }
    }

    private void convertNode(
        CsvConversionResults results,
        List<Object> values,
        ListConversionMeta listMeta, 
        String parentPath,  
        String nodePath,
        String nodeKey, // The key contained in the parent object that is the parent of the node.        
        JsonNode node,
        boolean isHeaderMode
    ) {
        // Path is for field names, nodePath is for arrays.
        var path = appendToPath(parentPath, nodePath);

        // Checked before recursing, so an excluded object or array drops its whole subtree.
        if (listMeta.isExcluded(path, isHeaderMode)) {
            return;
        }
 
        if (node instanceof ObjectNode objectNode) {
            convertJsonObj(results, values, listMeta, path, nodePath, nodeKey, objectNode, isHeaderMode);

        } else if (node instanceof ArrayNode arrayNode) {
            convertJsonArray(results, values, listMeta, path, nodeKey, arrayNode, isHeaderMode); 
        } else {

            // Only add included fields
            if (!listMeta.isIncluded(path, isHeaderMode)) {
                return;
            }

            // Simple value
            Object val;
            // In header mode the column name is the path itself.
            if (isHeaderMode) {
                val = path;
            } else {
                val = extractValue(node);
            }
            
            values.add(val);

            // Recorded so rows of child lists can be prefixed with this value.
            if (listMeta.isRepeatedFirst(path, isHeaderMode)) {
                results.addRepeatedField(listMeta.name(), val);
            }
        }
    }

    /**
     * JSON null stays null and numbers keep their numeric type. Everything else, booleans
     * included, becomes text.
     */
    private Object extractValue(JsonNode node) {
        if (node.isNull()) {
            return null;
        }
        Object val;
        if (node.isNumber()) {
            val = node.numberValue();
        } else {
            val = node.asText();
        }
        return val;
    }

    /**
     * ROWS puts each element on its own row in a list keyed by path. Otherwise elements become
     * numbered column groups in the parent row, always numberOfColumnRepeats of them; extra
     * elements are ignored.
     */
    private void convertJsonArray(CsvConversionResults results, List<Object> parentValues, ListConversionMeta parentListMeta, String path, String nodeKey, ArrayNode arrayNode, boolean isHeaderMode) {
        final ListConversionSchema listSchema = conversionSchema.getListSchema(path);
        
        // Flatten array by appending incrementing suffix to each repeated element.
        Iterator<JsonNode> iter = arrayNode.elements();
        // Element schemas are looked up by the singular key, e.g. "procedures" becomes
        // "procedure".
        nodeKey = depluralize(nodeKey);

        if (listSchema.strategy() == ListConversionStrategy.ROWS) {
            convertArrayAsRows(results, parentListMeta, path, nodeKey, isHeaderMode, iter);
        } else {
            String listPrefix = getListPrefixAndSetIfNull(path);
            int nColGroupRepeat = listSchema.numberOfColumnRepeats();

            // Get the first element of the list. If there is only one element, this is the only column group.
            // If there are more than 1 column group, this is the contents used for the header. Repeat this
            // object for header mode.
            JsonNode nodeForHeader = null;
            if (isHeaderMode) {
                // Header mode needs at least one element. The first element stands in for every
                // column group.
                nodeForHeader = iter.next();
            }
            for (int i=0; i<nColGroupRepeat; i++) {
                // With 3 repeats the groups are suffixed "1", "2", "3". With one repeat there is
                // no suffix.
                String colIndex = nColGroupRepeat > 1 ? Integer.toString(i+1) : "";
                
                if (nodeForHeader != null) {
                    convertNode(results, parentValues, parentListMeta, listPrefix, colIndex, nodeKey, nodeForHeader, true);

                    // Set node for header for list.
                    conversionSchema.headerJsonForLists().put(listPrefix, nodeForHeader);
                } else {
                    // Get elements from the array
                    JsonNode objToConvert;
                    // A data array shorter than the repeat count is padded by converting the saved
                    // header element, which keeps the column count equal to the header's.
                    if (iter.hasNext()) {
                        objToConvert = iter.next();
                    } else {
                        // Repeat the header object
                        objToConvert = conversionSchema.headerJsonForLists().get(listPrefix);
                        if (objToConvert == null) {
                            // Reached when data is converted before headers have been created for
                            // this list.
                            throw new IllegalStateException("Null object for "+listPrefix+" was not determined from the header.");
                        }
                    }
                    convertNode(results, parentValues, parentListMeta, listPrefix, colIndex, nodeKey, objToConvert, isHeaderMode);
                }
            }
        }
    }

    private void convertArrayAsRows(CsvConversionResults results, ListConversionMeta parentListMeta, String path, String nodeKey,
            boolean isHeaderMode, Iterator<JsonNode> arrayIter) { 
        int rowI = 0;
        while (arrayIter.hasNext()) {

            // Clear repeated values as this is being converted new for each *row*
            results.clearRepeatedValues(path);

            List<Object> values = new ArrayList<>();

            String listPrefix = getListPrefixAndSetIfNull(path);

            // Convert values
            convertNode(results, values, conversionSchema.getListMeta(path), listPrefix, "", nodeKey, arrayIter.next(), isHeaderMode);

            // Prefix with grouping id, if any.
            List<Object> repeatedValues = getRepeatedValuesForList(parentListMeta, results, rowI);

            var valuesWithParentVals = new ArrayList<>(repeatedValues);
            valuesWithParentVals.addAll(values);
            
            // Values are now fully processed for this row. Add to rows for list name.
            results.add(path, valuesWithParentVals);
            
            // Header mode produces one row per list. An empty array produces no row.
            if (isHeaderMode) {
                // Only process first node for header.
                break;
            }
            rowI++;
        }
    }

    /**
     * Prefix is computed once and cached on the list meta. Example: list "Claims" gets prefix
     * "Claim" for all later elements.
     */
    private String getListPrefixAndSetIfNull(String listName) {
        final ListConversionMeta listMeta = conversionSchema.getListMeta(listName);
        String listPrefix = listMeta.prefix();

        if (listPrefix == null) {
            // Get a name from the array. Set the prefix so we only do this first time for all elements.
            listPrefix = depluralize(listName);
            listMeta.prefix(listPrefix);
        }
        return listPrefix;
    }

    /**
     * The first row gets every repeated value. Later rows keep only values flagged for all rows
     * and get null elsewhere, so the column count stays the same. Example: [id, amount] with only
     * index 0 flagged gives [id, amount], then [id, null].
     */
    private List<Object> getRepeatedValuesForList(ListConversionMeta parentListMeta, CsvConversionResults results, int iRow) {
        List<Object> repeatedValues = results.getRepeatedValues(parentListMeta.name());
        
        // If this is not the first record, only include values that should be repeated all lines
        if (iRow > 0) {
            int i = 0;
            final List<Object> allRowsRepeatedValues = new ArrayList<>();
            for (Object val : repeatedValues) {
                if (parentListMeta.isRepeatedAllRows(i)) {
                    allRowsRepeatedValues.add(val);
                } else {
                    allRowsRepeatedValues.add(null); // Only repeated for first row.
                }
                i++;
            }

            repeatedValues = allRowsRepeatedValues;
        }
        return repeatedValues;
    }

    private void addNullValues(List<Object> results, int n) {
        for (int i=0; i<n; i++) {
            results.add(null);
        }
    }

    /**
     * A blank path yields just the capitalized key. Example: ("Patient", "lastNameOrOrgName")
     * gives "Patient", the delimiter, then "LastName".
     */
    private String appendToPath(String path, String key) {
        key = adjustKey(path, key);
        if (StringUtils.isNotBlank(path)) {
            path = path + conversionSchema.pathDelimiter();
        } else {
            path = "";
        }
        return path+StringUtils.capitalize(key);
    }

    /**
     * "Person" keys have their own name left out of the path. Renaming applies only when the
     * prefix equals one of these names exactly, ignoring case.
     */
    private String adjustKey(String prefix, String key) {
        if (StringUtils.equalsIgnoreCase(key, "Person")) {
            key = "";
        } else if (StringUtils.equalsIgnoreCase(key, "LastNameOrOrgName")) {
            if (StringUtils.equalsAnyIgnoreCase(prefix, "Subscriber", "OtherSubscriber", "Patient", "CorrectedPatient")) {
                key = "lastName";
            } else if (StringUtils.equalsAnyIgnoreCase(prefix, "Payer", "CorrectedPayer", "CrossoverCarrier", "ServiceFacility", "LineServiceFacility", "SubscriberPayer", "OtherSubscriberPayer")) {
                key = "Name";
            }
        } 

        return key;
    }

    /**
     * "Quantities" becomes "Quantity", "LineQties" becomes "LineQty", and "Claims" becomes
     * "Claim". The uantities rule must run first, or the "s" rule would turn it into "Quantitie".
     * The final "s" check is case-sensitive.
     */
    private String depluralize(String name) {
        // This is somewhat of a hack, should really be automated in the segment meta
        if (StringUtils.endsWithIgnoreCase(name, "uantities")) {
            // Quantity Qualifier & Quantity count
            name = StringUtils.replace(name, "uantities", "uantity");
        }
        
        if (StringUtils.endsWithIgnoreCase(name, "Qties")) {
            // Line Qty Service unit count 
            name = StringUtils.replace(name, "Qties", "Qty");
        } else if (StringUtils.endsWith(name, "s")) {
            // depluralize
            name = StringUtils.left(name, name.length()-1);
        }
        return name;
    }

}
