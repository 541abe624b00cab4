/*
 * Describes the UB-04 / NUBC code categories. Each constant holds one or more EDI qualifiers,
 * descriptions, a file name fragment and a linked PrimaryCodeType. fromEdi splits a constant's
 * comma-separated qualifier list and matches any entry ignoring case. fromFile picks a category by
 * finding a fragment in the lowercased file name and throws GeneralException if none fits.
 * normalize trims zero padding, but only for facility type codes.
 */
package hdi.model.enumtype;

import hdi.GeneralException;
import hdi.codeent.PrimaryCodeType;
import hdi.edi.qualifier.EdiQualifier;

import java.io.File;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum UbCodeType implements EdiQualifier {

    /**
     * Declaration order matters for fromFileName. A name like "occurrence_span_codes" contains
     * both "_span" and "occurrence", so OCCURRENCE_SPAN must come first or the file would be read
     * as OCCURRENCE.
     */
    OCCURRENCE_SPAN("BI", "Occurrence Span", Constants.UB_LONG_DESC, "_span", PrimaryCodeType.UB04_OCCURRENCE_SPAN_CODE),
    OCCURRENCE("BH", "Occurrence", Constants.UB_LONG_DESC, "occurrence", PrimaryCodeType.UB04_OCCURRENCE_CODE),
    CONDITION("BG", "Condition Code", Constants.UB_LONG_DESC, "condition", PrimaryCodeType.UB04_CONDITION_CODE),
    VALUE("BE", "Value Code", Constants.UB_LONG_DESC, "value", PrimaryCodeType.UB04_VALUE_CODE),
    /**
     * DRG has no file name fragment, so fromFile can never return it.
     */
    DRG("DR", "Diagnosis-related group", "Diagnosis-related group", null, PrimaryCodeType.DRG),
    /**
     * Two qualifiers share this constant: fromEdi returns REVENUE_CODE for both "RC" and "NU",
     * while ediValue() returns the raw "RC,NU".
     */
    REVENUE_CODE("RC,NU", "Revenue Code", Constants.UB_LONG_DESC, "revenue", PrimaryCodeType.UB04_REVENUE_CODE),
    TYPE_OF_BILL("TOB", "Type of Bill", Constants.UB_LONG_DESC, "of_bill", PrimaryCodeType.UB04_TYPE_OF_BILL),
    FREQUENCY_CODE("FQ", "Frequency Code", Constants.UB_LONG_DESC, "frequency", PrimaryCodeType.FREQUENCY_CODE),
    FACILITY_TYPE("FT", "Facility Type", Constants.UB_LONG_DESC, "facility_codes", PrimaryCodeType.FACILITY_TYPE),
    ;


    //region Fields

    private static final Logger log = LoggerFactory.getLogger(UbCodeType.class);

    private final String ediValue;
    private final String desc;
    private final String longDesc;
    private final String fileNameFragment;
    private final PrimaryCodeType primaryCodeType;

    //endregion

    //region Static Methods

    @SuppressWarnings("SameParameterValue")
    public static UbCodeType fromEdi(final String ediCode) {
        for (final UbCodeType v : values()) {
            // Splitting "RC,NU" gives ["RC", "NU"]. A single code such as "BI" gives a one-element
            // array.
            final String[] ediValues = StringUtils.split(v.ediValue, ",");
            for (final String ediValue : ediValues) {
                if (StringUtils.equalsIgnoreCase(ediCode, ediValue)) return v;
            }
        }
        return null;
    }

    @Override
    public boolean isMedicalCode() {
        return true;
    }

    public static UbCodeType fromFile(final @NotNull File file) {
        return fromFileName(file.getName());
    }

    private static UbCodeType fromFileName(String fileName) {
        // Locale.ROOT keeps lowercasing independent of the default locale. All fragments are
        // lowercase, so upper-case letters in the file name still match.
        fileName = fileName.toLowerCase(Locale.ROOT);
        for (final UbCodeType v : values()) {
            if (v.fileNameFragment != null) {
                if (fileName.contains(v.fileNameFragment)) return v;
            }
        }
        // Only the name is checked, not the path. The lowercased name appears in the message.
        throw new GeneralException("Can't determine UB type from file %s", fileName);
    }

    public String normalize(final String code) {
        // FACILITY_TYPE codes are cut to at most two characters. All other types, and null, come
        // back unchanged.
        if (this == FACILITY_TYPE) {
            return normalizeUbCode(code, 2);
        }
        return code;
    }

    // Strips leading zero padding from codes longer than maxLength, for example: 002 --> 02
    public static String normalizeUbCode(String code, int maxLength) {
        // Only the first character is checked for '0'; the last maxLength characters are then
        // kept. For example, "0312" with maxLength 2 becomes "12", and "12" is left as is. A null
        // code throws, because length() is called directly.
        if (code.length() > maxLength && code.startsWith("0")) {
            code = StringUtils.right(code, maxLength);
        }
        return code;
    }

    //endregion

    //region Getters/Setters
    @Override
    public String ediValue() {
        return ediValue;
    }

    @Override
    public String desc() {
        return desc;
    }

    public String longDesc() {
        return longDesc;
    }

    public String fileNameFragment() {
        return fileNameFragment;
    }

    public PrimaryCodeType primaryCodeType() {
        return primaryCodeType;
    }

    //endregion


    //region Constructors
    UbCodeType(final String ediValue, final String desc, final String longDesc, final String fileNameFragment, final PrimaryCodeType primaryCodeType) {
        this.ediValue = ediValue;
        this.desc = desc;
        this.longDesc = longDesc;
        this.fileNameFragment = fileNameFragment;
        this.primaryCodeType = primaryCodeType;
    }

    //endregion

    //region Nested Type: Constants
    static final class Constants {
        final static String UB_LONG_DESC = "National Uniform Billing Committee (NUBC) Codes";
    }
    //endregion
}
