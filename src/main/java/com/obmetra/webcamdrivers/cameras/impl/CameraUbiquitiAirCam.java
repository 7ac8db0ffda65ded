/*
 * Drives a camera that needs a cookie-based web login before its status page and snapshots can be
 * fetched. getHeaders logs in once and caches the cookie header list; getRtspUrl uses it to read
 * the media port and getBitmap uses it for snapshot requests. getBitmap picks a snapshot stream
 * from the requested width and steps down to lower stream numbers until one returns an image. Once
 * the RTSP port is found, it is stored in the shared host info so later calls skip the status
 * page.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.net.Uri;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CameraUbiquitiAirCam extends CameraStubRtsp {
	public static final String CAMERA_UBIQUITI_AIRCAM = "Ubiquiti AirCam";
	
	static final int CAPABILITIES = 4113;
	
	@SuppressWarnings("deprecation")
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("Ubiquiti", "Ubiquiti AirCam Mini", CAMERA_UBIQUITI_AIRCAM),
		};
	}
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCameraMake, String strCameraMakeModel) {
			super(strCameraMake, strCameraMakeModel, CAPABILITIES);
		}
		
		@Override
		public String getComment() {
			return "Select uLaw audio codec in camera settings.";
		}
		
		@Override
		public boolean isDvr() {
			return false;
		}

		@Override
		public int getPortOverrideCount() {
			return 1;
		}
		
		@Override
		public String getPortOverrideName(int iIdx) {
			return "RTSP";
		}
	}
	
	static final String URL_PATH_IMAGE = "/snapshot.cgi?chan=%1$d";
	
	/**
	 * -2 means not yet computed. getBitmap sets it to the channel field minus 1, so -1 means no
	 * channel was given.
	 */
	int _iCamInstance = -2;
	/**
	 * Snapshot stream index, -1 until the first snapshot request picks it.
	 */
	int _iTrySnapshotStream = -1;
	/**
	 * Cached login headers. Null means no login has succeeded yet or a snapshot has failed since,
	 * and it forces a new login on the next request.
	 */
	List<Header> m_headers;
	boolean _bSnapshotStreamFound = false;
	
	public CameraUbiquitiAirCam(CameraProviderInterface objProvider, String strIp, String strUsername, String strPassword) {
		super(objProvider, strIp, strUsername, strPassword);
	}
	
	/**
	 * Returns an empty list when both username and password are empty, and null when login fails.
	 * Redirects are turned off only for the login exchange and are restored in the finally block
	 * even if a request throws.
	 */
	public List<Header> getHeaders() {
		if(m_headers == null) {
			if(!StringUtils.isEmpty(getUsername()) || !StringUtils.isEmpty(getPassword())) {
				try {
					WebCamUtils.setAllowRedirect(false);
					String strUrlLogin = m_strUrlRoot + "/login.cgi";
					String strCookie = WebCamUtils.getCookieManual(strUrlLogin, null, null, null);
					if(strCookie != null) {
						List<Header> headers = new ArrayList<Header>();
						headers.add(new Header("Cookie", strCookie));
						HashMap<String, String> vars = new HashMap<String, String>();
						vars.put("uri", "/snapshot.cgi");
						vars.put("username", getUsername());
						vars.put("password", getPassword());
						vars.put("Submit", "Login");
						String strLogin = WebCamUtils.postWebCamTextManualMultipartFormData(strUrlLogin, null, null, vars, headers, 15000);
						// On rejected credentials the last response is rewritten as status 401 and
						// the headers stay null, so the next call logs in again.
						if(strLogin != null && strLogin.contains("Invalid credentials")) {
							WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
						} else if(WebCamUtils.getLastUrlResponse().getStatusCode() == 302) {
							m_headers = headers;
						} else if(StringUtils.contains(strLogin, "status\":\"ok")) {
							String strSession = StringUtils.getValueBetween(strCookie, "=", null);
							String strLoginInfo = WebCamUtils.postWebCamTextManual(
								strUrlLogin, 
								null, 
								null, 
								headers, 
								15000, 
								String.format("username=%1$s&password=%2$s&AIROS_SESSIONID=%3$s", Uri.encode(getUsername()), Uri.encode(getPassword()), strSession));
							if(strLoginInfo != null) {
								m_headers = headers;
							}
						}
					}
				} finally {
					WebCamUtils.setAllowRedirect(true);
				}
			} else {
				m_headers = new ArrayList<Header>();
			}
		}
		return m_headers;
	}
	
	@Override
	protected String getRtspUrl(int iWidth, int iHeight, boolean bForeground) {
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		// A port already stored for this URL root and class is reused without logging in.
		// Otherwise it is read from the status page, and a positive RTSP override replaces the
		// read value even when that read failed.
		int iPort = hostInfo._iMediaPort;
		if(iPort <= 0) {
			List<Header> headers = getHeaders();
			if(headers == null) {
				return null;
			}
			String strStatus = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/status.cgi", getUsername(), getPassword(), headers, 15000);
			iPort = StringUtils.toint(StringUtils.getValueBetween(strStatus, "\"port\" : ", ","), -1);
			int iPortOverride = StringUtils.toint(getPortOverrides().get("RTSP"), -1);
			if(iPortOverride > 0) {
				iPort = iPortOverride;
			}
			if(iPort < 0) {
				return null;
			}
			hostInfo._iMediaPort = iPort;
		}
		// The channel comes from _iCamInstance as set by getBitmap: a channel field of 2 gives 1
		// and the path /live/ch01_0.
		return convertHttpUrlToRtsp(
			WebCamUtils.changeToOptionalRtspTcpUdpAndPort(m_strUrlRoot + String.format("/live/ch0%1$d_0", _iCamInstance), iPort), 
			getUsername(), getPassword(), 
			true, false);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground) {
		// Computed once; an empty or non-numeric channel field defaults to 0 and so yields -1.
		if(_iCamInstance < -1) {
			_iCamInstance = StringUtils.toint(m_strCamInstance, 0) - 1;
		}
		// Only foreground views with a channel of 0 or more use the RTSP base path; everything
		// else takes snapshots.
		if(bForeground && _iCamInstance >= 0) {
			return super.getBitmap(iWidth, iHeight, bForeground);
		}
		List<Header> headers = getHeaders();
		if(headers == null) {
			return null;
		}
		if(_iTrySnapshotStream < 0) {
			// Wider requests start at a lower stream number: width 800 gives 0, 480 gives 1, and
			// 320 gives 2.
			_iTrySnapshotStream = iWidth > 640 ? 0 : iWidth > 320 ? 1 : 2;
		}
		String url = m_strUrlRoot + String.format(URL_PATH_IMAGE, _iTrySnapshotStream);
		Bitmap bitmap = WebCamUtils.loadWebCamBitmapManual(
			url, 
			getUsername(), 
			getPassword(), 
			getScaleState().getScaleDown(bForeground),
			null,
			headers,
			null
		);
		// Until a snapshot first succeeds, each failure steps the stream number down by one and
		// retries. A start of 2 therefore tries 2, 1 and 0 unless the thread is cancelled; after
		// the first success the stream stays fixed.
		if(!_bSnapshotStreamFound) {
			if(bitmap != null) {
				_bSnapshotStreamFound = true;
			} else if(_iTrySnapshotStream > 0 && !WebCamUtils.isThreadCancelled()) {
				_iTrySnapshotStream--;
				return getBitmap(iWidth, iHeight, bForeground);
			}
		}
		// Any failed snapshot drops the cached login, so the next call logs in again.
		if(bitmap == null) {
			m_headers = null;
		}
		return bitmap;
	}
	
	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		// True whenever the channel field is non-empty.
		return !StringUtils.isEmpty(m_strCamInstance);
	}
}
