/*
 * Streams a camera or DVR channel over RTSP and drives pan, tilt, zoom and presets through a JSON
 * web service on the same host. getPortInfo runs once per session and decides whether the root URL
 * answers the web login. If it does, the session headers are kept, the root becomes the web URL,
 * and the RTSP URL is built from the port in the camera's config; if it does not, the root itself
 * is the RTSP URL. getRtspUrl and every PTZ call go through getPortInfo first. logout ends an open
 * web session and clears both URLs so the next call resolves again; WebService30Helper builds each
 * JSON call and reads replies with a plain key scan rather than a JSON parser.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.util.ArrayList;
import java.util.List;

/**
 * RTSP base for Dahua cameras and DVRs. The entered port is the web port when the camera answers
 * the WebService 3.0 (RPC2) login, which then gives the RTSP port and PTZ; else it is the RTSP port.
 */
public abstract class CameraDahuaDvrRtsp extends CameraStubRtsp
{
	/**
	 * RTSP base URL; null until getPortInfo resolves it and again after logout.
	 */
	String _strUrlRtsp;
	/**
	 * Set only when the web login succeeded, so a non-null value means PTZ and logout have a
	 * session to use.
	 */
	String _strUrlWeb;
	/**
	 * Read in getPortInfo: when true, RTSP goes to the root URL itself instead of the configured
	 * RTSP port.
	 */
	boolean _bRtspOverTcpUsingHttpPort;
	/**
	 * Cookie and X-Session headers from postLogin; null while there is no web session.
	 */
	ArrayList<Header> _headers;

	public CameraDahuaDvrRtsp(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	/**
	 * Resolves the web and RTSP URLs once; logout clears them. HostInfo._miscData remembers per host
	 * whether the web login is used (1) or not (0). Returns false when the web login was refused.
	 */
	boolean getPortInfo()
	{
		// Both null means not resolved yet; a success sets at least _strUrlRtsp, so the probe runs
		// once until logout clears them. A refused login sets neither, so each later call tries
		// the login again.
		if (_strUrlWeb == null && _strUrlRtsp == null) {
			HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, getClass());
			// Locking the HostInfo object keeps instances that get the same object from probing at
			// once, so the stored mode is read and written under one lock.
			synchronized (hi) {
				// -1 means no mode stored yet, 0 means the host has no web login (the login is
				// skipped), and 1 means it has one.
				int iWebLogin = hi._miscData instanceof Integer ? (Integer)hi._miscData : -1;
				// The assignment inside the condition keeps the login headers in _headers, or null
				// when the login failed.
				if (iWebLogin != 0 && (_headers = WebService30Helper.postLogin(m_strUrlRoot, getUsername(), getPassword())) != null) {
					_strUrlWeb = m_strUrlRoot;
					_strUrlRtsp = _bRtspOverTcpUsingHttpPort ? m_strUrlRoot
						: WebCamUtils.changeToOptionalHttpAndPort(m_strUrlRoot, WebService30Helper.postGetRtspPort(m_strUrlRoot, _headers));
					hi._miscData = 1;
				} else if (iWebLogin != 0 && (WebCamUtils.getLastUrlResponse().getStatusCode() == 401 || iWebLogin == 1)) {
					hi._miscData = 1;
					return false;
				} else {
					_strUrlRtsp = m_strUrlRoot;
					hi._miscData = 0;
				}
			}
		}
		return true;
	}

	int getChannelIndex()
	{
		// The camera instance is a 1-based channel text: "4" gives index 3. RPC calls take this
		// index, and the RTSP path adds 1 back.
		return StringUtils.toint(m_strCamInstance, 1) - 1;
	}

	@Override
	protected String getRtspUrl(int iWidth, int iHeight, boolean bForeground)
	{
		// No stream URL while the web login is refused.
		if (!getPortInfo()) {
			return null;
		}
		// The channel goes back to 1-based, for example index 3 gives channel=4; the subtype is
		// always 1.
		String strPath = String.format("/cam/realmonitor?channel=%1$d&subtype=%2$d", getChannelIndex() + 1, 1);
		return convertHttpUrlToRtsp(_strUrlRtsp + strPath, getUsername(), getPassword(), true, false);
	}

