package com.amazon.device.ads;

/**
 * Stand-in for the Amazon APS SDK's DTBAdResponse (Amazon Publisher Services SDK, not available here): a won bid. The stand-in never makes one.
 */
public class DTBAdResponse {
}
