/*
 * Stand-in for the mBS configuration admin type: ConfigurationAdmin with a direct lookup of one
 * configuration by its pid.
 */
package com.zalnoren.mbs.services.cm;

import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

public interface ExtConfigurationAdmin extends ConfigurationAdmin {

	/**
	 * Returns the existing configuration with the given pid, or null.
	 */
	Configuration findConfiguration(String pid);
}
