/*
 * Builds the RTSP URL for a single camera whose login page exposes the stream port, and selects
 * the stream level from the Ch.# field.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraAnxinRtsp2 extends CameraStubRtsp 
{
	public final static String CAMERA_MITSU_VISION_IMS620 = "Mitsu Vision IMS-620";

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String make, String model)
		{
			super(make, model, CAPABILITIES);
		}

		public String getComment() {return "Enter stream number in Ch.# field.";}
		public int getPortOverrideCount() {return 1;}
		public String getPortOverrideName(int index) {return "RTSP";}
		public boolean isDvr() {return false;}
	}
	
	public CameraAnxinRtsp2(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {super(provider, strUrlRoot, strUsername, strPassword);}	

	@Override protected String getRtspUrl(int defaultWidth, int defaultHeight, boolean bForeground)
	{
		final String PN_RTSPPORT = "frm.streamPort.value=";

		final String strLoginHtml = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/login.asp", getUsername(), getPassword(), 15000);	
		// The port is the text after frm.streamPort.value= up to the semicolon. When it is missing
		// or not a number, no URL is returned, even if an "RTSP" override is set.
		final int iRtspPort = StringUtils.toint(StringUtils.getValueBetween(strLoginHtml, PN_RTSPPORT, ";"), -1);
		if (iRtspPort < 0) return null;

		final int iRtspPort2 = StringUtils.toint(getPortOverrides().get("RTSP"), -1);
		// Only a positive override replaces the port read from the page.
		final int iRtspPort3 = iRtspPort2 > 0 ? iRtspPort2 : iRtspPort;

		final String URL_ROOT = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(m_strUrlRoot, iRtspPort3);
		// Ch.# is one-based, so "1" gives level 0. An empty field uses the fallback 2, which gives
		// "/media=0/channel=0&level=1".
		final String URL = URL_ROOT + String.format(URL_PATH_RTSP, StringUtils.toint(m_strCamInstance, 2) - 1);
		return convertHttpUrlToRtsp(URL, getUsername(), getPassword(), true, false);
	}

	static final int CAPABILITIES = 4113;
	static final String URL_PATH_RTSP = "/media=0/channel=0&level=%1$d";
}
