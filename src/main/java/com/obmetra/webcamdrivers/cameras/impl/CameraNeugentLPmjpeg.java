/*
 * Reads frames for one Neugent LP DVR channel through stream_jpeg.cgi. Background calls fetch a
 * single image with multipart=0, after closing any open stream. Foreground calls keep one
 * multipart connection open across calls and read one frame from it each time. lostFocus closes
 * that connection, and the next foreground call reopens it.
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

public class CameraNeugentLPmjpeg extends CameraInterface.Stub
{
	public final static String	CAMERA_MAKE_MODEL = "Neugent LP mjpeg DVR";	
    static final int CAPABILITIES = 17;

	static final String URL_PATH_IMAGE = "/cgi-bin/stream_jpeg.cgi?channel=%1$s&fps=1&multipart=0";
	static final String URL_PATH_MJPEG = "/cgi-bin/stream_jpeg.cgi?channel=%1$s&fps=1&multipart=1";
	
    WebCamUtils.CreateSocketResponse _s;
    InputStream _is;
    int m_iCamInstance;
    /**
     * Fallback frame boundary, used when the response headers give none.
     */
    static final byte[] END_MARKER = "--MJ".getBytes();
    byte[] endMarker;
    static final String TAG = CameraNeugentLPmjpeg.class.getSimpleName();
    
	public CameraNeugentLPmjpeg(CameraProviderInterface cp, String url, String username, String password)
    {
    	super(cp, url, username, password);
    }
	
    @Override
	public void setCamInstance(String strCamInstance)
	{
		super.setCamInstance(strCamInstance);		
		// Stored zero-based: Ch.# 1 becomes channel=0, and a non-numeric Ch.# also gives 0.
		m_iCamInstance = StringUtils.toint(strCamInstance, 1)-1;
	}    
    
    @Override
	public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground)
	{
		String strSize = "QCIF";
		if (bForeground && iWidth > 192)
		{
			if (iWidth > 368)
			{
				strSize = "VGA";
			}
			else
			{
				strSize = "CIF";
			}
		}
    	Bitmap bitmap = null;
		if (!bForeground)
		{
			lostFocus();
			String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, m_iCamInstance, strSize);
			int iScale = getScaleState().getScaleDown(bForeground);
			bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScale);
		}
		else
		{
			if (_is == null)
			{
				String strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, m_iCamInstance, strSize);
				try
				{
					// A failed connect is only logged and the call returns null; the next
					// foreground call tries again.
					_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, (String) null, true);
					_is = _s.getInputStream();				
					endMarker = CameraUtils.getEndMarkerFromHeaders(_s.getResponseHeadersMap(), END_MARKER);
				}
				catch (Exception e)
				{
					Log.d(TAG, "create mjpeg connection failed", e);
				}
			}
			if (_is != null)
			{
				int iScale = getScaleState().getScaleDown(bForeground);
				try
				{
					bitmap = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScale, endMarker, null, 0);
				}
				catch (Exception e)
				{
				}
				// A missing frame or an interrupted thread drops the connection, so the next
				// foreground call starts a fresh stream.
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
		return true;
	}    
    
	public static class CameraProvider extends CameraProviderInterface.ClassStub
    {
    	public CameraProvider(String strMake, String strModel)
    	{
    		super(strMake, strModel, CAPABILITIES);
    	}
    }
}
