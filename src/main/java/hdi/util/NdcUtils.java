package hdi.util;

import org.apache.commons.lang3.StringUtils;

/**
 * National Drug Codes. X12 carries the 11-digit form 5-4-2 (labeler, product, package).
 */
public class NdcUtils {

    private NdcUtils() {
    }

    /**
     * The labeler and product part in 5-4 form, e.g. "00002-1433" for "00002143380". Returns null
     * when the code is null or not an 11-digit NDC.
     */
    public static String productNdcTo54(String code) {
        if (code == null || code.length() != 11 || !StringUtils.isNumeric(code)) {
            return null;
        }
        return code.substring(0, 5) + "-" + code.substring(5, 9);
    }
}
