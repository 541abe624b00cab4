package hdi.edi.legacyparser;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import hdi.GeneralException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loads the X12 definitions (YAML resources, names in lower snake_case) from the classpath, once, and holds them.
 * <ul>
 * <li>{@code x12/segments.yaml}, the segment dictionary: a map from tag to {@link SegmentDef}: {@code name} and
 * {@code elements} in X12 position order (the first entry is position 1), each an {@link ElementDef}:
 * <ul>
 * <li>{@code name}: an element without one is named by its position ({@code NM103}, a component {@code SV101-2});
 * repeated components keep one name;</li>
 * <li>{@code type}: {@code string} (default), {@code number}, {@code date} (CCYYMMDD; a range CCYYMMDD-CCYYMMDD
 * gives {@code <name>} and {@code <name>_to}), {@code time} (HHMM or HHMMSS), {@code date_time} (CCYYMMDDHHMM),
 * {@code qualifier} or {@code composite};</li>
 * <li>{@code qualifier}: for a qualifier, the simple name of the EdiQualifier enum whose static
 * {@code fromEdi(String)} resolves the value, or several comma-separated names tried in turn
 * ({@code "DiagType,ProcType,UbCodeType"}); looked up in hdi.model.enumtype, hdi.model.orgperson, hdi.model.payment
 * and hdi.edi.qualifier; an unknown value keeps only its raw text;</li>
 * <li>{@code codeType}: the PrimaryCodeType name of the code the element holds, when no qualifier before it tells;</li>
 * <li>{@code components}: the elements of a composite (same keys).</li>
 * </ul></li>
 * <li>{@code x12/<code>.yaml} per known transaction ({@code 837P}, {@code 837I}, {@code 837D}, {@code 835}, the
 * TransactionType ediCode), a {@link TransactionSchema}: {@code transaction} (the code), {@code segments} (the
 * entries of the segments that stand directly under ST, ST and SE included; they get no loop) and {@code loops},
 * each with {@code id}, {@code name}, {@code parent} (the id of the parent loop; null: directly under ST),
 * {@code start} ({@code tag}, and {@code values}: a map from element position ("01", "01-1") to the accepted values)
 * and {@code segments}, the entries of the loop, its start segment first. An entry has {@code tag}, {@code name}
 * (the segment's name there), {@code qualifier} (the value of the segment's first element that selects the entry;
 * an entry without one matches the rest of its tag), {@code value} (the name of the value element of DTP, DTM, REF,
 * AMT, QTY, NTE there) and {@code elements} (overrides by position, "05" or "05-1", merged over the dictionary
 * element).</li>
 * </ul>
 * Element names equal the snake_case of the model field they fill, or one of its {@code @EdiElt} names. The placement
 * rules are in {@link LegacyEdiParser}.
 */
public final class X12Definitions {

    private static final ObjectMapper YAML = new ObjectMapper(new YAMLFactory());

    private static final Map<String, SegmentDef> SEGMENTS = read("x12/segments.yaml", new TypeReference<>() {});
    private static final Map<TransactionType, Optional<TransactionSchema>> schemas = new ConcurrentHashMap<>();

    private X12Definitions() {
    }

    public static Map<String, SegmentDef> segments() {
        return SEGMENTS;
    }

    public static SegmentDef segment(String tag) {
        return tag == null ? null : SEGMENTS.get(tag);
    }

    /**
     * Null for a transaction without a definition file.
     */
    public static TransactionSchema schema(TransactionType type) {
        if (type == null || type.ediCode() == null) {
            return null;
        }
        return schemas.computeIfAbsent(type, t -> Optional.ofNullable(
                read("x12/" + t.ediCode() + ".yaml", new TypeReference<TransactionSchema>() {}))).orElse(null);
    }

    private static <T> T read(String resource, TypeReference<T> typeRef) {
        try (InputStream in = X12Definitions.class.getClassLoader().getResourceAsStream(resource)) {
            return in == null ? null : YAML.readValue(in, typeRef);
        } catch (IOException e) {
            throw new GeneralException("Cannot read X12 definitions %s: %s", resource, e.getMessage());
        }
    }
}
