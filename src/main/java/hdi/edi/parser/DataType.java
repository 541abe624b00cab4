package hdi.edi.parser;

/**
 * Kind of an element value: STR (text), QUALIFIER (resolved to an EdiQualifier), ELT_SET
 * (composite), DATE, TIME, DATE_TIME and NUMBER (converted values).
 */
public enum DataType {
    STR,
    QUALIFIER,
    ELT_SET,
    DATE,
    TIME,
    DATE_TIME,
    NUMBER
}
