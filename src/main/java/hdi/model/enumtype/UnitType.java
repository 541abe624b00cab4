/*
 * Maps unit-of-measure qualifier codes to enum constants holding a code and a display label.
 * fromEdi does a case-insensitive, whole-string match and returns null when no code matches.
 * unitLabel turns a unit and a quantity into a label through WordStringUtils.singularize.
 */
package hdi.model.enumtype;

import hdi.edi.qualifier.EdiQualifier;
import hdi.util.WordStringUtils;

import org.apache.commons.lang3.StringUtils;

public enum UnitType implements EdiQualifier {

    DAYS("DA", "Days"),
    /**
     * Labels are stored as given. Some are plural ("Months", "Units") and some singular ("Pound",
     * "Gram"), and each is passed to singularize unchanged.
     */
    MONTH("MO", "Months"),
    UNIT("UN", "Units"),
    MINUTES("MJ", "Minutes"),
    POUND("LB", "Pound"),
    MILES("DH", "Miles"),
    INTERNATIONAL_UNIT("F2", "International Unit"),
    GRAM("GR", "Gram"),
    MILLIGRAM("ME","Milligram"),
    MILLILITER("ML", "Milliliter"),
    NONE("99999", "None")
    ;


    //region Fields

    private final String ediValue;
    private final String desc;

    //endregion

    //region Static Methods

    public static UnitType fromEdi(final String ediCode) {
        for (final UnitType v : values()) {
            if (StringUtils.equalsIgnoreCase(ediCode, v.ediValue)) return v;
        }
        return null;
    }

    /**
     * A null unitType falls back to UNIT's label "Units". The chosen label and the quantity are
     * passed to singularize as they are, so quantity may be any Number, including null.
     */
    public static String unitLabel(UnitType unitType, Number quantity) {
        String labelS = UNIT.desc();
        if (unitType != null) {
            labelS = unitType.desc();
        }
        // The result depends entirely on WordStringUtils.singularize.
        return WordStringUtils.singularize(labelS, quantity);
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

    //endregion


    //region Constructors
    UnitType(final String ediValue, final String desc) {
        this.ediValue = ediValue;
        this.desc = desc;
    }
    //endregion
}
