/*
 * Bridges the log stack to SLF4J-side extensions by registering itself as both a LogEntryAppender
 * and a LogEntryEnhancer, and forwarding each call to the tracked SLF4J-SPI appender or enhancer
 * services. Forwarding goes through SecurityUtil.doPrivileged, which calls back into
 * dispatchPrivileged with APPEND or ENHANCE. When a ResourceManager was found, each extension runs
 * inside its own resource context. The static log method formats an entry, optionally with its MDC
 * map, for a given Logger, and the two adapter appenders use it as well. The constructor acquires
 * trackers, registrations and the ResourceManager, and dispose releases them.
 */
package com.zalnoren.mbs.impl.services.slf4j;

import com.zalnoren.mbs.framework.resman.ResourceManager;
import com.zalnoren.mbs.impl.services.log.LogStackConfig;
import com.zalnoren.mbs.impl.services.log.util.Util;
import com.zalnoren.mbs.services.log.spi.Entry;
import com.zalnoren.mbs.services.log.spi.LogEntryAppender;
import com.zalnoren.mbs.services.log.spi.LogEntryEnhancer;
import com.zalnoren.util.log.ConsoleLogger;
import com.zalnoren.util.log.Logger;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.SecurityUtil;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;
import org.slf4j.MDC;
import org.slf4j.Marker;

/**
 * Logging appender. 
 *
 */
