/*
 * Points the generic MJPEG camera at fixed paths for the motion stream and for single images, and
 * builds a PCM WAV audio source from a fixed path. Width, height and foreground flags play no part
 * in any URL.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraIpCamForIos extends CameraStubMjpeg {
	public static final String CAMERA_IOS_IPCAM = "ipCam for iOS";
	
	final static int CAPABILITIES = 4097;

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(final String make, final String model) {
			super(make, model, CAPABILITIES);
		}
	}

	public CameraIpCamForIos(final CameraProviderInterface provider, final String urlRoot, 
			final String username, final String password) {
		super(provider, urlRoot, username, password);
	}

	final static String URL_PATH_MJPEG = "/video.mjpg";
	final static String URL_PATH_IMAGE = "/image.jpg";

	@Override
	protected String getMjpegUrl(int width, int height, boolean bForeground) {
		// Every size and foreground combination gets the same stream, so any scaling happens after
		// decoding.
		return m_strUrlRoot + URL_PATH_MJPEG;
	}

	@Override
	protected String getJpegUrl(int width, int height, boolean bForeground) {
		return m_strUrlRoot + URL_PATH_IMAGE;
	}

	@Override
	public AudioStub createAudio() {
		// The audio URL is built anew on each call from the current root and handed to
		// AudioWavePcm together with the raw credentials.
		final String url = m_strUrlRoot + "/audio.wav";
		return new AudioWavePcm(url, getUsername(), getPassword());
	}
}
