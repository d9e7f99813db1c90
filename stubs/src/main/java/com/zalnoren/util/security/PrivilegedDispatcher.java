/*
 * Stand-in for the mBS utility type: the callback that SecurityUtil and PrivilegedRunner run
 * inside a privileged block, with an operation code and up to four arguments.
 */
package com.zalnoren.util.security;

public interface PrivilegedDispatcher {

	Object dispatchPrivileged(int type, Object arg1, Object arg2, Object arg3, Object arg4) throws Exception;
}
