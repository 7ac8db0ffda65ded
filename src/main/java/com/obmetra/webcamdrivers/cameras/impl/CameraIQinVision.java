package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;

import java.io.InputStream;

/**
 * IQinVision IP cameras. Uses the server push mjpeg stream for foreground views
 * and single jpegs otherwise.
 */
public class CameraIQinVision extends CameraInterface.Stub
{
	static final String URL_PATH_IMAGE = "/now.jpg?ds=";
	static final String URL_PATH_MJPEG = "/now.jpg?snap=spush?ds=";
	
	/**
	 * Fallback boundary handed to getEndMarkerFromHeaders when the response headers give none.
	 */
	static final byte[] END_MARKER_BINARY = "--Im".getBytes();
    
	/**
	 * m_bFirstLoad stays true until a single jpeg has been loaded to size the ds divisor.
	 * m_bUseNew chooses the numeric ds over the VGA/QVGA names.
	 */
	boolean m_bFirstLoad = true; 
	boolean m_bUseNew = true; 
	int m_iDs = 2;
	
	public static final String CAMERA_MAKE_MODEL = "IQinVision IP Cams";
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{

		public CameraProvider(String strMake, String strModel) 
		{
			super(strMake, strModel, CAPABILITIES);
		}

	}

	final static int CAPABILITIES = 1;

	public CameraIQinVision(CameraProviderInterface cpi, String strUrlRoot, String strUsername, String strPassword) 
	{
		super(cpi, strUrlRoot, strUsername, strPassword);
		// Scale-down starts at 2 and is reset to 1 once the first load has derived the ds divisor.
		getScaleState().setInitialScaleDown(2, 2);
	}

	@Override
	public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground)
	{
		if(m_bFirstLoad)
		{
			// without the conditions for the new ds divisor, fall back to the VGA/QVGA names
			if(!bForeground || iWidth <= 640 || !isOptionSet(PerCameraBitOptions.PREFER_QUALITY_OVER_SPEED))
			{
				m_bFirstLoad = false;
				m_bUseNew = false;
			}
		}

		// Streaming starts only after the first load has finished. Until then, foreground requests
		// also fall through to a single jpeg so the width can be measured.
		if(bForeground && !m_bFirstLoad)
		{
			Bitmap bitmap = null;
			// The stream socket is opened once and reused across calls until lostFocus closes it.
			if(_s == null)
			{
				String strUrl;
				if(!m_bUseNew)
					strUrl = URL_PATH_MJPEG + (iWidth > 320 ?  "VGA" : "QVGA");
				else
					strUrl = URL_PATH_MJPEG + (iWidth > 320 ?  m_iDs : m_iDs*2);
	
				strUrl = m_strUrlRoot + strUrl;
				try
				{
					_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, (String) null, true);
					_is = _s.getInputStream();
					endMarker = CameraUtils.getEndMarkerFromHeaders(_s.getResponseHeadersMap(), END_MARKER_BINARY);
				}
	    		catch(Exception e)
	    		{
	    			Log.d(TAG, "create mjpeg connection failed", e);
	    		}
			}
			if(_is != null)
			{
				int iScaleDown = getScaleState().getScaleDown(bForeground);	
        		try
        		{
        			bitmap = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
        		}
        		catch(Exception e)
        		{
        			;
        		}
        		// A failed read or an interrupt closes the stream, so the next call reconnects.
        		if(bitmap == null || Thread.currentThread().isInterrupted())
        			lostFocus();
			}
			return bitmap;
		}
		else
		{
			// Background requests, and any request while the first load is pending, close an open
			// stream before fetching a single jpeg.
			lostFocus();
		}
		
		{
			String strUrl;
			if(!m_bUseNew)
				strUrl = URL_PATH_IMAGE + (iWidth > 320 ?  "VGA" : "QVGA");
			else
				strUrl = URL_PATH_IMAGE + (iWidth > 320 ?  m_iDs : m_iDs*2);
			String strUrlPath = strUrl; 
			String strUrlPathFull = m_strUrlRoot + strUrlPath;
	
			int iScaleDown = getScaleState().getScaleDown(bForeground);		
			Bitmap bitmap = WebCamUtils.loadWebCamBitmapManual(strUrlPathFull, getUsername(), getPassword(), iScaleDown);
			// If the first load fails, m_bFirstLoad stays true and the next call tries again.
			if(m_bFirstLoad && bitmap != null)
			{
				// derive the ds divisor from the native image width
				m_bFirstLoad = false;
				// Example: iWidth 800 needs 1600. A 2048 wide bitmap halves once (ds 4, width
				// 1024), and the final doubling gives ds 8.
				int iNeededWidth = iWidth * 2;
				int iWidthActual = bitmap.getWidth(); 
				while(iWidthActual >= iNeededWidth)
				{
					m_iDs *= 2;
					iWidthActual /= 2;
				}
				m_iDs *= 2;
				getScaleState().setInitialScaleDown(1, 1);
			}
			return bitmap;
		}
	}
	
	InputStream _is;
	WebCamUtils.CreateSocketResponse _s;
    byte endMarker[];

    @Override
	public void lostFocus()
    {
    	CloseUtils.close(_is);
    	_is = null;
    	WebCamUtils.close(_s);
    	_s = null;
    }

	/**
	 * Foreground views read the mjpeg stream while other views fetch single jpegs.
	 */
	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent()
	{
		return true;
	}
	
	
}
