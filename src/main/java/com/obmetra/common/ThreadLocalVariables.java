/*
 * Gives each thread its own pair of Ptr holders, created on that thread's first access. Repeated
 * calls on one thread return the same instances, while different threads never share them.
 */
package com.obmetra.common;

public class ThreadLocalVariables {
	private static ThreadLocal _threadLocal = new ThreadLocal() {
		protected synchronized Object initialValue() {
			ThreadLocalStruct tls = new ThreadLocalStruct();
			tls.ptrString = new Ptr<String>();
			tls.ptrInteger = new Ptr<Integer>();

			return tls;
		}
	};

	static public Ptr<String> getPtrString() {
		ThreadLocalStruct tls = (ThreadLocalStruct)_threadLocal.get();
		return tls.ptrString;
	}

	static public Ptr<Integer> getPtrInteger() {
		ThreadLocalStruct tls = (ThreadLocalStruct)_threadLocal.get();
		return tls.ptrInteger;
	}

	static class ThreadLocalStruct {
		Ptr<String> ptrString;
		Ptr<Integer> ptrInteger;
	}
}
