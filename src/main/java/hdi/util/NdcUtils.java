package hdi.util;

import org.apache.commons.lang3.StringUtils;

/**
 * National Drug Codes. The 11-digit form is 5-4-2 (labeler, product, package).
 */
public class NdcUtils {

    private NdcUtils() {
    }

    /**
     * The labeler and product part in 5-4 form, e.g. "00002-1433" for "00002143380" or
     * "0002-1433-80". Dashed 4-4-2, 5-3-2 and 5-4-1 codes are padded to 5-4-2 first. Returns null
     * when the code is null or not an NDC.
     */
    public static String productNdcTo54(String code) {
        if (code == null) {
            return null;
        }
        String digits;
        String[] parts = StringUtils.split(code.strip(), '-');
        if (parts.length == 3) {
            digits = StringUtils.leftPad(parts[0], 5, '0') + StringUtils.leftPad(parts[1], 4, '0') + StringUtils.leftPad(parts[2], 2, '0');
        } else if (parts.length == 1) {
            digits = parts[0];
        } else {
            return null;
        }
        if (digits.length() != 11 || !StringUtils.isNumeric(digits)) {
            return null;
        }
        return digits.substring(0, 5) + "-" + digits.substring(5, 9);
    }
}
