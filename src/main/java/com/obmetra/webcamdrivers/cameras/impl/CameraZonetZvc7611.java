/*
 * Reads frames from the camera's MJPEG stream at a fixed path and keeps the connection open
 * between foreground calls. getBitmap opens the stream when none is held and reads one frame. It
 * then closes the stream through lostFocus after a background call, a failed read or an interrupt,
 * so the next call reconnects.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

import java.io.InputStream;

public class CameraZonetZvc7611 extends CameraInterface.Stub {

	public static final String CAMERA_ZONET_ZVC = "Zonet ZVC7611";
	final static int CAPABILITIES = 1;
	final static String TAG = "CameraZonetZvc7611";
	final static String URL_PATH_MJPEG = "/mjpg/video.mjpg";
	/**
	 * Stream and socket of the current connection; a null _s means getBitmap will try to open a
	 * new one.
	 */
	InputStream _is;
	WebCamUtils.CreateSocketResponse _s;
	byte[] endMarker;

	public CameraZonetZvc7611(CameraProviderInterface providerInterface, String strUrlRoot, String strUsername, String strPassword) {
		super(providerInterface, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground) {
		String strImageUrl = m_strUrlRoot + URL_PATH_MJPEG;
		if (_s == null) {
            try {
            	// Opens the connection with WebCamUtils' Firefox request header and the user's
            	// credentials, then takes the frame delimiter from the response headers.
            	_is = (_s = WebCamUtils.createSocketResponse(strImageUrl, getUsername(), getPassword(), WebCamUtils.getFirefoxRequestHeader(), WebCamUtils.READ_TIMEOUT, (String) null, true)).getInputStream();
				endMarker = CameraUtils.getEndMarkerFromHeaders(_s.getResponseHeadersMap(), END_MARKER);
            }
            catch (Exception e) {
                Log.d(TAG, "create mjpeg connection failed", e);
            }
		}
		Bitmap bmp = null;
		// If createSocketResponse failed, _s stays null and null is returned without any read.
		if (_s != null) {
			int iScaleDown = getScaleState().getScaleDown(bForeground);
			try {
				bmp = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
			} catch (Exception e) {
			}
			// keep the stream open only while streaming successfully
			if (!bForeground || bmp == null || Thread.currentThread().isInterrupted()) {
				lostFocus();
			}
		}
		return bmp;
	}
	
	@Override
	public void lostFocus() {
		CloseUtils.close(_is); _is = null; 
		WebCamUtils.close(_s); _s = null;
	}
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strMake, String strModel) { super(strMake, strModel, CAPABILITIES); }
	}
}
