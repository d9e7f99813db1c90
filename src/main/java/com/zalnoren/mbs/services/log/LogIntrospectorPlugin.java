/*
 * Service that names bundles to skip when the SLF4J binding looks for the bundle that made a call.
 */
package com.zalnoren.mbs.services.log;

import java.util.Collection;

public interface LogIntrospectorPlugin {

	public Collection<String> getSkippedBundleSymbolicNames();
}
