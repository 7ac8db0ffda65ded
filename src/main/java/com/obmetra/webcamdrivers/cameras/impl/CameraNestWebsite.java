/*
 * Builds still-image URLs for cameras hosted on a cloud video site, logging in when needed and
 * caching session cookies in _headers. getJpegUrl takes one of two paths. With no username, it
 * treats Ch.# as a public share token, scrapes the public API or page for the camera uuid and
 * image host, and logs in with a shared password only when it gets a 401. With a username, it logs
 * in with email and password, then walks the account's camera list to pick a camera by index or by
 * uuid. resetPathsIfNeeded drops a session older than 15 minutes, and resetPaths clears _headers
 * so the next call logs in again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.util.ArrayList;

public class CameraNestWebsite extends CameraStubMjpeg {

	public static final String CAMERA_NEST_WEBSITE = "Nest Cam";
	static final int CAPABILITIES = 17;
	
	static public class CameraProvider extends CameraProviderInterface.ClassStub {
    	public CameraProvider(String strMake, String strModel) {
    		super(strMake, strModel, CAPABILITIES);
    	}
    	@Override public boolean isDvr() { return false; }
    	public String getComment() {
    		return "Put www.nest.com in IP field. For public/shared cam, enter path after https://video.nest.com/live/ in Ch.# field, leave user blank and enter shared password for shared cam.";
    	}
    }

	/**
	 * Time of the last account login, compared against 15 minutes in resetPathsIfNeeded. Only the
	 * username path sets it.
	 */
	long _lLastLoginMillis;
	
	public CameraNestWebsite(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, "https://www.nest.com", strUsername, strPassword);
		setHttpVersion("1.1");
	}
	@Override
	public String getUrlRoot() {
		// Builds a per-camera key once, from the URL root, username and camera instance, so two
		// channels on one account get different roots. It is not rebuilt later if those values
		// change.
		if (m_strCamHash == null) { 
			m_strCamHash = m_strUrlRoot + "/" + getUsername() + "/" + getCamInstance();
		}
		return m_strCamHash;
	}

	@Override
	void resetPaths(boolean bJpeg, boolean bMjpeg) {
		// Closing the host state and clearing _headers makes the next getJpegUrl call on the
		// username path log in again.
		HostInfo.close(m_strUrlRoot);
		resetAudioPathsFfmpeg();
		_headers = null;
		super.resetPaths(bJpeg, bMjpeg);
	}

	void resetPathsIfNeeded() {
		long now = System.currentTimeMillis();
		// Only an existing session older than 900,000 ms (15 minutes) is reset. With no session
		// there is nothing to expire.
		if (_headers != null && now - _lLastLoginMillis > 1000l * 60l * 15l)
			resetPaths(true, true);
			
	}
	
	@Override
	protected String getJpegUrl(int maxWidth, int maxHeight, boolean bForeground) {
		String url = null;
		
		// camInstance starts as Ch.# and is replaced by the uuid found below. m_strCamInstance
		// stays the public token for the share login and the public parameter.
		String camInstance = m_strCamInstance;
		
		if (StringUtils.isEmpty(getUsername())) {
				url = "https://video.nest.com/live/" + m_strCamInstance;
				// The public path first asks the live-streams API. A 404, or no status at all,
				// falls back to loading the public page over HTTP 1.1 and reading the body even on
				// an error status.
				String response = WebCamUtils.loadWebCamTextManual("https://www-video.nest.com/api/live-streams/" + m_strCamInstance, null, null, 15000);
				int statusCode = WebCamUtils.getLastUrlResponse().getStatusCode();
				if (statusCode==404 || statusCode<=0) {
					try {
						WebCamUtils.setThreadLocalHttpVersion("1.1");
						WebCamUtils.setReadResponseEvenWithError(true);
						response = WebCamUtils.loadWebCamTextManual(url, null, null, 15000);
						statusCode = WebCamUtils.getLastUrlResponse().getStatusCode();
					}
					finally {
						// The thread-local settings are restored in finally, so later requests on
						// this thread use HTTP 1.0 and normal error handling again, even if the
						// load throws.
						WebCamUtils.setThreadLocalHttpVersion("1.0");
						WebCamUtils.setReadResponseEvenWithError(false);
					}
				}
				// A 401 means the share needs a password. With no password the method gives up;
				// otherwise it logs into the share to get a session token.
				if (statusCode==401) {
					if (StringUtils.isEmpty(getPassword()))
						return null;
					
					String postData = String.format("password=%1$s&token=%2$s", getPasswordUrlEncoded(), m_strCamInstance);
					response = WebCamUtils.postWebCamTextManual("https://video.nest.com/api/dropcam/share.login", null, null, null, 15000, postData);
					String sessionToken = StringUtils.getValueBetween(response, "\"session_token\": \"", "\"");
					if (sessionToken == null) {
						// A missing token is recorded as 401 on the last response, so callers see
						// a login failure.
						WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
						return null;
					}
					
					_headers = new ArrayList<Header>();
					_headers.add(new Header("Cookie", String.format("website_2=%1$s", sessionToken)));
					response = WebCamUtils.loadWebCamTextManual("https://video.nest.com/api/dropcam/cameras.get_by_public_token?token=" + m_strCamInstance, null, null, _headers, 15000 );
					camInstance = StringUtils.getValueBetween(response, "\"uuid\": \"", "\"");
				}
				else {
					if (response != null) {
						// On an open share the uuid is read after "uuid=" up to the next quote and
						// cut at the first '&'. For example, abc&x=1 gives abc. An '&' at position
						// 0 leaves the text whole.
						String temp = StringUtils.getValueBetween(response, "uuid=", "\"");
						if (temp != null) {
							int i = temp.indexOf("&");
							if (i > 0)
								camInstance = temp.substring(0, i);
							else
								camInstance = temp;
						}
					}
				}
				// The image host comes from the JSON field when present; otherwise it is
				// everything before /get_image in the page's image meta tag.
				url = StringUtils.getValueBetween(response, "\"nexus_api_nest_domain_host\": \"", "\"");
				if (url != null)
					url = "https://" + url;
				if (url == null) {
					String temp = StringUtils.getValueBetween(response, "itemprop=\"image\" content=\"", "\"");
					url = StringUtils.getValueBetween(temp, null, "/get_image");
				}

				if (url == null)
					return null;
				url += String.format("/get_image?width=%1$d&uuid=%2$s", maxWidth, camInstance);
				// Without a password, the share token is sent as the public parameter.
				if (StringUtils.isEmpty(getPassword())) {
					url += (String.format("&public=%1$s", m_strCamInstance));
				}
				return url;
		}
		else {
			String response;
			String baseUrl = null, camId = m_strCamInstance;
			
			resetPathsIfNeeded();
			
			// Login runs only when no session is cached. The first post collects its cookie
			// through unnecessaryHeaders. A second login, using the access token, then adds the
			// website_2 session cookie.
			if (_headers == null) {
				String postData = String.format("email=%1$s&password=%2$s", getUsernameUrlEncoded(), getPasswordUrlEncoded());
				ArrayList<Header> unnecessaryHeaders = new ArrayList<Header>();
				response = WebCamUtils.postWebCamTextManual("https://home.nest.com/session", null, null, null, 15000, postData, unnecessaryHeaders);
				
				String nestCookie = WebCamUtils.getCookie(unnecessaryHeaders);
				// Either no cookie or an invalid-credentials body ends the call, but only the
				// invalid-credentials case is marked as 401.
				if (nestCookie == null || StringUtils.contains(response, "invalid user credentials")) {
					if (StringUtils.contains(response, "invalid user credentials"))
						WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
					return null;
				}
				
				String accessToken = StringUtils.getValueBetween(response, "\"access_token\":\"", "\"");
				
				ArrayList<Header> headers = new ArrayList<Header>();
				headers.add(new Header("Cookie", nestCookie));
				
				// _headers is set before the second login so that post carries the first cookie.
				// The same list is then cleared and refilled, so _headers ends up holding the
				// combined cookie and the Referer.
				_headers = headers;
				_lLastLoginMillis = System.currentTimeMillis();

				postData = String.format("access_token=%1$s", accessToken);
				response = WebCamUtils.postWebCamTextManual("https://home.nest.com/dropcam/api/login", null, null, _headers, 15000, postData, unnecessaryHeaders);
				nestCookie += "; website_2=" + StringUtils.getValueBetween(response, "\"session_token\":\"", "\"");
				nestCookie += "; _ga=GA1.2.911820644.1435707207; _gat=1";

				headers.clear();
				headers.add(new Header("Cookie", nestCookie));
				headers.add(new Header("Referer", "https://home.nest.com/"));
			}
					
			// A Ch.# shorter than 10 characters is a 1-based camera index, default 1. For example,
			// "3" selects the third camera entry.
			// A longer Ch.# is a camera uuid, matched against the list to find its host.
			if (_headers != null) {
				boolean byIndex = camId == null || camId.length() < 10;
				// In uuid mode the bound is Integer.MAX_VALUE, so the loop ends only by a break.
				// In index mode, Ch.# "3" gives countToGet 2, and the loop visits entries 0, 1 and
				// 2.
				int numCams = byIndex ? StringUtils.toint(m_strCamInstance, 1) : Integer.MAX_VALUE;
				int countToGet = numCams - 1;
				response = WebCamUtils.loadWebCamTextManual("https://home.nest.com/dropcam/api/cameras", null, null, _headers, 15000);
				Ptr<Integer> listIter = new Ptr<Integer>(0);
				String temp1;
					for (int cameraIteratorIndex = 0; cameraIteratorIndex <= countToGet; cameraIteratorIndex++) {
						// listIter moves past each talkback_stream_host marker, so each pass
						// reaches the next camera entry. A negative position means there are no
						// more entries.
						temp1 = StringUtils.getValueBetween(response, "\"talkback_stream_host\":\"", "\"", listIter);
						if (listIter.get() < 0 || (!byIndex && temp1 == null))
							break;
						// The uuid is searched from a copy of the position, so listIter stays at
						// the entry. The host is later searched again from that same position.
						Ptr<Integer> talkPos = new Ptr<Integer>(listIter.get()); 
						temp1 = StringUtils.getValueBetween(response, "\"uuid\":\"", "\"", talkPos);
						if (temp1 == null)
							break;
						if (cameraIteratorIndex == countToGet || (!byIndex && camId.equals(temp1))) {
							talkPos.set(listIter.get());
							String temp2 = StringUtils.getValueBetween(response, "\"nexus_api_nest_domain_host\":\"", "\"", talkPos);
							if (temp2 != null)
								baseUrl = "https://" + temp2;
							camId = temp1;
							break;
						}
					}
			}
			
			String temp = String.format("/get_image?width=%1$d&uuid=%2$s", maxWidth, camId);
			// When no entry matched, or the match had no host, baseUrl stays null and no URL is
			// returned.
			if (baseUrl == null)
				return null;
			url = baseUrl + temp;
		}
		return url;
	}
}
