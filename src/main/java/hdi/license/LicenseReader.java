package hdi.license;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads the license file named by the environment variable EDI_LICENSE. The file is a properties
 * file with the keys "licensee" and "expirationDate" (yyyy-MM-dd).
 */
public class LicenseReader {

    public static final String LICENSE_ENV_VAR = "EDI_LICENSE";

    /**
     * Returns null when the variable is unset or blank or the file does not exist. A file that
     * exists but cannot be read or lacks a valid expiration date throws LicenseException.
     */
    public LicenseInfo readLicense() {
        String location = System.getenv(LICENSE_ENV_VAR);
        if (StringUtils.isBlank(location)) {
            return null;
        }
        File file = new File(location.strip());
        if (!file.isFile()) {
            return null;
        }
        Properties props = new Properties();
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            props.load(reader);
        } catch (IOException | IllegalArgumentException e) {
            throw new LicenseException("Could not read the license file %s: %s", file.getAbsolutePath(), e.getMessage());
        }
        String expirationDate = StringUtils.strip(props.getProperty("expirationDate"));
        try {
            if (expirationDate != null) {
                return new LicenseInfo(StringUtils.strip(props.getProperty("licensee")), LocalDate.parse(expirationDate));
            }
        } catch (DateTimeParseException e) {
            // reported below
        }
        throw new LicenseException("The license file %s has no valid expirationDate (yyyy-MM-dd): %s",
                file.getAbsolutePath(), expirationDate);
    }
}
