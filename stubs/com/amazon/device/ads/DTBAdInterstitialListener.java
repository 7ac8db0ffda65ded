package com.amazon.device.ads;

/**
 * Stand-in for the Amazon APS SDK's DTBAdInterstitialListener (Amazon Publisher Services SDK, not available here).
 */
public interface DTBAdInterstitialListener extends DTBAdListener {
}
