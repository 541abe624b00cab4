/*
 * Maps date qualifier codes to enum constants, each with a code and a description. fromEdi does a
 * case-insensitive, whole-string match over values() and returns null when nothing matches. NONE
 * uses code 99999.
 */
package hdi.model.enumtype;

import hdi.edi.qualifier.EdiQualifier;

import org.apache.commons.lang3.StringUtils;

public enum DateType implements EdiQualifier {

    /**
     * Codes are kept as strings with their leading zeros. For example, DISCHARGE is "096", so an
     * input of "96" matches nothing.
     */
    SERVICE("472", "Service"),
    STATEMENT("434", "Statement"),
    ADMISSION("435", "Admission"),
    DISCHARGE("096", "Discharge"),
    RECEIVED("050", "Received"),
    ACUTE_MANIFESTATION("453", "Acute Manifestation"),
    INITIAL_TREATMENT("454", "Initial Treatment"),
    LAST_X_RAY("455", "Last X-Ray"),
    SERVICE_PERIOD_START("150","Service Period Start"),
    SERVICE_PERIOD_END("151","Service Period End"),
    ONSET_OF_CURRENT_ILLNESS("431", "Onset of Current Symptoms Date"),
    LAST_SEEN("304", "Last Seen Date"),
    ACCIDENT("439", "Accident Date"),
    LAST_MENSTRUAL_PERIOD("484", "Last Menstrual Period Date"),
    PRESCRIPTION("471", "Prescription Date"),
    /**
     * The start-end pair code 314 is a separate constant from the single-ended codes 360 and 361.
     * Looking up one never yields the others.
     */
    DISABILITY_FROM_TO("314", "Disability Period Start-End"),
    DISABILITY_FROM("360", "Disability Period Start"),
    DISABILITY_TO("361", "Disability Period End"),

    NONE("99999", "None"),

    ;


    //region Fields

    private final String ediValue;
    private final String desc;

    //endregion

    //region Static Methods

    public static DateType fromEdi(final String ediCode) {
        for (final DateType v : values()) {
            // The comparison is null-safe. Ignoring case has no effect on these all-digit codes.
            if(StringUtils.equalsIgnoreCase(ediCode, v.ediValue)) return v;
        }
        // Callers get null for any code not listed here.
        return null;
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
    DateType(final String ediValue, final String desc) {
        this.ediValue = ediValue;
        this.desc = desc;
    }
    //endregion
}
