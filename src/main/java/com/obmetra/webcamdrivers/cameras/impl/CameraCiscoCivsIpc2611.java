/*
 * Drives a Cisco CIVS-IPC-2611 camera: video is a fixed MJPEG URL that CameraStubMjpeg reads, with
 * Firefox-style request headers set in the constructor. Two digital outputs are used: setRelay
 * switches output 1, and the two extra buttons switch output 2 off and on. Audio comes from the
 * camera's H.264 media stream through AudioRtspFfmpeg.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;

public class CameraCiscoCivsIpc2611 extends CameraStubMjpeg {
	public static final String CAMERA_CISCO_CIVS_IPC_2611 = "Cisco CIVS-IPC-2611";
	final static String URL_PATH_MJPEG = "/img/video.mjpeg";
	final static int CAPABILITIES = 4609;	
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String make, String model) {
			super(make, model, CAPABILITIES);
		}

		@Override
		public String getComment() {
			return "For audio, select H.264+MJPEG. Audio may take some time to start.";
		}

	}
	public CameraCiscoCivsIpc2611(CameraProviderInterface providerInterface,
			String urlRoot, String username, String password) {
		super(providerInterface, urlRoot, username, password);
		// The base class's _headers is replaced here, so each MJPEG request carries the headers
		// from WebCamUtils.getFirefoxRequestHeader.
		_headers = WebCamUtils.getFirefoxRequestHeader();
	}

	@Override
	protected String getMjpegUrl(int width, int height, boolean bForeground) {
		String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
		return strUrl;
	}
	@Override
	public boolean setRelay(int relay, boolean turnOn) {
		// The relay index is ignored, and only output_1 is switched, to 1 or 0.
		String url = m_strUrlRoot + "/io/ioctrl.cgi?output_1=" + (turnOn?"1":"0");
		return WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000)!=null;
	}
	@Override
	public AudioStub createAudio() {
		// audio is taken from the H.264 media stream, so video is retrieved along with it
		String strUrl = m_strUrlRoot + "/img/h264media.sav";
		AudioRtspFfmpeg audioRtspFfmpeg = new AudioRtspFfmpeg(strUrl, getUsername(), getPassword());
		// Video retrieval is turned on for the audio player as well.
		audioRtspFfmpeg.setRetrieveVideo(true);
		return audioRtspFfmpeg;
	}
	/**
	 * The order of this array sets the label that each button index gets through
	 * ExtraButtons.getExtraButtonLabel.
	 */
	final static ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[] {
		ExtraButtons.EXTRA_LABEL.TRIGGER_OFF,
		ExtraButtons.EXTRA_LABEL.TRIGGER_ON
	};
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int idx) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, idx);
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL buttonLabel) {
		boolean ok = false;
		String url;
		switch (buttonLabel)
		{
		case TRIGGER_OFF:
			url = m_strUrlRoot + "/io/ioctrl.cgi?output_2=0";
			break;
		case TRIGGER_ON:
			url = m_strUrlRoot + "/io/ioctrl.cgi?output_2=1";
			break;
		// Labels not in this driver's list send no request and return false.
		default:
			url = null;
			break;
		}

		if (url != null)
		{
			ok = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000)!=null;
		}
		return ok;
	}	
}
