/*
 * Supplies the URLs that the MJPEG base class uses for an iOS camera app, choosing by whether the
 * provider's make/model string equals the v2 name. Only v2 gets a still-image URL and audio; the
 * audio is played by AudioFfmpeg, which receives this object as its playback-URL callback.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraAirBeamForIos extends CameraStubMjpeg implements AudioFfmpeg.PlaybackUrlCallback {
	public final static String CAMERA_IOS_AIRBEAM = "AirBeam for iOS";
	public final static String CAMERA_IOS_AIRBEAM_V2 = "AirBeam for iOS v2";
	final static int CAPABILITIES = 4097;
	
	final static String URL_PATH_MJPEG = "/video";
	final static String URL_PATH_MJPEG_V2 = "/service/camera/video.mjpeg";
	final static String URL_PATH_IMAGE_V2 = "/service/camera/image.jpg";
	public CameraAirBeamForIos(CameraProviderInterface provider, String strUrl, String strUser, String strPwd) {
		super(provider, strUrl, strUser, strPwd);
	}
	@Override
	protected String getMjpegUrl(int iWidth, int iHeight, boolean bForeground) {
		// Any make/model other than the exact v2 string, including the v1 name, gets the older
		// /video path.
		if (CAMERA_IOS_AIRBEAM_V2.equals(getProvider().getCameraMakeModel()))
			return m_strUrlRoot + URL_PATH_MJPEG_V2;
		else
			return m_strUrlRoot + URL_PATH_MJPEG;
	}
	@Override
	protected String getJpegUrl(int iWidth, int iHeight, boolean bForeground) {
		// Older models return null here, so they have no single-image URL.
		if (CAMERA_IOS_AIRBEAM_V2.equals(getProvider().getCameraMakeModel()))
			return m_strUrlRoot + URL_PATH_IMAGE_V2;
		else
			return null;
	}	
	@Override
	public String getRtspPlaybackUrl() {
		return m_strUrlRoot + "/service/camera/audio.aac";
	}
	@Override
	public AudioStub createAudio() {
		// This object is passed as the PlaybackUrlCallback, whose getRtspPlaybackUrl gives the AAC
		// audio address.
		if (CAMERA_IOS_AIRBEAM_V2.equals(getProvider().getCameraMakeModel()))
			return new AudioFfmpeg(this, getUsername(), getPassword());
		else
			return null;
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String make, String model) {
			super(make, model, CAPABILITIES);
		}
	}
}
