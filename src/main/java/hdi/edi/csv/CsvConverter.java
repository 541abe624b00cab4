package hdi.edi.csv;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.cfg.JsonNodeFeature;
import com.fasterxml.jackson.databind.introspect.Annotated;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import hdi.model.ClaimOrPayment;
import hdi.model.claim.Claim;
import hdi.model.payment.Payment;

import java.util.List;

import lombok.Getter;
import lombok.SneakyThrows;
import lombok.experimental.Accessors;

/**
 * Turns claims and payments into CSV rows through the schema and hands them to the output manager.
 */
@Accessors(fluent=true)
public class CsvConverter {

    /**
     * Unlike EdiFileConverter.JSON_SERIALIZER this keeps null fields, since every field is a column:
     * @JsonInclude on model classes is ignored. java.time values are written as ISO text, and
     * decimals keep their scale ("250.00").
     */
    public static final ObjectMapper JSON_SERIALIZER_FOR_CSV = new ObjectMapper()
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .configure(JsonNodeFeature.STRIP_TRAILING_BIGDECIMAL_ZEROES, false)
            .setAnnotationIntrospector(new JacksonAnnotationIntrospector() {
                @Override
                public JsonInclude.Value findPropertyInclusion(Annotated annotated) {
                    return JsonInclude.Value.empty();
                }
            })
            .registerModule(new JavaTimeModule());

    @Getter
    private final ConversionSchema schema;
    @Getter
    private final CsvOutputMgr outputMgr;
    private final JsonToCsvConverter jsonConverter;
    private final JsonNode headerTree;
    /**
     * The last id given; ids run over the whole output.
     */
    private long lastId;

    public CsvConverter(ConversionSchema schema, CsvOutputMgr outputMgr) {
        this.schema = schema;
        this.outputMgr = outputMgr;
        this.jsonConverter = new JsonToCsvConverter(schema);
        this.headerTree = JSON_SERIALIZER_FOR_CSV.valueToTree(schema.headerObject());
    }

    @SneakyThrows
    public void convert(List<? extends ClaimOrPayment> items) {
        for (ClaimOrPayment item : items) {
            String id = Long.toString(++lastId);
            Object csvObject = item instanceof Payment payment
                    ? new PaymentCsv(payment).id(id)
                    : new ClaimCsv((Claim) item).id(id);
            JsonNode tree = alignToHeader(headerTree, JSON_SERIALIZER_FOR_CSV.valueToTree(csvObject));
            CsvConversionResults results = jsonConverter.convertJson((ObjectNode) tree);
            for (String listName : outputMgr.listNames()) {
                outputMgr.writeRows(listName, results.getRows(listName));
            }
        }
    }

    /**
     * Shapes an item's tree like the header tree, so each row has the header's columns in the
     * header's order: fields go in header order, a missing object becomes one of nulls, a missing
     * array an empty one (column groups are then padded), and what the header does not have is
     * dropped.
     */
    static JsonNode alignToHeader(JsonNode header, JsonNode data) {
        if (header instanceof ObjectNode headerObject) {
            ObjectNode aligned = JsonNodeFactory.instance.objectNode();
            headerObject.fields().forEachRemaining(field -> aligned.set(field.getKey(),
                    alignToHeader(field.getValue(), data instanceof ObjectNode ? data.get(field.getKey()) : null)));
            return aligned;
        }
        if (header instanceof ArrayNode headerArray) {
            ArrayNode aligned = JsonNodeFactory.instance.arrayNode();
            if (data instanceof ArrayNode dataArray) {
                dataArray.forEach(element -> aligned.add(alignToHeader(headerArray.get(0), element)));
            }
            return aligned;
        }
        return data == null || data.isContainerNode() ? NullNode.instance : data;
    }
}
