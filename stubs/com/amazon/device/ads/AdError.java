package com.amazon.device.ads;

/**
 * Stand-in for the Amazon APS SDK's AdError (Amazon Publisher Services SDK, not available here).
 */
public class AdError {
	final String _strMessage;

	public AdError(String strMessage) {
		_strMessage = strMessage;
	}

	public String getMessage() {
		return _strMessage;
	}
}
