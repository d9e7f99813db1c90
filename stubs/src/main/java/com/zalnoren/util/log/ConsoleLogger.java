/*
 * Stand-in for the mBS utility class: the shared Logger that prints each line to System.out, with
 * the stack trace of any throwable.
 */
package com.zalnoren.util.log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ConsoleLogger implements Logger {

	private static final ConsoleLogger INSTANCE = new ConsoleLogger();

	private static final String[] LEVELS = { "", "ERROR", "WARNING", "INFO", "DEBUG" };

	public static ConsoleLogger getInstance() {
		return INSTANCE;
	}

	public void log(int level, long time, long moduleId, String msg, Throwable t) {
		String name = (level > 0 && level < LEVELS.length) ? LEVELS[level] : String.valueOf(level);
		String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(time));
		synchronized (System.out) {
			System.out.println(date + " " + name + " [" + moduleId + "] " + msg);
			if (t != null) {
				t.printStackTrace(System.out);
			}
		}
	}
}
