/*
 * Drives a camera that serves still frames from one fixed JPEG path under the root URL and takes
 * pan/tilt moves and presets as ptz.cgi GET requests. Those requests carry the URL-encoded
 * username and password as the id and passwd query values, and the raw credentials are also passed
 * to the loader. Audio comes from an RTSP MP4 URL. The audio object receives this camera as its
 * callback and asks getRtspPlaybackUrl for that URL. Each pan move is wrapped in
 * downCmdStart/downCmdEnd, and each key release sends a stop after upCmdStart(200).
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraIntellinet extends CameraStubMjpeg implements AudioFfmpeg.PlaybackUrlCallback {
	public static final String CAMERA_MAKE_MODEL = "Intellinet Camera";

	final static int CAPABILITIES = 4111;

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(final String make, final String model) {
			super(make, model, CAPABILITIES);
		}

		@Override
		public String getComment() {
			// The hint must match URL_PATH_IMAGE: only a camera set to serve JPEG under the file
			// name "image" answers /jpg/image.jpg.
			return "In the camera settings, enable JPEG mode and image file name of 'image'. Uses rtsp for audio.";
		}
	}

	public CameraIntellinet(final CameraProviderInterface provider, final String urlRoot,
			final String username, final String password) {
		super(provider, urlRoot, username, password);
	}

	final static String URL_PATH_IMAGE = "/jpg/image.jpg";

	@Override
	protected String getJpegUrl(int width, int height, boolean bForeground) {
		// Width, height and foreground are ignored, so every request fetches the same image at
		// whatever size the camera is set to.
		return m_strUrlRoot + URL_PATH_IMAGE;
	}

	@Override
	public boolean gotoHomePosition() {
		// Preset 0 serves as home. Success means only that some body came back within the 15 s
		// timeout; its content is not checked.
		String url = m_strUrlRoot + "/ptz.cgi?id=%1$s&passwd=%2$s&gotopresetno=0";
		url = String.format(url, getUsernameUrlEncoded(), getPasswordUrlEncoded());

		String contents = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), null, 15000);
		return (contents != null);
	}

	@Override
	public boolean gotoPreset(int presetNumber) {
		// presetNumber is appended before String.format runs, which is harmless because a decimal
		// int contains no '%' that the formatter could misread.
		String url = m_strUrlRoot + "/ptz.cgi?id=%1$s&passwd=%2$s&gotopresetno=" + presetNumber;
		url = String.format(url, getUsernameUrlEncoded(), getPasswordUrlEncoded());
		String contents = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), null, 15000);
		return (contents != null);
	}

	@Override
	public boolean panKeyDown(final PanDirection direction) {
		String url = null;

		// Any direction other than these four leaves url null, so the method returns false without
		// sending a request or calling downCmdStart.
		switch (direction) {
		case Left:
			url = m_strUrlRoot + "/ptz.cgi?id=%1$s&passwd=%2$s&move=left";
			break;
		case Right:
			url = m_strUrlRoot + "/ptz.cgi?id=%1$s&passwd=%2$s&move=right";
			break;
		case Up:
			url = m_strUrlRoot + "/ptz.cgi?id=%1$s&passwd=%2$s&move=up";
			break;
		case Down:
			url = m_strUrlRoot + "/ptz.cgi?id=%1$s&passwd=%2$s&move=down";
			break;
		}
		boolean rc = false;
		if (url != null) {
			boolean status = true;
			// downCmdStart is always matched by downCmdEnd with the request outcome, including
			// when the response is null.
			downCmdStart();
			url = String.format(url, getUsernameUrlEncoded(), getPasswordUrlEncoded());
			String contents = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), null, 15000);
			if (contents == null) {
				status = false;
			}
			downCmdEnd(status);
			rc = status;
		}
		return rc;
	}

	@Override
	public boolean panKeyUp(final PanDirection direction) {
		// The direction is ignored: every key release sends the same move=stop, and the result is
		// true unless the response body is null.
		boolean rc = true;

		upCmdStart(200);
		String url = m_strUrlRoot + "/ptz.cgi?id=%1$s&passwd=%2$s&move=stop";
		url = String.format(url, getUsernameUrlEncoded(), getPasswordUrlEncoded());
		String contents = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), null, 15000);
		if (contents == null) {
			rc = false;
		}
		return rc;
	}

	@Override
	public String getRtspPlaybackUrl() {
		return m_strUrlRoot + "/video.mp4";
	}

	@Override
	public AudioStub createAudio() {
		// The raw username and password are passed here, while the ptz requests use the
		// URL-encoded forms only inside the query string.
		return new AudioRtspFfmpeg(this, getUsername(), getPassword());
	}
}
