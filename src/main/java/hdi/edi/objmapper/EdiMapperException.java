package hdi.edi.objmapper;

/**
 * A mapping from EDI elements to an object failed. The message is a String.format pattern.
 */
public class EdiMapperException extends RuntimeException {
    public EdiMapperException(String format, Object... args) {
        super(String.format(format, args));
    }
}
