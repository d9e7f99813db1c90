/*
 * Adapts a FrameworkLogAppender to the LogEntryAppender interface: each entry goes to the wrapped
 * appender's logger through LogStackConfigSLF4J.log, with exceptions suppressed per level.
 */
package com.zalnoren.mbs.impl.services.slf4j;

import com.zalnoren.mbs.impl.services.log.FrameworkLogAppender;
import com.zalnoren.mbs.impl.services.log.util.Util;
import com.zalnoren.mbs.services.log.spi.Entry;
import com.zalnoren.mbs.services.log.spi.LogEntryAppender;

import java.io.File;
import java.io.IOException;

/**
 * The {@link FrameworkLogAppender} entry appender.
 * 
 */
class FrameworkLogAppenderSLF4J implements LogEntryAppender {

	private FrameworkLogAppender fwAppender;

	FrameworkLogAppenderSLF4J(FrameworkLogAppender appender) {
		fwAppender = appender;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.zalnoren.mbs.services.log.spi.LogEntryAppender#append(com.zalnoren.mbs.services
	 * .log.spi.Entry, java.lang.Object)
	 */
	public void append(Entry event, Object marker) {
		// The MDC flag is read again from the appender's properties on every call, with false as
		// the default, rather than being held in a field.
		boolean mdcEnabled = Util
				.getBoolean("mdcEnabled", fwAppender.properties, false);
		if (fwAppender.logger != null) {
			// Entries whose level is listed in skipExceptions are logged without their exception;
			// a null set keeps the exception for all levels.
			boolean skipException = (fwAppender.skipExceptions != null)
					&& (fwAppender.skipExceptions
							.contains(event.getLevel()));
			LogStackConfigSLF4J.log(fwAppender.logger, event, mdcEnabled, !skipException);
		}
	}

	public File[] getLogFiles() throws IOException {
		return null;
	}
}
