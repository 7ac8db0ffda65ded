/*
 * Loads the ndk_audio native library when the class initializes, records success in
 * _bNativeLoaded, and notifies NativeLibListener; any failure is logged and leaves the flag false.
 */
package com.obmetra.webcamdrivers;

import android.util.Log;

import com.obmetra.libffmpeg.NativeLibListener;

public class NativeLibUtils {

    public static boolean _bNativeLoaded = false;
    
    static {
    	try {
			System.loadLibrary("ndk_audio");
			_bNativeLoaded = true;
            NativeLibListener.notifyNativeLibLoaded("audio");
		} catch (UnsatisfiedLinkError e) {
			Log.e("audio", "audio no native", e);
		} catch (Throwable t) {
			Log.e("audio", "audio loadLibrary failed: " + t, t);
		}   	
    }
}
