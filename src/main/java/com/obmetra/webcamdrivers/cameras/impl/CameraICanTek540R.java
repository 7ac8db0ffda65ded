/*
 * Streams from an ICanTek video server over RTSP, building the RTSP URL from a port read off the
 * server's root page or from an "RTSP" port override. Relays are switched by posting a text
 * command to ext_device.htm.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

public class CameraICanTek540R extends CameraStubRtsp
{
	final static String TAG = "CameraICanTek540R";
	
	public static final String CAMERA_ICANTEK_ICANSERVER540R = "ICanTek iCanServer540R";
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strMake, String strModel)
		{
			super(strMake, strModel, CAPABILITIES);
		}
		
		@Override
		public int getPortOverrideCount() {return 1;}

		@Override
		public String getPortOverrideName(int iWhich) {return "RTSP";}
	}
	
	static final int CAPABILITIES = 4625;

	static final String URL_PATH_RTSP = "/Ch%1$s";

	

	public CameraICanTek540R(CameraProviderInterface cpi, String strUrlRoot, String strUsername, String strPassword)
	{
		super(cpi, strUrlRoot, strUsername, strPassword);
	}
	
	@Override
	protected String getRtspUrl(int iWidth, int iHeight, boolean bForeground)
	{
		// The URL is cached in HostInfo._miscString for this host URL and class, under the
		// HostInfo lock, so the page read and the connection test run once per host. A failed page
		// load returns null without caching, so the next call tries again.
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		synchronized (hostInfo)
		{
			if (hostInfo._miscString != null)
				return hostInfo._miscString;
			
			String sohtml = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/", getUsername(), getPassword(), 15000);
			if (sohtml == null)
				return null;
			String strRtspPort = StringUtils.getValueBetween(sohtml, "\"RtspPort\" VALUE=\"", "\"");
			int iPort = StringUtils.toint(strRtspPort, -1);
			
			
			// An "RTSP" override replaces the port read from the page; with neither a port on the
			// page nor an override, no URL is built.
			iPort = StringUtils.toint(getPortOverrides().get("RTSP"), iPort);
			if (iPort < 0)
				return null;
			
			String strUrl2 = m_strUrlRoot + String.format(URL_PATH_RTSP, getCamInstance());
			String strRtspUrl;
			// When the RTSP port answers the test request, the URL is converted with that port;
			// otherwise the plain HTTP path is converted with the other pair of flags.
			if (WebCamUtils.canConnectToUrl(
				WebCamUtils.changeToOptionalRtspTcpUdpAndPort(m_strUrlRoot, iPort),
				iPort,
				WebCamUtils.TEST_CAMERA_TYPE.SEND_JUNK_URL_REQUEST))
			{
				strRtspUrl = convertHttpUrlToRtsp(
						WebCamUtils.changeToOptionalRtspTcpUdpAndPort(strUrl2, iPort),
						getUsername(),
						getPassword(),
						true,
						false);
			}
			else
			{
				strRtspUrl = convertHttpUrlToRtsp(
						strUrl2,
						getUsername(),
						getPassword(),
						false,
						true);
			}
			
			hostInfo._miscString = strRtspUrl;
			return strRtspUrl;
		}
	}
	
	@Override
	public boolean setRelay(int iWhich, boolean bOn)
	{
		String strUrl = m_strUrlRoot + "/ext_device.htm";
		// For instance "2" with relay 1 switched on, the body is "Ch2 extDevice01-00 on"; a null
		// response counts as failure.
		String p = String.format(
			"Ch%1$s extDevice01-0%2$d %3$s",
			getCamInstance(),
			iWhich-1,
			bOn ? "on" : "off"
			);
		String strResults = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), 15000, p);
		return strResults != null;
	}


}
