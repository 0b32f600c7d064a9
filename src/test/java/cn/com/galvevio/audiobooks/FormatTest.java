/*
 * Checks two formatting helpers: one rounds a number to a fixed count of digits and adds a suffix,
 * or returns a fallback for non-numbers; the other turns a count of seconds into clock text.
 */
package cn.com.galvevio.audiobooks;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import cn.com.galvevio.utils.NumberFormatUtil;
import cn.com.galvevio.utils.SinaUtils;

public class FormatTest {
	@Test
	public void numbersAreRoundedToTheirDigitsAndNonNumbersFallBack() {
		assertEquals("2.50", NumberFormatUtil.formatDouble(2.5, 2));
		// 0.125 is exact in binary, yet it gives 0.13 at two digits, so a half rounds up here
		// rather than to the even digit.
		assertEquals("0.13", NumberFormatUtil.formatDouble(0.125, 2));
		assertEquals("12.50 U币", NumberFormatUtil.formatString("12.5", 2, "-", " U币"));
		assertEquals("-", NumberFormatUtil.formatString("abc", 2, "-", " U币"));
		assertEquals("-", NumberFormatUtil.formatString(null, 2, "-", " U币"));
	}

	@Test
	public void secondsReadAsMinutesAndSecondsWithHoursOnlyWhenThereAreSome() {
		assertEquals("00:00", SinaUtils.secToTime(0));
		assertEquals("02:05", SinaUtils.secToTime(125));
		assertEquals("59:59", SinaUtils.secToTime(3599));
		// 3725 s is 1 h 2 min 5 s. The hour field appears only from 3600 up, as the 3599 case
		// shows.
		assertEquals("01:02:05", SinaUtils.secToTime(3725));
	}
}
