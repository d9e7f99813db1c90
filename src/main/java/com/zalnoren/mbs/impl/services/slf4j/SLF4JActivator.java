/*
 * Plugs SLF4J into the log stack as a LogExtensionActivator. init stores the config and context
 * tracker that start later passes to the LogStackConfigSLF4J bridge and to the OSGiLoggerFactory.
 * start installs that factory in the StaticLoggerBinder singleton and registers it as a bundle
 * listener. stop notifies and reinstates SimpleLoggerFactory, removes the listener, disposes the
 * bridge and clears the stored references. getExtensionAppender wraps the two known appender types
 * in their SLF4J adapters.
 */
package com.zalnoren.mbs.impl.services.slf4j;

import com.zalnoren.mbs.impl.services.log.FileLogAppender;
import com.zalnoren.mbs.impl.services.log.FrameworkLogAppender;
import com.zalnoren.mbs.impl.services.log.LogContextTracker;
import com.zalnoren.mbs.impl.services.log.LogExtensionActivator;
import com.zalnoren.mbs.impl.services.log.LogStackConfig;
import com.zalnoren.mbs.impl.services.slf4j.logger.OSGiLoggerFactory;
import com.zalnoren.mbs.impl.services.slf4j.logger.SimpleLoggerFactory;
import com.zalnoren.mbs.services.log.spi.LogEntryAppender;

import org.osgi.framework.BundleContext;
import org.slf4j.impl.StaticLoggerBinder;

/**
 * The SLF4J extension.
 * 
 *
 */
public final class SLF4JActivator implements LogExtensionActivator {
	
	private OSGiLoggerFactory factory;
	private LogStackConfig logStackConfig;
	private LogContextTracker lTracker;
	private LogStackConfigSLF4J slf4jConfig;

    public final void start(BundleContext context) throws Exception {
		slf4jConfig = new LogStackConfigSLF4J(context, logStackConfig);
		factory = new OSGiLoggerFactory(context, logStackConfig, lTracker);
		// The OSGi factory is installed in the binder before SimpleLoggerFactory is notified
		// through loggerFacadeInit.
		StaticLoggerBinder.getSingleton().factory = factory;
		SimpleLoggerFactory.INSTANCE.loggerFacadeInit();
		context.addBundleListener(factory);
	}

    public final void stop(BundleContext context) throws Exception {
		// Reverses start: the simple factory is notified first and then reinstated as the binder's
		// factory.
		SimpleLoggerFactory.INSTANCE.loggerFacadeDisposed();
		StaticLoggerBinder.getSingleton().factory = SimpleLoggerFactory.INSTANCE;
		if (factory != null) {
			context.removeBundleListener(factory);
		}
		if (slf4jConfig != null) {
			slf4jConfig.dispose();
			slf4jConfig = null;
		}
		lTracker = null;
		logStackConfig = null;
	}

	public void init(LogStackConfig logStackConfig, LogContextTracker lTracker) {
		this.logStackConfig = logStackConfig;
		this.lTracker = lTracker;
	}

	/**
	 * FrameworkLogAppender is checked first, so an appender that is an instance of both types gets
	 * the framework adapter. Any other type, or null, causes an IllegalArgumentException naming
	 * the class or "null value".
	 */
	public LogEntryAppender getExtensionAppender(LogEntryAppender appender) {
		if (appender instanceof FrameworkLogAppender) {
			return new FrameworkLogAppenderSLF4J((FrameworkLogAppender)appender);
		} else if (appender instanceof FileLogAppender) {
			return new FileLogAppenderSLF4J((FileLogAppender)appender);
		}
		throw new IllegalArgumentException("Invalid log entry appender: " 
				+ ((appender != null) ? appender.getClass().getName() : "null value"));
	}
}
