/*
 * Serves frames from an AbelCam server in two ways. Foreground calls read successive frames from
 * one MJPEG stream held in _s and _is. Background calls close that stream and fetch a single still
 * image instead. lostFocus closes and clears both fields, so any later foreground call reconnects.
 * isBackgroundForegroundBitmapMethodsDifferent reports that the two paths differ.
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

public class CameraAbelCamWebCamServer extends CameraInterface.Stub
{
	public static final String CAMERA_MAKE_MODEL = "AbelCam WebCam Server";

	final static String TAG = CameraAbelCamWebCamServer.class.getSimpleName();

	final static int CAPABILITIES = 1;

	final static String URL_PATH_MJPEG = "/screen.mjpg";
	final static String URL_PATH_IMAGE = "/screen.jpg";

	InputStream _is;
	WebCamUtils.CreateSocketResponse _s;

    public CameraAbelCamWebCamServer(CameraProviderInterface cameraClassStubInterface, String strUrlRoot, String strUsername, String strPassword) {
		super(cameraClassStubInterface, strUrlRoot, strUsername, strPassword);
	}

	byte[] endMarker;

	@Override
	public Bitmap getBitmap(int viewwidth, int viewheight, boolean bForeground)
	{
		Bitmap bitmap = null;
		// Background calls fetch one JPEG and first close any open MJPEG stream. The stream
		// therefore stays open only while foreground frames are requested.
		if(!bForeground)
		{
			lostFocus();
			String url = m_strUrlRoot + URL_PATH_IMAGE;
			int iScale = getScaleState().getScaleDown(bForeground);
			// The still request passes the literal PASS_BLANK_USERNAME in place of getUsername(),
			// while the stream connection below passes getUsername().
			bitmap = WebCamUtils.loadWebCamBitmapManual(url, "PASS_BLANK_USERNAME", getPassword(), iScale);
		}
		else
		{
			// Connects lazily. On failure the exception is logged and _s stays null, so this call
			// returns null and the next foreground call retries.
			if(_s==null)
			{
				String urlmjpeg = m_strUrlRoot + URL_PATH_MJPEG;
				try
				{
					_s = WebCamUtils.createSocketResponse(urlmjpeg, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, (String)null, true);
					_is = _s.getInputStream();
					// END_MARKER_BINARY is inherited, not declared here, and serves as the
					// fallback for the end marker read from the headers.
					endMarker = CameraUtils.getEndMarkerFromHeaders(_s.getResponseHeadersMap(), END_MARKER_BINARY);
				}
				catch(Exception e)
				{
					Log.d(TAG, "create mjpeg connection failed",e);
				}
			}

			if(_s!=null)
			{
				int iScale = getScaleState().getScaleDown(bForeground);
				try
				{
					// A read exception is swallowed and leaves bitmap null.
					bitmap = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScale, endMarker, null, 0);
				}
				catch(Exception e)
				{
				}
				// A good frame leaves the stream open for the next foreground call. A null frame
				// or an interrupted thread closes it.
				if(bitmap==null  || Thread.currentThread().isInterrupted())
				{
					lostFocus();
				}
			}
		}

		return bitmap;
	}

	@Override
	public void lostFocus()
	{
		CloseUtils.close(_is);
		_is = null;

		WebCamUtils.close(_s);
		_s = null;
	}

	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		return true;
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String cameraMakeProviding, String strModelProviding) {
			super(cameraMakeProviding, strModelProviding, CAPABILITIES);
		}
	}
}
