/*
 * Drives an HTTP network camera through its CGI interface: each control method builds a URL from
 * m_strUrlRoot, sends it with the stored credentials through WebCamUtils.loadWebCamTextManual, and
 * counts any non-null response body as success. Still frames come from the audio/ffmpeg stream
 * when it has one, otherwise from a refresh request followed by a JPEG download. Presets are
 * addressed by the label the camera reports for a slot, so gotoPreset and setPreset each list the
 * preset group first. Brightness, saturation and contrast are read from the camera on the first
 * extra-button press that succeeds, cached in fields, then stepped locally and written back.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraGadspotN1000 extends CameraInterface.Stub {
	public static final String CAMERA_LEVELONE_FCS4000 = "LevelOne FCS-4000";
	public static final String CAMERA_TPLINK_SC3171 = "TP-Link TL-SC3171";
	public static final String CAMERA_TPLINK_SC3130 = "TP-Link TL-SC3130";
	public static final String CAMERA_GADSPOT_N1000 = "Gadspot N1000";

    /**
     * Lists other makes and models served by this driver; here the Atlantis A02-IPCAM5 is mapped
     * onto the Gadspot N1000 entry.
     */
    public static com.obmetra.webcamdrivers.cameras.CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
    	com.obmetra.webcamdrivers.cameras.CameraProviderInterface.CompatibleMakeModel[] compatibles = new com.obmetra.webcamdrivers.cameras.CameraProviderInterface.CompatibleMakeModel[] {
			new com.obmetra.webcamdrivers.cameras.CameraProviderInterface.CompatibleMakeModel("Atlantis", "Atlantis A02-IPCAM5", CAMERA_GADSPOT_N1000),
    	};
    	return compatibles;
    }

    static final int CAPABILITIES = 54031;
    
    static final String URL_PATH_IMAGE = "/jpg/image.jpg";
    static final String URL_PATH_REFRESH = "/cgi-bin/jpg/image"; // force video buffer update?
    
    public CameraGadspotN1000(CameraProviderInterface provider, String strUrlRoot, String strUserName, String strPassword) {
    	super(provider, strUrlRoot, strUserName, strPassword);
    }

    @Override
	public Bitmap getBitmap(int iLastWidth, int iLastHeight, boolean bForeground) {
    	// prefer the latest frame from the audio/video stream if available
    	Bitmap bmpAudioFfmpeg = getLastFrameFromAudioFfmpeg();
    	if (bmpAudioFfmpeg != null) {
    		return bmpAudioFfmpeg;
    	}
    	
        // The refresh CGI is requested first and its text body is discarded; the JPEG at
        // URL_PATH_IMAGE is fetched only when that request returns a body.
        final String strUrl = m_strUrlRoot + URL_PATH_REFRESH;
        final String strUserName = getUsername();
        final String strPassword = getPassword();
        // A null or blank user name is replaced with the literal PASS_BLANK_USERNAME for both
        // requests, while the password is passed unchanged.
        String strUserNameNotBlank = strUserName;
        if (strUserNameNotBlank == null || strUserNameNotBlank.trim().length() == 0)
        	strUserNameNotBlank = "PASS_BLANK_USERNAME";
        Bitmap bmp = null;
    	String strBody = WebCamUtils.loadWebCamTextManual(strUrl, strUserNameNotBlank, strPassword, 15000);
    	if (strBody != null) {
            // The scale-down factor depends on whether the view is in the foreground and is
            // applied while the JPEG is decoded.
            int iScaleDown = getScaleState().getScaleDown(bForeground);
    		bmp = WebCamUtils.loadWebCamBitmapManual(m_strUrlRoot + URL_PATH_IMAGE, strUserNameNotBlank, strPassword, iScaleDown);
    	}
        if (bmp == null)
        	bmp = bmpAudioFfmpeg;
        return bmp;
	}

    
    @Override
    public boolean gotoHomePosition() {
        final String strUrl = m_strUrlRoot + "/cgi-bin/operator/ptzset?move=home";
        final String strUserName = getUsername();
        final String strPassword = getPassword();
    	String strBody = WebCamUtils.loadWebCamTextManual(strUrl, strUserName, strPassword, 15000);
    	boolean bOk = (strBody != null);
    	return bOk;
    }

    /**
     * Resolves a 1-based preset number to the label the camera stores for it by listing the whole
     * PTZ.PresetPos group and taking the text after the matching key up to the next newline; for
     * example iPreset 3 looks for PresetPos.P2.Label=. The label is trimmed and URL-escaped so it
     * can go straight into a query string, and a null from getValueBetween is passed through.
     */
    String getPresetName(int iPreset) {
        final String strUrl = m_strUrlRoot + "/cgi-bin/operator/param?action=list&group=PTZ.PresetPos";
        final String strUserName = getUsername();
        final String strPassword = getPassword();
    	String strBody = WebCamUtils.loadWebCamTextManual(strUrl, strUserName, strPassword, 15000);
        final String strName = String.format("PresetPos.P%1$d.Label=", iPreset - 1);
        String strPresetName = StringUtils.getValueBetween(strBody, strName, "\n");
        if (strPresetName != null) {
        	strPresetName = strPresetName.trim();
        	strPresetName = EncodingUtils.urlEscape(strPresetName);
        }
        return strPresetName;
    }

    @Override
    public boolean gotoPreset(int iWhich) {
        // This takes two requests, the label lookup and then the move; a slot with no label fails
        // before the move is sent.
        final String strPresetName = getPresetName(iWhich);
        if (strPresetName == null)
        	return false;
        	
        final String strUrl = m_strUrlRoot + 
        	String.format("/cgi-bin/operator/ptzset?gotoserverpresetname=%1$s", strPresetName);
        final String strUserName = getUsername();
        final String strPassword = getPassword();
    	String strBody = WebCamUtils.loadWebCamTextManual(strUrl, strUserName, strPassword, 15000);
    	boolean bOk = (strBody != null);
    	return bOk;
    }

    @Override
    public boolean setPreset(int iWhich) {
    	// Uses the same label lookup as gotoPreset, so only a slot that already has a label on the
    	// camera can be saved.
    	final String strPresetName = getPresetName(iWhich);
    	if (strPresetName == null)
    		return false;
    	
        final String strUrl = m_strUrlRoot +
                String.format("/cgi-bin/operator/ptzconfig?setserverpresetname=%1$s", strPresetName);
        final String strUserName = getUsername();
        final String strPassword = getPassword();
    	String strBody = WebCamUtils.loadWebCamTextManual(strUrl, strUserName, strPassword, 15000);
    	boolean bOk = (strBody != null);
    	return bOk;
    }

    @Override
    public boolean panKeyDown(PanDirection ePanDirection) {
        String strUrl = null;
		// Each supported direction maps to one move= value; any other direction returns false
		// before a request is sent.
		switch (ePanDirection) {
		case Down:
            strUrl = m_strUrlRoot + "/cgi-bin/operator/ptzset?move=down";
            break;
		case Left:
            strUrl = m_strUrlRoot + "/cgi-bin/operator/ptzset?move=left";
            break;
		case Right:
            strUrl = m_strUrlRoot + "/cgi-bin/operator/ptzset?move=right";
            break;
		case Up:
            strUrl = m_strUrlRoot + "/cgi-bin/operator/ptzset?move=up";
            break;
		default:
			return false;
		}

		final String strUserName = getUsername();
        final String strPassword = getPassword();
    	String strBody = WebCamUtils.loadWebCamTextManual(strUrl, strUserName, strPassword, 15000);
    	boolean bOk = (strBody != null);
    	return bOk;
    }

    @Override
    public boolean zoomKeyDown(CameraInterface.ZOOM eZoom) {
        String strUrl = null;
		// zoom=1 zooms in and zoom=0 zooms out; any other value returns false without a request.
		switch (eZoom) {
		case IN:
            strUrl = m_strUrlRoot + "/cgi-bin/operator/ptzset?zoom=1";
            break;
		case OUT:
            strUrl = m_strUrlRoot + "/cgi-bin/operator/ptzset?zoom=0";
            break;
		default:
			return false;
		}

		final String strUserName = getUsername();
        final String strPassword = getPassword();
    	String strBody = WebCamUtils.loadWebCamTextManual(strUrl, strUserName, strPassword, 15000);
    	boolean bOk = (strBody != null);
    	return bOk;
    }

    @Override
    public boolean setRelay(int iRelleyNumber, boolean bOn) {
        // Writes digital output O0 high (H) when bOn is true and low (L) otherwise.
        final String strUrl = m_strUrlRoot
        		+ "/cgi-bin/operator/param?action=update&Output.O0.DO="
                + (bOn ? 'H' : 'L');
        final String strUserName = getUsername();
        final String strPassword = getPassword();
    	String strBody = WebCamUtils.loadWebCamTextManual(strUrl, strUserName, strPassword, 15000);
    	boolean bOk = (strBody != null);
    	return bOk;
    }

    @Override
    public AudioStub createAudio() {
    	// The MP4 URL is the source the audio object reads from and the transmit CGI takes
    	// uploaded audio; setRetrieveVideo(true) asks the same object to retrieve video as well.
    	String strUrlRootVideo = m_strUrlRoot + "/video.mp4";
    	String strUrlRootAudioUpload = m_strUrlRoot + "/cgi-bin/operator/transmit";
    	AudioZavioMp4 az = new AudioZavioMp4(strUrlRootVideo, strUrlRootAudioUpload, getUsername(), getPassword());
    	az.setRetrieveVideo(true);
    	return az;
    }
    
   	/**
   	 * Registers a make and model with the shared CAPABILITIES value.
   	 */
   	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel, CAPABILITIES);
		}
	}

	// value runs up to the next newline or the end of config
	public static String getConfigValue(String strConfig, String strName) {
		String strValue = null;
		strName += '=';
		// The name is matched anywhere in the text, so Brightness would also find a prefixed key
		// such as ImageSource.I0.Sensor.Brightness=. For example, with config
		// Brightness=60\nContrast=40 and name Contrast, p is 14, then 23 after the key; no newline
		// follows, so the value is 40. When the name is not found the result is null.
		int p = strConfig.indexOf(strName);
		if (p > 0) {
			p += strName.length();
			int pe = strConfig.indexOf('\n', p);
			if (pe < 0)
				pe = strConfig.length();
			strValue = strConfig.substring(p, pe).trim();
		}
		return strValue;
	}
	
	/**
	 * Cached picture settings on a 0 to 100 scale; -1 in m_iContrast marks that they have not yet
	 * been read from the camera.
	 */
	int m_iBrightness = -1;
	int m_iSaturation = -1;
	int m_iContrast = -1;
	
	/**
	 * Lists the eight extra buttons this camera offers, looked up by index through
	 * ExtraButtons.getExtraButtonLabel.
	 */
	static final ExtraButtons.EXTRA_LABEL g_extraLabels[] = {
		ExtraButtons.EXTRA_LABEL.BRIGHTNESS_DECR, ExtraButtons.EXTRA_LABEL.BRIGHTNESS_INCR, 
		ExtraButtons.EXTRA_LABEL.SATURATION_DECR, ExtraButtons.EXTRA_LABEL.SATURATION_INCR, 
		ExtraButtons.EXTRA_LABEL.CONTRAST_DECR, ExtraButtons.EXTRA_LABEL.CONTRAST_INCR, 
		ExtraButtons.EXTRA_LABEL.FOCUS_DECR, ExtraButtons.EXTRA_LABEL.FOCUS_INCR 
	}; 
	
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iExtra) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iExtra);
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL eExtraLabel) {
		// Settings are loaded lazily by listing the ImageSource.I0 group, with 50 passed to
		// StringUtils.toint as the default for each value. If the request fails, m_iContrast stays
		// -1, this press returns false and the next press tries again.
		if (m_iContrast == -1) {
			// retrieve brightness, saturation, and contrast
	        final String strUrl = m_strUrlRoot + "/cgi-bin/operator/param?action=list&group=ImageSource.I0";
	        final String strUserName = getUsername();
	        final String strPassword = getPassword();
	    	final String strBody = WebCamUtils.loadWebCamTextManual(strUrl, strUserName, strPassword, 15000);
	    	if (strBody != null) {
	    		m_iBrightness = StringUtils.toint(getConfigValue(strBody, "Brightness"), 50);
	    		m_iSaturation = StringUtils.toint(getConfigValue(strBody, "Saturation"), 50);
	    		m_iContrast = StringUtils.toint(getConfigValue(strBody, "Contrast"), 50);
	    	}
	    	if (m_iContrast == -1) {
	        	return false;
	    	}
		}		

		// Each step moves a cached value by 10, clamped to 0..100, and sends the new absolute
		// value; for example brightness 95 plus one press gives 100. The cache changes before the
		// request, so it moves even if the camera does not answer. Focus buttons send a ptzset
		// focus command and leave the cache alone.
		String strUrlRoot = null;
		switch (eExtraLabel) {
		case BRIGHTNESS_DECR:
			m_iBrightness = Math.max(0, m_iBrightness - 10);
        	strUrlRoot = "/cgi-bin/operator/param?action=update&ImageSource.I0.Sensor.Brightness=" + m_iBrightness; 
			break;
		case BRIGHTNESS_INCR:
			m_iBrightness = Math.min(100, m_iBrightness + 10);
        	strUrlRoot = "/cgi-bin/operator/param?action=update&ImageSource.I0.Sensor.Brightness=" + m_iBrightness; 
			break;
		case CONTRAST_DECR:
			m_iContrast = Math.max(0, m_iContrast - 10);
        	strUrlRoot = "/cgi-bin/operator/param?action=update&ImageSource.I0.Sensor.Contrast=" + m_iContrast; 
			break;
		case CONTRAST_INCR:
			m_iContrast = Math.min(100, m_iContrast + 10);
        	strUrlRoot = "/cgi-bin/operator/param?action=update&ImageSource.I0.Sensor.Contrast=" + m_iContrast; 
			break;
		case SATURATION_DECR:
			m_iSaturation = Math.max(0, m_iSaturation - 10);
        	strUrlRoot = "/cgi-bin/operator/param?action=update&ImageSource.I0.Sensor.Saturation=" + m_iSaturation; 
			break;
		case SATURATION_INCR:
			m_iSaturation = Math.min(100, m_iSaturation + 10);
        	strUrlRoot = "/cgi-bin/operator/param?action=update&ImageSource.I0.Sensor.Saturation=" + m_iSaturation; 
			break;
		case FOCUS_DECR:
			strUrlRoot = "/cgi-bin/operator/ptzset?focus=0";
			break;
		case FOCUS_INCR:
			strUrlRoot = "/cgi-bin/operator/ptzset?focus=1";
			break;
		default:
			break;
		}	
		
		// A label not handled by the switch leaves no path and is rejected here.
		if (strUrlRoot == null) {
			return false;
		}
		
		final String strUrl = m_strUrlRoot + String.format(strUrlRoot, getUsername(), getPassword());
        final String strUserName = getUsername();
        final String strPassword = getPassword();
    	final String strBody = WebCamUtils.loadWebCamTextManual(strUrl, strUserName, strPassword, 15000);
    	boolean bOk = (strBody != null);
    	return bOk;
	}    
}
