package com.obmetra.common;

import android.util.Log;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Runs a callback on a background thread after the referent has been garbage collected. The
 * callback must not hold a strong reference to the referent, or the referent can never be
 * collected.
 */
public class WeakReferenceWithDealloc extends WeakReference<Object> {
	
    public static final String TAG = WeakReferenceWithDealloc.class.getPackage().getName();

    public interface GcCallback {
    	public void dealloc();
	}

    /**
     * Daemon, so it never keeps the process alive. It blocks on the queue and runs each callback
     * on this thread.
     */
    static class CleanupThread extends Thread {
    	CleanupThread() {
    		super();
    		setName("WeakReferenceWithDealloc-thread");
    		setDaemon(true);
    	}
    	
	    @Override
		public void run() {
			while(true) {
				try {
					WeakReferenceWithDealloc wr = (WeakReferenceWithDealloc)watchForGcQueue.remove();
					wr.dealloc();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
    }

    static final long MILLIS_CHECK_GC = 1000 * 30;

    GcCallback _gcCallback;

    /**
     * The list keeps this reference object itself reachable. A reference object collected before
     * its referent is never enqueued, and its callback never runs.
     */
    public WeakReferenceWithDealloc(Object referent, GcCallback gcCallback) {
    	super(referent, watchForGcQueue);
    	_gcCallback = gcCallback;

    	// track the weak reference in order to detect when it has been queued
    	g_listWeakRefs.add(this);
    }

	protected void dealloc() {
		// stop tracking the weak reference in order to detect when it has been queued
		g_listWeakRefs.remove(this);
		
		// Exceptions are caught so one failing callback cannot end the cleanup thread.
		try {
			_gcCallback.dealloc();
		} catch(Exception e) {
			Log.e(TAG, "dealloc exceptioned:", e);
			e.printStackTrace();
		}
	}

	/**
	 * Create a set of weak references for the purposes of detecting when 
	 * an object has been garbage collected so that cleanup can be 
	 * performed.
	 */
	static ReferenceQueue<Object> watchForGcQueue;
	static ConcurrentLinkedQueue<WeakReferenceWithDealloc> g_listWeakRefs;
	static Thread g_threadCleanUp;
	
	static {
		g_listWeakRefs = new ConcurrentLinkedQueue<WeakReferenceWithDealloc>();
		// the queue must exist before the cleanup thread starts reading it
		watchForGcQueue = new ReferenceQueue<Object>();
		g_threadCleanUp = new CleanupThread();
		g_threadCleanUp.start();
	}
}
