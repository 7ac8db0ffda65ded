/*
 * Driver for a phone camera app that serves frames over HTTP. Foreground calls read from a
 * persistent motion-JPEG connection kept in _is and _s, while background calls close that
 * connection and fetch one snapshot. lostFocus closes and clears the connection so that the next
 * foreground call reconnects, and isBackgroundForegroundBitmapMethodsDifferent reports that these
 * two paths differ. Audio, focus and torch controls are separate requests relative to
 * m_strUrlRoot.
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
import com.obmetra.webcamdrivers.cameras.ExtraButtons;

import java.io.InputStream;

public class CameraAndroidWebCam extends CameraInterface.Stub
{
	public static final String CAMERA_ANDROID_WEBCAM = "IP Webcam for Android";

    /**
     * Used here only in the provider's comment text shown to the user.
     */
    final static int DEFAULT_PORT = 8080;
    
    final static String URL_PATH_MJPEG = "/videofeed";
    final static String URL_PATH_IMAGE = "/shot.jpg";
    
    final static int CAPABILITIES = 20481;

    final static ExtraButtons.EXTRA_LABEL[] g_extraLabels =
    {
    	ExtraButtons.EXTRA_LABEL.AUTO_FOCUS,
    	ExtraButtons.EXTRA_LABEL.LIGHT_OFF,
    	ExtraButtons.EXTRA_LABEL.LIGHT_ON,
    };
    
    InputStream _is;
    WebCamUtils.CreateSocketResponse _s;

    /**
     * Fallback boundary passed to getEndMarkerFromHeaders. The marker it returns, kept in
     * endMarker, splits frames in the stream.
     */
    static final byte[] END_MARKER = "--Ba".getBytes();
    byte[] endMarker;
    
    public CameraAndroidWebCam(CameraProviderInterface cpi, String strUrl, String strUsername, String strPassword)
    {
    	super(cpi, strUrl, strUsername, strPassword);
    }

    @Override
	public Bitmap getBitmap(int desiredWidth, int desiredHeight, boolean bForeground)
    {
    	if ( !bForeground )
    	{
        	// Closes any open MJPEG connection first, so a background call releases it.
        	lostFocus();
	    	String url = m_strUrlRoot + URL_PATH_IMAGE;
			int iScaleDown = getScaleState().getScaleDown(bForeground);
	        return WebCamUtils.loadWebCamBitmapManual(url, getUsername(), getPassword(), iScaleDown);
    	}
    	
		// A new connection is opened only when none is open; otherwise the existing stream is read
		// where the last frame ended.
		if ( _is == null )
		{
			String url =  m_strUrlRoot + URL_PATH_MJPEG;
			// On failure _is stays null, this call returns null, and the next foreground call
			// tries to connect again.
			try
			{
				_s = WebCamUtils.createSocketResponse(url, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, (String) null, true);
				_is = _s.getInputStream();
				endMarker = CameraUtils.getEndMarkerFromHeaders(_s.getResponseHeadersMap(), END_MARKER);
			}
			catch ( Exception e )
			{
				Log.d(TAG, "create mjpeg connection failed", e);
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
    		
			// There is no fallback to snapshots in the foreground: a failed read returns null, and
			// the next foreground call reconnects because _is is now null.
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
    		
    		return bitmap;
    	}

    	return null;
    }

    @Override
	public void lostFocus()
    {
    	// Clears both references as well as closing them, because getBitmap reconnects only when
    	// _is is null.
    	CloseUtils.close(_is);
    	_is = null;

    	WebCamUtils.close(_s);
    	_s = null;
    }

	@Override
	public AudioStub createAudio()
	{
        String strUrlAudio = m_strUrlRoot + "/audio.wav";
        String strUrlAudioIn = m_strUrlRoot + "/audioin.wav";
    	// Playback reads /audio.wav, and the record-only delegate is built on the same credentials
    	// with the /audioin.wav URL.
    	AudioWavePcm audio = new AudioWavePcm(strUrlAudio, getUsername(), getPassword());
    	audio.setRecordOnlyDelegate(new AudioWavePcm.RecordPart(audio, strUrlAudioIn, getUsername(), getPassword()));
		return audio;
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
        // Starts true, and only labels missing from the switch clear it. The result reports
        // whether the label is known, not whether the request succeeded, because the response is
        // ignored.
        boolean bHandled = true;

        switch ( extra )
        {
        case AUTO_FOCUS:
        	url = m_strUrlRoot + "/focus";
        	break;
        	
        case LIGHT_OFF:
        	url = m_strUrlRoot + "/disabletorch";
        	break;
        case LIGHT_ON:
        	url = m_strUrlRoot + "/enabletorch";
        	break;
        	
        default:
        	bHandled = false;
        	break;
        }
        
        if ( bHandled && url != null )
    	{
        	WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000);
    	}
        
        return bHandled;
	}

    @Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent()
	{
		// True because getBitmap fetches a snapshot in the background and reads the stream in the
		// foreground.
		return true;
	}

	static public class CameraProvider extends CameraProviderInterface.ClassStub
    {
        public CameraProvider(String strMake, String strMakeModel)
        {
            super(strMake, strMakeModel, CAPABILITIES);
        }

        @Override
        public String getComment()
        {
            // Builds the user-facing note from DEFAULT_PORT, so changing the constant changes the
            // text.
            return "The default port is " + DEFAULT_PORT;
        }
    }
}
