/*
 * Stand-in for the mBS utility class: each {} of a pattern takes the next value in order, each
 * {n} value n; all other text stays as given, and a slot without a value stays as written. An
 * array value is shown by its elements.
 */
package com.zalnoren.util.propertiesfile;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NLS {

	private static final Pattern SLOT = Pattern.compile("\\{(\\d{0,9})\\}");

	public static String fmt(String pattern, Object[] params) {
		final StringBuffer result = new StringBuffer();
		final Matcher slot = SLOT.matcher(pattern);
		int next = 0;
		while (slot.find()) {
			final int index = slot.group(1).isEmpty() ? next++ : Integer.parseInt(slot.group(1));
			final Object value = index < params.length ? params[index] : slot.group();
			final String text = value instanceof Object[] ? Arrays.toString((Object[]) value) : String.valueOf(value);
			slot.appendReplacement(result, Matcher.quoteReplacement(text));
		}
		return slot.appendTail(result).toString();
	}
}
