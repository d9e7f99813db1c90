/*
 * Stand-in for the mBS utility class: runs a dispatcher's dispatchPrivileged inside
 * AccessController.doPrivileged and hands its checked exception back to the caller.
 */
package com.zalnoren.util.security;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

public class PrivilegedRunner {

	public static Object doPrivileged(AccessControlContext acc, final PrivilegedDispatcher dispatcher, final int type,
			final Object arg1, final Object arg2, final Object arg3, final Object arg4) throws Exception {
		PrivilegedExceptionAction<Object> action = new PrivilegedExceptionAction<Object>() {
			public Object run() throws Exception {
				return dispatcher.dispatchPrivileged(type, arg1, arg2, arg3, arg4);
			}
		};
		try {
			return (acc == null) ? AccessController.doPrivileged(action) : AccessController.doPrivileged(action, acc);
		} catch (PrivilegedActionException e) {
			throw e.getException();
		}
	}

	public static Object doPrivileged(AccessControlContext acc, PrivilegedDispatcher dispatcher, int type, Object arg1)
			throws Exception {
		return doPrivileged(acc, dispatcher, type, arg1, null, null, null);
	}
}
