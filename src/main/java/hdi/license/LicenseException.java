package hdi.license;

/**
 * A missing, expired or unreadable license. The message is built by String.format.
 */
public class LicenseException extends RuntimeException {

    public LicenseException(String format, Object... args) {
        super(String.format(format, args));
    }
}
