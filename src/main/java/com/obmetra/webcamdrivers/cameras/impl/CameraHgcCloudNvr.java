/*
 * Logs into an NVR web interface, caches the session, and serves frames from RTSP or from
 * snapshots. Login gets a cookie from main.php, posts the credentials to login.php, then scrapes
 * the RTSP port from live.php. The cookie headers, login time and port are stored on the shared
 * HostInfo. getBitmap calls doLogin first, then uses the RTSP base class in the foreground, or a
 * two-step snapshot fetch in the background or when JPEG is forced. Sessions are dropped after
 * five minutes or after any failed frame. The PTZ and zoom calls do not log in and only reuse
 * whatever headers are cached.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.net.Uri;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.PanDirection;
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;

import java.util.ArrayList;
import java.util.List;

public class CameraHgcCloudNvr extends CameraStubRtsp {
    public final static String CAMERA_HGC_CLOUD_NVR = "HGC Cloud NVR";
    final static int CAPABILITIES =	4383;
    final static String URL_PATH_IMAGE = "/cctv/snapshot.php?channel=%1$s";
    /**
     * The RTSP path is built from the URL root without _strPathPrefix, and the channel comes from
     * getCamInstance().
     */
    final static String URL_PATH_RTSP = "/channel/%1$s?tcp";
    
    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String cameraMake, String cameraModel) {
            super(cameraMake, cameraModel, CAPABILITIES);
        }
        
        @Override
        public int getPortOverrideCount() {
        	// This single override, named "RTSP", is read in doLogin and takes priority over the
        	// port scraped from the page.
        	return 1;
        }      
        @Override
        public String getPortOverrideName(int index) {
        	return "RTSP";
        }
    }	
    
    public CameraHgcCloudNvr(CameraProviderInterface camera_provider,
    		String strUrlRoot, String strUsername, String strPassword) {
    	super(camera_provider, strUrlRoot, strUsername, strPassword);
    }
    
    @Override
    public void setBitOptions(long bitOptions) {
    	super.setBitOptions(bitOptions);
    	// PREFER_QUALITY_OVER_SPEED forces single JPEG snapshots instead of RTSP.
    	_bForceJpeg = isOptionSet(PerCameraBitOptions.PREFER_QUALITY_OVER_SPEED);
    }
    
    /**
     * Besides setBitOptions, getBitmap also sets this to true when RTSP never connected, and it
     * stays on until setBitOptions runs again.
     */
    boolean _bForceJpeg;
    /**
     * Every web request is prefixed with this path, but the RTSP URL is not.
     */
    String _strPathPrefix = "/NVR_HGC";
    
    void resetPaths() {
    	// Closing by URL root drops the session for all instances on that host, not just this one.
    	HostInfo.close(m_strUrlRoot);
    }
    
    // Drops the cached session after 5 minutes so that a fresh login happens.
    void resetPathsIfNeeded() {
    	HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
    	synchronized(hostInfo) {
    		// Only a live session is aged; _miscTime is set at login, so a login at time t is
    		// reset by any call after t plus 300000 ms.
    		if (hostInfo._headers != null)
    			if (System.currentTimeMillis() - hostInfo._miscTime > 300000)
    				resetPaths();    			
    	}
    }

    protected boolean doLogin() {
        // The expiry check runs first so that an expired session cannot pass the fast path below.
        resetPathsIfNeeded();
    	HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
    	// This unlocked check is repeated inside the lock, so concurrent callers log in only once.
    	if (hostInfo._headers != null && hostInfo._iMediaPort > 0)
    		return true;
    	String strData;
    	synchronized(hostInfo) {
    		if (hostInfo._headers != null && hostInfo._iMediaPort > 0)
    			return true;
        	try {
        		// Redirects are off for all the login requests and are turned back on in the
        		// finally block, even on the early returns.
        		WebCamUtils.setAllowRedirect(false);
        		
        		String urlStr = m_strUrlRoot + _strPathPrefix + "/main.php";
    			String str = WebCamUtils.getCookieManual(urlStr, null, null, null);
    			if (str == null)
    				return false;
    			List<Header> headers = new ArrayList<Header>();
    			headers.add(new Header("Cookie", str));
        		urlStr = m_strUrlRoot + _strPathPrefix + "/login.php";
        		strData = String.format("saction=login&loginname=%1$s&password=%2$s", Uri.encode(getUsername()), Uri.encode(getPassword()));
        		String response2 = WebCamUtils.postWebCamTextManual(urlStr, null, null, headers, 15000, strData, null);
        		// Success is recognised only by "top.location=" in the reply; a reply that
        		// mentions "login" instead is recorded as a 401 in the last URL response.
        		if (!StringUtils.contains(response2, "top.location="))	{
        			if (StringUtils.contains(response2, "login")) {
                		WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
        			}
        			return false;
        		}

        		// The headers are cached before the port is looked up; if the lookup fails,
        		// _iMediaPort is still not positive, so the next doLogin logs in again.
        		hostInfo._headers = headers;
        		hostInfo._miscTime = System.currentTimeMillis();

    			String findstr = "\"rtsp-http-port\", ";
    			urlStr = m_strUrlRoot + _strPathPrefix + "/cctv/live.php";
    			String data_live = WebCamUtils.loadWebCamTextManual(urlStr, null, null, headers, 15000, null);
    			// The port is the text between the search string and ")", so a page containing
    			// ("rtsp-http-port", 554) gives 554.
    			String data_port = StringUtils.getValueBetween(data_live, findstr, ")");
    			int iPort = StringUtils.toint(data_port, -1);
                String portStr = getPortOverrides().get("RTSP");
                // toint falls back to the scraped value when no RTSP override is set or it does
                // not parse.
                iPort = StringUtils.toint(portStr, iPort);
    			if (iPort < 0)
    				return false;
    			hostInfo._iMediaPort = iPort;
        		
				return true;
			} finally {
				WebCamUtils.setAllowRedirect(true);
			}
    	}    	
	}

    @Override
	protected String getRtspUrl(int iWidth, int iHeight, boolean bForeground) {
    	String urlStr = m_strUrlRoot + String.format(URL_PATH_RTSP, getCamInstance());
    	HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
    	// This inserts the media port found during login into the RTSP URL.
    	urlStr = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(urlStr, hostInfo._iMediaPort);
		return convertHttpUrlToRtsp(urlStr, getUsername(), getPassword(), true, false);
	}
        
    @Override
    public Bitmap getBitmap(int iMaxWidth, int iMaxHeight, boolean bForeground) {
		if (!doLogin())
			return null;
    	Bitmap ret;
		// Background requests, and any request with JPEG forced, use the snapshot path.
		if (!bForeground || _bForceJpeg) {
	    	String urlStr = m_strUrlRoot + _strPathPrefix + String.format(URL_PATH_IMAGE, getCamInstance());
	    	HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
	    	String data = WebCamUtils.loadWebCamTextManual(urlStr, null, null, hostInfo._headers, 15000, null);
	    	// The snapshot page does not return the image itself, only a file path inside
	    	// jsGetFile("..."), which is then fetched through replyimage.php.
	    	String url2 = StringUtils.getValueBetween(data, "jsGetFile(\"", "\"");
	    	if (url2 == null)
	    		return null;
	    	int iScaleDown = getScaleState().getScaleDown(bForeground);
	    	urlStr = m_strUrlRoot + _strPathPrefix + "/cctv/replyimage.php?path=" + url2;
	    	Bitmap bitmap = WebCamUtils.loadWebCamBitmapManual(urlStr, null, null, iScaleDown, null, hostInfo._headers);
	    	ret = bitmap;
		}
		else {
			// This records whether the stream had connected before this call, so that the fallback
			// below only happens when RTSP has never worked.
			boolean bStarted = wasConnected();
			ret = super.getBitmap(iMaxWidth, iMaxHeight, bForeground);
			if (ret == null && !Thread.currentThread().isInterrupted()) {
				if (!bStarted) {
					// RTSP never worked, fall back to snapshots.
					_bForceJpeg = true;
					// The recursion happens at most once, because _bForceJpeg is now true and
					// sends the call to the snapshot branch.
					return getBitmap(iMaxWidth, iMaxHeight, bForeground);
				}
			}
		}
		// Any failure that is not caused by an interrupt logs out, so the next call does a fresh
		// login.
		if (ret == null && !Thread.currentThread().isInterrupted())
			logout();
		return ret;
	}

    @Override
    public void logout() {
    	resetPaths();
    	super.logout();
    }
    
    @Override
    public boolean gotoHomePosition() {
    	HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		String urlStr = m_strUrlRoot + _strPathPrefix + String.format("/cctv/camcontrol.php?cmd=preset_home&cam_ip=%1$s", getCamInstance());
		// No login is made here; the request uses whatever headers are on the host entry.
		return WebCamUtils.loadWebCamTextManual(urlStr, getUsername(), getPassword(), hostInfo._headers, 15000) != null;
    }
    
	@Override
	public boolean gotoPreset(int position_no) {
    	HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		// Preset 2 for instance "1" gives "...cmd=preset_go&preset_pos=2&cam_ip=1".
		String urlStr = m_strUrlRoot + _strPathPrefix + String.format("/cctv/camcontrol.php?cmd=preset_go&preset_pos=%1$d&cam_ip=%2$s", position_no, getCamInstance());
		return WebCamUtils.loadWebCamTextManual(urlStr, getUsername(), getPassword(), hostInfo._headers, 15000) != null;
	}
	
	@Override
	public boolean panKeyDown(PanDirection pan_dir) {
		String url = null;
		switch (pan_dir) {
		case Up:
			url = m_strUrlRoot + _strPathPrefix + "/cctv/camcontrol.php?cmd=up&cam_ip=%1$s";
			break;
		case Down:
			url = m_strUrlRoot + _strPathPrefix + "/cctv/camcontrol.php?cmd=down&cam_ip=%1$s";
			break;
		case Left:
			url = m_strUrlRoot + _strPathPrefix + "/cctv/camcontrol.php?cmd=left&cam_ip=%1$s";
			break;
		case Right:
			url = m_strUrlRoot + _strPathPrefix + "/cctv/camcontrol.php?cmd=right&cam_ip=%1$s";
			break;
		default:
			break;
		}
		boolean ret = false;
		if (url != null) {
	    	HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
			String response = WebCamUtils.loadWebCamTextManual(String.format(url, getCamInstance()),
	    		        getUsername(), getPassword(), hostInfo._headers, 15000);
			ret = (response != null);
		}
		return ret;
	}

    @Override
	public boolean zoomKeyDown(CameraInterface.ZOOM zoom_dir) {
    	String url = null;
		switch (zoom_dir) {
		case IN:
			// IN sends zoom_t and OUT sends zoom_w; any other value sends nothing and returns
			// false.
			url = m_strUrlRoot + _strPathPrefix + "/cctv/camcontrol.php?cmd=zoom_t&cam_ip=%1$s";
			break;
		case OUT:
			url = m_strUrlRoot + _strPathPrefix + "/cctv/camcontrol.php?cmd=zoom_w&cam_ip=%1$s";
			break;
		default:
			break;
    	}
    	boolean ret = false;
    	if (url != null) {
	    	HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
    		String response = WebCamUtils.loadWebCamTextManual(String.format(url, getCamInstance()),
    		        getUsername(), getPassword(), hostInfo._headers, 15000);
    		ret = (response != null);
    	}
    	return ret;
    }
}
