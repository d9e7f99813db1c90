/*
 * Test helper: activator of the bundles made on the fly. On start eight threads take their first
 * SLF4J logger at once; then it logs through its LogService
 * at INFO and DEBUG, and through SLF4J at INFO with two arguments and the MDC value "caller".
 */
package com.zalnoren.mbs.log.it;

import java.util.concurrent.CountDownLatch;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogService;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class Caller implements BundleActivator {

	public void start(BundleContext context) throws InterruptedException {
		final CountDownLatch go = new CountDownLatch(1);
		final Thread[] threads = new Thread[8];
		for (int i = 0; i < threads.length; i++) {
			threads[i] = new Thread(() -> {
				try {
					go.await();
				} catch (InterruptedException e) {
					return;
				}
				LoggerFactory.getLogger("caller");
			});
			threads[i].start();
		}
		go.countDown();
		for (Thread thread : threads) {
			thread.join();
		}
		final ServiceReference<LogService> ref = context.getServiceReference(LogService.class);
		if (ref != null) {
			final LogService log = context.getService(ref);
			log.log(LogService.LOG_INFO, "info from " + context.getBundle().getSymbolicName());
			log.log(LogService.LOG_DEBUG, "debug from " + context.getBundle().getSymbolicName());
		}
		MDC.put("caller", context.getBundle().getSymbolicName());
		LoggerFactory.getLogger("caller").info("slf4j from {} with {}", context.getBundle().getSymbolicName(), 2);
		MDC.remove("caller");
	}

	public void stop(BundleContext context) {
		// nothing to stop
	}
}
