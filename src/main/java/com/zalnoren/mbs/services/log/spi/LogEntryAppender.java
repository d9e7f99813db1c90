/*
 * Service interface of the log stack's appenders: each entry is handed to every registered one.
 */
package com.zalnoren.mbs.services.log.spi;

import java.io.File;
import java.io.IOException;

public interface LogEntryAppender {

	public void append(Entry event, Object marker);

	public File[] getLogFiles() throws IOException;
}
