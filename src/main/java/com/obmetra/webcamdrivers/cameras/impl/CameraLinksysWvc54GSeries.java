/*
 * Reads frames from a single MJPEG HTTP stream. getBitmap opens the stream when none is open,
 * reads one frame, and keeps the connection only for foreground calls that succeed; lostFocus
 * closes it. There is no snapshot fallback, so a failed connect or read returns null.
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

public class CameraLinksysWvc54GSeries extends CameraInterface.Stub {
		public static final String CAMERA_PLANET_ICA150 = "Planet ICA-150";
		public static final String CAMERA_LINKSYS_WVC54G = "Linksys WVC54G Series";
		
		static final String URL_PATH_MJPEG = "/img/mjpeg.jpg";
		
		static final int CAPABILITIES = 1;
		
		public static class CameraProvider extends CameraProviderInterface.ClassStub {
			public CameraProvider(String make, String model) {
				super(make, model, CAPABILITIES);
			}
			
			@Override
			public String getComment() {
				return "May require an admin account.";
			}			

		}		
		
	/**
	 * Passed with the response headers to CameraUtils.getEndMarkerFromHeaders, whose result bounds
	 * each frame read.
	 */
	static final byte[] END_MARKER = "--Se".getBytes();
	
	WebCamUtils.CreateSocketResponse _s;
	InputStream _is;
	byte[] endMarker;

	public CameraLinksysWvc54GSeries(CameraProviderInterface camProvider, String baseUrl, String username, String password) {
		super(camProvider, baseUrl, username, password);
	}
	
	@Override
	public Bitmap getBitmap(int width, int height, boolean bForeground) {
		Bitmap bmp = null;
		
		// The connection is reused while _is is non-null. If it throws, the error is logged and _s
		// stays null, so no read happens and null is returned.
		if(_is == null) {
			String url = m_strUrlRoot + URL_PATH_MJPEG;
			try {
				_s = WebCamUtils.createSocketResponse(url, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, (String)null, true);
				_is = _s.getInputStream();
				endMarker = CameraUtils.getEndMarkerFromHeaders(_s.getResponseHeadersMap(), END_MARKER);
			} catch (Exception e) {
				Log.d(TAG, "create mjpeg connection failed", e);
			}
		}
		if(_s != null) {
			int scaleDownStartState = getScaleState().getScaleDown(bForeground);
			try {
				bmp = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, scaleDownStartState,  
						endMarker, null, 0);
			} catch (Exception e) {
			}
			// Background calls always close after one frame, so each one reconnects. A foreground
			// stream stays open across calls until a read fails or the thread is interrupted.
			if(!bForeground || bmp == null || Thread.currentThread().isInterrupted())
				lostFocus();				
		}
		
		return bmp;
	}
	
	/**
	 * Nulls both handles so the next getBitmap opens a new connection.
	 */
	@Override public void lostFocus() {
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}
	
	@Override public void logout() {
		super.logout();
	}
	

}
