/*
 * Turns OSGi framework, bundle and service events into log entries and hands out one LogService
 * per requesting bundle. initEventListener stores the context, registers this object as all three
 * listener kinds and replays the events drained from the system events tracker, all while holding
 * eventSync. Live callbacks check initFinished under the same lock, so a callback that arrives
 * during the replay waits, and the replayed history is logged before it. Replayed and live events
 * go through the same three log helpers. Replayed events supply a bundle id and a recorded
 * timestamp, and live events supply a Bundle and -1.
 */
package com.zalnoren.mbs.impl.services.log.service;

import com.zalnoren.mbs.framework.ExtServiceListener;
import com.zalnoren.mbs.framework.SystemEventEntry;
import com.zalnoren.mbs.framework.SystemEventsTracker;
import com.zalnoren.mbs.impl.services.log.BaseLogger;
import com.zalnoren.mbs.impl.services.log.LogContextTracker;
import com.zalnoren.mbs.impl.services.log.LogStackConfig;

import java.util.List;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;
import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.log.LogService;

public class LogServiceFactory implements ServiceFactory<LogService>, 
										  BundleListener,
										  ExtServiceListener,
										  FrameworkListener {
	/**
	 * Lock that guards initFinished and makes the replay in initEventListener exclusive with the
	 * listener callbacks.
	 */
	private final Object eventSync = new Object();
	private boolean initFinished = false;
	private BundleContext context;
	private final BaseLogger logger;
	private final LogStackConfig config;
	private final LogContextTracker lTracker;
	
	public LogServiceFactory(LogStackConfig config, LogContextTracker lTracker) {
		this.config = config;
		this.lTracker = lTracker;
		// The internal logger is named after the runtime class of this factory.
		this.logger = new BaseLogger(getClass().getName(), config);
	}

	public void initEventListener(BundleContext context, SystemEventsTracker systemEventsTracker) {
		// The context is kept for the getBundle lookups that replayed events need, so this must be
		// set before any event is logged.
		this.context = context;
		synchronized(eventSync) {
			context.addFrameworkListener(this);
			context.addBundleListener(this);
			context.addServiceListener(this);
			
			if (systemEventsTracker != null) {
				// popEvents drains the recorded events, which are replayed in list order while the
				// lock is still held.
				List<SystemEventEntry> initialEvents = systemEventsTracker.popEvents();
				for (SystemEventEntry eventEntry : initialEvents) { 
					logEvent(eventEntry);
				}
			}
			
			// Set last, so callbacks blocked on eventSync only proceed after every replayed event
			// is logged.
			initFinished = true;			
		}
	}
		
	/**
	 * @see org.osgi.framework.ServiceFactory#getService(org.osgi.framework.Bundle, ServiceRegistration)
	 */
	public LogService getService(Bundle bundle, ServiceRegistration<LogService> reg) {		
		// Each requesting bundle gets its own LogServiceImpl bound to that bundle's log context
		// from the tracker.
		return new LogServiceImpl(bundle, config, lTracker.getBundleLogContext(bundle));
	}

	// scope 1 = framework event, 2 = bundle event, 3 = service event
	private void logEvent(SystemEventEntry eventEntry) {
		// Scope 1 routes to framework, 2 to bundle and 3 to service logging, and any other scope
		// is ignored. Bundle is passed as null so the helpers resolve it from the recorded id.
		switch (eventEntry.getEventScope()) {
		case 1:
			logFrameworkEvent(eventEntry.getEventType(), null, eventEntry.getBundleId(), eventEntry.getThrowable(),
					eventEntry.getTimestamp());
			break;
		case 2:
			logBundleEvent(eventEntry.getEventType(), null, eventEntry.getBundleId(), eventEntry.getTimestamp());
			break;
		case 3:
			logServiceChanged(eventEntry.getEventType(), eventEntry.getServiceReference(),
					eventEntry.getTimestamp());
			break;
		default:
			break;
		}
	}

	/**
	 * @see org.osgi.framework.ServiceFactory#ungetService(org.osgi.framework.Bundle, ServiceRegistration, Object)
	 */
	public void ungetService(Bundle bundle, ServiceRegistration<LogService> reg, LogService service) {
		// nothing to release
	}

	
	public void serviceChanged(ServiceEvent event) {
		synchronized (eventSync) {
			// Events seen before initialization has finished are dropped.
			if (!this.initFinished) {
				return;
			}
		}
		
		// Live service events carry -1 as timestamp, unlike replayed ones.
		logServiceChanged(event.getType(), event.getServiceReference(), -1);
	}

	private void logServiceChanged(int type, ServiceReference<?> ref, long timestamp) {
		// Every service event is logged at INFO except MODIFIED, which drops to DEBUG.
		int level = LogService.LOG_INFO;
		String message;
		
		switch(type) {
		case ServiceEvent.REGISTERED:
			message = "Service #{0} {1} (bundle: {2}) REGISTERED";
			break;
		case ServiceEvent.MODIFIED:
			message = "Service #{0} {1} (bundle: {2}) MODIFIED";
			level = LogService.LOG_DEBUG;
			break;
		case ServiceEvent.UNREGISTERING:
			message = "Service #{0} {1} (bundle: {2}) UNREGISTERING";
			break;
		case 0x00000014:
			// This message has no {2} placeholder, so the bundle id argument does not show in its
			// text.
			message = "Service #{0} {1} UNREGISTERED";
			break;
		default:
			message = "Service #{0} {1} (bundle: {2}) CHANGED";
			break;
		}		
		
		// The reference's bundle can be null, for example after the service has been unregistered.
		// In that case the id is logged as "-1".
		Bundle bundle = ref.getBundle();
		long bid = (null == bundle) ? -1L : bundle.getBundleId();
		this.logger.log(level,
						message, 
						new Object[] { 
							ref.getProperty(Constants.SERVICE_ID), 
							ref.getProperty(Constants.OBJECTCLASS),
							String.valueOf(bid) }, 
						bundle,
						ref,
						timestamp);
	}

	
	/* (non-Javadoc)
	 * @see org.osgi.framework.BundleListener#bundleChanged(org.osgi.framework.BundleEvent)
	 */
	public void bundleChanged(BundleEvent event) {
		synchronized (eventSync) {
			if (!this.initFinished) {
				return;
			}
		}

		// Live bundle events pass the Bundle itself and -1 for both the id and the timestamp.
		logBundleEvent(event.getType(), event.getBundle(), -1L, -1L);
	}	
	
	
	private void logBundleEvent(int type, Bundle bundle, long bundleId, long timestamp ) {
		String message = null;
        
        switch(type) {
        case BundleEvent.INSTALLED:
            message = "Bundle #{0} - \"{1}\": INSTALLED";
            break;
        case BundleEvent.STARTED:
            message = "Bundle #{0} - \"{1}\": STARTED";
            break;
        case BundleEvent.STOPPED:
            message = "Bundle #{0} - \"{1}\": STOPPED";
            break;
        case BundleEvent.UPDATED:
            message = "Bundle #{0} - \"{1}\": UPDATED";
            break;
        case BundleEvent.UNINSTALLED:
            message = "Bundle #{0} - \"{1}\": UNINSTALLED";
            // Besides logging, an uninstall drops the bundle's log context from the tracker. The
            // id comes from the Bundle when one is given, or else from the replayed id.
            this.lTracker.removeBundle(null != bundle ? bundle.getBundleId() : bundleId);
            break;
        case BundleEvent.RESOLVED:
            message = "Bundle #{0} - \"{1}\": RESOLVED";
            break;
        case BundleEvent.UNRESOLVED:
        	message = "Bundle #{0} - \"{1}\": UNRESOLVED";
        	break;
        case BundleEvent.STARTING:
        	message = "Bundle #{0} - \"{1}\": STARTING";
        	break;
        case BundleEvent.STOPPING:
        	message = "Bundle #{0} - \"{1}\": STOPPING";
        	break;
        default:
            message = "Bundle #{0} - \"{1}\": CHANGED ({2})";
            break;
        }
		
        // bundle is null for events replayed from the system events tracker
        if (null == bundle) {
        	// getBundle can return null if the id is no longer installed, and then nameOf yields
        	// an empty name.
        	bundle = this.context.getBundle(bundleId);
        }
        else {
        	// For live events the -1 placeholder is replaced by the real id before formatting.
        	bundleId = bundle.getBundleId();
        }
        
		// Arguments are {0} id, {1} short name and {2} numeric type, and only the default CHANGED
		// message uses {2}. For example, type 0x1000 on bundle 5 gives "Bundle #5 - "x": CHANGED
		// (4096)".
		this.logger.log(LogService.LOG_INFO, 
		                message,
		                new Object[] { String.valueOf(bundleId), nameOf(bundle), String.valueOf(type) },				                 
		                bundle,
		                null, // as service is null
		                timestamp);		
	}
	
	
	/* (non-Javadoc)
	 * @see org.osgi.framework.FrameworkListener#frameworkEvent(org.osgi.framework.FrameworkEvent)
	 */
	public void frameworkEvent(FrameworkEvent event) {

		synchronized (eventSync) {
			if (!this.initFinished) {
				return;
			}
		}
		
		// The framework event's throwable is forwarded, and the timestamp is -1 as for the other
		// live events.
		logFrameworkEvent(event.getType(), event.getBundle(), -1L, event.getThrowable(), -1L);
	}


	private void logFrameworkEvent(int type, Bundle bundle, long bundleId, Throwable t, long timestamp) {
		int level = LogService.LOG_INFO;
		String message; 
		
		switch(type) {
        case FrameworkEvent.STARTED:
            message = "FrameworkEvent STARTED";
            break;
        case FrameworkEvent.ERROR:
            message = "FrameworkEvent ERROR";
            // Only ERROR raises the level. WARNING is logged at INFO like the rest.
            level = LogService.LOG_ERROR;
            break;            
        case FrameworkEvent.PACKAGES_REFRESHED:
        	message = "FrameworkEvent PACKAGES_REFRESHED";
        	break;
        case FrameworkEvent.STARTLEVEL_CHANGED:
            message = "FrameworkEvent STARTLEVEL_CHANGED";
            break;
        case FrameworkEvent.WARNING:
            message = "FrameworkEvent WARNING";
            break;  
        case FrameworkEvent.INFO:
            message = "FrameworkEvent INFO";
            break;
        default:
            message = "FrameworkEvent #{0}";
            break;
        }
		
        // bundle is null for events replayed from the system events tracker
        if (null == bundle) {
        	// Only replayed events arrive with a null bundle, so the id is resolved here. Live
        	// events keep the Bundle from the event.
        	bundle = this.context.getBundle(bundleId);
        }
        
		// {0} is used only by the default message. The throwable rides along as the second
		// argument.
		this.logger.log(level, 
		                message,
		                new Object[] { String.valueOf(type), t },				                 
		                bundle,
		                null, // as service is null
		                timestamp);
	}

	
	/**
     * @param bundle the bundle of which to create a pretty name
     * @return the "prettified" name based on the name of the JAR
     */

    private static final String nameOf(final Bundle bundle) {
        if (null == bundle) {
            // A missing bundle gives an empty name rather than failing.
            return "";
        }

        String jarName = bundle.getLocation();
        int jarNameLen = jarName.length();

        // A trailing '/' is cut off, so that directory locations still yield their last path
        // element.
        if (jarName.charAt(jarNameLen-1) == '/') {
            jarName = jarName.substring(0, jarNameLen-1);
            jarNameLen--;
        } 

        // Swapping one character for another keeps the length, so jarNameLen stays valid.
        jarName = jarName.replace('\\', '/');

        int jarNameStart = 0;

        // skip everything up to the last ':' (e.g. a protocol prefix)
        int idx = 0;

        // Each pass moves the start past the next ':', so the loop stops after the last one.
        while ((idx = jarName.indexOf(':', jarNameStart)) != -1) {
            jarNameStart = idx+1;
        }

        idx = jarName.lastIndexOf('/');

        // The last '/' overrides the colon position when it lies at index 1 or beyond.
        if (idx > 0) {
            jarNameStart = idx+1;
        }

        int jarNameEnd = -1;
        String jarNameL = jarName.toLowerCase(); //$NON-NLS-1$

        // The first ".jar", ".zip" or ".jxe" after the start ends the name, checked in that order.
        // The search is case-insensitive through the lowercased copy, and if none is found the
        // whole rest is kept.
        jarNameEnd = jarNameL.indexOf(".jar", jarNameStart);

        if (jarNameEnd < 0) {
            jarNameEnd = jarNameL.indexOf(".zip", jarNameStart);
        }

        if(jarNameEnd < 0 ){
            jarNameEnd = jarNameL.indexOf(".jxe", jarNameStart);
        }

        if (jarNameEnd < 0) {
            jarNameEnd = jarNameLen;
        }

        // Example: "file:C:\bundles\Foo.JAR/" becomes "file:C:/bundles/Foo.JAR", the start moves
        // past "bundles/", ".jar" is found, and the result is "Foo".
        return jarName.substring(jarNameStart, jarNameEnd);
    }	
}
