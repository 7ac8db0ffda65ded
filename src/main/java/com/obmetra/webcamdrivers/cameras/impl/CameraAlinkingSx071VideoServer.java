/*
 * Drives one channel of a networked video server over HTTP. Frames come either from a persistent
 * motion-JPEG stream or from single-image requests, and pan, zoom, focus, preset, relay, patrol
 * and image-tuning controls are sent as query-string requests built on m_strUrlRoot and the camera
 * instance. getBitmap owns the stream state in _is and _s, and lostFocus closes and clears it so
 * the next foreground call reconnects. m_bUseMjpeg starts true and is cleared when the stream
 * cannot be opened or gives no first frame; from then on every call uses single images.
 * Brightness, contrast and saturation are read once by updateCustomState and then stepped locally
 * before each update request.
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
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;

public class CameraAlinkingSx071VideoServer extends CameraInterface.Stub
{
	public static final String CAMERA_S2071_4071 = "Alinking S2071/4071 Video Server";

    final static String URL_PATH_IMAGE = "/image.cgi?camera=%1$s";
    final static String URL_PATH_MJPEG = "/image.cgi?type=motion&camera=%1$s";
    
    final static int CAPABILITIES = 799;
    
    /**
     * Top-level extra buttons, looked up by index in getExtraButtonLabel. PATROL_OPTIONS is not
     * sent as a request; getExtraButtonList turns it into the g_extraLabelsPatrol sub-list.
     */
    final static ExtraButtons.EXTRA_LABEL[] g_extraLabels =
    {
    	ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS,
    	ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
    	ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
    	ExtraButtons.EXTRA_LABEL.BRIGHTNESS_DECR,
    	ExtraButtons.EXTRA_LABEL.BRIGHTNESS_INCR,
    	ExtraButtons.EXTRA_LABEL.CONTRAST_DECR,
    	ExtraButtons.EXTRA_LABEL.CONTRAST_INCR,
    	ExtraButtons.EXTRA_LABEL.SATURATION_DECR,
    	ExtraButtons.EXTRA_LABEL.SATURATION_INCR,
    };

    final static ExtraButtons.EXTRA_LABEL[] g_extraLabelsPatrol =
    {
    	ExtraButtons.EXTRA_LABEL.PATROL,
    	ExtraButtons.EXTRA_LABEL.STOP,
    };

    InputStream _is;
    WebCamUtils.CreateSocketResponse _s;
    
    /**
     * Default boundary passed to getEndMarkerFromHeaders, which may derive a different marker from
     * the response headers. The result, kept in endMarker, is what separates frames in the stream.
     */
    static final byte[] END_MARKER = "--mj".getBytes();
    
    byte[] endMarker;
    
    boolean m_bUseMjpeg;
    
    /**
     * -1 means not yet loaded. updateCustomState tests only m_iContrast for this, because it loads
     * all three values together.
     */
    int m_iContrast = -1;
    int m_iBrightness = -1;
    int m_iSaturation = -1;
    
    public CameraAlinkingSx071VideoServer(CameraProviderInterface cpi, String strUrl, String strUsername, String strPassword)
    {
    	super(cpi, strUrl, strUsername, strPassword);
    	
		getScaleState().setInitialScaleDown(2,2);
		
		m_bUseMjpeg = true;
    }

    @Override
	public Bitmap getBitmap(int desiredWidth, int desiredHeight, boolean bForeground)
    {
    	// Background calls never read the stream; they fall through to the single image request
    	// below.
    	if ( bForeground && m_bUseMjpeg )
    	{
    		// Marks a connection opened in this call. A missing first frame on a fresh connection
    		// is taken to mean the stream does not work at all, not that a running stream dropped.
    		boolean bJustStarted = false;
    		
    		if ( _is == null )
    		{
    			bJustStarted = true;
    			
    			String url =  m_strUrlRoot + String.format(URL_PATH_MJPEG, getCamInstance());
    			try
    			{
    				_s = WebCamUtils.createSocketResponse(url, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, (String) null, true);
    				_is = _s.getInputStream();
    				endMarker = CameraUtils.getEndMarkerFromHeaders(_s.getResponseHeadersMap(), END_MARKER);
    			}
    			catch ( Exception e )
    			{
    				Log.d(TAG, "create mjpeg connection failed", e);
    				// Nothing in this class sets the flag back to true, so every later call goes
    				// straight to the single-image request.
    				m_bUseMjpeg = false;
    			}
    		}

    		if ( _is != null )
	    	{
    			Bitmap bitmap = null;
    			
	    		int iScaleDown = getScaleState().getScaleDown(bForeground);
				
	    		try
	    		{
	    			bitmap = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
	    		}
	    		catch ( Exception e )
	    		{
	    		}
	    		
    			// Closing here leaves _is null, so the next foreground call opens a new
    			// connection.
    			if ( bitmap == null )
    			{
    				lostFocus();
    			}

    			// We can set Thread.currentThread().interrupt() in another thread in addition to main thread.
    			// And the threads should be interrupted in the case of lost focus.
    			// So check for current thread interrupt and lostFocus in order to prevent
    			// reconnect in the case if thread is interrupted/lost focus.
    			if ( Thread.currentThread().isInterrupted() )
    			{
    				lostFocus();
    			}

    			// m_bUseMjpeg is already false when the recursive call runs, so that call takes
    			// the single-image branch and the recursion goes at most one level deep.
    			if ( bJustStarted && bitmap == null )
    			{
    				m_bUseMjpeg = false;
    				if ( !Thread.currentThread().isInterrupted() )
    				{
    					// Retry once, now via the single image path.
    					return getBitmap(desiredWidth, desiredHeight, bForeground);
    				}
    			}
	    		
	    		return bitmap;
	    	}

    		// Reached when the connect attempt just failed. m_bUseMjpeg is now false, so the next
    		// call fetches a single image.
    		return null;
    	}
    	else
    	{
    		// Drops any open stream before the single image request; a later foreground call
    		// reconnects.
    		lostFocus();
    	}

    	String url = m_strUrlRoot + String.format(URL_PATH_IMAGE, getCamInstance());
		// The scale-down factor is taken from the shared scale state, as on the stream path.
		int iScaleDown = getScaleState().getScaleDown(bForeground);
		
		return WebCamUtils.loadWebCamBitmapManual(url, getUsername(), getPassword(), iScaleDown);
    }

    @Override
	public void lostFocus()
    {
    	// Clears both references as well as closing them, because getBitmap decides whether to
    	// reconnect only by testing _is for null.
    	CloseUtils.close(_is);
    	_is = null;

    	WebCamUtils.close(_s);
    	_s = null;
    }

	@Override
	public boolean gotoHomePosition()
	{
		// http://192.168.1.21/ptz.cgi?camera=2&move=home
	
		String url = m_strUrlRoot + "/ptz.cgi?camera=" + getCamInstance() + "&move=home";
		// Success only means a text response came back; its body is not inspected. The same rule
		// applies to every control method below.
		String response = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000);
		if ( response != null )
		{
			return true;
		}
		
		return false;
	}

	@Override
	public boolean gotoPreset(int iPresetId)
	{
		// http://192.168.1.21/ptz.cgi?camera=2&gotoserverpresetno=1
	
		String url = m_strUrlRoot + "/ptz.cgi?camera=" + getCamInstance() + "&gotoserverpresetno=" + (iPresetId -1);
		String response = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000);
		if ( response != null )
		{
			return true;
		}
		
		return false;
	}

	@Override
	public boolean panKeyDown(PanDirection direction)
	{
        String url = null;
        
    	// Any other direction leaves url null, and the method returns false without a request.
    	switch ( direction )
    	{
    	case Left:
            url = m_strUrlRoot + "/ptz.cgi?camera=" + getCamInstance() + "&move=left";
    		break;

    	case Right:
            url = m_strUrlRoot + "/ptz.cgi?camera=" + getCamInstance() + "&move=right";
    		break;

    	case Up:
            url = m_strUrlRoot + "/ptz.cgi?camera=" + getCamInstance() + "&move=up";
    		break;

    	case Down:
            url = m_strUrlRoot + "/ptz.cgi?camera=" + getCamInstance() + "&move=down";
    		break;
    	}
    		
        if ( url != null )
    	{
    		String response = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000);
    		if ( response == null )
    		{
    			return false;
    		}
    		
    		return true;
    	}
        
    	return false;
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM zoom)
	{
        String url = null;
        switch ( zoom )
    	{
    	case IN:
            // Zoom uses a fixed relative step of 10 in either direction; nothing is held between
            // presses.
            url = m_strUrlRoot + "/ptz.cgi?camera=" + getCamInstance() + "&rzoom=10";
    		break;

    	case OUT:
            url = m_strUrlRoot + "/ptz.cgi?camera=" + getCamInstance() + "&rzoom=-10";
    		break;
    	}
    		
        if ( url != null )
    	{
    		String response = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000);
    		if ( response == null )
    		{
    			return false;
    		}
    		
    		return true;
    	}
        
    	return false;
	}

	@Override
	public boolean setRelay(int iIndex, boolean bOn)
	{
        // http://192.168.1.21/ptz.cgi?camera=2&aux=on&auxchannel=1
        
		String url = m_strUrlRoot + "/ptz.cgi?camera=" + getCamInstance() + "&aux=" + (bOn ? "on" :"off") + "&auxchannel=1";
		String response = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000);
		if ( response != null )
		{
			return true;
		}
		
		return false;
	}

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iIndex)
	{
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iIndex);
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra)
	{
        String url = null;
        boolean bHandled = false;

        // Labels with no case here, and tuning cases whose current values cannot be loaded, leave
        // bHandled false, so the method returns false without sending anything.
        switch ( extra )
        {
        case PATROL:
        	url = m_strUrlRoot + "/param.cgi?camera=" + getCamInstance() + "&action=update&PTZ.Tour.T0.Type=autopan&PTZ.Tour.T0.Active=yes&PTZ.Tour.T0.Speed=14";
        	bHandled = true;
        	break;
        	
        case STOP:
           	url = m_strUrlRoot + "/param.cgi?camera=" + getCamInstance() + "&action=update&PTZ.Tour.T0.Type=autopan&PTZ.Tour.T0.Active=no&PTZ.Tour.T0.Speed=14";
        	bHandled = true;
        	break;
        	
        case FOCUS_DECR:
        	url = m_strUrlRoot + "/ptz.cgi?camera=" + getCamInstance() + "&rfocus=-10";
        	bHandled = true;
        	break;
        case FOCUS_INCR:
        	url = m_strUrlRoot + "/ptz.cgi?camera=" + getCamInstance() + "&rfocus=10";
        	bHandled = true;
        	break;
        	
        case BRIGHTNESS_DECR:
        	// The current values are fetched from the device the first time only; after that the
        	// cached fields are stepped.
        	if ( !updateCustomState() )
        	{
        		break;
        	}
        	// Clamped to 10..90 in steps of 10. For example, 15 goes down to max(10, 5) = 10, and
        	// 85 goes up to min(90, 95) = 90.
        	m_iBrightness = Math.max(10, m_iBrightness - 10);
        	url = m_strUrlRoot + "/param.cgi?camera=" + getCamInstance() + "&action=update&ImageSource.I0.Sensor.Brightness=" + m_iBrightness;
        	bHandled = true;
        	break;
        case BRIGHTNESS_INCR:
        	if ( !updateCustomState() )
        	{
        		break;
        	}
        	m_iBrightness = Math.min(90, m_iBrightness + 10);
        	url = m_strUrlRoot + "/param.cgi?camera=" + getCamInstance() + "&action=update&ImageSource.I0.Sensor.Brightness=" + m_iBrightness;
        	bHandled = true;
        	break;
        	
        case CONTRAST_DECR:
        	if ( !updateCustomState() )
        	{
        		break;
        	}
        	m_iContrast = Math.max(10, m_iContrast - 10);
        	url = m_strUrlRoot + "/param.cgi?camera=" + getCamInstance() + "&action=update&ImageSource.I0.Sensor.Contrast=" + m_iContrast;
        	bHandled = true;
        	break;
        case CONTRAST_INCR:
        	if ( !updateCustomState() )
        	{
        		break;
        	}
        	m_iContrast = Math.min(90, m_iContrast + 10);
        	url = m_strUrlRoot + "/param.cgi?camera=" + getCamInstance() + "&action=update&ImageSource.I0.Sensor.Contrast=" + m_iContrast;
        	bHandled = true;
        	break;
        	
        case SATURATION_DECR:
        	if ( !updateCustomState() )
        	{
        		break;
        	}
        	m_iSaturation = Math.max(10, m_iSaturation - 10);
        	url = m_strUrlRoot + "/param.cgi?camera=" + getCamInstance() + "&action=update&ImageSource.I0.Sensor.Saturation=" + m_iSaturation;
        	bHandled = true;
        	break;
        case SATURATION_INCR:
        	if ( !updateCustomState() )
        	{
        		break;
        	}
        	m_iSaturation = Math.min(90, m_iSaturation + 10);
        	url = m_strUrlRoot + "/param.cgi?camera=" + getCamInstance() + "&action=update&ImageSource.I0.Sensor.Saturation=" + m_iSaturation;
        	bHandled = true;
        	break;
        }
        
        if ( bHandled && url != null )
    	{
        	String response = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000);
        	if ( response != null )
        	{
        		return true;
        	}
    	}
        
        return false;
	}

	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel)
	{
		// Only the PATROL_OPTIONS label has a sub-list; any other label yields null.
		if ( ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS.getLabel().equals(strLabel) )
		{
			return g_extraLabelsPatrol;
		}
		
		return null;
	}

    /**
     * Loads all three sensor values from one list request the first time, with 50 passed to
     * StringUtils.toint as the fallback for each. It returns false only while m_iContrast is still
     * -1, which happens when the request gives no text, so the caller then sends no update.
     */
    public boolean updateCustomState()
    {
    	if ( m_iContrast == -1 )
    	{
            String url = m_strUrlRoot + "/param.cgi?camera=" + getCamInstance() + "&action=list&group=ImageSource.I0.Sensor.*";
            String configs = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000);
            if ( configs != null )
            {
            	m_iBrightness = StringUtils.toint(getConfigValue(configs, "Brightness"), 50);
            	m_iContrast = StringUtils.toint(getConfigValue(configs, "Contrast"), 50);
            	m_iSaturation = StringUtils.toint(getConfigValue(configs, "Saturation"), 50);
            }
    		if ( m_iContrast == -1 )
    		{
    			return false;
    		}
    	}
    	
    	return true;
    }
    
    /**
     * Returns the text between strConfig=" and the next double quote. For a response containing
     * Brightness="60" and strConfig "Brightness", it returns "60". The first match is used, and it
     * returns null when indexOf gives no position above 0.
     */
    public static String getConfigValue(String strResponse, String strConfig)
    {
    	String result = null;
        String pattern = strConfig + "=\"";

        int iVarPosn = strResponse.indexOf(pattern);
        if ( iVarPosn > 0 )
        {
        	int iValuePosn = iVarPosn + pattern.length();
        	int iEolPosn = strResponse.indexOf('\"', iValuePosn);
        	result = strResponse.substring(iValuePosn, iEolPosn);
        }
        
        return result;
    }

	static public class CameraProvider extends CameraProviderInterface.ClassStub
    {
        public CameraProvider(String strMake, String strMakeModel)
        {
            // Registers this driver's make and model with the fixed CAPABILITIES value.
            super(strMake, strMakeModel, CAPABILITIES);
        }
    }
}
