/*
 * Walks every row once from the first, parsing each non-null cell of one column as a BigDecimal to
 * track the sum, count, minimum and maximum, then returns the one the type asks for.
 */
package eu.prideno.common.sdb;

import java.math.BigDecimal;
import java.math.MathContext;

/**
 * Sum, average, minimum or maximum of a numeric recordset column, as text.
 */
public class RecordsetAggregation {

    /**
     * @return the aggregated value; null for an average, minimum or maximum of no values
     */
    public static String get(RecordsetAggregationType type, Recordset rs, int fieldIndex) {
        BigDecimal sum = BigDecimal.ZERO;
        BigDecimal min = null;
        BigDecimal max = null;
        int count = 0;
        // The cursor is reset before the walk and again after it, so the caller's position is lost
        // and ends on the first row.
        rs.first();
        while (!rs.eof()) {
            String value = rs.getValue(fieldIndex);
            // Null cells are skipped and do not count toward the average; non-numeric text throws
            // NumberFormatException.
            if (value != null) {
                BigDecimal d = new BigDecimal(value.trim());
                sum = sum.add(d);
                min = min == null || d.compareTo(min) < 0 ? d : min;
                max = max == null || d.compareTo(max) > 0 ? d : max;
                count++;
            }
            rs.next();
        }
        rs.first();
        switch (type) {
            case Sum:
                // With no values, the sum is "0" rather than null.
                return sum.toPlainString();
            case Average:
                // DECIMAL64 keeps 16 significant digits, so 1, 2 and 2 give a sum of 5 over a
                // count of 3, which is 1.666666666666667.
                return count == 0 ? null : sum.divide(BigDecimal.valueOf(count), MathContext.DECIMAL64).toPlainString();
            case Minimum:
                return min == null ? null : min.toPlainString();
            case Maximum:
                return max == null ? null : max.toPlainString();
            default:
                throw new UnsupportedOperationException("Unsupported aggregation type " + type);
        }
    }
}
