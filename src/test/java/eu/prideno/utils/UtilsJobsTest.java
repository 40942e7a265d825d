/*
 * Exercises several utilities: DatabaseDtoExchange between maps, recordsets and plain objects;
 * GsonUtils with DateTime in text and object form; CashFormats amounts; and the caching and expiry
 * rules of LazyWithTimeout.
 */
package eu.prideno.utils;

import static org.junit.jupiter.api.Assertions.*;

import eu.prideno.common.data.DateTime;
import eu.prideno.common.data.Money;
import eu.prideno.common.sdb.Recordset;
import java.io.File;
import java.util.Currency;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilsJobsTest {

	public static class Dto {
		int count;
		boolean active;
		Money price;
		DateTime when;
		Currency currency;
		String note;
	}

	public static class Totals {
		static final String KIND = "totals";
		long sum;
	}

	@Test
	void dtoExchange() {
		// Text values are converted to each field's type; "t" reads as true.
		Dto d = DatabaseDtoExchange.toObject(Map.of("count", "7", "active", "t", "price", "12.34",
				"when", "2021-03-04 05:06:07", "currency", "EUR", "note", "hi"), Dto.class);
		// The second, default Dto has a null when, which reads back as null.
		Recordset rs = DatabaseDtoExchange.toRecordset(List.of(d, new Dto()), Dto.class, false);
		assertEquals(2, rs.getRowCount());
		rs.first();
		Dto back = DatabaseDtoExchange.fromDatabase(rs, Dto.class);
		assertEquals(7, back.count);
		assertTrue(back.active);
		assertEquals("12.34", back.price.toString());
		assertEquals("2021-03-04 05:06:07", back.when.toString());
		assertEquals("hi", back.note);
		rs.next();
		assertNull(DatabaseDtoExchange.fromDatabase(rs, Dto.class).when);

		// assertSame shows the value map holds the DateTime object itself, not its text.
		Dto copy = DatabaseDtoExchange.toObject(DatabaseDtoExchange.toValueMap(d), Dto.class);
		assertSame(d.when, copy.when);
		assertEquals(Currency.getInstance("EUR"), copy.currency);

		// Totals also has a static field; the round trip of sum = 8 works with it present.
		Totals t = new Totals();
		t.sum = 8;
		assertEquals(8, DatabaseDtoExchange.toObject(DatabaseDtoExchange.toValueMap(t), Totals.class).sum);
	}

	static class Holder {
		DateTime at;
	}

	@Test
	void gsonDateTimeAndFiles(@TempDir File dir) throws Exception {
		Holder h = new Holder();
		h.at = new DateTime("2020-05-30T06:27:32.123");
		// DateTime is written as "yyyy-MM-dd HH:mm:ss" text, dropping the .123 milliseconds.
		assertEquals("{\"at\":\"2020-05-30 06:27:32\"}", GsonUtils.newGson(false).toJson(h));
		File f = new File(dir, "h.json");
		GsonUtils.toFile(f, h);
		assertEquals("2020-05-30 06:27:32", GsonUtils.fromFile(f, Holder.class).at.toString());
		// DEFAULT_GSON also reads DateTime from an object with named parts; toString(true)
		// includes the milliseconds, printed as .009.
		Holder o = GsonUtils.DEFAULT_GSON.fromJson("{\"at\":{\"year\":2020,\"month\":5,\"day\":30,\"hour\":6,\"minute\":7,\"second\":8,\"millisecond\":9}}", Holder.class);
		assertEquals("2020-05-30 06:07:08.009", o.at.toString(true));
	}

	@Test
	void cashFormats() {
		// The amount is in hundredths: 100000460 gives 1 000 004.60 with space separators and the
		// symbol after it; the no-fraction form rounds up to 1 000 005 with the symbol in front.
		assertEquals("1 000 004.60\u20ac", CashFormats.formatCurrency(100000460, "\u20ac"));
		assertEquals("$1 000 005", CashFormats.formatCurrencyNoFraction(100000460, "$"));
		assertEquals("1 234 567.1235", CashFormats.getDecimalFineFormat().format(1234567.12345));
	}

	@Test
	void lazyWithTimeout() throws Exception {
		AtomicInteger calls = new AtomicInteger();
		// The counter shows how often the supplier ran: the second get is served from the cache,
		// invalidate forces a new call, and 300 ms exceeds the 200 ms timeout, forcing another.
		LazyWithTimeout<Integer> lazy = new LazyWithTimeout<>(200, calls::incrementAndGet);
		assertEquals(1, lazy.get());
		assertEquals(1, lazy.get());
		lazy.invalidate();
		assertEquals(2, lazy.get());
		Thread.sleep(300);
		assertEquals(3, lazy.get());
		// A checked exception thrown by the supplier reaches the caller as a RuntimeException.
		assertThrows(RuntimeException.class, () -> new LazyWithTimeout<>(1, () -> { throw new Exception("x"); }).get());
	}
}
