package hdi.edi.codecollector;

/**
 * Fills in what the EDI does not carry (descriptions, categories, edits) on collected codes.
 */
public interface CodeEntityResolver {
    void resolve(CodeEntityHolder holder);
}
