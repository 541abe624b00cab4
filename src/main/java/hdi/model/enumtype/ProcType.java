/*
 * Maps procedure code qualifiers to enum constants carrying the code, a short description and a
 * long description. fromEdi does a case-insensitive, whole-string match and returns null for
 * anything unlisted; there is no NONE constant to fall back on. Every constant reports itself as a
 * medical code.
 */
package hdi.model.enumtype;

import hdi.edi.qualifier.EdiQualifier;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public enum ProcType implements EdiQualifier {

    HCPCS("HC", "HCPCS Procedure", "Health Care Financing Administration Common Procedural Coding System"),
    HCPCS_PRINCIPAL("BP", "HCPCS Principal Procedure", "Health Care Financing Administration Common Procedural Coding System Principal Procedure"),
    CPT("CPT", "CPT Procedure", "AMA's CPT codes"),
    /**
     * The long descriptions of this and several other constants contain embedded newline
     * characters. Anything that prints longDesc() will therefore span several lines.
     */
    ICD_10_PCS_PRINCIPAL("BBR", "ICD-10-PCS Principal Procedure", "International Classification of Diseases Clinical\nModification (ICD-10-PCS) Principal Procedure\nCodes"),
    ICD_10_PCS("BBQ", "ICD-10-PCS Procedure", "International Classification of Diseases Clinical\nModification (ICD-10-PCS) Other Procedure Codes"),
    ER("ER", "Jurisdiction Specific Procedure", "Jurisdiction Specific Procedure and Supply Codes"),
    HIEC("IV", "Home Infusion Product/Service", "Home Infusion EDI Coalition (HIEC) Product/Service Code"),
    /**
     * ABC_PRINCIPAL and ABC have identical short and long descriptions. Only ediValue ("CAH" or
     * "WK") tells them apart.
     */
    ABC_PRINCIPAL("CAH", "Advanced Billing Concepts Procedure", "Advanced Billing Concepts (ABC) Codes"),
    ABC("WK", "Advanced Billing Concepts Procedure", "Advanced Billing Concepts (ABC) Codes"),
    ICD_9_PCS_PRINCIPAL("BR", "ICD-9-PCS Principal Procedure", "ICD-9-PCS Principal Procedure"),
    ICD_9_PCS("BQ", "ICD-9-PCS Procedure", "ICD-9-PCS Other Procedure"),
    HIPPS("HP", "Skilled Nursing Facility Rate Code", "Health Insurance Prospective Payment System\n(HIPPS) Skilled Nursing Facility Rate Code"),
    ADA("AD", "American Dental Association Procedure", "American Dental Association Codes"),
    /**
     * HCPCS_ADD ("BO") repeats both descriptions of HCPCS_PRINCIPAL ("BP"), so desc() cannot tell
     * these two apart.
     */
    HCPCS_ADD("BO", "HCPCS Principal Procedure", "Health Care Financing Administration Common Procedural Coding System Principal Procedure");
    
    private final String ediValue;
    private final String desc;
    private final String longDesc;

    public static ProcType fromEdi(final String ediCode) {
        for (final ProcType v : values()) {
            // Ignoring case means "cpt" resolves to CPT. A null input matches nothing.
            if(StringUtils.equalsIgnoreCase(ediCode, v.ediValue)) return v;
        }
        return null;
    }
    
    /**
     * Returns true regardless of which constant it is called on.
     */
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

    /**
     * longDesc is not overridden from EdiQualifier, so it is only reachable through the concrete
     * ProcType type.
     */
    public String longDesc() {
        return longDesc;
    }

    ProcType(final String ediValue, final String desc, final String longDesc) {
        this.ediValue = ediValue;
        this.desc = desc;
        this.longDesc = longDesc;
    }
}
