package com.amazon.device.ads;

/**
 * Stand-in for the Amazon APS SDK's DTBAdCallback (Amazon Publisher Services SDK, not available here): the result of a bid request.
 */
public interface DTBAdCallback {
	void onFailure(AdError adError);
	void onSuccess(DTBAdResponse dtbAdResponse);
}
