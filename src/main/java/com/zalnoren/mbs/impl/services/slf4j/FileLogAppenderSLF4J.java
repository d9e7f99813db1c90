/*
 * Adapts a FileLogAppender to the LogEntryAppender interface: each entry goes to the wrapped
 * appender's logger through LogStackConfigSLF4J.log, using that appender's MDC flag and its
 * per-level exception suppression.
 */
package com.zalnoren.mbs.impl.services.slf4j;

import com.zalnoren.mbs.impl.services.log.FileLogAppender;
import com.zalnoren.mbs.services.log.spi.Entry;
import com.zalnoren.mbs.services.log.spi.LogEntryAppender;

import java.io.File;
import java.io.IOException;

/**
 * Default file appender.
 */
public class FileLogAppenderSLF4J implements LogEntryAppender {
	
	/**
	 * The file appender.
	 */
	private FileLogAppender fileAppender;
	
	FileLogAppenderSLF4J(FileLogAppender appender) {
		fileAppender = appender;
	}
	
	/* (non-Javadoc)
	 * @see com.zalnoren.mbs.services.log.spi.LogEntryAppender#append(com.zalnoren.mbs.services.log.spi.Entry, java.lang.Object)
	 */
    public void append(Entry event, Object marker) {
    	if (fileAppender.logger != null) {
    		// An entry's exception is dropped when its level is listed in skipExceptions; a null
    		// set keeps exceptions for every level.
    		boolean skipException = (fileAppender.skipExceptions != null) && (fileAppender.skipExceptions.contains(event.getLevel()));
    		LogStackConfigSLF4J.log(fileAppender.logger, event, fileAppender.mdcEnabled, !skipException);
    	}
    }

    public File[] getLogFiles() throws IOException {
    	return null;
    }
}
