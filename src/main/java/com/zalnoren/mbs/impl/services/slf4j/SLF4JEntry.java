/*
 * Wraps an SLF4J-SPI entry as a log-stack Entry by copying its fields into the superclass, and
 * keeps the original so LogStackConfigSLF4J can reach its marker and MDC map.
 */
package com.zalnoren.mbs.impl.services.slf4j;

import com.zalnoren.mbs.services.log.spi.Entry;

public class SLF4JEntry extends Entry {
	
	private com.zalnoren.mbs.services.slf4j.spi.Entry entry;

	public SLF4JEntry(com.zalnoren.mbs.services.slf4j.spi.Entry entry) {
		super(entry.getLoggerName(), entry.getBundle(), entry.getServiceReference(),
				entry.getLevel(), entry.getMessage(), entry.getException(), entry.isLevelEnabled());
		this.entry = entry;
	}
	
	com.zalnoren.mbs.services.slf4j.spi.Entry getEntry() {
		return entry;
	}
	
}
