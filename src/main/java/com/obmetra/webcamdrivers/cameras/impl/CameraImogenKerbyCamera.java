/*
 * Keeps one MJPEG HTTP connection open across calls and reads one frame per getBitmap. The socket,
 * its input stream and the part boundary are created together on first use. lostFocus drops the
 * socket and stream together, so the next call reconnects and reads the boundary again.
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

public class CameraImogenKerbyCamera extends CameraInterface.Stub
{
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String make, String model)
		{
			super(make, model, CAPABILITIES);
		}
	}

	final static String TAG = "CameraImogenKerbyCamera";
	public static final String CAMERA_IMOGEN_KERBY = "Imogen Kerby Wireless Camera";
	final static String URL_PATH_MJPEG = "/video.cgi";
	final static int CAPABILITIES = 1;
	/**
	 * Handed to getEndMarkerFromHeaders along with the response headers; endMarker holds what that
	 * call returns.
	 */
	final static byte[] END_MARKER = "--==".getBytes();

	WebCamUtils.CreateSocketResponse _s;
	InputStream _is;
	byte[] endMarker;

	public CameraImogenKerbyCamera(CameraProviderInterface cpi, String strUrlRoot, String username, String password)
	{
		super(cpi, strUrlRoot, username, password);
	}

	@Override
	public Bitmap getBitmap(int width, int height, boolean bForeground)
	{
		// Connects only when no socket is held. A failure is logged and leaves the method
		// returning null, so the next call tries again.
		if (_s == null)
		{
			String url = m_strUrlRoot + URL_PATH_MJPEG;
			try
			{
				// Sends a Firefox-style request header with the WebCamUtils read timeout.
				_s = WebCamUtils.createSocketResponse(url, getUsername(),
						getPassword(), WebCamUtils.getFirefoxRequestHeader(),
						WebCamUtils.READ_TIMEOUT, (String) null, true);
				_is = _s.getInputStream();
				endMarker = CameraUtils.getEndMarkerFromHeaders(_s.getResponseHeadersMap(), END_MARKER);
			}
			catch (Exception e)
			{
				Log.d(TAG, "create mjpeg connection failed", e);
			}
		}

		Bitmap b = null;
		if (_s != null)
		{
			int nScaleDown = getScaleState().getScaleDown(bForeground);
			try
			{
				// Read errors are swallowed, leaving b null, which then closes the connection
				// below.
				b = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, nScaleDown, endMarker, null, 0);
			}
			catch (Exception e)
			{
			}
			// The stream stays open only when bForeground is set, the frame was read
			// and the thread is not interrupted. Otherwise it is closed so the next call
			// reconnects.
			if (!bForeground || b == null || Thread.currentThread().isInterrupted())
				lostFocus();
		}
		return b;
	}

	@Override
	public void lostFocus()
	{
		// The stream is closed before the socket and both are nulled. endMarker is kept but is
		// overwritten on the next connect.
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}

}
