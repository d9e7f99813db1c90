/*
 * Stand-in for the activator of another mBS bundle that bundle.Activator embeds; that bundle is
 * not part of this project, so this one only starts and stops.
 */
package com.zalnoren.mbs.impl.services.slf4j.eventadmin;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

	public void start(BundleContext context) throws Exception {
	}

	public void stop(BundleContext context) throws Exception {
	}
}
