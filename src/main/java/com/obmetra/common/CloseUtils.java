package com.obmetra.common;

import android.media.AudioRecord;
import android.media.AudioTrack;

import java.io.Closeable;

/**
 * Quiet close: a null is passed over, and a failure while closing is swallowed.
 */
public class CloseUtils {

	public static void close(Closeable closeable) {
		if(null == closeable) {
			return;
		}
		try {
			closeable.close();
		}
		catch(Throwable t) {
		}
	}

	public static void close(AudioTrack audioTrack) {
		if(null == audioTrack) {
			return;
		}
		try {
			audioTrack.release();
		}
		catch(Throwable t) {
		}
	}

	public static void close(AudioRecord audioRecord) {
		if(null == audioRecord) {
			return;
		}
		try {
			audioRecord.release();
		}
		catch(Throwable t) {
		}
	}
}
