/*
 * Retrieves images from a motionEye server after detecting which URL scheme it uses. The first
 * getBitmap call reads main.js to set _iVersion, then delegates to the inherited getBitmap, for
 * which getJpegUrl and getMjpegUrl are overridden. Version 1 uses unsigned JPEG URLs and finds the
 * MJPEG stream port in the server's config list. Version 2 signs each JPEG URL with a SHA-1 hash
 * that includes the password and offers no MJPEG stream.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.HexUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.security.MessageDigest;

public class CameraMotionEye extends CameraStubMjpeg    {
	public static final String CAMERA_MOTIONEYE = "motionEye";
	
	static final int CAPABILITIES = 17;
	static final String URL_PATH_IMAGE = "/picture/%1$s/current/?width=%2$d";
	static final String URL_PATH_IMAGE_V2 = "/picture/%1$s/current/?_username=%2$s&seq=%3$d&width=%4$d";
	
	/**
	 * Set to -1 until the first getBitmap call detects the server, then holds 1 or 2 for the life
	 * of the instance.
	 */
	int _iVersion = -1;
	
	public CameraMotionEye(CameraProviderInterface provider, String urlRoot, String username,
			String password) {
		super(provider, urlRoot, username, password);
		setHttpVersion("1.1");
	}

	protected String getJpegUrlV1(int targetWidth,
			int targetHeight, boolean bForeground) {
		return m_strUrlRoot + String.format(URL_PATH_IMAGE, getCamInstance(), targetWidth);
	}
	
	protected String getMjpegUrlV1(int targetWidth,
			int targetHeight, boolean bForeground) {
		String urlConfig = m_strUrlRoot + "/config/list";
		String json = WebCamUtils.loadWebCamTextManual(urlConfig, getUsername(), getPassword(), 15000);
		if (null == json)
			return null;
		String retStr = null;
		
		String streamingPortToken = "\"streaming_port\": ";
		String idToken = "\"id\": ";
		int camInstance = StringUtils.toint(m_strCamInstance, 1);
		
		int streamSectionStart = 0;
		// Each video_streaming section is searched for the port and id values that follow it; for
		// camera 2, a section holding "id": 2 and "streaming_port": 8082 yields the URL root on
		// port 8082.
		while ((streamSectionStart=StringUtils.indexOf(json, "\"video_streaming\": ", streamSectionStart, true)) > 0) {
			String section = json.substring(streamSectionStart);
			
			int streamingPort = StringUtils.toint(StringUtils.getValueBetween(section, streamingPortToken, ","), -1);
			// A positive STREAM override replaces the parsed port, but the id must still match.
			int streamOverride = StringUtils.toint(getPortOverrides().get("STREAM"), -1);
			if (streamOverride > 0)
				streamingPort = streamOverride;
			int cameraId = StringUtils.toint(StringUtils.getValueBetween(section, idToken, ","), -1);

			if (streamingPort > 0 && cameraId == camInstance) {
				retStr = WebCamUtils.changeToOptionalHttpAndPort(m_strUrlRoot, streamingPort);
				break;
			}
		}
		
		return retStr;
	}
	
	String addAuthParams(String method, String path, String nonce) {
		String signature = null;
		
		// Method, path, nonce (empty when null) and password are joined with colons, hashed with
		// SHA-1 and appended as lowercase hex in _signature.
		String baseStr = String.format("%1$s:%2$s:%3$s:%4$s", method,
				path, nonce == null ? "" : nonce, getPassword());
		try {
			MessageDigest md = MessageDigest.getInstance("SHA");
			md.update(baseStr.getBytes());
			byte[] digestBytes = md.digest();
			signature = HexUtils.bytesToHexStr(digestBytes, 0, digestBytes.length, false).toLowerCase();
		}
		catch (Exception e) {}
		return path + "&_signature=" + signature;
	}
	
	protected String getJpegUrlV2(int targetWidth,
			int targetHeight, boolean bForeground) {
		// Using the current time as seq makes each signed URL distinct.
		long sequence = System.currentTimeMillis();
		String urlPath = String.format(URL_PATH_IMAGE_V2, getCamInstance(), getUsernameUrlEncoded(),
				sequence, targetWidth);
		String authenticatedPath = addAuthParams("GET", urlPath, null);
		return m_strUrlRoot + authenticatedPath;
	}
	
	@Override
	protected String getJpegUrl(int targetWidth, int targetHeight,
			boolean bForeground) {
		if (_iVersion == 2)
			return getJpegUrlV2(targetWidth, targetHeight, bForeground);
		else
			return getJpegUrlV1(targetWidth, targetHeight, bForeground);
	}
	
	@Override
	protected String getMjpegUrl(int targetWidth, int targetHeight,
			boolean bForeground) {
		// Signed servers get no MJPEG URL, so frames come only from JPEG requests.
		if (_iVersion == 2)
			return null;
		else
			return getMjpegUrlV1(targetWidth, targetHeight, bForeground);
	}
	
	@Override
	public Bitmap getBitmap(int targetWidth, int targetHeight, boolean bForeground) {
		if (_iVersion < 0) {
			// main.js is fetched without credentials; a reference to &_signature= marks version 2,
			// and anything else marks version 1.
			String jsMain = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/static/js/main.js", null, null, 15000);
			if (StringUtils.contains(jsMain, "&_signature="))
				_iVersion = 2;
			else
				_iVersion = 1;
		}
		
		Bitmap bitmap = super.getBitmap(targetWidth, targetHeight, bForeground);

		if (_iVersion == 2) {
			// Reset so these are detected again on the next frame.
			_strJpegUseHttp11Request = null;
			_bUseJpeg = null;
		}
		
		return bitmap;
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
		 * Names the single port override, the key that getMjpegUrlV1 reads.
		 */
		@Override
		public String getPortOverrideName(int i) {
			return String.valueOf("STREAM");
		}
	}
}
