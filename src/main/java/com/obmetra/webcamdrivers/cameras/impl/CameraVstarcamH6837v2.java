/*
 * Drives a pan-tilt network camera through HTTP CGI requests. It builds snapshot and MJPEG stream
 * URLs, sends pan, preset, relay, image-setting and IR-light commands, and picks an audio source.
 * Every URL starts with _strRealUrlRoot and carries the credential query in strPostfix. getJpegUrl
 * or getMjpegUrl resolve _strRealUrlRoot once by following an HTTP 302 redirect, so the command
 * methods need one of those getters to have run first. Brightness, contrast and mode are read once
 * from the camera's parameter page by updateCustomState and then stepped locally before each
 * write. The audio type is probed on first use and kept in _iAudioType.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import java.net.HttpURLConnection;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface.ClassStub;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface.CompatibleMakeModel;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.ExtraButtons.EXTRA_LABEL;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraVstarcamH6837v2 extends CameraStubMjpeg
{
	/**
	 * Registers a make and model with the shared CAPABILITIES value and adds a note about audio
	 * that users can read.
	 */
	public static class CameraProvider extends ClassStub
	{
	    public CameraProvider(String m_strMake, String m_strModel)
		{
			super(m_strMake, m_strModel, CAPABILITIES);
		}
	    
	    @Override
        public String getComment()
	    {
	    	return "Audio requires newer firmware and maybe poor quality.";
	    }
	}
	   
	/**
	 * Maps other vendors' models onto one of the two base model strings this driver handles; each
	 * entry is (make, display model, base model constant).
	 */
	public static CompatibleMakeModel[] getCompatibleMakeModels()
	{
		CompatibleMakeModel[] compatibles = new CompatibleMakeModel[]
		{
			new CompatibleMakeModel("ESKY", "ESKY C5900", CAMERA_EASYN_H6_837),	
			new CompatibleMakeModel("EasyN", "EasyN H6-186B", CAMERA_EASYN_H6_837),	
			new CompatibleMakeModel("TPE Cam", "TPE Cam H6-837", CAMERA_EASYN_H6_837),	
			new CompatibleMakeModel("ATZ Tech", "ATZ Tech ATZ-CH007", CAMERA_EASYN_H6_837),	
			new CompatibleMakeModel("Alecto", "Alecto DVP/IVM-150", CAMERA_VSTARCAM_H6837WI_V2),	
			new CompatibleMakeModel("SunEyes", "SunEyes SP-H01W", CAMERA_VSTARCAM_H6837WI_V2),	
			new CompatibleMakeModel("Ducki", "Ducki MIPC2-H", CAMERA_VSTARCAM_H6837WI_V2),	
		};
		return compatibles;
	}
	
	static final String TAG = "CameraVstarcamH6837v2";
	
	static final int CAPABILITIES = 21005;
	
	/**
	 * Model-name constants; getCompatibleMakeModels here references only the first two.
	 */
	public static final String CAMERA_EASYN_H6_837 = "EasyN H6-837";
	public static final String CAMERA_VSTARCAM_H6837WI_V2 = "H6837WI (2)";
	public static final String CAMERA_VSTARCAM_H3867WI_2 = "Vstarcam H3867WI (2)";
	public static final String CAMERA_VSTARCAM_F6836W_2 = "Vstarcam F6836W (2)";
	public static final String CAMERA_EASYSE_H3E = "EasySE H3e";
	public static final String CAMERA_POLAROID_IP810W = "Polaroid IP810W";
	public static final String CAMERA_WANSCAM_AH_C2WA_B168 = "Wanscam AH-C2WA-B168";

	static final String URL_PATH_MJPEG = "/videostream.cgi?";
	static final String URL_PATH_IMAGE = "/snapshot.cgi?";
	
	boolean m_bUseMjpeg = true;
	/**
	 * A value of -1 means not yet read from the camera; updateCustomState treats m_iContrast == -1
	 * as the "not loaded" flag for all three.
	 */
	int m_iMode = -1;
	int m_iBrightness = -1;
	int m_iContrast = -1;
	
	/**
	 * Root after redirect resolution; null until a URL getter succeeds, then cached so the
	 * redirect lookup is not repeated.
	 */
	String _strRealUrlRoot;
	/**
	 * Filled from the parameter page by updateCustomState; nothing else in this class reads them.
	 */
	String _strRtspUsername;
	String _strRtspPassword;
	int _iRtspPort;
	/**
	 * -1 means the audio source has not been probed yet; createAudio sets it once and keeps it.
	 */
	int _iAudioType = -1;		// 0 = ASF, 1 = FOSCAM Copy
	
	
	public CameraVstarcamH6837v2(CameraProviderInterface camProvider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(camProvider, strUrlRoot, strUsername, strPassword);
	}
	
	/**
	 * Credential query appended to the requests. A field initializer runs after the superclass
	 * constructor, so the encoded username and password are already set. Example: user "admin",
	 * password "abc" gives "user=admin&pwd=abc".
	 */
	String strPostfix = String.format("user=%1$s&pwd=%2$s", getUsernameUrlEncoded(), getPasswordUrlEncoded());
    @Override
    protected String getJpegUrl(int iRequestWidth, int iRequestHeight, boolean bForeground)
	{
        // Resolve the redirect lazily; if it still yields null, the URL getter returns null rather
        // than a URL that starts with "null".
        if(_strRealUrlRoot == null)
            _strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
        if(_strRealUrlRoot == null)
            return null;        
	    
	    // Example: with root R this returns R/snapshot.cgi?user=admin&pwd=abc.
	    return _strRealUrlRoot + URL_PATH_IMAGE + strPostfix;
	}
	
    @Override
    protected String getMjpegUrl(int iRequestWidth, int iRequestHeight, boolean bForeground)
	{
        // Uses the same cache as getJpegUrl, so whichever getter runs first resolves the root for
        // both.
        if(_strRealUrlRoot == null)
            _strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
        if(_strRealUrlRoot == null)
            return null;        
        
	    return _strRealUrlRoot + URL_PATH_MJPEG + strPostfix;
	}

	
	@Override
	public boolean gotoPreset(int iPreset)
	{
		String strUrl = _strRealUrlRoot + "/cgi-bin/decoder_control.cgi?command=15&sit=" + iPreset;
		strUrl += "&" + strPostfix;	
		// Success only means some text came back within the 15000 ms timeout; the reply content is
		// not checked.
		String strResult = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return strResult != null;
	}

	@Override
	public boolean panKeyDown(PanDirection panDirection)
	{
		String strUrl = null;
		// Each direction has its own command number with onestep=0; a direction without a case
		// leaves strUrl null, and the method returns false without sending anything.
		switch(panDirection)
		{
		case Left:
			strUrl = _strRealUrlRoot + "/cgi-bin/decoder_control.cgi?onestep=0&command=3";
			break;
		case Right:
			strUrl = _strRealUrlRoot + "/cgi-bin/decoder_control.cgi?onestep=0&command=6";
			break;
		case Up:
			strUrl = _strRealUrlRoot + "/cgi-bin/decoder_control.cgi?onestep=0&command=1";
			break;
		case Down:
			strUrl = _strRealUrlRoot + "/cgi-bin/decoder_control.cgi?onestep=0&command=2";
			break;
		}
		if(strUrl != null)
		{
			strUrl += "&" + strPostfix;	
			String strResult = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			return strResult != null;
		}
		return false;
	}

	
	@Override
	public boolean setRelay(int iGpio, boolean bOn)
	{
	    // Command 94 switches on and 95 off; iGpio is ignored. Unlike the other commands, success
	    // here requires a reply that starts with "ok".
	    String strUrl = _strRealUrlRoot + "/cgi-bin/decoder_control.cgi?command=" + (bOn?"94":"95");
	    strUrl += "&" + strPostfix;
	    String strResult = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
	    return (strResult != null && strResult.startsWith("ok"));
	}
	
	@Override
	public AudioStub createAudio()
	{
		AudioStub audio = null;
		String strUrlFfmpeg = _strRealUrlRoot + "/videostream.asf?" + strPostfix;
		// Probe once: a 404 on the ASF stream selects type 1, and any other status keeps type 0.
		// The cached result lets later calls skip the status request.
		if(_iAudioType == -1)
		{
			_iAudioType = 0;					// ASF
			if(WebCamUtils.getStatusCode(strUrlFfmpeg, getUsername(), getPassword()) == HttpURLConnection.HTTP_NOT_FOUND)
				_iAudioType = 1;	// FOSCAM 
		}
		
		if(_iAudioType == 0)
		{
			AudioFfmpeg audio2 = new AudioFfmpeg(strUrlFfmpeg, getUsername(), getPassword());
			audio2.setRetrieveVideo(true);
			audio = audio2;
		}
		else if(_iAudioType == 1)
		{
			// Type 1 pairs the audio stream (streamid=2) with a livestream start URL (streamid=3)
			// handed to the clone reader.
			String strAudioUrl = _strRealUrlRoot + "/audiostream.cgi?streamid=2&" + strPostfix;
			String strRecStartUrl = _strRealUrlRoot + "/livestream.cgi?" + strPostfix + "&streamid=3&audio=0&filename=";
			audio = new AudioVstarcamH6837V2FoscamClone(strAudioUrl, strRecStartUrl, getUsername(), getPassword());
		}
        return audio;
	}
	
	
	/**
	 * Top-level extra buttons; the three *_OPTIONS entries open the sub-lists that
	 * getExtraButtonList returns.
	 */
	static final EXTRA_LABEL g_extraLabels[] = new EXTRA_LABEL[]
	{
		EXTRA_LABEL.BRIGHTNESS_DECR,
		EXTRA_LABEL.BRIGHTNESS_INCR,
		EXTRA_LABEL.CONTRAST_DECR,
		EXTRA_LABEL.CONTRAST_INCR,
		EXTRA_LABEL.PATROL_OPTIONS,
		EXTRA_LABEL.LIGHT_OPTIONS,
		EXTRA_LABEL.AC_MODE_OPTIONS,		
	};
	
	static final EXTRA_LABEL g_extraLabelsPatrol[] = new EXTRA_LABEL[]
	{
	     EXTRA_LABEL.PAN_HORZ,
	     EXTRA_LABEL.PATROL,
	     EXTRA_LABEL.STOP,
	};
	
	static final EXTRA_LABEL g_extraLabelsAcMode[] = new EXTRA_LABEL[]
	{
	     EXTRA_LABEL.INDOOR_50HZ_MODE,
	     EXTRA_LABEL.INDOOR_60HZ_MODE,
	     EXTRA_LABEL.OUTDOOR_MODE,
	};
	
	@Override
	public EXTRA_LABEL getExtraButtonLabel(int iIndex)
	{
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iIndex);
	}
	
	@Override
	public EXTRA_LABEL[] getExtraButtonList(String strLabel)
	{
		// Unknown labels return null.
		EXTRA_LABEL[] extras = null;
		// Matches on the option's label text; the light sub-list is the shared one in
		// ExtraButtons.
		if(EXTRA_LABEL.PATROL_OPTIONS.getLabel().equals(strLabel))
			extras = g_extraLabelsPatrol;
		else if(EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel))
			extras = ExtraButtons.g_extraLabelsLight;
		else if(EXTRA_LABEL.AC_MODE_OPTIONS.getLabel().equals(strLabel))
			extras = g_extraLabelsAcMode;
		return extras;
	}
	
	/**
	 * Finds "name=" and returns the text up to the next ';', or null if the name is absent.
	 * Example: "vbright=128;vcontrast=96;" with "vcontrast" gives tag at 12, start 22, ';' at 24,
	 * value "96".
	 */
	public static String getConfigValue(String strConfig, String strRequest)
	{
		String strRequestTag = strRequest + "=";
		String strValue = null;
		int iRequestTag = strConfig.indexOf(strRequestTag);
		if(iRequestTag >= 0)
		{
			int iStart = iRequestTag + strRequestTag.length();
			int iEnd = strConfig.indexOf(';', iStart);
			strValue = strConfig.substring(iStart, iEnd);
		}
		return strValue;
	}
	
	/**
	 * Fetches get_params.cgi only while m_iContrast is -1, so after one good read later calls
	 * return true without a request. toint gets fallbacks of 96, 96, 0 and 554 for values the
	 * reply lacks.
	 */
	public boolean updateCustomState()
	{
		if(m_iContrast == -1)
		{
			String strUrl = _strRealUrlRoot + "/get_params.cgi";
			strUrl += "?" + strPostfix;	
			String strResult;
			strResult = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if(strResult != null)
			{
				m_iBrightness = StringUtils.toint(getConfigValue(strResult, "vbright"), 96);
				m_iContrast = StringUtils.toint(getConfigValue(strResult, "vcontrast"), 96);
				m_iMode = StringUtils.toint(getConfigValue(strResult, "mode"), 0);
				_strRtspUsername = getConfigValue(strResult, "rtsp_user");
				_strRtspPassword = getConfigValue(strResult, "rtsp_pwd");
				_iRtspPort = StringUtils.toint(getConfigValue(strResult, "rtspport"), 554);
			}
			// A failed request leaves contrast at -1, so the caller aborts and the next call tries
			// again.
			if(m_iContrast == -1)
				return false;
		}
		return true;
	}
	
	@Override
	public boolean extraButtonKeyDown(EXTRA_LABEL extraLabel)
	{
		String strUrl = null;
		switch(extraLabel)
		{
		// Mode cases store 0, 1 or 2 in m_iMode before sending, so the field holds the requested
		// mode even if the request fails.
		case INDOOR_50HZ_MODE:
			m_iMode = 0;
			strUrl = _strRealUrlRoot + "/cgi-bin/camera_control.cgi?param=3&value=" + m_iMode;
			strUrl += "&" + strPostfix;	
			break;
		case INDOOR_60HZ_MODE:
			m_iMode = 1;
			strUrl = _strRealUrlRoot + "/cgi-bin/camera_control.cgi?param=3&value=" + m_iMode;
			strUrl += "&" + strPostfix;	
			break;
		case OUTDOOR_MODE:
			m_iMode = 2;
			strUrl = _strRealUrlRoot + "/cgi-bin/camera_control.cgi?param=3&value=" + m_iMode;
			strUrl += "&" + strPostfix;	
			break;
		case BRIGHTNESS_DECR:
			// Steps need the current values loaded first; they move by 16 and clamp to 16..240.
			// Example: brightness 96 becomes 112 on increase, 240 stays 240, and 20 drops to 16 on
			// decrease.
			if(!updateCustomState())
				return false;
			m_iBrightness = Math.max(16, m_iBrightness - 16);
			strUrl = _strRealUrlRoot + "/cgi-bin/camera_control.cgi?param=1&value=" + m_iBrightness;
			strUrl += "&" + strPostfix;	
			break;
		case BRIGHTNESS_INCR:
			if(!updateCustomState())
				return false;
			m_iBrightness = Math.min(240, m_iBrightness + 16);
			strUrl = _strRealUrlRoot + "/cgi-bin/camera_control.cgi?param=1&value=" + m_iBrightness;
			strUrl += "&" + strPostfix;	
			break;
		case CONTRAST_DECR:
			if(!updateCustomState())
				return false;
			m_iContrast = Math.max(16, m_iContrast - 16);
			strUrl = _strRealUrlRoot + "/cgi-bin/camera_control.cgi?param=2&value=" + m_iContrast;
			strUrl += "&" + strPostfix;	
			break;
		case CONTRAST_INCR:
			if(!updateCustomState())
				return false;
			m_iContrast = Math.min(240, m_iContrast + 16);
			strUrl = _strRealUrlRoot + "/cgi-bin/camera_control.cgi?param=2&value=" + m_iContrast;
			strUrl += "&" + strPostfix;	
			break;
		case PAN_HORZ:
			strUrl = _strRealUrlRoot + "/cgi-bin/decoder_control.cgi?command=10";
			strUrl += "&" + strPostfix;	
			break;
		case PAN_VERT:
			strUrl = _strRealUrlRoot + "/cgi-bin/decoder_control.cgi?command=11";
			strUrl += "&" + strPostfix;	
			break;
		case PATROL:
			strUrl = _strRealUrlRoot + "/cgi-bin/decoder_control.cgi?command=12";
			strUrl += "&" + strPostfix;	
			break;
		case STOP:
			strUrl = _strRealUrlRoot + "/cgi-bin/decoder_control.cgi?command=0";
			strUrl += "&" + strPostfix;	
			break;
		case LIGHT_OFF:
			// The IR light commands pass credentials as loginuse/loginpas instead of strPostfix's
			// user/pwd.
			strUrl = _strRealUrlRoot + "/cgi-bin/set_ir_gpio.cgi?val=0";
			strUrl += String.format("&loginuse=%1$s&loginpas=%2$s", getUsernameUrlEncoded(), getPasswordUrlEncoded());
			break;
		case LIGHT_ON:
			strUrl = _strRealUrlRoot + "/cgi-bin/set_ir_gpio.cgi?val=1";
			strUrl += String.format("&loginuse=%1$s&loginpas=%2$s", getUsernameUrlEncoded(), getPasswordUrlEncoded());
			break;
		}
		// Labels with no case, such as the *_OPTIONS entries, leave strUrl null and return false.
		if(strUrl != null)
		{
			String strResult = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			return strResult != null;
		}
		return false;
	}
	
}
