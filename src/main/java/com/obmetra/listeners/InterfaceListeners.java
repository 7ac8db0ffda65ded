/*
 * Broadcasts each call made on the public fire proxy to every registered listener of one listener
 * interface, so a caller invokes a method once and all listeners receive it. The proxy routes
 * every call into invoke, which walks a copy-on-write list, so listeners may be added or removed
 * during a broadcast. An exception from one listener is caught and does not stop the others.
 */
package com.obmetra.listeners;

import android.util.Log;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.CopyOnWriteArrayList;

public class InterfaceListeners<DerivedListener> implements InvocationHandler, HasListeners<DerivedListener> {
	public DerivedListener 		fire = null;
    @SuppressWarnings({"rawtypes"})
	Class[] m_interfaces;
	
	@SuppressWarnings("unchecked")
	public InterfaceListeners(Class<DerivedListener> derivedListener) {
        m_interfaces = derivedListener.getInterfaces();
		// Proxy.newProxyInstance requires derivedListener to be an interface; m_interfaces holds
		// the interfaces it extends, which logInvokeException compares against.
		fire = (DerivedListener) Proxy.newProxyInstance(derivedListener.getClassLoader(), new Class[] {derivedListener}, this);
	}

	CopyOnWriteArrayList<DerivedListener> m_vListeners = new CopyOnWriteArrayList<DerivedListener>();
	
	@Override
	public void addListener(DerivedListener l) {
		if(l!=null&&!isClosed()&&!m_vListeners.contains(l))
			m_vListeners.add(l);
	}	
	
	public void replaceListener(DerivedListener l) {
		if(l==null||isClosed()) return;
		
		// drop an existing listener of the same class before adding the new one
		String name = l.getClass().getName();
		// Iterating a CopyOnWriteArrayList works on a snapshot, so removing inside the loop is
		// allowed; only the first listener with the same class name is dropped, and l is appended
		// even if nothing matched.
		for(DerivedListener listener : m_vListeners) {
			if(name.equals(listener.getClass().getName())) {
				m_vListeners.remove(listener);
				break;
			}
		}
		m_vListeners.add(l);
	}
	
	@Override
	public void removeListener(DerivedListener l) {
		if(l!=null&&!isClosed())
			m_vListeners.remove(l);
	}
	
	@Override
	public int getListenerCount() {
		return isClosed() ? 0 : m_vListeners.size();
	}
	
	private void logInvokeException(DerivedListener listener, Method method, Exception e) {
		// The log is skipped when the last interface the listener's class directly implements is
		// one of those derivedListener extends.
		Class[] interfaces = listener.getClass().getInterfaces();
		boolean spamWarning=false;
		if(interfaces.length>0) {
			Class myInterface = interfaces[interfaces.length-1];
			for(int i=0;i<m_interfaces.length;++i){
				if(m_interfaces[i]==myInterface) {
					spamWarning=true;
					break;
				}
			}

		}
		if(!spamWarning)
			Log.e("rc_commons", listener.getClass().getName() + "." + method.getName() + "() exceptioned", e);
	}
	
	/**
	 * A proxy method with a primitive return type cannot return null, so a boxed zero or false is
	 * supplied instead.
	 */
	private static Object defaultValue(Class<?> type) {
		if(!type.isPrimitive() || type==void.class) return null;
		if(type==boolean.class) return Boolean.FALSE;
		if(type==char.class) return Character.valueOf((char)0);
		if(type==byte.class) return Byte.valueOf((byte)0);
		if(type==short.class) return Short.valueOf((short)0);
		if(type==int.class) return Integer.valueOf(0);
		if(type==long.class) return Long.valueOf(0L);
		if(type==float.class) return Float.valueOf(0f);
		return Double.valueOf(0d);
	}
	
	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		Object result = defaultValue(method.getReturnType());
		if(isClosed()) return result;
		// With several listeners, the value from the last one that returns normally is the result;
		// if all fail, the default stays.
		for(DerivedListener listener : m_vListeners) {
			try {
                result = method.invoke(listener, args);
            }
            catch(IllegalAccessException e) {
                Log.e("rc_commons", "cannot access " + listener.getClass().getName() + "." + method.getName(), e);
            }
            catch(InvocationTargetException e) {
            	Log.e("rc_commons", "target exceptioned " + listener.getClass().getName() + "." + method.getName(), e);
            }
            catch(IllegalArgumentException e) {
            	logInvokeException(listener, method, e);
            }
            catch(Exception e) {
            	logInvokeException(listener, method, e);
            }
		}
		return result;
	}
	
	/**
	 * Unlike close, this empties the list but keeps the object open for new listeners.
	 */
	public void clear(){
		m_vListeners.clear();
	}

    @Override
	public void close() {
		if(!isClosed()) {
			m_vListeners.clear();
			// A null list marks the closed state: adds are ignored, the count is 0 and fire
			// returns null, or the default value for a primitive return type.
			m_vListeners=null;
		}
	}
	@Override
	public boolean isClosed() {
		return m_vListeners==null;
	}
}
