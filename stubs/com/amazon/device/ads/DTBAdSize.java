package com.amazon.device.ads;

/**
 * Stand-in for the Amazon APS SDK's DTBAdSize (Amazon Publisher Services SDK, not available here): a slot's size and id.
 */
public class DTBAdSize {
	final int _iWidth;
	final int _iHeight;
	final String _strSlotUUID;

	public DTBAdSize(int iWidth, int iHeight, String strSlotUUID) {
		_iWidth = iWidth;
		_iHeight = iHeight;
		_strSlotUUID = strSlotUUID;
	}

	public static class DTBInterstitialAdSize extends DTBAdSize {
		public DTBInterstitialAdSize(String strSlotUUID) {
			super(9999, 9999, strSlotUUID);
		}
	}
}
