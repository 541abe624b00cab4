/*
 * Turns a parsed legacy segment into named, typed elements. Each non-empty raw element is named
 * from its dictionary definition, or from the tag and position, and split into components when it
 * is a composite. It is then converted by its declared type into a number, date, time, date-time
 * or resolved qualifier, and keeps its raw text when conversion fails. Qualifier enums are found
 * by reflection across a fixed package list, with their fromEdi methods cached by name. The
 * resulting list is read back by index, name or position.
 */
package hdi.edi.parser;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;

import hdi.edi.legacyparser.ElementDef;
import hdi.edi.legacyparser.EdiSegment;
import hdi.edi.qualifier.EdiQualifier;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The elements of a segment (or the components of a composite) that have a value, in order.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class EltSet {
    private static final Logger log = LoggerFactory.getLogger(EltSet.class);

    /**
     * Searched in this order; the first package holding a class of that name with a public
     * fromEdi(String) wins.
     */
    private static final List<String> QUALIFIER_PACKAGES = List.of("hdi.model.enumtype", "hdi.model.orgperson",
            "hdi.model.payment", "hdi.edi.qualifier");
    /**
     * Maps an enum simple name to its fromEdi method. An empty Optional records a name that was
     * not found, so the class search and the warning happen once per name.
     */
    private static final Map<String, Optional<Method>> FROM_EDI = new ConcurrentHashMap<>();
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyyMMdd");
    /**
     * Pattern yy parses into the years 2000 to 2099.
     */
    private static final DateTimeFormatter SHORT_DATE = DateTimeFormatter.ofPattern("yyMMdd");
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmm");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HHmm");
    private static final DateTimeFormatter TIME_SECONDS = DateTimeFormatter.ofPattern("HHmmss");

    @JsonIgnore
    private final EdiSeg seg;
    private final List<Elt> elts = new ArrayList<>();

    public EltSet(EdiSeg seg) {
        this.seg = seg;
    }

    /**
     * One Elt per non-empty element, named and typed by the legacy segment's definitions.
     */
    public static EltSet fromLegacySegment(EdiSeg seg, EdiSegment legacySegment) {
        EltSet eltSet = new EltSet(seg);
        EdiSeparators seps = legacySegment.ediSeparators() != null ? legacySegment.ediSeparators()
                : EdiSeparators.DEFAULT_EDI_SEPARATORS;
        List<String> raw = legacySegment.rawElts();
        // Index 0 is skipped, so the raw index equals the X12 position.
        for (int pos = 1; pos < raw.size(); pos++) {
            String value = raw.get(pos);
            // Empty elements get no Elt, so after a gap the index used by eltByIndex no longer
            // equals position minus one.
            if (StringUtils.isEmpty(value)) {
                continue;
            }
            ElementDef def = legacySegment.elementDef(pos);
            // An undefined fifth element of REF is named "REF05".
            String name = def != null && def.name() != null ? def.name()
                    : legacySegment.tag() + StringUtils.leftPad(String.valueOf(pos), 2, '0');
            // With a definition, its composite flag decides even if the text contains the
            // separator. Without one, the separator alone decides: with ":", "HC:99213" becomes a
            // composite.
            if (def != null ? def.isComposite() : value.contains(seps.componentSeparator())) {
                eltSet.addComposite(legacySegment, def, name, pos, value, seps);
            } else {
                eltSet.add(def, name, pos, value);
            }
        }
        return eltSet;
    }

    private void addComposite(EdiSegment legacySegment, ElementDef def, String name, int pos, String value,
                              EdiSeparators seps) {
        EltSet components = new EltSet(seg);
        // Empty parts are preserved so component numbers stay aligned: "HC::25" yields components
        // 1 and 3, with no component 2.
        String[] parts = StringUtils.splitByWholeSeparatorPreserveAllTokens(value, seps.componentSeparator());
        for (int c = 1; c <= parts.length; c++) {
            if (StringUtils.isEmpty(parts[c - 1])) {
                continue;
            }
            ElementDef compDef = legacySegment.componentDef(def, pos, c);
            String compName = compDef != null && compDef.name() != null ? compDef.name()
                    : legacySegment.tag() + StringUtils.leftPad(String.valueOf(pos), 2, '0') + "-" + c;
            components.add(compDef, compName, c, parts[c - 1]);
        }
        // The composite's own value and val are both its whole raw text; only its components are
        // typed.
        elts.add(new Elt().name(name).dataType(DataType.ELT_SET).position(pos).value(value).val(value)
                .eltSet(components).codeType(def != null ? def.primaryCodeType() : null));
    }

    private void add(ElementDef def, String name, int pos, String value) {
        DataType type = def != null ? def.dataType() : DataType.STR;
        // Starts as STR with the raw text as val; each case below upgrades it only when conversion
        // succeeds, so bad input never throws here.
        Elt elt = new Elt().name(name).position(pos).value(value).val(value).dataType(DataType.STR)
                .codeType(def != null ? def.primaryCodeType() : null);
        switch (type) {
            case NUMBER -> {
                try {
                    elt.val(new BigDecimal(value.strip())).dataType(DataType.NUMBER);
                } catch (NumberFormatException e) {
                    log.debug("Element {} is not a number: {}", name, value);
                }
            }
            case DATE, TIME, DATE_TIME -> {
                // Only a declared DATE splits into a range. A value such as CCYYMMDD-CCYYMMDD
                // named service_date yields service_date plus service_date_to at the same
                // position; the first is added here and the second by the common add at the end.
                // If either half fails to parse, one STR element keeps the full text.
                String[] range = value.strip().split("-");
                if (range.length == 2 && type == DataType.DATE) {
                    Object from = toDateOrTime(range[0], type);
                    Object to = toDateOrTime(range[1], type);
                    if (from != null && to != null) {
                        elt.value(range[0]).val(from).dataType(DataType.DATE);
                        elts.add(elt);
                        // The codeType argument is read from the first Elt before elt is
                        // reassigned.
                        elt = new Elt().name(name + "_to").position(pos).value(range[1]).val(to)
                                .dataType(DataType.DATE).codeType(elt.codeType());
                    }
                } else {
                    Object converted = toDateOrTime(value.strip(), type);
                    if (converted != null) {
                        // The kind follows what the length produced, not the declared type: a TIME
                        // element with 8 digits becomes a DATE.
                        elt.val(converted).dataType(converted instanceof LocalDate ? DataType.DATE
                                : converted instanceof LocalTime ? DataType.TIME : DataType.DATE_TIME);
                    }
                }
            }
            case QUALIFIER -> {
                // def is non-null here, since QUALIFIER only comes from a definition; an unknown
                // code stays STR with its raw text.
                EdiQualifier qualifier = resolveQualifier(def.qualifier(), value.strip());
                if (qualifier != null) {
                    elt.qualifier(qualifier).val(qualifier).dataType(DataType.QUALIFIER);
                }
            }
            default -> {
            }
        }
        elts.add(elt);
    }

    /**
     * By length: 8 digits a date (6 digits YYMMDD for a date), 12 a date-time, 4 or 6 a time;
     * null when it is none of these.
     */
    private static Object toDateOrTime(String value, DataType type) {
        try {
            return switch (value.length()) {
                case 8 -> LocalDate.parse(value, DATE);
                case 12 -> LocalDateTime.parse(value, DATE_TIME);
                case 4 -> LocalTime.parse(value, TIME);
                // Six digits are ambiguous: they are read as YYMMDD only for a declared DATE,
                // otherwise as HHMMSS. A declared DATE_TIME with 4 digits becomes a LocalTime.
                case 6 -> type == DataType.DATE ? LocalDate.parse(value, SHORT_DATE) : LocalTime.parse(value, TIME_SECONDS);
                default -> null;
            };
        } catch (DateTimeParseException e) {
            // A value of the right length that is not a valid date or time, such as month 13,
            // gives null instead of an error.
            return null;
        }
    }

    /**
     * Calls the static fromEdi(String) of the named EdiQualifier enum (of each in turn, for a
     * comma-separated list); null when no enum knows the value.
     */
    static EdiQualifier resolveQualifier(String enumNames, String value) {
        if (StringUtils.isBlank(enumNames)) {
            return null;
        }
        // Names are tried left to right; a null or non-qualifier result from fromEdi moves on to
        // the next name.
        for (String enumName : enumNames.split(",")) {
            Optional<Method> fromEdi = FROM_EDI.computeIfAbsent(enumName.strip(), EltSet::findFromEdi);
            try {
                if (fromEdi.isPresent() && fromEdi.get().invoke(null, value) instanceof EdiQualifier q) {
                    return q;
                }
            } catch (ReflectiveOperationException e) {
                // An exception thrown inside fromEdi is only logged, and the next name is tried.
                log.debug("Cannot resolve {} {}: {}", enumName, value, e.toString());
            }
        }
        return null;
    }

    private static Optional<Method> findFromEdi(String enumName) {
        for (String pkg : QUALIFIER_PACKAGES) {
            try {
                // A class of the same name in an earlier package without fromEdi does not hide a
                // matching class in a later one.
                return Optional.of(Class.forName(pkg + "." + enumName).getMethod("fromEdi", String.class));
            } catch (ClassNotFoundException | NoSuchMethodException e) {
                // try the next package
            }
        }
        log.warn("No EdiQualifier enum {} with fromEdi(String)", enumName);
        return Optional.empty();
    }

    public List<Elt> elts() {
        return elts;
    }

    /**
     * 0-based index among the elements that have a value.
     */
    public Elt eltByIndex(int index) {
        // An out-of-range index returns null rather than throwing.
        return index >= 0 && index < elts.size() ? elts.get(index) : null;
    }

    public Elt eltByName(String name) {
        for (Elt elt : elts) {
            // The first match wins; a null name matches an Elt whose name is null.
            if (StringUtils.equals(elt.name(), name)) {
                return elt;
            }
        }
        return null;
    }

    /**
     * The element at an X12 position (1-based), the first one of a date range.
     */
    public Elt eltByPosition(int position) {
        // Both halves of a date range share a position; the range start, added first, is returned.
        for (Elt elt : elts) {
            if (elt.position() == position) {
                return elt;
            }
        }
        return null;
    }

    /**
     * The converted value of the named element, or null.
     */
    public Object eltVal(String name) {
        Elt elt = eltByName(name);
        // val holds the converted value when conversion succeeded, otherwise the raw text.
        return elt != null ? elt.val() : null;
    }

    @JsonIgnore
    public EdiSeg seg() {
        return seg;
    }

    @Override
    public String toString() {
        return elts.toString();
    }
}
