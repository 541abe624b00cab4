package hdi.edi.legacyparser;

import hdi.codeent.PrimaryCodeType;
import hdi.edi.parser.DataType;

import java.util.List;

/**
 * One element (or composite component) of a segment definition; see {@link X12Definitions}.
 */
public record ElementDef(String name, String type, String qualifier, String codeType, List<ElementDef> components) {

    public static ElementDef named(String name) {
        return new ElementDef(name, null, null, null, null);
    }

    /**
     * The keys set in the override replace those of the definition; either may be null.
     */
    public static ElementDef merge(ElementDef def, ElementDef over) {
        if (def == null || over == null) {
            return def == null ? over : def;
        }
        return new ElementDef(over.name != null ? over.name : def.name, over.type != null ? over.type : def.type,
                over.qualifier != null ? over.qualifier : def.qualifier,
                over.codeType != null ? over.codeType : def.codeType,
                over.components != null ? over.components : def.components);
    }

    public ElementDef component(int index) {
        return components != null && index >= 1 && index <= components.size() ? components.get(index - 1) : null;
    }

    public boolean isComposite() {
        return "composite".equalsIgnoreCase(type) || components != null;
    }

    /**
     * The kind of a simple element (composites are handled apart).
     */
    public DataType dataType() {
        if (type == null) {
            return DataType.STR;
        }
        return switch (type.toLowerCase()) {
            case "number" -> DataType.NUMBER;
            case "date" -> DataType.DATE;
            case "time" -> DataType.TIME;
            case "date_time" -> DataType.DATE_TIME;
            case "qualifier" -> DataType.QUALIFIER;
            default -> DataType.STR;
        };
    }

    public PrimaryCodeType primaryCodeType() {
        return codeType == null ? null : PrimaryCodeType.valueOf(codeType);
    }
}
