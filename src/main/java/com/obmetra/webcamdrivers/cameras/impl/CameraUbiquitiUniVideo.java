/*
 * Logs in to the camera's web page for a session cookie and returns a snapshot URL that the
 * inherited MJPEG code loads. getHeaders is the single login point, and getJpegUrl calls it before
 * every URL. Once the last login is more than five minutes old, getHeaders calls resetPaths, which
 * clears the cached headers and host state so a fresh login follows.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

//for cameras accessed through the UniFi Video/UVC web login
public class CameraUbiquitiUniVideo extends CameraStubMjpeg {
	final static int CAPABILITIES = 1;
	final static String URL_PATH_IMAGE = EncodingUtils.decodeVar("_.-*7C6aCnGDBYADMdXyxCTyAJXg==");
	public final static String CAMERA_UBIQUITI_UNIFI = "Ubiquiti UniFi Video/UVC";

	public CameraUbiquitiUniVideo(CameraProviderInterface factory, 
			String urlRoot, String username, String password) {
		super(factory, urlRoot, username, password);
	}

	@Override
	void resetPaths(boolean bJpeg, boolean bMjpeg) {
		// Clears the HostInfo entry, the ffmpeg audio paths and the cookie headers before the
		// parent reset, so the next getHeaders call logs in from scratch.
		HostInfo.close(m_strUrlRoot);
		resetAudioPathsFfmpeg();
		_headers = null;
		
		super.resetPaths(bJpeg, bMjpeg);
	}
	
	long m_lLastLoginMillis;
	void resetPathsIfNeeded() {
		//force a fresh login once the last one is older than 5 minutes
		if (_headers != null) {
			// 5 * 60 * 1000 = 300000 ms; no reset happens while no login is cached.
			if (System.currentTimeMillis() - m_lLastLoginMillis > 5 * 60 * 1000)//5 mins
				resetPaths(true, true);
		}
	}
	
    public List<Header> getHeaders() {
    	resetPathsIfNeeded();
    	if (_headers == null) {
    		if (StringUtils.isEmpty(getUsername()) && StringUtils.isEmpty(getPassword())) {
    			_headers = new ArrayList<Header>();
    			m_lLastLoginMillis = System.currentTimeMillis();
    		} else {
	    		try {
					// Redirects are turned off so that a 302 reply to the login post can be seen;
					// the finally block turns them back on even if a request throws.
					WebCamUtils.setAllowRedirect(false);
	
					String loginUrl = m_strUrlRoot + "/login.cgi";
					// A first request to the login page supplies the cookie that the form post
					// then carries.
					String sCookie = WebCamUtils.getCookieManual(loginUrl, null, null, null);
					if (sCookie != null) {
						List<Header> headerAdd = new ArrayList<Header>();
						headerAdd.add(new Header("Cookie", sCookie));
						
						HashMap<String, String> postParams = new HashMap<String, String>();;
						String sCmd1 = "/snapshot.cgi";
						postParams.put("uri", sCmd1);
						postParams.put("username", getUsername());
						postParams.put("password", getPassword());
						postParams.put("Submit", "Login");
	    				String loginStatus = WebCamUtils.postWebCamTextManualMultipartFormData(loginUrl, null, null, postParams, headerAdd, 15000);
	    				
	    				// A reply containing either failure text is recorded as HTTP 401, and
	    				// nothing is cached.
	    				if (!StringUtils.isEmpty(loginStatus) && (StringUtils.contains(loginStatus, "Invalid credentials") || StringUtils.contains(loginStatus, "failed")))
	    				WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
	    				else if (WebCamUtils.getLastUrlResponse().getStatusCode() == 302) {
	    					// A 302 reply to the form post counts as a successful login.
	    					_headers = headerAdd;
	    					m_lLastLoginMillis = System.currentTimeMillis();
	    				} else if (StringUtils.contains(loginStatus, "status\":\"ok")) {
	    					//second login step with the session id from the cookie
	    					String sessionId = StringUtils.getValueBetween(sCookie, "=", null);
							// The session id is everything after the first "=" in the cookie; for
							// example "ID=abc" gives "abc".
							loginStatus = WebCamUtils.postWebCamTextManual(loginUrl, null, null, headerAdd, 15000, 
									String.format("username=%1$s&password=%2$s&AIROS_SESSIONID=%3$s", getUsernameUrlEncoded(), getPasswordUrlEncoded(), sessionId));
	    					if (loginStatus != null) {
		    					_headers = headerAdd;
		    					m_lLastLoginMillis = System.currentTimeMillis();
	    					}
	    				}
					}
	    		} finally {
	    			WebCamUtils.setAllowRedirect(true);//restore default redirect handling
	    		}
    		}
    	}
		return _headers;
    }
	
	@Override
    public String getJpegUrl(int reqWidth, int reqHeight, boolean bForeground) {
		// Null headers mean the login failed, so no URL is returned.
		if (getHeaders() == null)
			return null;
		
    	return m_strUrlRoot + URL_PATH_IMAGE;
	}
	
    public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String make, String model) {
			super(make, model, CAPABILITIES);
		}
    }
}
