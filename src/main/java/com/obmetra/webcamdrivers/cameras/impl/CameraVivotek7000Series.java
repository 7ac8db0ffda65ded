/*
 * Drives Vivotek-style HTTP cameras. It gets frames from the FFmpeg/RTSP path when one is
 * available, and otherwise from either JPEG snapshots or a long-lived MJPEG socket. It also sends
 * camctrl, recall and setdo CGI commands for pan, zoom, home, presets and the relay. m_iMjpeg and
 * _bHasJpeg record what has worked so far, and getBitmap re-calls itself whenever it changes one
 * of them. _s and _is hold the open MJPEG connection between getMjpeg calls, and lostFocus closes
 * both so the next call reconnects.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;

public class CameraVivotek7000Series extends CameraInterface.Stub {
	public static final String CAMERA_VIVOTEK_7xxx = "Vivotek 7xxx Series";
	public static final String CAMERA_ABUS_7206 = "ABUS Digi-Lan TV7206";
	public static final String CAMERA_ABUS_7230_v2 = "ABUS Digi-Lan TV7230 v2";
	public static final String TOSHIBA_IK_WD01A = "Toshiba IK-WD01A";
	public static final String LEVEL1_3021 = "LevelOne 3021";
	public static final String LEVEL1_5011 = "LevelOne 5011";
	public static final String LEVEL1_5030 = "LevelOne 5030";
	public static final String LINKSYS_PVC300 = "Linksys PVC300";
	public static final String CISCO_PVC300 = "Cisco PVC300";
	public static final String DLINK_DCS_5220 = "DLink DCS-5220";
	static final int CAPABILITIES = 4879;

	static final String URL_PATH_MJPEG = "/video.mjpg";
	static final String URL_PATH_IMAGE = "/cgi-bin/viewer/video.jpg";

	WebCamUtils.CreateSocketResponse _s;
	InputStream _is;
	/**
	 * Cache of preset names for presets 1 to 20, indexed by iPreset - 1. A null entry is looked up
	 * again on the next recall.
	 */
	String[] _presetNames = new String[20];
	byte[] endMarker;
	boolean _bHasJpeg = true;
	/**
	 * -1 means the MJPEG path has not been probed yet, 0 means snapshots only, and 1 or 2 selects
	 * /video.mjpg or /video2.mjpg.
	 */
	int m_iMjpeg = -1;

	public CameraVivotek7000Series(CameraProviderInterface provider, String strServer, String strUserName, String strPassword) {
		super(provider, strServer, strUserName, strPassword, 2);
		String strDriverMake = provider.getCameraMakeModel();
		// Model strings containing "7161" or "LevelOne" skip MJPEG probing and start on snapshots.
		if (strDriverMake.contains("7161") || strDriverMake.contains("LevelOne")) {
			m_iMjpeg = 0;
		}
	}

	/**
	 * Opens the MJPEG stream on the first call and keeps it open across foreground calls.
	 * Returns null for index 0 or any unknown index.
	 */
	Bitmap getMjpeg(int iMjpeg, boolean bForeground) {
		Bitmap bitmap = null;

		String strUrl = null;
		switch (iMjpeg) {
			case 0:
				break;
			case 1:
				strUrl = m_strUrlRoot + URL_PATH_MJPEG;
				break;
			case 2:
				strUrl = m_strUrlRoot + "/video2.mjpg";
				break;
			}
		if (strUrl != null) {
			// The connection is opened only when none is held, so consecutive foreground calls
			// keep reading frames from the same stream.
			if (_is == null) {
				try {
					_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
					_is = _s.getInputStream();

					// to see if end tag is included in end-of-frame marker
					endMarker = CameraUtils.getEndMarkerFromHeaders(_s.getResponseHeadersMap(), END_MARKER);
				} catch (Exception e) {
					// On failure _is stays null, so this call returns null and the next call tries
					// to connect again.
					Log.d(TAG, "create mjpeg connection failed", e);
				}
			}

			if (_is != null) {
				int iScale = getScaleState().getScaleDown(bForeground);

				try {
					// ignore frame decode errors
					bitmap = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScale, endMarker, null, 0);
				} catch (Exception e) {
				}
				// close the connection on error or for a background request
				if (bitmap == null || !bForeground) {
					// lostFocus nulls _is, so the next call opens a fresh connection.
					lostFocus();
				}
			}
		}
		return bitmap;
	}

	/**
	 * Order of sources: the FFmpeg frame first, then snapshots or MJPEG depending on the flags. A
	 * failure switches a flag and recurses; recursion ends because each switch is one-way, from
	 * snapshots to MJPEG and from probing to m_iMjpeg 0.
	 */
	public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground) {
		Bitmap bitmap = null;
		// When the RTSP/FFmpeg path has a frame, it takes precedence over both HTTP sources.
		if ((bitmap = getLastFrameFromAudioFfmpeg()) != null) {
			return bitmap;
		}

		// Snapshots are used for background requests, or when MJPEG is not in use, until a snapshot has
		// failed once.
		if ((!bForeground || m_iMjpeg == 0) && _bHasJpeg) {
			// Any open MJPEG socket is closed first, so it is not held while snapshots are in use.
			lostFocus();
			// The format string has no placeholders, so iWidth and iHeight do not change the URL.
			String strParam = String.format("/cgi-bin/viewer/video.jpg", iWidth, iHeight);
			String strUrl = m_strUrlRoot + strParam;

			int iScale = getScaleState().getScaleDown(bForeground);
			bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScale);
			// A cancelled thread is not treated as a camera failure. Otherwise snapshots are
			// turned off for good, and the retry goes to the MJPEG branch.
			if (bitmap == null && !WebCamUtils.isThreadCancelled()) {
				_bHasJpeg = false;
				return getBitmap(iWidth, iHeight, bForeground);
			}
		} else {
			if (m_iMjpeg != -1) {
				bitmap = getMjpeg(m_iMjpeg, bForeground);
			} else {
				// Probes stream 1, then stream 2; the first one that gives a frame is stored in
				// m_iMjpeg and used from then on.
				for (int i = 1; i <= 2; i++) {
					if (WebCamUtils.isThreadCancelled()) {
						break;
					}
					bitmap = getMjpeg(i, bForeground);
					if (bitmap != null) {
						m_iMjpeg = i;
						break;
					}
				}
				// Both streams failed, so m_iMjpeg becomes 0. The retry then uses snapshots if
				// _bHasJpeg is still true, and otherwise getMjpeg(0) returns null.
				if (bitmap == null && !Thread.currentThread().isInterrupted()) {
					m_iMjpeg = 0;
					return getBitmap(iWidth, iHeight, bForeground);
				}
			}
		}

		return bitmap;
	}

	/**
	 * Closing and nulling both fields is what makes getMjpeg reconnect on its next call.
	 */
	public void lostFocus() {
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}

	public boolean gotoHomePosition() {
		// Returns true whatever the camera answers; the response text is not examined.
		String strUrl = m_strUrlRoot + "/cgi-bin/viewer/camctrl.cgi?channel=0&camid=1&move=home";
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return true;
	}

	public boolean gotoPreset(int iPreset) {
		// iPreset must be 1 to 20, or the array index is out of bounds.
		String strPresetName = _presetNames[iPreset - 1];
		if (strPresetName == null) {
			strPresetName = CameraUtils.getPresetName(
					m_strUrlRoot, getUsername(), getPassword(),
					CameraUtils.PRESETNAME_TYPE.CAMCTRL_C0_PRESET, iPreset);
			_presetNames[iPreset - 1] = strPresetName;
		}
		if (strPresetName == null) {
			// With no name found, the preset number itself is sent as the recall value.
			strPresetName = Integer.toString(iPreset);
		}
		String strUrl = m_strUrlRoot + "/cgi-bin/viewer/recall.cgi?channel=0&camid=1&recall=" + strPresetName;
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return true;
	}

	/**
	 * Only the four directions produce a request; any other value returns false without contacting
	 * the camera.
	 */
	public boolean panKeyDown(PanDirection dir) {
		String strUrl = null;
		switch (dir) {
		case Left:
			strUrl = m_strUrlRoot + "/cgi-bin/viewer/camctrl.cgi?channel=0&camid=1&move=left";
			break;
		case Right:
			strUrl = m_strUrlRoot + "/cgi-bin/viewer/camctrl.cgi?channel=0&camid=1&move=right";
			break;
		case Up:
			strUrl = m_strUrlRoot + "/cgi-bin/viewer/camctrl.cgi?channel=0&camid=1&move=up";
			break;
		case Down:
			strUrl = m_strUrlRoot + "/cgi-bin/viewer/camctrl.cgi?channel=0&camid=1&move=down";
			break;
		}
		if (strUrl != null) {
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			return true;
		}

		return false;
	}

	public boolean zoomKeyDown(ZOOM zoom) {
		String strUrl = null;
		switch (zoom) {
		case IN:
			strUrl = m_strUrlRoot + "/cgi-bin/viewer/camctrl.cgi?channel=0&camid=1&zoom=tele";
			break;
		case OUT:
			strUrl = m_strUrlRoot + "/cgi-bin/viewer/camctrl.cgi?channel=0&camid=1&zoom=wide";
			break;
		}
		if (strUrl != null) {
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			return true;
		}

		return false;
	}

	@Override
	public boolean setRelay(int iRelay, boolean bOn) {
		// iRelay is not used; every call sets digital output do0.
		String strUrl = m_strUrlRoot + "/cgi-bin/dido/setdo.cgi?do0=" + (bOn ? "1" : "0");
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return true;
	}

	@Override
	public AudioStub createAudio() {
		String strRtspPath = "/live.sdp";
		String strUrl = m_strUrlRoot + strRtspPath;
		// Example: with m_iMjpeg 1 the audio URL is m_strUrlRoot + "/live2.sdp". For -1, 0 or 2 it
		// is "/live.sdp".
		if (m_iMjpeg == 1) {
			strRtspPath = "/live2.sdp";
			strUrl = m_strUrlRoot + strRtspPath;
		}
		AudioRtspFfmpeg audio = new AudioRtspFfmpeg(strUrl, getUsername(), getPassword());
		audio.setRetrieveVideo(true);
		return audio;
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub {

		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel, CAPABILITIES);
		}

		public String getComment() {
			return "Audio through RTSP may take some time to start.";
		}

	}
}
