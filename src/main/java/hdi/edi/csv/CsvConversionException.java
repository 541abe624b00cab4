/*
 * Unchecked error for CSV conversion whose message String.format builds from a format and
 * arguments.
 */
package hdi.edi.csv;

public class CsvConversionException extends RuntimeException {

    public CsvConversionException(String format, Object... args) {
        super(String.format(format, args));
    }
}
