/*
 * Drives cameras that need a web login session before streaming. getRtspUrl posts the credentials
 * and keeps the returned IDKey and the live-view page in the HostInfo shared by this class at the
 * same root. It then builds an RTSP path from values scraped from that page. Session reads and
 * writes happen while holding that HostInfo's lock. The session is closed 15 minutes after login,
 * after a failed stream and on logout, and getBitmap prefers snapshots for background frames.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.net.Uri;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.net.HttpURLConnection;

public class CameraGeovisionGvRtsp extends CameraStubRtsp {

	public static final String CAMERA_GEOVISION_GV_RTSP = "Geovision GV RTSP";
	
	static final String TAG = CameraGeovisionGvRtsp.class.getSimpleName();
	static final String URL_PATH_RTSP = "/live%1$s%2$s%3$s";
	static final String URL_PATH_IMAGE = "_.-*ziG1PbVTkuUiQXCAwEUCQBEkckVjldDxoiQz4DFwx6FGFGCU83UCMRDQY1VW1HSE00FzMKGwcpVDxfX1pjQnYGGx0mbiQbCgx6AXYRDgwmXB4NR1k=";
	static final int CAPABILITIES = 4113;
	
	/**
	 * Fixed by the first snapshot result, whether that snapshot came before or after the stream.
	 */
	int _iUseSnapshot = -1; //-1 unknown, 0 no, 1 yes	

	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		
		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("Geovision", "Geovision GV-1120", CAMERA_GEOVISION_GV_RTSP),
		};
	}	
	
	public CameraGeovisionGvRtsp(CameraProviderInterface instantiator, String urlRoot, String username, String password) {
		super(instantiator, urlRoot, username, password);
	}

	/**
	 * Closes the HostInfo for this root, which other instances of this class at the same root also
	 * use.
	 */
	void resetPaths() {
		HostInfo.close(m_strUrlRoot);
	}
	
	void resetPathsIfNeeded() {
		HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		synchronized (hi) {
			//15 minutes
			if (hi._miscString != null && System.currentTimeMillis() - hi._miscTime > (60 * 1000 * 15)) {
				//reset session because has timed out
				resetPaths();
			}
		}
	}
	
	@Override
	protected String getRtspUrl(int width, int height, boolean bForeground) {
		
		resetPathsIfNeeded();
	
		String ret = null;

		HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		synchronized (hi) {
			
			int port = -1;
			
			// A null page means there is no session yet, or the earlier view-page load failed, so
			// the code logs in.
			if (hi._miscString == null) {
				String url = m_strUrlRoot + "/webcam_login";
				// The credentials are URI-encoded because they travel in a form body.
				String postData = String.format("id=%1$s&pwd=%2$s&ViewType=2&Login=Login", Uri.encode(getUsername()), Uri.encode(getPassword()));
				
				String page = WebCamUtils.postWebCamTextManual(url, null, null, 15000, postData);
							
				String key = StringUtils.getValueBetween(page, "IDKey\" value=\"", "\"");
				// No IDKey means the login failed. The error marker in the page is reported as
				// HTTP 401, and null tells the caller there is no URL.
				if (key == null) {
					if (page != null && page.contains("IDS_WEB_ID_PWD_ERROR")) {
						WebCamUtils.getLastUrlResponse().set(null, HttpURLConnection.HTTP_UNAUTHORIZED, -1, null); 
					}
					return null;
				}
				hi._strSessionKey = key;
				hi._miscTime = System.currentTimeMillis();
				
				// If this page fails to load, _miscString stays null and the next call logs in
				// again even though the key was stored.
				url = m_strUrlRoot + String.format("/LanMpegView0_QT.htm?IDKey=%1$s", key);
				page = WebCamUtils.loadWebCamTextManual(url, null, null, 15000);
				hi._miscString = page;
			}
			
			if (hi._miscString != null) {

				String str = hi._miscString;

				// The stream path is the quoted text after "CamIndex + '". A bare ".jpg" there is
				// rejected, then the "+ cam + '" pattern is tried, then the built-in default.
				String camPath = StringUtils.getValueBetween(str, "CamIndex + '", "'");
				if (camPath == null || ".jpg".equals(camPath)) {
					camPath = StringUtils.getValueBetween(str, "+ cam + '", "'");
				}
				if (camPath == null) {
					camPath = "v0s1b6f4a0b3"; //default stream path
				}
				
				// Ch.# is read as an int, with 1 when it is empty or unparsable, and passed to
				// toStringMinDecimalPlaces with 3.
				String realInstance = StringUtils.toStringMinDecimalPlaces(StringUtils.toint(m_strCamInstance, 1), 3);
				
				// The port comes from the RTSP override first, then from m_Port in the page, then
				// 8554.
				port = StringUtils.toint(getPortOverrides().get("RTSP"), -1);
				if (port < 0) {
					String portStr = StringUtils.getValueBetween(str, "m_Port = ", ";");
					port = StringUtils.toint(portStr, 8554);
				}
				
				// The path is /live + instance + stream path + session key, so instance I, the
				// default path and key K give /liveIv0s1b6f4a0b3K.
				String path = String.format(URL_PATH_RTSP, realInstance, camPath, hi._strSessionKey);
				String url = m_strUrlRoot + path;
				url = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(url, port);								
				// No credentials are embedded in the URL; the session key in the path is used
				// instead.
				ret = convertHttpUrlToRtsp(url, null, null, true, false);
			}
		}
		return ret;
	}
	

	Bitmap getSnapshot(int width, int height, boolean bForeground) {
		final Object[] params = new Object[3];
		params[0] = getUsername();
		params[1] = getPassword();
		params[2] = getCamInstance();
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
		if (!bForeground && _iUseSnapshot != 0) {
			Bitmap ret = getSnapshot(width, height, bForeground);
			if (ret != null) {
				return ret;
			}
		}
		
		Bitmap ret = super.getBitmap(width, height, bForeground);
		// A failed stream closes the shared session data before any snapshot retry, unless the
		// thread was cancelled.
		if (ret == null && !WebCamUtils.isThreadCancelled()) {
			//reset session before retrying
			resetPaths();
			if (_iUseSnapshot != 0) {
				ret = getSnapshot(width, height, bForeground);
			}
		}
		return ret;
	}
	
	@Override
	public void logout() {
		// The session data is closed before the superclass's logout runs.
		resetPaths();
		super.logout();
	}
	
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {

		public CameraProvider(String make, String model) {
			super(make, model, CAPABILITIES);
		}

		@Override
		public int getPortOverrideCount() {
			return 1;
		}

		/**
		 * Returned for any index; it must match the "RTSP" key that getRtspUrl reads.
		 */
		@Override
		public String getPortOverrideName(int index) {
			return "RTSP";
		}
	}

	
	
}
