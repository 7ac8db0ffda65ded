/*
 * Motion-JPEG driver for a phone camera app. The base class opens and reads the stream from the
 * URL that getMjpegUrl returns, while the zoom, autofocus and light buttons each send a single
 * HTTP request relative to m_strUrlRoot. The stream number parsed from the camera instance decides
 * whether a resolution query is appended to the feed URL.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.Ptr;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;

public class CameraAndroidDroidCam extends CameraStubMjpeg
{
	public static final String CAMERA_DROIDCAM_WEBCAM = "DroidCam Wireless Webcam";

    final static String URL_PATH_MJPEG = "/mjpegfeed";
    
    final static int CAPABILITIES = 257;

    final static ExtraButtons.EXTRA_LABEL[] g_extraLabels =
    {
    	ExtraButtons.EXTRA_LABEL.AUTO_FOCUS,
    	ExtraButtons.EXTRA_LABEL.LIGHT_OFF,
    	ExtraButtons.EXTRA_LABEL.LIGHT_ON,
    };
    
    
    public CameraAndroidDroidCam(CameraProviderInterface cpi, String strUrl, String strUsername, String strPassword)
	{
        super(cpi, strUrl, strUsername, strPassword);
        
        // Sets a flag inherited from the base class; only the base class reads it.
        _bKeepConnectionUntilLogout = true;
	}

    @Override
    protected String getMjpegUrl(int desiredWidth, int desiredHeight, boolean bForeground)
    {
        Ptr<Integer> stream = new Ptr<Integer>();
        // Fills stream with the stream number parsed from m_strCamInstance; the channel part is
        // not used here.
        CameraUtils.getChannelAndStream(m_strCamInstance, stream);
        
		String res = null;
		switch ( stream.get().intValue() )
		{
		// Any stream number other than 2 requests the feed with no query, leaving the resolution
		// to the server.
		default:
			res = null;
			break;
			
		case 2:
			// Stream 2 picks a resolution based on the desired width.
			if ( desiredWidth >= 960 )
			{
				// Examples: a desired width of 1280 gives ?960x720, 800 gives ?640x480, and 400
				// gives ?320x240.
				res = "?960x720";
			}
			else if ( desiredWidth >= 640 )
			{
				res = "?640x480";
			}
			else
			{
				res = "?320x240";
			}
			break;
		}
		
		String url = m_strUrlRoot + URL_PATH_MJPEG;
		if ( res != null )
		{
			url += res;
		}
    	
		return url;
    }

    @Override
	public boolean zoomKeyDown(CameraInterface.ZOOM zoom)
	{
        String url = null;
        switch ( zoom )
    	{
    	case IN:
            // Zoom always addresses camera 1 in the path, whatever the camera instance is.
            url = m_strUrlRoot + "/cam/1/zoomin";
    		break;

    	case OUT:
            url = m_strUrlRoot + "/cam/1/zoomout";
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
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iIndex)
	{
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iIndex);
	}

    @Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra)
	{
        String url = null;
        boolean bHandled = false;

        switch ( extra )
        {
        case AUTO_FOCUS:
        	url = m_strUrlRoot + "/cam/1/af";
        	bHandled = true;
        	break;
        	
        case LIGHT_OFF:
        // Both labels send the same toggle request, so the result depends on the light's current
        // state, not on which button was pressed.
        case LIGHT_ON:
        	url = m_strUrlRoot + "/cam/1/led_toggle";
        	bHandled = true;
        	break;
        }
        
        // Returns true only when the request gave back text; unknown labels return false without a
        // request.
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

	static public class CameraProvider extends CameraProviderInterface.ClassStub
    {
        public CameraProvider(String strMake, String strMakeModel)
        {
            super(strMake, strMakeModel, CAPABILITIES);
        }
    }
}
