package eu.prideno.utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

/**
 * Common cash formatters
 */
public class CashFormats {

    /**
     * DecimalFormat is not thread-safe. These shared instances are only ever cloned, never used
     * for formatting directly.
     */
    private static final DecimalFormat formatDefaultNoFraction;

    private static final DecimalFormat formatDefault;

    private static final DecimalFormat formatFine;

    static {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        // Separators are fixed so that output does not depend on the JVM default locale.
        symbols.setGroupingSeparator(' ');
        symbols.setDecimalSeparator('.');
        formatDefaultNoFraction = new DecimalFormat("#,##0", symbols);
        formatDefault = new DecimalFormat("#,##0.00", symbols);
        formatFine = new DecimalFormat("#,##0.0000", symbols);
    }

    /**
     * Decimal format with space-separated thousands and a period separating the fraction.
     * For example, 1 000 004.60
     */
    public static DecimalFormat getDecimalFormat() {
        return (DecimalFormat) formatDefault.clone();
    }

    /**
     * Decimal format with space-separated thousands and no fraction.
     * For example, 1 000 005
     */
    public static DecimalFormat getDecimalFormatNoFraction() {
        return (DecimalFormat) formatDefaultNoFraction.clone();
    }

    /**
     * Decimal format for where 4 fractional digits are shown
     */
    public static DecimalFormat getDecimalFineFormat() {
        return (DecimalFormat) formatFine.clone();
    }

    public static String formatCurrency(long value, String currency) {
        // The value is in cents. For example, 100000460 becomes "1 000 004.60".
        String cash = getDecimalFormat().format(value / 100.0);
        // Only "$" and "£" are prefixed. Any other symbol or code is appended with no space, so
        // 150 and "€" give "1.50€".
        if ("$".equals(currency) || "\u00a3".equals(currency)) { // Dollar like
            return currency + cash;
        } else { // Euro like
            return cash + currency;
        }
    }

    public static String formatCurrencyNoFraction(long value, String currency) {
        // DecimalFormat rounds HALF_EVEN by default, so 250 cents gives "2" and 350 gives "4".
        String cash = getDecimalFormatNoFraction().format(value / 100.0);
        if ("$".equals(currency) || "\u00a3".equals(currency)) { // Dollar like
            return currency + cash;
        } else { // Euro like
            return cash + currency;
        }
    }

}
