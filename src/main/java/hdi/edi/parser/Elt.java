package hdi.edi.parser;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import hdi.codeent.CodeEntity;
import hdi.codeent.PrimaryCodeType;
import hdi.edi.qualifier.EdiQualifier;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * One element of a segment, or one component of a composite. valAsStr() is the raw text, val()
 * the converted value: String, BigDecimal, LocalDate, LocalTime, LocalDateTime, the resolved
 * EdiQualifier, or (for a composite) the raw text, whose components are in eltSet().
 */
@Getter
@Setter
@Accessors(fluent = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Elt {
    private String name;
    private DataType dataType;
    /**
     * X12 position: element number in the segment, component number in a composite.
     */
    private int position;
    @Getter(lombok.AccessLevel.NONE)
    private String value;
    @JsonIgnore
    private Object val;
    private EdiQualifier qualifier;
    private EltSet eltSet;
    private PrimaryCodeType codeType;
    @JsonIgnore
    private CodeEntity codeEntity;
    @JsonIgnore
    private boolean isFixedWidth;

    public String valAsStr() {
        return value;
    }

    @Override
    public String toString() {
        return name + "=" + (eltSet != null ? eltSet : value);
    }
}
