/*
 * Holds one global Listener slot for native-library events: setListener replaces any earlier
 * listener, and the notify methods forward to it, doing nothing, or returning false for crashes,
 * when none is set.
 */
package com.obmetra.libffmpeg;

public class NativeLibListener {
    public interface Listener {
        void nativeLibLoaded(String szLibName);
        boolean nativeLibCrashed(String szLibName);
    }
    
    static Listener g_listener;
    
    public static void setListener(Listener listener) {
        g_listener = listener;
    }
    
    public static void notifyNativeLibLoaded(String szLibName) {
        if( g_listener != null ) {
            g_listener.nativeLibLoaded(szLibName);
        }
    }
    
    public static boolean notifyNativeLibCrashed(String szLibName) {
        if( g_listener != null ) {
            return g_listener.nativeLibCrashed(szLibName);
        }
        return false;
    }
}
