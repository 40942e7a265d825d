/*
 * Wraps a LocalDateTime that is read from lenient text, built from its fields or taken from the
 * clock. It prints back as a full date-time or a time alone, with optional milliseconds.
 * Comparisons and differences work directly on the wrapped value.
 */
package eu.prideno.common.data;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;

public class DateTime {

	// yyyy-MM-dd, then optionally ( |T)HH:mm, :ss, .SSS
	private static final DateTimeFormatter PARSER = new DateTimeFormatterBuilder()
			.appendPattern("yyyy-MM-dd")
			.optionalStart().optionalStart().appendLiteral(' ').optionalEnd().optionalStart().appendLiteral('T').optionalEnd()
			.appendPattern("HH:mm")
			.optionalStart().appendPattern(":ss")
			.optionalStart().appendFraction(ChronoField.NANO_OF_SECOND, 1, 9, true).optionalEnd()
			.optionalEnd().optionalEnd()
			.parseDefaulting(ChronoField.HOUR_OF_DAY, 0)
			.parseDefaulting(ChronoField.MINUTE_OF_HOUR, 0)
			.parseDefaulting(ChronoField.SECOND_OF_MINUTE, 0)
			.toFormatter();

	/**
	 * Output always uses a space separator and full seconds, so text the lenient parser accepted
	 * with a 'T' or without seconds, such as "...T08:30", prints back as "... 08:30:00".
	 */
	private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final DateTimeFormatter DATE_TIME_MS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");
	private static final DateTimeFormatter TIME_MS = DateTimeFormatter.ofPattern("HH:mm:ss.SSS");

	private final LocalDateTime value;

	public DateTime() {
		value = LocalDateTime.now();
	}

	/**
	 * Trims the text, then requires the date; the time parts are optional and any missing hour,
	 * minute or second defaults to zero, so a bare date means midnight. Text that does not match
	 * throws DateTimeParseException.
	 */
	public DateTime(String text) {
		value = LocalDateTime.parse(text.trim(), PARSER);
	}

	public DateTime(int year, int month, int day, int hour, int minute, int second, int millisecond) {
		// Milliseconds become nanoseconds, so 250 becomes 250000000; a value outside 0..999 makes
		// LocalDateTime.of throw DateTimeException.
		value = LocalDateTime.of(year, month, day, hour, minute, second, millisecond * 1000000);
	}

	@Override
	public String toString() {
		return toString(false);
	}

	/**
	 * The pattern prints three fraction digits, so any precision below the millisecond is cut off,
	 * not rounded.
	 */
	public String toString(boolean milliseconds) {
		return value.format(milliseconds ? DATE_TIME_MS : DATE_TIME);
	}

	public String toTimeString(boolean milliseconds) {
		return value.format(milliseconds ? TIME_MS : TIME);
	}

	/**
	 * Strictly later: equal times give false.
	 */
	public boolean after(DateTime other) {
		return value.isAfter(other.value);
	}

	/**
	 * Compares calendar dates only; the times are ignored.
	 */
	public boolean sameday(DateTime other) {
		return value.toLocalDate().equals(other.value.toLocalDate());
	}

	public static int daysBetween(DateTime a, DateTime b) {
		// Counts calendar-date changes, not 24-hour spans, and drops the sign. For example, 23:59
		// on one day to 00:01 on the next gives 1, and the order of a and b makes no difference.
		return (int) Math.abs(ChronoUnit.DAYS.between(a.value.toLocalDate(), b.value.toLocalDate()));
	}

	public static int secondsBetween(DateTime a, DateTime b) {
		// Whole seconds only, truncated toward zero and then made positive, so two values 1.9
		// seconds apart give 1.
		return (int) Math.abs(ChronoUnit.SECONDS.between(a.value, b.value));
	}
}
