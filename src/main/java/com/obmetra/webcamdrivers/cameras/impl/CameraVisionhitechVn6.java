/*
 * Drives a camera that needs a cookie session. login() sends the URL-encoded credentials to an
 * auth CGI and stores the returned cookie in the HostInfo shared by all drivers for the same URL
 * root. It then copies that header list into _headers. The JPEG and MJPEG URL getters call login()
 * first and return null if it fails. PTZ, preset and relay commands just reuse whatever _headers
 * holds at that moment. A session older than fifteen minutes is reset and renegotiated, and
 * logout() asks the camera to end the session before clearing the shared state.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.net.HttpURLConnection;
import java.util.ArrayList;

public class CameraVisionhitechVn6 extends CameraStubMjpeg implements AudioFfmpeg.PlaybackUrlCallback {

	public static final String CAMERA_VISIONHITECH_VN6 = "Visionhitech VN6 Series";
	static final int CAPABILITIES = 37645;
	static final String URL_PATH_MJPEG = "/cgi-bin/video.cgi?camera=1";
	/**
	 * The still image uses the stream CGI with "&mode=1" appended.
	 */
	static final String URL_PATH_IMAGE = URL_PATH_MJPEG + "&mode=1";
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String make, String model) {
			super(make, model, CAPABILITIES);
		}

		/**
		 * The single port override slot is named "RTSP", which getRtspPlaybackUrl looks up by that
		 * name.
		 */
		@Override
		public int getPortOverrideCount() {
			return 1;
		}
		@Override
		public String getPortOverrideName(int iIndex) {
			return "RTSP";
		}

	}

	public CameraVisionhitechVn6(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword) {
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
	}
	
	/**
	 * Shared host state for this URL root and the cached cookie headers are dropped before the
	 * base class resets its paths.
	 */
	@Override
	void resetPaths(boolean bJpeg, boolean bMjpeg) {	
		HostInfo.close(m_strUrlRoot);
		resetAudioPathsFfmpeg();
		_headers = null;		
		super.resetPaths(bJpeg, bMjpeg);
	}
	
	/**
	 * A reset happens only when a session exists and was created more than 15 minutes ago
	 * (1000*60*15 = 900000 ms); a missing session is left for login() to create.
	 */
	void resetPathsIfNeeded() {
		HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		synchronized (hi) {
			if (hi._strSessionKey != null) {
				if (System.currentTimeMillis() - hi._miscTime > 1000 * 60 * 15) {
					resetPaths(true, true);
				}
			}
		}
	}
	
	boolean login() {
		
		resetPathsIfNeeded();
		
		HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		// Holding the HostInfo lock makes concurrent drivers for the same host wait, so one of
		// them logs in and the others then take its headers.
		synchronized (hi) {
			if (hi._strSessionKey == null) {
				String strRequest = m_strUrlRoot
						+ String.format("/cgi-bin/auth.cgi?mode=login&id=%1$s&pass=%2$s",
								getUsernameUrlEncoded(), getPasswordUrlEncoded());
			
				String strResponse;
				ArrayList<Header> headers = new ArrayList<Header>();
	
				// Response headers are collected into the list so the session cookie can be read
				// from them.
				strResponse = WebCamUtils.loadWebCamTextManual(strRequest, null, null, null, 15000, headers);
				
				String strCookie = WebCamUtils.getCookie(headers);
				// Success needs both "OK" in the body and a cookie. The cookie is then sent as a
				// Cookie header on later requests, and the time stamps the session for the
				// 15-minute check.
				if (strResponse != null && strResponse.contains("OK") && strCookie != null) {
					hi._strSessionKey = strCookie;
					hi._miscTime = System.currentTimeMillis();
					
					_headers = new ArrayList<Header>();
					_headers.add(new Header("Cookie", strCookie));
					hi._headers = _headers;
				}
				else {
					// A "Mismatch" reply is recorded as HTTP 401 in the last-response record
					// instead of being left as a plain failure.
					if (strResponse != null && strResponse.contains("Mismatch"))
						WebCamUtils.getLastUrlResponse().set(null, HttpURLConnection.HTTP_UNAUTHORIZED, -1, null);
					return false;
				}
			}
			else {
				// Another driver for this host already holds a session, so its headers are reused
				// without contacting the camera.
				_headers = hi._headers;
			}
		}
		
		return _headers != null;
	}
	
	@Override
	protected String getJpegUrl(int nMaxWidth, int nMaxHeight, boolean bForeground) {

		// Because login() runs on every URL request, this is also where an expired session gets
		// renewed.
		return login() ? m_strUrlRoot + URL_PATH_IMAGE : null;
	}

	@Override
	protected String getMjpegUrl(int nMaxWidth, int nMaxHeight, boolean bForeground) {

		return login() ? m_strUrlRoot + URL_PATH_MJPEG : null;
	}
	
	@Override
	public void logout() {
		
		HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		synchronized (hi) {
			if (hi._headers != null) {
				try {
					// The flag is on only around the logout request and is turned off again in the
					// finally block, even if the request throws.
					WebCamUtils.setIgnoreThreadCancelled(true);
				
					String strRequest = m_strUrlRoot
							+ "/cgi-bin/auth.cgi?mode=logout";
		
					WebCamUtils.loadWebCamTextManual(strRequest, null, null, hi._headers, 15000);
				}
				finally {
					WebCamUtils.setIgnoreThreadCancelled(false);
				}
				
				// Shared state is cleared only when a header list existed; otherwise only the base
				// logout runs.
				hi.close();
				_headers = null;
			}
		}
		
		super.logout();
	}

	@Override
	public boolean gotoPreset(int nPresetId) {
		
		// Preset commands send the stored cookie headers but no credentials, so they rely on an
		// earlier login().
		String strRequest = m_strUrlRoot + "/cgi-bin/ptz.cgi?gotoserverpresetno=" +nPresetId;

		return WebCamUtils.loadWebCamTextManual(strRequest, null, null, _headers, 15000) != null;
	}

	@Override
	public boolean setPreset(int nPresetId) {
		
		String strRequest = m_strUrlRoot + "/cgi-bin/ptz.cgi?setserverpresetno=" +nPresetId;

		return WebCamUtils.loadWebCamTextManual(strRequest, null, null, _headers, 15000) != null;
	}

	@Override
	public boolean panKeyDown(PanDirection dir) {
		
		String strRequest = null;
		
		switch (dir){
		case Down:
			strRequest = m_strUrlRoot + "/cgi-bin/ptz.cgi?action=write&cmd=down&speed=2";
			break;
		case Left:
			strRequest = m_strUrlRoot + "/cgi-bin/ptz.cgi?action=write&cmd=left&speed=2";
			break;
		case Right:
			strRequest = m_strUrlRoot + "/cgi-bin/ptz.cgi?action=write&cmd=right&speed=2";
			break;
		case Up:
			strRequest = m_strUrlRoot + "/cgi-bin/ptz.cgi?action=write&cmd=up&speed=2";
			break;
		}

		// A direction without a case leaves strRequest null, and the method then returns false
		// without sending anything.
		return strRequest != null ? WebCamUtils.loadWebCamTextManual(strRequest, null, null, _headers, 15000) != null : false;
	}

	@Override
	public boolean panKeyUp(PanDirection dir) {
		
		String strRequest = m_strUrlRoot + "/cgi-bin/ptz.cgi?action=write&cmd=stop&speed=2";

		// Releasing any direction sends the same stop command.
		return WebCamUtils.loadWebCamTextManual(strRequest, null, null, _headers, 15000) != null;
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM eZoom) {
		
		String strRequest = null;
		
		switch (eZoom) {
		case OUT:
			strRequest = m_strUrlRoot + "/cgi-bin/ptz.cgi?action=write&cmd=zoomwide&speed=1";
			break;
		case IN:
			strRequest = m_strUrlRoot + "/cgi-bin/ptz.cgi?action=write&cmd=zoomtele&speed=1";
			break;
		}
		

		return strRequest != null ? WebCamUtils.loadWebCamTextManual(strRequest, null, null, _headers, 15000) != null : false;
	}

	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM zoom) {
		
		String strRequest = m_strUrlRoot + "/cgi-bin/ptz.cgi?action=write&cmd=stop&speed=2";

		// Zoom release also uses the common stop command, at speed 2, while the zoom start
		// commands use speed 1.
		return WebCamUtils.loadWebCamTextManual(strRequest, null, null, _headers, 15000) != null;
	}

	@Override
	public boolean setRelay(int nRelayId, boolean bOn) {
		
		// Only output 1 is addressed; "/" switches it on and "\\" (a single backslash in the URL)
		// switches it off.
		String strRequest = m_strUrlRoot + "/cgi-bin/output.cgi?action=1:" + (bOn ? "/" : "\\");
		
		return WebCamUtils.loadWebCamTextManual(strRequest, null, null, _headers, 15000) != null;
	}

	@Override
	public String getRtspPlaybackUrl() {
		String strParam = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/cgi-bin/param.cgi?action=list&group=Network.RTSP.Port", getUsername(), getPassword(), _headers, 15000);
		// The port is the text after "Port=" up to the line end, so a reply line "Port=554" gives
		// 554; missing or unparsable text yields -1.
		String strPortValue = StringUtils.getValueBetween(strParam, "Port=", "\n");
		int nPort = StringUtils.toint(strPortValue != null ? strPortValue.trim() : null, -1);

		String strPortOverride = getPortOverrides().get("RTSP");
		// A configured RTSP override replaces the camera's value; without one, toint keeps the
		// value read from the camera as its default.
		nPort = StringUtils.toint(strPortOverride, nPort);

		// With no usable port from either source, no RTSP URL is offered.
		if (nPort <= 0)
			return null;

		String strRoot = m_strUrlRoot + "/h264";
		
		strRoot = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(strRoot, nPort);

		return CameraStubRtsp.convertHttpUrlToRtsp(strRoot, getUsername(), getPassword(), true, false);
	}

	@Override
	public AudioStub createAudio() {
		AudioFfmpeg audio = new AudioFfmpeg(this, getUsername(), getPassword());
		audio.setRetrieveVideo(true);
		return audio;
	}

}
