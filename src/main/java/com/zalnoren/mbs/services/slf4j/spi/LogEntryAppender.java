/*
 * Service interface of the SLF4J appenders, handed each entry with its marker.
 */
package com.zalnoren.mbs.services.slf4j.spi;

import org.slf4j.Marker;

public interface LogEntryAppender {

	public void append(Entry entry, Marker marker);
}
