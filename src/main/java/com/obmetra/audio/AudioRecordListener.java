package com.obmetra.audio;

/**
 * Told when audio recording (talking to a camera) fails or stops.
 */
public interface AudioRecordListener {
	public void recordFailed();
	public void recordStopped();
}
