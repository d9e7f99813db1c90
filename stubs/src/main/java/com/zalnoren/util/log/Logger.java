/*
 * Stand-in for the mBS utility type: a sink for log lines with level, time, module id, message
 * and throwable.
 */
package com.zalnoren.util.log;

public interface Logger {

	void log(int level, long time, long moduleId, String msg, Throwable t);
}
