package hdi.model;

import hdi.model.claim.ClaimTransaction;
import hdi.model.orgperson.EntityRole;
import hdi.model.orgperson.OrgOrPerson;

import java.util.Set;

public class ProvidersUtils {

    private ProvidersUtils() {
    }

    /**
     * Returns the first provider with the given role, or null. A null set gives null.
     */
    public static OrgOrPerson findProvider(EntityRole entityRole, Set<OrgOrPerson> providers) {
        if (providers == null) {
            return null;
        }
        for (OrgOrPerson provider : providers) {
            if (provider.entityRole() == entityRole) {
                return provider;
            }
        }
        return null;
    }

    /**
     * Looks up the claim transaction's providers; a null transaction gives null.
     */
    public static OrgOrPerson findClaimProvider(EntityRole entityRole, ClaimTransaction claimTransaction) {
        if (claimTransaction == null) {
            return null;
        }
        return findProvider(entityRole, claimTransaction.providers());
    }
}
