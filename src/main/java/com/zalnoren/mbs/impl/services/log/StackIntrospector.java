/*
 * Extends SecurityManager to reach getClassContext, which lists the classes on the current call
 * stack; this is used to find who called into a given class. createStackIntrospector sets the
 * single static instance. trackSkippedBundleNames merges the skipped bundle names held by
 * Activator with those reported by each tracked LogIntrospectorPlugin.
 */
package com.zalnoren.mbs.impl.services.log;

import com.zalnoren.mbs.services.log.LogIntrospectorPlugin;

import java.util.LinkedList;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

public class StackIntrospector extends SecurityManager {

	private static final String JAVA_SECURITY_PACKAGE = "java.security.";

	public static StackIntrospector instance;

	/**
	 * Copied from Activator.tracker when the object is built, so later changes to that field are
	 * not seen.
	 */
	private ServiceTracker<LogIntrospectorPlugin, LogIntrospectorPlugin> tracker = Activator.tracker;

	static synchronized void createStackIntrospector(BundleContext context) {

		// Replaces any earlier instance.
		instance = new StackIntrospector(context);
	}

	private StackIntrospector(BundleContext context) {

	}

	/**
	 * Finds the next caller class after specified class is called in the stack
	 */
	public final Class<?> findCallerAfter(Class<?> clazz) {

		final Class<?>[] stack = getClassContext();

		if (null == stack) {
			return null;
		}

		// find the outermost occurrence of the given class
		final int last = stack.length - 1;
		// Scans from the outermost frame inward and takes the first match that is not the last
		// frame; for a stack [StackIntrospector, Logger, Foo, Logger, Bar] with clazz Logger, i is
		// 3 and Bar is returned.
		for (int i = last; i >= 0; i--) {
			final Class<?> current = stack[i];
			if (current.equals(clazz) && (i != last)) {
				return skipJavaPackages(stack, i + 1);
			}
		}

		return null;
	}

	/**
	 * Finds the first class in the stack from the given position that is not in the java.security package
	 */
	private Class<?> skipJavaPackages(Class<?>[] stack, int pos) {

		for (; pos < stack.length; pos++) {
			// Frames from java.security, such as privileged-action plumbing, are skipped; null is
			// returned if only such frames remain.
			if (!stack[pos].getName().startsWith(JAVA_SECURITY_PACKAGE)) {
				return stack[pos];
			}
		}

		return null;
	}

	public List<String> trackSkippedBundleNames() {

		Object[] services = this.tracker.getServices();
		List<String> skippedBundleNames = Activator.skippedBundleNames;

		if (services != null) {

			List<String> result = null;

			// Copied so that adding plugin names does not modify Activator's list.
			if (skippedBundleNames != null) {
				result = new LinkedList<>(skippedBundleNames);
			} else {
				result = new LinkedList<>();
			}

			for (int i = 0; i < services.length; i++) {
				final LogIntrospectorPlugin current = (LogIntrospectorPlugin) services[i];
				if (current != null) {
					result.addAll(current.getSkippedBundleSymbolicNames());
				}
			}

			return result;
		}

		// With no tracked plugins, Activator's list itself is returned and may be null.
		return skippedBundleNames;
	}
}
