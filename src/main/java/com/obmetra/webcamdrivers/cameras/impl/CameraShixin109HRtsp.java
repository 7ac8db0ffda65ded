/*
 * Drives Shixin-style cameras over HTTP for snapshots, presets, pan/tilt, zoom, focus, patrol and
 * a relay, and over RTSP for foreground video. The first frame request resolves the real URL root
 * through an HTTP 302 redirect lookup and caches it in _strRealUrlRoot. setup() then builds the
 * zoom and stop URLs once, with URL-encoded credentials. Control methods build on that cached
 * root, so they rely on a frame having been fetched first. Most commands count any non-null reply
 * as success, while zoom and relay need a reply that starts with "OK".
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraShixin109HRtsp extends CameraStubRtsp {
	public static final String CAMERA_SHIXIN_IP129H = "Shixin IP-129H";
	public static final String CAMERA_EASYN_H7_SERIES = "EasyN H7 Series";
	public static final String CAMERA_SMARTINDUSTRY_DOZ27_RTSP = "SmartIndustry DOZ27 RTSP";
	
	/**
	 * Format arguments are the encoded username, the encoded password and the zero-based stream
	 * index.
	 */
	static final String URL_PATH_IMAGE = "/snapshot.jpg?user=%1$s&pwd=%2$s&strm=%3$d";
	/**
	 * The zero-based stream index is appended. For example, a Ch.# of "2" gives /0/video1.
	 */
	static final String URL_PATH_RTSP = "/0/video%1$d";
	
	/**
	 * Array order sets each button's index: 0 patrol, 1 stop, 2 focus decrease, 3 focus increase.
	 * getExtraButtonLabel looks labels up by that index.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[]{
		ExtraButtons.EXTRA_LABEL.PATROL,
		ExtraButtons.EXTRA_LABEL.STOP,
		ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
		ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
		};
	
	static final int CAPABILITIES = 37661;

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String company, String model) {
			super(company, model, CAPABILITIES);
		}
		
		@Override
		public String getComment() {
			return "Need firmware v1.0.5.3 for pan/tilt and zoom. Enter stream number in Ch.# field."
					+ " RTSP may not work on older firmware.";
		}
		
		@Override
		public boolean isDvr() {
			return false;
		}
	}

	public CameraShixin109HRtsp(CameraProviderInterface provider, String urlRoot,
			String username, String password) {
		super(provider, urlRoot, username, password);
	}
	
	/**
	 * Holds the root after any redirect. It stays null until a frame call resolves it, and the
	 * lookup is retried on each frame while it is still null.
	 */
	String _strRealUrlRoot;
	/**
	 * When false, zoomKeyDown ends a zoom by sending the opposite zoom instead of stop. The
	 * subclass clears it for some models.
	 */
	boolean _bZoomStopWorks = true;

	/**
	 * Built once by setup() from _strRealUrlRoot and null until then.
	 */
	String _strZoomIn;
	String _strZoomOut;
	String _strStop;
	
	void setup() {		
		// _strZoomIn doubles as the built-once flag. All three URLs are set together and keep the
		// credentials present at that first call.
		if (_strZoomIn == null) {
			_strZoomIn = _strRealUrlRoot + String.format("/ptzctrl?username=%1$s&userpwd=%2$s&act=zoomin&para=1",
	                getUsernameUrlEncoded(), getPasswordUrlEncoded());
			_strZoomOut = _strRealUrlRoot + String.format("/ptzctrl?username=%1$s&userpwd=%2$s&act=zoomout&para=1",
	                getUsernameUrlEncoded(), getPasswordUrlEncoded());
			_strStop = _strRealUrlRoot + String.format("/ptzctrl?username=%1$s&userpwd=%2$s&act=stop",
	                getUsernameUrlEncoded(), getPasswordUrlEncoded());		
		}
	}
	
	public Bitmap getBitmapBackground(int iWidth, int iHeight, boolean bForeground ) {
		// Resolved lazily, so once the lookup succeeds it is not repeated for this instance.
		if (_strRealUrlRoot == null) {
			_strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
		}

    	// A failed lookup leaves the root null and no frame is returned; the next call tries
    	// again.
    	if (_strRealUrlRoot == null) {
    		return null;
    	}

		setup();

        // Ch.# is one-based for the user, but the camera's stream index is zero-based. With 1 as
        // the fallback value, an unset field gives stream 0.
        int i = StringUtils.toint(m_strCamInstance, 1) - 1;
        String url = (_strRealUrlRoot + String.format(URL_PATH_IMAGE, getUsernameUrlEncoded(), getPasswordUrlEncoded(), i));
		
		// The caller's iHeight is ignored, and the scale state decides instead.
		iHeight = getScaleState().getScaleDown(bForeground);
		Bitmap bitmap = WebCamUtils.loadWebCamBitmapManual(url, getUsername(), getPassword(), iHeight);
		
		return bitmap;		
	}
	
	@Override
	protected String getRtspUrl(int iWidth, int iHeight, boolean bForeground) {
		String url;
		
		// The IP-129H uses /0/avN with a fallback Ch.# of 2, so an empty field gives /0/av1. Other
		// models use /0/videoN, which falls back to stream 0.
		if (CAMERA_SHIXIN_IP129H.equals(getProvider().getCameraMakeModel())) {
			int i = StringUtils.toint(m_strCamInstance, 2) - 1;
			url = _strRealUrlRoot + String.format("/0/av%1$d", i);
		} else {
			int i = StringUtils.toint(m_strCamInstance, 1) - 1;
			url = _strRealUrlRoot + String.format(URL_PATH_RTSP, i);
		}

		url = convertHttpUrlToRtsp(url, getUsername(), getPassword(), false, true);
		return url;
	}
	
	@Override
	public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground) {
		if (_strRealUrlRoot == null) {
			_strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
		}

    	if (_strRealUrlRoot == null) {
    		return null;
    	}
		
		setup();
		
		Bitmap bitmap;
		
		// Foreground frames use the parent's RTSP path when the native library is loaded. All
		// other frames fall back to HTTP snapshots.
		if (bForeground && isNativeLoaded()) {
			bitmap = super.getBitmap(iWidth, iHeight, bForeground);
		} else {
			bitmap = getBitmapBackground(iWidth, iHeight, bForeground);
		}

		
		return bitmap;
	}

	@Override
	public boolean gotoPreset(int id) {
		// The preset id is joined in before formatting, so String.format fills only the two
		// credential placeholders. For example, id 5 ends the URL with act=callpsp&para=5.
		String urlPattern = _strRealUrlRoot + "/ptzctrl?username=%1$s&userpwd=%2$s&act=callpsp&para=" + id;
		String url = String.format(urlPattern, getUsernameUrlEncoded(), getPasswordUrlEncoded());
		
		int timeout = 15000;
		String resp = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), timeout);
		
		return resp != null;
	}

	@Override
	public boolean setPreset(int id) {
		// Same request shape as gotoPreset, but with act=setpsp; any reply counts as success.
		String urlPattern = _strRealUrlRoot + "/ptzctrl?username=%1$s&userpwd=%2$s&act=setpsp&para=" + id;
		String url = String.format(urlPattern, getUsernameUrlEncoded(), getPasswordUrlEncoded());
		
		int timeout = 15000;
		String resp = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), timeout);
		
		return resp != null;
	}
	
	@Override
	public boolean panKeyDown(PanDirection eDirection) {
		boolean ok = true;
		
		String urlPattern = null;
		
		// Other directions leave urlPattern null and return false without a request.
		switch (eDirection) {
		case Left:
			urlPattern = _strRealUrlRoot + "/ptzctrl?username=%1$s&userpwd=%2$s&act=left&para=1"; // move left
			break;
		case Right:
			urlPattern = _strRealUrlRoot + "/ptzctrl?username=%1$s&userpwd=%2$s&act=right&para=1"; // move right
			break;
		case Up:
			urlPattern = _strRealUrlRoot + "/ptzctrl?username=%1$s&userpwd=%2$s&act=up&para=1"; // move up
			break;
		case Down:
			urlPattern = _strRealUrlRoot + "/ptzctrl?username=%1$s&userpwd=%2$s&act=down&para=1"; // move down
			break;
		default:
			break;
		}
		
		if (urlPattern != null) {
			String url = String.format(urlPattern, getUsernameUrlEncoded(), getPasswordUrlEncoded());
			
			int timeout = 15000;
			String resp = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), timeout);
			ok = resp != null;
		} else {
			ok = false;
		}
			
		return ok;
	}

	@Override
	public boolean panKeyUp(PanDirection direction) {
		// Sends the stop URL built in setup(). The direction is not used because one stop halts
		// every move.
		int timeout = 15000;
		String resp = WebCamUtils.loadWebCamTextManual(_strStop, getUsername(), getPassword(), timeout);
		
		return resp != null;
	}
	
	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM eDirection) {
		boolean ok = true;
		
		String fstr=null;
		String fstr2=null;
		
		// Picks the start URL and the URL that ends the move: stop when stop works, otherwise the
		// opposite zoom. For example, IN on an IP-109H sends zoomin and then zoomout.
		switch (eDirection) {
		case IN:
			fstr = _strZoomIn;
			if (_bZoomStopWorks) {
				fstr2 = _strStop;
			} else {
				fstr2 = _strZoomOut;
			}
			break;
		case OUT:
			fstr = _strZoomOut;
			if (_bZoomStopWorks) {
				fstr2 = _strStop;
			} else {
				fstr2 = _strZoomIn;
			}
			break;
		default:
			break;
		}
		
		if (fstr != null) {
			int timeout = 15000;
			String resp = WebCamUtils.loadWebCamTextManual(fstr, getUsername(), getPassword(), timeout);

			// Start and end are both sent within this one key-down call. The second request goes
			// out only if the first reply starts with OK, so success means both replies did.
			ok = resp != null && resp.startsWith("OK"); 

			if (ok) {
				resp = WebCamUtils.loadWebCamTextManual(fstr2, getUsername(), getPassword(), timeout);
				ok = resp != null && resp.startsWith("OK");
			}
		} else {
			ok = false;
		}
			
		return ok;
	}

	@Override
	public boolean setRelay(int id, boolean bOn) {
		boolean ok = true;
		
		// Only switching on sends a request, and it always targets channel 0 whatever id is.
		// Switching off returns true with no request.
		if (bOn) {
			String pattern = "/ao?username=%1$s&userpwd=%2$s&chn=0";
			String url = _strRealUrlRoot + String.format(pattern, getUsernameUrlEncoded(), getPasswordUrlEncoded());
			
			int timeout = 15000;
			
			String resp = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), timeout);
			ok = resp != null && resp.startsWith("OK");
		}
		
		return ok;
	}
	
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int index) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, index);
	}
	
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extraLabel) {
		boolean ok = true;
		
		String urlPattern = null;
		
		// PATROL and STOP act in a single request. The focus buttons start a motion that
		// extraButtonKeyUp later stops.
		switch (extraLabel) {
		case PATROL:
			urlPattern = _strRealUrlRoot + "/ptzctrl?username=%1$s&userpwd=%2$s&act=auto";
			break;
		case STOP:
			urlPattern = _strRealUrlRoot + "/ptzctrl?username=%1$s&userpwd=%2$s&act=stop";
			break;
		case FOCUS_DECR:
			urlPattern = _strRealUrlRoot + "/ptzctrl?username=%1$s&userpwd=%2$s&act=focusout&para=1";
			break;
		case FOCUS_INCR:
			urlPattern = _strRealUrlRoot + "/ptzctrl?username=%1$s&userpwd=%2$s&act=focuson&para=1";
			break;
		default:
			break;
		}
		
		if (urlPattern != null) {
			String url = String.format(urlPattern, getUsernameUrlEncoded(), getPasswordUrlEncoded());
			
			int timeout = 15000;
			String resp = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), timeout);
			ok = resp != null;
		} else {
			ok = false;
		}
			
		return ok;
	}

	@Override
	public boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL extraLabel) {
		String url = null;
		
		// Only the focus buttons send a stop on release. For PATROL and STOP this returns false
		// without a request.
		switch (extraLabel) {
		case FOCUS_DECR:
		case FOCUS_INCR:
			// already formatted with the encoded credentials in setup()
			url = _strStop;
			break;
		default:
			break;
		}
		
		boolean ok;
		if (url != null) {
			int timeout = 15000;
			String resp = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), timeout);
			ok = resp != null;
		} else {
			ok = false;
		}
		
		return ok;
	}
	
	@Override
    public boolean isBackgroundForegroundBitmapMethodsDifferent() {
    	return true;
    }
    
    @Override
    public boolean needsPossibleDeinterlace() {
    	return true;
    }
}
