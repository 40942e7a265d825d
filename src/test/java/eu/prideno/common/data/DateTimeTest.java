package eu.prideno.common.data;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class DateTimeTest {

	@Test
	void parsingAndFormats() {
		assertEquals("2020-05-30 00:00:00.000", new DateTime("2020-05-30").toString(true));
		assertEquals("2020-05-30 06:27:00", new DateTime("2020-05-30 06:27").toString());
		assertEquals("2020-05-30 06:27:32", new DateTime("2020-05-30T06:27:32").toString(false));
		assertEquals("06:27:32.123", new DateTime("2020-05-30 06:27:32.123").toTimeString(true));
		assertEquals("2020-02-03 04:05:06.007", new DateTime(2020, 2, 3, 4, 5, 6, 7).toString(true));
		assertThrows(RuntimeException.class, () -> new DateTime("30.05.2020"));
	}

	@Test
	void between() {
		DateTime late = new DateTime("2020-05-30 23:59:30");
		DateTime early = new DateTime("2020-05-31 00:00:10");
		assertEquals(1, DateTime.daysBetween(late, early));
		assertEquals(1, DateTime.daysBetween(early, late));
		assertEquals(0, DateTime.daysBetween(early, new DateTime("2020-05-31 23:00")));
		assertEquals(40, DateTime.secondsBetween(early, late));
		assertTrue(early.after(late));
		assertFalse(early.sameday(late));
	}
}
