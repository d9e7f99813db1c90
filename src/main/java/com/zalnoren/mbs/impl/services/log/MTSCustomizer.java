/*
 * Tracker customizer that hands each MetaTypeService it obtains to the FileLogAppenderFactory and
 * releases the reference when the service goes away.
 */
package com.zalnoren.mbs.impl.services.log;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.metatype.MetaTypeService;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

class MTSCustomizer implements ServiceTrackerCustomizer<MetaTypeService, MetaTypeService> {

	private BundleContext context;
	private FileLogAppenderFactory factory;

	MTSCustomizer(BundleContext context, FileLogAppenderFactory factory) {
		this.context = context;
		this.factory = factory;
	}

	public MetaTypeService addingService(ServiceReference<MetaTypeService> reference) {
		MetaTypeService mts = this.context.getService(reference);
		// When getService yields null the factory is left unchanged, and returning null makes the
		// tracker skip this reference.
		if (mts != null) {
			this.factory.setMTS(mts);
		}
		return mts;
	}

	public void modifiedService(ServiceReference<MetaTypeService> reference, MetaTypeService service) {
		// nothing to do
	}

	public void removedService(ServiceReference<MetaTypeService> reference, MetaTypeService service) {
		// Balances the getService call in addingService.
		this.context.ungetService(reference);
	}

}
