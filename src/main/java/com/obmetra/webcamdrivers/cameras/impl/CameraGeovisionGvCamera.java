/*
 * Drives cameras whose RTSP port is learned by logging in to the web interface. getRealRtspPort
 * probes the root page, performs a hashed login, reads the port from a stream settings page and
 * caches it in _iRealRtspPort. getRtspUrl and getSnapshot both call it first, so the first frame
 * pays for the login. getBitmap chooses between a snapshot and the superclass's RTSP reader, with
 * _iUseSnapshot remembering whether the first snapshot worked. CameraProviderDvr only sets
 * capabilities, while CameraProvider adds the RTSP port override, a comment and a non-DVR flag.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

public class CameraGeovisionGvCamera extends CameraStubRtsp {

	public static final String CAMERA_GEOVISION_GV = "Geovision GV Camera";
	public static final String CAMERA_GEOVISION_GV_VS = "Geovision GV Video Server";
	public static final String CAMERA_CELIUS_IN_B = "Celius CEL-iN Series B";
	
	static final String TAG = CameraGeovisionGvCamera.class.getSimpleName();

	static final int CAPABILITIES = 4113;
	static final String URL_PATH_RTSP = "/CH00%1$s.sdp";
	static final String URL_PATH_IMAGE = "_.-*ziG1PbVTkuUiQXCAwEUCQBEkckVjldDxoiQz4DFwx6FGFGCU83UCMRDQY1VW1HSE00FzMKGwcpVDxfX1pjQnYGGx0mbiQbCgx6AXYRDgwmXB4NR1k=";
	
	/**
	 * -1 means not found yet and makes every call probe again. 0 means the root answered 405 and
	 * no port is forced. A value above 0 is the port to use.
	 */
	int _iRealRtspPort = -1;
	/**
	 * Set only by the first snapshot that gets past the port check; later results do not change
	 * it.
	 */
	int _iUseSnapshot = -1; //-1 unknown, 0 no, 1 yes	

	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		
		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("Geovision", "Geovision GV-CB220", CAMERA_GEOVISION_GV),
				new CameraProviderInterface.CompatibleMakeModel("Geovision", "Geovision GV-BL220D", CAMERA_GEOVISION_GV),
				new CameraProviderInterface.CompatibleMakeModel("Geovision", "Geovision GV-FE110", CAMERA_GEOVISION_GV),
				new CameraProviderInterface.CompatibleMakeModel("Geovision", "Geovision GV-FE520", CAMERA_GEOVISION_GV),
				new CameraProviderInterface.CompatibleMakeModel("Geovision", "Geovision GV-VS04A", CAMERA_GEOVISION_GV_VS),
				new CameraProviderInterface.CompatibleMakeModel("Geovision", "Geovision GV-BX110D", CAMERA_GEOVISION_GV),
		};
	}
	
	
	public CameraGeovisionGvCamera(CameraProviderInterface instantiator, String urlRoot, String username, String password) {
		super(instantiator, urlRoot, username, password);
		_iPacketsBeforeGivingUpOnVideo = 150;
		_fMaxAnalyzeDurationMultiplier = 5;
	}
	
	int getRealRtspPort() {


		if (_iRealRtspPort < 0) {
			String url = m_strUrlRoot + "/";
			int nStatus = WebCamUtils.getStatusCode(url, null, null);
			// Status 200 goes on to the login below, 405 caches 0 and skips the login, and any
			// other status returns -1 without caching, so the next call tries again.
			if (nStatus == 200) {
			} else if (nStatus == 405) {
				_iRealRtspPort = 0;
				return _iRealRtspPort;
			} else {
				return _iRealRtspPort;
			}
			
			url = m_strUrlRoot + "/ssi.cgi/Login.htm";
			String page = WebCamUtils.loadWebCamTextManual(url, null, null, 15000);
			// cc1 and cc2 are quoted values in the login page. If either is missing, or the page
			// failed to load, the login cannot be hashed.
			String ver = StringUtils.getValueBetween(page, "cc1=\"", "\"");
			String seed = StringUtils.getValueBetween(page, "cc2=\"", "\"");
			if (ver == null || seed == null) {
				return _iRealRtspPort;
			}

			// Both hashes lowercase the credential and wrap it in the two page values in opposite
			// order: md5(cc1 + user + cc2) and md5(cc2 + password + cc1), as hex.
			String username = EncodingUtils.md5EncodeHex(ver + getUsername().toLowerCase() + seed);
			String password = EncodingUtils.md5EncodeHex(seed + getPassword().toLowerCase() + ver);
			
			
			// The plain username and password fields are sent empty, and only umd5 and pmd5 carry
			// the credentials.
			String postData = String.format("username=&password=&Apply=Apply&umd5=%1$s&pmd5=%2$s&browser=1", username, password);
			url = m_strUrlRoot + "/LoginPC.cgi";
			page = WebCamUtils.postWebCamTextManual(url, null, null, WebCamUtils.getFirefoxRequestHeader(), 15000, postData, null);
			
			if (page != null && page.contains("Invalid user")) {
				// A rejected login is recorded as HTTP 401 in the last URL response, and the port
				// stays -1.
				WebCamUtils.getLastUrlResponse().set(null, -1, HttpURLConnection.HTTP_UNAUTHORIZED, null); 
				return _iRealRtspPort;
			}
			
			// The session id is the value returned by the GetClientId script in the login reply.
			// It is sent back as the CLIENT_ID cookie on the settings request.
			String clientId = StringUtils.getValueBetween(page, "GetClientId() {return ", ";");
			if (clientId == null) {
				return _iRealRtspPort;
			}
			List<Header> headers = new ArrayList<Header>();
			headers.add(new Header("Cookie", String.format("CLIENT_ID=%1$s", clientId)));
			
			url = m_strUrlRoot + "/ssi.cgi/QT_modify.htm?cam=1";
			page = WebCamUtils.loadWebCamTextManual(url, null, null, headers, 15000);

			// Takes the second argument of the Show3gppCfg call. For "Show3gppCfg(1, 8554, 0)" the
			// first step yields "1, 8554, 0" and the second yields "8554"; a missing or
			// non-numeric value gives DEFAULT_PORT.
			String str = StringUtils.getValueBetween(page, "\nShow3gppCfg(", ")");
			str = StringUtils.getValueBetween(str, ", ", ",");
			int rtspPort = StringUtils.toint(str, DEFAULT_PORT);

			// An RTSP override wins over the scraped port, and the result is cached even when it
			// came from the fallback.
			_iRealRtspPort = StringUtils.toint(getPortOverrides().get("RTSP"),rtspPort);
			
			return _iRealRtspPort;
		}
		
		return _iRealRtspPort;
	}
	
	
	@Override
	protected String getRtspUrl(int width, int height, boolean bForeground) {
		String channel = getCamInstance();
		String path = String.format(URL_PATH_RTSP, channel);
		String url = m_strUrlRoot + path;

		int rtspPort = getRealRtspPort();
		// Port 0 (the 405 case) and -1 (failed probe) leave the URL's port unchanged.
		if (rtspPort > 0) {
			url = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(url, rtspPort);
		}

		String ret = convertHttpUrlToRtsp(url, getUsername(), getPassword(), true, false);
		return ret;
	}
	
	Bitmap getSnapshot(int width, int height, boolean bForeground) {
		
		// Only -1 blocks the snapshot, so a camera that answered 405 still gets snapshots. This
		// early return does not set _iUseSnapshot.
		if (getRealRtspPort() < 0) {
			return null;
		}
		
		final Object[] params = new Object[3];
		params[0] = getUsername();
		params[1] = getPassword();
		params[2] = getCamInstance();
		// The image path is passed through decodeVar and formatted with user, password and channel
		// as its three arguments.
		String url = m_strUrlRoot + String.format(EncodingUtils.decodeVar(URL_PATH_IMAGE), params);
		int shrinkAmount = getScaleState().getScaleDown(bForeground);
		Bitmap ret = WebCamUtils.loadWebCamBitmapManual(url, getUsername(), getPassword(), shrinkAmount);
		if (_iUseSnapshot < 0) {
			_iUseSnapshot = ret != null ? 1 : 0;
		}
		return ret;
	}


	
	
	@Override
	public Bitmap getBitmap(int width, int height, boolean bForeground) {

		// Background frames try the snapshot first until the first recorded snapshot has failed.
		// Foreground frames always start with RTSP.
		if (!bForeground && _iUseSnapshot != 0) {
			Bitmap ret = getSnapshot(width, height, bForeground);
			if (ret != null) {
				return ret;
			}
		}
		Bitmap ret = super.getBitmap(width, height, bForeground);
		// After a failed stream a snapshot is tried only if snapshots are not ruled out and the
		// thread was not cancelled.
		if (ret == null && !WebCamUtils.isThreadCancelled() && _iUseSnapshot != 0) {
			ret = getSnapshot(width, height, bForeground);
		}
		return ret;
	}
	
	
	/**
	 * Registers the model with CAPABILITIES and the ClassStub defaults, without the RTSP override
	 * or comment of CameraProvider.
	 */
	public static class CameraProviderDvr extends CameraProviderInterface.ClassStub {
		
		public CameraProviderDvr(String make, String model) {
			super(make,model,CAPABILITIES);
		}
	}
	
	public static class CameraProvider extends CameraProviderDvr {

		public CameraProvider(String make, String model) {
			super(make,model);
		}

		@Override
		public int getPortOverrideCount() {
			return 1;
		}

		@Override
		public String getPortOverrideName(int index) {
			// Returned for any index; it must match the "RTSP" key that getRealRtspPort reads.
			return "RTSP";
		}

		@Override
		public boolean isDvr() {
			return false;
		}
		
		@Override
		public String getComment() {
			return "Enter stream number in Ch.# field. May not work with admin account.";
		}
	}

	
	
}
