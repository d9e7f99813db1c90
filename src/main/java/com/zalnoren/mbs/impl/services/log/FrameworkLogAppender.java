/*
 * Writes the enabled entries of the log stack to the framework console. Registered as a log-spi
 * LogEntryAppender and as ManagedService under its class name, whose properties name the levels
 * whose exceptions are skipped (skipExceptions, for example "3,4") and mdcEnabled. While an
 * extension appender is set, entries go through it instead.
 */
package com.zalnoren.mbs.impl.services.log;

import com.zalnoren.mbs.services.log.spi.Entry;
import com.zalnoren.mbs.services.log.spi.LogEntryAppender;
import com.zalnoren.util.log.ConsoleLogger;
import com.zalnoren.util.log.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.StringTokenizer;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ManagedService;

public class FrameworkLogAppender implements LogEntryAppender, ManagedService {

	public Dictionary<String, ?> properties;
	public Logger logger = ConsoleLogger.getInstance();
	public Collection<Integer> skipExceptions;

	private final BundleContext context;
	private volatile LogEntryAppender extAppender;
	private ServiceRegistration<?> reg;

	public FrameworkLogAppender(BundleContext context) {
		this.context = context;
	}

	public void register() {

		final Hashtable<String, Object> props = new Hashtable<>(2);
		props.put(Constants.SERVICE_PID, getClass().getName());
		this.reg = this.context.registerService(
				new String[] { LogEntryAppender.class.getName(), ManagedService.class.getName() }, this, props);
	}

	public void close() {

		if (this.reg != null) {
			this.reg.unregister();
			this.reg = null;
		}
	}

	@Override
	public void updated(Dictionary<String, ?> props) {

		this.properties = props;
		this.skipExceptions = (props != null) ? levels(props.get("skipExceptions")) : null;
	}

	/**
	 * Parses a comma separated list of levels; null when there is none.
	 */
	static Collection<Integer> levels(Object value) {

		if (value == null) {
			return null;
		}
		final Collection<Integer> result = new ArrayList<>();
		for (StringTokenizer st = new StringTokenizer(value.toString(), ", "); st.hasMoreTokens();) {
			result.add(Integer.valueOf(st.nextToken()));
		}
		return result;
	}

	public void extAppenderAdded(LogEntryAppender appender) {
		this.extAppender = appender;
	}

	public void extAppenderRemoved() {
		this.extAppender = null;
	}

	@Override
	public void append(Entry event, Object marker) {

		if (!event.isLevelEnabled()) {
			return;
		}
		final LogEntryAppender ext = this.extAppender;
		if (ext != null) {
			ext.append(event, marker);
		} else if (this.logger != null) {
			LogStackConfig.log(this.logger, event,
					(this.skipExceptions == null) || !this.skipExceptions.contains(event.getLevel()));
		}
	}

	@Override
	public File[] getLogFiles() throws IOException {
		return null;
	}
}
