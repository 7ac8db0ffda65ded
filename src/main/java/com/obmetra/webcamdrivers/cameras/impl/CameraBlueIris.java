/*
 * Pulls images and sends pan, zoom and preset commands to a camera served over HTTP, addressing it
 * by a name that getCamName resolves once from the Ch.# value. Background calls fetch one still
 * per call; foreground calls keep an MJPEG connection in _s and _is across calls and read one
 * frame each time, and lostFocus closes it. Each command reports success when its request returns
 * any non-null text.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;

public class CameraBlueIris extends CameraInterface.Stub {
	static final int CAPABILITIES = 285;

	static final String URL_PATH_MJPEG = "/mjpg/%1$s";
	static final String URL_PATH_IMAGE = "/image/%1$s";
	public static final String CAMERA_MAKE_MODEL = "Blue Iris";

	/**
	 * Cached by getCamName; stays null while the lookup fails, so each call retries.
	 */
	String m_strCamName;
	/**
	 * Open MJPEG connection, its stream and frame end marker; set together in getBitmap and
	 * cleared by lostFocus.
	 */
	WebCamUtils.CreateSocketResponse _s;
	InputStream _is;
	byte[] endMarker;

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strMake, String strBrandModel) {
			super(strMake, strBrandModel, CAPABILITIES);
		}

		/** info to display on add camera page/activity */
		@Override
		public String getComment() {
			return "Enter camera index or camera name into Ch.# field.";
		}
	}

	public CameraBlueIris(CameraProviderInterface camProvider, String urlRoot, String username, String password) {
		super(camProvider, urlRoot, username, password);
	}

	/**
	 * A number in the instance is a one-based index; anything else is taken as the name. For an
	 * index, jpegpull.htm is scanned for each ";no;" match, the name being the text between the
	 * preceding '/' and the match; entries named index, or with '+' seven characters after the
	 * match, are skipped. Example: Ch.# 2 gives iCh 1, so the second remaining name is used.
	 */
	String getCamName() {
		if (m_strCamName == null) {
			int iCh = StringUtils.toint(getCamInstance(), -1);
			if (iCh < 0) {
				m_strCamName = getCamInstance(); // maybe camera name provided by user
			} else {
				iCh--; // channels zero based
				String strUrl = m_strUrlRoot + "/jpegpull.htm";
				String strData = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
				if (strData != null) {
					int index = 0, cams = 0;
					while ((index = strData.indexOf(";no;", index)) > 0) {
						if (strData.charAt(index + 7) != '+') {
							String strCamName = strData.substring(strData.lastIndexOf('/', index) + 1, index);
							if (!"index".equals(strCamName)) {
								if (iCh == cams) {
									m_strCamName = strCamName;
									break;
								} else {
									cams++;
								}
							}
						}
						index++;
					}
				}
			}
		}
		return m_strCamName;
	}

	@Override
	public Bitmap getBitmap(int width, int height, boolean bForeground) {
		String strCamName = getCamName();
		Bitmap bitmap = null;
		if (strCamName == null) {
			return null;
		}
		if (!bForeground) {
			// Background calls close any open stream first, so leaving foreground releases the
			// socket.
			lostFocus();
			{
				String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, strCamName);
				int scaleDown = getScaleState().getScaleDown(bForeground);
				bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), scaleDown);
			}
		} else {
			if (_s == null) {
				String strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, strCamName);
				try {
					// Opened once and kept for later foreground calls; a failure is only logged,
					// leaving _s null so this call returns null and the next one tries again.
					_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null,
							WebCamUtils.READ_TIMEOUT, (String) null, true);
					_is = _s.getInputStream();
					// The frame end marker is derived from the response headers and
					// END_MARKER_BINARY, then reused for every frame read.
					endMarker = CameraUtils.getEndMarkerFromHeaders(_s.getResponseHeadersMap(), END_MARKER_BINARY);
				} catch (Exception e) {
					Log.d(TAG, "create mjpeg connection failed", e);
				}
			}
			if (_s != null) {
				int scaleDown = getScaleState().getScaleDown(bForeground);
				try {
					// An exception here leaves bitmap null, which closes the connection below.
					bitmap = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, scaleDown, endMarker, null, 0);
				} catch (Exception e) {
				}
				if (bitmap == null
						|| Thread.currentThread().isInterrupted()) { // task cancel or streaming failure results in fall back to snapshots
					// Closing the stream makes the next foreground call reconnect.
					lostFocus();
				}
			}
		}
		return bitmap;
	}

	@Override
	public void lostFocus() {
		// Also called by getBitmap before every background fetch and after a failed frame.
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}

	/**
	 * presets map to camera positions starting at 7
	 */
	@Override
	public boolean gotoPreset(int iPreset) {
		String strCamName = getCamName();
		if (strCamName == null) {
			return false;
		}
		// Example: preset 1 becomes /cam/<name>/pos=8.
		int iPos = iPreset + 7;
		String command = "pos=" + iPos;
		String strUri = String.format("/cam/%1$s/" + command, strCamName);
		String strUrl1 = m_strUrlRoot + strUri;
		String strData = WebCamUtils.loadWebCamTextManual(strUrl1, getUsername(), getPassword(), 15000);
		return strData != null ? true : false;
	}

	/**
	 * pos 0 left, 1 right, 2 up, 3 down
	 */
	@Override
	public boolean panKeyDown(PanDirection direction) {
		String strCamName = getCamName();
		if (strCamName == null) {
			return false;
		}
		String command = null;
		// Key down sends updown=1 and panKeyUp sends updown=2 for the same position number;
		// directions outside these four send nothing and return false.
		switch (direction) {
			case Left:
				command = String.format("/cam/%1$s/pos=0?updown=1", strCamName);
				break;
			case Right:
				command = String.format("/cam/%1$s/pos=1?updown=1", strCamName);
				break;
			case Up:
				command = String.format("/cam/%1$s/pos=2?updown=1", strCamName);
				break;
			case Down:
				command = String.format("/cam/%1$s/pos=3?updown=1", strCamName);
				break;
		}
		if (command != null) {
			String strUrl1 = m_strUrlRoot + command;
			String strData = WebCamUtils.loadWebCamTextManual(strUrl1, getUsername(), getPassword(), 15000);
			return strData != null ? true : false;
		}
		return false;
	}

	@Override
	public boolean panKeyUp(PanDirection direction) {
		String strCamName = getCamName();
		if (strCamName == null) {
			return false;
		}
		String command = null;
		switch (direction) {
			case Left:
				command = String.format("/cam/%1$s/pos=0?updown=2", strCamName);
				break;
			case Right:
				command = String.format("/cam/%1$s/pos=1?updown=2", strCamName);
				break;
			case Up:
				command = String.format("/cam/%1$s/pos=2?updown=2", strCamName);
				break;
			case Down:
				command = String.format("/cam/%1$s/pos=3?updown=2", strCamName);
				break;
		}
		if (command != null) {
			String strUrl1 = m_strUrlRoot + command;
			String strData = WebCamUtils.loadWebCamTextManual(strUrl1, getUsername(), getPassword(), 15000);
			return strData != null ? true : false;
		}
		return false;
	}

	@Override
	public boolean zoomKeyDown(ZOOM zoom) {
		String strCamName = getCamName();
		if (strCamName == null) {
			return false;
		}
		String command = null;
		// Zoom uses positions 5 (in) and 6 (out) with the same updown=1 and updown=2 pairing as
		// panning.
		switch (zoom) {
		case IN: {
			command = String.format("/cam/%1$s/pos=5?updown=1", strCamName);
		}
			break;
		case OUT: {
			command = String.format("/cam/%1$s/pos=6?updown=1", strCamName);
		}
			break;
		}

		if (command != null) {
			downCmdStart();
			String strUrl1 = m_strUrlRoot + command;
			String strData = WebCamUtils.loadWebCamTextManual(strUrl1, getUsername(), getPassword(), 15000);
			return strData != null ? true : false;
		}
		return false;
	}

	@Override
	public boolean zoomKeyUp(ZOOM zoom) {
		String strCamName = getCamName();
		if (strCamName == null) {
			return false;
		}
		String command = null;
		switch (zoom) {
		case IN: {
			command = String.format("/cam/%1$s/pos=5?updown=2", strCamName);
		}
			break;
		case OUT: {
			command = String.format("/cam/%1$s/pos=6?updown=2", strCamName);
		}
			break;
		}

		if (command != null) {
			// Pairs with downCmdStart in zoomKeyDown; both are called before the request is sent.
			upCmdStart(100);
			String strUrl1 = m_strUrlRoot + command;
			String strData = WebCamUtils.loadWebCamTextManual(strUrl1, getUsername(), getPassword(), 15000);
			return strData != null ? true : false;
		}
		return false;
	}

	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		// Background calls fetch single stills while foreground calls read from a held MJPEG
		// stream.
		return true;
	}
}
