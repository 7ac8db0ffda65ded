/*
 * Builds a PSIA streaming-channel URL from the stream number entered as the camera instance and
 * converts it with convertHttpUrlToRtspTcp for the parent class to play.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraPsiaRtsp extends CameraStubRtspManualOverTcp
{
	public static final String CAMERA_PSIA_RTSP = "PSIA camera (rtsp)";
	/**
	 * The stream number is appended after a literal 10, so stream 2 gives
	 * /PSIA/streaming/channels/102.
	 */
	final static String URL_PATH_RTSP = "/PSIA/streaming/channels/10%1$d";
	final static int CAPABILITIES = 4113;

	public static class CameraProvider extends CameraStubRtsp.CameraProvider
	{
		public CameraProvider(String strMake, String strModel)
		{
			super(strMake, strModel, CAPABILITIES);
		}
		
		@Override
		public String getComment()
		{
			return "Enter stream number in Ch.# field.";
		}
		
		@Override
		public boolean isDvr()
		{
			return false;
		}
	}
	
	public CameraPsiaRtsp(CameraProviderInterface providerInterface, String strHost, String strUsername, String strPassword)
	{
		super(providerInterface, strHost, strUsername, strPassword);
	}
	
	@Override
	protected String getRtspUrl(int surfaceWidth, int surfaceHeight, boolean bForeground)
	{
		// 2 is the fallback passed to StringUtils.toint, so an instance it cannot read selects
		// channel 102.
		int iCamInstance = StringUtils.toint(m_strCamInstance, 2);
		return convertHttpUrlToRtspTcp(m_strUrlRoot + String.format(URL_PATH_RTSP, iCamInstance));
	}
}
