/*
 * Builds the RTSP address for one channel and lets a stored "RTSP" port override replace the
 * default port. The RTSP base class then uses that address for streaming. Channels in the URL are
 * zero-based, while the instance field is one-based.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraSovmikuSfnvr extends CameraStubRtsp
{		
	public static final String CAMERA_FOSCAM_FN7104 = "Foscam FN7104";
	public static final String CAMERA_SOVMIKU_SFNVR = "SOVMIKU SFNVR";
	static final int CAPABILITIES = 4113;
	/**
	 * The channel number here is zero-based, so instance "1" becomes channel=0.
	 */
	static final String URL_PATH_RTSP = "/media=0/channel=%1$d&level=0";
	
	public CameraSovmikuSfnvr(CameraProviderInterface cpi, String strUrlRoot, String strUsername, String strPassword)
	{
		super(cpi, strUrlRoot, strUsername, strPassword);
	}

    @Override
    protected String getRtspUrl(int requestWidth_, int requestHeight_, boolean bForeground)
    {
        // -1 means no override; only a port that parses to a positive number replaces it, so "0"
        // keeps -1.
        int iTcpUdpPort = -1;
        String strPort = getPortOverrides().get("RTSP");

    	if(strPort != null)
    	{
    		int iPort = StringUtils.toint(strPort, -1);
    		if(iPort > 0)
    		{
    			iTcpUdpPort = iPort;
    		}
    	}

    	// 1 is the fallback passed to the parse, which maps to channel 0; for example, instance
    	// "3" gives .../channel=2&level=0.
    	String strUrlRoot = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(m_strUrlRoot, iTcpUdpPort) + String.format(URL_PATH_RTSP, StringUtils.toint(m_strCamInstance, 1) - 1);
        return convertHttpUrlToRtsp(strUrlRoot, getUsername(), getPassword(), true, false);
    }

	public static class CameraProvider extends CameraStubRtsp.CameraProvider
	{
		public CameraProvider(String make_, String model_)
		{
			super(make_, model_, CAPABILITIES);
		}
	}
}
