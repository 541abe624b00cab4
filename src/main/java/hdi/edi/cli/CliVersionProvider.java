package hdi.edi.cli;

import picocli.CommandLine;

/**
 * Takes the version from the Implementation-Version entry of the jar manifest.
 */
public class CliVersionProvider implements CommandLine.IVersionProvider {

    @Override
    public String[] getVersion() {
        String version = CliMain.class.getPackage().getImplementationVersion();
        if (version == null) {
            // not running from the packaged jar, e.g. from compiled classes in tests
            version = "(development build)";
        }
        return new String[]{"ediconvert " + version};
    }
}
