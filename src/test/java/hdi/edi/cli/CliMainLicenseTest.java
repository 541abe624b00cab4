/*
 * Checks that the command-line entry point refuses to convert without a license: CliMain.main runs
 * with both console streams redirected into buffers and exit suppressed. The test then asserts a
 * non-zero lastExitCode, the license message on the error stream and nothing on standard output.
 */
package hdi.edi.cli;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

class CliMainLicenseTest {

    @Test
    void refusesToConvertWithoutLicense() {
        // Skipped rather than failed where EDI_LICENSE is set, since the test needs the variable
        // absent.
        assumeTrue(System.getenv("EDI_LICENSE") == null, "EDI_LICENSE is set");
        var err = new ByteArrayOutputStream();
        var out = new ByteArrayOutputStream();
        PrintStream origErr = System.err;
        PrintStream origOut = System.out;
        CliMain.isSuppressExitForTesting = true;
        // The finally block restores both streams and the flag even when main throws, so later
        // tests write to the real console.
        try {
            System.setErr(new PrintStream(err, true, StandardCharsets.UTF_8));
            System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
            CliMain.main(new String[]{"claims.edi"});
        } finally {
            System.setErr(origErr);
            System.setOut(origOut);
            CliMain.isSuppressExitForTesting = false;
        }
        assertNotEquals(0, CliMain.lastExitCode);
        assertTrue(err.toString(StandardCharsets.UTF_8).contains(
                "Did not find the license file. Define the environment variable EDI_LICENSE"), err::toString);
        assertEquals("", out.toString(StandardCharsets.UTF_8));
    }
}
