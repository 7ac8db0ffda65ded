/*
 * Serves video as MJPEG from one fixed path over HTTP/1.1, and gets audio through an ffmpeg-based
 * source that receives this camera as its playback-URL callback. getRtspPlaybackUrl finds the HLS
 * playlist by loading the root page and extracting the id between "/hls_" and ".m3u8". Because
 * that load is a direct static call, it sets the HTTP version on the thread for its duration.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraIpCamSensticForIos extends CameraStubMjpeg implements AudioFfmpeg.PlaybackUrlCallback {
	public static final String CAMERA_SENSTIC_IOS_IPCAM = "Senstic IP Cam for iOS";
	
	final static int CAPABILITIES = 4097;

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(final String make, final String model) {
			super(make, model, CAPABILITIES);
		}
	}

	public CameraIpCamSensticForIos(final CameraProviderInterface provider, final String urlRoot, 
			final String username, final String password) {
		super(provider, urlRoot, username, password);
		// HTTP/1.1 is fixed for this camera at construction; getRtspPlaybackUrl has to set the
		// same version on the thread itself.
		setHttpVersion("1.1");
	}

	final static String URL_PATH_MJPEG = "/videoView";

	@Override
	protected String getMjpegUrl(int width, int height, boolean bForeground) {
		// Width, height and foreground are ignored, so there is a single stream path.
		return m_strUrlRoot + URL_PATH_MJPEG;
	}

	@Override
	public String getRtspPlaybackUrl() {
		// the main page links to the stream as /hls_<id>.m3u8
		try {
			// The finally block resets the thread to 1.0 on every exit, including the null return
			// and exceptions; it does not restore whatever value was set before.
			WebCamUtils.setThreadLocalHttpVersion("1.1");
			String contents = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/", getUsername(), getPassword(), 15000);
			// If the page contains "/hls_7.m3u8", num is "7" and the result is the root followed
			// by "/hls_7.m3u8".
			String num = StringUtils.getValueBetween(contents, "/hls_", ".m3u8");
			if (num == null) {
				return null;
			}
			return m_strUrlRoot + String.format("/hls_%1$s.m3u8", num);
		} finally {
			WebCamUtils.setThreadLocalHttpVersion("1.0");
		}
	}

	@Override
	public AudioStub createAudio() {
		final AudioFfmpeg audio = new AudioFfmpeg(this, getUsername(), getPassword());
		// The audio source gets this camera as its URL callback and is told to retrieve video as
		// well.
		audio.setRetrieveVideo(true);
		return audio;
	}
}
