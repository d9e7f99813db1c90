/*
 * A per-bundle LogService that builds an Entry for each call and appends it to the shared log
 * stack configuration. All four log overloads funnel into logInner and then logEntry. logEntry
 * extracts any throwable, formats the message and tags the entry with whether its level passes the
 * bundle's configured threshold.
 */
package com.zalnoren.mbs.impl.services.log.service;

import com.zalnoren.mbs.impl.services.log.LogContextBundle;
import com.zalnoren.mbs.impl.services.log.LogStackConfig;
import com.zalnoren.mbs.services.log.spi.Entry;
import com.zalnoren.util.propertiesfile.NLS;

import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogService;

/**
 * <code>LogService</code> implementation
 */

public class LogServiceImpl implements LogService {
	private static final String NO_MESSAGE = ""; //$NON-NLS-1$

	private final Bundle bundle;
	private final LogStackConfig config;
	private final LogContextBundle logContext;
	
	/**
	 * Constructor
	 * @param bundle bundle for which the this service is retrieved
	 * @param config  log stack configuration the entries are appended to
	 * @param logContext Bundle paramater associated with this bundle.
	 */
	LogServiceImpl(Bundle bundle, LogStackConfig config, LogContextBundle logContext) {
		this.bundle = bundle;
		this.logContext = logContext;
		this.config = config;
	}
	
	private boolean isLevelEnabled(int level) {
		// The bundle context's level is the highest level still enabled, and null falls back to
		// LOG_INFO. For example, with no level set, LOG_DEBUG (4) > 3 gives false, while LOG_ERROR
		// (1) gives true.
		Number max = this.logContext.getLevel(null);
		
		int maxLevel = (null == max) ? LogService.LOG_INFO : max.intValue();
		
		return level <= maxLevel;
	}

	/**
	 * @see org.osgi.service.log.LogService#log(int, String)
	 */
	public final void log(int level, String message) {
		
		 logInner(null, level, message, null);
	}

	/**
	 * @see org.osgi.service.log.LogService#log(int, String, Throwable)
	 */
	public final void log(int level, String message, Throwable exception) {
		logInner(null, level, message, exception);
	}
	
	/**
	 * @see org.osgi.service.log.LogService#log(ServiceReference, int, String)
	 */
	public final void log(ServiceReference sr, int level, String message) {
		logInner(sr, level, message, null);
	}

	/**
	 * @see org.osgi.service.log.LogService#log(ServiceReference, int, String, Throwable)
	 */
	public void log(ServiceReference sr, int level, String message, Throwable exception) {		
		logInner(sr, level, message, exception);
	}
	
	/**
	 * sends the log entry to the log stack configuration
	 */
	private final void logInner(ServiceReference<?> sr, int level, String message, Throwable exception) {
        // An exception is packed as the only parameter, so logEntry can find it the same way as in
        // a general parameter array.
        Object[] params = (null == exception) ? null : new Object[] { exception };
		this.logEntry(level, message, params, sr);
	}
	
	private final void logEntry(int level, String pattern, Object[] params, ServiceReference<?> ref) {
		Throwable throwable = null;
		
		if (null != params) {
			int last = params.length-1;
			
			// The scan goes from the end, so the last Throwable among the parameters wins.
			for(int i=last; i>=0; --i) {
				if (params[i] instanceof Throwable) {
					throwable = (Throwable)params[i];
					break;
				}
			}
		}
		
		String message;
		
		// Formatting through NLS.fmt happens only when parameters exist. Otherwise the pattern is
		// used verbatim, and a null message becomes NO_MESSAGE.
		if (null == params || null == pattern) {
			message = (pattern != null) ? pattern : NO_MESSAGE;
		}
		else {
			message = NLS.fmt(pattern, params);
		}
		
		// enhance is called before every append.
		this.config.enhance();
		
		// The entry is appended even when the level is disabled. The enabled flag is computed per
		// call and stored in the entry.
		this.config.append(new Entry("", //$NON-NLS-1$
				        	  this.bundle,
				        	  ref,
				        	  level,
				        	  message,
				        	  throwable,
				        	  isLevelEnabled(level)),
					null);
	}
}
