package hdi.edi.csv;

/**
 * ROWS writes each array element as a row of its own list. COLUMNS writes the elements as numbered
 * column groups in the parent row.
 */
public enum ListConversionStrategy {
    ROWS,
    COLUMNS
}
