package hdi.model.payment;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import hdi.codeent.CodeEntity;

import java.math.BigDecimal;
import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

/**
 * One adjustment of a CAS segment: the group code (CAS01), a reason code (CARC) with its amount and
 * quantity. reason is the reason's code entity, set once the codes of the segment are collected.
 * Nulls are serialized, so an empty adjustment still gives every CSV column.
 */
@Data
@Accessors(fluent = true)
@FieldDefaults(level = AccessLevel.PRIVATE)
@NoArgsConstructor
@AllArgsConstructor
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class Adjustment {
    String groupCode;
    String reasonCode;
    CodeEntity reason;
    BigDecimal amount;
    BigDecimal quantity;

    /**
     * The sum of the adjustments' amounts; zero when there are none.
     */
    public static BigDecimal totalAmount(List<Adjustment> adjustments) {
        BigDecimal total = BigDecimal.ZERO;
        if (adjustments != null) {
            for (Adjustment adjustment : adjustments) {
                total = total.add(adjustment.amount());
            }
        }
        return total;
    }
}
