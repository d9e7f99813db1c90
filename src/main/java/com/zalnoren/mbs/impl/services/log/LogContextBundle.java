/*
 * Log context of one bundle, registered as ManagedService under pid <pidPrefix><bsn>. A level it
 * does not hold comes from globalConfig, and at last from mbs.log.level.default.
 */
package com.zalnoren.mbs.impl.services.log;

import java.util.Hashtable;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ManagedService;

public class LogContextBundle extends LogContext {

	/**
	 * getLevel reads it through a local on every call, so a new global context takes effect on the
	 * next lookup.
	 */
	public static LogContext globalConfig;

	private final String pid;
	private final String name;
	/**
	 * A concurrent set, since addLogger may be called from any logging thread.
	 */
	private final Set<String> loggers = ConcurrentHashMap.newKeySet();
	private ServiceRegistration<ManagedService> reg;

	public LogContextBundle(Bundle bundle, String pidPrefix, String namePrefix) {
		// A prefix "log_" and the bundle test.a give the pid log_test.a.
		this.pid = pidPrefix + bundle.getSymbolicName();
		this.name = namePrefix + bundle.getSymbolicName();
	}

	public String getPid() {
		return this.pid;
	}

	public void addLogger(String loggerName) {
		this.loggers.add(loggerName);
	}

	@Override
	public Number getLevel(String loggerName) {

		// This bundle's level for the logger comes first, then its default, then globalConfig's
		// level for the name, then the built-in default; so when only globalConfig answers, 2 say,
		// the logger gets 2.
		Number level = super.getLevel(loggerName);
		final LogContext global = globalConfig;
		if (level == null && global != null) {
			level = global.getLevel(loggerName);
		}
		return (level != null) ? level : Integer.valueOf(Activator.DEFAULT_LOG_LEVEL);
	}

	public synchronized void register(BundleContext context) {

		final Hashtable<String, Object> properties = new Hashtable<>(2);
		properties.put(Constants.SERVICE_PID, this.pid);
		// The description gives Configuration Admin tools a readable name for the pid.
		properties.put(Constants.SERVICE_DESCRIPTION, this.name);
		this.reg = context.registerService(ManagedService.class, this, properties);
	}

	/**
	 * Synchronized with register, so a concurrent register and close cannot both use reg.
	 */
	public synchronized void close() {

		if (this.reg != null) {
			try {
				this.reg.unregister();
			} catch (IllegalStateException e) {
				// already unregistered with the framework
			}
			this.reg = null;
		}
	}
}
