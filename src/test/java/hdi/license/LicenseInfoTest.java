/*
 * Checks LicenseInfo's expiry rules against dates counted from today. A license is expired only
 * after its date. It expires soon from today through thirty days ahead, but not once it has
 * expired.
 */
package hdi.license;

import java.time.LocalDate;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LicenseInfoTest {

    /**
     * Negative day counts give past dates, so -1 builds a license that ended yesterday.
     */
    private static LicenseInfo expiringIn(int days) {
        return new LicenseInfo("Example Clinic", LocalDate.now().plusDays(days));
    }

    @Test
    void expiredOnlyAfterTheExpirationDate() {
        assertTrue(expiringIn(-1).isExpired());
        assertFalse(expiringIn(-1).expiresSoon());
        assertFalse(expiringIn(0).isExpired());
        assertEquals(0, expiringIn(0).expirationInDays());
    }

    @Test
    void expiresSoonWithinThirtyDays() {
        assertTrue(expiringIn(0).expiresSoon());
        assertTrue(expiringIn(30).expiresSoon());
        assertEquals(30, expiringIn(30).expirationInDays());
        assertFalse(expiringIn(31).expiresSoon());
    }
}
