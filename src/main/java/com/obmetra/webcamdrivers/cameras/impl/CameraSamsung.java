/*
 * Reads frames from an HTTP network camera and drives its pan, tilt, zoom and preset commands.
 * Foreground frames come from an MJPEG stream that is opened lazily and kept open in _is and _s
 * across calls. Background frames, or all frames when quality is preferred, are fetched one JPEG
 * per request after closing the stream. A key press sends a move request between downCmdStart and
 * downCmdEnd, and a key release sends a stop after upCmdStart. lostFocus is the one place the
 * stream is released.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.PanDirection;
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;

import java.io.InputStream;

public class CameraSamsung extends CameraInterface.Stub {

	static final int CAPABILITIES = 271;
	static final String URL_PATH_MJPEG = "/video?submenu=mjpg";
	static final String URL_PATH_IMAGE = "/video?submenu=jpg";
	public static final String CAMERA_SAMSUNG_SNC_B5395 = "Samsung SNC-B5395";
	public static final String CAMERA_MAKE_MODEL = "Samsung Camera";


	public static class CameraProvider extends CameraProviderInterface.ClassStub {

		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel, CAPABILITIES);
		}
	}


	public CameraSamsung(CameraProviderInterface parent, String strUrlRoot, String strUsername, String strPassword) {
		super(parent, strUrlRoot, strUsername, strPassword);
	}


	/**
	 * Streaming is on until setBitOptions finds PREFER_QUALITY_OVER_SPEED.
	 */
	boolean _bUseMjpeg = true;
	@Override
	public void setBitOptions(long lOptions) {
		super.setBitOptions(lOptions);
		// PREFER_QUALITY_OVER_SPEED turns mjpeg streaming off
		_bUseMjpeg = !isOptionSet(PerCameraBitOptions.PREFER_QUALITY_OVER_SPEED);
	}

	InputStream _is;
	/**
	 * Frame separator for the stream, taken from the response headers, with END_MARKER passed as
	 * the default.
	 */
	byte endMarker[];
	static final byte END_MARKER[] = "--Sa".getBytes();

	WebCamUtils.CreateSocketResponse _s;
	@Override
	public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground) {
		Bitmap bitmap = null;

		if(bForeground == true && _bUseMjpeg) {

			// Connects only when no stream is open. On failure the error is logged and _is stays
			// null, so this call returns null and the next call tries again.
			if(_is == null) {
				String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
				try {
					_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, (String)null, true);
				    _is = _s.getInputStream();
				    endMarker = CameraUtils.getEndMarkerFromHeaders(_s.getResponseHeadersMap(), END_MARKER);
				} catch(Exception e) {
					Log.d(TAG, "create mjpeg connection failed", e);
				}
			}

			if(_is != null) {
				int iScaleDown = getScaleState().getScaleDown(bForeground);
				try {
					bitmap = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
				} catch(Exception e) {
					// no frame read; the stream is closed below
				}
				// A failed read or an interrupt closes the stream, so the next foreground call
				// reconnects.
				if(bitmap == null || Thread.currentThread().isInterrupted()) {
					lostFocus();
				}
			}

		
		} else {
			// Closes any open stream first, so it is not held open while single images are used.
			lostFocus();

			String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
			int iScaleDown = getScaleState().getScaleDown(bForeground);
			bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
		}
		return bitmap;
		
	}

	@Override
	public void lostFocus() {
		// Clearing both fields makes the next foreground getBitmap open a new stream.
		CloseUtils.close(_is); _is = null;
		WebCamUtils.close(_s); _s = null;
	}

	@Override
	public String getUrlWebAdmin() {
		return m_strUrlRoot + "/live_view.cgi";
	}

	@Override
	public boolean gotoHomePosition() {
		// Preset number 0 serves as the home position.
		String strAdapted = m_strUrlRoot + "/ptz.cgi?movepresetno=0";
		String strResponse = WebCamUtils.loadWebCamTextManual(strAdapted, getUsername(), getPassword(), 15000);
		return strResponse != null;
	}
	@Override
	public boolean gotoPreset(int iPreset) {
		String strAdapted = m_strUrlRoot + "/ptz.cgi?movepresetno=" + iPreset;
		String strResponse = WebCamUtils.loadWebCamTextManual(strAdapted, getUsername(), getPassword(), 15000);
		return strResponse != null;
	}

	@Override
	public boolean panKeyDown(PanDirection panDirection) {
		String strAdapted;
		boolean bSuccess = false;

		switch(panDirection) {
		case Left: 
			strAdapted = m_strUrlRoot + "/ptz.cgi?move=left&speed=1";
			break;
		case Right:
			strAdapted = m_strUrlRoot + "/ptz.cgi?move=right&speed=1";
			break;
		case Up:
			strAdapted = m_strUrlRoot + "/ptz.cgi?move=up&speed=1";
			break;
		case Down:
			strAdapted = m_strUrlRoot + "/ptz.cgi?move=down&speed=1";
			break;
		default:
			strAdapted = null;
			break;
		}

		if(strAdapted != null) {

			downCmdStart();

			String strResponse = WebCamUtils.loadWebCamTextManual(strAdapted, getUsername(), getPassword(), 15000);
			bSuccess = strResponse != null;
			downCmdEnd(bSuccess);

		}
		
		return bSuccess;
	}
	@Override
	public boolean panKeyUp(PanDirection panDirection) {

		// The stop request is sent whether or not the matching key-down request succeeded.
		upCmdStart(200);

		String strAdapted = m_strUrlRoot + "/ptz.cgi?move=stop";
		String strResponse = WebCamUtils.loadWebCamTextManual(strAdapted, getUsername(), getPassword(), 15000);
		return strResponse != null;
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM zoom) {

		String strAdapted;
		boolean bSuccess = false;

		switch(zoom) {
		case IN: 
			strAdapted = m_strUrlRoot + "/ptz.cgi?zoom=in";
			break;
		case OUT:
			strAdapted = m_strUrlRoot + "/ptz.cgi?zoom=out";
			break;
		default:
			strAdapted = null;
			break;
		}

		if(strAdapted != null) {

			downCmdStart();

			String strResponse = WebCamUtils.loadWebCamTextManual(strAdapted, getUsername(), getPassword(), 15000);
			bSuccess = strResponse != null;
			downCmdEnd(bSuccess);

		}

		return bSuccess;
	}
	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM zoom) {
		upCmdStart(200);

		String strAdapted = m_strUrlRoot + "/ptz.cgi?zoom=stop";
		String strResponse = WebCamUtils.loadWebCamTextManual(strAdapted, getUsername(), getPassword(), 15000);
		return strResponse != null;
	}


	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() { return true; }

}
