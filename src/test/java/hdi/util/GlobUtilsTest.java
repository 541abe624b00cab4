/*
 * Checks GlobUtils.matchesOneOfPatterns. Patterns come as a comma-separated string or a list, and
 * must match the whole name while ignoring case. A null name matches nothing, not even "*".
 */
package hdi.util;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GlobUtilsTest {

    @Test
    void matchesWholeNameIgnoringCase() {
        // The space after the comma does not stop *837*.edi from matching.
        assertTrue(GlobUtils.matchesOneOfPatterns("claims_837P.EDI", "*.txt, *837*.edi"));
        assertTrue(GlobUtils.matchesOneOfPatterns("PlaceOfService", List.of("placeofservice")));
        assertFalse(GlobUtils.matchesOneOfPatterns("ProviderDesc", List.of("*desc*x")));
        assertFalse(GlobUtils.matchesOneOfPatterns("PayerBirthDateX", List.of("*Pay*BirthDate")));
        assertFalse(GlobUtils.matchesOneOfPatterns(null, List.of("*")));
    }
}
