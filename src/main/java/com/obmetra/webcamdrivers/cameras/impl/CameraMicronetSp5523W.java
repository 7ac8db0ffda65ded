/*
 * Shows foreground video over RTSP when native decoding is loaded, and uses /snap.jpg snapshots
 * for background requests or when it is not loaded. getRtspUrl asks the camera's viewer.cgi for
 * the RTSP port and the media profile path, caches both, and lets a user-entered "RTSP" port
 * override the reported one. Day and night buttons set the camera's IR-cut filter through
 * operator.cgi.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;

public class CameraMicronetSp5523W extends CameraStubRtsp {
    public static final String CAMERA_MICRONET_SP5523W = "Micronet SP5523W";
    final static int CAPABILITIES = 4113;
    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String strMake, String strModel) {
        	super(strMake,strModel,CAPABILITIES);
        }
        @Override
        public String getComment() {
    		return "Enter stream number in Ch.# field.";
    	}
        @Override
        public int getPortOverrideCount() {
        	return 1;
        }
        @Override
        public String getPortOverrideName(int iIndex) {
        	return "RTSP";
        }
        @Override
        public boolean isDvr() {
        	return false;
        }
    }
	public CameraMicronetSp5523W(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword) {
		super(cameraProvider,strUrlRoot,strUsername,strPassword);
	}
	final static String URL_PATH_IMAGE = "/snap.jpg";
	/**
	 * -1 until a port has been found. If neither the reply nor the override gives one, it stays
	 * negative and the lookup runs again on the next call.
	 */
	int _iRtspPort = -1;
	@Override
	protected String getRtspUrl(int iBitmapWidth,int iBitmapHeight,boolean bForeground) {
		if (_iRtspPort < 0) {
	        String strLoadUrl = m_strUrlRoot + "/cgi-bin/viewer/viewer.cgi?action=get.liveview";
	        String strXml = WebCamUtils.loadWebCamTextManual(strLoadUrl, getUsername(),getPassword(), 15000);
	        _iRtspPort = StringUtils.toint(StringUtils.getValueBetween(strXml,"rtsp_port = '","'"),-1);
	        // A user-entered port replaces the reported one. If none is set, the parsed value is
	        // kept as the default.
	        _iRtspPort = StringUtils.toint(getPortOverrides().get("RTSP"),_iRtspPort);
	        // The Ch.# field counts from 1 and the profile list from 0: "2" selects
	        // media_profile_url[1], and an empty or invalid field selects index 0.
	        int iMediaProfileIndex = StringUtils.toint(m_strCamInstance,1) - 1;
	        _strRtspPath = StringUtils.getValueBetween(strXml,"media_profile_url["+iMediaProfileIndex+"] = '","'");
		}
		// Returns null when either the port or the profile path is missing; otherwise it builds
		// the URL from the profile path, forces the port and adds the credentials.
		return _iRtspPort > 0 && _strRtspPath != null ? convertHttpUrlToRtsp(WebCamUtils.changeToOptionalRtspTcpUdpAndPort(m_strUrlRoot + "/" +  _strRtspPath,_iRtspPort), getUsername(),getPassword(),true,false) : null;
	}
	String _strRtspPath;
	public Bitmap getBitmap(int BitmapWidth,int BitmapHeight,boolean bForeground) {
		Bitmap bmp = null;
		// Snapshots are used for background requests, or when native decoding is not loaded. lostFocus
		// releases any open RTSP session first.
		if (!bForeground || !isNativeLoaded()) {
			lostFocus();
			String strRequestUrl = m_strUrlRoot + URL_PATH_IMAGE;
			int iScaleDown = getScaleState().getScaleDown(bForeground);
			bmp = WebCamUtils.loadWebCamBitmapManual(strRequestUrl, getUsername(), getPassword(), iScaleDown);
		}
		else
			bmp = super.getBitmap(BitmapWidth,BitmapHeight,bForeground);
		return bmp;
	}

	final static ExtraButtons.EXTRA_LABEL g_extraLabels[] = {ExtraButtons.EXTRA_LABEL.DAY_MODE,ExtraButtons.EXTRA_LABEL.NIGHT_MODE};
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels,iIndex);
	}

	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extraLabel) {
		boolean bResult = true;
		String strLoadUrl = null;
		switch(extraLabel) {
		case DAY_MODE:
			strLoadUrl = m_strUrlRoot + "/cgi-bin/operator/operator.cgi?action=set.camera.setting&imaging_settings_ircutfilter=5&barcmd=15";
			break;
		case NIGHT_MODE:
			strLoadUrl = m_strUrlRoot + "/cgi-bin/operator/operator.cgi?action=set.camera.setting&imaging_settings_ircutfilter=1&barcmd=15";
			break;
		}
		if (strLoadUrl != null)
			bResult = WebCamUtils.loadWebCamTextManual(strLoadUrl, getUsername(), getPassword(), 15000) != null;
		else
			bResult = false;
		return bResult;
	}
	/**
	 * Tells callers that background and foreground frames come from different methods (snapshot
	 * versus RTSP).
	 */
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		return true;
	}

}
