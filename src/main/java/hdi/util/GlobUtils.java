package hdi.util;

import java.util.Arrays;
import java.util.Collection;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.lang3.StringUtils;

/**
 * Wildcard matching ("*" any text, "?" one character) of a whole name, ignoring case.
 */
public class GlobUtils {

    private GlobUtils() {
    }

    /**
     * A null name matches nothing.
     */
    public static boolean matchesOneOfPatterns(String name, Collection<String> patterns) {
        if (name == null || patterns == null) {
            return false;
        }
        for (String pattern : patterns) {
            if (pattern != null && FilenameUtils.wildcardMatch(name, pattern.strip(), IOCase.INSENSITIVE)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Patterns are comma-separated, e.g. "*837*.edi, *837*.txt". A blank pattern string matches
     * every name.
     */
    public static boolean matchesOneOfPatterns(String name, String commaSeparatedPatterns) {
        if (name == null) {
            return false;
        }
        if (StringUtils.isBlank(commaSeparatedPatterns)) {
            return true;
        }
        return matchesOneOfPatterns(name, Arrays.asList(StringUtils.split(commaSeparatedPatterns, ',')));
    }
}
