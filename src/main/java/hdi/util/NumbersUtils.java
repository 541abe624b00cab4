package hdi.util;

import java.math.BigDecimal;

public class NumbersUtils {

    private NumbersUtils() {
    }

    /**
     * Drops zeros after the decimal point only: 10.00 gives 10, 1.50 gives 1.5, and 100 stays 100
     * (never 1E+2). Null stays null.
     */
    public static BigDecimal removeTrailingZerosUpToDecimal(BigDecimal value) {
        if (value == null) {
            return null;
        }
        BigDecimal stripped = value.stripTrailingZeros();
        if (stripped.scale() < 0) {
            stripped = stripped.setScale(0);
        }
        return stripped;
    }
}
