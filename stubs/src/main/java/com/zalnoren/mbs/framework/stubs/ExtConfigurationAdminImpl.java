/*
 * Stand-in for the mBS configuration admin: an ExtConfigurationAdmin that hands every call on to
 * the framework's ConfigurationAdmin. Configurations made without a location are left unbound,
 * so they go to the bundle whose service has their pid, not to this stand-in bundle.
 */
package com.zalnoren.mbs.framework.stubs;

import java.io.IOException;

import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

import com.zalnoren.mbs.services.cm.ExtConfigurationAdmin;

class ExtConfigurationAdminImpl implements ExtConfigurationAdmin {

	private final ConfigurationAdmin cm;

	ExtConfigurationAdminImpl(ConfigurationAdmin cm) {
		this.cm = cm;
	}

	public Configuration findConfiguration(String pid) {
		try {
			Configuration[] configs = cm.listConfigurations("(service.pid=" + pid + ")");
			return (configs == null) ? null : configs[0];
		} catch (IOException e) {
			return null;
		} catch (InvalidSyntaxException e) {
			return null;
		}
	}

	public Configuration createFactoryConfiguration(String factoryPid) throws IOException {
		return cm.createFactoryConfiguration(factoryPid, null);
	}

	public Configuration createFactoryConfiguration(String factoryPid, String location) throws IOException {
		return cm.createFactoryConfiguration(factoryPid, location);
	}

	public Configuration getConfiguration(String pid, String location) throws IOException {
		return cm.getConfiguration(pid, location);
	}

	public Configuration getConfiguration(String pid) throws IOException {
		return cm.getConfiguration(pid, null);
	}

	public Configuration[] listConfigurations(String filter) throws IOException, InvalidSyntaxException {
		return cm.listConfigurations(filter);
	}
}
