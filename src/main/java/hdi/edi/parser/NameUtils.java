package hdi.edi.parser;

import org.apache.commons.lang3.StringUtils;

/**
 * Names of segments and elements are lower snake_case ("claim_information").
 */
public final class NameUtils {

    private NameUtils() {
    }

    /**
     * Lower snake_case: camelCase humps, spaces and other non-alphanumerics become single
     * underscores; leading and trailing underscores are dropped. Idempotent; null stays null.
     */
    public static String cleanName(String name) {
        if (name == null) {
            return null;
        }
        String s = name.strip().replaceAll("([a-z0-9])([A-Z])", "$1_$2");
        s = s.replaceAll("[^A-Za-z0-9]+", "_").toLowerCase();
        return StringUtils.strip(s, "_");
    }

    /**
     * A segment's name as it appears in the definitions, cleaned like any name.
     */
    public static String cleanSegmentName(String name) {
        return cleanName(name);
    }

    /**
     * "claim_information" gives "Claim information"; null gives null.
     */
    public static String capitalize(String name) {
        if (name == null) {
            return null;
        }
        return StringUtils.capitalize(name.replace('_', ' '));
    }
}
