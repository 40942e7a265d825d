/*
 * Checks the number, date and boolean converters by calling each on a string and comparing the
 * formatted text. Input a converter cannot parse comes back unchanged. The relative-date cases are
 * built from the current clock, so they hold whenever the test runs.
 */
package eu.prideno.wwwsrv;

import static org.junit.jupiter.api.Assertions.*;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import org.junit.jupiter.api.Test;

class GxConvertTest {

	/**
	 * Formats the moment the given number of days from now in the "yyyy-MM-dd HH:mm:ss" form, with
	 * negative days for the past, as input for the relative converter.
	 */
	static String daysFromNow(int days) {
		return LocalDateTime.now().plusDays(days).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
	}

	@Test
	void converters() {
		assertEquals("999 B", GxNumberConvert.SI.convert("999"));
		// The decimal separator follows the default locale, so a comma is mapped to a dot before
		// comparing.
		assertEquals("1.2 MB", GxNumberConvert.SI.convert("1234567").replace(',', '.'));
		assertEquals("1.5 KiB", GxNumberConvert.IEC.convert("1536").replace(',', '.'));
		// The cash converter reads its input as hundredths: 123450 becomes 1234.50, grouped with a
		// no-break space and followed by the currency suffix.
		assertEquals("1\u00a0234.50z\u0142", GxNumberConvert.CashDefaultCurrency.convert("123450"));
		assertEquals("abc", GxNumberConvert.SI.convert("abc"));

		assertEquals("2020-05-30 06:27", GxDateConvert.ISONoSeconds.convert("2020-05-30T06:27:32.123"));
		assertEquals("06:27:32.123", GxDateConvert.Time24Milliseconds.convert("2020-05-30 06:27:32.123"));
		assertEquals("06:27", GxDateConvert.Time24NoSeconds.convert("2020-05-30 06:27"));
		assertEquals("never", GxDateConvert.SmartRelative.convert(""));
		assertEquals("3 days ago", GxDateConvert.SmartRelative.convert(daysFromNow(-3)));
		assertEquals("in 3 days", GxDateConvert.SmartRelative.convert(daysFromNow(3)));
		// 800 days is about 2.2 years and is reported as 2 years.
		assertEquals("2 years ago", GxDateConvert.SmartRelative.convert(daysFromNow(-800)));
		assertEquals("bad", GxDateConvert.ISO.convert("bad"));

		// With YesNoEmpty, false renders as an empty string rather than a word.
		assertEquals("", GxBooleanConvert.YesNoEmpty.convert(false, true));
		assertEquals("yes", GxBooleanConvert.YesNoEmpty.convert(true, true));
		assertEquals("checked", GxBooleanConvert.Checkbox.convert(true, true));
	}
}
