package hdi.edi.legacyparser;

/**
 * Unchecked error in X12 input, with a message built by String.format.
 */
public class EdiParseException extends RuntimeException {

    public EdiParseException(String format, Object... args) {
        super(String.format(format, args));
    }
}
