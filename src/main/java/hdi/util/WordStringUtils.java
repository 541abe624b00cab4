package hdi.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class WordStringUtils {

    private WordStringUtils() {
    }

    /**
     * "Y" gives "Yes" and "N" gives "No", ignoring case; other values are returned unchanged.
     */
    public static String decodeYN(String value) {
        if ("Y".equalsIgnoreCase(value)) {
            return "Yes";
        }
        if ("N".equalsIgnoreCase(value)) {
            return "No";
        }
        return value;
    }

    /**
     * A mutable list that keeps null values.
     */
    public static List<String> createList(String... values) {
        return new ArrayList<>(Arrays.asList(values));
    }

    /**
     * Drops the plural "s" when the quantity is exactly 1, e.g. "Units" gives "Unit".
     */
    public static String singularize(String label, Number quantity) {
        if (label == null || quantity == null) {
            return label;
        }
        boolean isOne = new BigDecimal(quantity.toString()).compareTo(BigDecimal.ONE) == 0;
        if (isOne && StringUtils.endsWithIgnoreCase(label, "s")) {
            return label.substring(0, label.length() - 1);
        }
        return label;
    }
}
