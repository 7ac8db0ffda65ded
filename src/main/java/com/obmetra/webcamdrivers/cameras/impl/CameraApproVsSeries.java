/*
 * Reads JPEG frames from one long-lived multipart stream for the channel given by getCamInstance.
 * getBitmap opens the connection on demand and keeps `_s`, `_is` and `endMarker` across calls.
 * lostFocus closes the stream and clears both fields, so the next call reconnects. The connection
 * is also dropped after any background call, failed read or interruption.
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

public class CameraApproVsSeries extends CameraInterface.Stub
{
	static final String TAG = CameraApproVsSeries.class.getSimpleName();

	public static final String CAMERA_MAKE_MODEL = "Appro VS Series";
	static final String URL_PATH_MJPEG = "/ipcam/mjpeg.cgi?ch=%1$s";

	static final int CAPABILITIES = 17;

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strMake, String strModel)
		{
			super(strMake, strModel, CAPABILITIES);
		}
	}

	byte[] endMarker;

	WebCamUtils.CreateSocketResponse _s;
	InputStream _is;

	public CameraApproVsSeries(CameraProviderInterface providerInterface, String strUrlRoot, String strUsername, String strPassword)
	{
		super(providerInterface, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public Bitmap getBitmap(int iMaxWidth, int iMaxHeight, boolean bForeground)
	{
		Bitmap bitmap = null;
		if (_s == null)
		{
			// The channel string goes into `%1$s` as it stands, without encoding.
			String strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, getCamInstance());
			try
			{
				_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, (String) null, true);
				_is = _s.getInputStream();
				endMarker = CameraUtils.getEndMarkerFromHeaders(_s.getResponseHeadersMap(), END_MARKER);
			}
			catch (Exception ex)
			{
				Log.d(TAG, "create mjpeg connection failed", ex);
			}
		}
		if (_s != null)
		{
			int iScaleDown = getScaleState().getScaleDown(bForeground);
			try
			{
				// Read errors are swallowed and leave bitmap null, which then closes the
				// connection below.
				bitmap = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
			}
			catch (Exception ex)
			{
				
			}
			
			if (!bForeground || bitmap == null || Thread.currentThread().isInterrupted())
			{
				lostFocus();
			}
		}
		return bitmap;
	}

	@Override
	public void lostFocus()
	{
		// The stream is closed before the socket response, and both are cleared so that `_s ==
		// null` triggers a reconnect.
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}
	
}
