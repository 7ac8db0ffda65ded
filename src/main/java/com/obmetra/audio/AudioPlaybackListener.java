package com.obmetra.audio;

/**
 * Told when audio playback (listening to a camera) fails or stops.
 */
public interface AudioPlaybackListener {
	public void playbackFailed();
	public void playbackStopped();
}
