/*
 * Streams video over RTSP, choosing between two stream paths from the camera instance string and
 * learning the RTSP port through a SOAP call. getRtspUrl depends on getRtspPort, whose result is
 * cached in a HostInfo shared by every instance with the same URL root and class. When no port can
 * be found, getRtspUrl returns no URL at all. setRelay posts to the same SOAP endpoint to switch
 * relay channel 0.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.util.ArrayList;

public class CameraLgLw130w extends CameraStubRtsp {
	public static final String CAMERA_LG_LW130W = "LG LW130W";
	public static final String CAMERA_LG_LND5100 = "LG LND5100";
	
	static final int CAPABILITIES = 4625;
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String make, String model) {
			super(make, model, CAPABILITIES);
		}		
		
		@Override
		public String getComment() {
			return "Enter stream number in Ch.# field."; 
		}
		
		@Override public boolean isDvr() { return false; }

		@Override public int getPortOverrideCount() { return 1; }
		@Override public String getPortOverrideName(int i) { return "RTSP"; }
		
	}

	static final String URL_PATH_RTSP_MASTER = "/Master-0";
	static final String URL_PATH_RTSP_SLAVE = "/Slave-0";
	
	public CameraLgLw130w(CameraProviderInterface camProvider, String baseUrl, String username, String password) {
		super(camProvider, baseUrl, username, password);
	}
	
	
	/**
	 * The lock on the shared HostInfo makes concurrent callers wait for a single SOAP query. A
	 * cached port of 0 or less triggers a new query, so a failed lookup with no override is
	 * repeated on every call. An RTSP override that parses replaces the SOAP result: an override
	 * of "8554" over a reply of 554 gives 8554.
	 */
	int getRtspPort() {
		HostInfo h = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		synchronized(h) {
			if(h._iMediaPort <= 0) {
				// ask the camera for its RTSP port over SOAP
				String s = WebCamUtils.postWebCamTextManual(
						m_strUrlRoot + "/soap", 
						getUsername(), getPassword(), 15000,
						"<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:tem=\"http://tempuri.org/\"><soapenv:Header/><soapenv:Body><tem:GetRTSPPort/></soapenv:Body></soapenv:Envelope>");
				h._iMediaPort = StringUtils.toint(StringUtils.getValueBetween(s, "GetRTSPPortResult>", "<"), -1);
				h._iMediaPort = StringUtils.toint(getPortOverrides().get("RTSP"), h._iMediaPort);
				
			}
			return h._iMediaPort;
		}
	}
	
	@Override
	protected String getRtspUrl(int width, int height, boolean bForeground) {
		// Background fetches set inherited tuning fields: initial non-key frames are skipped, and
		// 500 packets are allowed before giving up on video.
		if(!bForeground) {
			_bIgnoreInitialNonKeyFrames = true;
			_iPacketsBeforeGivingUpOnVideo = 500;
		}
		
		int iRtspPort = getRtspPort();
		if(iRtspPort <= 0)
			return null;
		// The default stream is 2. A value of 1 selects /Master-0 and any other number selects
		// /Slave-0, so "3" also gives /Slave-0.
		int iStream = StringUtils.toint(m_strCamInstance, 2);
		String strRtspUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(
				m_strUrlRoot + (iStream == 1 ? URL_PATH_RTSP_MASTER : URL_PATH_RTSP_SLAVE), iRtspPort);
		strRtspUrl = convertHttpUrlToRtsp(strRtspUrl, getUsername(), getPassword(), true, false);
		return strRtspUrl;
	}
	
	/**
	 * enableRun carries b as "true" or "false". This post adds an explicit text/xml Content-Type
	 * header, and a non-null reply counts as success.
	 */
	@Override public boolean setRelay(int i, boolean b) {
		String soap = String.format("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:tem=\"http://tempuri.org/\"><soapenv:Header/><soapenv:Body><tem:RunRelay><tem:relayChannel>0</tem:relayChannel><tem:enableRun>%1$s</tem:enableRun></tem:RunRelay></soapenv:Body></soapenv:Envelope>", 
				b ? "true" : "false");
		ArrayList<Header> hdrs = new ArrayList<>();
		hdrs.add(new Header("Content-Type", "text/xml; charset=UTF-8"));
		return null != WebCamUtils.postWebCamTextManual(m_strUrlRoot + "/soap", 
						getUsername(), getPassword(), hdrs, 15000,
						soap);
	}
	

}
