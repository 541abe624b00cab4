package hdi.edi.objmapper;

import hdi.edi.legacyparser.SegmentType;
import hdi.edi.objmapper.annotations.EdiElt;
import hdi.edi.parser.DataType;
import hdi.edi.parser.EdiSeg;
import hdi.edi.parser.Elt;
import hdi.edi.qualifier.EdiQualifier;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

/**
 * Sets the members of an object from the elements of a segment, by element name. For each element
 * the member is, in this order: a method annotated with @EdiElt naming the element, a field
 * annotated with @EdiElt naming it, or an unannotated field whose name equals the element name
 * without underscores (ignoring case). Names compare ignoring case; an @EdiElt with a segType
 * applies only to that segment type; @EdiElt.Exclude fields are never set. A field that has a
 * one-argument method of its own name and type is set through that method. Elements without a
 * member are skipped. A composite goes into a nested object when the target has a member of its
 * name, else its components are mapped onto the target itself.
 */
public class EdiObjectMapper<T> {

    /**
     * Class -> "element name|segment type" -> descriptor; the descriptor of a name without a member
     * is cached too (it cannot be populated).
     */
    private static final Map<Class<?>, Map<String, MappingDescriptor>> descriptorCache = new ConcurrentHashMap<>();

    public void populate(T target, EdiSeg seg) {
        populate(target, seg.eltSet().elts(), seg.type());
    }

    /**
     * Maps the given elements (of a segment of segType, which may be null) onto the target.
     */
    public void populate(T target, List<Elt> elts, SegmentType segType) {
        populateObject(target, elts, segType);
    }

    private static void populateObject(Object target, List<Elt> elts, SegmentType segType) {
        for (Elt elt : elts) {
            populateElt(target, elt, segType);
        }
    }

    private static void populateElt(Object target, Elt elt, SegmentType segType) {
        MappingDescriptor desc = descriptor(target.getClass(), elt.name(), segType);
        if (!desc.canBePopulated()) {
            if (elt.dataType() == DataType.ELT_SET) {
                populateObject(target, elt.eltSet().elts(), segType);
            }
            return;
        }

        Class<?> type = desc.accessibleObjectType();
        if (List.class.isAssignableFrom(type)) {
            Class<?> itemType = listItemType(desc);
            Object val = convert(elt, itemType, segType, desc);
            if (val != null) {
                appendToList(target, desc, val);
            }
            return;
        }

        Object val = convert(elt, type, segType, desc);
        if (val != null) {
            set(target, desc, val);
        }
    }

    /**
     * Converts an element's value to the member type. The parser has already typed numbers, dates,
     * times and qualifiers; text is converted only to String, BigDecimal and Integer, and a date
     * to or from a date-time. Null for a qualifier code the member's enum does not know.
     */
    private static Object convert(Elt elt, Class<?> type, SegmentType segType, MappingDescriptor desc) {
        Object val = elt.val();
        String str = elt.valAsStr();
        try {
            if (elt.dataType() == DataType.ELT_SET && isNestedObjectType(type)) {
                Object nested = newInstance(type);
                populateObject(nested, elt.eltSet().elts(), segType);
                return nested;
            }
            if (type.isInstance(val)) {
                return val;
            }
            if (StringUtils.isBlank(str)) {
                return null;
            }
            str = str.strip();
            if (type == String.class) {
                return str;
            } else if (type == BigDecimal.class) {
                return new BigDecimal(str);
            } else if (type == Integer.class) {
                return new BigDecimal(str).intValueExact();
            } else if (type == LocalDate.class && val instanceof LocalDateTime dateTime) {
                return dateTime.toLocalDate();
            } else if (type == LocalDateTime.class && val instanceof LocalDate date) {
                return date.atStartOfDay();
            } else if (EdiQualifier.class.isAssignableFrom(type)) {
                return null;
            }
        } catch (RuntimeException e) {
            if (e instanceof EdiMapperException) {
                throw e;
            }
            throw new EdiMapperException("Can't convert value '%s' of %s: %s", str, desc.toSummaryString(), e.getMessage());
        }
        throw new EdiMapperException("Can't convert value '%s' to %s of %s", str, type.getName(),
                desc.toSummaryString());
    }

    private static boolean isNestedObjectType(Class<?> type) {
        return !type.isPrimitive() && !type.isEnum() && !type.isInterface() && !type.getName().startsWith("java.");
    }

