/*
 * Unchecked exception taking a detail message and optionally a cause; as a RuntimeException,
 * methods that throw it need not declare it.
 */
package com.selvelor.esoftlink.android.harmony.exception;

public class NotImplementedException extends RuntimeException {

	private static final long serialVersionUID = 6531619427489977103L;

	public NotImplementedException(String detailMessage) {
		super(detailMessage);
	}

	public NotImplementedException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

}
