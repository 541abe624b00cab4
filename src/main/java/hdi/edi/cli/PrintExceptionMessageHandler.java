package hdi.edi.cli;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import picocli.CommandLine;

/**
 * Prints only the message of an exception thrown by the command, not its stack trace, which is
 * logged at debug level.
 */
public class PrintExceptionMessageHandler implements CommandLine.IExecutionExceptionHandler {
    private static final Logger log = LoggerFactory.getLogger(PrintExceptionMessageHandler.class);

    @Override
    public int handleExecutionException(Exception ex, CommandLine commandLine, CommandLine.ParseResult parseResult) {
        log.debug("Conversion failed", ex);
        String message = ex.getMessage() != null ? ex.getMessage() : ex.getClass().getName();
        commandLine.getErr().println(message);
        commandLine.getErr().flush();
        return commandLine.getCommandSpec().exitCodeOnExecutionException();
    }
}
