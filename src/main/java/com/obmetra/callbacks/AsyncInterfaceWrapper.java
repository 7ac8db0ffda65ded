package com.obmetra.callbacks;

import android.util.Log;

import com.obmetra.common.NamedThreadFactory;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * <p>
 * wraps an implementation of a group of related methods (an "interface") so
 * that all calls through the returned proxy are run on a single, serialized
 * background thread.
 * </p>
 * 
 * <p>
 * an optional {@link AsyncCallbackInterface} parameter may be specified as the
 * final method argument. it will be notified upon success or failure of the
 * async invocation {@link #invoke(Object, Method, Object[])}.
 * 
 * arguments are passed as-is (no copies are made).
 * 
 * methods must not return a value. exceptions are passed to the
 * {@link AsyncCallbackInterface}.
 * </p>
 */
public class AsyncInterfaceWrapper<InvokeInterface> implements
		InvocationHandler {

	/**
	 * hidden interface added to every proxy, so getWrapper(Object) can get back to the wrapper
	 * from the proxy alone.
	 */
	interface ExtraMethods {
		AsyncInterfaceWrapper getWrapper();
	}

	/**
	 * class runs the underlying component method on the background thread.
	 */
	class SerializedInvoke implements Runnable {

		Object m_proxy;
		Method m_method;
		Object[] m_args;

		SerializedInvoke(Object proxy, Method method, Object[] args) {
			m_proxy = proxy;
			m_method = method;
			m_args = args;
		}

		public void run() {
			Class[] paramClasses = m_method.getParameterTypes();
			InternalCallbackHandler internalCallbackHandler = null;
			AsyncCallbackInterface propagateAsyncCallbackInterface = null;
			// detection goes by the declared type of the last parameter. the caller's callback is
			// replaced in the args array by an internal handler, so results reach the caller only
			// after the method returns, on the background thread.
			if (paramClasses != null && paramClasses.length > 0
					&& AsyncCallbackInterface.class
							.isAssignableFrom(paramClasses[paramClasses.length - 1])) {
				propagateAsyncCallbackInterface = (AsyncCallbackInterface) m_args[m_args.length - 1];
				internalCallbackHandler = new InternalCallbackHandler();
				m_args[m_args.length - 1] = internalCallbackHandler;
			}

			Throwable caught = null;
			try {
				m_method.invoke(m_invokeInterfaceImpl, m_args);
			} catch (IllegalAccessException e) {
				Log.e("rc_commons",
						"cannot access "
								+ m_invokeInterfaceImpl.getClass().getName()
								+ "." + m_method.getName(), e);
				caught = e;
			} catch (InvocationTargetException e) {
				Log.e("rc_commons",
						"target exceptioned "
								+ m_invokeInterfaceImpl.getClass().getName()
								+ "." + m_method.getName(), e);
				caught = e.getCause() != null ? e.getCause() : e;
			} catch (IllegalArgumentException e) {
				Log.e("rc_commons",
						"target argument exception "
								+ m_invokeInterfaceImpl.getClass().getName()
								+ "." + m_method.getName(), e);
				caught = e;
			} catch (Exception e) {
				Log.e("rc_commons",
						"call target exceptioned "
								+ m_invokeInterfaceImpl.getClass().getName()
								+ "." + m_method.getName(), e);
				caught = e;
			}
			// only methods with a callback parameter have a handler to record into
			if (caught != null && internalCallbackHandler != null) {
				internalCallbackHandler.m_caught = caught;
			}

			// a null callback argument means nothing is notified, but the implementation still
			// receives the internal handler.
			if (propagateAsyncCallbackInterface != null) {
				// propagate exception (preferred) or return value
				try {
					if (internalCallbackHandler.m_caught != null) {
						propagateAsyncCallbackInterface
								.notifyFailure(internalCallbackHandler.m_caught);
					} else {
						propagateAsyncCallbackInterface
								.notifySuccess(internalCallbackHandler.m_return);

					}
				} catch (RuntimeException e) {
					Log.e("rc_commons",
							"callback exceptioned after "
									+ m_invokeInterfaceImpl.getClass().getName()
									+ "." + m_method.getName(), e);
				}
			}
		}
	}

	/**
	 * serializes execution of the invocations
	 */
	volatile ExecutorService m_backgroundExecutor;

	/** implementation to invoke method calls on */
	InvokeInterface m_invokeInterfaceImpl;

	/** external interface */
	InvokeInterface m_asyncInterface;

	/**
	 * main constructor
	 * 
	 * @param asyncInterface
	 *            if specified, will be the interface to implement. if omitted,
	 *            the interfaces of the implementation are used
	 * @param invokeInterfaceImpl
	 *            implementation to invoke async methods upon.
	 */
	public AsyncInterfaceWrapper(final Class<InvokeInterface> asyncInterface,
			final InvokeInterface invokeInterfaceImpl) {
		m_invokeInterfaceImpl = invokeInterfaceImpl;

		Class[] additionalInterfaces = null;

		// getInterfaces lists only interfaces the implementation class declares directly, not
		// those of its superclasses.
		if (asyncInterface == null) {
			// note that here we have to include our own wrapper interface
			Class[] implInterfaces = invokeInterfaceImpl.getClass()
					.getInterfaces();
			additionalInterfaces = new Class[implInterfaces.length + 1];
			System.arraycopy(implInterfaces, 0, additionalInterfaces, 0,
					implInterfaces.length);
			additionalInterfaces[implInterfaces.length] = ExtraMethods.class;
		} else {
			additionalInterfaces = new Class[] { asyncInterface,
					ExtraMethods.class };
		}

		// validate methods
		for (Class iface : additionalInterfaces) {
			if (ExtraMethods.class.equals(iface)) {
				// always OK to skip our own hidden interface
			} else {
				int mod = iface.getModifiers();
				// every method must return void, because invoke always returns null from the
				// proxy. null for a primitive return type would throw in the caller.
				if ((mod & Modifier.PUBLIC) == 0) {
					throw new InvalidAsyncInterfaceException(
							"Interface/Class is not public: " + iface.getName());
				}

				for (Method method : iface.getMethods()) {

					Class returnType = method.getReturnType();
					if (returnType != null && !returnType.equals(void.class)) {
						throw new InvalidAsyncInterfaceException(
								"Asynchronous method cannot return a value: "
										+ method.getDeclaringClass().getName()
										+ "." + method.getName() + "()");
					}
				}
			}
		}

		// a single thread runs queued calls one at a time, in submission order.
		m_backgroundExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory(
				AsyncInterfaceWrapper.class.getSimpleName() + ".m_backgroundExecutor"));

		// instantiate the external interface instance
		m_asyncInterface = (InvokeInterface) Proxy
				.newProxyInstance(invokeInterfaceImpl.getClass()
						.getClassLoader(), additionalInterfaces, this);
	}

	/**
	 * shuts down the background executor, waiting up to one second for it to
	 * finish.
	 */
	public void close() {
		m_backgroundExecutor.shutdown();
		try {
			// the result of the wait is ignored. tasks still running after one second keep
			// running, but later calls are skipped because the executor is cleared.
			m_backgroundExecutor.awaitTermination(1000, TimeUnit.MILLISECONDS);
		} catch (InterruptedException caught) {
			Thread.currentThread().interrupt();
			Log.w("rc_commons",
					"interrupted waiting for shutdown of "
							+ AsyncInterfaceWrapper.class.getSimpleName() + ": "
							+ this, caught);
		}
		m_backgroundExecutor = null;
	}

	/**
	 * @return If true, no more invocations will be processed. 
	 */
	public boolean isClosed() {
		return m_backgroundExecutor == null;
	}

	/**
	 * @return the asynchronous interface which will execute all method calls
	 *         asynchronously.
	 */
	@SuppressWarnings("unchecked")
	public InvokeInterface getAsyncInterface() {
		return m_asyncInterface;
	}
	
	public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable {
		if (method.getDeclaringClass() == Object.class) {
			if ("equals".equals(method.getName())) {
				return proxy == args[0];
			}
			if ("hashCode".equals(method.getName())) {
				return System.identityHashCode(proxy);
			}
		}
		ExecutorService backgroundExecutor = m_backgroundExecutor;
		// after close, calls return immediately and any callback argument is never notified.
		if (backgroundExecutor == null) {
			Log.i("rc_commons",
					m_invokeInterfaceImpl.getClass().getName() + "."
							+ method.getName()
							+ "() skipped due to closed queue");
		} else {
			method.getName();
			// matched by name only, so any interface method named getWrapper returns the wrapper
			// on the caller's thread instead of being queued.
			if ("getWrapper".equals(method.getName())) {
				return this;
			}

			try {
				// rejection is only logged. the callback argument is never notified in that case.
				backgroundExecutor.submit(new SerializedInvoke(proxy, method,
						args));
			} catch (RejectedExecutionException caught) {
				Log.i("rc_commons",
						m_invokeInterfaceImpl.getClass().getName() + "."
								+ method.getName()
								+ "() skipped due to exception", caught);

			}
		}
		return null;
	}

	class InternalCallbackHandler implements AsyncCallbackInterface {

		Throwable m_caught;
		Object m_return;

		public void notifyFailure(Throwable caught) {
			m_caught = caught;
		}

		public void notifySuccess(Object return_) {
			m_return = return_;
		}
	}

	/**
	 * convenience method to create an asynchronous interface dispatched on an
	 * isolated threading context. use {@link #getWrapper(Object)} to get the
	 * wrapper if you need to close it.
	 */
	public static <T> T createAsyncInterface(T invokeImpl) {
		// the wrapper is kept only by the proxy. use getWrapper on the result to close it.
		return new AsyncInterfaceWrapper<T>(null, invokeImpl)
				.getAsyncInterface();
	}

	/**
	 * gets the underlying async wrapper that can be used to shutdown the
	 * environment
	 */
	public static AsyncInterfaceWrapper getWrapper(Object ifaceWrapper) {
		// rejects anything that is not a proxy created by this class.
		if (!(ifaceWrapper instanceof ExtraMethods)) {
			throw new InvalidAsyncInterfaceException(
					"given object is not an async interface created by "
							+ AsyncInterfaceWrapper.class.getSimpleName()
							+ ": " + ifaceWrapper);
		}
		return ((ExtraMethods) ifaceWrapper).getWrapper();
	}
}
