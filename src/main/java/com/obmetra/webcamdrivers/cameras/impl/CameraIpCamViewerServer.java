/*
 * Drives a camera published by an IP Cam Viewer server over HTTP. MJPEG frames come from a
 * per-camera last_frame stream URL. Every control action (preset recall, relay, pan/tilt, zoom) is
 * a GET to /v1/cgi/getset.cgi that carries the URL-encoded camera instance as name. When the
 * camera was built from CameraProviderOrbot, each request method wraps its work in a try/finally
 * that sets WebCamUtils' HTTP proxy port to 8118 and sets it back to 0 afterwards. Control calls
 * succeed only when the reply text equals "{ result : 1 }" exactly.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraIpCamViewerServer extends CameraStubMjpeg {
	public static final String CAMERA_IP_CAM_VIEWER_SERVER = "IP Cam Viewer Server";
	public static final String CAMERA_IP_CAM_VIEWER_SERVER_ORBOT = "IP Cam Viewer Server (Orbot)";

	/**
	 * Provider variant for onion hosts. Its type alone switches the camera into proxy mode (see
	 * the constructor), and it asks for a custom port labelled "Service Port".
	 */
	public static class CameraProviderOrbot extends CameraProviderInterface.ClassStub {
		public CameraProviderOrbot(String strMake, String strModel) {
			super(strMake, strModel, CAPABILITIES);
		}

		@Override
		public CameraProviderInterface.PROTOCOL getProtocol() {
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}

		@Override
		public String getComment() {
			return "Enter onion address in Host field. Enter camera name in Ch.# field. Start Orbot with HTTP Proxy Port at 8118 and VPN mode off.";
		}

		@Override
		public String getPortLabel() {
			return "Service Port";
		}
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel, CAPABILITIES);
		}

		@Override
		public String getComment() {
			return "Enter camera name in Ch.# field.";
		}
	}
	
	static final String TAG = "CameraIpCamViewerServer";

	/**
	 * Passed to WebCamUtils.setHttpProxyPort while a proxied request runs; 0 is passed afterwards
	 * to turn the proxy off again.
	 */
	static final int ORBOT_HTTP_PROXY_PORT = 8118;
	
	/**
	 * %1$s receives the URL-encoded camera instance, e.g. "cam1" gives
	 * /v1/stream/last_frame.mjpg?name=cam1.
	 */
	static final String URL_PATH_MJPEG = "/v1/stream/last_frame.mjpg?name=%1$s";
	
	static final int CAPABILITIES = 799;

	/**
	 * Fixed at construction from the provider type; every network method checks it both before and
	 * after its request.
	 */
	boolean _bUseOrbotHttpProxy;
	
	public CameraIpCamViewerServer(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		_bUseOrbotHttpProxy = provider instanceof CameraProviderOrbot;
	}

	@Override
	public String getMjpegUrl(int iWidth, int iHeight, boolean bForeground) {
		String strCam = EncodingUtils.urlEncode(getCamInstance());
		return m_strUrlRoot + String.format(URL_PATH_MJPEG, strCam);
	}	

	@Override
	public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground) {
		// The proxy port is set before delegating to the inherited frame fetch and cleared in
		// finally, so an exception from the fetch still leaves the port at 0.
		try {
			if (_bUseOrbotHttpProxy)
				WebCamUtils.setHttpProxyPort(ORBOT_HTTP_PROXY_PORT);

			return super.getBitmap(iWidth, iHeight, bForeground);
		}
		finally {
			if (_bUseOrbotHttpProxy)
				WebCamUtils.setHttpProxyPort(0);
		}
	}
	
	@Override
	public boolean gotoHomePosition() {
		try {
			if (_bUseOrbotHttpProxy)
				WebCamUtils.setHttpProxyPort(ORBOT_HTTP_PROXY_PORT);

			String strCam = EncodingUtils.urlEncode(getCamInstance());
			// Home is a recall of preset 0 through the same key that gotoPreset uses.
			String strUrl = m_strUrlRoot + String.format("/v1/cgi/getset.cgi?action=set&key=camera_control.recall_preset&name=%1$s&value=%2$d", strCam, 0);
			String strJSon = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			// Any reply other than this exact string falls through to return false, after the
			// finally block has reset the proxy.
			if (StringUtils.equals(strJSon, "{ result : 1 }"))
				return true;
		}
		finally {
			if (_bUseOrbotHttpProxy)
				WebCamUtils.setHttpProxyPort(0);
		}

		return false;
	}

	@Override
	public boolean gotoPreset(int iPos) {
		try {
			if (_bUseOrbotHttpProxy)
				WebCamUtils.setHttpProxyPort(ORBOT_HTTP_PROXY_PORT);

			String strCam = EncodingUtils.urlEncode(getCamInstance());
			String strUrl = m_strUrlRoot + String.format("/v1/cgi/getset.cgi?action=set&key=camera_control.recall_preset&name=%1$s&value=%2$d", strCam, iPos);
			String strJSon = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (StringUtils.equals(strJSon, "{ result : 1 }"))
				return true;
		}
		finally {
			if (_bUseOrbotHttpProxy)
				WebCamUtils.setHttpProxyPort(0);
		}

		return false;
	}

	@Override
	public boolean setRelay(int iChannel, boolean bOn) {
		try {
			if (_bUseOrbotHttpProxy)
				WebCamUtils.setHttpProxyPort(ORBOT_HTTP_PROXY_PORT);

			String strCam = EncodingUtils.urlEncode(getCamInstance());
			// The relay state is sent as value 1 for on and 0 for off; iChannel is not part of the
			// request.
			String strUrl = m_strUrlRoot + String.format("/v1/cgi/getset.cgi?action=set&key=camera_control.relay&name=%1$s&value=%2$d", strCam, bOn ? 1 : 0);
			String strJSon = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (StringUtils.equals(strJSon, "{ result : 1 }"))
				return true;
		}
		finally {
			if (_bUseOrbotHttpProxy)
				WebCamUtils.setHttpProxyPort(0);
		}

		return false;
	}

	/**
	 * Shared by panKeyDown and panKeyUp. btn is "down" on press and "up" on release, and dir is
	 * the lower-cased toString of the direction, so a press and its release reach the server as
	 * two requests with the same dir.
	 */
	public boolean doPanKey(boolean bDown, PanDirection ePan) {
		try {
			if (_bUseOrbotHttpProxy)
				WebCamUtils.setHttpProxyPort(ORBOT_HTTP_PROXY_PORT);

			String strCam = EncodingUtils.urlEncode(getCamInstance());
			String strBtn = bDown ? "down" : "up";
			String strDir = ePan.toString().toLowerCase();
			String strUrl = m_strUrlRoot + String.format("/v1/cgi/getset.cgi?action=set&key=camera_control.pan_tilt&name=%1$s&btn=%2$s&dir=%3$s", strCam, strBtn, strDir);
			String strJSon = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (StringUtils.equals(strJSon, "{ result : 1 }"))
				return true;
		}
		finally {
			if (_bUseOrbotHttpProxy)
				WebCamUtils.setHttpProxyPort(0);
		}

		return false;
	}
		
	@Override
	public boolean panKeyDown(PanDirection ePan) {
		return doPanKey(true, ePan);
	}

	@Override
	public boolean panKeyUp(PanDirection ePan) {
		return doPanKey(false, ePan);
	}

	/**
	 * Same request shape as doPanKey, but with key camera_control.zoom and the lower-cased zoom
	 * value as dir.
	 */
	public boolean doZoomKey(boolean bDown, CameraInterface.ZOOM eZoom) {
		try {
			if (_bUseOrbotHttpProxy)
				WebCamUtils.setHttpProxyPort(ORBOT_HTTP_PROXY_PORT);

			String strCam = EncodingUtils.urlEncode(getCamInstance());
			String strBtn = bDown ? "down" : "up";
			String strDir = eZoom.toString().toLowerCase();
			String strUrl = m_strUrlRoot + String.format("/v1/cgi/getset.cgi?action=set&key=camera_control.zoom&name=%1$s&btn=%2$s&dir=%3$s", strCam, strBtn, strDir);
			String strJSon = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (StringUtils.equals(strJSon, "{ result : 1 }"))
				return true;
		}
		finally {
			if (_bUseOrbotHttpProxy)
				WebCamUtils.setHttpProxyPort(0);
		}

		return false;
	}
	
	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM eZoom) {
		return doZoomKey(true, eZoom);
	}

	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM eZoom) {
		return doZoomKey(false, eZoom);
	}
	
	@Override
	public WebCamUtils.TEST_CAMERA_TYPE getTestCameraType() {
		// Proxied cameras return NOP instead of the inherited test type.
		if (_bUseOrbotHttpProxy)
			return WebCamUtils.TEST_CAMERA_TYPE.NOP;

		return super.getTestCameraType();
	}
}
