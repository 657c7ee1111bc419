package constants;

import org.joda.time.LocalDate;

/**
 * Fixed dates; BEGINNING_OF_TIME is the first day on which accounts can have been created.
 */
public enum Dates {
    BEGINNING_OF_TIME("2026-08-01");

    private final String date;

    private Dates(String date) {
        this.date = date;
    }

    public LocalDate asDate() {
        // Parses the ISO string again on each call and returns a new LocalDate each time.
        return LocalDate.parse(date);
    }
}
