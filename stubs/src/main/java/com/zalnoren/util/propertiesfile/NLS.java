/*
 * Stand-in for the mBS utility class: fills the {0}, {1} ... placeholders of a pattern with the
 * given values, as java.text.MessageFormat does; an array value is shown by its elements.
 */
package com.zalnoren.util.propertiesfile;

import java.text.MessageFormat;
import java.util.Arrays;

public class NLS {

	public static String fmt(String pattern, Object[] params) {
		final Object[] values = params.clone();
		for (int i = 0; i < values.length; i++) {
			if (values[i] instanceof Object[]) {
				values[i] = Arrays.toString((Object[]) values[i]);
			}
		}
		return MessageFormat.format(pattern, values);
	}
}
