/*
 * Adapts the AceSee NVR driver to a single HD IP camera by overriding how the RTSP port and the
 * channel part of the stream address are found. Its provider reports the camera as not a DVR.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

public class CameraAceSeeHdIpCamera extends CameraAceSeeNvr
{
	public static final String CAMERA_ACESEE_HD_IP = "ACESEE HD-IP Camera";

	final static int CAPABILITIES = 4113;

	public CameraAceSeeHdIpCamera(CameraProviderInterface cameraClassStubInterface, String strUrlRoot, String strUsername, String strPassword) {
		super(cameraClassStubInterface, strUrlRoot, strUsername, strPassword);
    }

	@Override
	int getRtspPort()
	{
		// The port is cached per host in HostInfo. The settings page is fetched on each call until
		// a positive port has been stored.
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		int port = hostInfo._iMediaPort;
		if(port<=0)
		{
			// look up the rtsp port from the camera's settings page and cache it
			String url = m_strUrlRoot + "/ini.htm";
			String response = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000);
			// A page containing ">rtspport=554<" yields 554 and caches it. If toint gives no
			// positive value, that value is returned and nothing is cached.
			String strPort = StringUtils.getValueBetween(response, ">rtspport=", "<");
			port = StringUtils.toint(strPort,-1);
			if(port>0)
			{
				hostInfo._iMediaPort = port;
			}
		}

		return port;
	}

	@Override
	String getRtspChannelStreamPart()
	{
		// The settings hold a 1-based instance with a default of 2, and it is sent 0-based: the
		// default gives "1" and "3" gives "2".
		int iCamInstance = StringUtils.toint(m_strCamInstance, 2);
		return "" + (iCamInstance-1);
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String cameraMakeProviding, String strModelProviding) {
			super(cameraMakeProviding, strModelProviding, CAPABILITIES);
		}

		@Override
		public boolean isDvr()
		{
			return false;
		}
	}
}
