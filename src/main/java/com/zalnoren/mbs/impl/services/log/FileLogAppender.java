/*
 * Writes the enabled entries of a group of bundles to the file <fileBase>.log in its logs
 * directory ("logs" and the group name when not given). The default appender has no bundles and
 * takes every entry; in strict mode it leaves out the bundles of the other file appenders. While
 * an extension appender is set, accepted entries go through it instead.
 */
package com.zalnoren.mbs.impl.services.log;

import com.zalnoren.mbs.services.log.spi.Entry;
import com.zalnoren.mbs.services.log.spi.LogEntryAppender;
import com.zalnoren.util.log.Logger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class FileLogAppender implements LogEntryAppender, Logger {

	/**
	 * Indexed by the numeric level, so 1 gives "ERROR" and 3 gives "INFO"; log prints a level
	 * outside 0 to 4 as its number, so 7 shows as "7".
	 */
	private static final String[] LEVELS = { "NONE", "ERROR", "WARNING", "INFO", "DEBUG" };

	public static FileLogAppender defaultAppender;

	/** The registered appenders, which strict mode consults. */
	private static final List<FileLogAppender> APPENDERS = new CopyOnWriteArrayList<>();

	/**
	 * append hands accepted entries to this logger through LogStackConfig.log, and drops them when
	 * it is null.
	 */
	public Logger logger = this;
	public Collection<Integer> skipExceptions;
	public boolean mdcEnabled;

	/**
	 * append reads it once into a local, so a reset to null between the check and the call cannot
	 * reach ext.append.
	 */
	volatile LogEntryAppender extAppender;

	private final BundleContext context;
	private final Set<String> bundles;
	private final boolean strict;
	private final File file;
	private PrintWriter writer;
	private ServiceRegistration<LogEntryAppender> reg;

	public FileLogAppender(BundleContext context, String name, String dir, String fileBase, String bundles,
			boolean strict) {
		this.context = context;
		// Splits around commas with any spaces, so " a, b ,c " gives the set a, b, c; null means
		// no bundle list, and accepts then decides by strict mode.
		this.bundles = (bundles != null) ? new HashSet<>(Arrays.asList(bundles.trim().split("\\s*,\\s*"))) : null;
		this.strict = strict;
		// With no dir and no fileBase, the name "app" gives logs/app.log, resolved against the
		// working directory.
		this.file = new File((dir != null) ? dir : "logs", ((fileBase != null) ? fileBase : name) + ".log");
	}

	public void register() {
		// Joins the list that strict appenders consult before the service is registered and
		// entries can arrive.
		APPENDERS.add(this);
		this.reg = this.context.registerService(LogEntryAppender.class, this, null);
	}

	/**
	 * Synchronized with log, so the writer is not closed while an entry is being written.
	 */
	public synchronized void close() {

		APPENDERS.remove(this);
		if (this.reg != null) {
			this.reg.unregister();
			this.reg = null;
		}
		if (this.writer != null) {
			this.writer.close();
			this.writer = null;
		}
	}

	private boolean accepts(Bundle bundle) {

		// A null bundle gives a null name, which no bundle set contains, so an appender with a
		// list refuses its entries.
		final String name = (bundle != null) ? bundle.getSymbolicName() : null;
		if (this.bundles != null) {
			return this.bundles.contains(name);
		}
		// Only appenders without a list reach this point; in strict mode an entry whose bundle any
		// registered appender lists is left to that appender.
		if (this.strict) {
			for (FileLogAppender other : APPENDERS) {
				if (other.bundles != null && other.bundles.contains(name)) {
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public void append(Entry event, Object marker) {

		if (!event.isLevelEnabled() || !accepts(event.getBundle())) {
			return;
		}
		final LogEntryAppender ext = this.extAppender;
		if (ext != null) {
			ext.append(event, marker);
		} else if (this.logger != null) {
			// The last argument is false only when skipExceptions lists the entry's level.
			LogStackConfig.log(this.logger, event,
					(this.skipExceptions == null) || !this.skipExceptions.contains(event.getLevel()));
		}
	}

	@Override
	public synchronized void log(int level, long time, long moduleId, String msg, Throwable t) {

		try {
			// The file is opened on the first entry, in append mode, after any missing directories
			// are created.
			if (this.writer == null) {
				this.file.getAbsoluteFile().getParentFile().mkdirs();
				this.writer = new PrintWriter(new FileWriter(this.file, true));
			}
			final String name = (level >= 0 && level < LEVELS.length) ? LEVELS[level] : String.valueOf(level);
			this.writer.println(new Date(time) + " " + name + " [" + moduleId + "] " + msg);
			if (t != null) {
				t.printStackTrace(this.writer);
			}
			// Flushed after each entry, so the file is current even if close is never called.
			this.writer.flush();
		} catch (IOException e) {
			// PrintWriter does not throw on write errors, so only opening the file ends here;
			// writer then stays null and the next entry tries again.
			System.err.println("Cannot write log file " + this.file + ": " + e);
		}
	}

	@Override
	public File[] getLogFiles() throws IOException {
		// An empty array, not null, while nothing has been written yet.
		return this.file.isFile() ? new File[] { this.file } : new File[0];
	}
}
