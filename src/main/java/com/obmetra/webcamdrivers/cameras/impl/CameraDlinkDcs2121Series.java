/*
 * Drives a family of network cameras by building HTTP request URLs on m_strUrlRoot and sending
 * them with the stored username and password through WebCamUtils, inheriting everything it does
 * not override from CameraApproLc74xx. Most methods branch on the make/model string returned by
 * getProvider(), choosing between alternative URL sets for the same action. Instance fields cache
 * facts that are probed lazily: preset names, pan/tilt speeds and whether audio goes over RTSP.
 * Each is fetched on first need and then reused. createAudio copies the digest cached for the
 * video URLs onto the audio URLs, which only takes effect once a video request has filled that
 * cache.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.DigestAuthUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;

public class CameraDlinkDcs2121Series extends CameraApproLc74xx {
	/**
	 * Model strings compared against getCameraMakeModel(). Several methods compare against literal
	 * copies of these texts rather than the constants, so the two must stay identical or those
	 * model branches stop matching.
	 */
	public static final String CAMERA_TRENDNET_TVIP672	= "TRENDnet TV-IP672"; 
	public static final String CAMERA_TRENDNET_602 = "TRENDnet TV-IP602"; 
	public static final String CAMERA_TRENDNET_612 = "TRENDnet TV-IP612";
	public static final String CAMERA_TRENDNET_TVIP762 = "TRENDnet TV-IP762";
	public static final String CAMERA_TRENDNET_TVIP862 = "TRENDnet TV-IP862";
	public static final String CAMERA_TRENDNET_TVIP562 = "TRENDnet TV-IP562/572";
	public static final String CAMERA_TRENDNET_512 = "TRENDnet TV-IP512";

	public static final String CAMERA_DLINK_1130 			= "DLink DCS-1130 Series";
	public static final String CAMERA_DLINK_2102 			= "DLink DCS-2102 Series";
	public static final String CAMERA_DLINK_DCS936 			= "DLink DCS-936L";
	public static final String CAMERA_DLINK_2121 			= "DLink DCS-2121 Series";
	public static final String CAMERA_DLINK_3410 			= "DLink DCS-3410 Series";
	public static final String CAMERA_DLINK_3430			= "DLink DCS-3430";
	public static final String CAMERA_DLINK_5230 			= "DLink DCS-5230 Series";
	public static final String CAMERA_DLINK_5222L 			= "DLink DCS-5222L";
	public static final String CAMERA_DLINK_5635			= "DLink DCS-5635";
	public static final String CAMERA_DLINK_7010 			= "DLink DCS-7010";
	public static final String CAMERA_DLINK_2630L 			= "DLink DCS-2630L";
	public static final String CAMERA_DLINK_5605 			= "DLink DCS-5605";
	public static final String CAMERA_DLINK_5009			= "DLink DCS-5009";
	public static final String CAMERA_DLINK_5029            = "DLink DCS-5029";
	public static final String CAMERA_DLINK_DCS8525			= "DLink DCS-8525";
	public static final String CAMERA_DLINK_942 = "DLink DCS-942";
	public static final String CAMERA_SPARKLAN_673			= "SparkLan CS-673";
	public static final String CAMERA_DLINK_DVS310          = "DLink DVS-310";
	

    /**
     * Each entry pairs a make and a model name with one of the model constants above as its third
     * argument.
     */
    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
    	return new CameraProviderInterface.CompatibleMakeModel[] {
    			new CameraProviderInterface.CompatibleMakeModel("DLink", "DLink DCS-2112", CAMERA_DLINK_2102),
    			new CameraProviderInterface.CompatibleMakeModel("DLink", "DLink DCS-1100", CAMERA_DLINK_1130),
    			new CameraProviderInterface.CompatibleMakeModel("TRENDnet", "TRENDnet TV-IP662", CAMERA_TRENDNET_TVIP672),
    			new CameraProviderInterface.CompatibleMakeModel("DLink", "DLink DCS-820L", CAMERA_DLINK_2102),
    			new CameraProviderInterface.CompatibleMakeModel("DLink", "DLink DCS-2670", CAMERA_DLINK_2630L),
    	};
    }

	/**
	 * Capability value given to the provider stub for every model except the two that
	 * CameraProvider maps to 53791 instead.
	 */
	static final int CAPABILITIES = 54047;
	
	/**
	 * Indexed by preset number minus one and filled lazily by gotoPreset and setPreset. When the
	 * fetch returns null the field stays null, so the fetch is attempted again on the next preset
	 * call.
	 */
	String[] _presetNames;
	
	public CameraDlinkDcs2121Series(CameraProviderInterface cameraProvider, String strRoot, String strUsername, String strPassword) {
		super(cameraProvider, strRoot, strUsername, strPassword);
	}

	static final String URL_PATH_IMAGE = "/image/jpeg.cgi";
	@Override
	protected String getJpegUrl(int width, int height, boolean bForeground) {
		// Width, height and bForeground are ignored. Every request uses the same snapshot URL.
		return m_strUrlRoot + URL_PATH_IMAGE;
	}


	/**
	 * %1$d receives the profile number. The second format is tried first for the 5222L and 2630L
	 * models, with a fallback to the first.
	 */
	static final String URL_PATH_MJPEG = "/video/mjpg.cgi?profileid=%1$d";
	static final String URL_PATH_MJPEG_DCS5222 = "/ipcam/stream.cgi?nowprofileid=%1$d";
	@Override
	protected String getMjpegUrl(int width, int height, boolean bForeground) {
		String strMakeModel = getProvider().getCameraMakeModel();
		boolean bDcs532 = StringUtils.equals(CAMERA_DLINK_5222L, strMakeModel) || StringUtils.equals(CAMERA_DLINK_2630L, strMakeModel);
		int iDefaultProfile = 3;
		String strFormat = URL_PATH_MJPEG;

		if(bDcs532) {
			iDefaultProfile = 2;
			strFormat = URL_PATH_MJPEG_DCS5222; // nowprofileid=2
		}
		
		// The camera instance string selects the profile and iDefaultProfile is the fallback
		// argument, so an unparsable instance gives profile 3, or 2 for the two stream.cgi models.
		int iProfile = StringUtils.toint(m_strCamInstance, iDefaultProfile);
		
		String strUrl = m_strUrlRoot + String.format(strFormat, iProfile);
		if(bDcs532) {
			// One status probe per call, a network round trip. A 404 means stream.cgi is absent,
			// so the mjpg.cgi form is used with the fallback profile reset to 3. For example, an
			// empty instance on a 5222L tries nowprofileid=2, gets 404 and returns profileid=3.
			int iStatus = WebCamUtils.getStatusCode(strUrl, getUsername(), getPassword());
			if(iStatus == 404) {
				iProfile = StringUtils.toint(m_strCamInstance, 3); // select stream
				strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, iProfile);
			}
		}
		return strUrl;
	}
	
	@Override
	public boolean gotoHomePosition() {
		// The response is not examined and true is always returned.
		WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/cgi/ptdc.cgi?command=go_home", getUsername(), getPassword(), 15*1000);
		return true;
	}

	@Override
	public boolean gotoPreset(int iPresetNumber) {
		// Names come from the live-view XML and are fetched once. When they are present, presets
		// are addressed by name.
		if(_presetNames == null) {_presetNames = CameraUtils.getPresetNames(m_strUrlRoot, getUsername(), getPassword(), CameraUtils.PRESETNAMES_TYPE.LIVEVIEW_CGI_XML);}
		if(_presetNames != null) {
			// iPresetNumber is 1-based and must be no larger than the array length, since it
			// indexes the array directly.
			String strName = _presetNames==null ? null : _presetNames[iPresetNumber-1];
			// A null or empty slot falls back to the number itself, so preset 3 sends
			// presetName=3.
			if(strName==null || strName.length() == 0) {strName = Integer.toString(iPresetNumber);}
			String strUrl = m_strUrlRoot + "/cgi/ptdc.cgi?command=goto_preset_position&presetName=" + strName;

			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15*1000);
		} else {
			// Without names, only the four listed models can go to a preset, and every other model
			// returns false. Both requests are sent one after the other with responses ignored.
			// For example, preset 2 sends presetId=1&index=1 (zero-based) and then number=2
			// (one-based).
			String strMakeModel = getProvider().getCameraMakeModel();
			if("TRENDnet TV-IP672".equals(strMakeModel) || "DLink DCS-5222L".equals(strMakeModel) ||
					"DLink DCS-5029".equals(strMakeModel) ||  "DLink DVS-310".equals(strMakeModel) ) {
				String strUrl = m_strUrlRoot + String.format("/cgi/ptdc.cgi?command=goto_preset_position&presetId=%1$d&index=%1$d", iPresetNumber-1);
				WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15*1000);
				strUrl = m_strUrlRoot + String.format("/cgi-bin/longcctvpst.cgi?action=goto&number=%1$d", iPresetNumber);
				WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15*1000);
			} else {
				return false;
			}
		}
		
		return true;
	}

	@Override
	public boolean setPreset(int iPresetNumber) {
		if(_presetNames == null) {_presetNames = CameraUtils.getPresetNames(m_strUrlRoot, getUsername(), getPassword(), CameraUtils.PRESETNAMES_TYPE.LIVEVIEW_CGI_XML);}
		if(_presetNames != null) {
			String strName = _presetNames==null ? null : _presetNames[iPresetNumber-1];
			// An empty slot is named after its number and written back into the cache, so a later
			// gotoPreset for the same number sends the same name that was stored here.
			if(strName==null || strName.length() == 0) {
				strName = Integer.toString(iPresetNumber);
				_presetNames[iPresetNumber-1] = strName;
			}

			String strUrl = m_strUrlRoot + String.format("/eng/admin/cam_control.cgi?presetName=%1$s&command=add", strName);
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15*1000);
		} else {
			// Same four-model fallback as gotoPreset when no names were fetched; other models
			// return false.
			String strMakeModel = getProvider().getCameraMakeModel();
			if("TRENDnet TV-IP672".equals(strMakeModel) || "DLink DCS-5222L".equals(strMakeModel) ||
					"DLink DCS-5029".equals(strMakeModel) ||  "DLink DVS-310".equals(strMakeModel) ) {
				// name and number both receive the 1-based preset number, so preset 4 sends
				// name=4&number=4.
				String strUrl = m_strUrlRoot + String.format("/cgi-bin/longcctvpst.cgi?action=add&name=%1$d&number=%2$d", iPresetNumber, iPresetNumber);
				WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15*1000);
			} else {
				return false;
			}
		}
		return true;
	}


	@Override
	public boolean panKeyDown(PanDirection ePanDir) {
		String strUrl = null;

		// A value of -1 means the speeds were not yet probed. The script is read once, the text
		// after the %conttiltspeed% marker is searched for the long pan and tilt speed values, and
		// a missing value becomes 0 through the default argument.
		if(_iSpeedPan < 0) {
			String strJs = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/ptz_dlink.js", getUsername(), getPassword(), 15*1000);
			String strSpeeds = StringUtils.getValueBetween(strJs, "%conttiltspeed%", null);
			_iSpeedPan = StringUtils.toint(StringUtils.getValueBetween(strSpeeds, "g_longpanspeed=parseInt(GV(\"", "\""), 0);
			_iSpeedTilt = StringUtils.toint(StringUtils.getValueBetween(strSpeeds, "g_longtiltspeed=parseInt(GV(\"", "\""), 0);
		}
		
		// A positive pan speed selects the longcctvmove interface. Otherwise relative-position
		// steps are used. Because 0 is cached rather than -1, a failed probe is not repeated on
		// later presses.
		if(_iSpeedPan > 0) {
			switch(ePanDir) {
				case Left:  strUrl = m_strUrlRoot + String.format("/cgi-bin/longcctvmove.cgi?action=move&direction=left&panstep=%1$d&tiltstep=%2$d", _iSpeedPan, _iSpeedTilt); break;
				case Right: strUrl = m_strUrlRoot + String.format("/cgi-bin/longcctvmove.cgi?action=move&direction=right&panstep=%1$d&tiltstep=%2$d", _iSpeedPan, _iSpeedTilt); break;
				case Up:    strUrl = m_strUrlRoot + String.format("/cgi-bin/longcctvmove.cgi?action=move&direction=up&panstep=%1$d&tiltstep=%2$d", _iSpeedPan, _iSpeedTilt); break;
				case Down:  strUrl = m_strUrlRoot + String.format("/cgi-bin/longcctvmove.cgi?action=move&direction=down&panstep=%1$d&tiltstep=%2$d", _iSpeedPan, _iSpeedTilt); break;
			}

			// A direction with no case leaves strUrl null.
			if(strUrl == null) {return false;}

			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15*1000);
			// Success is judged from the last response WebCamUtils recorded, so this check must
			// directly follow the request it refers to.
			if(WebCamUtils.getLastUrlResponse().getStatusCode() != 200) {return false;}

		} else {
			String strMakeModel = getProvider().getCameraMakeModel();
			// The step is 10 for the four listed models and 20 for all others. For example, Left
			// on an unlisted model sends posX=-20&posY=0, and Down sends posY=-20.
			int iScale = 
					"DLink DCS-5222L".equals(strMakeModel) || "TRENDnet TV-IP672".equals(strMakeModel) ||
					"DLink DCS-5635".equals(strMakeModel) || "TRENDnet TV-IP612".equals(strMakeModel)  ? 10 : 20;
			
			switch(ePanDir) {
			case Left:  strUrl = m_strUrlRoot + String.format("/cgi/ptdc.cgi?command=set_relative_pos&posX=-%1$d&posY=0", iScale); break;
			case Right: strUrl = m_strUrlRoot + String.format("/cgi/ptdc.cgi?command=set_relative_pos&posX=%1$d&posY=0", iScale); break;
			case Up:    strUrl = m_strUrlRoot + String.format("/cgi/ptdc.cgi?command=set_relative_pos&posX=0&posY=%1$d", iScale); break;
			case Down:  strUrl = m_strUrlRoot + String.format("/cgi/ptdc.cgi?command=set_relative_pos&posX=0&posY=-%1$d", iScale); break;
			}

			if(strUrl == null) {return false;}
			
			// In this branch failure means a null response body rather than a non-200 status.
			if(WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15*1000) == null) {return false;}
		}
		
		return true;
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM eDir) {
		String strUrl = null;
		switch(eDir) {
			case IN:  strUrl = m_strUrlRoot + "/cgi/ptdc.cgi?command=set_relative_zoom&zoom_mag=0.3"; break;
			case OUT: strUrl = m_strUrlRoot + "/cgi/ptdc.cgi?command=set_relative_zoom&zoom_mag=-0.3"; break;
		}
		
		if(strUrl != null) {
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15*1000);
		} else {
			return false;
		}
		
		return true;
	}

	@Override
	public boolean setRelay(int iRelayOutputNumber, boolean bOn) {
		String strMakeModel = getProvider().getCameraMakeModel();
		// The four listed models first try the vb.htm output setting, and only a reply starting
		// with OK counts as success. That success ends the call for three of them, while the 5222L
		// still goes on to the gpioCtrl request. A failed reply also falls through to it.
		if("TRENDnet TV-IP672".equals(strMakeModel) || "DLink DCS-5222L".equals(strMakeModel) || "DLink DCS-5029".equals(strMakeModel) || "DLink DVS-310".equals(strMakeModel) ) {
			String strUrl = m_strUrlRoot + "/vb.htm?language=ie&giooutalwayson=1:" + (bOn ? "1" : "0");
			String strResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15*1000);
			boolean bSuccess = strResponse != null && strResponse.startsWith("OK");
			if(bSuccess && !"DLink DCS-5222L".equals(strMakeModel)) {return bSuccess;}
		}
		
		// gpioCtrl request whose response is ignored; the method returns true regardless.
		String strUrl = m_strUrlRoot + "/dev/gpioCtrl.cgi?out1=" + (!bOn ? "0" : "1");
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15*1000);
		
		return true;
	}

	/**
	 * -1 means not yet probed, 0 selects the ACAS audio URLs and 1 selects the play1.sdp RTSP
	 * source. createAudio sets it once and then reuses it.
	 */
	int _iUseRstp = -1;
	
	@Override
	public AudioStub createAudio() {
		String strUrlRoot = m_strUrlRoot;
		String strUsername = getUsername();
		String strPassword = getPassword();
		String strUrlAcas = strUrlRoot + "/audio/ACAS.cgi";

		// Video contains audio
		//
		if(_eHasAudioInVideoStream != null) { 
			// When audio is carried in the video stream, that stream is reused and only a recorder
			// posting to speakstream.cgi is attached. The digest copy and the ACAS probe below are
			// skipped.
			AudioPushBlocks audio = new AudioPushBlocks(_eHasAudioInVideoStream, 2048);
			String strUrlSpeakStream = strUrlRoot + "/ipcam/speakstream.cgi";
			AudioDlinkDcs6815.RecordPart recorder = new AudioDlinkDcs6815.RecordPart(strUrlSpeakStream, strUsername, strPassword, audio);
			recorder.setDataBytes(120);
			audio.setRecordOnlyDelegate(recorder);
			return audio;
		}
		
		String strUrlSpeaker = strUrlRoot + "/dev/speaker.cgi";
		String strUrlSpeakStream = strUrlRoot + "/ipcam/speakstream.cgi";
		
		// Reuse the cached digest of the video urls for the audio urls
		//
		{
			// The cache key is built from the MJPEG URL first, with the JPEG URL as a fallback.
			// getMjpegUrl may itself send a status request for the two stream.cgi models.
			String strDigestInfo = DigestAuthUtils.getDigestCacheKeyMethod(
					getMjpegUrl(640, 480, true), strUsername, strPassword, "GET");
			if(strDigestInfo == null) {
				strDigestInfo = DigestAuthUtils.getDigestCacheKeyMethod(
						getJpegUrl(640, 480, false), strUsername, strPassword, "GET"); 
			}
			
			// A resolved digest is wrapped as a WWW-Authenticate header block and stored for POST
			// on all three audio URLs. When nothing is cached, nothing is stored and the audio
			// requests authenticate on their own.
			strDigestInfo = DigestAuthUtils.getDigestCache(strDigestInfo);
			if(strDigestInfo != null) {
				strDigestInfo = "WWW-Authenticate: Digest " + strDigestInfo + "\r\n\r\n";
				DigestAuthUtils.storeDigestCacheForResponse(strUrlAcas, strUsername, strPassword, "POST", strDigestInfo);
				DigestAuthUtils.storeDigestCacheForResponse(strUrlSpeaker, strUsername, strPassword, "POST", strDigestInfo);
				DigestAuthUtils.storeDigestCacheForResponse(strUrlSpeakStream, strUsername, strPassword, "POST", strDigestInfo);
			}
		}

		// ACAS is probed once. Any status other than 200 switches to RTSP for the lifetime of this
		// object.
		if(_iUseRstp < 0) {
			_iUseRstp = 0; // http
			int iStatus = WebCamUtils.getStatusCode(strUrlAcas, getUsername(), getPassword());
			if(iStatus != 200) {_iUseRstp = 1;} // exists check
		}
		
		if(_iUseRstp == 1) {
			String strUrlSourceString = strUrlRoot + "/play1.sdp";
			AudioRtspFfmpeg audio = new AudioRtspFfmpeg(strUrlSourceString, strUsername, strPassword);
			// Video is also retrieved over the RTSP session unless the quality-over-speed option
			// bit is set.
			if(!isOptionSet(PerCameraBitOptions.PREFER_QUALITY_OVER_SPEED)) {
				audio.setRetrieveVideo(true);
			}
			// Outgoing audio still goes to speaker.cgi over HTTP, even when incoming audio uses
			// RTSP.
			audio.setRecordOnlyDelegate(new AudioDlinkAcasSeries.RecordPart(audio, strUrlSpeaker, strUsername, strPassword));
			return audio;
		} else {
			// HTTP path: ACAS for listening, with speaker and speakstream URLs for talking.
			return new AudioDlinkAcasSeries(strUrlAcas, strUrlSpeaker, strUrlSpeakStream, strUsername, strPassword);
		}
	}

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int position) {
		// Top-level labels; each one expands into the sub-list chosen in getExtraButtonList.
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, position);
	}

	final static ExtraButtons.EXTRA_LABEL g_extraLabels[] = new ExtraButtons.EXTRA_LABEL[] {
		ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS, 
		ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS, 
		ExtraButtons.EXTRA_LABEL.AC_MODE_OPTIONS, 
		ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS, 
	};

	final static ExtraButtons.EXTRA_LABEL g_extraLabelsPatrol[] = new ExtraButtons.EXTRA_LABEL[] {
		ExtraButtons.EXTRA_LABEL.PAN_HORZ, 
		ExtraButtons.EXTRA_LABEL.PATROL, 
		ExtraButtons.EXTRA_LABEL.STOP, 
	};

	final static ExtraButtons.EXTRA_LABEL g_extraLabelsAcMode[] = new ExtraButtons.EXTRA_LABEL[] {
		ExtraButtons.EXTRA_LABEL.MODE_DEFAULT, 
		ExtraButtons.EXTRA_LABEL.DAY_MODE, 
		ExtraButtons.EXTRA_LABEL.NIGHT_MODE, 
	};

	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabelText) {
		// Matches on label text. Any text not among the four top-level labels returns null.
		return 
			ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS.getLabel().equals(strLabelText) ? g_extraLabelsPatrol :
			ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabelText) ? ExtraButtons.g_extraLabelsLight :
			ExtraButtons.EXTRA_LABEL.AC_MODE_OPTIONS.getLabel().equals(strLabelText) ? g_extraLabelsAcMode :
			ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS.getLabel().equals(strLabelText) ? ExtraButtons.g_extraLabelsMotion :
				null;
	}


	@Override
	public boolean extraButtonKeyDown(final ExtraButtons.EXTRA_LABEL eLabel) {
		String strMakeModel = getProvider().getCameraMakeModel();
		// These four models use different command names for the second pan and patrol requests.
		boolean bAlternateCodes = "DLink DCS-5605".equals(strMakeModel) || 
				"TRENDnet TV-IP612".equals(strMakeModel) || "TRENDnet TV-IP602".equals(strMakeModel) || 
				"DLink DCS-5222L".equals(strMakeModel); 
		String strUrl = null, strUrl2 = null;
		
		// Each case sets a primary URL and optionally a second one. The primary URL is sent first
		// and the second follows it in the same call.
		switch(eLabel) {
		case PAN_HORZ:
			strUrl = m_strUrlRoot + "/cgi/ptdc.cgi?command=single_pan";
			if(bAlternateCodes) {
				strUrl2 = m_strUrlRoot + "/cgi/ptdc.cgi?command=pan_patrol";
			} else {
				strUrl2 = m_strUrlRoot + "/cgi/ptdc.cgi?command=pan-pan";
			}
			break;
		case PATROL:
			strUrl = m_strUrlRoot + "/cgi/ptdc.cgi?command=single_patrol";
			if(bAlternateCodes) {
				strUrl2 = m_strUrlRoot + "/cgi/ptdc.cgi?command=user_patrol";
			} else {
				strUrl2 = m_strUrlRoot + "/cgi/ptdc.cgi?command=pan_patrol";
			}
			break;
		case STOP:
			strUrl2 = strUrl;
			strUrl = m_strUrlRoot + "/cgi/ptdc.cgi?command=stop";
			break;
		// Four listed models also receive a vb.htm IR LED setting after the ir_ctrl request.
		case LIGHT_OFF:
			strUrl = m_strUrlRoot + "/dev/ir_ctrl.cgi?ir=0";
			if("DLink DCS-5222L".equals(getProvider().getCameraMakeModel()) ||
					"DLink DCS-5029".equals(getProvider().getCameraMakeModel()) || 
					"DLink DCS-2630L".equals(getProvider().getCameraMakeModel()) || 
					"DLink DVS-310".equals(getProvider().getCameraMakeModel()) ) {
				strUrl2 = m_strUrlRoot + "/vb.htm?irledmode=0";
			}
			break;
		case LIGHT_ON:
			strUrl = m_strUrlRoot + "/dev/ir_ctrl.cgi?ir=1";
			if("DLink DCS-5222L".equals(getProvider().getCameraMakeModel()) ||
					"DLink DCS-5029".equals(getProvider().getCameraMakeModel()) || 
					"DLink DCS-2630L".equals(getProvider().getCameraMakeModel()) || 
					"DLink DVS-310".equals(getProvider().getCameraMakeModel()) ) {
				strUrl2 = m_strUrlRoot + "/vb.htm?irledmode=1";
			}
			break;
		// The mode cases send irMode 0, 2 or 3, then a model-specific request: dncontrolmode
		// through vb.htm for four listed models, or ICRMode through adv_icr.cgi for the rest.
		case MODE_DEFAULT:
			strUrl = m_strUrlRoot + "/eng/admin/adv_audiovideo.cgi?irMode=0";
			if("DLink DCS-5222L".equals(getProvider().getCameraMakeModel()) ||
					"DLink DCS-5029".equals(getProvider().getCameraMakeModel()) || 
					"DLink DCS-2630L".equals(getProvider().getCameraMakeModel()) || 
					"DLink DVS-310".equals(getProvider().getCameraMakeModel()) ) {
				strUrl2 = m_strUrlRoot + "/vb.htm?dncontrolmode=0&irledmode=2";
			} else {
				strUrl2 = m_strUrlRoot + "/eng/admin/adv_icr.cgi?ICRMode=0";
			}
			break;
		case DAY_MODE:
			strUrl = m_strUrlRoot + "/eng/admin/adv_audiovideo.cgi?irMode=2";
			if("DLink DCS-5222L".equals(getProvider().getCameraMakeModel()) ||
					"DLink DCS-5029".equals(getProvider().getCameraMakeModel()) || 
					"DLink DCS-2630L".equals(getProvider().getCameraMakeModel()) || 
					"DLink DVS-310".equals(getProvider().getCameraMakeModel())	) {
				strUrl2 = m_strUrlRoot + "/vb.htm?dncontrolmode=1";
			} else {
				strUrl2 = m_strUrlRoot + "/eng/admin/adv_icr.cgi?ICRMode=1";
			}
			break;
		case NIGHT_MODE:
			strUrl = m_strUrlRoot + "/eng/admin/adv_audiovideo.cgi?irMode=3";
			if("DLink DCS-5222L".equals(getProvider().getCameraMakeModel()) ||
					"DLink DCS-5029".equals(getProvider().getCameraMakeModel()) || 
					"DLink DCS-2630L".equals(getProvider().getCameraMakeModel()) || 
					"DLink DVS-310".equals(getProvider().getCameraMakeModel()) ) {
				strUrl2 = m_strUrlRoot + "/vb.htm?dncontrolmode=2";
			} else {
				strUrl2 = m_strUrlRoot + "/eng/admin/adv_icr.cgi?ICRMode=2";
			}
			break;
		case MOTION_ON:
		case MOTION_OFF:
			// Motion and PIR detection both receive the same 0 or 1 value, so they are always
			// switched together.
			int iVal = eLabel.equals(ExtraButtons.EXTRA_LABEL.MOTION_ON) ? 1 : 0;
			if("DLink DCS-5222L".equals(getProvider().getCameraMakeModel()) ||
					"DLink DCS-5029".equals(getProvider().getCameraMakeModel()) || 
					"DLink DCS-2630L".equals(getProvider().getCameraMakeModel()) || 
					"DLink DVS-310".equals(getProvider().getCameraMakeModel()) ) {
				strUrl = m_strUrlRoot + String.format("/vb.htm?motionenable=%1$d&pirenable=%2$d", iVal, iVal);
			} else {
				strUrl = m_strUrlRoot + String.format("/eng/admin/mot_detect.cgi?enable=%1$d&pirEnable=%2$d", iVal, iVal);
			}
			break;
		}

		// A label with no case leaves strUrl null and returns false. Responses are not checked, so
		// a sent command always reports true.
		if(strUrl != null) {
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15*1000);
			if(strUrl2 != null) {WebCamUtils.loadWebCamTextManual(strUrl2, getUsername(), getPassword(), 15*1000);}
			return true;
		}
		
		return false;
	}

	
	/**
	 * Both are -1 until panKeyDown probes the camera script, and both go into every longcctvmove
	 * request.
	 */
	int _iSpeedPan = -1;
	int _iSpeedTilt = -1;
	
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strMake, String strModel) {
			// The 5222L and 2630L models are registered with 53791; every other model uses
			// CAPABILITIES.
			super(
					strMake,
					strModel,
					"DLink DCS-5222L".equals(strModel) || "DLink DCS-2630L".equals(strModel) ? 53791 : CAPABILITIES
				);
		}

		@Override
		public boolean isDvr() {return false;}
		
		@Override
		public String getComment() {return "Enter stream number in Ch.# field.";}
	}

}
