/*
 * Fetches frames from a multi-camera video server and drives its pan/tilt/zoom, relay, trigger and
 * audio endpoints, each addressed by the camera instance. getBitmap goes to the RTSP base class
 * when RTSP is enabled and the native library is loaded. Otherwise it loads single JPEGs for
 * background calls and reads frames from a persistent MJPEG connection for foreground calls. The
 * first still request probes whether the server accepts a resolution parameter, and both HTTP
 * paths reuse that answer. The open stream (_s, _is, endMarker) is shared with lostFocus, which
 * closes it and forces a reconnect on the next foreground call.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

public class CameraAxis2400Server extends CameraStubRtsp
{
	public static final String CAMERA_MAKE_MODEL = "Axis 2400 Server Series";
	public static final String CAMERA_AXIS_2401PLUS = "Axis 2401+ Video Server";
	public static final String CAMERA_HESA_GALILEO = "Hesa Galileo 4RTX";
	/**
	 * %1$s takes the camera instance, and RESOLUTION_POSTFIX's %2$d and %3$d take width and
	 * height; for example, camera "1" at 640x480 gives
	 * "...image.cgi?date=1&clock=1&camera=1&resolution=640x480".
	 */
	final static String URL_PATH_IMAGE = "/axis-cgi/jpg/image.cgi?date=1&clock=1&camera=%1$s";
	final static String URL_PATH_MJPEG = "/axis-cgi/mjpg/video.cgi?fps=3&date=1&clock=1&camera=%1$s";
	final static String RESOLUTION_POSTFIX = "&resolution=%2$dx%3$d";
	
    public static class CameraProvider extends CameraProviderInterface.ClassStub
    {	    	
    	public CameraProvider(String make, String model)
    	{
    		super(make, model, CAPABILITIES);
    	}
    }	
    
    public CameraAxis2400Server(CameraProviderInterface cameraProvider, String urlRoot, String username, String password)
	{
		super(cameraProvider, urlRoot, username, password);
	}
	
    /**
     * Three states: null until the first still request finishes, true if that request returned a
     * bitmap, false if it did not.
     */
    Boolean _bUseResolutionPostfix = null;
	protected String getRtspUrl(int width, int height, boolean bForeground)
	{
		String url = m_strUrlRoot+String.format("/axis-media/media.amp?camera=%1$s", getCamInstance());
		return convertHttpUrlToRtsp(url, getUsername(), getPassword(), false, true);
	}
	
	boolean _bUseRtsp;
	
	/**
	 * Set when a still request fails with HTTP 503 while RTSP is enabled; from then on background
	 * calls also take the RTSP branch, and this class never clears it.
	 */
	boolean _bForceRtspCauseJpegMjpegMaxxedOut;
	
	public Bitmap getBitmap(int width, int height, boolean bForeground)
	{
		// RTSP is used only when _bUseRtsp is set and the native library is loaded, and then
		// either for foreground requests or after a 503 forced the switch.
		if( (bForeground || _bForceRtspCauseJpegMjpegMaxxedOut) && _bUseRtsp && isNativeLoaded() )
			return super.getBitmap(width, height, bForeground);
		
        Bitmap bitmap = null;
        
    	// Still images are used for background requests, and also while postfix support is
    	// still unknown, so the first foreground call probes with a JPEG.
    	if( !bForeground || _bUseResolutionPostfix == null )
    	{
			// Closes any open MJPEG stream, so a later foreground call reconnects instead of
			// reading a stale stream.
			lostFocus();

    		// Adds the resolution parameter while support is unknown (null) or confirmed (true);
    		// it is dropped only after a failed probe.
    		String resolution = _bUseResolutionPostfix == null || _bUseResolutionPostfix.booleanValue() ? RESOLUTION_POSTFIX : "";
			String url = m_strUrlRoot+String.format(URL_PATH_IMAGE + resolution, getCamInstance(), width, height);
	    	int sampleSize = getScaleState().getScaleDown(bForeground);
	    	HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
	    	// If access to the host cannot be started, returns null at once, and the postfix probe
	    	// stays unresolved for the next call.
	    	if(hostInfo.startSynchronizedAccess() == null)
	    		 return bitmap;
	    	try
	    	{
	    		synchronized(hostInfo)
	    		{
		    		bitmap = WebCamUtils.loadWebCamBitmapManual(url, getUsername(), getPassword(), sampleSize);
	    		}
	    	}
	    	finally
	    	{
	    		// Runs in finally so access is released even when the download throws.
	    		hostInfo.endSynchronizedAccessViaUrlRoot();
	    	}
	    	
	    	if( bitmap == null )
	    	{
	    		if( _bUseRtsp && !_bForceRtspCauseJpegMjpegMaxxedOut )
	    		{
	    			// Relies on loadWebCamBitmapManual having recorded the status of this request
	    			// as the last URL response.
	    			if( WebCamUtils.getLastUrlResponse().getStatusCode() == HttpURLConnection.HTTP_UNAVAILABLE )
	    			{
	    				_bForceRtspCauseJpegMjpegMaxxedOut = true;
	    				// The flag is now set, so the recursive call takes the RTSP branch when
	    				// the native library is loaded; the !_bForceRtsp guard stops a second
	    				// switch attempt.
	    				if( !Thread.currentThread().isInterrupted() )
		    				return getBitmap(width, height, bForeground);
	    			}
	    		}
	    	}
	    	
	    	// first request decides whether the resolution postfix is supported; retry without it on failure
	    	if( _bUseResolutionPostfix == null )
	    	{
	    		// Example: the first call with "&resolution=WxH" returns null, the flag becomes
	    		// false, and the recursive call retries without the parameter; if that fails too,
	    		// the flag is no longer null, so recursion stops.
	    		_bUseResolutionPostfix = bitmap != null ? true : false;
    			if( bitmap == null && !Thread.currentThread().isInterrupted() )
    			{
    				return getBitmap(width, height, bForeground);
	    		}
	    	}
	    	
	    	// report an unavailable camera with a custom error code
			if( bitmap == null && WebCamUtils.getLastUrlResponse().getStatusCode() == HttpURLConnection.HTTP_UNAVAILABLE )
				WebCamUtils.getLastUrlResponse().set(null, -1, WebCamUtils.CUSTOM_HTTP_STATUS_CODE_DEVICE_CONN_MAXED, null);
	    	
	    	return bitmap;
    	}

    	String resolution = _bUseResolutionPostfix == null || _bUseResolutionPostfix.booleanValue() ? RESOLUTION_POSTFIX : "";
    	// The same pattern as URL_PATH_MJPEG, and the resolution parameter follows the same probed
    	// flag as the still path.
    	String bgFgOverrideUrl = String.format("/axis-cgi/mjpg/video.cgi?fps=3&date=1&clock=1&camera=%1$s" + resolution, getCamInstance(), width, height);
		String url = m_strUrlRoot + bgFgOverrideUrl;
    	// The connection is opened once and then reused, and each call reads exactly one frame
    	// from it.
    	if( _is == null )
    	{
    		try
    		{
    			_s = WebCamUtils.createSocketResponse(url, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, (String)null, true);
    			_is = _s.getInputStream();
    			// The frame end marker comes from the response headers, with END_MARKER as the
    			// fallback.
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
    		// Dropping the stream on a null frame or an interrupt makes the next foreground call
    		// reconnect.
    		if( bitmap == null || Thread.currentThread().isInterrupted() )
    			lostFocus();
        }

        return bitmap;
	}
	
	InputStream _is;
	WebCamUtils.CreateSocketResponse _s;
	byte[] endMarker;
	
	/**
	 * Releases base-class state and the MJPEG stream; nulling the fields is what tells getBitmap
	 * to open a new connection.
	 */
	public void lostFocus()
	{
		super.lostFocus();
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}
	
	/**
	 * Cookie header for PTZ requests, built once from the session cookie of a position query.
	 */
	ArrayList<Header> _headersPtz;
	/**
	 * Cleared on the first call, so the cookie lookup runs at most once: if it returns null, every
	 * later PTZ request is sent without headers.
	 */
	boolean _bGetHeadersPtz = true;
	
	List<Header> getHeadersPtz()
	{
		String cookie;
    	if( _bGetHeadersPtz )
    	{
    		_bGetHeadersPtz = false;
		    if( _headersPtz == null )
		    {
				String url = m_strUrlRoot+String.format("/axis-cgi/com/ptz.cgi?query=position,limits&camera=%1$s&html=no&imagerotation=0", getCamInstance());
				cookie = WebCamUtils.getCookieManual(url, getUsername(), getPassword(), null);
				if( cookie != null )
				{
					_headersPtz = new ArrayList<Header>();
					_headersPtz.add(new Header("Cookie", cookie));
				}
		    }
    	}
    	
		return _headersPtz;
	}

	public boolean gotoHomePosition()
	{
		// The response is ignored, so this reports true even when the request fails.
		WebCamUtils.loadWebCamTextManual(m_strUrlRoot+String.format("/axis-cgi/com/ptz.cgi?camera=%1$s&move=home", getCamInstance()), getUsername(), getPassword(), getHeadersPtz(), 15000);
		return true;
	}

	public boolean gotoPreset(int nPreset)
	{
		// nPreset is appended to the pattern before formatting, and an int adds no format
		// specifiers.
		WebCamUtils.loadWebCamTextManual(m_strUrlRoot+String.format("/axis-cgi/com/ptz.cgi?camera=%1$s&gotoserverpresetno=" + nPreset, getCamInstance()), getUsername(), getPassword(), getHeadersPtz(), 15000);
		return true;
	}
	
	public boolean panKeyDown(PanDirection panDirection)
	{
		boolean bHandled = false;
		
		String url = null;
		// Any direction other than these four leaves url null, and the method returns false
		// without a request.
		switch(panDirection)
		{
		case Left:
			url = m_strUrlRoot+String.format("/axis-cgi/com/ptz.cgi?camera=%1$s&move=left", getCamInstance());
			break;
			
		case Right:
			url = m_strUrlRoot+String.format("/axis-cgi/com/ptz.cgi?camera=%1$s&move=right", getCamInstance());
			break;

		case Up:
			url = m_strUrlRoot+String.format("/axis-cgi/com/ptz.cgi?camera=%1$s&move=up", getCamInstance());
			break;
		
		case Down:
			url = m_strUrlRoot+String.format("/axis-cgi/com/ptz.cgi?camera=%1$s&move=down", getCamInstance());
			break;
		}
		
		if( url != null )
		{
			WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), getHeadersPtz(), 15000);
			bHandled = true;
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
			// Camera Zoom Adjust
			url = m_strUrlRoot+String.format("/axis-cgi/com/ptz.cgi?camera=%1$s&rzoom=1000", getCamInstance());
			break;
			
		case OUT:
			url = m_strUrlRoot+String.format("/axis-cgi/com/ptz.cgi?camera=%1$s&rzoom=-1000", getCamInstance());
			break;
		}
		
		if( url != null )
		{
			WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), getHeadersPtz(), 15000);
			bHandled = true;
		}
		
		return bHandled;
	}
	
	public boolean setRelay(int relay, boolean on)
	{
		// "/" is sent for on and "\" for off. The camera instance is used as both the output id
		// and the monitor value, and success means exactly HTTP 200.
		String urlPostfix = on ? "/" : "\\";
		String url = m_strUrlRoot+"/axis-cgi/io/output.cgi?action="+getCamInstance()+":"+urlPostfix+"&monitor="+getCamInstance();
		int status = WebCamUtils.getStatusCode(url, getUsername(), getPassword());
		return status == HttpURLConnection.HTTP_OK;
	}

	@Override
	public void recordAudioInitialize(AudioStub audioStub)
	{
		// The RecordPart is built once with the first audioStub; later calls reuse it and pass the
		// new stub to recordAudioInitialize.
		if( _recordPart == null )
		{
			String urlTransmit = m_strUrlRoot+"/axis-cgi/audio/transmit.cgi?camera="+getCamInstance();
			_recordPart = new AudioAxisSeries.RecordPart(urlTransmit, getUsername(), getPassword(), audioStub);
		}
		_recordPart.recordAudioInitialize(audioStub);
	}
	
	@Override
	public AudioStub createAudio()
	{
		String urlTransmit = m_strUrlRoot+"/axis-cgi/audio/transmit.cgi?camera="+getCamInstance();
		
		// With RTSP enabled, audio comes from the base class, and urlTransmit goes unused.
		if( _bUseRtsp )
			return super.createAudio();
		
		String urlReceive = m_strUrlRoot+"/axis-cgi/audio/receive.cgi?httptype=singlepart&camera="+getCamInstance();
		return new AudioAxisSeries(urlReceive, urlTransmit, getUsername(), getPassword()); 
	}
	
	
    /**
     * A single top-level button; its submenu entries are in g_extraLabelsTrigger.
     */
    final static ExtraButtons.EXTRA_LABEL g_extraLabels[] = {
    	ExtraButtons.EXTRA_LABEL.TRIGGER_OPTIONS,
    };

    final static ExtraButtons.EXTRA_LABEL[] g_extraLabelsTrigger = {
    	ExtraButtons.EXTRA_LABEL.TRIGGER_OFF,
    	ExtraButtons.EXTRA_LABEL.TRIGGER_ON,
    };

	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int ButtonNum)
	{
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, ButtonNum);
	}
	
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel)
	{	
		ExtraButtons.EXTRA_LABEL[] extraLabels = null;
		// Only the trigger option has a submenu; any other label gives null.
		if(ExtraButtons.EXTRA_LABEL.TRIGGER_OPTIONS.getLabel().equals(strLabel) )
			extraLabels = g_extraLabelsTrigger;

		return extraLabels;
	}

	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extraLabel)
	{
		boolean bHandled = false;
		String url = null;
		switch(extraLabel)
		{
		case TRIGGER_OFF:
			// Sets virtual input 6 with "\" for off and "/" for on; it counts as handled only when
			// the request returns text.
			url = m_strUrlRoot+"/axis-cgi/io/virtualinput.cgi?action=6:\\";
			break;
			
		case TRIGGER_ON:
			url = m_strUrlRoot+"/axis-cgi/io/virtualinput.cgi?action=6:/";
			break;
		}
		
    	if( url != null )
    	{
    		if( WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000) != null )
    		{
    			bHandled = true;
    		}
    	}
    	return bHandled;
	}
  
	
    final static int CAPABILITIES = 21279;
    
    
	/**
	 * Returns true because background calls load still JPEGs while foreground calls read the
	 * stream or RTSP.
	 */
	public boolean isBackgroundForegroundBitmapMethodsDifferent()
	{
		return true;
	}
}
