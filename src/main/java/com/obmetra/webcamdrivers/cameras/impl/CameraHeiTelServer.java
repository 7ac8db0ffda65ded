/*
 * Drives a camera behind a web server that needs a form login. It posts the credentials to
 * /dologin and keeps the returned cookie in the HostInfo entry for this URL root and class, so
 * every instance for that host shares it. Snapshot, preset and pan requests all get that cookie
 * through getHeaders. getBitmap holds the host's synchronized access and the HostInfo lock around
 * the fetch. Pan commands come in pairs: key down sends state=on and key up sends the matching
 * state=off.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class CameraHeiTelServer extends CameraInterface.Stub {
	public final static String CAMERA_MAKE_MODEL = "HeiTel Server";
	final static int CAPABILITIES = 29;
	
	/**
	 * %1$s is filled with getCamInstance(), so instance "2" gives
	 * "/webclisession/image_req0?camera=2".
	 */
	final static String URL_PATH_IMAGE = "/webclisession/image_req0?camera=%1$s";
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String cameraMake, String cameraModel) {
			super(cameraMake, cameraModel, CAPABILITIES);
		}
	}
	
	public CameraHeiTelServer(CameraProviderInterface camera_provider,
			String strUrlRoot, String strUsername, String strPassword) {
		super(camera_provider, strUrlRoot, strUsername, strPassword);
	}
	
	List<Header> m_headers;
	// Logs in once per host and caches the session cookie header.
	List<Header> getHeaders() {
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		// Locking on the shared HostInfo means that when several threads call at once, only the
		// first logs in, and the rest return the cookie it cached.
		synchronized(hostInfo) {
			if (hostInfo._headers != null)
				return hostInfo._headers;
			// The credentials are URL-encoded because they are sent as a form body together with
			// the fixed submit=Login field.
			String post_data = "username=" + getUsernameUrlEncoded() + "&password=" + getPasswordUrlEncoded() + "&submit=Login";
			String str = WebCamUtils.getCookieManual(m_strUrlRoot + "/dologin", null, null, post_data);
			// A failed login caches nothing, so the next call tries to log in again.
			if (str == null)
				return null;
			// The cookie is stored on the shared host entry rather than on this instance, so other
			// instances with the same URL root reuse it.
			hostInfo._headers = new ArrayList<Header>();
			hostInfo._headers.add(new Header("Cookie", str));
			return hostInfo._headers;
		}
	}
	
	@Override
	public Bitmap getBitmap(int iMaxWidth, int iMaxHeight, boolean bForeground) {
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		// If synchronized access to the host cannot be started, no request is sent and no end call
		// is needed, because the try block has not been entered yet.
		if (hostInfo.startSynchronizedAccess() == null)
			return null;
		try {
			// getHeaders locks the same HostInfo again inside this block, which works because Java
			// monitors are reentrant.
			synchronized(hostInfo) {
				List<Header> headers = getHeaders();                               
				if (headers == null)
					return null;
				String urlStr = m_strUrlRoot + String.format(URL_PATH_IMAGE, getCamInstance());
				int iScaleDown = getScaleState().getScaleDown(bForeground);
				Bitmap ret = WebCamUtils.loadWebCamBitmapManual(urlStr, getUsername(), getPassword(), iScaleDown, null, headers, null);
				// A failed fetch closes the host entry only when the thread was not cancelled, so
				// a user cancel keeps the session while a real failure does not.
				if (ret == null && !WebCamUtils.isThreadCancelled())
					hostInfo.close();
				return ret;				
			}
		}
		finally {
			// The finally block pairs the end call with the successful start on every exit path,
			// including the early null returns.
			hostInfo.endSynchronizedAccessViaUrlRoot();
		}
	}
	
	@Override
	public void logout() {
		// This closes the entry shared by every instance with this URL root, not just this one.
		HostInfo.close(m_strUrlRoot);
		super.logout();
	}
	
	@Override
	public boolean gotoPreset(int position_no) {
		List<Header> headers = getHeaders();                               
		// Without a session cookie the preset command is not sent at all.
		if (headers == null)
			return false;
		// The preset number goes in presetno and state stays empty; position 3 gives
		// "...function=gotopresetno&state=&presetno=3".
		String urlStr = m_strUrlRoot + "/webclisession/ptz_req0?camera=" + getCamInstance() + "&function=gotopresetno&state=&presetno=" + String.valueOf(position_no);
		return WebCamUtils.loadWebCamTextManual(urlStr, getUsername(), getPassword(), getHeaders(), 15000) != null;
	}

    @Override
    public boolean panKeyDown(PanDirection pan_dir) {
        String url = null;
        switch (pan_dir) {
            case Up:
                url = m_strUrlRoot + "/webclisession/ptz_req0?camera=%1$s&function=up&state=on&presetno=-1";
                break;
            case Down:
                url = m_strUrlRoot + "/webclisession/ptz_req0?camera=%1$s&function=down&state=on&presetno=-1";
                break;
            case Left:
                url = m_strUrlRoot + "/webclisession/ptz_req0?camera=%1$s&function=left&state=on&presetno=-1";
                break;
            case Right:
                url = m_strUrlRoot + "/webclisession/ptz_req0?camera=%1$s&function=right&state=on&presetno=-1";
                break;
            // Any other direction leaves url null, so the method returns false and sends nothing.
            default:
                break;
        }
        boolean ret = false;
        if (url != null) {
            // downCmdStart and downCmdEnd bracket the request, and downCmdEnd receives whether a
            // response came back.
            downCmdStart();
            String response = WebCamUtils.loadWebCamTextManual(String.format(url, getCamInstance()),
                    getUsername(), getPassword(), getHeaders(), 15000);
            ret = (response != null);
            downCmdEnd(ret);
        }
        return ret;
    }

	@Override
	public boolean panKeyUp(PanDirection pan_dir) {
		String url = null;
		switch (pan_dir) {
		case Up:
			url = m_strUrlRoot + "/webclisession/ptz_req0?camera=%1$s&function=up&state=off&presetno=-1";
			break;
		case Down:
			url = m_strUrlRoot + "/webclisession/ptz_req0?camera=%1$s&function=down&state=off&presetno=-1";
			break;
		case Left:
			url = m_strUrlRoot + "/webclisession/ptz_req0?camera=%1$s&function=left&state=off&presetno=-1";
			break;
		case Right:
			url = m_strUrlRoot + "/webclisession/ptz_req0?camera=%1$s&function=right&state=off&presetno=-1";
			break;
		default:
			break;
		}
		boolean ret = false;
		if (url != null) {
			// Unlike panKeyDown, only the start call is made here, before the state=off request is
			// sent.
			upCmdStart(200);
			String response = WebCamUtils.loadWebCamTextManual(String.format(url, getCamInstance()),
    		        getUsername(), getPassword(), getHeaders(), 15000);
			ret = (response != null);
		}
		return ret;
	}
}
