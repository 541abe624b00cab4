package hdi.model.enumtype;

import hdi.edi.qualifier.EdiQualifier;

import org.apache.commons.lang3.StringUtils;

/**
 * Procedure modifier code sets. Modifiers carry no qualifier in X12; the code set is implied by
 * the procedure.
 */
public enum ModifierType implements EdiQualifier {

    HCPCS_MODIFIER("HCPCS_MOD", "HCPCS Modifier"),
    ;

    private final String ediValue;
    private final String desc;

    /**
     * Matching ignores case. A null or unknown code returns null.
     */
    public static ModifierType fromEdi(final String ediCode) {
        for (final ModifierType v : values()) {
            if (StringUtils.equalsIgnoreCase(ediCode, v.ediValue)) return v;
        }
        return null;
    }

    @Override
    public boolean isMedicalCode() {
        return true;
    }

    @Override
    public String ediValue() {
        return ediValue;
    }

    @Override
    public String desc() {
        return desc;
    }

    ModifierType(final String ediValue, final String desc) {
        this.ediValue = ediValue;
        this.desc = desc;
    }
}
