/*
 * Serves one camera either as a JPEG snapshot over HTTP or as a numbered RTSP stream, chosen from
 * the channel field. getBitmap turns the channel into a stream index once. It then passes
 * foreground requests that have an RTSP index to the inherited RTSP code, and fetches the snapshot
 * otherwise. getHeaders logs in and caches the cookie headers in m_headers, which getBitmap and
 * getRtspUrl share. A failed snapshot clears them, so the next call logs in again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.util.ArrayList;
import java.util.List;

//For Ubiquiti cameras running UniFi v3.2+ software
public class CameraUbiquitiUniFiMicro extends CameraStubRtsp {
	final static int CAPABILITIES = 4113;
	final static String URL_PATH_IMAGE = "/snap.jpeg?cb=1461230183";
	public final static String CAMERA_UBIQUITI_UNIFI_V32 = "Ubiquiti UniFi v3.2+";
	
	/**
	 * -2 means not yet computed; afterwards -1 selects the snapshot feed and 0 or more an RTSP
	 * stream index.
	 */
	int _iCamInstance = -2;
	
	public CameraUbiquitiUniFiMicro(CameraProviderInterface factory, 
			String urlRoot, String username, String password) {
		super(factory, urlRoot, username, password);
	}

    @Override
    public Bitmap getBitmap(int reqWidth, int reqHeight, boolean bForeground) {
    	if (_iCamInstance < -1) {
    		// Channel "3" gives 3 - 1 - 1 = 1, so the path is /s1; an empty channel defaults to 1
    		// and ends at -1, which means snapshots only.
    		_iCamInstance = StringUtils.toint(m_strCamInstance, 1) - 1;
			_iCamInstance--; //stream 1 is the HTTP feed, RTSP streams start at 2
    	}
    	// RTSP is used only for foreground requests, and only when an RTSP stream was
    	// chosen. Otherwise a JPEG snapshot is loaded.
    	if (bForeground && _iCamInstance >= 0)
    		return super.getBitmap(reqWidth, reqHeight, bForeground);

    	// Null means the login got no cookie, so no snapshot is requested.
    	List<Header> headers = getHeaders();
    	if (headers == null)
    		return null;

		String url = m_strUrlRoot + URL_PATH_IMAGE;
		
		int scaleDown = getScaleState().getScaleDown(bForeground);
		Bitmap bm = WebCamUtils.loadWebCamBitmapManual(
				url, getUsername(), getPassword(), scaleDown, null, headers, null);
		//force a new login on the next request if the image could not be loaded
    	if (bm == null)
    		m_headers = null;
		return bm;
    }
    
    @Override
    public boolean isBackgroundForegroundBitmapMethodsDifferent() {
    	// True for any non-empty channel, including "1", which still loads snapshots for every
    	// request.
    	return !StringUtils.isEmpty(m_strCamInstance);
    }
    
    List<Header> m_headers;
    /**
     * With no username and no password an empty list is cached and no login is made. Otherwise the
     * cookie from the JSON login is cached as a single Cookie header. With no cookie, null is
     * returned and nothing is cached, so the next call logs in again.
     */
    public List<Header> getHeaders() {
    	if (m_headers == null) {
    		if (StringUtils.isEmpty(getUsername()) && StringUtils.isEmpty(getPassword()))
    			m_headers = new ArrayList<Header>();
    		else {
				String loginUrl = m_strUrlRoot + "/api/1.1/login";

				//login is a JSON POST
				String logindata = String.format("{\"username\":\"%1$s\",\"password\":\"%2$s\"}", escapeJson(getUsername()), escapeJson(getPassword()));
						
				ArrayList<Header> headerAdd1 = new ArrayList<Header>();
				headerAdd1.add(new Header("Content-Type", "application/json"));
				List<Header> headersResponse = new ArrayList<Header>();
				WebCamUtils.postWebCamTextManual(loginUrl, null, null, headerAdd1, 15000, logindata, headersResponse);
				String cookie = WebCamUtils.getCookie(headersResponse);
				if (!StringUtils.isEmpty(cookie)) {
					List<Header> headerAdd = new ArrayList<Header>();
					headerAdd.add(new Header("Cookie", cookie));
					m_headers = headerAdd;
				}
    		}
    	}
    	return m_headers;
    }
    
    //escape characters that would break the JSON login body
    static String escapeJson(String s) {
    	if (s == null)
    		return null;
    	// Backslashes are escaped first, or the backslash added before each quote would be
    	// doubled; for example a"b\ becomes a\"b\\.
    	return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
    
	@Override
    protected String getRtspUrl(int reqWidth, int reqHeight, boolean bForeground) {
		// Once a port is stored in the HostInfo entry for this root and class, the settings
		// request and the port override are skipped.
		HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		int rtspPort = hi._iMediaPort;
		if (rtspPort <= 0) {
			List<Header> headers = getHeaders();
			if (headers == null)
				return null;
			
			String settingsUrl =  m_strUrlRoot + "/api/1.1/settings";
			String settings = WebCamUtils.loadWebCamTextManual(settingsUrl, null, null, headers, 15000);
			// A missing rtspPort field gives -1.
			rtspPort = StringUtils.toint(StringUtils.getValueBetween(settings, "\"rtspPort\":", "}"), -1);
			
    		//allow user override of default rtsp port
    		String sTmp = getPortOverrides().get("RTSP");
    		int port;
    		if ((port = StringUtils.toint(sTmp, -1)) > 0)
    			rtspPort = port;
    		
    		if (rtspPort < 0)
    			return null;

        	hi._iMediaPort = rtspPort;
		}
		

    	String sUrl = m_strUrlRoot;
		// Stream index 0 gives the path /s0, with the found port applied.
		String sUrlRtsp = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(
				sUrl + String.format("/s%1$d", _iCamInstance), rtspPort);
		
		String rtspUrl = convertHttpUrlToRtsp(sUrlRtsp, getUsername(), getPassword(), true, false);
		return rtspUrl;
	}

    public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String make, String model) {
			super(make, model, CAPABILITIES);
		}

		@Override
		public int getPortOverrideCount() {
			return 1;
		}

		@Override
		public String getPortOverrideName(int i) {
			return "RTSP";
		}
		
		@Override
		public String getComment() {
			return "Enter stream number in Ch.# field. Stream 1 is HTTP feed, 2+ are RTSP feeds.";
		}
		
		@Override
		public boolean isDvr() {
			return false;
		}
    }
    
    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		CameraProviderInterface.CompatibleMakeModel[] cmms = new CameraProviderInterface.CompatibleMakeModel[] {
			new CameraProviderInterface.CompatibleMakeModel("Ubiquiti", "Ubiquiti UniFi Micro", CAMERA_UBIQUITI_UNIFI_V32)
		};
		return cmms;
	}
}
