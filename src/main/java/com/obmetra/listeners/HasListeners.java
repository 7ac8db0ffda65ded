package com.obmetra.listeners;

/**
 * A source of events that listeners of type DerivedListener register with.
 */
public interface HasListeners<DerivedListener> {
	public void addListener(DerivedListener l);
	public void removeListener(DerivedListener l);
	public int getListenerCount();
	public void close();
	public boolean isClosed();
}