public class LogStackConfigSLF4J implements LogEntryAppender,
		LogEntryEnhancer, PrivilegedDispatcher {
	
	/**
	 * Operation codes passed through doPrivileged and switched on in dispatchPrivileged.
	 */
	private static final int APPEND = 0;
	private static final int ENHANCE = 1;

	private LogStackConfig config;
	private ServiceRegistration<LogEntryAppender> regApp;
	private ServiceRegistration<LogEntryEnhancer> regEnh;
	private SecurityUtil su;

	private ServiceTracker<com.zalnoren.mbs.services.slf4j.spi.LogEntryAppender, com.zalnoren.mbs.services.slf4j.spi.LogEntryAppender> appTracker;
	private ServiceTracker<com.zalnoren.mbs.services.slf4j.spi.LogEntryEnhancer, com.zalnoren.mbs.services.slf4j.spi.LogEntryEnhancer> enhTracker;
	private BundleContext context;
	private ServiceReference<ResourceManager> resmanRef;
	private ResourceManager resman;

	/**
	 * Both trackers are opened before this object registers itself, so they can already be queried
	 * once the registrations make it callable. The ResourceManager is looked up only once: if it
	 * is absent here, extensions run without a context switch for the whole life of this object.
	 */
	LogStackConfigSLF4J(BundleContext context, LogStackConfig config) {
		this.context = context;
		this.config = config;

		su = new SecurityUtil(false);

		resmanRef = context.getServiceReference(ResourceManager.class);
		if (resmanRef != null) {
			resman = context.getService(resmanRef);
		}

		appTracker = new ServiceTracker<com.zalnoren.mbs.services.slf4j.spi.LogEntryAppender, com.zalnoren.mbs.services.slf4j.spi.LogEntryAppender>(
				context,
				com.zalnoren.mbs.services.slf4j.spi.LogEntryAppender.class,
				null);
		enhTracker = new ServiceTracker<com.zalnoren.mbs.services.slf4j.spi.LogEntryEnhancer, com.zalnoren.mbs.services.slf4j.spi.LogEntryEnhancer>(
				context,
				com.zalnoren.mbs.services.slf4j.spi.LogEntryEnhancer.class,
				null);

		appTracker.open();
		enhTracker.open();
		
		regApp = context.registerService(LogEntryAppender.class, this, null);
		regEnh = context.registerService(LogEntryEnhancer.class, this, null);
	}

	/**
	 * Closes the trackers, then unregisters both services, then releases the ResourceManager. The
	 * resmanRef check matters when no ResourceManager was found at construction.
	 */
	void dispose() {
		if (appTracker != null) {
			appTracker.close();
		}
		if (enhTracker != null) {
			enhTracker.close();
		}
		if (regApp != null) {
			regApp.unregister();
		}
		if (regEnh != null) {
			regEnh.unregister();
		}
		if (resmanRef != null) {
			context.ungetService(resmanRef);
		}
	}



	/**
	 * Puts "position" and "threadName" into the calling thread's SLF4J MDC when the config enables
	 * them, before the tracked enhancers run on that same thread. Any exception from the
	 * privileged dispatch is caught and ignored.
	 */
	public void enhance() {
		if (config.lineNumbersEnabled) {
			String pos = Util.findLineNumber();
			if (null != pos) {
				// When no line number is found, any "position" value already in this thread's MDC
				// stays as it was.
				MDC.put("position", pos);
			}
		}

		if (config.threadNamesEnabled) {
			String name = Thread.currentThread().getName();
			MDC.put("threadName", name);
		}

		try {
			su.doPrivileged(this, ENHANCE, null);
		} catch (Exception e) {
		}
	}

	/**
	 * Calls each tracked SLF4J-SPI enhancer in turn; getServices returns null when none is
	 * tracked. Each enhancer runs under its own ResourceManager context. The previous context is
	 * restored in finally, even if the enhancer throws, so one failing enhancer does not stop the
	 * others or leave its context active.
	 */
	private void enhance0() {
		Object[] enhancersSLF4J = enhTracker.getServices();
		if (enhancersSLF4J != null) {
			for (Object enhancer : enhancersSLF4J) {
				if (enhancer != null) {
					String current = null;
					if (resman != null) {
						current = resman.switchToObjectContext(enhancer);
					}
					try {
						((com.zalnoren.mbs.services.slf4j.spi.LogEntryEnhancer) enhancer).enhance();
					} catch (Exception e) {
					} finally {
						if (current != null) {
							resman.switchToContext(current);
						}
					}
				}
			}
		}
	}



	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.zalnoren.mbs.services.log.spi.LogEntryAppender#append(com.zalnoren.mbs.
	 * services.log.spi.Entry, java.lang.Object)
	 */
	public void append(Entry event, Object marker) {
		// An SLF4J-created entry whose level is enabled and whose marker contains "console" is
		// also written straight to the console logger, with MDC and exception. This happens
		// independently of the extension appenders called afterwards.
		if (event.isLevelEnabled() && (event instanceof SLF4JEntry) 
				&& (marker instanceof Marker) && (((Marker) marker).contains("console"))) {
			log(ConsoleLogger.getInstance(), event, true, true);
		}

		try {
			su.doPrivileged(this, APPEND, event, marker);
		} catch (Exception e) {
		}
	}

	/**
	 * Only null markers or SLF4J Markers are forwarded. One SPI Entry is built and shared by all
	 * appenders. Its marker comes from the wrapped SLF4J entry, while the marker argument is
	 * passed to each appender separately, so the two may differ. The context switching follows the
	 * same pattern as enhance0.
	 */
	private void append0(Entry event, Object marker) {
		if (marker == null || marker instanceof Marker) {
			Object[] appendersSLF4J = appTracker.getServices();
			if (appendersSLF4J != null) {
				Marker evMarker = null;
				if (event instanceof SLF4JEntry) {
					evMarker = ((SLF4JEntry)event).getEntry().getMarker();
				}
				com.zalnoren.mbs.services.slf4j.spi.Entry entry = new com.zalnoren.mbs.services.slf4j.spi.Entry(
						event.getLoggerName(), event.getBundle(),
						event.getServiceReference(), event.getLevel(),
						event.getMessage(), event.getException(), evMarker);

				for (Object appender : appendersSLF4J) {
					if (appender != null) {
						String current = null;
						if (resman != null) {
							current = resman.switchToObjectContext(appender);
						}
						try {
							((com.zalnoren.mbs.services.slf4j.spi.LogEntryAppender) appender).append(
									entry, (Marker) marker);
						} catch (Exception e) {
						} finally {
							if (current != null) {
								resman.switchToContext(current);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Logs the specified event.
	 * 
	 * @param logger the logger that will log a message
	 * @param event
	 *            the event to be logged
	 * @param mdcEnabled
	 *            enable printing of the mdc properties
	 * @param enableExceptions
	 *            enable logging of the exceptions
	 */
	 static final void log(Logger logger, Entry event, boolean mdcEnabled,
			boolean enableExceptions) {
		Bundle bundle = event.getBundle();
		// Entries without a bundle are logged with module id 0.
		long moduleId = (null != bundle) ? bundle.getBundleId() : 0;
		String message = event.getMessage();

		// SLF4J entries use the MDC map captured in the entry. Other entries copy the current
		// thread's MDC, falling back to CACHED_NULL_MAP when that copy is null. A null or empty
		// map adds nothing. Otherwise the map's text follows on a new tab-indented line, e.g.
		// message "started" with {user=x} becomes "started\n\t{user=x}".
		if (mdcEnabled) {
			Map<String, String> map = null;
			if (event instanceof SLF4JEntry) {
				map = ((SLF4JEntry)event).getEntry().getMDCPropertyMap();
			} else {
				map = MDC.getCopyOfContextMap();
				if (map == null) {
					map = com.zalnoren.mbs.services.slf4j.spi.Entry.CACHED_NULL_MAP;
				}
			}
			if (null != map && !map.isEmpty()) {
				message = message + "\n\t" + map;
			}
		}

		Throwable throwable = (enableExceptions) ? event.getException() : null;

		logger.log(event.getLevel(), event.getTime(), moduleId, message,
				throwable);
	}

	/**
	 * Log files come from the wrapped LogStackConfig.
	 */
	public File[] getLogFiles() throws IOException {
		return config.getLogFiles();
	}


	/**
	 * Callback target of su.doPrivileged. APPEND calls append0 with arg1 as the entry and arg2 as
	 * the marker, ENHANCE calls enhance0, and any other code does nothing. The result is null in
	 * every case.
	 */
	public Object dispatchPrivileged(int type, Object arg1, Object arg2,
			Object arg3, Object arg4) throws Exception {
		switch (type) {
			case APPEND:
				append0((Entry) arg1, arg2);
				break;
			case ENHANCE:
				enhance0();
				break;
			default:
				break;
		}
		return null;
	}

}