	@Override
	public void logout()
	{
		// A logout is posted only when a web session is open. The thread-cancel flag is reset in
		// finally, so it does not stay set if postLogout throws.
		if (_headers != null && _strUrlWeb != null) {
			try {
				WebCamUtils.setIgnoreThreadCancelled(true);
				WebService30Helper.postLogout(_strUrlWeb, _headers);
			} finally {
				WebCamUtils.setIgnoreThreadCancelled(false);
			}
		}
		// Clearing all three makes the next getPortInfo probe again; the mode stored in HostInfo
		// stays.
		_headers = null;
		_strUrlWeb = null;
		_strUrlRtsp = null;
		super.logout();
	}

	/**
	 * Slots: %1$s is the session in its JSON form, %2$d the 0-based channel, %3$s the code and
	 * %4$d arg1. %5$s is replaced as text in ptz before formatting, because String.format would
	 * throw for a fifth argument it is never given.
	 */
	static final String RPC_PTZ = "{\"method\" : \"ptz.%5$s\", \"session\" : %1$s,\"params\" : {\"channel\" : %2$d, \"code\" : \"%3$s\",\"arg1\" : %4$d,\"arg2\" : 0,\"arg3\" : 0},\"id\" : 33}";

	/** PTZ works only through the web login; failure drops the session. */
	boolean ptz(String strCode, int iArg, boolean bStart)
	{
		// Hosts reached by plain RTSP have no _strUrlWeb or _headers, so PTZ returns false for
		// them.
		if (!getPortInfo() || _strUrlWeb == null || _headers == null) {
			return false;
		}
		// For example, bStart false gives "ptz.stop"; a key up sends the same code as its key
		// down.
		String strFormat = RPC_PTZ.replace("%5$s", bStart ? "start" : "stop");
		boolean bRet = WebService30Helper.postPtz(_strUrlWeb, _headers, strFormat, getChannelIndex(), strCode, iArg);
		// A failed or missing reply logs out, so the next call logs in again from scratch.
		if (!bRet) {
			logout();
		}
		return bRet;
	}

	@Override
	public boolean gotoPreset(int iPreset)
	{
		// The preset number travels as arg1.
		return ptz("GotoPreset", iPreset, true);
	}

	@Override
	public boolean panKeyDown(PanDirection panDirection)
	{
		// The enum name (Left, Right, Up, Down) is the command code, with 3 as arg1, which panKey
		// calls the speed.
		return ptz(panDirection.toString(), 3, true);
	}

