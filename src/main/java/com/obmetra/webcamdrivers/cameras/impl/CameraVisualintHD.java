/*
 * Builds on a base camera driver but replaces the snapshot URL and the relay command with a
 * different CGI set. It also adds RTSP playback and ffmpeg audio. getRtspPlaybackUrl reads the
 * camera's network parameter script once and pulls both the RTSP port and the per-stream path from
 * it.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraVisualintHD extends CameraCellinxNVSIPCamera implements AudioFfmpeg.PlaybackUrlCallback {
	
	public static final String CAMERA_VISUALINT_HD = "Visualint HD";
	static final int CAPABILITIES = 4895;
	static final String URL_PATH_IMAGE = "/uapi-cgi/snapshot.fcgi";
	static final String TAG = CameraVisualintHD.class.getSimpleName();
	
	/**
	 * Keeps the parent provider's capabilities and adds one port override named "RTSP".
	 */
	public static class CameraProvider extends CameraCellinxNVSIPCamera.CameraProvider {
		public CameraProvider(String make, String model) {
			super(make, model);
		}

		@Override
		public int getPortOverrideCount() {
			return 1;
		}

		@Override
		public String getPortOverrideName(int iIndex) {
			return "RTSP";
		}
	}
	
	public CameraVisualintHD(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword) {
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public String getJpegUrl(int nMaxWidth, int nMaxHeight, boolean bForeground) {

		return m_strUrlRoot + URL_PATH_IMAGE;
	}

	@Override
	public boolean setRelay(int nRelayId, boolean bOn) {
		// The relay id is not part of the request; the trig value switches output channel Ch0 on
		// or off.
		String strRequest = m_strUrlRoot + "/uapi-cgi/param.cgi?action=update&group=DIDO.Do.Ch0&trig=" + (bOn ? "on" : "off");
		String strResp = WebCamUtils.loadWebCamTextManual(strRequest, getUsername(), getPassword(), 15000);
		return strResp != null;
	}

	@Override
	public String getRtspPlaybackUrl() {
		String strParam = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/uapi-cgi/paramjs.fcgi?NETWORK", getUsername(), getPassword(), 15000);
		// The port is the quoted string after the NETWORK_OUTERPORT_RTSP key and falls back to 554
		// when it is absent; an "RTSP" override then takes precedence.
		int nRtspPort = StringUtils.toint(StringUtils.getValueBetween(strParam, "NETWORK_OUTERPORT_RTSP=decodeURIComponent(\"", "\""), 554);
		int nPort = StringUtils.toint(getPortOverrides().get("RTSP"), nRtspPort);
		
		// Instance "1", or an unparsable instance, selects stream 0's path, and any other number
		// selects stream 1. Instance "0" gives -1 and returns null below.
		int nIdx = StringUtils.toint(m_strCamInstance, 1) - 1;
		String strTag = nIdx == 0 ? "NETWORK_RTP_ST0_UNICAST_NAME=decodeURIComponent(\"" : "NETWORK_RTP_ST1_UNICAST_NAME=decodeURIComponent(\"";
		String strPath = StringUtils.getValueBetween(strParam, strTag, "\"");
		
		if (nIdx < 0 || strPath == null)
			return null;
		
		String strRoot = m_strUrlRoot + "/" + strPath;
		
		strRoot = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(strRoot, nPort);

		return CameraStubRtsp.convertHttpUrlToRtsp(strRoot, getUsername(), getPassword(), true, false);
	}

	@Override
	public AudioStub createAudio() {
		return new AudioFfmpeg(this, getUsername(), getPassword());
	}
}
