/*
 * Fetches frames from a video server through its older cgi-bin image paths. Background calls close
 * any stream and load one large still JPEG, with no host synchronization. Foreground calls keep a
 * connection open and read one frame per call, picking the image size from the requested width
 * when connecting. The shared stream fields are closed by lostFocus. PTZ requests go to
 * /cgi-bin/control and return true only when response text comes back, while relay and audio use
 * the axis-cgi endpoints.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.net.HttpURLConnection;

public class CameraAxis2401Server extends CameraInterface.Stub
{
	public static final String CAMERA_MAKE_MODEL = "Axis 2401 Server Series";
    public static class CameraProvider extends CameraProviderInterface.ClassStub
    {	    	
    	public CameraProvider(String make, String model)
    	{
    		super(make, model, CAPABILITIES);
    	}
    }	
    
    public CameraAxis2401Server(CameraProviderInterface cameraProvider, String urlRoot, String username, String password)
	{
		super(cameraProvider, urlRoot, username, password);
	}
    
	/**
	 * The still path reuses the largest image size without the motion parameter, and the three
	 * stream paths differ only in image size.
	 */
	final static String URL_PATH_IMAGE = "/cgi-bin/hugesize.jpg?camera=%1$s&clock=on";
	final static String URL_PATH_MJPEG_176_112 = "/cgi-bin/halfsize.jpg?camera=%1$s&clock=on&motion=0";
	final static String URL_PATH_MJPEG_352_240 = "/cgi-bin/fullsize.jpg?camera=%1$s&clock=on&motion=0";
	final static String URL_PATH_MJPEG_704_480 = "/cgi-bin/hugesize.jpg?camera=%1$s&clock=on&motion=0";
	                                                                            
	InputStream _is;
	WebCamUtils.CreateSocketResponse _s;
    byte[] endMarker;
    
    public android.graphics.Bitmap getBitmap(int width, int height, boolean bForeground)
    {
        Bitmap bitmap = null;
        
    	if( !bForeground )
    	{
			// Closes any open stream so the next foreground call reconnects.
			lostFocus();

			String url = m_strUrlRoot+String.format(URL_PATH_IMAGE, getCamInstance());
	    	int sampleSize = getScaleState().getScaleDown(bForeground);
	    	bitmap = WebCamUtils.loadWebCamBitmapManual(url, getUsername(), getPassword(), sampleSize);
	    	return bitmap;
    	}

    	// The width picks the path only when connecting, so a changed width takes effect only
    	// after lostFocus.
    	if( _is == null )
    	{
    		String url;
    		
    		// Only the width is compared, never the height: 176 or less picks halfsize, 177 to 352
    		// picks fullsize, and more than 352 picks hugesize. For example, a width of 320
    		// selects the fullsize path.
    		if( width > 176 )
    		{
        		if( width > 352 )
        		{
            		url = m_strUrlRoot+String.format(URL_PATH_MJPEG_704_480, getCamInstance());
        		}
        		else
        		{
            		url = m_strUrlRoot+String.format(URL_PATH_MJPEG_352_240, getCamInstance());
        		}
    		}
    		else
    		{
        		url = m_strUrlRoot+String.format(URL_PATH_MJPEG_176_112, getCamInstance());
    		}

    		try
    		{
    			_s = WebCamUtils.createSocketResponse(url, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, (String)null, true);
    			_is = _s.getInputStream();
            	// The frame end marker comes from the response headers, falling back to
            	// END_MARKER.
            	endMarker = CameraUtils.getEndMarkerFromHeaders(_s.getResponseHeadersMap(), END_MARKER);
    		}
    		catch(Exception e)
    		{
    			Log.d(TAG, "create mjpeg connection failed", e);
    		}
    	}
    	if( _is != null )
        {
    		int sampleSize = getScaleState().getScaleDown(bForeground);
			try
			{bitmap = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, sampleSize, endMarker, null, 0);}
    		catch(Exception e){} // treat read errors like an unreadable frame
    		// A null frame or an interrupt drops the stream so that the next call reconnects.
    		if( bitmap == null || Thread.currentThread().isInterrupted() )
    			lostFocus();
        }

        return bitmap;
    }
    
	/**
	 * Unlike most overrides here, this does not call the base class; it only closes the stream and
	 * nulls its fields.
	 */
	public void lostFocus()
	{
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}
	
	public boolean gotoHomePosition()
	{
		// True only when the request returned non-null text.
		return WebCamUtils.loadWebCamTextManual(m_strUrlRoot+String.format("/cgi-bin/control?camera=%1$s&move=home", getCamInstance()), getUsername(), getPassword(), 15000) != null;
	}

	public boolean gotoPreset(int nPreset)
	{
		// nPreset is concatenated into the pattern before formatting, and an int adds no format
		// specifiers.
		return WebCamUtils.loadWebCamTextManual(m_strUrlRoot+String.format("/cgi-bin/control?camera=%1$s&presetposno=" + nPreset, getCamInstance()), getUsername(), getPassword(), 15000) != null;
	}
	
	public boolean panKeyDown(PanDirection panDirection)
	{
		boolean bHandled = false;
		
		String url = null;
		switch(panDirection)
		{
		case Left:
			url = m_strUrlRoot+String.format("/cgi-bin/control?camera=%1$s&move=left", getCamInstance());
			break;
			
		case Right:
			url = m_strUrlRoot+String.format("/cgi-bin/control?camera=%1$s&move=right", getCamInstance());
			break;

		case Up:
			url = m_strUrlRoot+String.format("/cgi-bin/control?camera=%1$s&move=up", getCamInstance());
			break;
		
		case Down:
			url = m_strUrlRoot+String.format("/cgi-bin/control?camera=%1$s&move=down", getCamInstance());
			break;
		}
		
		if( url != null )
		{
			bHandled = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000) != null;
		}
		
		return bHandled;
	}

	public boolean zoomKeyDown(CameraInterface.ZOOM zoom)
	{
		boolean bHandled = false;

		String url = null;
		switch(zoom)
		{
		case IN:
			// "tel" and "wide" are the relative zoom values for in and out.
			url = m_strUrlRoot+String.format("/cgi-bin/control?camera=%1$s&zoomrel=tel", getCamInstance());
			break;
			
		case OUT:
			url = m_strUrlRoot+String.format("/cgi-bin/control?camera=%1$s&zoomrel=wide", getCamInstance());
			break;
		}
		
		if( url != null )
		{
			bHandled = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000) != null;
		}
		
		return bHandled;
	}
	
	public boolean setRelay(int relay, boolean on)
	{
		String urlPostfix = on ? "/" : "\\";
		// Always drives output 1, sending "/" for on and "\" for off; success means exactly HTTP
		// 200.
		String url = m_strUrlRoot+"/axis-cgi/io/output.cgi?action=1:"+urlPostfix;
		int status = WebCamUtils.getStatusCode(url, getUsername(), getPassword());
		return status == HttpURLConnection.HTTP_OK;
	}

	@Override
	public AudioStub createAudio()
	{
		// Both audio URLs carry the camera instance, and credentials are passed through to
		// AudioAxisSeries.
		String urlReceive = m_strUrlRoot+"/axis-cgi/audio/receive.cgi?httptype=singlepart&camera="+getCamInstance();
		String urlTransmit = m_strUrlRoot+"/axis-cgi/audio/transmit.cgi?camera="+getCamInstance();
		return new AudioAxisSeries(urlReceive, urlTransmit, getUsername(), getPassword()); 
	}
  
	
    final static int CAPABILITIES = 21279;
    
    
	/**
	 * Returns true because background calls load a still JPEG while foreground calls read the
	 * stream.
	 */
	public boolean isBackgroundForegroundBitmapMethodsDifferent()
	{
		return true;
	}
}
