/*
 * Stand-in for the mBS framework host: registers in Felix the services that the mBS framework
 * itself offers, the SystemEventsTracker, the ResourceManager and, while a ConfigurationAdmin
 * is there, an ExtConfigurationAdmin that hands on to it.
 */
package com.zalnoren.mbs.framework.stubs;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.util.tracker.ServiceTracker;

import com.zalnoren.mbs.framework.SystemEventsTracker;
import com.zalnoren.mbs.framework.resman.ResourceManager;
import com.zalnoren.mbs.services.cm.ExtConfigurationAdmin;

public class HostActivator implements BundleActivator {

	private SystemEventsTracker events;
	private ServiceTracker<ConfigurationAdmin, ServiceRegistration<ExtConfigurationAdmin>> cmTracker;

	public void start(final BundleContext context) throws Exception {
		events = new SystemEventsTracker();
		context.addFrameworkListener(events);
		context.addBundleListener(events);
		context.addServiceListener(events);
		context.registerService(SystemEventsTracker.class, events, null);
		context.registerService(ResourceManager.class, new ResourceManager(), null);

		cmTracker = new ServiceTracker<ConfigurationAdmin, ServiceRegistration<ExtConfigurationAdmin>>(context,
				ConfigurationAdmin.class, null) {
			public ServiceRegistration<ExtConfigurationAdmin> addingService(ServiceReference<ConfigurationAdmin> ref) {
				if (context.getService(ref) instanceof ExtConfigurationAdmin) {
					context.ungetService(ref);
					return null;
				}
				return context.registerService(ExtConfigurationAdmin.class,
						new ExtConfigurationAdminImpl(context.getService(ref)), null);
			}

			public void removedService(ServiceReference<ConfigurationAdmin> ref,
					ServiceRegistration<ExtConfigurationAdmin> reg) {
				reg.unregister();
				context.ungetService(ref);
			}
		};
		cmTracker.open();
	}

	public void stop(BundleContext context) throws Exception {
		cmTracker.close();
		context.removeFrameworkListener(events);
		context.removeBundleListener(events);
		context.removeServiceListener(events);
	}
}
