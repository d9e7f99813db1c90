/*
 * Bridge from java.util.logging: while started it sits on the JUL root logger and logs each
 * record, with its thrown exception, through the log stack under the record's logger name.
 */
package com.zalnoren.mbs.impl.services.log.jul;

import com.zalnoren.mbs.impl.services.log.BaseLogger;
import com.zalnoren.mbs.impl.services.log.LogContextTracker;
import com.zalnoren.mbs.impl.services.log.LogExtensionActivator;
import com.zalnoren.mbs.impl.services.log.LogStackConfig;
import com.zalnoren.mbs.services.log.spi.LogEntryAppender;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.osgi.framework.BundleContext;
import org.osgi.service.log.LogService;

public class LogHandler extends Handler implements LogExtensionActivator {

	private volatile LogStackConfig config;

	public LogHandler() {
		// publish uses this formatter's formatMessage, which fills the record's parameters and
		// resource bundle text into the message.
		setFormatter(new SimpleFormatter());
	}

	public void init(LogStackConfig config, LogContextTracker tracker) {
		// Until init has run, publish drops every record.
		this.config = config;
	}

	public void start(BundleContext context) throws Exception {
		// The root logger receives the records of every logger that passes them on to its parents.
		Logger.getLogger("").addHandler(this);
	}

	public void stop(BundleContext context) throws Exception {
		Logger.getLogger("").removeHandler(this);
	}

	public LogEntryAppender getExtensionAppender(LogEntryAppender baseAppender) {
		// The bridge changes no appender; each base appender keeps writing as before.
		return baseAppender;
	}

	@Override
	public void publish(LogRecord record) {

		final LogStackConfig stack = this.config;
		if (stack == null || record == null) {
			return;
		}
		final int value = record.getLevel().intValue();
		// SEVERE and above give ERROR, WARNING gives WARNING, CONFIG up to just below WARNING
		// gives INFO, and lower levels give DEBUG; Level.INFO (800) lies between CONFIG (700) and
		// WARNING (900), so it maps to LOG_INFO, while FINE (500) maps to LOG_DEBUG.
		final int level = (value >= Level.SEVERE.intValue()) ? LogService.LOG_ERROR
				: (value >= Level.WARNING.intValue()) ? LogService.LOG_WARNING
				: (value >= Level.CONFIG.intValue()) ? LogService.LOG_INFO : LogService.LOG_DEBUG;
		final Throwable thrown = record.getThrown();
		// String.valueOf turns a missing logger name into "null"; the record's own millis keep the
		// time it was made rather than the time it is published.
		new BaseLogger(String.valueOf(record.getLoggerName()), stack).log(level, getFormatter().formatMessage(record),
				(thrown != null) ? new Object[] { thrown } : null, null, null, record.getMillis());
	}

	@Override
	public void flush() {
		// entries are written by the appenders
	}

	@Override
	public void close() {
		// nothing held
	}
}
