/*
 * Builds the RTSP stream URL for a Grandstream recorder from the channel field, and leaves stream
 * handling to CameraStubRtsp.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraGrandstreamGvr3552 extends CameraStubRtsp
{
	public static final String CAMERA_GRANDSTREAM_GVR3552 = "Grandstream GVR3552";
	static final String TAG = "CameraGrandstreamGvr3552";

	static final int CAPABILITIES = 4113;

	public static class CameraProvider extends CameraStubRtsp.CameraProvider
	{
		public CameraProvider(String strMake, String strModel)
		{
			super(strMake, strModel, CAPABILITIES);
		}
	}
	
	public CameraGrandstreamGvr3552(CameraProviderInterface prov, String strUrlRoot, String strUsername, String strPassword)
	{
		super(prov, strUrlRoot, strUsername, strPassword);
	}

	// two-digit channel number followed by "1"
	static final String URL_PATH_RTSP = "/monitor/%1$s1";
	@Override
	protected String getRtspUrl(int iWidth, int iHeight, boolean bForeground)
	{
		// If the channel field cannot be read, the default of 1 passed to toint is used; channel 3
		// becomes "03" and the path "/monitor/031".
		int iCamInstance = StringUtils.toint(getCamInstance(), 1);
		String strCamInstance = StringUtils.toStringMinDecimalPlaces(iCamInstance, 2);
		String strUrl = m_strUrlRoot +String.format(URL_PATH_RTSP, strCamInstance);
		// The root and path are rewritten into an rtsp URL that includes the credentials.
		return convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), false, false);
	}
}
