package hdi;

/**
 * Unchecked error with a message built by String.format.
 */
public class GeneralException extends RuntimeException {

    public GeneralException(String format, Object... args) {
        super(String.format(format, args));
    }
}
