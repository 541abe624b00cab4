package hdi.edi.objmapper.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the X12 elements (snake_case names from the definitions) that set a field or a
 * one-argument method. segType limits the names to one segment type.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface EdiElt {
    String[] value();

    String segType() default "";

    /**
     * The field is never set by the mapper.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    @interface Exclude {
    }
}
