/*
 * Reads JPEG frames from an MJPEG HTTP stream kept open between calls, and switches to single JPEG
 * snapshots when the stream can't be used. m_bUseMjpeg starts true and is cleared when opening the
 * stream throws, or when a newly opened stream yields no frame. After that, calls fetch snapshots.
 * lostFocus closes the stream and the response, both on focus changes and after failed reads.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

import java.io.InputStream;

public class CameraMarmitekRobocam21 extends CameraTrendNetIp410n422Series {
	public static final String CAMERA_MARMITEK_ROBOCAM21 = "Marmitek IP RoboCam 21";
	public static final String CAMERA_MARMITEK_ROBOCAM_1011_X41 = "Marmitek IP RoboCam 10/11/541/641";
	public static final String CAMERA_ALINK_IPC1 = "A-Link IPC1";
	public static final String CAMERA_ALINK_IPC2 = "A-Link IPC2";
	public static final String CAMERA_SWANN_IP3G_1000 = "Swann IP-3G ConnectCam 1000";
	public static final String CAMERA_AIRLINK_747 = "Airlink SkyIPCam 747 Series";
	public static final String CAMERA_AIRLINK_500 = "Airlink AICN500 Series";
	public static final String CAMERA_TRENDNET_TV_VS1P = "TRENDnet TV-VS1P";
	public static final String CAMERA_MARMITEK_IP_EYE_ANYWHERE = "Marmitek IP Eye Anywhere";
	public static final String CAMERA_C54NETCAM2 = "Conceptronic C54NETCAM2";
	public static final String CAMERA_DLINK_DCS_935 = "DLink DCS-935";
	public static final String CAMERA_MICRONET_SP5521 = "Micronet SP5521";
	public static final String CAMERA_FITI_CS1300 = "Fitivision CS1300";
	public static final String CAMERA_DIGICOM_100W = "Digicom 100W";
	public static final String CAMERA_ALLNET_2281 = "Allnet 2281";
	static final int CAPABILITIES = 21007;

	/**
	 * Open MJPEG stream; null makes the next call reconnect.
	 */
	InputStream _is;
	WebCamUtils.CreateSocketResponse _s;
	/**
	 * Frame end marker taken from the response headers, with END_MARKER passed in, and used for
	 * every read on this connection.
	 */
	byte endMarker[];

	public CameraMarmitekRobocam21(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		// Only this model sets _iMdOnOffType to 1.
		if (CAMERA_DLINK_DCS_935.equals(getProvider().getCameraMakeModel()))
			_iMdOnOffType = 1;
	}

	static final String URL_PATH_IMAGE = "/cgi/jpg/image.cgi";
	static final String URL_PATH_MJPEG = "/cgi/mjpg/mjpeg.cgi";
	boolean m_bUseMjpeg = true;

	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		return false;
	}
	
	@Override
	public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground) {
		// Snapshot mode first closes any stream left open from MJPEG mode.
		if (!m_bUseMjpeg) {
			lostFocus();
			String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
			int scaleDown = getScaleState().getScaleDown(bForeground);
			Bitmap bm = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), scaleDown);
			return bm;
		}
		
		Bitmap bm = null;
		
		boolean bConnecting = false;
		if (_is == null) {
			bConnecting = true;
			String strUrl = m_strUrlRoot + URL_PATH_MJPEG;

			try {			
				// Any failure here clears m_bUseMjpeg, so later calls use snapshots.
				_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, (String) null, true);
				_is = _s.getInputStream();
				endMarker = CameraUtils.getEndMarkerFromHeaders(_s.getResponseHeadersMap(),
						END_MARKER);
			} catch (Exception e) {
				Log.d(TAG, "create mjpeg connection failed", e);
				m_bUseMjpeg = false;
			}
		} else
			bConnecting = false;
		
		if (_is != null) {
			int scaleDown = getScaleState().getScaleDown(bForeground);
			try {
				// Read errors are swallowed, leaving bm null.
				bm = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, scaleDown,
						endMarker, null, 0);
			} catch (Exception e) {
			}
					
			// The connection is dropped after a failed read or an interrupt, so the next call
			// reconnects.
			if (bm == null || Thread.currentThread().isInterrupted())
				lostFocus();
			
			// A fresh stream that gives no frame switches to snapshots and recurses once, unless
			// interrupted; the recursion ends because m_bUseMjpeg is now false.
			if (bConnecting == true) {
				if (bm == null) {
					m_bUseMjpeg = false;
					if (!Thread.currentThread().isInterrupted())
						return getBitmap(iWidth, iHeight, bForeground);
				}
			}
			
		}
	
		return bm;
	}
	
	@Override
	public void lostFocus() {
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}

	static public class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel, CAPABILITIES);
		}
	}
}
