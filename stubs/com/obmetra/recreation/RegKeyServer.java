package com.obmetra.recreation;

/**
 * Stand-in for the licence / registration key server that RecreationManager asks about keys,
 * payments and stored registrations. It opens no connection and always refuses: every request
 * is answered "FAIL", so no key, payment or registration is ever accepted through it.
 */
public class RegKeyServer
{
	public static final String REFUSED = "FAIL";

	public static int g_iRequests;

	/** Answers a request that the app would send to strUrl with the given credentials. */
	public static String ask(String strUrl, String strUser, String strPassword, int iTimeoutMillis)
	{
		g_iRequests++;
		return REFUSED;
	}
}
