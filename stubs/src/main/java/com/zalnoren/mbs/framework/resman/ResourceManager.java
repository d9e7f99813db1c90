/*
 * Stand-in for the mBS resource manager service: it keeps, per thread, the name of the context
 * that resources are counted to. An object's context is named after the object's class.
 */
package com.zalnoren.mbs.framework.resman;

public class ResourceManager {

	private final ThreadLocal<String> current = new ThreadLocal<String>();

	/**
	 * Makes the context of the given object the current one and returns the previous name.
	 */
	public String switchToObjectContext(Object object) {
		String previous = current.get();
		current.set(object.getClass().getName());
		return previous;
	}

	public void switchToContext(String name) {
		current.set(name);
	}
}
