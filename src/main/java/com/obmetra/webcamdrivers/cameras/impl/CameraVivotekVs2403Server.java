/*
 * Drives a Vivotek multi-input video server through CGI GET requests, putting the camera input
 * from getCamInstance into each path. Foreground frames come from one persistent MJPEG connection
 * held in _s and _is, and each call reads the next frame. Background frames are separate JPEG
 * requests, and switching to background first closes the stream through lostFocus. The relay,
 * home, preset, pan, zoom and focus commands report success when any response text comes back.
 * Preset names are fetched once, on first use.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;

public class CameraVivotekVs2403Server extends CameraInterface.Stub {
	public static final String CAMERA_MAKE_MODEL = "Vivotek VS2403 Video Server";

	static final String TAG = CameraVivotekVs2403Server.class.getSimpleName();
	static final int CAPABILITIES = 799;

	/**
	 * %1$s is the camera instance; the single-image path embeds it in the file name instead.
	 */
	static final String URL_PATH_MJPEG = "/cgi-bin/video.jpg?cam=%1$s&quality=3&size=2";
	static final String URL_PATH_IMAGE = "/cgi-bin/video%1$s.jpg?size=2&quality=3";
	
	/**
	 * Both this field and _is are non-null only while a foreground MJPEG stream is open.
	 */
	WebCamUtils.CreateSocketResponse _s;
	InputStream _is;
	/**
	 * The frame boundary is taken from the response headers, with END_MARKER as the fallback.
	 */
	byte[] endMarker;
	String[] _presetNames;
	
	public CameraVivotekVs2403Server(CameraProviderInterface provider, String urlRoot, String username, String password) {
		super(provider, urlRoot, username, password);
	}

	
	@Override
	public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground) {
		// Background requests close any open stream so the connection does not sit idle.
		if (!bForeground) {
			lostFocus();
			
			String strCam = getCamInstance();
			String strPath = String.format(URL_PATH_IMAGE, strCam);
			String u = m_strUrlRoot + strPath;
			int iScaleDown = getScaleState().getScaleDown(bForeground);
			Bitmap b = WebCamUtils.loadWebCamBitmapManual(u, getUsername(), getPassword(), iScaleDown);
			return b;
		}
		// The MJPEG connection opens lazily and stays open; each foreground call reads the next
		// frame from it.
		if (_is == null) {
			String strCam = getCamInstance();
			String strPath = String.format(URL_PATH_MJPEG, strCam);
			String u = m_strUrlRoot + strPath;
			try {
				// On failure the exception is logged and _is stays null, so this call returns null
				// and the next foreground call reconnects.
				_s = WebCamUtils.createSocketResponse(u, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, (String)null, true);
				_is = _s.getInputStream();
				
				endMarker = CameraUtils.getEndMarkerFromHeaders(_s.getResponseHeadersMap(), END_MARKER);
			} catch (Exception e) {
				Log.d(TAG, "create mjpeg connection failed", e);
			}
		}
		if (_is != null) {
			int iScaleDown = getScaleState().getScaleDown(bForeground);
			Bitmap b = null;
			try {
				// A read exception is treated like a missing frame.
				b = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
			}
			catch (Exception e) {}
			// The stream is dropped after a failed read or an interrupt, so the next foreground
			// call opens a fresh connection.
			if (b == null || Thread.currentThread().isInterrupted()) {
				lostFocus();
			}
			return b;
		}

		return null;
	}
	
	@Override
	public void lostFocus() {
		// The stream is closed before its socket response, and both fields are nulled so getBitmap
		// knows it must reconnect.
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}

	@Override
	public boolean setRelay(int iRelay, boolean bClose) {
		String strCam = getCamInstance();
		// bClose true sends "o" and false sends "c"; for example, instance "2" with true gives
		// do2=o.
		String strCommand = String.format("/cgi-bin/setdo.cgi?do%1$s=%2$s", strCam, bClose ? "o" : "c");
		String u = m_strUrlRoot + strCommand;
		String strResponse = WebCamUtils.loadWebCamTextManual(u,
				getUsername(), getPassword(), 15000);
		return strResponse != null;
	}
	
	@Override
	public boolean gotoHomePosition() {
		String strCam = getCamInstance();
		String strCommand = String.format("/cgi-bin/control.cgi?cam=%1$s&move=home", strCam);
		String u = m_strUrlRoot + strCommand;
		String strResponse = WebCamUtils.loadWebCamTextManual(u,
				getUsername(), getPassword(), 15000);
		return strResponse != null;
	}

	@Override
	public boolean gotoPreset(int iPreset) {
		// The names are loaded lazily; if the fetch returns null, it is tried again on the next
		// preset call.
		if (_presetNames == null)
			_presetNames = CameraUtils.getPresetNames(m_strUrlRoot, getUsername(), getPassword(), CameraUtils.PRESETNAMES_TYPE.MAIN_VSPX);

		// iPreset is one-based: preset 1 reads _presetNames[0]. A null or empty name falls back to
		// the number itself, such as "1".
		String strPresetName = _presetNames != null ? _presetNames[iPreset-1] : null;
		if (strPresetName == null || strPresetName.length() == 0)
			strPresetName = Integer.toString(iPreset);
			
		String strCam = getCamInstance();
		String strCommand = String.format("/cgi-bin/recall.cgi?cam=%1$s&recall=%2$s", strCam, strPresetName);
		String u = m_strUrlRoot + strCommand;
		String strResponse = WebCamUtils.loadWebCamTextManual(u,
				getUsername(), getPassword(), 15000);
		return strResponse != null;
	}

	@Override
	public boolean panKeyDown(PanDirection panDirection) {
		String u = null;
		String strCam = getCamInstance();
		
		// Directions not listed leave u null, so the method returns false without sending a
		// request.
		switch (panDirection) {
		case Down:
			u = m_strUrlRoot + String.format("/cgi-bin/control.cgi?cam=%1$s&move=down", strCam);
			break;
		case Up:
			u = m_strUrlRoot + String.format("/cgi-bin/control.cgi?cam=%1$s&move=up", strCam);
			break;
		case Left:
			u = m_strUrlRoot + String.format("/cgi-bin/control.cgi?cam=%1$s&move=left", strCam);
			break;
		case Right:
			u = m_strUrlRoot + String.format("/cgi-bin/control.cgi?cam=%1$s&move=right", strCam);
			break;
		}

		if (u != null) {
			String strResponse = WebCamUtils.loadWebCamTextManual(u,
					getUsername(), getPassword(), 15000);
			return strResponse != null;
		}
		return false;
	}

	@Override
	public boolean zoomKeyDown(ZOOM zoom) {
		String u = null;
		String strCam = getCamInstance();
		
		// IN maps to tele and OUT to wide; any other value returns false.
		switch (zoom) {
		case IN:
			u = m_strUrlRoot + String.format("/cgi-bin/control.cgi?cam=%1$s&zoom=tele", strCam);
			break;
		case OUT:
			u = m_strUrlRoot + String.format("/cgi-bin/control.cgi?cam=%1$s&zoom=wide", strCam);
			break;
		}

		if (u != null) {
			String strResponse = WebCamUtils.loadWebCamTextManual(u,
					getUsername(), getPassword(), 15000);
			return strResponse != null;
		}
		return false;
	}

	/**
	 * Array order sets the button index that getExtraButtonLabel resolves.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[] {
		ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
		ExtraButtons.EXTRA_LABEL.AUTO_FOCUS,
		ExtraButtons.EXTRA_LABEL.FOCUS_INCR
	};

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int index) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, index);
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extraLabel) {
		String u = null;
		String strCam = getCamInstance();
		
		// FOCUS_DECR sends near, FOCUS_INCR sends far, and AUTO_FOCUS sends auto.
		switch (extraLabel) {
		case FOCUS_DECR:
			u = m_strUrlRoot + String.format("/cgi-bin/control.cgi?cam=%1$s&focus=near", strCam);
			break;
		case FOCUS_INCR:
			u = m_strUrlRoot + String.format("/cgi-bin/control.cgi?cam=%1$s&focus=far", strCam);
			break;
		case AUTO_FOCUS:
			u = m_strUrlRoot + String.format("/cgi-bin/control.cgi?cam=%1$s&focus=auto", strCam);
			break;
		}

		if (u != null) {
			String strResponse = WebCamUtils.loadWebCamTextManual(u,
					getUsername(), getPassword(), 15000);
			return strResponse != null;
		}
		return false;
	}

	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {return true;}
	


	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String make, String model) {
			super(make, model, CAPABILITIES);
		}
		@Override
		public String getComment() {return "Must enable HTTP Port on server (default is 22810)";}
	}
}
