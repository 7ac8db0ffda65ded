/*
 * Drives a network camera over HTTP. Snapshots come from a single JPEG URL. Pan, zoom, preset and
 * the two alarm-output buttons each map to one GET request under /command, sent with the stored
 * credentials and a 15 s timeout. Each command method picks its path in a switch, returns false
 * when the input has no mapping, and otherwise returns true without looking at the reply. Audio
 * chooses between an MJPEG feed and an ASF stream by probing once and caching the result in
 * _iUseAudioAsf. The nested provider registers the class with its capability value and a setup
 * hint.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.net.HttpURLConnection;

public class CameraSonySncMSeries extends CameraInterface.Stub
{		
	public final static String CAMERA_SONY_SNC_P5 = "Sony SNC-P5";
	public final static String CAMERA_SONY_SNC_M1M3 = "Sony SNC-M1/M3 Series";
	/**
	 * Passed to the provider constructor as this model's capability value.
	 */
	static final int CAPABILITIES = 4367;
	/**
	 * Lists the two extra buttons this model offers; extraButtonKeyDown handles exactly these two
	 * labels.
	 */
	static final ExtraButtons.EXTRA_LABEL [] g_extraLabels = {ExtraButtons.EXTRA_LABEL.TRIGGER_ON, ExtraButtons.EXTRA_LABEL.TRIGGER2_ON};


	public CameraSonySncMSeries(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	static final String URL_PATH_IMAGE = "/oneshotimage.jpg";

	@Override
	public Bitmap getBitmap(int requestWidth, int requestHeight, boolean bForeground)
	{
		String strUrlPath = m_strUrlRoot + URL_PATH_IMAGE;
		// The downscale level depends on whether the image is for the foreground view.
		int downScaleState = getScaleState().getScaleDown(bForeground);
		return WebCamUtils.loadWebCamBitmapManual(strUrlPath, getUsername(), getPassword(), downScaleState);
	}

	@Override
	public boolean gotoHomePosition()	// set home camera position in firmware and I think it supports saving and returning to preset
	{
		// Preset 0 acts as home, so this sends the same request as gotoPreset(0), which also
		// builds "PresetCall=0,10".
		String strResponse = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/command/presetposition.cgi?PresetCall=0,10", getUsername(), getPassword(), 15000);
		return true;
	}
	
	@Override
	public boolean gotoPreset(int presetNumber)
	{
		String strResponse = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/command/presetposition.cgi?PresetCall=" + presetNumber + ",10", getUsername(), getPassword(), 15000);
		return true;
	}

	@Override
	public boolean panKeyDown(PanDirection dir)
	{
		String strPathAndArgs = null;
		
		// Only the four directions produce a path; any other PanDirection value leaves it null, so
		// the method returns false without contacting the camera.
		switch(dir)
		{
			case Left:
				// Left and Right send the same horizontal magnitude with opposite signs; Up and
				// Down do the same with 150 in the second value.
				strPathAndArgs = "/command/ptzf.cgi?AreaZoom=-200,0,0,0";
				break;
			case Right:
				strPathAndArgs = "/command/ptzf.cgi?AreaZoom=200,0,0,0";
				break;
			case Up:
				strPathAndArgs = "/command/ptzf.cgi?AreaZoom=0,150,0,0";
				break;
			case Down:
				strPathAndArgs = "/command/ptzf.cgi?AreaZoom=0,-150,0,0";
				break;
		}

		boolean bHandled = true;
		
		if(strPathAndArgs != null)
		{
			String strUrlPath = m_strUrlRoot + strPathAndArgs;
			String strResponse = WebCamUtils.loadWebCamTextManual(strUrlPath, getUsername(), getPassword(), 15000);
		}
		else
		{
			bHandled = false;
		}
	
		return bHandled;
	}
	
	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM zoom)
	{
		String strPathAndArgs = null;
		
		// IN and OUT send fixed relative-zoom values; any other ZOOM value returns false and sends
		// no request.
		switch(zoom)
		{
			case IN:
				strPathAndArgs = "/command/ptzf.cgi?RelativeZoom=0200";
				break;
			case OUT:
				strPathAndArgs = "/command/ptzf.cgi?RelativeZoom=FE00";
				break;
		}

		boolean bHandled = true;
		
		if(strPathAndArgs != null)
		{
			String strUrlPath = m_strUrlRoot + strPathAndArgs;
			String strResponse = WebCamUtils.loadWebCamTextManual(strUrlPath, getUsername(), getPassword(), 15000);
		}
		else
		{
			bHandled = false;
		}
	
		return bHandled;
	}
	
	
	/**
	 * Cached audio choice for this instance: -1 means not probed yet, 0 means the MJPEG URL
	 * answered 200 and is used, and 1 means the ASF stream is used instead.
	 */
	int _iUseAudioAsf = -1;
	@Override
	public AudioStub createAudio()
	{		
		String strUrlPath = m_strUrlRoot + "/img/mjpeg.cgi?Speed=1";

		if(_iUseAudioAsf < 0)
		{
			// The probe runs only while the cache is -1; any status other than HTTP_OK selects ASF
			// for every later call on this instance.
			int iStatusCode = WebCamUtils.getStatusCode(strUrlPath, getUsername(), getPassword());
			_iUseAudioAsf = iStatusCode == HttpURLConnection.HTTP_OK ? 0 : 1;
		}
		
		if(_iUseAudioAsf == 0)
		{
			return new AudioLinksysWvcMjpeg(strUrlPath, null, getUsername(), getPassword(), false);
		}
		else
		{
			strUrlPath = m_strUrlRoot + "/img/video.asf";
			return new AudioFfmpeg(strUrlPath, getUsername(), getPassword());
		}
	}
	
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int index)
	{
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, index);
	}
	
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL button)
	{
	    String strPathAndArgs = null;
	    
	    // Labels other than the two triggers leave the path null, so the method returns false.
	    switch(button)
	    {
	        case TRIGGER_ON:
	            strPathAndArgs = "/command/main.cgi?Trigger=alarmout1";
	            break;
	        case TRIGGER2_ON:
	            strPathAndArgs = "/command/main.cgi?Trigger=alarmout2";
	            break;
	    }

        boolean bHandled = true;
        
        if(strPathAndArgs != null)
        {
            String strUrlPath = m_strUrlRoot + strPathAndArgs;
            String strResponse = WebCamUtils.loadWebCamTextManual(strUrlPath, getUsername(), getPassword(), 15000);
        }
        else
        {
            bHandled = false;
        }

        return bHandled;
	}

	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String make_, String model_)
		{
			super(make_, model_, CAPABILITIES);
		}

		@Override
		public String getComment()
		{
			return "You must change Video Mode to JPEG in the camera settings.";
		}
	}
}
