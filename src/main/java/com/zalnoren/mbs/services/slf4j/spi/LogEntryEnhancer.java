/*
 * Service interface of the SLF4J enhancers, called before each entry is made, typically to fill
 * the MDC.
 */
package com.zalnoren.mbs.services.slf4j.spi;

public interface LogEntryEnhancer {

	public void enhance();
}
