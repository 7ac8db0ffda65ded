/*
 * Drives a camera over its HTTP CGI interface. Still frames, presets, four-way panning, a relay,
 * RTSP stream discovery and image-setting buttons each become one authenticated GET request built
 * on m_strUrlRoot. getBitmap first takes any frame from the AudioFfmpeg playback that createAudio
 * sets up with video retrieval on, and otherwise falls back to the snapshot CGI.
 * getRtspPlaybackUrl caches the stream URL after the first lookup that finds a port.
 * updateCustomState reads brightness and contrast from get_params.cgi the first time one of their
 * buttons is pressed. After that they are adjusted locally and each new value is sent back.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraVstarcamH6837 extends CameraInterface.Stub implements AudioFfmpeg.PlaybackUrlCallback {

	public static final String 			CAMERA_EASYSE_H3 				= "EasySE H3";
	public static final String 			CAMERA_VSTARCAM_H6837 			= "H6837WI";
	public static final String 			CAMERA_VSTARCAM_F6836W 			= "Vstarcam F6836W";
	public static final String 			MICRONET_SP5220 				= "Micronet SP5220";
	
	public CameraVstarcamH6837(CameraProviderInterface provider,
			String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	
	/**
	 * Declares one port override, named "RTSP". getRtspPlaybackUrl looks up the same key in
	 * getPortOverrides, so the two strings must stay equal.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel, CAPABILITIES);
		}
		@Override
		public int getPortOverrideCount() {
			return 1;
		}
		@Override
		public String getPortOverrideName(int index) {
			return "RTSP";
		}
	}
	
	/**
	 * Make and model pairs that reuse this driver, each mapped to the EasySE H3 model name.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("SunEyes", "SunEyes SP-FJ01W", CAMERA_EASYSE_H3),
				new CameraProviderInterface.CompatibleMakeModel("SunEyes", "SunEyes SP-FJ01W", CAMERA_EASYSE_H3),
				new CameraProviderInterface.CompatibleMakeModel("Ducki", "Ducki HAO/VAO/HPT/VPT", CAMERA_EASYSE_H3),
		};
	}

	static final String TAG = "CameraVstarcamH6837";
	
	static final int CAPABILITIES = 		4621;
	/**
	 * Top-level extra buttons. PATROL_OPTIONS and AC_MODE_OPTIONS only open the submenus below
	 * through getExtraButtonList; extraButtonKeyDown sends no request for them.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = {
		ExtraButtons.EXTRA_LABEL.BRIGHTNESS_DECR,
		ExtraButtons.EXTRA_LABEL.BRIGHTNESS_INCR,
		ExtraButtons.EXTRA_LABEL.CONTRAST_DECR,
		ExtraButtons.EXTRA_LABEL.CONTRAST_INCR,
		ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS,
		ExtraButtons.EXTRA_LABEL.AC_MODE_OPTIONS,
	};
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabelsPatrol = {
		ExtraButtons.EXTRA_LABEL.PAN_HORZ,
		ExtraButtons.EXTRA_LABEL.PATROL,
		ExtraButtons.EXTRA_LABEL.STOP,
	};
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabelsAcMode = {
		ExtraButtons.EXTRA_LABEL.INDOOR_50HZ_MODE,
		ExtraButtons.EXTRA_LABEL.INDOOR_60HZ_MODE,
		ExtraButtons.EXTRA_LABEL.OUTDOOR_MODE,
	};
	static final String URL_PATH_IMAGE = "/cgi-bin/snapshot.cgi?1";

	
	@Override
	public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground) {
		// A non-null frame from the ffmpeg playback is returned as it is. The snapshot CGI is
		// fetched only when none is available.
		Bitmap bitmap = getLastFrameFromAudioFfmpeg();
		if (bitmap != null)
			return bitmap;
		
		String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
		// The scale-down factor comes from the scale state and depends on whether the request is
		// foreground.
		int iScaleDown = getScaleState().getScaleDown(bForeground);
		return WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
	}

	@Override
	public boolean gotoPreset(int iIndex) {
		// The preset index goes straight into the sit parameter with command 15. Any non-null
		// response counts as success.
		String strUrl = m_strUrlRoot + "/cgi-bin/decoder_control.cgi?command=15&sit=" + iIndex;
		String strResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return strResponse != null;
	}

	@Override
	public boolean panKeyDown(PanDirection dir) {
		String strUrl = null;
		// Each direction maps to one command value with onestep=0. Any other direction leaves
		// strUrl null and returns false without a request.
		switch (dir) {
		case Left: strUrl = m_strUrlRoot + "/cgi-bin/decoder_control.cgi?onestep=0&command=3"; break;
		case Right: strUrl = m_strUrlRoot + "/cgi-bin/decoder_control.cgi?onestep=0&command=6"; break;
		case Up: strUrl = m_strUrlRoot + "/cgi-bin/decoder_control.cgi?onestep=0&command=1"; break;
		case Down: strUrl = m_strUrlRoot + "/cgi-bin/decoder_control.cgi?onestep=0&command=2"; break;
		}
		if (strUrl != null) {
			String strResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(),
					getPassword(), 15000);
			return strResponse != null;
		}
		return false;
	}

	@Override
	public boolean setRelay(int iRelay, boolean bOn) {
		// Command 94 switches the relay on and 95 switches it off. Unlike the other requests here,
		// success also needs the reply body to start with "ok".
		String strUrl = m_strUrlRoot + "/cgi-bin/decoder_control.cgi?command=" + (bOn ? 94 : 95);
		String strResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return strResponse != null && strResponse.startsWith("ok");
	}

	/**
	 * Cached RTSP URL. It stays null until a lookup finds a usable port, so a failed lookup is
	 * retried on the next call.
	 */
	String _strUrlRtsp;
	@Override
	public String getRtspPlaybackUrl() {
		if (_strUrlRtsp == null) {
			String strUrl = m_strUrlRoot + "/cgi-bin/viewer_info.cgi?stream=slave";
			String strResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			// The port is the text between `serverPort": ` and the next comma, so `"serverPort":
			// 10554,` gives 10554. The fallback value is -1.
			int iPort = StringUtils.toint(StringUtils.getValueBetween(strResponse, "serverPort\": ", ","), -1);
			int iPortOverride = StringUtils.toint(getPortOverrides().get("RTSP"), -1);
			// A positive user override replaces the discovered port, even when discovery failed.
			if (iPortOverride > 0)
				iPort = iPortOverride;
			if (iPort > 0) {
				String strUrlTemp = m_strUrlRoot + "/slave.sdp";
				// The HTTP root plus /slave.sdp gets the chosen port, then is converted to an RTSP
				// URL using the username and password.
				strUrlTemp = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(strUrlTemp, iPort);
				_strUrlRtsp = CameraStubRtsp.convertHttpUrlToRtsp(strUrlTemp, getUsername(), getPassword(), true, false);
			}
		}
		return _strUrlRtsp;
	}
	
	@Override
	public AudioStub createAudio() {
		// Passes this driver as the playback URL callback and turns on video retrieval alongside
		// audio.
		AudioFfmpeg playback = new AudioFfmpeg(this, getUsername(), getPassword());
		playback.setRetrieveVideo(true);
		return playback;
	}

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iIndex);
	}
	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel) {
		// The submenu is chosen by label text. Any other label gives null.
		if (ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS.getLabel().equals(strLabel))
			return g_extraLabelsPatrol;
		else if (ExtraButtons.EXTRA_LABEL.AC_MODE_OPTIONS.getLabel().equals(strLabel))
			return g_extraLabelsAcMode;
		return null;
	}
	/**
	 * Returns the text after the first "name=" up to the next ';', or null when the name is
	 * absent. For example, "vbright=96;vcontrast=4;" with "vcontrast" gives "4". The value must be
	 * followed by a ';'.
	 */
	public static String getConfigValue(String strBuffer, String strName) {
		String strValue = null;
		String strTemp = strName + "=";
		int iIndex = strBuffer.indexOf(strTemp);
		if (iIndex >= 0) {
			iIndex += strTemp.length();
			int iEnd = strBuffer.indexOf((int)';', iIndex);
			strValue = strBuffer.substring(iIndex, iEnd);
		}
		return strValue;
	}
	
	/**
	 * Light mode last read or set. The indoor 50 Hz, indoor 60 Hz and outdoor buttons send the
	 * values 0, 1 and 2.
	 */
	int m_iMode = -1;
	
	/**
	 * Loads brightness, contrast and mode once, using m_iContrast == -1 as the not-yet-loaded
	 * marker. A missing key falls back to 0x60 (96) for brightness and contrast, and to 0 for
	 * mode. If the request fails, the fields stay -1 and false is returned, so the next button
	 * press tries again.
	 */
	public boolean updateCustomState() {
		if (m_iContrast == -1) {
			String strUrl = m_strUrlRoot + "/get_params.cgi";
			String strResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (strResponse != null) {
				m_iBrightness = StringUtils.toint(getConfigValue(strResponse, "vbright"), 0x60);
				m_iContrast = StringUtils.toint(getConfigValue(strResponse, "vcontrast"), 0x60);
				m_iMode = StringUtils.toint(getConfigValue(strResponse, "mode"), 0);
			}
			if (m_iContrast == -1)
				return false;
		}
		return true;
	}
	
	
	/**
	 * -1 means the value has not yet been read from the camera; see updateCustomState.
	 */
	int m_iBrightness = -1;
	int m_iContrast = -1;
	
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL label) {
		String strUrl = null;
		switch (label) {
		case INDOOR_50HZ_MODE: 
			m_iMode = 0; strUrl = m_strUrlRoot + "/cgi-bin/camera_control.cgi?param=3&value=" + m_iMode; break;
		case INDOOR_60HZ_MODE: 
			m_iMode = 1; strUrl = m_strUrlRoot + "/cgi-bin/camera_control.cgi?param=3&value=" + m_iMode; break;
		case OUTDOOR_MODE: 
			m_iMode = 2; strUrl = m_strUrlRoot + "/cgi-bin/camera_control.cgi?param=3&value=" + m_iMode; break;
		case CONTRAST_DECR: 
			if (!updateCustomState()) 
				return false; 
			// Contrast is clamped to at most 6 before stepping down, with a floor of 0. The
			// default 96 becomes 6 and then 5, and 0 stays 0.
			m_iContrast = Math.max(0, Math.min(6, m_iContrast)-1);
			strUrl = m_strUrlRoot + "/cgi-bin/camera_control.cgi?param=2&value=" + m_iContrast; break;
		case CONTRAST_INCR: 
			if (!updateCustomState()) 
				return false; 
			// Steps up with a cap of 6, so the default 96 becomes 6 and 5 becomes 6.
			m_iContrast = Math.min(6, m_iContrast+1);
			strUrl = m_strUrlRoot + "/cgi-bin/camera_control.cgi?param=2&value=" + m_iContrast; break;
		case BRIGHTNESS_DECR: 
			if (!updateCustomState()) 
				return false; 
			// Brightness moves in steps of 0x10 with a floor of 0x10, so 96 becomes 80 and 16
			// stays 16.
			m_iBrightness = Math.max(0x10, m_iBrightness-0x10);
			strUrl = m_strUrlRoot + "/cgi-bin/camera_control.cgi?param=1&value=" + m_iBrightness; break;
		case BRIGHTNESS_INCR: 
			if (!updateCustomState()) 
				return false; 
			// The cap is 0xf0 (240), so 96 becomes 112 and 240 stays 240.
			m_iBrightness = Math.min(0xf0, m_iBrightness+0x10);
			strUrl = m_strUrlRoot + "/cgi-bin/camera_control.cgi?param=1&value=" + m_iBrightness; break;
		// Pan, patrol and stop buttons send fixed decoder commands and change no local state.
		case PAN_VERT: strUrl = m_strUrlRoot + "/cgi-bin/decoder_control.cgi?command=" + 11; break;
		case PAN_HORZ: strUrl = m_strUrlRoot + "/cgi-bin/decoder_control.cgi?command=" + 10; break;
		case PATROL: strUrl = m_strUrlRoot + "/cgi-bin/decoder_control.cgi?command=" + 12; break;
		case STOP: strUrl = m_strUrlRoot + "/cgi-bin/decoder_control.cgi?command=" + 0; break;
		}
		// Labels with no case, including the two submenu openers, leave strUrl null and return
		// false.
		if (strUrl != null) {
			String strResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			return strResponse != null;
		}
		return false;
	}

	


}
