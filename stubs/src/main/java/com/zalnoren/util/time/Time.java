/*
 * Stand-in for the mBS utility class: a millisecond tick that only moves forward.
 */
package com.zalnoren.util.time;

public class Time {

	public static long getTick() {
		return System.nanoTime() / 1000000L;
	}
}
