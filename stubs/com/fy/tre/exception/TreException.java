/*
 * Stand-in: the platform's exception type, outside code that can't be had. Written from its
 * callers in toolhelper; not the platform's own code.
 */
package com.fy.tre.exception;

public class TreException extends Exception {

	private static final long serialVersionUID = 1L;

	public TreException(String message, Throwable cause) {
		super(message, cause);
	}
}
