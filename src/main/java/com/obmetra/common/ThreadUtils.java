/*
 * Wraps thread sleeping and tests whether the caller is running on Android's main looper thread.
 */
package com.obmetra.common;

import android.os.Looper;

public class ThreadUtils {
	/**
	 * Returns false without sleeping if already interrupted. Otherwise it reports whether the full
	 * sleep completed.
	 */
	static public boolean sleep(long millis) {
		boolean ret = !Thread.currentThread().isInterrupted();
		if(ret) {
			try {
				Thread.sleep(millis);
				ret = true;
			} catch (InterruptedException e) {
			    // We've been interrupted: no more crunching.
			    ret = false;
			    // Restores the interrupt flag cleared by the exception, so later checks on this
			    // thread still see the interruption.
			    Thread.currentThread().interrupt();
			}
		}

		return ret;
	}

	public static boolean isUiThread() {
		// A thread with no looper gets null from myLooper, so this returns false for it.
		return Looper.getMainLooper() == Looper.myLooper();
	}
}
