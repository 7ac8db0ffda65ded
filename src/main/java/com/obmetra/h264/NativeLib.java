/*
 * Offers two native file conversions by input and output path; getNativeLib returns null until
 * NativeLibUtils reports the native library loaded, and after that one cached instance.
 */
package com.obmetra.h264;

import com.obmetra.webcamdrivers.NativeLibUtils;

public class NativeLib {
	
	static NativeLib _nativeLib;
	
	public static NativeLib getNativeLib() {
		if ((_nativeLib == null) && (NativeLibUtils._bNativeLoaded)) {
			_nativeLib = new NativeLib();
		}
		return _nativeLib;
	}
	
	public native int extractRawH264StillToBmp(String inputPathname, String outputPathname, int flipFlag);
	public native int extractRawYuv420(String inputPathname, String outputPathname, int audioFlag);

}
