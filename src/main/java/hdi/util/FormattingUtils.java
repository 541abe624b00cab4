package hdi.util;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class FormattingUtils {

    public static final String CATEGORIES_PATH_SEPARATOR = " > ";

    private FormattingUtils() {
    }

    /**
     * Joins the parts with the separator; a blank part is left out together with the separator.
     */
    public static String concat(String a, String b, String separator) {
        if (StringUtils.isBlank(a)) {
            return StringUtils.isBlank(b) ? a : b;
        }
        if (StringUtils.isBlank(b)) {
            return a;
        }
        return a + separator + b;
    }

    /**
     * Category levels from the top down, e.g. "Drugs > Antibiotics". Null levels are skipped.
     */
    public static String formatCategoriesPath(List<String> levels) {
        if (levels == null) {
            return null;
        }
        return levels.stream().filter(Objects::nonNull).collect(Collectors.joining(CATEGORIES_PATH_SEPARATOR));
    }
}
