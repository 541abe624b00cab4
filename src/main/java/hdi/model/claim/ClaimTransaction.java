package hdi.model.claim;

import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.ANY;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;

import hdi.codeent.NormalizedCodeEntity;
import hdi.model.orgperson.OrgOrPerson;

import java.math.BigDecimal;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;
import org.springframework.data.annotation.Transient;

/**
 * The transaction-level view of a claim that is persisted: its id, charge, providers (billing
 * provider included) and normalized codes. Equality is identity; the claim back-reference is kept
 * out of toString and JSON.
 */
@Getter
@Setter
@Accessors(fluent = true)
@ToString
@FieldDefaults(level = AccessLevel.PRIVATE)
@JsonAutoDetect(fieldVisibility = ANY)
public class ClaimTransaction {
    String id;

    @Transient
    @JsonIgnore
    @ToString.Exclude
    Claim claim;

    BigDecimal chargeAmount;
    OrgOrPerson billingProvider;
    // Insertion order is kept, and the same provider is held once.
    final Set<OrgOrPerson> providers = new LinkedHashSet<>();
    List<NormalizedCodeEntity> codeEnts;

    public ClaimTransaction addProvider(OrgOrPerson provider) {
        providers.add(provider);
        return this;
    }

    /**
     * Takes the charge from the claim when it was not set when the claim was created.
     */
    public void prepForPersistence() {
        if (chargeAmount == null && claim != null) {
            chargeAmount = claim.chargeAmount();
        }
    }
}