	@Override
	public boolean panKeyUp(PanDirection panDirection)
	{
		return ptz(panDirection.toString(), 3, false);
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM zoom)
	{
		// Zoom uses arg1 1; ZoomTele or ZoomWide comes from getZoomCode.
		return ptz(WebService30Helper.getZoomCode(zoom), 1, true);
	}

	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM zoom)
	{
		return ptz(WebService30Helper.getZoomCode(zoom), 1, false);
	}

	/**
	 * JSON calls of the Dahua web service 3.0 (/RPC2_Login, /RPC2). The session travels in the
	 * headers (DhWebClientSessionID cookie); templates take it as %1$s, written as JSON.
	 */
	public static class WebService30Helper
	{
		static final int TIMEOUT = 15000;
		static final String COOKIE = "DhWebClientSessionID=";
		/**
		 * Slots: %1$s user, %2$s password hash, %3$s extra fields appended inside params, %4$s
		 * extra fields after id (the session). The first request leaves the last three empty.
		 */
		static final String LOGIN = "{\"method\":\"global.login\",\"params\":{\"userName\":\"%1$s\",\"password\":\"%2$s\",\"clientType\":\"Web3.0\"%3$s},\"id\":10000%4$s}";

		/** Login with the realm / random digest the camera asks for. */
		public static ArrayList<Header> postLogin(String strUrlRoot, String strUsername, String strPassword)
		{
			return login(strUrlRoot, strUsername, strPassword, false);
		}

		/** Login with the plain base64 user:password form ("Basic"). */
		public static ArrayList<Header> postLogin2(String strUrlRoot, String strUsername, String strPassword)
		{
			return login(strUrlRoot, strUsername, strPassword, true);
		}

		/**
		 * Two steps. The first post, with no password, returns session, realm and random; without
		 * session or random the result is null. The second post sends the hash together with that
		 * session.
		 */
		static ArrayList<Header> login(String strUrlRoot, String strUsername, String strPassword, boolean bBasic)
		{
			String strUser = StringUtils.toString(strUsername);
			String strPass = StringUtils.toString(strPassword);
			String strResp = WebCamUtils.postWebCamTextManual(strUrlRoot + "/RPC2_Login", null, null, null, TIMEOUT, String.format(LOGIN, strUser, "", "", ""));
			String strSession = getJsonValue(strResp, "session");
			String strRealm = getJsonValue(strResp, "realm");
			String strRandom = getJsonValue(strResp, "random");
			// Only session and random are required; a missing realm still reaches the digest
			// through unquote and toString.
			if (strSession == null || strRandom == null) {
				return null;
			}
			String strHash;
			String strType;
			if (bBasic) {
				strHash = EncodingUtils.base64Encode((strUser + ":" + strPass).getBytes());
				strType = "Basic";
			} else {
				// getJsonValue keeps the quotes, so realm and random are unquoted before hashing.
				// HA1 = MD5(user:realm:pass) as upper-case hex, then the hash =
				// MD5(user:random:HA1), also upper-case hex.
				String strHa1 = EncodingUtils.md5EncodeHex(strUser + ":" + StringUtils.toString(unquote(strRealm)) + ":" + strPass).toUpperCase();
				strHash = EncodingUtils.md5EncodeHex(strUser + ":" + unquote(strRandom) + ":" + strHa1).toUpperCase();
				strType = "Default";
			}
			strResp = WebCamUtils.postWebCamTextManual(strUrlRoot + "/RPC2_Login", null, null, null, TIMEOUT,
				String.format(LOGIN, strUser, strHash, ",\"authorityType\":\"" + strType + "\"", ",\"session\":" + strSession));
			if (!isResultTrue(strResp)) {
				// When the camera answered but refused, the last response is marked 401, which
				// getPortInfo reads as bad credentials. When there is no reply at all, the last
				// response is left as it was.
				if (strResp != null) {
					WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
				}
				return null;
			}
			ArrayList<Header> headers = new ArrayList<Header>();
			// The cookie carries the unquoted session. X-Session keeps the JSON form for the
			// templates and is dropped by postRpc2 before sending.
			headers.add(new Header("Cookie", COOKIE + unquote(strSession)));
			headers.add(new Header("X-Session", strSession));
			return headers;
		}

		public static void postLogout(String strUrlRoot, List<Header> headers)
		{
			postRpc2(strUrlRoot, headers, String.format("{\"method\":\"global.logout\",\"params\":null,\"session\":%1$s,\"id\":10001}", getSessionId(headers)));
		}

		/** The session as written in JSON (a number, or a quoted string); null when not logged in. */
		public static String getSessionId(List<Header> headers)
		{
			// Returns the first X-Session value; a null list or a missing header gives null.
			if (headers != null) {
				for (Header header : headers) {
					if ("X-Session".equals(header.getName())) {
						return header.getValue();
					}
				}
			}
			return null;
		}

		/** Posts one JSON call to /RPC2 with the session headers; the reply text, or null. */
		public static String postRpc2(String strUrlRoot, List<Header> headers, String strJson)
		{
			// Copies the headers without X-Session so the caller's list keeps it. headers must not
			// be null here.
			List<Header> listRequest = new ArrayList<Header>();
			for (Header header : headers) {
				if (!"X-Session".equals(header.getName())) {
					listRequest.add(header);
				}
			}
			return WebCamUtils.postWebCamTextManual(strUrlRoot + "/RPC2", null, null, listRequest, TIMEOUT, strJson);
		}

		static boolean postPtz(String strUrlRoot, List<Header> headers, String strFormat, int iChannel, String strCode, int iArg)
		{
			// Argument order (session, channel, code, arg) matches RPC_PTZ once %5$s has been
			// replaced.
			return isResultTrue(postRpc2(strUrlRoot, headers, String.format(strFormat, getSessionId(headers), iChannel, strCode, iArg)));
		}

		public static boolean gotoPreset(String strUrlRoot, List<Header> headers, String strFormat, int iChannel, int iPreset)
		{
			return postPtz(strUrlRoot, headers, strFormat, iChannel, "GotoPreset", iPreset);
		}

		public static boolean panKey(String strUrlRoot, List<Header> headers, String strFormat, int iChannel, PanDirection panDirection, int iSpeed)
		{
			return postPtz(strUrlRoot, headers, strFormat, iChannel, panDirection.toString(), iSpeed);
		}

		public static boolean zoomKey(String strUrlRoot, List<Header> headers, String strFormat, int iChannel, CameraInterface.ZOOM zoom, int iSpeed)
		{
			return postPtz(strUrlRoot, headers, strFormat, iChannel, getZoomCode(zoom), iSpeed);
		}

		static String getZoomCode(CameraInterface.ZOOM zoom)
		{
			// Any value other than IN gives ZoomWide.
			return zoom == CameraInterface.ZOOM.IN ? "ZoomTele" : "ZoomWide";
		}

		/** Template: %1$d the alarm output mode (1 on, 0 off), %2$s the session. */
		public static boolean setRelay(String strUrlRoot, List<Header> headers, String strFormat, int iRelayNum, boolean bOn)
		{
			// The arguments go in the order mode, then session; iRelayNum does not enter the JSON.
			return isResultTrue(postRpc2(strUrlRoot, headers, String.format(strFormat, bOn ? 1 : 0, getSessionId(headers))));
		}

		public static int postGetTcpPort(String strUrlRoot, List<Header> headers)
		{
			return getConfigPort(strUrlRoot, headers, "Network", "TcpPort");
		}

		public static int postGetRtspPort(String strUrlRoot, List<Header> headers)
		{
			return getConfigPort(strUrlRoot, headers, "RTSP", "Port");
		}

		/** A port of the camera's config, or -1. */
		static int getConfigPort(String strUrlRoot, List<Header> headers, String strName, String strKey)
		{
			// The key is searched with its quotes, so "Port" does not match inside "TcpPort". A
			// reply containing "Port" : 554 gives 554; no reply or no key gives -1.
			String strResp = postRpc2(strUrlRoot, headers, String.format("{\"method\":\"configManager.getConfig\",\"params\":{\"name\":\"%1$s\"},\"session\":%2$s,\"id\":10002}", strName, getSessionId(headers)));
			return StringUtils.toint(getJsonValue(strResp, strKey), -1);
		}

		static boolean isResultTrue(String strResp)
		{
			// Spaces are removed first, so both "result" : true and "result":true count.
			return strResp != null && strResp.replace(" ", "").contains("\"result\":true");
		}

		/** The raw JSON value after "key": (strings keep their quotes), or null. */
		static String getJsonValue(String strJson, String strKey)
		{
			if (strJson == null) {
				return null;
			}
			// Finds the first quoted key anywhere, nested or not, then the next colon. The value
			// ends at the next comma, brace or bracket and is trimmed. For example
			// {"session":"ab","id":1} with key session gives "ab" with its quotes.
			int iStart = strJson.indexOf("\"" + strKey + "\"");
			if (iStart < 0 || (iStart = strJson.indexOf(':', iStart)) < 0) {
				return null;
			}
			int iEnd = iStart + 1;
			while (iEnd < strJson.length() && ",}]".indexOf(strJson.charAt(iEnd)) < 0) {
				iEnd++;
			}
			return strJson.substring(iStart + 1, iEnd).trim();
		}

		static String unquote(String str)
		{
			// Strips the first and last character when the text starts with a quote: "ab" in
			// quotes becomes ab, and a number such as 12 is unchanged.
			return str != null && str.length() >= 2 && str.startsWith("\"") ? str.substring(1, str.length() - 1) : str;
		}
	}
}
