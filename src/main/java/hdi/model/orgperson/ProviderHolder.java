package hdi.model.orgperson;

/**
 * Something that holds providers by role: a claim or a service line.
 */
public interface ProviderHolder {

    /**
     * Returns null when no provider has that role.
     */
    OrgOrPerson getProvider(EntityRole entityRole);
}
