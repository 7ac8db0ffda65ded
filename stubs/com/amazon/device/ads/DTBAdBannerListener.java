package com.amazon.device.ads;

/**
 * Stand-in for the Amazon APS SDK's DTBAdBannerListener (Amazon Publisher Services SDK, not available here).
 */
public interface DTBAdBannerListener extends DTBAdListener {
}
