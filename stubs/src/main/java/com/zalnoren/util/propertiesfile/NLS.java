/*
 * Stand-in for the mBS utility class: fills the {0}, {1} ... placeholders of a pattern with the
 * given values, as java.text.MessageFormat does.
 */
package com.zalnoren.util.propertiesfile;

import java.text.MessageFormat;

public class NLS {

	public static String fmt(String pattern, Object[] params) {
		return MessageFormat.format(pattern, params);
	}
}
