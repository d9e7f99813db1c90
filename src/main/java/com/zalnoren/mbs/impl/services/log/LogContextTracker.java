/*
 * Keeps one LogContextBundle per bundle id, creating and registering it with the bundle context
 * the first time a bundle asks for one, and closing it when the bundle is removed or the tracker
 * is disposed. Both the lookup and the configuration removal run through
 * SecurityUtil.doPrivileged, which calls back into dispatchPrivileged with an operation code that
 * routes to the private worker methods ending in 0. On removal, the configuration is found by the
 * context's pid and deleted. The lookup goes first through the ExtConfigurationAdmin held by
 * Activator.cmTracker, and otherwise through a ConfigurationAdmin fetched from the registry. Any
 * failure during that lookup or delete is swallowed.
 */
package com.zalnoren.mbs.impl.services.log;

import com.zalnoren.mbs.services.cm.ExtConfigurationAdmin;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.SecurityUtil;

import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.util.tracker.ServiceTracker;

public class LogContextTracker implements PrivilegedDispatcher {

	/**
	 * Operation codes passed through doPrivileged and switched on in dispatchPrivileged, so they
	 * must stay distinct.
	 */
	private static final int GET_LOG_CONTEXT = 0;
	private static final int REMOVE_CONFIGURATION = 1;

	private BundleContext context;
	private SecurityUtil su;
	/**
	 * Keyed by bundle id; filled by getBundleLogContext0 and emptied by removeBundle and dispose.
	 */
	private Map<Long, LogContextBundle> bundles = new HashMap<>();

	protected LogContextTracker(BundleContext context) {

		this.context = context;
		this.su = new SecurityUtil(false);
	}

	private void removeConfiguration(LogContextBundle config) {

		try {
			// Checked exceptions from the privileged call are rethrown as a RuntimeException that
			// carries only their toString text, while runtime exceptions and errors pass through
			// unchanged.
			this.su.doPrivileged(this, REMOVE_CONFIGURATION, config);
		} catch (RuntimeException e) {
			throw e;
		} catch (Error e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
	}

	private void removeConfiguration0(LogContextBundle config) {

		final String pid = config.getPid();

		// A context without a pid has no configuration to delete.
		if (pid == null) {
			return;
		}

		// If the CM tracker has not been set up, nothing is deleted.
		ServiceTracker<ExtConfigurationAdmin, ExtConfigurationAdmin> tracker = Activator.cmTracker;

		if (tracker == null) {
			return;
		}

		final ExtConfigurationAdmin ext = tracker.getService();
		Configuration cmdata = null;

		if (ext != null) {
			cmdata = ext.findConfiguration(pid);
		} else {
			// we must load the CM service directly from the factory
			final ServiceReference<ConfigurationAdmin> ref = this.context.getServiceReference(ConfigurationAdmin.class);
			ConfigurationAdmin cm = (ref != null) ? this.context.getService(ref) : null;

			if (cm != null) {
				Configuration[] configs = null;
				try {
					// The pid is escaped so that filter characters cannot change the query, and
					// only the first match is used; for example, pid a(b gives the filter
					// (service.pid=a\(b).
					configs = cm.listConfigurations("(service.pid=" + escapeFilterValue(pid) + ')');
				} catch (Exception e) {

				} finally {
					// The reference is released in finally, so it is returned even if listing
					// throws.
					this.context.ungetService(ref);
				}

				cmdata = (configs != null && configs.length > 0) ? configs[0] : null;
			}
		}

		try {
			if (cmdata != null) {
				cmdata.delete();
			}
		} catch (Exception e) {
			// ignore
		}
	}

	/**
	 * Escapes the characters that have a special meaning in an LDAP filter value.
	 */
	private static String escapeFilterValue(String value) {

		final StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			final char ch = value.charAt(i);
			if (ch == '\\' || ch == '*' || ch == '(' || ch == ')') {
				sb.append('\\');
			}
			sb.append(ch);
		}
		return sb.toString();
	}

	public LogContextBundle getBundleLogContext(Bundle bundle) {

		try {
			return (LogContextBundle) this.su.doPrivileged(this, GET_LOG_CONTEXT, bundle);
		} catch (RuntimeException e) {
			throw e;
		} catch (Error e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
	}

	private LogContextBundle getBundleLogContext0(Bundle bundle) {

		// Boxed id used as the map key; the context is looked up, and when none is stored yet
		// created and stored, under the lock, and then registered outside it.
		Long bid = Long.valueOf(bundle.getBundleId());
		LogContextBundle lcb;

		synchronized (this) {
			lcb = this.bundles.get(bid);
			if (lcb != null) {
				return lcb;
			}

			lcb = createLogContextBundle(bundle);
			this.bundles.put(bid, lcb);
		}

		lcb.register(this.context);

		return lcb;
	}

	/**
	 * Hook for subclasses to supply their own context type; the default passes the prefixes log_
	 * and "Log: ".
	 */
	protected LogContextBundle createLogContextBundle(Bundle bundle) {

		return new LogContextBundle(bundle, "log_", "Log: ");
	}

	public void removeBundle(long bid) {

		// An unknown id does nothing; a known one is closed before its configuration is deleted.
		final LogContextBundle config;
		synchronized (this) {
			config = this.bundles.remove(bid);
		}
		if (null != config) {
			config.close();
			removeConfiguration(config);
		}
	}

	final public Object dispatchPrivileged(int type, Object arg1, Object arg2, Object arg3, Object arg4) throws Exception {

		// Unknown codes fall through and return null.
		switch (type) {
		case GET_LOG_CONTEXT:
			return getBundleLogContext0((Bundle) arg1);
		case REMOVE_CONFIGURATION:
			removeConfiguration0((LogContextBundle) arg1);
			break;
		}

		return null;
	}

	public synchronized void dispose() {

		// Unlike removeBundle, this only closes the contexts and leaves their configurations in
		// place.
		for (LogContextBundle context : this.bundles.values()) {
			context.close();
		}

		this.bundles.clear();
	}

}
