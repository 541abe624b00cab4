package hdi.license;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The contents of a license file. Dates are compared with today's date in the local time zone.
 */
@Data
@Accessors(fluent = true)
@AllArgsConstructor
public class LicenseInfo {

    /**
     * A license that expires within this many days (and is not expired yet) expires soon.
     */
    public static final int EXPIRES_SOON_DAYS = 30;

    private String licensee;
    private LocalDate expirationDate;

    /**
     * The license is still valid on its expiration date and expired from the next day on.
     */
    public boolean isExpired() {
        return LocalDate.now().isAfter(expirationDate);
    }

    public boolean expiresSoon() {
        return !isExpired() && expirationInDays() <= EXPIRES_SOON_DAYS;
    }

    /**
     * Days from today to the expiration date; negative once expired.
     */
    public long expirationInDays() {
        return ChronoUnit.DAYS.between(LocalDate.now(), expirationDate);
    }
}
