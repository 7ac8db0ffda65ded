package com.obmetra.callbacks;

import com.obmetra.common.ApplicationException;

/**
 * runtime exception thrown when <AsyncInterfaceWrapper> gets a bad class/method passed to it.
 */
public class InvalidAsyncInterfaceException extends RuntimeException implements ApplicationException {

	/**
	 * unchecked, so the wrapper constructor and getWrapper can throw it without declaring it.
	 */
	public InvalidAsyncInterfaceException(String message) {
		super(message);
	}

	public InvalidAsyncInterfaceException(String message, Throwable caught) {
		super(message, caught);
	}
}
