/*
 * Formats numbers for display through BigDecimal rather than String.format, so the rounding and
 * the decimal point don't depend on the locale. Text that isn't a number turns into the caller's
 * fallback.
 */
package cn.com.galvevio.utils;

import java.math.BigDecimal;

public class NumberFormatUtil {

	/**
	 * Rounds half up to exactly digits decimals, whatever the locale: 2.5 with 2 gives "2.50".
	 */
	public static String formatDouble(double value, int digits) {
		// Double.toString keeps the shortest decimal form, so 2.675 with 2 digits gives "2.68";
		// new BigDecimal(2.675) would see 2.67499… and give "2.67".
		return new BigDecimal(Double.toString(value)).setScale(digits, BigDecimal.ROUND_HALF_UP).toPlainString();
	}

	/**
	 * Formats a number given as text and appends suffix; text that is not a number gives fallback.
	 * For example "12.5", 2, "-", " U币" gives "12.50 U币".
	 */
	public static String formatString(String text, int digits, String fallback, String suffix) {
		if (text == null) {
			return fallback;
		}
		try {
			// "NaN" parses, but BigDecimal rejects it with a NumberFormatException, so it also
			// gives fallback.
			return formatDouble(Double.parseDouble(text.trim()), digits) + suffix;
		} catch (NumberFormatException e) {
			return fallback;
		}
	}
}
