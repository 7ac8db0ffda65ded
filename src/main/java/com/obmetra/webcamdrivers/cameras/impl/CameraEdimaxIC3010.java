/*
 * Drives a camera that serves single JPEG snapshots and an MJPEG stream over HTTP. Background
 * calls to getBitmap fetch one snapshot each. Foreground calls share one open MJPEG connection
 * across calls, held in socketResponse, inputStream and endMarker, and read one frame per call.
 * lostFocus closes and clears that connection. Extra buttons map to CGI URLs that are fetched with
 * the camera credentials, and createAudio builds receive and transmit URLs for an audio object.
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

public class CameraEdimaxIC3010 extends CameraInterface.Stub
{
	public static final String CAMERA_EDIMAX_3010 = "Edimax IC-3010";
	
	public static final String CAMERA_AIRLIVE_WL1200 = "AirLive WL-1200CAM";
	public static final String CAMERA_ROSEWILL_RXS3211 = "Rosewill RXS-3211";
	public static final String CAMERA_HAWKING_TECH_HNC290 = "Hawking Tech HNC290";
	public static final String CAMERA_BAUDISCH_CPCAM = "Baudisch CP-CAM";
	public static final String CAMERA_AIRLINK_AIC600W = "Airlink AIC600W";
	public static final String CAMERA_SITECOM_WL405 = "Sitecom 150N WL-405";	
	public static final String CAMERA_SAVIMICRO_IP350W = "Savitmicro IP350W";

	/**
	 * First-level buttons, looked up by index in getExtraButtonLabel. The LIGHT_OPTIONS entry
	 * leads to g_extraLabelsLight through getExtraButtonList.
	 */
	final static ExtraButtons.EXTRA_LABEL[] g_extraLabels = 
		new ExtraButtons.EXTRA_LABEL[] {
			ExtraButtons.EXTRA_LABEL.BRIGHTNESS_DECR,
			ExtraButtons.EXTRA_LABEL.BRIGHTNESS_INCR,
			ExtraButtons.EXTRA_LABEL.SATURATION_DECR,
			ExtraButtons.EXTRA_LABEL.SATURATION_INCR,
			ExtraButtons.EXTRA_LABEL.SHARPNESS_DECR,
			ExtraButtons.EXTRA_LABEL.SHARPNESS_INCR,
			ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS,
	};
	
	/**
	 * Second-level buttons, returned when the LIGHT_OPTIONS label is passed to getExtraButtonList.
	 * Each one maps to a /form/enet request in extraButtonKeyDown.
	 */
	final static ExtraButtons.EXTRA_LABEL[] g_extraLabelsLight = 
		new ExtraButtons.EXTRA_LABEL[] {
			ExtraButtons.EXTRA_LABEL.LIGHT_OFF,
			ExtraButtons.EXTRA_LABEL.LIGHT_ON,
			ExtraButtons.EXTRA_LABEL.LIGHT_AUTO,
	};
	
	final static String URL_PATH_IMAGE = "/jpg/image.jpg";
	final static String URL_PATH_MJPEG = "/mjpg/video.mjpg";
	final static int CAPABILITIES = 4097;

	/**
	 * State of the foreground MJPEG connection. socketResponse is non-null only while a stream is
	 * open, and getBitmap uses that test to decide whether to reconnect. lostFocus clears
	 * socketResponse and inputStream, and endMarker is overwritten on each new connection.
	 */
	InputStream inputStream;
	byte[] endMarker;	
	WebCamUtils.CreateSocketResponse socketResponse;	
	
	/**
	 * Both entries use the CAMERA_EDIMAX_3010 model name, so they get the same capability value as
	 * the plain IC-3010 in CameraProvider.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("Edimax", "Edimax IC-3030IWN", CAMERA_EDIMAX_3010),			
				new CameraProviderInterface.CompatibleMakeModel("Edimax", "Edimax IC-3110W", CAMERA_EDIMAX_3010)
		};
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		/**
		 * The model name is compared by exact string equality. Every other name, including the
		 * alias constants above, gets the second capability value.
		 */
		public CameraProvider(final String strClassMake, final String strClassModel)
		{
			// the plain IC-3010 model has no background support
			super(strClassMake, strClassModel, CAMERA_EDIMAX_3010.equals(strClassModel) ? (CAPABILITIES) : (20481));
		}
	};	
	
	public CameraEdimaxIC3010(CameraProviderInterface classObj, String url, String name, String pass)
	{
		super(classObj, url, name, pass);
	}
	
	@Override
	public Bitmap getBitmap(int screenWidth, int screenHeight, boolean bForeground)
	{
		Bitmap bmp = null;		
		if(!bForeground)
		{
			// A background call first closes any open foreground stream, so a later foreground
			// call starts with a new connection instead of resuming an old one mid-frame.
			lostFocus();
			
			// URL_PATH_IMAGE contains no format specifiers, so String.format returns the path
			// unchanged and the credentials are not placed in the URL. They are passed separately
			// to loadWebCamBitmapManual.
			String urlWebCam = m_strUrlRoot + String.format(URL_PATH_IMAGE, getUsername(), getPassword());
			int iSampleSize = getScaleState().getScaleDown(bForeground);
			bmp = WebCamUtils.loadWebCamBitmapManual(urlWebCam, getUsername(), getPassword(), iSampleSize);
		}		
		else
		{
			// The MJPEG connection is opened only when none exists; later foreground calls reuse
			// the same stream.
			if (socketResponse == null)
			{
				String urlMjpeg = m_strUrlRoot + String.format(URL_PATH_MJPEG, getUsername(), getPassword());
		    	try
		    	{
		    		socketResponse = WebCamUtils.createSocketResponse(urlMjpeg, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, (String) null, true);
		    		inputStream = socketResponse.getInputStream();	    		
		    		
		    		// The end marker is looked up from this connection's response headers, with
		    		// END_MARKER_BINARY supplied alongside them. Each reconnect recomputes it.
		    		endMarker = CameraUtils.getEndMarkerFromHeaders(socketResponse.getResponseHeadersMap(), END_MARKER_BINARY);
		    	}
		    	catch(Exception e)
		    	{
		    		// A failure here is only logged. If socketResponse is still null, no frame is
		    		// read and the next foreground call tries to connect again.
		    		Log.d(TAG, "create mjpeg connection failed", e);
		    	}
			}
			
			if(socketResponse != null)
			{
				int iSampleSize = getScaleState().getScaleDown(bForeground);
				try
				{
					bmp = WebCamUtils.readBitmapFromInputStreamMjpeg(inputStream, false, iSampleSize, endMarker, null, 0);
				}
				catch(Exception e)
				{
				}
					
		    	// Reaching this point with a null bitmap includes the case where the read threw.
		    	// Closing here makes the next foreground call open a new connection.
		    	if(bmp == null || Thread.currentThread().isInterrupted())
		    	{
		    		lostFocus();
		    	}	    		
			}
		}
		return bmp;
	}
	
	@Override
	public void lostFocus()
	{
		// Both fields are nulled after closing, so getBitmap's socketResponse == null test opens a
		// new connection next time.
		CloseUtils.close(inputStream);
		inputStream = null;	
		
		WebCamUtils.close(socketResponse);
		socketResponse = null;
	}
	
	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent()
	{
		// getBitmap does take separate paths: snapshots in the background, a persistent MJPEG
		// stream in the foreground.
		return true;
	}
	
	@Override
	public AudioStub createAudio()	
	{
		// A new audio object is built on each call from the current root URL and credentials.
		String urlAudioRecv = m_strUrlRoot + "/camera-cgi/audio/receive.cgi";
		String urlAudioSend = m_strUrlRoot + "/camera-cgi/audio/transmit.cgi";		
		return new AudioEdimaxGsm0610(urlAudioRecv, urlAudioSend, getUsername(), getPassword());
	}

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIdx)
	{
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIdx);
	}
	
	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String label)
	{
		// Any label other than the light or motion option labels gets null.
		return ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(label) ? g_extraLabelsLight :
			(ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS.getLabel().equals(label) ? ExtraButtons.g_extraLabelsMotion : null);
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra)
	{
		String url = null;
		// Labels outside these nine cases leave url null, such as LIGHT_OPTIONS, whose press only
		// opens a sub-list. The method then returns false without sending a request. A null extra
		// throws NullPointerException at the switch.
		switch(extra)
		{
			case BRIGHTNESS_DECR:
				url = m_strUrlRoot + "/camera-cgi/admin/param.cgi?action=update&ImageSource.I0.Sensor.minusBrightness=1";
				break;

			case BRIGHTNESS_INCR:
				url = m_strUrlRoot + "/camera-cgi/admin/param.cgi?action=update&ImageSource.I0.Sensor.plusBrightness=1";
				break;

			case SATURATION_DECR:
				url = m_strUrlRoot + "/camera-cgi/admin/param.cgi?action=update&ImageSource.I0.Sensor.minusSaturation=1";
				break;

			case SATURATION_INCR:
				url = m_strUrlRoot + "/camera-cgi/admin/param.cgi?action=update&ImageSource.I0.Sensor.plusSaturation=1";
				break;
				
			case SHARPNESS_DECR:
				url = m_strUrlRoot + "/camera-cgi/admin/param.cgi?action=update&ImageSource.I0.Sensor.minusSharpness=1";
				break;

			case SHARPNESS_INCR:
				url = m_strUrlRoot + "/camera-cgi/admin/param.cgi?action=update&ImageSource.I0.Sensor.plusSharpness=1";
				break;
				
			case LIGHT_OFF:
				url = m_strUrlRoot + "/form/enet?enet_avs_ir_type=0";
				break;

			case LIGHT_ON:
				url = m_strUrlRoot + "/form/enet?enet_avs_ir_type=1";
				break;
				
			case LIGHT_AUTO:
				url = m_strUrlRoot + "/form/enet?enet_avs_ir_type=2";
				break;
		}
	
		// Success means a non-null text response from the camera within the 15000 timeout passed
		// to loadWebCamTextManual.
		return(url != null && WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000) != null);
	}
};
