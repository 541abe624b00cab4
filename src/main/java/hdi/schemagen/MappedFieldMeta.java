/*
 * Records one field mapped from a JSON tree: its name, key, parent path, JSON node type and the
 * name of its list conversion. Lombok generates fluent accessors, equals, hashCode and toString.
 */
package hdi.schemagen;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeType;

import hdi.edi.csv.ConversionSchema;
import hdi.edi.csv.ListConversionMeta;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(fluent=true)
public class MappedFieldMeta {

    /**
     * listMeta and node are dereferenced at once, so both must be non-null; only their name and
     * node type are kept.
     */
    public MappedFieldMeta(ConversionSchema conversionSchema, ListConversionMeta listMeta, String parentPath,
                           String nodeKey, String name, JsonNode node) {

        this.name = name;
        this.keyName = nodeKey;
        this.parentPath = parentPath;

        this.listName = listMeta.name();
        this.type = node.getNodeType();
    }

    private String name;
    private String keyName;
    private JsonNodeType type;
    private String listName;
    private String parentPath;
}
