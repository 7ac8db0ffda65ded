/*
 * Fetches frames for one channel, chosen by the camera instance text, in two ways. Background
 * calls load a single JPEG snapshot per request. Foreground calls keep one MJPEG connection open
 * across calls and read the next frame from it. The open connection lives in _s, _is and
 * endMarker, which lostFocus clears; a null _is is what makes the next foreground call reconnect.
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

public class CameraSonySntV704 extends CameraInterface.Stub
{		
	public final static String CAMERA_SONY_SNT_V704 = "Sony SNT-V704";
	static final int CAPABILITIES = 17;
	
	public CameraSonySntV704(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	/**
	 * Both URLs take the camera instance text as the channel; for example, instance "2" gives
	 * /CH2/oneshotimage.jpg.
	 */
	static final String URL_PATH_IMAGE = "/CH%1$s/oneshotimage.jpg";
	static final String URL_PATH_MJPEG = "/command/image.cgi?grant=User&channelno=%1$s";
	WebCamUtils.CreateSocketResponse _s;
	InputStream _is;
	/**
	 * Frame delimiter for the MJPEG stream, derived from the response headers and END_MARKER when
	 * the connection opens.
	 */
	byte [] endMarker;

	@Override
	public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground)
	{
		if(!bForeground)
		{
			// Any foreground stream is closed before the snapshot so a background fetch never
			// leaves it open.
			lostFocus();
			
			String strUrlPath = m_strUrlRoot + String.format(URL_PATH_IMAGE, getCamInstance());
			int downScaleState = getScaleState().getScaleDown(bForeground);
			return WebCamUtils.loadWebCamBitmapManual(strUrlPath, getUsername(), getPassword(), downScaleState);
		}
		else
		{
			if(_is == null)
			{
				String strUrlPath = m_strUrlRoot + String.format(URL_PATH_MJPEG, getCamInstance());
				try
				{
		            // Opening failures are only logged; _is stays null, so this call returns null
		            // and the next foreground call tries again.
		            _s = WebCamUtils.createSocketResponse(strUrlPath, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, (String) null, true);
		            _is = _s.getInputStream();
		            endMarker = CameraUtils.getEndMarkerFromHeaders(_s.getResponseHeadersMap(), END_MARKER);
				} catch(Exception e)
				{
					Log.d(TAG, "create mjpeg connection failed", e);
				}
			}
			
			Bitmap bmp = null;

			if(_is != null)
			{
				int downScaleState = getScaleState().getScaleDown(bForeground);
				try
				{
					// Read errors are swallowed and leave bmp null, which the check below treats
					// as a broken stream.
					bmp = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, downScaleState, endMarker, null, 0);
				} catch(Exception e)
				{
				}
				
				// After a failed read or an interrupt the stream is dropped, so the next
				// foreground call reconnects instead of reading from a broken stream.
				if(bmp == null || Thread.currentThread().isInterrupted())
				{
					lostFocus();
				}
			}
			
			return bmp;
		}
	}
	
    /** 
	 * clients must call this at appropriate times to cleanup;
	 */
	@Override
	public void lostFocus()
	{	
		// Clears both references after closing, so the null check on _is in getBitmap reopens the
		// connection later.
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}

	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent()
	{
		// Returns true because background calls fetch single snapshots while foreground calls read
		// from a held stream.
		return true;
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String make_, String model_)
		{
			super(make_, model_, CAPABILITIES);
		}
	}
}
