package hdi.edi.cli;

/**
 * A user-facing error; PrintExceptionMessageHandler prints only its message.
 */
public class CliException extends RuntimeException {

    public CliException(String format, Object... args) {
        super(String.format(format, args));
    }
}
