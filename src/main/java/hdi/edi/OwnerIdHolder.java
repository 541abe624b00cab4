package hdi.edi;

import org.bson.types.ObjectId;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Ids of the segments of the entities that were open when a segment was finished: its transaction
 * and, when open, the claim, the payment and the service line. A holder made without parsing
 * results is empty.
 */
@Data
@Accessors(fluent = true)
public class OwnerIdHolder {
    private ObjectId transactionId;
    private ObjectId claimId;
    private ObjectId paymentId;
    private ObjectId lineId;
}
