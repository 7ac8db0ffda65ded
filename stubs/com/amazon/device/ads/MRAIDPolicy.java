package com.amazon.device.ads;

/**
 * Stand-in for the Amazon APS SDK's MRAIDPolicy (Amazon Publisher Services SDK, not available here).
 */
public enum MRAIDPolicy {
	MOPUB
}
