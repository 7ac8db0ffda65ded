/*
 * Gives the RTSP base class its stream URL: the low-resolution video path under m_strUrlRoot,
 * rewritten by convertHttpUrlToRtsp with the stored credentials. The nested CameraProvider only
 * fixes the capability set.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraLogitechAlert extends CameraStubRtsp {

	public static final String CAMERA_LOGITECH_ALERT = "Logitech Alert";
	
	final static String URL_PATH_RTSP = "/LowResolutionVideo";	
	final static String TAG = "CameraLogitechAlert";
	
	final static int CAPABILITIES = 4097;	
	
	/**
	 * Passes CAPABILITIES to the RTSP provider base. Protocol and port are not overridden here, so
	 * they come from that base.
	 */
	static public class CameraProvider extends CameraStubRtsp.CameraProvider {
		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel, CAPABILITIES);
		}
	}		
	public CameraLogitechAlert(CameraProviderInterface cameraProvider, String strUrlRoot
			, String strUsername, String strPassword) {
		super(cameraProvider, strUrlRoot, strUsername, strPassword);		
	}

	/**
	 * The HTTP-style path is converted to an RTSP URL with the credentials. Width, height and
	 * bForeground do not change it.
	 */
	protected String getRtspUrl(int width, int height, boolean bForeground) {
		String strUrl = m_strUrlRoot + URL_PATH_RTSP;			
		strUrl = convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
		return strUrl;
	}	
	
}
