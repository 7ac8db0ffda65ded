/*
 * Builds SecuritySpy server URLs for still images, MJPEG video, audio, pan/tilt commands and
 * motion-mode switching, and sends each control request through WebCamUtils with the instance's
 * credentials and a 15 second timeout. The JPEG and MJPEG URL builders both append the size
 * parameters from getWidthHeightParams. That method asks the server once for the camera's native
 * size and caches it in fields shared by both paths. Control methods report success as a non-null
 * response text.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraSecuritySpy extends CameraStubMjpeg {
	public static final String CAMERA_MAKE_MODEL = "SecuritySpy";
	final static String TAG = "CameraSecuritySpy";

	static final int CAPABILITIES = 4127;

	final static String URL_PATH_MJPEG = "/++video?cameraNum=%1$s";
	final static String URL_PATH_IMAGE = "/++image?cameraNum=%1$s";

	public CameraSecuritySpy(CameraProviderInterface cameraProvider, String urlRoot, String username, String password) {
		super(cameraProvider, urlRoot, username, password);
	}

	/**
	 * Cached native frame size: -1 means not yet probed, -2 means the single probe failed, and
	 * positive values are the size the server reported.
	 */
	int _iWidth = -1, _iHeight = -1;
	String getWidthHeightParams(int destWidth, int destHeight, boolean bForeground) {
		String strWidthHeight;
		
		// The sentinel is set to -2 before the request, so a failed or unparseable probe is never
		// repeated and later calls append only the width.
		if (_iWidth == -1) {
			_iWidth = -2;
			int iWidth = -1, iHeight = -1;

			// The live page with imageSize=scale1 is read for its &width= and &height= values, and
			// both must parse above zero to be cached.
			String strInfo = WebCamUtils.loadWebCamTextManual(m_strUrlRoot
					+ String.format("/++live?cameraNum=%1$s&imageSize=scale1",
							getCamInstance()), getUsername(), getPassword(), 15000);
			iWidth = StringUtils
					.toint(StringUtils.getValueBetween(strInfo, "&width=", "&"));
			iHeight = StringUtils.toint(StringUtils.getValueBetween(strInfo, "&height=", "&"));
			if (iWidth > 0 && iHeight > 0) {
				_iWidth = iWidth;
				_iHeight = iHeight;
			}
		}
		
		if (_iWidth > 0)
		{
			// reduce height to keep aspect ratio
			int iHeight = destWidth * _iHeight / _iWidth;
			
			// For example, a 640x480 camera asked for width 320 gives 320*480/640 = 240, so the
			// result is &width=320&height=240; destHeight is not used.
			strWidthHeight = String.format("&width=%1$d&height=%2$d", destWidth, iHeight);
		}
		else
		{
			strWidthHeight = String.format("&width=%1$d", destWidth);
		}
		
		return strWidthHeight;
	}

	@Override
	protected String getJpegUrl(int destWidth, int destHeight, boolean bForeground) {
		String strUrl = m_strUrlRoot
				+ String.format(URL_PATH_IMAGE, getCamInstance());
		strUrl += getWidthHeightParams(destWidth, destHeight, bForeground);
		return strUrl;
	}

	@Override
	protected String getMjpegUrl(int destWidth, int destHeight, boolean bForeground) {
		String strUrl = m_strUrlRoot
				+ String.format(URL_PATH_MJPEG, getCamInstance());
		strUrl += getWidthHeightParams(destWidth, destHeight, bForeground);
		return strUrl;
	}

	@Override
	public boolean gotoHomePosition() {
		String strInfo = WebCamUtils.loadWebCamTextManual(m_strUrlRoot
				+ String.format("/++ptz/command?cameraNum=%1$s&command=7",
						getCamInstance()), getUsername(), getPassword(), 15000);
		return strInfo != null;
	}

	@Override
	public boolean gotoPreset(int iPresetId) {
		// The preset id is offset by 11, so preset 1 sends command=12.
		String strInfo = WebCamUtils.loadWebCamTextManual(m_strUrlRoot
				+ String.format("/++ptz/command?cameraNum=%1$s&command="
						+ (11 + iPresetId), getCamInstance()), getUsername(), getPassword(), 15000);
		return strInfo != null;
	}

	@Override
	public boolean panKeyDown(PanDirection direction) {
		String strFmt = null;
		// Left, Right, Up and Down map to commands 1 to 4; any other direction leaves strFmt null
		// and returns false without a request.
		switch (direction) {
		case Left:
			strFmt = m_strUrlRoot + "/++ptz/command?cameraNum=%1$s&command=1";
			break;
		case Right:
			strFmt = m_strUrlRoot + "/++ptz/command?cameraNum=%1$s&command=2";
			break;
		case Up:
			strFmt = m_strUrlRoot + "/++ptz/command?cameraNum=%1$s&command=3";
			break;
		case Down:
			strFmt = m_strUrlRoot + "/++ptz/command?cameraNum=%1$s&command=4";
			break;
		}

		if (strFmt != null) {
			boolean fResult = true;
			// The request is bracketed by downCmdStart and downCmdEnd, and downCmdEnd receives
			// whether the server answered.
			downCmdStart();
			if (WebCamUtils.loadWebCamTextManual(String.format(strFmt, getCamInstance()),
					getUsername(), getPassword(), null, 15000) == null)
				fResult = false;
			downCmdEnd(fResult);
			return fResult;
		}

		return false;
	}

	@Override
	public boolean panKeyUp(PanDirection direction) {
		// Every direction sends the same command=99, after upCmdStart(200) is called.
		upCmdStart(200);
		String strInfo = WebCamUtils.loadWebCamTextManual(m_strUrlRoot
				+ String.format("/++ptz/command?cameraNum=%1$s&command=99",
						getCamInstance()), getUsername(), getPassword(), null, 15000);
		
		return strInfo != null;
	}

	@Override
	public AudioStub createAudio() {
		String strUrl = m_strUrlRoot + "/++audio?cameraNum="+getCamInstance();
		return new AudioAxisSeries(strUrl, null, getUsername(), getPassword());
	}
	
	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		return true;
	}
	
	/**
	 * Array order gives the index used by getExtraButtonLabel: 0 is MOTION_OFF, 1 is MOTION_ON.
	 */
	final static ExtraButtons.EXTRA_LABEL g_extraLabels[] = {
		ExtraButtons.EXTRA_LABEL.MOTION_OFF,
		ExtraButtons.EXTRA_LABEL.MOTION_ON
	};
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iIndex);
	}
	
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL label) {
		boolean fRet = false;
		String strUrl = null;
		// MOTION_OFF requests passive mode and MOTION_ON requests active mode; any other label
		// sends nothing and returns false.
		switch (label) {
		case MOTION_OFF:
			strUrl = m_strUrlRoot + String.format("/++ssControlPassiveMode?cameraNum=%1$s", getCamInstance());
			break;
		case MOTION_ON:
			strUrl =  m_strUrlRoot + String.format("/++ssControlActiveMode?cameraNum=%1$s", getCamInstance());
			break;
		}
		if (strUrl != null)
		{
			if (WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000) != null)
				fRet = true;
		}
		
		return fRet;
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strWebCamMake, String strWebCamModel) {
			super(strWebCamMake, strWebCamModel, CAPABILITIES);
		}
	}
}
