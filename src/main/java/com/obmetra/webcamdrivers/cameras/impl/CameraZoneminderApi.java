/*
 * Drives a ZoneMinder server through its login API and its nph-zms streaming CGI. getAuthKey logs
 * in once per root URL and stores the session key, the raw login reply and any cookie in a shared
 * HostInfo. It also fills this instance's version, token and append-password fields from that
 * reply. appendAuth turns those fields into a query suffix, which every fetch and control call
 * adds to its URL before sending it with the HostInfo headers. getBitmap keeps one MJPEG stream
 * open for foreground viewing and fetches single frames otherwise; a failed frame closes the
 * HostInfo so the next call logs in again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.util.ArrayList;

public class CameraZoneminderApi extends CameraInterface.Stub {
	public static final String CAMERA_ZONEMINDER_API = "Zoneminder Server API";
	/**
	 * Capability flags passed to the provider in CameraProvider.
	 */
	static final int CAPABILITIES = 287;
	/**
	 * Stream CGI paths: getBitmap uses the /zm/ form whenever the version is not 1, and the other
	 * path for API 1.
	 */
	static final String URL_PATH_PREFIX_V2 = "/zm/cgi-bin/nph-zms?";
	static final String URL_PATH_PREFIX = "/cgi-bin-zm/nph-zms?";
	//nph-zms?mode=single&monitor=1&host=127.0.0.1
	static final String URL_PATH_POSTFIX_IMAGE = "mode=single&monitor=%1$s";
	/**
	 * %1$s is the monitor id from getCamInstance; getBitmap reads the jpeg variant as a stream in
	 * foreground and uses the single variant for one-off background frames.
	 */
	static final String URL_PATH_POSTFIX_MJPEG = "mode=jpeg&monitor=%1$s";
	/**
	 * Default passed to CameraUtils.getEndMarkerFromHeaders together with the stream's response
	 * headers.
	 */
	static final byte END_MARKER[] = "Zone".getBytes();

	/**
	 * _is and _s hold the open foreground stream and its socket; lostFocus closes both and sets
	 * them to null.
	 */
	InputStream _is;
	WebCamUtils.CreateSocketResponse _s;
	byte[] endMarker;
	/**
	 * Token used in API 2 URLs, read from the login reply.
	 */
	String _strAccessToken;

	int _iVersion = -1; // -1 = unknown, 1 = API 1.x, 2 = API 2.x
	/**
	 * When true, API 1 URLs get the URL-encoded password joined directly after the session key.
	 */
	boolean _bAppendPassword;
	
	public CameraZoneminderApi(CameraProviderInterface cpi, String strUrlRoot, String strUsername, String strPassword) {

		super(cpi, strUrlRoot, strUsername, strPassword);
	}
	
	/**
	 * Returns the HostInfo looked up by root URL and class, logging in first if it has no session
	 * key yet. Callers must check _strSessionKey, which stays null when the login fails or is
	 * refused. Holding the HostInfo lock makes concurrent callers wait for one login.
	 */
	HostInfo getAuthKey() 
	{
		// log in via zm/api/host/login.json and pull out authentication key
		
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		synchronized(hostInfo) {
			if (hostInfo._strSessionKey == null) {
				try {
					// Redirects are off only for the login POST; the finally block turns them back
					// on, even on the 401 return or an exception.
					WebCamUtils.setAllowRedirect(false);
					ArrayList<Header> headers = new ArrayList<Header>();
					String strPostData = String.format("user=%1$s&pass=%2$s", getUsernameUrlEncoded(), getPasswordUrlEncoded());
					String strJson = WebCamUtils.postWebCamTextManual(m_strUrlRoot +  "/zm/api/host/login.json", null, null, null, 15000, strPostData, headers);
					if (strJson != null) {
						// Spaces are stripped so that the fixed patterns below, such as "code":
						// with no space, match both compact and spaced JSON.
						strJson = strJson.replaceAll(" ", "");
					}
			        // Reads the value after "code": within the text following "data":{ and gives
			        // -1 when none is found; e.g. {"data":{"code":401,...}} yields 401.
			        int code = StringUtils.toint(StringUtils.getValueBetween(StringUtils.getValueBetween(strJson, "\"data\":{", null), "\"code\":", ","), -1);
					// A 401 marks the last URL response as unauthorized and returns with no
					// session key, so callers see a failed login.
					if (code == 401) {
						WebCamUtils.getLastUrlResponse().set(null, -1, 401, null);
						return hostInfo;
					}
					// An apiversion starting with 2. selects API 2; any other value, or a missing
					// field, leaves API 1.
					_iVersion = 1;
					String strVer = StringUtils.getValueBetween(strJson, "\"apiversion\":\"", "\"");
					if (strVer != null && strVer.startsWith("2.")) {
						_iVersion = 2;
					}
					// Values are cut out by text patterns, not parsed; e.g. "access_token":"abc",
					// gives abc.
					_strAccessToken = StringUtils.getValueBetween(strJson, "\"access_token\":\"", "\",");
					String strSessionId = StringUtils.getValueBetween(strJson, "\"credentials\":\"", "\",");
					String strAppendPassword = StringUtils.getValueBetween(strJson, "\"append_password\":", ",");
					// append_password counts as on only when its raw value is exactly 1.
					_bAppendPassword = StringUtils.equals("1", strAppendPassword);
					String strCookie = WebCamUtils.getCookie(headers);
					
					// version 2 may work without a cookie
					if (strSessionId != null && strAppendPassword != null && (strCookie != null || _iVersion ==2)) {
						// A session is stored only when the checks above pass. The raw JSON is
						// kept so that other instances can restore the version and token without
						// logging in again.
						hostInfo._strSessionKey = strSessionId;
						hostInfo._miscString = strJson;
						if (strCookie != null) {
							// The cookie becomes the header list sent with later requests; when
							// there is no cookie, _headers is not touched here.
							hostInfo._headers = new ArrayList<Header>();
							hostInfo._headers.add(new Header("Cookie", strCookie));
						}
					}
				} finally {
					WebCamUtils.setAllowRedirect(true);
				}
				return hostInfo;
			}
			// already logged in elsewhere; restore version info from the stored login response
			if (_iVersion == -1) {
				// Same parsing as after a fresh login, done once per instance because _iVersion
				// then leaves -1.
				String strJson = hostInfo._miscString;			
				_iVersion = 1;
				String strVer = StringUtils.getValueBetween(strJson, "\"apiversion\":\"", "\"");
				if (strVer != null && strVer.startsWith("2.")) {
					_iVersion = 2;
				}
				_strAccessToken = StringUtils.getValueBetween(strJson, "\"access_token\":\"", "\",");
				String strAppendPassword = StringUtils.getValueBetween(strJson, "\"append_password\":", ",");
				_bAppendPassword = StringUtils.equals("1", strAppendPassword);
			}
			return hostInfo;
		}
	}
	
	/**
	 * Adds this instance's credentials to strUrl, joining with & or ? depending on whether the URL
	 * already has a query, or returns null when no usable session exists. It calls getAuthKey
	 * itself, so it may trigger a login. Example with a session key of auth=xyz: ...&monitor=3
	 * becomes ...&monitor=3&auth=xyz under API 1, and ...&monitor=3&token=<access token> under API
	 * 2.
	 */
	String appendAuth(String strUrl)
	{
		HostInfo hostInfo = getAuthKey();
		boolean bAuthCookie = _iVersion ==1; // version 1 requires the session cookie
		// API 1 without a stored cookie cannot authenticate, so no URL is built.
		if (bAuthCookie && hostInfo._headers == null) {
			return null;
		}
		String strSessionKey = hostInfo._strSessionKey;
		if (strSessionKey == null) {
			return null;
		}
		if (_iVersion == 1) {
			if (_bAppendPassword) {
				// The URL-encoded password is joined to the key with no separator between them.
				strSessionKey += getPasswordUrlEncoded();
			}
			if (StringUtils.contains(strUrl, "?")) {
				strUrl = String.format("%1$s&%2$s", strUrl, strSessionKey);
			} else {
				strUrl = String.format("%1$s?%2$s", strUrl, strSessionKey);
			}
		} else {
			// API 2 sends the access token instead of the session key, but the key still had to be
			// non-null above.
			if (StringUtils.contains(strUrl, "?")) {
				strUrl = String.format("%1$s&token=%2$s", strUrl, _strAccessToken);
			} else {
				strUrl = String.format("%1$s?token=%2$s", strUrl, _strAccessToken);
			}
		}
		return strUrl;
	}

	/**
	 * Returns one frame, or null. Foreground calls read the next frame from a persistent MJPEG
	 * stream, opening it if needed; background calls close any stream and fetch a single image.
	 * With no session key it returns null without sending a request.
	 */
	@Override
	public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground) {
		Bitmap bmp = null;
		HostInfo hostInfo = getAuthKey();
		String strAuth = hostInfo._strSessionKey;
		if (strAuth != null){
			if (bForeground) {
				// A new stream is opened only when none is held; later foreground calls keep
				// reading from the same one.
				if (_is == null) {
		                String url = null;
		                if (_iVersion == 1) {
							url = m_strUrlRoot + URL_PATH_PREFIX;
						} else {
							url =  m_strUrlRoot + URL_PATH_PREFIX_V2;
						}
		                url += String.format(URL_PATH_POSTFIX_MJPEG, getCamInstance());
		                url = appendAuth(url);
		                if (url == null) {
		    				return null;
		    			}

		                try {
		                	// Both fields are set in one expression. If this throws, the catch
		                	// keeps the exception from escaping and _is stays null, so the frame
		                	// is null and the session is dropped below.
		                	_is = (_s = WebCamUtils.createSocketResponse(url, getUsername(), getPassword(), hostInfo._headers, WebCamUtils.READ_TIMEOUT, (String) null, true)).getInputStream();
		                	// The frame delimiter is taken from the stream's response headers,
		                	// with END_MARKER passed as the default.
		                	endMarker = CameraUtils.getEndMarkerFromHeaders(_s.getResponseHeadersMap(), END_MARKER);
		            	}
	                catch (Exception e) {
	                    Log.d(TAG, "create mjpeg connection failed", e);
	                }
				} 
				
				if (_is != null) {
					bmp = null;
					// Scale-down factor for the current mode, handed to the JPEG decoder.
					int iScaleDown = getScaleState().getScaleDown(bForeground);
					try {
						bmp = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
					} catch (Exception e) {
					}
						
					// A failed read or an interrupt closes the stream, so the next foreground call
					// reconnects.
					if (bmp == null || Thread.currentThread().isInterrupted()) {
						lostFocus();
					}
				}
			} else {
				// Any open foreground stream is closed before a single image is fetched.
				lostFocus();
				String strImageUrl = null;
				if (_iVersion == 1) {
					strImageUrl = m_strUrlRoot + URL_PATH_PREFIX + String.format(URL_PATH_POSTFIX_IMAGE, getCamInstance());
				} else {
					strImageUrl = m_strUrlRoot + URL_PATH_PREFIX_V2 + String.format(URL_PATH_POSTFIX_IMAGE, getCamInstance());
				}
				strImageUrl = appendAuth(strImageUrl);
				if (strImageUrl == null) {
					return null;
				}

				int iScaleDown = getScaleState().getScaleDown(bForeground);
				bmp = WebCamUtils.loadWebCamBitmapManual(strImageUrl, getUsername(), getPassword(), iScaleDown, null, hostInfo._headers);
			}

			// drop the session so the next request logs in again
			if (bmp == null && !Thread.currentThread().isInterrupted()) {
				// Uses the same lock as getAuthKey; an interrupted thread keeps its session, so
				// only a real failure forces a fresh login.
				synchronized(hostInfo) {
					hostInfo.close();
				}
			}
		}
		return bmp;
	}

	/**
	 * Closes the stream and socket and clears both, so the next foreground getBitmap opens a new
	 * connection.
	 */
	@Override
	public void lostFocus(){
		CloseUtils.close(_is); _is = null; 
		WebCamUtils.close(_s); _s = null;
	}

	
	/**
	 * Sends the server logout request and then clears the shared session, holding the same lock as
	 * login, and finally runs the base logout. If appendAuth yields null, the method returns early
	 * and the base logout is not run.
	 */
	@Override
	public void logout()
	{
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		synchronized(hostInfo) {
			if (hostInfo._strSessionKey != null) {					
				String strAuthUrl = appendAuth(m_strUrlRoot + "/zm/api/host/logout.json");
				if (strAuthUrl == null) {
					return;
				}
				WebCamUtils.loadWebCamTextManual(strAuthUrl, getUsername(), getPassword(), hostInfo._headers, 15000);
				// Closing the HostInfo drops the session, so any instance sharing it logs in
				// again.
				hostInfo.close();
			}
		}
		super.logout();
	}	


	//http://192.168.0.100/zm/index.php?control=moveConUp&view=request&request=control&id=2
	//This one does a constant panning, so you must stop it:
	//http://192.168.0.100/zm/index.php?view=request&request=control&id=7&control=moveConDown
	//The stopper
	//http://192.168.0.100/zm/index.php?view=request&request=control&id=2&control=moveStop
	//This one pans to the home position:
	//http://192.168.0.100/zm/index.php?view=request&request=control&id=7&control=presetHome
	//This one does a relative zooming out, no stopper necessary:
	//http://192.168.0.100/zm/index.php?control=zoomRelWide&view=request&request=control&id=7
	//Here come the steppers:
	//http://192.168.0.100/zm/index.php?view=request&request=control&id=7&control=focusRelNear
	//http://192.168.0.100/zm/index.php?view=request&request=control&id=7&control=focusRelFar
	//http://192.168.0.100/zm/index.php?view=request&request=control&id=7&control=focusAuto
	//http://192.168.0.100/zm/index.php?view=request&request=control&id=7&control=irisRelOpen
	//http://192.168.0.100/zm/index.php?view=request&request=control&id=7&control=irisRelClose
	//http://192.168.0.100/zm/index.php?view=request&request=control&id=7&control=irisAuto

	@Override
	public boolean gotoHomePosition()
	{
		// Control requests go to index.php on the web interface, not to the API, but carry the
		// same appendAuth credentials and cookie header; any reply that does not contain Error
		// counts as success.
		HostInfo hostInfo = getAuthKey();
		String url = m_strUrlRoot + String.format("/zm/index.php?view=request&request=control&id=%1$s&control=presetHome", getCamInstance());
		url = appendAuth(url);
		if (url == null) { return false; }
		String strResponse = WebCamUtils.loadWebCamTextManual(url, null, null, hostInfo._headers, 15000, null);
		boolean bSuccess = strResponse != null && !strResponse.contains("Error");
		return bSuccess;
	}	

	@Override
	public boolean gotoPreset(int iPreset) 
	{
		HostInfo hostInfo = getAuthKey();
		// The preset number is joined into the pattern before formatting, so only %1$s is filled;
		// e.g. preset 3 on monitor 7 gives ...id=7&control=presetGoto&preset=3.
		String url = m_strUrlRoot + String.format("/zm/index.php?view=request&request=control&id=%1$s&control=presetGoto&preset=" + iPreset, getCamInstance());
		url = appendAuth(url);
		if (url == null) { return false; }
		String strResponse = WebCamUtils.loadWebCamTextManual(url, null, null, hostInfo._headers, 15000, null);
		boolean bSuccess = strResponse != null && !strResponse.contains("Error");
		return bSuccess;
	}

	@Override
	public boolean panKeyDown(PanDirection pan) {
		boolean bSuccess;
		String strFormatCameraControlUp = null;
		HostInfo hostInfo = getAuthKey();
		// A direction outside the four cases leaves the pattern null and returns false without
		// sending a request.
		switch(pan) {
			case Left: strFormatCameraControlUp = m_strUrlRoot + "/zm/index.php?view=request&request=control&id=%1$s&control=moveConLeft&xge=75&yge=75"; break;
			case Right: strFormatCameraControlUp = m_strUrlRoot + "/zm/index.php?view=request&request=control&id=%1$s&control=moveConRight&xge=75&yge=75"; break;
			case Up: strFormatCameraControlUp = m_strUrlRoot + "/zm/index.php?view=request&request=control&id=%1$s&control=moveConUp&xge=75&yge=75"; break;
			case Down: strFormatCameraControlUp = m_strUrlRoot + "/zm/index.php?view=request&request=control&id=%1$s&control=moveConDown&xge=75&yge=75"; break;
		}
		if (strFormatCameraControlUp != null) {
			String url = String.format(strFormatCameraControlUp, getCamInstance());
			url = appendAuth(url);
			if (url == null) { return false; }
			String strResponse = WebCamUtils.loadWebCamTextManual(url, null, null, hostInfo._headers, 15000, null);
			bSuccess = strResponse != null && !strResponse.contains("Error");
		} else {
			bSuccess = false;
		}

		return bSuccess;
	}

	@Override
	public boolean panKeyUp(PanDirection pan) {
		HostInfo hostInfo = getAuthKey();
		// One moveStop ends movement in any direction, so the released direction is not used.
		String url = m_strUrlRoot + String.format("/zm/index.php?view=request&request=control&id=%1$s&control=moveStop&xge=75&yge=75", getCamInstance());
		url = appendAuth(url);
		if (url == null) {
			return false;
		}
		String pText = WebCamUtils.loadWebCamTextManual(url, null, null, hostInfo._headers, 15000, null);
		boolean bSuccess = pText != null && !pText.contains("Error");
		return bSuccess;
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM zoom) 
	{
		// http://192.168.0.100/zm/index.php?view=request&request=control&id=7&control=zoomRelTele (increment)
		HostInfo hostInfo = getAuthKey();
		boolean bSuccess = false;
		String strUrl = null;
		String strUrlCon = null;
		// Each zoom direction sends two requests in turn, a relative step and then a continuous
		// move. The result is that of the last request, and success here only needs a non-null
		// reply.
		switch (zoom) {
		case IN: strUrl = m_strUrlRoot + "/zm/index.php?view=request&request=control&id=%1$s&control=zoomRelTele&yge=30"; strUrlCon = m_strUrlRoot + "/zm/index.php?view=request&request=control&id=%1$s&control=zoomConTele&yge=75"; break;
		case OUT: strUrl = m_strUrlRoot + "/zm/index.php?view=request&request=control&id=%1$s&control=zoomRelWide&yge=30"; strUrlCon = m_strUrlRoot + "/zm/index.php?view=request&request=control&id=%1$s&control=zoomConWide&yge=75"; break;
		}
		if (strUrl != null) {
			strUrl = String.format(strUrl, getCamInstance());
			strUrl = appendAuth(strUrl);
			if (strUrl == null) { return false; }
			String strResponse = WebCamUtils.loadWebCamTextManual(strUrl, null, null, hostInfo._headers, 15000, null);
			bSuccess = strResponse != null;
		}
		if (strUrlCon != null) {
			strUrlCon = String.format(strUrlCon, getCamInstance());
			strUrlCon = appendAuth(strUrlCon);
			// If the second URL cannot be authenticated, false is returned even when the first
			// request succeeded.
			if (strUrlCon == null) { return false; }
			String strResponse = WebCamUtils.loadWebCamTextManual(strUrlCon, null, null, hostInfo._headers, 15000, null);
			bSuccess = strResponse != null;
		}
		return bSuccess;
	}

	/**
	 * Maps a button index to a label from g_extraLabels, whose order decides which index triggers
	 * which focus or iris action.
	 */
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iIndex) { 
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iIndex); 
	}
	// http://192.168.0.100/zm/index.php?view=request&request=control&id=7&control=focusRelNear&user=admin&pass=REVISED_PASSWORD
	// http://192.168.0.100/zm/index.php?view=request&request=control&id=7&control=focusRelFar&user=admin&pass=REVISED_PASSWORD
	// http://192.168.0.100/zm/index.php?view=request&request=control&id=7&control=focusAuto&user=admin&pass=REVISED_PASSWORD
	// http://192.168.0.100/zm/index.php?view=request&request=control&id=7&control=irisRelClose&user=admin&pass=REVISED_PASSWORD
	// http://192.168.0.100/zm/index.php?view=request&request=control&id=7&control=irisRelOpen&user=admin&pass=REVISED_PASSWORD
	// http://192.168.0.100/zm/index.php?view=request&request=control&id=7&control=irisAuto&user=admin&pass=REVISED_PASSWORD

	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[] {ExtraButtons.EXTRA_LABEL.FOCUS_DECR, ExtraButtons.EXTRA_LABEL.AUTO_FOCUS, ExtraButtons.EXTRA_LABEL.FOCUS_INCR, ExtraButtons.EXTRA_LABEL.IRIS_DECR, ExtraButtons.EXTRA_LABEL.AUTO_IRIS, ExtraButtons.EXTRA_LABEL.IRIS_INCR};	
	/**
	 * These URLs carry the URL-encoded username and password as user and pass, then the session
	 * credentials from appendAuth, and the plain username and password are also passed to
	 * loadWebCamTextManual.
	 */
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL eExtraLabel) {
		boolean bSuccess = false;
		String strUrl = null;
		HostInfo hostInfo = getAuthKey();
		switch (eExtraLabel) {
			case FOCUS_DECR: strUrl = m_strUrlRoot + "/zm/index.php?view=request&request=control&id=%1$s&control=focusRelNear&yge=20&user=%2$s&pass=%3$s"; break;
			case AUTO_FOCUS: strUrl = m_strUrlRoot + "/zm/index.php?view=request&request=control&id=%1$s&control=focusAuto&yge=20&user=%2$s&pass=%3$s"; break;
			case FOCUS_INCR: strUrl = m_strUrlRoot + "/zm/index.php?view=request&request=control&id=%1$s&control=focusRelFar&yge=20&user=%2$s&pass=%3$s"; break;
			case IRIS_DECR: strUrl = m_strUrlRoot + "/zm/index.php?view=request&request=control&id=%1$s&control=irisRelClose&yge=20&user=%2$s&pass=%3$s"; break;
			case AUTO_IRIS: strUrl = m_strUrlRoot + "/zm/index.php?view=request&request=control&id=%1$s&control=irisAuto&yge=20&user=%2$s&pass=%3$s"; break;
			case IRIS_INCR: strUrl = m_strUrlRoot + "/zm/index.php?view=request&request=control&id=%1$s&control=irisRelOpen&yge=20&user=%2$s&pass=%3$s"; break;
		}
		if (strUrl != null) {
			// The three slots are filled in order: %1$s with the monitor id, %2$s with the user
			// and %3$s with the password.
			strUrl = String.format(strUrl, getCamInstance(), getUsernameUrlEncoded(), getPasswordUrlEncoded());
			strUrl = appendAuth(strUrl);
			if (strUrl == null) { return false; }
			String strResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), hostInfo._headers, 15000, null);
			bSuccess = strResponse != null && !strResponse.contains("Error");
		}
		return bSuccess;
	}

	/**
	 * True because getBitmap streams in foreground and fetches single images in background.
	 */
	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		return true;
	}

	/**
	 * Provider entry for this driver, created with CAPABILITIES; getComment returns the user hint
	 * about the monitor id.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strMake, String strModel) { super(strMake, strModel, CAPABILITIES); }

		@Override
		public String getComment() {
			return "Enter camera monitor id into Ch.# field.";	
		}
	}
}
