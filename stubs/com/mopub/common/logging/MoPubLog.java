package com.mopub.common.logging;

import android.util.Log;

import java.util.Arrays;

/**
 * Stand-in for the MoPub SDK's MoPubLog (the SDK is not available here): log levels and events
 * the app names; log() writes to android.util.Log at debug level.
 */
public class MoPubLog {
	public enum LogLevel { DEBUG, INFO, NONE }
	public enum AdLogEvent { CUSTOM }
	public enum AdapterLogEvent { CUSTOM_WITH_THROWABLE, LOAD_FAILED, SHOW_ATTEMPTED, SHOW_SUCCESS, SHOW_FAILED }

	static LogLevel g_logLevel = LogLevel.NONE;

	public static LogLevel getLogLevel() {
		return g_logLevel;
	}

	public static void setLogLevel(LogLevel logLevel) {
		g_logLevel = logLevel;
	}

	public static void log(Enum<?> event, Object... args) {
		Log.d("MoPub", event + " " + Arrays.toString(args));
	}
}
