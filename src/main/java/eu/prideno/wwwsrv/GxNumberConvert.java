/*
 * Parses a decimal long and renders it as a byte size with SI or IEC units, or as a cash amount
 * through CashFormats. Null or empty input gives "". Input that fails to parse or to format is
 * returned unchanged.
 */
package eu.prideno.wwwsrv;

import eu.prideno.utils.CashFormats;

import java.text.CharacterIterator;
import java.text.StringCharacterIterator;

//#! x_wwwsrv.GxNumberConvert
public enum GxNumberConvert {
	SI, IEC, CashNoCurrency, CashDefaultCurrency, CashNoCurrencyNoFraction;
	public String convert(String value) {
		if (value == null || value.isEmpty()) return "";
		try {
			long longValue = Long.parseLong(value);
			switch (this) {

			case SI: {
				if (-1000 < longValue && longValue < 1000) {
					return longValue + " B";
				}
				CharacterIterator ci = new StringCharacterIterator("kMGTPE");
				// The 999_950 threshold moves values that would round up to 1000.0 into the next
				// unit. For example, 1_500_000 is divided once to 1500 with 'M', printing "1.5
				// MB". Likewise 999_999 becomes 999, printing "1.0 MB" rather than "1000.0 kB".
				while (longValue <= -999_950 || longValue >= 999_950) {
					longValue /= 1000;
					ci.next();
				}
				return String.format("%.1f %cB", longValue / 1000.0, ci.current());
			}

			case IEC: {
				// Math.abs(Long.MIN_VALUE) overflows to a negative number, so that value is
				// clamped to Long.MAX_VALUE.
				long absB = longValue == Long.MIN_VALUE ? Long.MAX_VALUE : Math.abs(longValue);
				if (absB < 1024) {
					return longValue + " B";
				}
				long scaled = absB;
				CharacterIterator ci = new StringCharacterIterator("KMGTPE");
				for (int i = 40; i >= 0 && absB > 0xfffccccccccccccL >> i; i -= 10) {
					scaled >>= 10;
					ci.next();
				}
				scaled *= Long.signum(longValue);
				return String.format("%.1f %ciB", scaled / 1024.0, ci.current());
			}

			// Spaces from the formatter are turned into non-breaking spaces so that line wrapping
			// cannot split the amount.
			case CashNoCurrency: return CashFormats.formatCurrency(longValue, "").replace(" ", "\u00A0");
			case CashDefaultCurrency: return CashFormats.formatCurrency(longValue, "z\u0142").replace(" ", "\u00A0");
			case CashNoCurrencyNoFraction: return CashFormats.formatCurrencyNoFraction(longValue, "").replace(" ", "\u00A0");

			default: return value;
			}
		} catch (Exception ex) {
			return value;
		}
	}
}
