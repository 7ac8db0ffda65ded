/*
 * Builds RTSP stream URLs for a group of network cameras and sends them HTTP CGI commands,
 * extending the shared RTSP stub. getRtspUrl asks the camera for its RTSP port, caches it in
 * _iRtspPort, lets a positive user "RTSP" port override replace it, and picks the stream path from
 * the camera instance. The pan, zoom, preset, relay and extra-button methods each build one CGI
 * URL and report success when the text load returns non-null. The constructor checks the
 * make-model string once to choose between continuous start/stop PTZ commands and fixed relative
 * steps, and stores the result in _bPtzContinuous.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.util.ArrayList;

public class CameraMicronetSp55xxHtm extends CameraStubRtsp {
	public static final String CAMERA_NOVUS_NVIP_2DN7030SD = "NOVUS NVIP-2DN7030SD";
	public static final String CAMERA_ENEO_PXD_2018PTZ1080 = "eneo PXD-2018PTZ1080";
	public static final String CAMERA_GRUNDIG_GCI_RTSP = "Grundig GCI (rtsp)";
	public static final String CAMERA_MICRONET_SP5923 = "Micronet SP5923";
	public static final String CAMERA_MICRONET_SP55XXHTM = "Micronet SP55xxHTM";

	/**
	 * Maps a make and model that has no provider of its own onto one of this driver's model names,
	 * so that camera is served by this class.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
			new CameraProviderInterface.CompatibleMakeModel("DINACOLOR", "DINACOLOR NV030", CAMERA_ENEO_PXD_2018PTZ1080),
		};
	}
	
	/**
	 * Paths appended to the URL root; the second is used only when the camera instance is exactly
	 * "2".
	 */
	static final String URL_PATH_RTSP = "/h264";
	static final String URL_PATH_RTSP_2 = "/h264_2";
	static final int CAPABILITIES = 37663;
	
	/**
	 * Provider declaring the web host-and-port protocol, default port 80, non-DVR type and one
	 * port override, named "RTSP" for every index.
	 */
	public static class CameraProvider extends CameraStubRtsp.CameraProvider {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		
		@Override
		public CameraProviderInterface.PROTOCOL getProtocol() {
			return CameraProviderInterface.PROTOCOL.WEB_HOST_PORT;
		}
		
		@Override
		public String getComment() {
			return "In camera settings, select RTP over RTSP(TCP), framerate=3, GOV Length=10 for stream. Enter stream number in Ch.# field.";
		}
		
        @Override
        public int getDefaultPort() {
            return 80;
        }
        
        @Override
        public int getPortOverrideCount() {
        	return 1;
        }
        
        @Override
        public String getPortOverrideName(int index) {
        	return "RTSP";
        }
        
        @Override
        public boolean isDvr() {
        	return false;
        }
	}	
	
	/**
	 * When true, pan and zoom key down starts a continuous move and key up sends a stop. When
	 * false, each key down sends one relative step and key up sends nothing.
	 */
	boolean _bPtzContinuous;

	public CameraMicronetSp55xxHtm(CameraProviderInterface cpi, String strUrlRoot, String strUsername, String strPassword) {
		super(cpi, strUrlRoot, strUsername, strPassword);
		
		// Base-stub frame settings: non-key frames at the start of a stream are kept, and the
		// first 10 visible frames are skipped.
		super._bIgnoreInitialNonKeyFrames = false;
		super._iSkipInitialVisibleFrames = 10;
		
		// models that use continuous ptz commands
		ArrayList<String> PTZ_CONTINUOUS_models = new ArrayList<String>();
		PTZ_CONTINUOUS_models.add(CAMERA_NOVUS_NVIP_2DN7030SD);
		
		// Only models listed above get continuous PTZ, matched by exact string equality against
		// the provider's make-model.
		_bPtzContinuous = PTZ_CONTINUOUS_models.contains(cpi.getCameraMakeModel());
	}

	@Override
	protected String getRtspUrl(int iDesiredWidth, int iDesiredHeight, boolean bForeground) {

		// The lookup runs only while the cached port is negative. A successful read happens once
		// per instance, but a missing page or key leaves -1, so the next call tries again.
		if (_iRtspPort < 0) {
			String strRet = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/cgi-bin/ret.cgi", getUsername(), getPassword(), 15000);
			// The port is the text between this key and the next double quote, e.g.
			// reconnectRTSPport" value="554" gives 554.
			final String KEY = "reconnectRTSPport\" value=\"";
			String str = StringUtils.getValueBetween(strRet, KEY, "\"");
			_iRtspPort = StringUtils.toint(str,  -1);

	        // A positive override beats the port read from the camera; a missing or non-numeric
	        // override parses to -1 and is ignored.
	        int iRtspPort = StringUtils.toint(getPortOverrides().get("RTSP"), -1);
			if (iRtspPort > 0) {
				_iRtspPort = iRtspPort;
			}
		}
		
		String strUrl = null;
		// With no usable port the method returns null instead of a URL.
		if (_iRtspPort > 0) {
			String strPath = "2".equals(m_strCamInstance) ? URL_PATH_RTSP_2 : URL_PATH_RTSP;
			String strRtspUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(m_strUrlRoot + strPath, _iRtspPort);
			strUrl = convertHttpUrlToRtsp(strRtspUrl, getUsername(), getPassword(), true, false);
		}
		return strUrl;
	}
	
	@Override
	public boolean gotoHomePosition() {
		final String JPEG_SUFFIX = "/cgi-bin/com/ptz.cgi?move=home";
		String strUrl = m_strUrlRoot + JPEG_SUFFIX;
		String strRet = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return null != strRet;
	}
	
	@Override
	public boolean gotoPreset(int iPresetNumber) {
		final String JPEG_SUFFIX = "/cgi-bin/com/ptz.cgi?gotoserverpresetno=";
		String strUrl = m_strUrlRoot + JPEG_SUFFIX + iPresetNumber;
		String strRet = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return null != strRet;
	}
	
	@Override
	public boolean setPreset(int iPresetNumber) {
		final String JPEG_SUFFIX = "/cgi-bin/com/ptzconfig.cgi?setserverpresetno=";
		String strUrl = m_strUrlRoot + JPEG_SUFFIX + iPresetNumber;
		String strRet = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return null != strRet;
	}
	
	@Override
	public boolean panKeyDown(PanDirection eDirection) {
		String strUrl = null;
		if (_bPtzContinuous) {
			switch (eDirection) {
			// The continuous vector is pan,tilt: the sign gives direction, and 0,0 (sent on key
			// up) stops the move.
			case Left: strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?continuouspantiltmove=-1,0"; break;
			case Right: strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?continuouspantiltmove=1,0"; break;
			case Up: strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?continuouspantiltmove=0,1"; break;
			case Down: strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?continuouspantiltmove=0,-1"; break;
			}
		} else {
			switch (eDirection) {
			// Relative mode: Left sends rpan=4 and Right rpan=-4, and tilt moves in steps of 2.
			case Left: strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?rpan=4"; break;
			case Right: strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?rpan=-4"; break;
			case Up: strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?rtilt=2"; break;
			case Down: strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?rtilt=-2"; break;
			}
		}
		boolean bRet = false;
		if (strUrl != null) {
			String strRet = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bRet = null != strRet;
		}
		return bRet;
	}

	@Override
	public boolean panKeyUp(PanDirection eDirection) {
		String strUrl = null;
		// Relative mode has no stop command, so key up sends nothing and returns false.
		if (_bPtzContinuous) {
			strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?continuouspantiltmove=0,0";
		}
		
		boolean bRet = false;
		if (strUrl != null) {
			String strRet = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bRet = null != strRet;
		}
		return bRet;
	}
	
	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM eZoom) {
		String strUrl = null;
		if (_bPtzContinuous) {
			switch (eZoom) {
			case IN: strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?continuouszoommove=1"; break;
			case OUT: strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?continuouszoommove=-1"; break;
			}
		} else {
			switch (eZoom) {
			// Each relative zoom press moves the zoom by 100 units in or out.
			case IN: strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?rzoom=100"; break;
			case OUT: strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?rzoom=-100"; break;
			}
		}
		boolean bRet = false;
		if (strUrl != null) {
			String strRet = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bRet = null != strRet;
		}
		return bRet;
	}
	
	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM eZoom) {
		String strUrl = null;
		if (_bPtzContinuous) {
			strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?continuouszoommove=0";
		}
		
		boolean bRet = false;
		if (strUrl != null) {
			String strRet = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bRet = null != strRet;
		}
		return bRet;
	}
	
	@Override
	public boolean setRelay(int iRelayNumber, boolean bOn) {
		final String JPEG_SUFFIX = "/cgi-bin/io/output.cgi?action=1:";
		// iRelayNumber is not used; bOn appends a slash after "action=1:" and off appends a
		// backslash.
		String strUrl = m_strUrlRoot + JPEG_SUFFIX + (bOn ? "/" : "\\");
		String strRet = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return null != strRet;
	}
	
	/**
	 * The order of this array is the button order that getExtraButtonLabel indexes into.
	 */
	static final ExtraButtons.EXTRA_LABEL g_extraLabels[] = {
		ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
		ExtraButtons.EXTRA_LABEL.AUTO_FOCUS,
		ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
		ExtraButtons.EXTRA_LABEL.LIGHT_OFF,
		ExtraButtons.EXTRA_LABEL.LIGHT_ON,
	};	
	
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int index) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, index);
	}
	
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL eLabel) {
		String strUrl = null;
		switch (eLabel) {
		// Focus moves by relative steps of 2500 on camera 1, and the light buttons select IR
		// choice 3 or 4; every action fires on key down.
		case FOCUS_DECR: strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?camera=1&rfocus=-2500"; break;
		case AUTO_FOCUS: strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?camera=1&autofocus=on"; break;
		case FOCUS_INCR: strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?camera=1&rfocus=2500"; break;
		case LIGHT_OFF: strUrl = m_strUrlRoot + "/cgi-bin/ir.cgi?ir_choice=3"; break;
		case LIGHT_ON: strUrl = m_strUrlRoot + "/cgi-bin/ir.cgi?ir_choice=4"; break;
		}
		boolean bRet = false;
		if (strUrl != null) {
			String strRet = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bRet = null != strRet;
		}
		return bRet;
	}
	
	/**
	 * Cached RTSP port, read and written only by getRtspUrl; -1 means it has not been found yet.
	 */
	int _iRtspPort = -1;
}
