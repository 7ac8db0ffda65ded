/*
 * Loads frames either as snapshots or from a multipart stream kept open between calls, sizing both
 * requests by sensor dimensions queried from the camera. Width and then height are fetched on the
 * first call, and again on later calls while the camera does not answer. A zero height selects the
 * fixed /img.jpg snapshot. Otherwise foreground calls read from the stream held in `_s` and `_is`,
 * while background calls close it and fetch one image.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

import java.io.InputStream;

public class CameraArecontAvSeries extends CameraInterface.Stub
{

	public static final String CAMERA_MAKE_MODEL = "Arecont AV Series";
	/**
	 * The channel is appended straight after the path; for example, channel "2" on a 1600x1200
	 * sensor gives /mjpeg2?res=half&x1=1600&y1=1200, and a blank channel gives
	 * /mjpeg?res=half&x1=1600&y1=1200.
	 */
	static final String URL_PATH_MJPEG = "/mjpeg%1$s?res=half&x1=%2$d&y1=%3$d";
	static final String URL_PATH_IMAGE = "/image%1$s?res=half&x1=%2$d&y1=%3$d";
	static final String URL_PATH_IMAGE_SIMPLE = "/img.jpg";
	
	static final int CAPABILITIES = 17;

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strMake, String strModel)
		{
			super(strMake, strModel, CAPABILITIES);
		}

		@Override
		public String getComment()
		{
			return "Leave Ch.# field blank for single channel models.";
		}
	}


	InputStream _is;
	WebCamUtils.CreateSocketResponse _s;
	/**
	 * Default boundary used when the response headers name none.
	 */
	final static byte[] END_MARKER = "--fb".getBytes(); 
	byte[] endMarker;

	public CameraArecontAvSeries(CameraProviderInterface providerInterface, String strUrlRoot, String strUsername, String strPassword)
	{
		super(providerInterface, strUrlRoot, strUsername, strPassword);
		getScaleState().setInitialScaleDown(2, 4);
	}

	/**
	 * -1 means not yet known; a height of 0 means sizes are unusable and the simple snapshot is
	 * used.
	 */
	int _iSensorWidth = -1;
	int _iSensorHeight = -1;

	@Override
	public Bitmap getBitmap(int iMaxWidth, int iMaxHeight, boolean bForeground)
	{
		Bitmap bitmap = null;
		// Queried until the camera answers, since only an unreachable camera leaves the width
		// negative. The number after '=' in the reply is used.
		if (_iSensorWidth < 0)
		{
			String strUrl = m_strUrlRoot + "/get?sensorwidth";
			String strText = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			// For example, a reply of "sensorwidth=1600" gives 1600, and a reply with no number
			// after '=' gives 0.
			_iSensorWidth = StringUtils.toint(StringUtils.getValueBetween(strText, "=", null), 0);
			if (_iSensorWidth > 0)
			{
				strUrl = m_strUrlRoot + "/get?sensorheight";
				_iSensorHeight = StringUtils.toint(StringUtils.getValueBetween(WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000), "=", null), 0);
			}
			else
			{
				_iSensorHeight = 0;
				if (strText == null)
				{
					// Setting the width back to -1 repeats the query on the next call; this call
					// meanwhile uses the simple snapshot, because the height is 0.
					_iSensorWidth = -1;
				}
			}
		}

		String strCamInstance = "";

		if (m_strCamInstance != null)
		{
			strCamInstance = m_strCamInstance;
		}
		// Background calls and cameras with unknown sizes always take the single-image path.
		if (!bForeground || _iSensorHeight == 0)
		{
			lostFocus();
			String strImageUrl;
			if (_iSensorHeight == 0)
			{
				strImageUrl = m_strUrlRoot + URL_PATH_IMAGE_SIMPLE;
			}
			else
			{
				strImageUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, strCamInstance, _iSensorWidth, _iSensorHeight);
			}
			int iScaleDown = getScaleState().getScaleDown(bForeground);
			bitmap = WebCamUtils.loadWebCamBitmapManual(strImageUrl, getUsername(), getPassword(), iScaleDown);
		}
		else
		{
			if (_is == null)
			{
				String strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, strCamInstance, _iSensorWidth, _iSensorHeight);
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
			if (_is != null)
			{
				int iScaleDown = getScaleState().getScaleDown(bForeground);
				try
				{
					bitmap = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
				}
				catch (Exception ex)
				{
					
				}
				// A failed or interrupted read closes the stream, so the next foreground call
				// reopens it.
				if (bitmap == null || Thread.currentThread().isInterrupted())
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
	public boolean isBackgroundForegroundBitmapMethodsDifferent()
	{
		// Foreground and background calls take different paths: the stream and a single image.
		return true;
	}
}
