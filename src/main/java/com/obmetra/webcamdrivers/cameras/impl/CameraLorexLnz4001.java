/*
 * Drives a PTZ camera through HTTP GET commands. Each frame is a single JPEG snapshot, and pan,
 * zoom, focus, presets, relay, IR light, motion detection and reboot each take one request, whose
 * success means only that a non-null text response came back. Continuous moves start on a key-down
 * request marked repeat and end on the matching key-up stop request, so the two calls must be
 * paired. Extra buttons form a two-level menu: g_extraLabels gives the top entries,
 * getExtraButtonList maps each one to its sub-list, and extraButtonKeyDown/KeyUp turn the chosen
 * label into a request.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;

public class CameraLorexLnz4001 extends CameraInterface.Stub {
	
	//========================================================================================
	//== camera info                                                                        ==
	//========================================================================================
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String _make, String _model) {
			super(_make, _model, CAPABILITIES);
		}
		
	    @Override
	    public String getComment() {
	    	// Shown to users as setup advice for this provider.
	    	return "Lower resolution if audio stutters. Reboot camera if no audio.";
	    }
	}

	public static final String CAMERA_AIRLIVE_POE280HD = "AirLive POE-280HD";
	public static final String CAMERA_AIRLIVE_WL2600 = "AirLive WL-2600CAM";
	public static final String CAMERA_AIRLIVE_WL260 = "AirLive WL-260CAM";
	public static final String CAMERA_LOREX_LNE3003 = "Lorex LNE3003";
	public static final String CAMERA_LOREX_LNZ4001 = "Lorex LNZ4001";
	public static final String CAMERA_TPLINK_TLSC3430 = "TP-Link TL-SC3430";
	public static final String CAMERA_TPLINK_TLSC4171 = "TP-Link TL-SC4171";
	public static final String CAMERA_TSM_IPZW400 = "TSM IPZW400";
	public static final String CAMERA_ZAVIO_P5110_5115 = "Zavio P5110/P5115";
	static final int CAPABILITIES = 54031;
	/**
	 * Top-level extra buttons; each label's text is the key that getExtraButtonList uses to find
	 * the sub-menu.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[] {
	    	ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS,ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS,ExtraButtons.EXTRA_LABEL.MORE_OPTIONS
	};
	/**
	 * Sub-menu under MORE_OPTIONS.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabelsMore = new ExtraButtons.EXTRA_LABEL[] {
			ExtraButtons.EXTRA_LABEL.REBOOT
	};
	/**
	 * Sub-menu under LIGHT_OPTIONS, holding the focus steps and the three IR light modes that
	 * extraButtonKeyDown handles.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabelsLight = new ExtraButtons.EXTRA_LABEL[] {
			ExtraButtons.EXTRA_LABEL.FOCUS_DECR,ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
			ExtraButtons.EXTRA_LABEL.LIGHT_OFF,ExtraButtons.EXTRA_LABEL.LIGHT_ON,ExtraButtons.EXTRA_LABEL.LIGHT_AUTO
	};
	static final String URL_PATH_IMAGE = "/jpg/image.jpg";

	boolean m_bUseMjpeg;


	public CameraLorexLnz4001(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername,
			String strPassword) {
		super(cameraProvider, strUrlRoot, strUsername, strPassword);

		m_bUseMjpeg = true;
	}

	//========================================================================================
	//== methods                                                                            ==
	//========================================================================================
	@Override
	public Bitmap getBitmap(int width, int height, boolean bForeground) {
		
		// check for audio with ffmpeg
		Bitmap ffbitmap = getLastFrameFromAudioFfmpeg();
		// A frame from the ffmpeg audio path, when there is one, replaces the snapshot request
		// entirely.
		if (null != ffbitmap) {
			return ffbitmap;
		}
		
		// may use a scaled down image for faster loading
		String strPath = m_strUrlRoot + URL_PATH_IMAGE;
		// One JPEG is fetched per call even when bForeground is true; the flag only affects
		// the scale-down factor.
		int scaleDown = getScaleState().getScaleDown(bForeground);
    			
		return WebCamUtils.loadWebCamBitmapManual(strPath,getUsername(),getPassword(), scaleDown);
    }

	
	@Override
	public boolean gotoHomePosition() {
        String path = m_strUrlRoot + "/cgi-bin/operator/ptzset?move=home";
        // Sends move=home; true means the camera returned some text, not that it reached the home
        // position.
        String res = WebCamUtils.loadWebCamTextManual(path,getUsername(),getPassword(),15000);
        
        boolean bStatusOk = null != res;
        return bStatusOk;
	}
	
    @Override
    public boolean gotoPreset(int presetNo) {
       // Recall uses gotoserverpresetno on ptzset, while setPreset stores with setserverpresetno
       // on ptzconfig; both pass presetNo as given, so a preset saved as 3 is recalled as 3.
       String path = m_strUrlRoot + "/cgi-bin/operator/ptzset?gotoserverpresetno=" + presetNo;

       String res = WebCamUtils.loadWebCamTextManual(path, getUsername(), getPassword(),15000);

       boolean bStatusOk = null != res;
       return bStatusOk;
    }
    
    @Override
    public boolean setPreset(int presetNo) {
       String path = m_strUrlRoot + "/cgi-bin/operator/ptzconfig?setserverpresetno=" + presetNo;

       String res = WebCamUtils.loadWebCamTextManual(path, getUsername(), getPassword(),15000);

       boolean bStatusOk = null != res;
       return bStatusOk;
    }



	@Override
	public boolean panKeyDown(PanDirection _direction) {
		String path = null;
		
		// Each direction sends a move together with move=repeat, so the camera keeps moving until
		// panKeyUp sends move=stop; a direction not matched leaves path null, and false is
		// returned without a request.
		switch (_direction) {
		case Left:
			path = m_strUrlRoot  + "/cgi-bin/operator/ptzset?move=left&move=repeat";
			break;
		case Right:
			path = m_strUrlRoot  + "/cgi-bin/operator/ptzset?move=right&move=repeat";
			break;
		case Up:
			path = m_strUrlRoot  + "/cgi-bin/operator/ptzset?move=up&move=repeat";
			break;
		case Down:
			path = m_strUrlRoot  + "/cgi-bin/operator/ptzset?move=down&move=repeat";
			break;
		}
		
        boolean bStatusOk = false;
		if (null != path) {
	        String res = WebCamUtils.loadWebCamTextManual(path,getUsername(),getPassword(),15000);
	        
	        bStatusOk = null != res;
		}
		return bStatusOk;
	}
	@Override
	public boolean panKeyUp(PanDirection _direction) {
        // One stop command ends motion in any direction, so _direction is not consulted.
        String path = m_strUrlRoot + "/cgi-bin/operator/ptzset?move=stop";
        String res = WebCamUtils.loadWebCamTextManual(path,getUsername(),getPassword(),15000);
        
        boolean bStatusOk = null != res;
        return bStatusOk;
	}
	
	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM zoom) {
		String path = null;
		
		// IN and OUT also use repeat, so the zoom keeps going until zoomKeyUp sends zoom=stop.
		switch (zoom) {
		case IN:
			path = m_strUrlRoot  + "/cgi-bin/operator/ptzset?zoom=in&zoom=repeat";
			break;
		case OUT:
			path = m_strUrlRoot  + "/cgi-bin/operator/ptzset?zoom=out&zoom=repeat";
			break;
		}
		
        boolean bStatusOk = false;
		if (null != path) {
	        String res = WebCamUtils.loadWebCamTextManual(path,getUsername(),getPassword(),15000);
	        
	        bStatusOk = null != res;
		}
		return bStatusOk;
	}
	
	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM zoom) {
        String path = m_strUrlRoot + "/cgi-bin/operator/ptzset?zoom=stop";
        String res = WebCamUtils.loadWebCamTextManual(path,getUsername(),getPassword(),15000);
        
        boolean bStatusOk = null != res;
        return bStatusOk;
	}

    //========================================================================================
    //== relay methods                                                                      ==
    //========================================================================================

	@Override
	public boolean setRelay(int relay,boolean bOn) {
        // Digital output O0 is set to H when bOn is true and to L when it is false.
        String path = m_strUrlRoot + "/cgi-bin/operator/param?action=update&Output.O0.DO=" + (bOn ? "H" : "L");
        String res = WebCamUtils.loadWebCamTextManual(path,getUsername(),getPassword(),15000);
        
        boolean bStatusOk = null != res;
        return bStatusOk;
	}
	
	   //========================================================================================
	   //== audio methods                                                                      ==
	   //========================================================================================

		@Override
		public AudioStub createAudio() {
			String strAudioUrl = m_strUrlRoot + "/video.mp4";
			String strTransmitUrl = m_strUrlRoot + "/cgi-bin/operator/transmit";
			AudioZavioMp4 audioMp4 = new AudioZavioMp4(strAudioUrl, strTransmitUrl, getUsername(), getPassword());
			// Video retrieval on the mp4 session is turned on only when PREFER_QUALITY_OVER_SPEED is not set.
			if (!isOptionSet(PerCameraBitOptions.PREFER_QUALITY_OVER_SPEED)) {
				audioMp4.setRetrieveVideo(true); // only if enabled
			}
			return audioMp4;
		}
		
		    
	    //========================================================================================
	    //== extra methods                                                                      ==
	    //========================================================================================

		@Override
		public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int which) {
			// Indexing into g_extraLabels is handed to the shared ExtraButtons helper.
			return ExtraButtons.getExtraButtonLabel(g_extraLabels, which);
		}
		@Override
		public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String label) {
			// Labels are matched by their display text; any other text returns null, meaning there
			// is no sub-menu.
			if (ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(label)) {
				return g_extraLabelsLight;
			}
			if (ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS.getLabel().equals(label)) {
				// The motion sub-menu list is shared from ExtraButtons rather than defined in this
				// class.
				return ExtraButtons.g_extraLabelsMotion;
			}
			if (ExtraButtons.EXTRA_LABEL.MORE_OPTIONS.getLabel().equals(label)) {
				return g_extraLabelsMore;
			}
			return null;
		}
		@Override
		public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL label) {
			String path = null;
			// Light labels set the IR type: LIGHT_ON gives on, LIGHT_OFF gives off and LIGHT_AUTO
			// gives auto. FOCUS_INCR sends focus=1 and FOCUS_DECR sends focus=0, each with repeat,
			// so focus keeps changing until extraButtonKeyUp. Motion labels set Motion.M0.Enabled
			// to yes or no. Labels not listed return false without a request.
			switch (label) {
			case LIGHT_ON:
			case LIGHT_OFF:
			case LIGHT_AUTO:
				path = m_strUrlRoot + "/cgi-bin/admin/param?action=update&ImageSource.I0.IR.Type="
						+ (ExtraButtons.EXTRA_LABEL.LIGHT_ON == label ? "on" : (ExtraButtons.EXTRA_LABEL.LIGHT_OFF == label ? "off" : "auto"));
				break;
			case FOCUS_INCR:
			case FOCUS_DECR:
				path = m_strUrlRoot + "/cgi-bin/operator/ptzset?focus=" + (ExtraButtons.EXTRA_LABEL.FOCUS_INCR == label ? "1" : "0")
						+ "&focus=repeat";
				break;
			case MOTION_ON:
			case MOTION_OFF:
				path = m_strUrlRoot + String.format("/cgi-bin/admin/param?action=update&Motion.M0.Enabled=%1$s",
						(ExtraButtons.EXTRA_LABEL.MOTION_ON == label ? "yes" : "no"));
				break;
			case REBOOT:
				// extraButtonKeyUp has no case for REBOOT, so releasing that button sends nothing
				// further.
				path = m_strUrlRoot + "/cgi-bin/admin/reboot";
				break;
			}
			
			boolean bStatusOk = false;
			if (null != path) {
		        String res = WebCamUtils.loadWebCamTextManual(path,getUsername(),getPassword(),15000);
		        
		        bStatusOk = null != res;
			}
			return bStatusOk;
		}

		@Override
		public boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL label) {
			String path = null;
			// Only the focus labels need a stop request, because their key-down requests repeat;
			// every other label returns false here with no request.
			switch (label) {
			case FOCUS_DECR:
			case FOCUS_INCR:
				path = m_strUrlRoot + "/cgi-bin/operator/ptzset?focus=stop";
				break;
			}
			
			boolean bStatusOk = false;
			if (null != path) {
		        String res = WebCamUtils.loadWebCamTextManual(path,getUsername(),getPassword(),15000);
		        
		        bStatusOk = null != res;
			}
			return bStatusOk;
		}

}
