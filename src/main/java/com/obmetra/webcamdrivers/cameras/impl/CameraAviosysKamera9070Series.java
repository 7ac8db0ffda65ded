/*
 * Driver for a camera whose still JPEG and MJPEG frames come from two fixed paths supplied to the
 * MJPEG base class, ignoring the requested size. Pan, preset and home commands go to vb.htm as
 * aptz query values. The RTSP URL is built from a port scraped from the camera's nrtsp.htm page,
 * unless a positive RTSP port override replaces it. createAudio builds an RTSP ffmpeg player that
 * also retrieves video, and hands it this camera, which implements the playback URL callback.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraAviosysKamera9070Series extends CameraStubMjpeg implements
		AudioFfmpeg.PlaybackUrlCallback {

	public static final String CAMERA_MAKE_MODEL = "AVIOSYS Kamera 9070 Series";

	/**
	 * Returns one entry that maps the AVIOSYS make and the 9077 model name to this driver's
	 * make-model string.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] { new CameraProviderInterface.CompatibleMakeModel("AVIOSYS",
				"AVIOSYS Kamera 9077", CAMERA_MAKE_MODEL) };
	}

	static final int CAPABILITIES = 36879;

	/**
	 * The provider declares one port override slot, and getRtspPlaybackUrl reads it back by the
	 * name "RTSP".
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel, CAPABILITIES);
		}

		public int getPortOverrideCount() {
			return 1;
		}

		/**
		 * The index is not checked, because the count is 1 and the only valid slot is 0.
		 */
		public String getPortOverrideName(int nIndex) {
			return "RTSP";
		}
	}

	public CameraAviosysKamera9070Series(CameraProviderInterface camProvider,
			String strUrlRoot, String strUsername, String strPassword) {
		super(camProvider, strUrlRoot, strUsername, strPassword);

	}

	static final String URL_PATH_IMAGE = "/snapshot.cgi";
	static final String URL_PATH_MJPEG = "/ipcam/mjpeg.cgi";

	/**
	 * Width, height and foreground are ignored, so every call gets the same snapshot URL.
	 */
	@Override
	protected String getJpegUrl(int nWidth, int nHeight, boolean bForeground) {
		return m_strUrlRoot + URL_PATH_IMAGE;
	}

	@Override
	protected String getMjpegUrl(int nWidth, int nHeight, boolean bForeground) {
		return m_strUrlRoot + URL_PATH_MJPEG;
	}

	/**
	 * Returns null when nrtsp.htm fails to load within 15000 ms, or when neither the scraped port
	 * nor the override is above zero.
	 */
	@Override
	public String getRtspPlaybackUrl() {
		String strUrl = null;
		String strPage = WebCamUtils.loadWebCamTextManual(m_strUrlRoot
				+ "/nrtsp.htm", getUsername(), getPassword(),
				15000);
		if (strPage != null) {
			// port value is the quoted entry following the rtspport2 key
			int n = StringUtils.indexOf(strPage, "rtspport2\",\"", 0, true);
			// Moves on from the key to the separator that begins its value, so the extraction
			// below starts at the port entry rather than at the key.
			n = StringUtils.indexOf(strPage, "\",\"", n, true);
			// The search position is wrapped in a Ptr because getValueBetween takes its start
			// position that way.
			Ptr<Integer> pn = new Ptr<Integer>();
			pn.set(n);
			String strPort = StringUtils.getValueBetween(strPage, "\",\"",
					"\"", pn);
			int nPort = StringUtils.toint(strPort, -1);
			// Both strings are parsed with -1 as the default. For example, a scraped 554 and an
			// override of "8554" give 8554, while a missing override keeps 554.
			int nPortOverride = StringUtils.toint(
					getPortOverrides().get("RTSP"), -1);
			if (nPortOverride > 0)
				nPort = nPortOverride;
			if (nPort > 0) {
				// The stream path is the URL root plus /mpeg4, and the helper applies the chosen
				// port to it.
				strUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(
						m_strUrlRoot + "/mpeg4", nPort);
			}
		}
		return strUrl;
	}

	@Override
	public boolean gotoHomePosition() {
		boolean bOk = false;
		String strUrl = m_strUrlRoot + "/vb.htm?aptz=Zero:1";
		String strPage = WebCamUtils.loadWebCamTextManual(strUrl,
				getUsername(), getPassword(), 15000);
		if (strPage != null) {
			bOk = true;
		}
		return bOk;
	}

	@Override
	public boolean gotoPreset(int nIndex) {
		boolean bOk = false;
		String strUrl = m_strUrlRoot + "/vb.htm?aptz=Go:" + nIndex;
		String strPage = WebCamUtils.loadWebCamTextManual(strUrl,
				getUsername(), getPassword(), 15000);
		if (strPage != null) {
			bOk = true;
		}
		return bOk;
	}

	@Override
	public boolean setPreset(int nIndex) {
		boolean bOk = false;
		String strUrl = m_strUrlRoot + "/vb.htm?aptz=Add:" + nIndex;
		String strPage = WebCamUtils.loadWebCamTextManual(strUrl,
				getUsername(), getPassword(), 15000);
		if (strPage != null) {
			bOk = true;
		}
		return bOk;
	}

	@Override
	public boolean panKeyDown(PanDirection pan) {
		String strUrl = null;
		switch (pan) {
		case Left:
			strUrl = m_strUrlRoot + "/vb.htm?aptz=Left:0";
			break;
		case Right:
			strUrl = m_strUrlRoot + "/vb.htm?aptz=Right:0";
			break;
		case Up:
			strUrl = m_strUrlRoot + "/vb.htm?aptz=Up:0";
			break;
		case Down:
			strUrl = m_strUrlRoot + "/vb.htm?aptz=Down:0";
			break;
		}
		boolean bOk = false;
		if (strUrl != null) {
			String strPage = WebCamUtils.loadWebCamTextManual(strUrl,
					getUsername(), getPassword(), 15000);
			if (strPage != null) {
				bOk = true;
			}
		}
		return bOk;
	}

	@Override
	public AudioStub createAudio() {
		AudioStub audio;
		// The cast is needed because setRetrieveVideo belongs to AudioRtspFfmpeg, not to
		// AudioStub.
		audio = new AudioRtspFfmpeg(this, getUsername(), getPassword());
		((AudioRtspFfmpeg) audio).setRetrieveVideo(true);
		return audio;
	}
}
