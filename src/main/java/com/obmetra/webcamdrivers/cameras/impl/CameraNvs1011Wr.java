/*
 * Drives an RTSP camera and controls its pan/tilt/zoom and relay through HTTP GETs to ASP pages
 * that carry a command in the jcpcmd query. getRtspUrl finds the RTSP port by scraping the
 * camera's main page and lets a positive "RTSP" port override win. Each pan or zoom direction
 * sends one command number on key-down and the next number up on key-up: Up uses 1/2, Down 3/4,
 * Left 5/6, Right 7/8, zoom IN 19/20 and zoom OUT 21/22. Every control method reports success from
 * the HTTP reply. setRelay also requires the word "Success" in that reply.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraNvs1011Wr extends CameraStubRtsp
{
	public static final String CAMERA_UNKNOWN_NVS1011WR = "NVS1011WR";
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() { return new CameraProviderInterface.CompatibleMakeModel[] {new CameraProviderInterface.CompatibleMakeModel(" Unknown Brand", "NVS900WF27", CAMERA_UNKNOWN_NVS1011WR)}; }

	static final int CAPABILITIES = 4879;

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strMake, String strModel) { super(strMake, strModel, CAPABILITIES); }
		/**
		 * The single override named "RTSP" is the one getRtspUrl reads.
		 */
		@Override public int getPortOverrideCount() { return 1; }
		@Override public String getPortOverrideName(int iIndex) { return "RTSP"; }
		@Override public String getComment() { return "PTZ requires newer firmware."; }
	}

	public CameraNvs1011Wr(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
		_bIgnoreInitialNonKeyFrames = false;
	}

	static final String URL_PATH_RTSP_HIGH = "/1/cif";

	@Override
	protected String getRtspUrl(int iBestWidth, int iBestHeight, boolean bForeground)
	{
		// the RTSP port is read from the camera's main page unless overridden.
		String strRtspPort = StringUtils.getValueBetween(WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/", null, null, 15000), ".value=\"rtsp=", ";");
		// Takes the text between `.value="rtsp=` and `;`, so `.value="rtsp=554;` gives 554. A
		// missing value gives -1.
		int iPort = StringUtils.toint(strRtspPort, -1);
		strRtspPort = getPortOverrides().get("RTSP");
		int iPort2 = StringUtils.toint(strRtspPort, -1);
		// Only a positive override replaces the scraped port, so an empty or unparsable override
		// keeps the page's value.
		if (iPort2 > 0)
			iPort = iPort2;

		// With no port from either source there is no stream URL, and null is returned.
		if (iPort < 0)
			return null;

		String strUrl = m_strUrlRoot + URL_PATH_RTSP_HIGH;
		// The port is placed into the HTTP-form URL first, and the result is then converted to an
		// RTSP URL carrying the username and password.
		strUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(strUrl, iPort);
		strUrl = convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
		return strUrl;
	}

	@Override public boolean gotoHomePosition()
	{
		// Home uses command 9 with step 0 and speed 63. Success means only that some reply text
		// came back.
		String strRet = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/asp/mainviewfirefox.asp?jcpcmd=ptz%20-chn%201%2FD1%20-cmd%209%20-step%200%20-speed%2063", getUsername(), getPassword(), null, 15000);
		return strRet != null;
	}

	@Override public boolean gotoPreset(int iIndex)
	{
		// The preset index is appended as given, so preset 3 ends the query with "-preset%203".
		String strRet = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/asp/mainview.asp?jcpcmd=ptz%20-cmd%2032%20-chn%201%2FD1%20-preset%20" + iIndex, getUsername(), getPassword(), 15000);
		return strRet != null;
	}

	@Override public boolean panKeyDown(PanDirection panDir)
	{
		boolean bRet = false;
		String strUrl = null;
		// A direction outside these four cases leaves strUrl null, so no request is sent and false
		// is returned.
		switch (panDir) {
			case Down: strUrl = m_strUrlRoot + "/asp/mainviewfirefox.asp?jcpcmd=ptz%20-chn%201%2FD1%20-cmd%203%20-step%201%20-speed%2013"; break;
			case Up: strUrl = m_strUrlRoot + "/asp/mainviewfirefox.asp?jcpcmd=ptz%20-chn%201%2FD1%20-cmd%201%20-step%201%20-speed%2013"; break;
			case Left: strUrl = m_strUrlRoot + "/asp/mainviewfirefox.asp?jcpcmd=ptz%20-chn%201%2FD1%20-cmd%205%20-step%201%20-speed%2013"; break;
			case Right: strUrl = m_strUrlRoot + "/asp/mainviewfirefox.asp?jcpcmd=ptz%20-chn%201%2FD1%20-cmd%207%20-step%201%20-speed%2013"; break;
		}
		if (strUrl != null) {
			String strRet = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bRet = strRet != null;
		}
			return bRet;
	}

	@Override public boolean panKeyUp(PanDirection panDir)
	{
		boolean bRet = false;
		String strUrl = null;
		switch (panDir) {
			// Each key-up command is the key-down number for the same direction plus one.
			case Down: strUrl = m_strUrlRoot + "/asp/mainviewfirefox.asp?jcpcmd=ptz%20-chn%201%2FD1%20-cmd%204%20-step%201%20-speed%2013"; break;
			case Up: strUrl = m_strUrlRoot + "/asp/mainviewfirefox.asp?jcpcmd=ptz%20-chn%201%2FD1%20-cmd%202%20-step%201%20-speed%2013"; break;
			case Left: strUrl = m_strUrlRoot + "/asp/mainviewfirefox.asp?jcpcmd=ptz%20-chn%201%2FD1%20-cmd%206%20-step%201%20-speed%2013"; break;
			case Right: strUrl = m_strUrlRoot + "/asp/mainviewfirefox.asp?jcpcmd=ptz%20-chn%201%2FD1%20-cmd%208%20-step%201%20-speed%2013"; break;
		}
		if (strUrl != null) {
			String strRet = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bRet = strRet != null;
		}
		return bRet;
	}

	@Override public boolean zoomKeyDown(CameraInterface.ZOOM zoom)
	{
		boolean bRet = false;
		String strUrl = null;
		switch (zoom) {
			case IN: strUrl = m_strUrlRoot + "/asp/mainview.asp?jcpcmd=ptz%20-chn%201%2FD1%20-cmd%2019%20-step%201%20-speed%2063"; break;
			case OUT: strUrl = m_strUrlRoot + "/asp/mainview.asp?jcpcmd=ptz%20-chn%201%2FD1%20-cmd%2021%20-step%201%20-speed%2063"; break;
		}
		if (strUrl != null) {
			String strRet = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bRet = strRet != null;
		}
		return bRet;
	}

	@Override public boolean zoomKeyUp(CameraInterface.ZOOM zoom)
	{
		boolean bRet = false;
		String strUrl = null;
		switch (zoom) {
			case IN: strUrl = m_strUrlRoot + "/asp/mainview.asp?jcpcmd=ptz%20-chn%201%2FD1%20-cmd%2020%20-step%201%20-speed%2063"; break;
			case OUT: strUrl = m_strUrlRoot + "/asp/mainview.asp?jcpcmd=ptz%20-chn%201%2FD1%20-cmd%2022%20-step%201%20-speed%2063"; break;
		}
		if (strUrl != null) {
			String strRet = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bRet = strRet != null;
		}
		return bRet;
	}

	@Override public boolean setRelay(int iIndex, boolean bOn)
	{
		// iIndex is not used, and the request always addresses output ao0. bOn true sends '0' and
		// false sends '1'.
		String strUrl = m_strUrlRoot + "/asp/alarmlinkattr.asp?jcpcmd=alarmoutcfg%20-act%20set%20-chn%201%2FD1%20-ao0%20" + (bOn ? '0' : '1');
		String strRet = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return strRet != null && strRet.contains("Success");
	}
}
