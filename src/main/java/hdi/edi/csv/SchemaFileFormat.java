package hdi.edi.csv;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * Format of a schema file, told by its extension: ".json" is JSON, anything else YAML.
 */
public enum SchemaFileFormat {
    YAML,
    JSON;

    public static SchemaFileFormat fromFileName(String fileName) {
        return StringUtils.endsWithIgnoreCase(fileName, ".json") ? JSON : YAML;
    }

    public JsonFactory jsonFactory() {
        return this == JSON ? new JsonFactory() : new YAMLFactory();
    }
}
