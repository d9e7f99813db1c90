/*
 * Test helper: the base of the tests, which stops the Felix framework that a test started.
 */
package com.zalnoren.mbs.log.it;

import org.junit.After;

public abstract class EmbeddedFelixTestBase {

	protected Felix felix;

	@After
	public void stop() throws Exception {
		this.felix.stop();
	}
}
