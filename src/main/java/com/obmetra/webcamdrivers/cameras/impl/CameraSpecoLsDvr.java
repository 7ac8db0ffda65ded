/*
 * Supplies the RTSP address for this DVR and leaves streaming to CameraStubRtsp. The path carries
 * the camera instance and a basic-auth string built from the username and password, and the http
 * root is then converted to rtsp.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraSpecoLsDvr extends CameraStubRtsp
{
	final static String TAG = "CameraSpecoLsDvr";

	public static final String
		CAMERA_SPECO_LS_DVR = "Speco Tech LS DVR"
		;
	
	final static int CAPABILITIES = 4113;

	public static class CameraProvider extends CameraStubRtsp.CameraProvider
	{
		public CameraProvider(String strMake, String strModel)
			{ super(strMake, strModel, CAPABILITIES); }
	}

	/**
	 * Argument 1 is the camera instance and argument 2 is the basic-auth string built in
	 * getRtspUrl.
	 */
	final static String URL_PATH_RTSP = "/trackID=%1$s&basic_auth=%2$s";

	/////////////////////////////////////////////////////////////////

	public CameraSpecoLsDvr(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	@Override protected String getRtspUrl(int iWidth, int iHeight, boolean bForeground)
	{
		String strBasicAuth = WebCamUtils.getBasicAuthString(getUsername(), getPassword());
						
		return convertHttpUrlToRtsp(m_strUrlRoot + String.format(URL_PATH_RTSP, getCamInstance(), strBasicAuth), getUsername(), getPassword(), true, false);
	}
}
