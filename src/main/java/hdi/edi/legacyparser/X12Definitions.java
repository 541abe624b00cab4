package hdi.edi.legacyparser;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import hdi.GeneralException;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loads the X12 definitions from the classpath, once, and holds them.
 * <ul>
 * <li>{@code x12/segments.yaml}: the segment dictionary, a map from tag to {@link SegmentDef}: {@code name} and
 * {@code elements} in X12 position order, each an {@link ElementDef}: {@code name} (snake_case; an element with
 * none is named by its position, e.g. {@code NM103}), {@code type} ({@code string} (default), {@code number},
 * {@code date} (CCYYMMDD, or a range CCYYMMDD-CCYYMMDD giving {@code <name>} and {@code <name>_to}), {@code time},
 * {@code date_time}, {@code qualifier}, {@code composite}), {@code qualifier} (simple name of the EdiQualifier enum
 * whose static {@code fromEdi(String)} resolves the value; looked up in hdi.model.enumtype, hdi.model.orgperson,
 * hdi.model.payment and hdi.edi.qualifier), {@code codeType} (a PrimaryCodeType name), {@code components} (of a
 * composite) and {@code repeats: true} (repetitions split by the repetition separator).</li>
 * <li>{@code x12/<code>.yaml} per known transaction ({@code 837P}, {@code 837I}, {@code 837D}, {@code 835}, the
 * TransactionType ediCode): a {@link TransactionSchema} with {@code loops}, each with {@code id}, {@code name},
 * {@code parent} (null: directly under ST), {@code start} ({@code tag} and {@code values}: element position
 * ("01", "01-1") to accepted values) and {@code segments}, the entries the loop holds: {@code tag}, {@code name},
 * {@code qualifier} (value of the first element that selects the entry; an entry without one matches the rest),
 * {@code value} (name of the value element of DTP, DTM, REF, AMT, QTY, NTE) and {@code elements} (overrides by
 * position "05" or "05-1", merged over the dictionary element). The segments that stand directly under ST (BHT,
 * BPR, TRN ...) are the entries of a loop whose start tag is {@code ST}, or else of a top-level
 * {@code segments} list.</li>
 * </ul>
 * The full description is the X12 definitions format document; the placement rules are in
 * {@link LegacyEdiParser}.
 */
public final class X12Definitions {

    private static final ObjectMapper YAML = new ObjectMapper(new YAMLFactory())
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);

    private static volatile Map<String, SegmentDef> segments;
    private static final Map<TransactionType, Optional<TransactionSchema>> schemas = new ConcurrentHashMap<>();

    private X12Definitions() {
    }

    public static Map<String, SegmentDef> segments() {
        if (segments == null) {
            synchronized (X12Definitions.class) {
                if (segments == null) {
                    Map<String, SegmentDef> read = read("x12/segments.yaml", new TypeReference<>() {});
                    Map<String, SegmentDef> withTags = new LinkedHashMap<>();
                    if (read != null) {
                        read.forEach((tag, def) -> withTags.put(tag, new SegmentDef(tag, def.name(), def.elements())));
                    }
                    segments = withTags;
                }
            }
        }
        return segments;
    }

    public static SegmentDef segment(String tag) {
        return tag == null ? null : segments().get(tag);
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
