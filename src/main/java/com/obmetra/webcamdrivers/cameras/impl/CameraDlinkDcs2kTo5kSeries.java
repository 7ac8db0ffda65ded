/*
 * Controls older D-Link DCS/DVS and similar cameras over CGI. Snapshots come from video.jpg, and
 * pan, zoom, focus, iris, auto-pan and patrol go through camctrl.cgi. Presets use recall.cgi and
 * the digital output uses setdo.cgi. getBitmap resolves an HTTP 302 redirect of m_strUrlRoot into
 * _strRealUrlRoot and caches it. The home, preset, pan, zoom, relay and audio methods build their
 * URLs from that field, so they rely on getBitmap having run first, while the extra buttons use
 * m_strUrlRoot directly. For two models createAudio opens an RTSP stream that also retrieves
 * video, and getBitmap prefers its last frame to a snapshot request.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraCapability;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraDlinkDcs2kTo5kSeries extends CameraInterface.Stub 
{
	public static final String CAMERA_2000 = "DLink DCS-2000 Series";
	public static final String CAMERA_2100 = "DLink DCS-2100 Series";
	public static final String CAMERA_2120 = "DLink DCS-2120 Series";
	public static final String CAMERA_5300 = "DLink DCS-5300 Series";
	public static final String CAMERA_3220 = "DLink DCS-3220 Series";
	public static final String CAMERA_6620 = "DLink DCS-6620 Series";
	public static final String CAMERA_301 = "DLink DVS-301 Series";
	public static final String CAMERA_3420 = "DLink DCS-3420 Series";
	public static final String CAMERA_LEVELONE_1010_2010 = "LevelOne 1010/2010";
	public static final String CAMERA_5220_V2 = "DLink DCS-5220 v2";
	public static final String CAMERA_VIVOTEK_PT3122 = "Vivotek PT3122";
	public static final String CAMERA_HAWKING_HNC720G = "Hawking Tech HNC720G";
	public static final String CAMERA_VIVOTEK_FD6122V = "Vivotek FD6122V";
	
	
	/**
	 * Capability bit flags for the provider; CameraProvider adds HAS_MICROPHONE for the models
	 * that have audio.
	 */
	static final int CAPABILITIES = 783; 	
	
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		// Lets the PheeNet MCAS-300PTW be handled by this driver under the Hawking HNC720G name.
		return new CameraProviderInterface.CompatibleMakeModel[] { new CameraProviderInterface.CompatibleMakeModel("PheeNet", "PheeNet MCAS-300PTW", CAMERA_HAWKING_HNC720G) };
	}
	

	static final String URL_PATH_IMAGE 	= "/cgi-bin/video.jpg?size=2";
	
	/**
	 * Page format that CameraUtils.getPresetNames parses for preset names, chosen once per
	 * instance from the model string.
	 */
	CameraUtils.PRESETNAMES_TYPE _presetType;
	public CameraDlinkDcs2kTo5kSeries(CameraProviderInterface provider, String strUrlRoot, String username, String password) 
	{ 
		super(provider, strUrlRoot, username, password); 
		String szCameraMakeModel = provider.getCameraMakeModel();
		// DCS-5300 uses MAIN_HTML, Vivotek PT3122 uses LEFTMAIN_HTML, and every other model falls
		// back to LEFTMAIN_VSPX.
		if(CAMERA_5300.equals(szCameraMakeModel))
			_presetType = CameraUtils.PRESETNAMES_TYPE.MAIN_HTML;
		else
		if(CAMERA_VIVOTEK_PT3122.equals(szCameraMakeModel))
			_presetType = CameraUtils.PRESETNAMES_TYPE.LEFTMAIN_HTML;
		else
			_presetType = CameraUtils.PRESETNAMES_TYPE.LEFTMAIN_VSPX;
	}


	@Override
	public Bitmap getBitmap(int nWidth, int nHeight, boolean bForeground) 
	{ 											
		// When the audio stream has a frame available it is returned, and no HTTP snapshot is
		// requested.
		Bitmap b = getLastFrameFromAudioFfmpeg();
		if(b != null)
			return b;
		
		// The redirect lookup runs only while the cached root is null, so a failed lookup yields
		// no bitmap and is tried again on the next call.
		if(_strRealUrlRoot == null)
			_strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
		if(_strRealUrlRoot == null)
			return null;
		
		String url = _strRealUrlRoot+URL_PATH_IMAGE;
		// The scale-down factor depends on whether the view is in the foreground and is passed
		// through to the bitmap loader.
		int nScaleDown = getScaleState().getScaleDown(bForeground);		
		return WebCamUtils.loadWebCamBitmapManual(url, getUsername(), getPassword(), nScaleDown);
	}	
	
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = {	ExtraButtons.EXTRA_LABEL.FOCUS_DECR, 																
																ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
																ExtraButtons.EXTRA_LABEL.IRIS_DECR,
																ExtraButtons.EXTRA_LABEL.IRIS_INCR,
																ExtraButtons.EXTRA_LABEL.PAN_HORZ,
																ExtraButtons.EXTRA_LABEL.PATROL,
																ExtraButtons.EXTRA_LABEL.STOP,
	};
	
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int nID) { return ExtraButtons.getExtraButtonLabel(g_extraLabels, nID); }	

	
	@Override
	public boolean gotoHomePosition() 
	{
		String szResult = WebCamUtils.loadWebCamTextManual(_strRealUrlRoot+"/cgi-bin/camctrl.cgi?move=home", getUsername(), getPassword(), 15000);
		return (szResult != null);
	}
	
	
	/**
	 * Preset names cached after the first successful fetch; indexed from zero while preset numbers
	 * start at one.
	 */
	String[] _presetNames;
	@Override
	public boolean gotoPreset(int nPreset) 
	{	
		
		String szPreset = null;
		// If the fetch gives null, the field stays null and the names are requested again on the
		// next call.
		if(_presetNames == null)			
			_presetNames = CameraUtils.getPresetNames(_strRealUrlRoot, getUsername(), getPassword(), _presetType);				
		if(_presetNames != null)
			szPreset = _presetNames[nPreset-1];
		// Falls back to the preset number when no name is known; e.g. nPreset 3 with
		// _presetNames[2] = "Gate" recalls Gate, but an empty entry recalls 3.
		if(szPreset == null || szPreset.length() == 0)
			szPreset = Integer.toString(nPreset);
		String szResult = WebCamUtils.loadWebCamTextManual(_strRealUrlRoot+"/cgi-bin/recall.cgi?recall="+szPreset, getUsername(), getPassword(), 15000);
		return (szResult != null);

	}	
	
	@Override
	public boolean panKeyDown(PanDirection panDirection) 
	{
		String url = null;
		switch (panDirection) 
		{
			case Left:     
				url = _strRealUrlRoot+"/cgi-bin/camctrl.cgi?move=left"; 
		        break;
		    case Right:    
		    	url = _strRealUrlRoot+"/cgi-bin/camctrl.cgi?move=right";
		        break;
		    case Up:       
		    	url = _strRealUrlRoot+"/cgi-bin/camctrl.cgi?move=up";
		        break;
		    case Down:     
		    	url = _strRealUrlRoot+"/cgi-bin/camctrl.cgi?move=down"; 
		        break;	            
		}
		
		// Directions without a case leave url null and return false without a request.
		if(url != null)
		{ 		
			String szResult = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000);
			return (szResult != null);
		}
		return false;
	}
	
	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM zoomMode) 
	{				
		String url = null;
		switch (zoomMode) 
		{
			case IN:     
				url = _strRealUrlRoot+"/cgi-bin/camctrl.cgi?zoom=tele"; 
		        break;
		    case OUT:    
		    	url = _strRealUrlRoot+"/cgi-bin/camctrl.cgi?zoom=wide";
		        break;	            
		}
		
		if(url != null)
		{ 		
			String szResult = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000);
			return (szResult != null);
		}
		return false;
	}		
	
	
	@Override
	public boolean setRelay(int nRelay, boolean bValue) 
	{
		// The output is driven high with do=h for true and low with do=l for false.
		String szResult = WebCamUtils.loadWebCamTextManual(_strRealUrlRoot+"/cgi-bin/setdo.cgi?do="+(bValue ? "h" : "l"), getUsername(), getPassword(), 15000);
		return (szResult != null);
	}
	
	String _strRealUrlRoot;
	
	@Override
	public AudioStub createAudio()
	{			
		AudioRtspFfmpeg a = null;
		String szCameraMakeModel = getProvider().getCameraMakeModel();
		// Only these two models get an audio object, the same pair the provider grants
		// HAS_MICROPHONE; all other models return null.
		if(szCameraMakeModel.equals(CAMERA_2120) || szCameraMakeModel.equals(CAMERA_5220_V2))
		{
			String url = _strRealUrlRoot+"/live.sdp";
			a = new AudioRtspFfmpeg(url, getUsername(), getPassword()); 
			a.setRetrieveVideo(true);		
		}
		return a;
	}			
	
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extraLabel) 
	{
		String url = null;
		switch(extraLabel)
		{
		case FOCUS_DECR:
			// These commands use m_strUrlRoot rather than the redirect-resolved _strRealUrlRoot,
			// so they do not depend on getBitmap having run.
			url = m_strUrlRoot+"/cgi-bin/camctrl.cgi?focus=near";
			break;
		case FOCUS_INCR:
			url = m_strUrlRoot+"/cgi-bin/camctrl.cgi?focus=far";
			break;
		case IRIS_DECR:
			url = m_strUrlRoot+"/cgi-bin/camctrl.cgi?iris=close";
			break;
		case IRIS_INCR:
			url = m_strUrlRoot+"/cgi-bin/camctrl.cgi?iris=open";
			break;
		case PAN_HORZ:
			// PAN_HORZ and PATROL start automatic motion, and STOP sends auto=stop to end it.
			url = m_strUrlRoot+"/cgi-bin/camctrl.cgi?auto=pan";
			break;
		case PATROL:
			url = m_strUrlRoot+"/cgi-bin/camctrl.cgi?auto=patrol";
			break;
		case STOP:
			url = m_strUrlRoot+"/cgi-bin/camctrl.cgi?auto=stop";
			break;
		}
		if(url != null)
		{
			String szResult = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000);
			return (szResult != null);
		}
		return false;
	}
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		
		public CameraProvider(String szCameraMake, String szCameraModel) 
		{ 
			super(szCameraMake, szCameraModel, CAPABILITIES); 
			
			// The microphone flag is ORed in after the base constructor has stored CAPABILITIES,
			// for the same models that createAudio serves.
			if(szCameraModel.equals(CAMERA_2120) || szCameraModel.equals(CAMERA_5220_V2))
				_iCapabilities |= CameraCapability.HAS_MICROPHONE;		// audio
		}			
		@Override public String getComment() { return "If audio is slow, lower audio quality in camera settings. Setup RTSP path '/live.sdp'."; }
	}
}
