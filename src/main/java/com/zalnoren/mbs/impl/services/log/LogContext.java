/*
 * Levels of a log context, set through Configuration Admin: the key "level" holds the default
 * level, and a key "level.<logger name>" the level of that logger. getLevel answers the named
 * level, else the default, else null.
 */
package com.zalnoren.mbs.impl.services.log;

import com.zalnoren.mbs.impl.services.log.util.Util;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;

public class LogContext implements ManagedService {

	private static final String LEVEL = "level";
	private static final String LEVEL_PREFIX = "level.";

	private volatile Number defaultLevel;
	private volatile Map<String, Number> levels = new HashMap<>();

	@Override
	public void updated(Dictionary<String, ?> properties) throws ConfigurationException {

		final Map<String, Number> named = new HashMap<>();
		if (properties != null) {
			for (Enumeration<String> keys = properties.keys(); keys.hasMoreElements();) {
				final String key = keys.nextElement();
				final Number level = Util.getNumber(key, properties);
				if (key.startsWith(LEVEL_PREFIX) && level != null) {
					named.put(key.substring(LEVEL_PREFIX.length()), level);
				}
			}
		}
		this.levels = named;
		this.defaultLevel = Util.getNumber(LEVEL, properties);
	}

	public Number getLevel(String name) {

		final Number level = (name != null) ? this.levels.get(name) : null;
		return (level != null) ? level : this.defaultLevel;
	}
}
