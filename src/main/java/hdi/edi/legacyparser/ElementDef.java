package hdi.edi.legacyparser;

import hdi.codeent.PrimaryCodeType;
import hdi.edi.parser.DataType;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * One element (or composite component) of a segment definition; see {@link X12Definitions}.
 */
public record ElementDef(String name, String type, String qualifier, String codeType, List<ElementDef> components,
                         Boolean repeats) {

    public static ElementDef named(String name) {
        return new ElementDef(name, null, null, null, null, null);
    }

    /**
     * The keys set in the override replace those of this definition.
     */
    public ElementDef merge(ElementDef over) {
        if (over == null) {
            return this;
        }
        return new ElementDef(over.name != null ? over.name : name, over.type != null ? over.type : type,
                over.qualifier != null ? over.qualifier : qualifier, over.codeType != null ? over.codeType : codeType,
                over.components != null ? over.components : components, over.repeats != null ? over.repeats : repeats);
    }

    public ElementDef component(int index) {
        return components != null && index >= 1 && index <= components.size() ? components.get(index - 1) : null;
    }

    public boolean isComposite() {
        return "composite".equalsIgnoreCase(type) || components != null;
    }

    public boolean isRepeating() {
        return Boolean.TRUE.equals(repeats);
    }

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
            case "composite" -> DataType.ELT_SET;
            default -> DataType.STR;
        };
    }

    public PrimaryCodeType primaryCodeType() {
        if (StringUtils.isBlank(codeType)) {
            return null;
        }
        try {
            return PrimaryCodeType.valueOf(codeType.strip());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
