/*
 * Drives a camera whose frames come from single JPEGs at a per-stream URL handled by the MJPEG
 * base class, while audio is taken from the camera's RTSP stream through ffmpeg. The class is also
 * the PlaybackUrlCallback the audio object asks for that RTSP URL.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;

public class CameraYokoTechRykIpbl200 extends CameraStubMjpeg implements AudioFfmpeg.PlaybackUrlCallback {
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(final String strCameraMake, final String strCameraModel) {
			super(strCameraMake, strCameraModel, CAPABILITIES);
		}
		@Override
		public String getComment() {
			return "Enter stream number in Ch.# field. Lower resolution/framerate if audio stutters. Audio can be slow to start.";
		}
		@Override
		public boolean isDvr() {
			return false;
		}
	}

	public final static String CAMERA_YOKO_TECH_RYK_IPBL200 = "Yoko Tech RYK-IPBL200";

	final static String TAG = "CameraYokoTechRykIpbl200";
	final static int CAPABILITIES = 4113;
	/**
	 * Used as a String.format pattern in getJpegUrl, with the zero-based channel as the only
	 * argument.
	 */
	final static String URL_PATH_JPEG = EncodingUtils.decodeVar("_.-*5KkzJIGigME2crXCVEEycoUi5FGS0gChgfCC8oWBsZFSwgWS5WX3ttUQ==");

	public CameraYokoTechRykIpbl200(final CameraProviderInterface provider, final String strUrlRoot, final String strUsername,
			final String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public String getJpegUrl(final int nWidth, final int nHeight, final boolean bForeground) {
		// The parsed instance is reduced by one for the JPEG path, while getRtspPlaybackUrl uses
		// it unchanged. Example: if it parses to 3, the JPEG pattern gets 2 and the RTSP path is
		// /stream.sdp3.
		int nCh = StringUtils.toint(m_strCamInstance, 2) - 1;
		String strUse = m_strUrlRoot + String.format(URL_PATH_JPEG, nCh);
		return strUse;
	}
	
	@Override
	public String getRtspPlaybackUrl() {
		int nCh = StringUtils.toint(m_strCamInstance, 2);
		String strRtspUrl = m_strUrlRoot + String.format("/stream.sdp%1$d", nCh);
		return CameraStubRtsp.convertHttpUrlToRtsp(strRtspUrl, getUsername(), getPassword(), false, true);
	}

	@Override
	public AudioStub createAudio() {
		// Passing this as the callback lets the audio object obtain its URL from
		// getRtspPlaybackUrl.
		AudioRtspFfmpeg au = new AudioRtspFfmpeg(this, getUsername(), getPassword());
		// Without PREFER_QUALITY_OVER_SPEED the audio session also retrieves video.
		if (!isOptionSet(PerCameraBitOptions.PREFER_QUALITY_OVER_SPEED))
			au.setRetrieveVideo(true);
		return au;
	}
}
