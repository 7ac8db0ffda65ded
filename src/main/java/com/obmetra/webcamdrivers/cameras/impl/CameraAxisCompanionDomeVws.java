/*
 * Drives Axis cameras that stream RTSP over a WebSocket, and fetches background frames as single
 * JPEG requests. getRtspUrl picks the WebSocket path and the RTSP DESCRIBE path from the
 * make/model. It and the background branch of getBitmap both append the "resolution=WxH" text from
 * getBestCamResolution. That method asks getVideoModeSize once, which reads the size list from
 * param.cgi, and keeps the answer in _strBestCamResolution. Both URL builders turn the channel
 * value "5" into "quad".
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.common.Tuple;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraAxisCompanionDomeVws extends CameraStubRtspManualOverWebSocket {
	public static final String				CAMERA_AXIS_COMPANION_DOME_Vws	= "Axis Companion Dome V (ws)";
	public static final String				CAMERA_AXIS_P3717_WS			= "Axis P3717 (ws)";
	public static final String				CAMERA_AXIS_Q3518_WS			= "Axis Q3518 (ws)";

	/**
	 * Passed by CameraProvider to ClassStub as this driver's capability value.
	 */
	final static int						CAPABILITIES					= 4113;

	/**
	 * The Companion Dome path fixes camera=1, while the _3717 variant takes the channel through
	 * %1$s; both request fps=3.
	 */
	final static String						URL_PATH_RTSP					= "rtsp://whatever/axis-media/media.amp?camera=1&Axis-Orig-Sw=true&fps=3";
	final static String						URL_PATH_RTSP_3717				= "rtsp://whatever/axis-media/media.amp?camera=%1$s&Axis-Orig-Sw=true&fps=3";
	final static String						URL_PATH_WS						= "/axis-cgi/rtsp-over-websocket?Axis-Orig-Sw=true";
	final static String						URL_PATH_WS_3717				= "/rtsp-over-websocket";
	final static String						URL_PATH_IMAGE					= "/jpg/%1$s/image.jpg?Axis-Orig-Sw=true";

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel, CAPABILITIES);
		}

		@Override
		public boolean isDvr() {
			return false;
		}
	}

	/**
	 * Holds three states: null means not yet computed, "" means computed with no size found, and
	 * anything else is a ready "resolution=WxH" parameter.
	 */
	String	_strBestCamResolution	= null;

	public CameraAxisCompanionDomeVws(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	protected String getRtspUrl(int iForegroundWidth, int iForegroundHeight, boolean bForeground) {
		String strWs, strRtsp;
		if(CAMERA_AXIS_COMPANION_DOME_Vws.equals(getProvider().getCameraMakeModel())) {
			strWs = m_strUrlRoot + URL_PATH_WS;
			strRtsp = URL_PATH_RTSP;
		} else {
			strWs = m_strUrlRoot + URL_PATH_WS_3717;
			String strCamInstance = getCamInstance();
			if("5".equals(strCamInstance)) {
				strCamInstance = "quad";
			}
			// Channel "2" gives "camera=2" and "5" gives "camera=quad".
			strRtsp = String.format(URL_PATH_RTSP_3717, strCamInstance);
		}
		String strBestCamResolution = getBestCamResolution(iForegroundWidth, iForegroundHeight, bForeground);
		if(!StringUtils.isEmpty(strBestCamResolution)) {
			strRtsp += "&" + strBestCamResolution;
		}
		setForceDescribePath(strRtsp);
		return strWs;
	}

	Tuple<Integer, Integer> getVideoModeSize(int iForegroundWidth, int iForegroundHeight, boolean bForeground) {

		// Converts the one-based channel to zero-based, so "2" becomes 1; text that is not a
		// number gives -1, which is kept as is.
		int iCamInstance = StringUtils.toint(m_strCamInstance, -1);
		if(iCamInstance >= 0) {
			--iCamInstance;
		}

		String strUrl = m_strUrlRoot + "/axis-cgi/param.cgi?action=list&group=Properties.Image.Resolution";
		String strResolutionInfo = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);

		// Keeps the text after the first "=", which is the size list passed to tryVideoSize. A
		// null result here means no size is reported.
		strResolutionInfo = StringUtils.getValueBetween(strResolutionInfo, "=", null);
		if(strResolutionInfo == null) {
			return null;
		}
		Tuple<Integer, Integer> resolution = null;
		// Only foreground requests are matched against a specific channel; background requests
		// pass -1. If the first try finds no size, it is retried with the third argument false.
		iCamInstance = bForeground ? iCamInstance : -1;
		resolution = CameraAxis.tryVideoSize(strResolutionInfo, iCamInstance, true, iForegroundWidth, iForegroundHeight, bForeground);
		if(resolution == null) {
			resolution = CameraAxis.tryVideoSize(strResolutionInfo, iCamInstance, false, iForegroundWidth, iForegroundHeight, bForeground);
		}

		return resolution;
	}

	String getBestCamResolution(int iForegroundWidth, int iForegroundHeight, boolean bForeground) {
		// The result is cached on the first call, including "" when no size was found. param.cgi
		// is therefore queried once per instance, and later calls ignore their width, height and
		// bForeground arguments.
		if(_strBestCamResolution == null) {
			Tuple<Integer, Integer> resolution = getVideoModeSize(iForegroundWidth, iForegroundHeight, bForeground);
			if(resolution != null) {
				// A tuple of (1280, 720) gives "resolution=1280x720".
				_strBestCamResolution = String.format("resolution=%1$dx%2$d", resolution.get(), resolution.get2());
			} else {
				_strBestCamResolution = "";
			}
		}
		return _strBestCamResolution;
	}

	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		return true;
	}

	@Override
	public Bitmap getBitmap(int iForegroundWidth, int iForegroundHeight, boolean bForeground) {
		// Foreground frames come from the inherited stream path. Background frames are single JPEG
		// requests.
		if(bForeground) {
			return super.getBitmap(iForegroundWidth, iForegroundHeight, bForeground);
		} else {
			String strCamInstance = getCamInstance();
			if("5".equals(strCamInstance)) {
				strCamInstance = "quad";
			}

			// Channel "2" gives "/jpg/2/image.jpg?Axis-Orig-Sw=true"; because the query already
			// holds "?", the resolution is joined with "&".
			String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, strCamInstance);

			String strBestCamResolution = getBestCamResolution(iForegroundWidth, iForegroundHeight, bForeground);
			if(!StringUtils.isEmpty(strBestCamResolution)) {
				strUrl += "&" + strBestCamResolution;
			}

			// The scale-down factor for background frames comes from the shared scale state and is
			// passed to the bitmap loader.
			int iScaleDown = getScaleState().getScaleDown(bForeground);
			return WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
		}
	}
}
