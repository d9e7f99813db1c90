/*
 * Orders log entries newest first: a later time sorts earlier, and on equal times the larger Entry
 * counter sorts earlier. A null sorts before a non-null entry. Entries with equal times must be
 * Entry instances for the counter cast.
 */
package com.zalnoren.mbs.impl.services.log;

import com.zalnoren.mbs.services.log.spi.Entry;

import java.util.Comparator;

import org.osgi.service.log.LogEntry;

/**
 * Utility class needed to sort log entries. The entries can't be compared by time, because they can be logged fast with the same timestamp. In order to sort the most
 * recent first, one more param is needed besides te time 
 */
public class LogEntryComparator implements Comparator<LogEntry> {

	public static final LogEntryComparator SINGLETON = new LogEntryComparator();

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
	 */
	public int compare(LogEntry o1, LogEntry o2) {

		if (o1 == o2) {
			return 0;
		}

		if (null == o1 && null == o2) {
			return 0;
		}

		if (null == o1) {
			return -1;
		}

		if (null == o2) {
			return 1;
		}

		final long t1 = o1.getTime();
		final long t2 = o2.getTime();

		if (t1 == t2) {
			// Compare by the entry counter
			final long c1 = ((Entry) o1).getCounter();
			final long c2 = ((Entry) o2).getCounter();

			// even if two log entries have the same timestamp we return (1, -1) because we want the largest first
			return (c1 < c2) ? 1 : -1;
		}

		// Example: times 5 and 9 give 1, so the entry at 9 sorts first; distinct entries with
		// equal counters also give -1 rather than 0.
		return (t1 < t2) ? 1 : -1;
	}
}