    private static Object newInstance(Class<?> type) {
        try {
            Constructor<?> ctor = type.getDeclaredConstructor();
            ctor.setAccessible(true);
            return ctor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new EdiMapperException("Can't create %s: %s", type.getName(), e.toString());
        }
    }

    private static Class<?> listItemType(MappingDescriptor desc) {
        if (desc.field().getGenericType() instanceof ParameterizedType pt
                && pt.getActualTypeArguments()[0] instanceof Class<?> cls) {
            return cls;
        }
        return String.class;
    }

    @SuppressWarnings("unchecked")
    private static void appendToList(Object target, MappingDescriptor desc, Object val) {
        Field field = desc.field();
        try {
            List<Object> list = (List<Object>) field.get(target);
            if (list == null) {
                list = new ArrayList<>();
                field.set(target, list);
            }
            list.add(val);
        } catch (IllegalAccessException e) {
            throw new EdiMapperException("Can't set %s: %s", desc.toSummaryString(), e.toString());
        }
    }

    private static void set(Object target, MappingDescriptor desc, Object val) {
        try {
            if (desc.setter() != null) {
                desc.setter().invoke(target, val);
            } else {
                desc.field().set(target, val);
            }
        } catch (IllegalAccessException e) {
            throw new EdiMapperException("Can't set %s: %s", desc.toSummaryString(), e.toString());
        } catch (InvocationTargetException e) {
            throw new EdiMapperException("Setting %s failed: %s", desc.toSummaryString(), e.getCause().toString());
        }
    }

    private static MappingDescriptor descriptor(Class<?> cls, String eltName, SegmentType segType) {
        String key = StringUtils.lowerCase(eltName) + "|" + segType;
        return descriptorCache.computeIfAbsent(cls, c -> new ConcurrentHashMap<>())
                .computeIfAbsent(key, k -> findDescriptor(cls, eltName, segType));
    }

    private static MappingDescriptor findDescriptor(Class<?> cls, String eltName, SegmentType segType) {
        MappingDescriptor desc = new MappingDescriptor(eltName, cls).segType(segType);
        if (eltName == null) {
            return desc;
        }

        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                EdiElt ann = method.getAnnotation(EdiElt.class);
                if (ann != null && isNamedBy(ann, eltName, segType)) {
                    return bind(desc, method, ann);
                }
            }
        }

        Field field = null;
        EdiElt fieldAnn = null;
        for (Class<?> c = cls; c != null && c != Object.class && field == null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                EdiElt ann = f.getAnnotation(EdiElt.class);
                if (ann != null && isMappable(f) && isNamedBy(ann, eltName, segType)) {
                    field = f;
                    fieldAnn = ann;
                    break;
                }
            }
        }

        String plainName = StringUtils.remove(eltName, '_');
        for (Class<?> c = cls; c != null && c != Object.class && field == null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getAnnotation(EdiElt.class) == null && isMappable(f) && f.getName().equalsIgnoreCase(plainName)) {
                    field = f;
                    break;
                }
            }
        }

        if (field == null) {
            return desc;
        }

        // List fields are appended to, so they are always reached directly.
        Method setter = List.class.isAssignableFrom(field.getType()) ? null : findFieldSetter(cls, field);
        if (setter != null) {
            return bind(desc, setter, fieldAnn);
        }
        return bind(desc, field, fieldAnn).isSetterNotFound(true);
    }

    private static MappingDescriptor bind(MappingDescriptor desc, AccessibleObject member, EdiElt ann) {
        member.setAccessible(true);
        desc.accessibleObject(member);
        if (ann != null && !ann.segType().isEmpty()) {
            desc.segType(SegmentType.fromTag(ann.segType()));
        }
        return desc;
    }

    private static boolean isMappable(Field f) {
        return !Modifier.isStatic(f.getModifiers()) && f.getAnnotation(EdiElt.Exclude.class) == null;
    }

    private static boolean isNamedBy(EdiElt ann, String eltName, SegmentType segType) {
        if (!ann.segType().isEmpty() && (segType == null || !ann.segType().equalsIgnoreCase(segType.name()))) {
            return false;
        }
        for (String name : ann.value()) {
            if (name.equalsIgnoreCase(eltName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A one-argument method named like the field and taking its type, searched from the target
     * class upwards.
     */
    private static Method findFieldSetter(Class<?> cls, Field field) {
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(field.getName()) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0] == field.getType()
                        && !Modifier.isStatic(method.getModifiers())) {
                    return method;
                }
            }
        }
        return null;
    }
}
