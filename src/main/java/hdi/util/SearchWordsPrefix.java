package hdi.util;

/**
 * Prefixes that tell search words of different kinds apart, e.g. "code:j1234" or "cat:hcpcs".
 */
public enum SearchWordsPrefix {
    CAT,
    CODE,
    CODEDATE,
    SUBTYPE;

    public String prefix(String word) {
        return name().toLowerCase() + ":" + word;
    }
}
