/*
 * Amount held as a whole number of hundredths, parsed from decimal text and printed back with
 * exactly two decimals.
 */
package eu.prideno.common.data;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class Money {

	// amount in minor units (cents)
	private final long amount;

	private Money(long amount) {
		this.amount = amount;
	}

	public static Money parse(String text) {
		// Rounds half up to two places before shifting, so "1.005" gives 101. An amount beyond
		// long range throws ArithmeticException.
		return new Money(new BigDecimal(text.trim()).setScale(2, RoundingMode.HALF_UP).movePointRight(2).longValueExact());
	}

	@Override
	public String toString() {
		return BigDecimal.valueOf(amount, 2).toPlainString();
	}
}
