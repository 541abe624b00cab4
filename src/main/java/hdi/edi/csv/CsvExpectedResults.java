/*
 * Shared integer constants giving expected column counts, and one row count, for payment and
 * professional CSV outputs in lines, main and single forms.
 */
package hdi.edi.csv;

public interface CsvExpectedResults {

    static final int EXPECTED_COLUMNS_FOR_PAYMENT_LINES = 68;
    static final int EXPECTED_ROWS_FOR_PAYMENT_LINES = 8;

    static final int EXPECTED_COLUMNS_FOR_PAYMENT_MAIN = 135;
    static final int EXPECTED_COLUMNS_FOR_PAYMENT_SINGLE = 200;



    static final int EXPECTED_COLUMNS_FOR_PROF_MAIN = 217;
    static final int EXPECTED_COLUMNS_FOR_PROF_LINES = 109;
    static final int EXPECTED_COLUMNS_FOR_PROF_SINGLE = 324;

}
