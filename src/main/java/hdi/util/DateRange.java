package hdi.util;

import java.time.LocalDate;

/**
 * A date range; "to" is null when the range has no end date.
 */
public record DateRange(LocalDate from, LocalDate to) {
}
