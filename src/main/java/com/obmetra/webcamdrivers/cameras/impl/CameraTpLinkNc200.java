/*
 * Streams video and audio from a network camera that serves media from a host and port learned at
 * login, not from the URL root. getToken logs in once per URL root through a shared HostInfo
 * entry, locked on that entry. It caches the token, cookie header, stream host, media port and
 * login time, and getMjpegUrl and createAudio call it before building http URLs from the cached
 * host and port. _miscData marks the mode: "1" after a token login, "2" when login.fcgi answered
 * 404 and the URL root's host and port are used, null while unresolved. Token entries older than
 * five minutes are reset before reuse, and logout posts the token and closes the entry.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.util.ArrayList;

@SuppressWarnings({ "unused", "deprecation" })
public class CameraTpLinkNc200 extends CameraStubMjpeg {

	static final String TAG = "CameraTpLinkNc200";

	//

	public static final String CAMERA_TPLINK_NC200 = "TP-Link NC200";

	//

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel, CAPABILITIES);
		}

		/**
		 * There is one port override, "Stream", which getToken reads as the media port ahead of
		 * any port the camera reports.
		 */
		@Override
		public int getPortOverrideCount() {
			return 1;
		}

		@Override
		public String getPortOverrideName(int i) {
			return "Stream";
		}

		@Override
		public String getComment() {
			return "Must enable UPnP in camera's settings. UPnP may fail so check setup using IE Browser from outside WAN.";
		}
	}

	//

	static final String URL_PATH_MJPEG = "/stream/getvideo";

	static final int CAPABILITIES = 4097;

	// Each label opens a submenu; getExtraButtonList maps it to the light or motion list.
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[] { ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS, ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS, };

	//

	public CameraTpLinkNc200(CameraProviderInterface cameraProvider, String urlRoot, String username, String password) {
		super(cameraProvider, urlRoot, username, password);
	}

	// Closes the cached HostInfo for this URL root and resets the ffmpeg audio paths before the
	// base reset.
	@Override
	void resetPaths(boolean bJpeg, boolean bMjpeg) {
		HostInfo.close(m_strUrlRoot);
		resetAudioPathsFfmpeg();

		super.resetPaths(bJpeg, bMjpeg);
	}

	// Only token-mode entries expire: when a session key is cached and _miscTime is more than
	// 300000 ms old. Mode "2" entries keep a null key and are never reset here.
	void resetPathsIfNeeded() {
		final HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());

		synchronized (hostInfo) {
			if (hostInfo._strSessionKey != null) {
				if (System.currentTimeMillis() - hostInfo._miscTime > 5*60*1000) {
					// 5 minutes
					resetPaths(true, true);
				}
			}
		}
	}

	// Returns the shared entry, or null when the login response has no token or no Set-Cookie. In
	// those null cases nothing is saved, so a later call tries the login again.
	public static HostInfo getToken(
			String strUrlRoot, String strUsername, String strPassword, 
			CameraInterface cameraForCache, 
			Ptr<Integer> ptrPasswordType
			) {

		final HostInfo hostInfo = HostInfo.getHostInfo(strUrlRoot, cameraForCache.getClass());

		if (StringUtils.equals((String)hostInfo._miscData, "2")) {
			// host and port were already resolved without a login
			return hostInfo;
		}

		if (hostInfo._strSessionKey == null) {

			synchronized (hostInfo) {

				// Checked again under the lock so that concurrent callers perform only one login
				// per entry.
				if (hostInfo._strSessionKey == null) {

					final String strUrlCommand = strUrlRoot + "/login.fcgi";

					final String strPostData = 
							String.format(
									"Username=%1$s&Password=%2$s", 
									strUsername, 
									strPassword);

					// Receives the login response headers, from which the session cookie is read
					// below.
					ArrayList<Header> headers = new ArrayList<Header>();

					String strXmlResponse = WebCamUtils.postWebCamTextManual(
							strUrlCommand, 
							null, 		// strUsername
							null, 		// strPassword
							null, 		// headers_, 
							15000, 
							strPostData, 
							headers
							);

					// Retries only when a response came back without errorCode 0 or -1 and the md5
					// form was not already tried. Setting the type to 1 is written back by the
					// caller, and from then on getPassword also md5-hashes the password.
					if ((strXmlResponse != null) && !StringUtils.contains(strXmlResponse, "{\"errorCode\":0") && !StringUtils.contains(strXmlResponse, "\"errorCode\":-1") && (ptrPasswordType.get() != 1)) {
						// login rejected, retry with the md5 hashed password

						ptrPasswordType.set(1);

						final String strPostData2 = 
								String.format(
										"Username=%1$s&Password=%2$s", 
										strUsername, 
										EncodingUtils.md5EncodeHex(strPassword));

						strXmlResponse = WebCamUtils.postWebCamTextManual(
								strUrlCommand, 
								null, 		// strUsername
								null, 		// strPassword
								null, 		// headers_, 
								15000, 
								strPostData2, 
								headers
								);
					}

					ArrayList<Header> headers2 = null;
					String strToken;
					String strIp;
					int iMediaPort;

					// login.fcgi answering 404: stream from the url root's host and port without a token

					if ((strXmlResponse == null) && (WebCamUtils.getLastUrlResponse().getStatusCode() == 404)) {

						Ptr<String> sHost = new Ptr<String>();
						Ptr<Integer> iPort = new Ptr<Integer>();

						WebCamUtils.getHostAndPortFromUrl(strUrlRoot, -1, sHost, iPort, null);

						strIp = sHost.get();
						iMediaPort = iPort.get();

						// Host and port are stored before the mode flag, so a thread that sees
						// "2" also sees them.
						hostInfo._miscString = strIp;
						hostInfo._iMediaPort = iMediaPort;

						hostInfo._miscData = "2";

						strToken = null;
					}
					else {

						// The token is taken from the JSON "token":"..." value.
						strToken = StringUtils.getValueBetween(strXmlResponse, "\"token\":\"", "\"");
						if (StringUtils.isEmpty(strToken)) {
							return null;
						}

						//

						String strCookie = WebCamUtils.getHeaderValue(headers, "Set-Cookie");
						if (StringUtils.isEmpty(strCookie)) {
							return null;
						}

						// Marks token mode before the network settings are read; the entry is only
						// saved at the end of this branch.
						hostInfo._miscData = "1";

						headers2 = new ArrayList<Header>();
						headers2.add(new Header("Cookie", strCookie));

						// read the wlan ip and stream port

						final String strUrlIp = strUrlRoot + "/netconf_get.fcgi";
						final String strPostDataIp = "";

						//

						final String strXmlResponseIp = WebCamUtils.postWebCamTextManual(
								strUrlIp,
								null, 			// String strUsername, 
								null, 	// String strPassword,
								headers2,  						// List<Header> headers, 
								15000,			// int iTimeout, 
								strPostDataIp						// String strPostData
								);

						// "wlan_ip" and "stream_wlan_port" are base64 encoded

						strIp = StringUtils.toString(
								EncodingUtils.base64Decode(
										StringUtils.getValueBetween(
												strXmlResponseIp, 
												"\"wlan_ip\":\"", 
												"\""
												)));

						// When wlan_ip is missing or empty, the host of the URL root is used
						// instead.
						if (StringUtils.isEmpty(strIp)) {
							Ptr<String> sHost = new Ptr<>();
							WebCamUtils.getHostAndPortFromUrl(strUrlRoot, -1, sHost, null, null);
							strIp = sHost.get();
						}

						// Media port precedence is a positive Stream override, then the decoded
						// stream_wlan_port, then the number after hostname+": in common.js, then
						// 8080. With no override and no port found anywhere, the port is 8080.
						String strMediaPort = cameraForCache.getPortOverrides().get("Stream");
						iMediaPort = StringUtils.toint(strMediaPort, -1);

						if (iMediaPort <= 0) {
							String strStreamWlanPort = StringUtils.toString(
									EncodingUtils.base64Decode(
											StringUtils.getValueBetween(
													strXmlResponseIp, 
													"\"stream_wlan_port\":\"", 
													"\"")));

							// common.js is fetched only when stream_wlan_port was absent and the
							// thread is not cancelled.
							if ((strStreamWlanPort == null) && !WebCamUtils.isThreadCancelled()) {
								final String strUrlCommonJs = strUrlRoot + "/js/common/common.js";
								final String strXmlResponseCommonJs = WebCamUtils.loadWebCamTextManual(
										strUrlCommonJs, 
										null, 
										null,
										15000
										);

								strStreamWlanPort = StringUtils.getValueBetween(strXmlResponseCommonJs, "hostname+\":", "/");
							}

							iMediaPort = StringUtils.toint(strStreamWlanPort, 8080);
						}
					}

					// save

					hostInfo._headers = headers2;
					// The save runs in both modes. In mode "2" the headers and token are null, and
					// _miscTime still records the time of the lookup.
					hostInfo._strSessionKey = strToken;
					hostInfo._miscString  = strIp;
					hostInfo._iMediaPort = iMediaPort;
					hostInfo._miscTime = System.currentTimeMillis();
				}
			}
		}

		return hostInfo;
	}

	//

	public String getToken() {

		resetPathsIfNeeded();

		// _iPasswordType is passed in and read back through a Ptr, so a fallback to type 1 lasts
		// for later calls on this instance.
		Ptr<Integer> ptrPasswordType = new Ptr<Integer>(_iPasswordType);

		final HostInfo hostInfo = getToken(
				m_strUrlRoot, 
				getUsername(), 
				getPassword(), 
				this,
				ptrPasswordType
				);

		_iPasswordType = ptrPasswordType.get();

		if (hostInfo == null) {
			return null;
		} 

		if (hostInfo._strSessionKey != null) {

			// The cookie headers are copied into _headers only while it is unset, and only in
			// token mode.
			if (_headers == null) {
				_headers = hostInfo._headers;
			}
		}

		return hostInfo._strSessionKey;
	}

	@Override
	public String getMjpegUrl(int iMaxWidth, int iMaxHeight, boolean bForeground) {

		getToken();

		final HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		if (hostInfo._miscData == null) {
			return null;
		}

		final String strUrl = 
				"http://" + hostInfo._miscString + ":" + hostInfo._iMediaPort + URL_PATH_MJPEG;

		return strUrl;
	}

	// A null password counts as empty. Type 1 returns the md5 hex of the base64 text; any other
	// type returns the base64 text alone.
	public static String getPasswordEncoded(String strPassword, int iIsPwd1) {

		//

		if (strPassword == null) {
			strPassword = "";
		}

		// NC200 encodes passwords as base64

		String strPassword2 = EncodingUtils.base64Encode(strPassword.getBytes());

		//

		if (iIsPwd1 == 1) {
			// password type 1 is additionally md5 hashed
			strPassword2 = EncodingUtils.md5EncodeHex(strPassword2);
		}

		return strPassword2;
	}

	@Override
	public String getPassword() {
		// Every caller of getPassword gets the encoded form, including the login post and the
		// audio reader.
		final String ret =  getPasswordEncoded(super.getPassword(), _iPasswordType);
		return ret;
	}

	// Runs only when a token is cached. The logout post is made with thread cancellation ignored;
	// finally restores that flag and closes the entry even if the post throws.
	public static void internalLogout(String strUrlRoot, Class clazz) {

		final HostInfo hostInfo = HostInfo.getHostInfo(strUrlRoot, clazz);

		if (hostInfo._strSessionKey != null) {

			synchronized (hostInfo) {

				WebCamUtils.setIgnoreThreadCancelled(true);

				try {
					final String strUrlCommand = strUrlRoot + "/logout.fcgi";
					final String strPostData = 
							"token=" + hostInfo._strSessionKey;

					WebCamUtils.postWebCamTextManual(
							strUrlCommand, 
							null, 		// strUsername
							null, 			// strPassword
							hostInfo._headers, 
							15000, 
							strPostData
							);
				}
				finally {
					WebCamUtils.setIgnoreThreadCancelled(false);
					hostInfo.close();
				}
			}
		}
	}

	@Override
	public void logout(){
		// Logs out the shared session first, then runs the superclass logout.
		internalLogout(m_strUrlRoot, getClass());
		super.logout();
	}

	@Override
	public AudioStub createAudio() {
		AudioStub ret = null;

		getToken();

		final HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		if (hostInfo._miscData == null) {
			return null;
		}

		// Audio comes from the same cached host and media port as video.
		String strUrl = 
				"http://" + hostInfo._miscString + ":" + hostInfo._iMediaPort + "/stream/getaudioblock";

		//

		ret = new AudioWavePcmMjpegBoundaries(
				strUrl, 
				getUsername(), 
				getPassword()
				);

		return ret;
	}

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int i) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, i);
	}

	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel) {
		if (ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel)) {
			return ExtraButtons.g_extraLabelsLight;
		}
		else if (ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS.getLabel().equals(strLabel)) {
			return ExtraButtons.g_extraLabelsMotion;
		}
		else {
			return null;
		}
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extraLabel) {

		boolean ret = false;
		String strUrlCommand = null;
		String strPostData = null;

		// Reads the cached entry without calling getToken, so the token sent is whatever the entry
		// holds at this moment.
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());

		switch (extraLabel) {

		case LIGHT_ON:
		case LIGHT_OFF:

			// LIGHT_ON posts enable=1 and LIGHT_OFF posts enable=0; the motion case below follows
			// the same pattern with is_enable.
			boolean bOn = ExtraButtons.EXTRA_LABEL.LIGHT_ON.equals(extraLabel);

			strUrlCommand = m_strUrlRoot + "/ledsetting.fcgi";				// enable=0|1"
			strPostData = String.format(
					"enable=%1$d&token=%2$s", 
					bOn ? 1 : 0, 
							hostInfo._strSessionKey
					);

			break;

		case MOTION_ON:
		case MOTION_OFF:

			boolean bOn2 = ExtraButtons.EXTRA_LABEL.MOTION_ON.equals(extraLabel);

			strUrlCommand = m_strUrlRoot + "/mdconf.fcgi";				// is_enable=0|1"
			strPostData = String.format(
					"is_enable=%1$d&token=%2$s", 
					bOn2 ? 1 : 0, 
							hostInfo._strSessionKey
					);
			break;

		default:
			break;
		}

		//
		// DO IT
		//

		if (strUrlCommand != null) {

			String strResponse = WebCamUtils.postWebCamTextManual(
					strUrlCommand, 
					null, 									// String strUsername, 
					null, 								// String strPassword,
					hostInfo._headers,  	// List<Header> headers, 
					15000,	// int iTimeout, 
					strPostData					// String strPostData
					);

			// Succeeds only when the response contains errorCode":0; labels without a case send
			// nothing and return false.
			ret = StringUtils.contains(strResponse, "errorCode\":0");
		}

		return ret;
	}
	
	//

	int _iPasswordType = 0;
}
