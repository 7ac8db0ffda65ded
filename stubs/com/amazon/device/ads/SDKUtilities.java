package com.amazon.device.ads;

/**
 * Stand-in for the Amazon APS SDK's SDKUtilities (Amazon Publisher Services SDK, not available here): a bid carries no creative info here.
 */
public class SDKUtilities {
	public static String getBidInfo(DTBAdResponse dtbAdResponse) {
		return null;
	}
}
