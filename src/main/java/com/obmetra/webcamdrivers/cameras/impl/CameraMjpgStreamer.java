/*
 * Reads frames from an MJPG-Streamer server and sends its pan, tilt, reset and LED commands. In
 * the foreground getBitmap keeps one MJPEG stream open in _s and _is and reads the next frame from
 * it on each call. In the background it closes that stream and fetches a single snapshot instead.
 * lostFocus is the teardown path after connection errors, failed frames and interrupts, and the
 * next foreground call reopens the stream.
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

import java.io.InputStream;

public class CameraMjpgStreamer extends CameraInterface.Stub {
	public static final String CAMERA_MJPG_STREAMER = "MJPG-Streamer SourceForge Project";
	static final int CAPABILITIES = 523;

	static final String URL_PATH_IMAGE = "/?action=snapshot";
	static final String URL_PATH_MJPEG = "/?action=stream";

	WebCamUtils.CreateSocketResponse _s;
	InputStream _is;
	/**
	 * Frame end marker, taken again from the response headers each time the stream is opened.
	 */
	byte[] endMarker;

	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
			new CameraProviderInterface.CompatibleMakeModel(
				"ZyXEL"
				, "Zyxel Keenetic MJPG-Streamer"
				, CAMERA_MJPG_STREAMER
			)
		};
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel, CAPABILITIES);
		}
	}

	public CameraMjpgStreamer(
		CameraProviderInterface cpi
		, String strUrlRoot
		, String strUsername
		, String strPassword
	) {
		super(cpi, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public Bitmap getBitmap(int width, int height, boolean bForeground) {
		// A background call drops any open stream before fetching one snapshot, so no socket stays
		// open in the background.
		if ( !bForeground ) {
			lostFocus();
			String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
			int scaleDown = getScaleState().getScaleDown(bForeground);
			return WebCamUtils.loadWebCamBitmapManual(
					strUrl
					, getUsername()
					, getPassword()
					, scaleDown
			)
			;
		}
		Bitmap bitmap = null;
		if ( _is == null ) {
			String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
			try {
				_s = WebCamUtils.createSocketResponse(
					strUrl
					, getUsername()
					, getPassword()
					, null
					, WebCamUtils.READ_TIMEOUT
					, (String)null
					, true
				);
				_is = _s.getInputStream();

				// The marker is taken from the response headers, with END_MARKER_BINARY passed in
				// alongside them.
				endMarker = CameraUtils.getEndMarkerFromHeaders(_s.getResponseHeadersMap(), END_MARKER_BINARY);
			} 
			catch ( Exception e ) {
				Log.d(TAG,"create mjpeg connection failed", e);
				lostFocus();
			}
		}
		if ( _is != null ) {
			int scaleDown = getScaleState().getScaleDown(bForeground);
			try {
				bitmap = WebCamUtils.readBitmapFromInputStreamMjpeg(
					_is
					, false
					, scaleDown
					, endMarker
					, null
					, 0
				);
			}
			catch ( Exception e ) {
			}
			// A failed frame or an interrupt closes the stream so the next foreground call
			// reconnects.
			if ( bitmap == null || Thread.currentThread().isInterrupted() ) {
				lostFocus();		
			}
		}
		return bitmap;
	}

	@Override
	public void lostFocus() {
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}

	@Override
	public boolean gotoHomePosition() {
		// The reply is not checked; true is returned whatever the server answers.
		WebCamUtils.loadWebCamTextManual(
			m_strUrlRoot + "/?action=command&command=reset_pan_tilt"
			, getUsername()
			, getPassword()
			, 15000
		);
		return true;
	}

	@Override
	public boolean panKeyDown(PanDirection mDirection) {
		String strCommand = "/?action=command&command=";
		String strCgiUrl = null;
		// Left and Right map to pan_plus and pan_minus, Up and Down to tilt_minus and tilt_plus;
		// any other direction leaves strCgiUrl null and returns false with no request.
		switch(mDirection) {
			case Left:
				strCgiUrl = m_strUrlRoot + strCommand + "pan_plus";
				break;
			case Right:
				strCgiUrl = m_strUrlRoot + strCommand + "pan_minus";
				break;
			case Up:
				strCgiUrl = m_strUrlRoot + strCommand + "tilt_minus";
				break;
			case Down:
				strCgiUrl = m_strUrlRoot + strCommand + "tilt_plus";
				break;
		}
		if (strCgiUrl != null) {
			WebCamUtils.loadWebCamTextManual(strCgiUrl, getUsername(), getPassword(), 15000);
		}
		else {
			return false;
		}
		return true;
	}

	@Override
	public boolean setRelay(int index, boolean on) {
		// index is ignored: on sends led_on, off sends led_off, and success means only that some
		// reply text came back.
		String strResponse = WebCamUtils.loadWebCamTextManual(
			m_strUrlRoot + "/?action=command&command=" + (on ? "led_on" : "led_off")
			, getUsername()
			, getPassword()
			, 15000
		);
		return strResponse != null;
	}

	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		return true;
	}
}
