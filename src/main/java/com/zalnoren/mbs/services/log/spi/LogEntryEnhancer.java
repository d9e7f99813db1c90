/*
 * Service interface of the log stack's enhancers, called before each entry is made.
 */
package com.zalnoren.mbs.services.log.spi;

public interface LogEntryEnhancer {

	public void enhance();
}
