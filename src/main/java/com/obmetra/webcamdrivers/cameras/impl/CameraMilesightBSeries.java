/*
 * Drives cameras that serve both RTSP and MJPEG. Foreground bitmaps come from the RTSP stub, and
 * background bitmaps come from an owned CameraStubMjpeg, which asks this class for its URL through
 * the PathProvider callback. A static helper builds the RTSP URL: it reads the port from var.js,
 * applies any "RTSP" override, and maps the 1-based instance to a main, sub or third path. Pan,
 * zoom, focus and iris commands are GET requests to vb.htm with URL-encoded credentials in the
 * query, and they succeed only when the reply contains "OK".
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.util.Map;

public class CameraMilesightBSeries extends CameraStubRtsp implements CameraStubMjpeg.PathProvider {
	public static final String CAMERA_MILESIGHT_B_CAMERA = "Milesight B Series Camera";
	static final String URL_PATH_MJPEGCIF = "/ipcam/mjpegcif.cgi";
	static final String URL_PATH_MJPEG = "/ipcam/mjpeg.cgi";

	static final int CAPABILITIES = 4377;

	/**
	 * Provider exposing one port override named "RTSP" and reporting a non-DVR device.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		String _strCategory;
		String _strModel;

		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public int getPortOverrideCount() {
			return 1;
		}

		@Override
		public String getPortOverrideName(int index) {
			return "RTSP";
		}

		@Override
		public boolean isDvr() {
			return false;
		}
	}

	/**
	 * Handler for background frames; it shares the URL root and credentials and gets its path from
	 * getMjpegUrl through setPathProvider.
	 */
	CameraStubMjpeg _mjpegHandler;

	public CameraMilesightBSeries(CameraProviderInterface cpi, String strUrlRoot, String strUsername, String strPassword) {
		super(cpi, strUrlRoot, strUsername, strPassword);
		// Raises the base stub's packet limit to 150 before it gives up on video.
		super._iPacketsBeforeGivingUpOnVideo = 150;
		_mjpegHandler = new CameraStubMjpeg(cpi, strUrlRoot, strUsername, strPassword);
		_mjpegHandler.setPathProvider(this);
	}

	@Override
	public String getMjpegUrl(int iDesiredWidth, int iDesiredHeight, boolean bForeground) {
		// Instance 1, and a missing or non-numeric instance (default 1), uses the full MJPEG path;
		// any other number, e.g. "2", uses the CIF path.
		int iInstance = StringUtils.toint(m_strCamInstance, 1);
		iInstance--; // instance is 1 based

		String strPrimittedPath = m_strUrlRoot + URL_PATH_MJPEGCIF;
		if (iInstance == 0) {
			String strPath = URL_PATH_MJPEG;
			strPrimittedPath = m_strUrlRoot + strPath;
		}

		return strPrimittedPath;
	}

	/**
	 * Needs no instance state and returns null when var.js yields no positive port.
	 */
	public static String getRtspUrl(String strUrlRoot, String strUsername, String strPassword, String strCamInstance, int defaultInstance, Map<String, String> portOverrides) {
		// read the rtsp port from the camera, then apply any override

		String strUrlHandshake = strUrlRoot + "/var.js";
		String strRet = WebCamUtils.loadWebCamTextManual(strUrlHandshake, strUsername, strPassword, 15000);
		// The port is the quoted text after ddnsrtspport = parseInt(", e.g. parseInt("554") gives
		// 554; a missing value gives -1.
		int iRtspPort = StringUtils.toint(StringUtils.getValueBetween(strRet, "ddnsrtspport = parseInt(\"", "\""), -1);

		String strUrl = null;
		if (iRtspPort > 0) {
			// The override is consulted only after the camera reports a positive port, and it
			// replaces that port only if it parses as a number.
			iRtspPort = StringUtils.toint(portOverrides.get("RTSP"), iRtspPort);

			int iInstance = StringUtils.toint(strCamInstance, defaultInstance);
			iInstance--; // instance is 1 based

			String strPath = "/sub";
			// Instance 1 gives /main, 2 gives /sub and 3 gives /third; any other value, such as 0
			// or 4, falls back to /sub.
			switch (iInstance) {
				case 0: strPath = "/main"; break;
				case 1: strPath = "/sub"; break;
				case 2: strPath = "/third"; break;
			}
			String str = strUrlRoot + strPath;
			str = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(str, iRtspPort);
			strUrl = convertHttpUrlToRtsp(str, strUsername, strPassword, true, false);
		}

		return strUrl;
	}

	@Override
	protected String getRtspUrl(int iDesiredWidth, int iDesiredHeight, boolean bForeground) {
		return getRtspUrl(m_strUrlRoot, getUsername(), getPassword(), m_strCamInstance, 1, getPortOverrides());
	}

	@Override
	public Bitmap getBitmap(int iDesiredWidth, int iDesiredHeight, boolean bForeground) {
		if (!bForeground) {
			// background requests go to the mjpeg stream
			return _mjpegHandler.getBitmap(iDesiredWidth, iDesiredHeight, bForeground);
		} else {
			// Foreground frames go through the base RTSP stub.
			return super.getBitmap(iDesiredWidth, iDesiredHeight, bForeground);
		}
	}

	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		// Tells callers that background and foreground fetches use different sources.
		return true;
	}

	@Override
	public boolean panKeyDown(PanDirection eDirection) {
		String strUrl = null;
		switch (eDirection) {
			// The credentials go URL-encoded into the query and also to the HTTP loader; the %% in
			// each format string becomes a single % in the URL.
			case Left: strUrl = m_strUrlRoot + String.format("/vb.htm?language=ie&ipncptz=left%%000.8407668485306203&user=%1$s&pwd=%2$s&", getUsernameUrlEncoded(), getPasswordUrlEncoded()); break;
			case Right: strUrl = m_strUrlRoot + String.format("/vb.htm?language=ie&ipncptz=right%%000.8407668485306203&user=%1$s&pwd=%2$s&", getUsernameUrlEncoded(), getPasswordUrlEncoded()); break;
			case Up: strUrl = m_strUrlRoot + String.format("/vb.htm?language=ie&ipncptz=up%%000.8407668485306203&user=%1$s&pwd=%2$s&", getUsernameUrlEncoded(), getPasswordUrlEncoded()); break;
			case Down: strUrl = m_strUrlRoot + String.format("/vb.htm?language=ie&ipncptz=down%%000.8407668485306203&user=%1$s&pwd=%2$s&", getUsernameUrlEncoded(), getPasswordUrlEncoded()); break;
		}
		boolean bRet = false;
		if (strUrl != null) {
			String strRet = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
            // A null reply or text without "OK" leaves the result false.
            if (StringUtils.contains(strRet, "OK")) {
                bRet = true;
            }
		}
		return bRet;
	}

	@Override
	public boolean panKeyUp(PanDirection eDirection) {
		// One stop command ends a pan in any direction.
		String strUrl = m_strUrlRoot + String.format("/vb.htm?language=ie&ipncptz=stop&user=%1$s&pwd=%2$s&", getUsernameUrlEncoded(), getPasswordUrlEncoded());

		boolean bRet = false;
		if (strUrl != null) {
			String strRet = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
            if (StringUtils.contains(strRet, "OK")) {
                bRet = true;
            }
		}
		return bRet;
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM eZoom) {
		String strUrl = null;
		switch (eZoom) {
			case IN: strUrl = m_strUrlRoot + String.format("/vb.htm?language=ie&ipncptz=zoomin%%000.9450765401124954&user=%1$s&pwd=%2$s&", getUsernameUrlEncoded(), getPasswordUrlEncoded()); break;
			case OUT: strUrl = m_strUrlRoot + String.format("/vb.htm?language=ie&ipncptz=zoomout%%000.9450765401124954&user=%1$s&pwd=%2$s&", getUsernameUrlEncoded(), getPasswordUrlEncoded()); break;
		}
		boolean bRet = false;
		if (strUrl != null) {
			String strRet = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
            if (StringUtils.contains(strRet, "OK")) {
                bRet = true;
            }
		}
		return bRet;
	}

	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM eZoom) {
		return false; // don't need this
	}

	static final ExtraButtons.EXTRA_LABEL g_extraLabels[] = {
		ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
		ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
		ExtraButtons.EXTRA_LABEL.IRIS_DECR,
		ExtraButtons.EXTRA_LABEL.IRIS_INCR,
	};

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int index) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, index);
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL eLabel) {
		String strUrl = null;
		switch (eLabel) {
			// FOCUS_DECR sends focusout and FOCUS_INCR sends focusin; only key down sends a
			// command.
			case FOCUS_DECR: strUrl = m_strUrlRoot + String.format("/vb.htm?language=ie&ipncptz=focusout%%000.13413983047939837&user=%1$s&pwd=%2$s&", getUsernameUrlEncoded(), getPasswordUrlEncoded()); break;
			case FOCUS_INCR: strUrl = m_strUrlRoot + String.format("/vb.htm?language=ie&ipncptz=focusin%%000.13413983047939837&user=%1$s&pwd=%2$s&", getUsernameUrlEncoded(), getPasswordUrlEncoded()); break;
			case IRIS_DECR: strUrl = m_strUrlRoot + String.format("/vb.htm?language=ie&ipncptz=irisout%%000.13413983047939837&user=%1$s&pwd=%2$s&", getUsernameUrlEncoded(), getPasswordUrlEncoded()); break;
			case IRIS_INCR: strUrl = m_strUrlRoot + String.format("/vb.htm?language=ie&ipncptz=irisin%%000.13413983047939837&user=%1$s&pwd=%2$s&", getUsernameUrlEncoded(), getPasswordUrlEncoded()); break;
		}
		boolean bRet = false;
		if (strUrl != null) {
			String strRet = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
            if (StringUtils.contains(strRet, "OK")) {
                bRet = true;
            }
		}
		return bRet;
	}

	@Override
	public boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL eLabel) {
		return false; // don't need this
	}

	@Override
	public String getJpegUrl(int iDesiredWidth, int iDesiredHeight, boolean bForeground) {
		// No JPEG snapshot URL is given for this camera.
		return null;
	}
}
