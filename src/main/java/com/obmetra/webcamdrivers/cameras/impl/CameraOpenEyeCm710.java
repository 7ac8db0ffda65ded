package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;

import org.apache.http.HttpEntity;

public class CameraOpenEyeCm710 extends CameraInterface.Stub {
	public static final String CAMERA_OPENEYE_CM710 = "OpenEye CM-710";
	public static final String CAMERA_LEVELONE_FCS5051 = "LevelOne FCS-5051";
	public static final String CAMERA_PROCCTV_CAMVIEW_FH = "PROCCTV CamView FH Series";
	
	static final int CAPABILITIES = 1;
	static final String URL_PATH_MJPEG = "/";
	static final int DEFAULT_PORT = 5400;
	
	byte[] endMarker;
	InputStream _is;
	
	public CameraOpenEyeCm710(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		try {
			URL url = new URL(strUrlRoot);
			String strIp = url.getHost();
			int iPort = url.getPort();
			if (iPort < 0)
				iPort = CameraOpenEyeCm710.DEFAULT_PORT;
			
			m_strUrlRoot = "http://" + strIp + ":" + iPort;
		} catch (Exception e) {}
	}
	
	/**
	 * Tells the settings screen to ask for a port, labels that port, and offers DEFAULT_PORT as
	 * the suggested value.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		
		@Override
		public CameraProviderInterface.PROTOCOL getProtocol() {
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}
		
		@Override
		public String getComment() {
			return "The default MJPEG over HTTP port is " + getDefaultPort();
		}

		@Override
		public String getPortLabel() {
			return "MJPEG Port";
		}
		
		@Override
		public int getDefaultPort() {
			return CameraOpenEyeCm710.DEFAULT_PORT;
		}
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap output = null;
		int iScaleDown;

		// A null _is means no open stream, either on the first call or after lostFocus, so a new
		// connection is made. If that fails, _is stays null and the call returns null.
		if (_is == null) {
			String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
			try {
				HttpEntity e = WebCamUtils.createSocketInputStreamDigest(strUrl, getUsername(), getPassword(), null, 20000, null, null).getEntity();
				_is = e.getContent();
				// The stream is wrapped in a buffer of READBUF_SIZE only when it lacks mark
				// support.
				if (!_is.markSupported())
					_is = new BufferedInputStream(_is, ResourceUtils.READBUF_SIZE);
				// The frame boundary marker comes from the response content type, with
				// END_MARKER_BINARY passed in as well.
				endMarker = CameraUtils.getEndMarkerFromHeader(e.getContentType(), END_MARKER_BINARY);
			} catch (Exception e) {
				Log.d(TAG,"create mjpeg connection failed",e);
			}
		}
		
		if (_is != null) {
			iScaleDown = getScaleState().getScaleDown(bIsVisible);
			try {
				output = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
				getScaleState().setLastSize(output, iScreenWidth, iScreenHeight, bIsVisible);
			} catch (Exception e) {}
			// The connection is dropped when the view is hidden, no frame was read, or the thread
			// was interrupted, so the next visible call starts fresh.
			if (!bIsVisible || (output == null) || Thread.currentThread().isInterrupted())
				lostFocus();
		}

		return output;
	}
	
	@Override
	public void lostFocus() {
		// Aborts the thread-local client, closes the stream, and nulls _is so getBitmap knows to
		// reconnect.
		WebCamUtils.abortThreadLocalHttpClient();
		CloseUtils.close(_is);
		_is = null;
	}
}
