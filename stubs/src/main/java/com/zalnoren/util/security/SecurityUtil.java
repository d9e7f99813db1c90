/*
 * Stand-in for the mBS utility class: calls a dispatcher through PrivilegedRunner. The flag of the
 * constructor is kept for its callers; this stand-in always runs the call privileged.
 */
package com.zalnoren.util.security;

public class SecurityUtil {

	public SecurityUtil(boolean flag) {
	}

	public Object doPrivileged(PrivilegedDispatcher dispatcher, int type, Object arg1) throws Exception {
		return PrivilegedRunner.doPrivileged(null, dispatcher, type, arg1, null, null, null);
	}

	public Object doPrivileged(PrivilegedDispatcher dispatcher, int type, Object arg1, Object arg2) throws Exception {
		return PrivilegedRunner.doPrivileged(null, dispatcher, type, arg1, arg2, null, null);
	}
}
