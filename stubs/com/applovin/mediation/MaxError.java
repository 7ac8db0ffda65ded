package com.applovin.mediation;

/**
 * Stand-in for the AppLovin SDK's MaxError (AppLovin MAX SDK, not available here).
 */
public class MaxError {
	final String _strMessage;

	public MaxError(String strMessage) {
		_strMessage = strMessage;
	}

	public String getMessage() {
		return _strMessage;
	}
}
