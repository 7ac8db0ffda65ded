/*
 * Serves background frames as single JPEGs from a separate request, and foreground frames from an
 * MJPEG stream that stays open between calls. Pan/tilt moves and the home position are sent as GET
 * requests to a control CGI with a DirMove code, and any non-null text reply counts as success.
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

public class CameraGrandtecWifiCam extends CameraInterface.Stub {
	
	public static final String CAMERA_MAKE_MODEL = "Grandtec Wifi Cam";
	static final int CAPABILITIES = 11;

	static final String URL_PATH_MJPEG = "/video.cgi";
	static final String URL_PATH_IMAGE = "/still.jpg";
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel, CAPABILITIES);
		}
	}

	WebCamUtils.CreateSocketResponse _s;
	InputStream _is;
	byte endMarker[];
	
	public CameraGrandtecWifiCam(CameraProviderInterface provider,
			String strUrlRoot, String strUsername, String strPassword) {
		super(provider,strUrlRoot,strUsername,strPassword);
	}

	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		// Returns true because background frames come from still.jpg while foreground frames come
		// from video.cgi.
		return true;
	}
	
	@Override
	public Bitmap getBitmap(int w, int h, boolean bForeground) {
		if(!bForeground) {
			// Closes any open stream first, so a background request never leaves the MJPEG
			// connection running.
			lostFocus();
			String strUrl = m_strUrlRoot+URL_PATH_IMAGE;
			int scaleDown = getScaleState().getScaleDown(bForeground);
			return WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), scaleDown);
		}

		Bitmap bm = null;

		if(_s==null) {
			
			String strUrl = m_strUrlRoot+URL_PATH_MJPEG;
			try {
				// Unlike a background request, this opens a stream that is kept and read frame by
				// frame on later foreground calls.
				_s = WebCamUtils.createSocketResponse(strUrl, this.getUsername(), this.getPassword(), null, WebCamUtils.READ_TIMEOUT, (String) null, true);
				_is = _s.getInputStream();
				endMarker = CameraUtils.getEndMarkerFromHeaders(_s.getResponseHeadersMap(), END_MARKER);
			} catch(Exception e) {
				Log.d(TAG, "create mjpeg connection failed", e);
			}
		}
		
		if(_s!=null) {
			int scaleDown = this.getScaleState().getScaleDown(bForeground);
			try {
				bm = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, scaleDown, endMarker, null, 0);
			} catch(Exception e) {
			}
			// The stream stays open between foreground frames. It is closed only when a read fails
			// or the thread is interrupted.
			if(bm==null || Thread.currentThread().isInterrupted()) {
				lostFocus();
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

	@Override
	public boolean gotoHomePosition() {
		// DirMove=5 is the home command. The call waits up to 15 s for a reply.
		String s = WebCamUtils.loadWebCamTextManual(m_strUrlRoot+"/Pantiltctrl.cgi?DirMove=5", getUsername(), getPassword(), 15000);
		return s!=null;
	}
	
	@Override
	public boolean panKeyDown(PanDirection d) {
		String s = null;
		// The DirMove codes are Right 0, Left 1, Up 2, Down 3. Any other direction leaves s null
		// and returns false without a request.
		switch(d) {
		case Left:
			s = m_strUrlRoot+"/Pantiltctrl.cgi?DirMove=1";
			break;
		case Right:
			s = m_strUrlRoot+"/Pantiltctrl.cgi?DirMove=0";
			break;
		case Up:
			s = m_strUrlRoot+"/Pantiltctrl.cgi?DirMove=2";
			break;
		case Down:
			s = m_strUrlRoot+"/Pantiltctrl.cgi?DirMove=3";
			break;
		}
		if(s!=null) {
			s = WebCamUtils.loadWebCamTextManual(s, getUsername(), getPassword(), 15000);
		}
		return s!=null;
	}
	

}
