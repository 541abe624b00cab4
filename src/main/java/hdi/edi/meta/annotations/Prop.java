package hdi.edi.meta.annotations;

import hdi.edi.legacyparser.TransactionType;
import hdi.edi.meta.Release;
import hdi.edi.qualifier.EdiQualifier;
import hdi.model.enumtype.AmountType;
import hdi.model.enumtype.DateType;
import hdi.model.enumtype.ReferenceType;
import hdi.model.enumtype.UnitType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runtime retention is required because MetaMgr reads tran() through reflection. Leaving tran() as
 * UNKNOWN keeps the field for all transaction types.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface Prop {
    /**
     * Transaction type
     */
    TransactionType tran() default TransactionType.UNKNOWN;

    /**
     * Translation (value translation) for code fields (ids of the fields are in the name)
     */
    String trans() default "";

    /**
     * Field description
     */
    String desc() default "";

    /**
     * X12 EDI segment and element in x12 convention. E.g.: BHT06
     */
    String edi() default "";

    String loop() default "";

    // Defaults to the EdiQualifier type itself rather than a subtype.
    Class<? extends EdiQualifier> q() default EdiQualifier.class;

    DateType dateType() default DateType.NONE;

    AmountType amtType() default AmountType.NONE;

    ReferenceType refType() default ReferenceType.NONE;

    UnitType unitType() default UnitType.NONE;

    Release rel() default Release.NONE;

    boolean isDerived() default false;

}
