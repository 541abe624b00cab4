/*
 * Describes how one named EDI element is written into an entity class, through either a field or a
 * setter held as a single AccessibleObject. The element name and class are fixed at construction.
 * The segment type, target and not-found flag are filled in later through chained setters that
 * return this. canBePopulated tells whether a target exists, and accessibleObjectType gives the
 * value type that target accepts.
 */
package hdi.edi.objmapper;

import hdi.edi.legacyparser.SegmentType;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class MappingDescriptor {
    private final String eltName;
    private final Class<?> entityClass;

    private SegmentType segType;

    private AccessibleObject accessibleObject;

    private boolean isSetterNotFound;

    public Method setter() {
        // Null when the target is unset or is a field.
        if (accessibleObject instanceof Method method) {
            return method;
        }

        return null;
    }

    public Field field() {
        if (accessibleObject instanceof Field field) {
            return field;
        }

        return null;
    }

    /**
     * Gives the field type for a field target, the first parameter type for a setter, and null
     * when nothing is set; a method without parameters raises EdiMapperException.
     */
    public Class<?> accessibleObjectType() {
        Field fld = field();
        if (fld != null) {
            return fld.getType();
        }

        Method setter = setter();
        if (setter != null) {
            Class<?>[] paramTypes = setter.getParameterTypes();
            if (paramTypes.length < 1) {
                throw new EdiMapperException("Method %s is not setter", setter);
            }

            return paramTypes[0];
        }

        return null;
    }

    public String accessibleObjectName() {
        if (accessibleObject instanceof Method method) {
            return method.getName();
        } else if (accessibleObject instanceof Field field) {
            return field.getName();
        }
        return null;
    }

    public String className() {
        return entityClass.getName();
    }

    /**
     * True as soon as any field or method is set, whatever isSetterNotFound holds.
     */
    public boolean canBePopulated() {
        return accessibleObject != null;
    }

    /**
     * Prints null for the target name and segment type when they were never set.
     */
    public String toSummaryString() {
        return "element '" + eltName + "' mapped to field: '" + accessibleObjectName() + "' of '"
                + className() + "'. Segment type: " + segType;
    }

    public String eltName() {
        return eltName;
    }

    public Class<?> entityClass() {
        return entityClass;
    }

    public SegmentType segType() {
        return segType;
    }

    public AccessibleObject accessibleObject() {
        return accessibleObject;
    }

    public boolean isSetterNotFound() {
        return isSetterNotFound;
    }

    public MappingDescriptor(final String eltName, final Class<?> entityClass) {
        this.eltName = eltName;
        this.entityClass = entityClass;
    }

    @Override
    public String toString() {
        // Leaves out the target and entity class, which toSummaryString shows.
        return "MappingDescriptor(eltName=" + eltName() + ", segType=" + segType() + ", isSetterNotFound="
                + isSetterNotFound() + ")";
    }

    public MappingDescriptor segType(SegmentType segType) {
        this.segType = segType;
        return this;
    }

    public MappingDescriptor accessibleObject(AccessibleObject accessibleObject) {
        this.accessibleObject = accessibleObject;
        return this;
    }

    public MappingDescriptor isSetterNotFound(boolean isSetterNotFound) {
        this.isSetterNotFound = isSetterNotFound;
        return this;
    }
}
