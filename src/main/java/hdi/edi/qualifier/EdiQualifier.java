package hdi.edi.qualifier;

import hdi.codeent.CodeEntity;

/**
 * A value of an X12 qualifier or code element: its EDI code and description. Implemented by the
 * qualifier enums, which also provide a static fromEdi(String) returning null for an unknown code.
 */
public interface EdiQualifier {

    String ediValue();

    String desc();

    String name();

    default String shortDesc() {
        return desc();
    }

    default boolean isMedicalCode() {
        return false;
    }

    /**
     * Null unless the qualifier describes a code of its own.
     */
    default CodeEntity toCodeEntity() {
        return null;
    }

    /**
     * "ICD_10_PCS" gives "ICD-10-PCS".
     */
    static String enumNameToNameWithDashes(String enumName) {
        return enumName == null ? null : enumName.replace('_', '-');
    }
}
