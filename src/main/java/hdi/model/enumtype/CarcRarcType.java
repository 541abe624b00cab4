package hdi.model.enumtype;

import hdi.edi.qualifier.EdiQualifier;

import org.apache.commons.lang3.StringUtils;

/**
 * Adjustment reason (CARC) and remittance remark (RARC) code sets. "HE" is the LQ01 qualifier of
 * remark codes; CAS reason codes carry no qualifier of their own.
 */
public enum CarcRarcType implements EdiQualifier {

    CARC("CARC", "Claim Adjustment Reason Code"),
    RARC("HE", "Remittance Advice Remark Code"),
    ;

    private final String ediValue;
    private final String desc;

    /**
     * Matching ignores case. A null or unknown code returns null.
     */
    public static CarcRarcType fromEdi(final String ediCode) {
        for (final CarcRarcType v : values()) {
            if (StringUtils.equalsIgnoreCase(ediCode, v.ediValue)) return v;
        }
        return null;
    }

    @Override
    public String ediValue() {
        return ediValue;
    }

    @Override
    public String desc() {
        return desc;
    }

    CarcRarcType(final String ediValue, final String desc) {
        this.ediValue = ediValue;
        this.desc = desc;
    }
}
