package com.obmetra.callbacks;

/**
 * Told the outcome of an asynchronous call: its result, or what it threw.
 */
public interface AsyncCallbackInterface<Result> {
	public void notifySuccess(Result result);
	public void notifyFailure(Throwable caught);
}
