/*
 * Drives a family of HTTP network cameras by building CGI request URLs: the MJPEG base class
 * fetches snapshot and stream URLs from this class, while pan, preset, zoom, focus, light,
 * motion-alarm, patrol and relay actions send one-off GET requests and treat any non-null reply as
 * success. Every URL starts from _strRealUrlRoot, which is resolved lazily from the configured
 * root through an HTTP 302 redirect check. Each URL then ends in one of two credential query
 * strings. Instance state shared across calls includes those query strings (the first getBitmap
 * call may replace them), the zoom mode chosen in the constructor, the cached audio-stream type,
 * the cached brightness and contrast, and the last patrol command.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraVstarcamH6837V2FoscamClone extends CameraStubMjpeg {

	/**
	 * Make/model strings that the constructor compares with getCameraMakeModel(); only the
	 * inverted-zoom trio, the ptz-zoom model and the decoder-zoom model change _iZoomType, and the
	 * rest leave it at 0.
	 */
	public static final String CAMERA_WANSCAM_JW0004			= "Wanscam JW0004";
	public static final String CAMERA_WANSCAM_JW0008			= "Wanscam JW0008";
	public static final String CAMERA_WANSCAM_HW0021			= "Wanscam HW0021";
	public static final String CAMERA_WANSCAM_HW0025			= "Wanscam HW0025";
	public static final String CAMERA_IPCC_7210W 				= "IPCC-7210W";
	public static final String CAMERA_WANSCAM_AJC2WA_C118		= "Wanscam AJ-C2WA-C118";
	public static final String CAMERA_WANSVIEW_NCL610W			= "Wansview NCL610W";
	public static final String CAMERA_SUNEYES_T_SERIES_VGA		= "SunEyes T Series (vga)";
	public static final String CAMERA_VSTARCAM_T_SERIES			= "Vstarcam T Series";
	public static final String CAMERA_SMARTEYE_NCB541WC			= "SmartEye NCB-541WC";
	public static final String CAMERA_MAGINON_SUPRA_IPC_10AC	= "Maginon Supra IPC-10AC";
	public static final String CAMERA_ZILINK_DH42S				= "ZiLink DH42S";
	public static final String CAMERA_EASYN_T7588_HD			= "EasyN T7588 HD";
	
	
	
	/**
	 * Capability bit set handed to the provider stub; it is not read anywhere else in this class.
	 */
	static final int CAPABILITIES = 54031;
	
	static final String URL_PATH_IMAGE = "/snapshot.cgi?";
	/**
	 * The stream path already carries its own query parameter, so the credential postfix is
	 * appended after the trailing "&".
	 */
	static final String URL_PATH_MJPEG = "/videostream.cgi?rate=3&";

	/**
	 * strPostfix1 (user/pwd) is used for image, stream, audio and parameter reads, while
	 * strPostfix2 (loginuse/loginpas) is used for control commands; getBitmap may overwrite both
	 * with "value=1".
	 */
	String strPostfix1, strPostfix2;
	/**
	 * Root after redirect resolution; null means it is not resolved yet, so each method calls
	 * setupRealUrlRootIfNeeded before building a URL.
	 */
	String _strRealUrlRoot;
	/**
	 * -1 means the values have not been read from the camera yet; updateCustomState fills them the
	 * first time brightness or contrast is changed.
	 */
	int m_iBrightness = -1, m_iContrast = -1;
	
	// 0 = normal, 1 = inverted zoom, 2 = zoom through ptz, 3 = zoom through decoder commands
	int _iZoomType;
	
	// -1 = unknown, 0 ffmpeg, 1 vstarcam audio stream
	int _iAudioType = -1;
	
	/**
	 * Set on the first getBitmap call so the login.cgi username probe runs only once per instance,
	 * even when the probe fails.
	 */
	boolean _bCheckedEncodedUserPass;
	
	
	/**
	 * Top-level extra buttons, looked up by index in getExtraButtonLabel; the three *_OPTIONS
	 * entries open submenus that getExtraButtonList supplies.
	 */
	static final ExtraButtons.EXTRA_LABEL g_extraLabels[] = {
		ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
		ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
		ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS,
		ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS,
		ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS,
		ExtraButtons.EXTRA_LABEL.BRIGHTNESS_DECR,
		ExtraButtons.EXTRA_LABEL.BRIGHTNESS_INCR,
		ExtraButtons.EXTRA_LABEL.CONTRAST_DECR,
		ExtraButtons.EXTRA_LABEL.CONTRAST_INCR,
	};	static final ExtraButtons.EXTRA_LABEL g_extraLabelsPatrol[] = {
		ExtraButtons.EXTRA_LABEL.PAN_HORZ,
		ExtraButtons.EXTRA_LABEL.PAN_VERT,
		ExtraButtons.EXTRA_LABEL.STOP,
	};
	/**
	 * Decoder command number of the last patrol started, or -1 when none has been started; STOP
	 * sends this value plus one.
	 */
	int _iLastPatrolCmd = -1;
	
	
	static final String TAG = "CameraVstarcamH6837V2FoscamClone";
	
	
	/**
	 * Maps other vendors' models onto one of this class's make/model constants, so they share the
	 * zoom handling that the constructor picks for that constant.
	 */
	static public CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
			new CameraProviderInterface.CompatibleMakeModel("TPE Cam", "TPE T6-5688WIP", CAMERA_WANSCAM_JW0004),
			new CameraProviderInterface.CompatibleMakeModel("SIEPEM", "SIEPEM S5030M", CAMERA_WANSCAM_JW0004),
			new CameraProviderInterface.CompatibleMakeModel("Loosafe", "Loosafe LS-IP808", CAMERA_WANSCAM_JW0004),
			new CameraProviderInterface.CompatibleMakeModel("Eye Sight", "Eye Sight ES-IP609IW", CAMERA_WANSCAM_JW0004),
			new CameraProviderInterface.CompatibleMakeModel("Eye Sight", "Eye Sight ES-IP9xx", CAMERA_WANSCAM_JW0004),
			
			new CameraProviderInterface.CompatibleMakeModel("KindSecurity", "KindSecurity HW0025", CAMERA_WANSCAM_HW0025),
			new CameraProviderInterface.CompatibleMakeModel("Hvcam", "Hvcam HV-72QIC", CAMERA_WANSCAM_HW0025),
			new CameraProviderInterface.CompatibleMakeModel("twCams", "twCams I3xxTW", CAMERA_WANSCAM_HW0025),
			new CameraProviderInterface.CompatibleMakeModel("Wanscam", "Wanscam HW0028", CAMERA_WANSCAM_HW0025),
			new CameraProviderInterface.CompatibleMakeModel("Sricam", "Sricam HD 720p H.264", CAMERA_WANSCAM_HW0025),
			new CameraProviderInterface.CompatibleMakeModel("Escam", "Escam QF100", CAMERA_WANSCAM_HW0025),
			new CameraProviderInterface.CompatibleMakeModel("DBPOWER", "DBPOWER VA033K", CAMERA_WANSCAM_HW0025),
			
			new CameraProviderInterface.CompatibleMakeModel("Ducki", "Ducki MIPC2-T", CAMERA_VSTARCAM_T_SERIES),
			new CameraProviderInterface.CompatibleMakeModel("Sricam", "Sricam AP001", CAMERA_VSTARCAM_T_SERIES),
			
			new CameraProviderInterface.CompatibleMakeModel("Sunluxy", "Sunluxy SL-C701", CAMERA_WANSCAM_JW0004),
			new CameraProviderInterface.CompatibleMakeModel("KaiCong", "KaiCong Sip 1602", CAMERA_WANSVIEW_NCL610W),
			new CameraProviderInterface.CompatibleMakeModel("Wansview", "Wansview NCL616W", CAMERA_WANSVIEW_NCL610W),
			
			new CameraProviderInterface.CompatibleMakeModel("Neewer", "Neewer V100", CAMERA_WANSCAM_JW0004),
			new CameraProviderInterface.CompatibleMakeModel("Vstarcam", "Vstarcam C7816 (alt)", CAMERA_VSTARCAM_T_SERIES),
			new CameraProviderInterface.CompatibleMakeModel("Wanscam", "Wanscam JW0003", CAMERA_WANSCAM_JW0004),
			
			new CameraProviderInterface.CompatibleMakeModel("GQD", "GQD QGS IPC029", CAMERA_WANSCAM_JW0004),

			new CameraProviderInterface.CompatibleMakeModel("Heden", "Heden CAMHP6IPWE", CAMERA_WANSCAM_JW0004),
			new CameraProviderInterface.CompatibleMakeModel("NEO-CoolCam", "NEO-CoolCam NIP-02", CAMERA_WANSCAM_JW0004),

			new CameraProviderInterface.CompatibleMakeModel("Conceptronic", "Conceptronic CIPCAMPTIWL v2", CAMERA_WANSCAM_JW0004),
			
			new CameraProviderInterface.CompatibleMakeModel("ATZ Tech", "ATZ IHV02P", CAMERA_EASYN_T7588_HD),
			
			new CameraProviderInterface.CompatibleMakeModel("Coolead", "Coolead L610WS", CAMERA_VSTARCAM_T_SERIES),
			new CameraProviderInterface.CompatibleMakeModel("Digoo", "Digoo BB-M2", CAMERA_WANSCAM_JW0004),
			
			new CameraProviderInterface.CompatibleMakeModel("SkyCam", "SkyCam T-Series", CAMERA_VSTARCAM_T_SERIES),
			
			new CameraProviderInterface.CompatibleMakeModel("KeeKoon", "KeeKoon KK005", CAMERA_ZILINK_DH42S),

			new CameraProviderInterface.CompatibleMakeModel("ROCAM", "ROCAM IUK 5 A1", CAMERA_WANSCAM_JW0004),
			
			new CameraProviderInterface.CompatibleMakeModel("Wanscam", "Wanscam HW0036", CAMERA_WANSCAM_HW0025),
			
			new CameraProviderInterface.CompatibleMakeModel("Overmax", "Overmax Camspot 3.3", CAMERA_WANSCAM_JW0004),
		};
	}
	
	
	/**
	 * Registers the driver under a make and model with the fixed capability set, and adds a
	 * user-facing hint about image quality.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel, CAPABILITIES);
		}
		
		@Override
		public String getComment() {
			return "If image is broken up, select prefer quality over speed in More Options.";
		}
	}

	
	/**
	 * Builds both credential postfixes from the URL-encoded username and password once, then picks
	 * the zoom mode from the make/model string; the redirect root is left unresolved until first
	 * use.
	 */
	public CameraVstarcamH6837V2FoscamClone(CameraProviderInterface classInterface,
			String strUrlRoot, String strUsername, String strPassword)
	{
		super(classInterface, strUrlRoot, strUsername, strPassword);
		
		strPostfix1 = String.format("user=%1$s&pwd=%2$s", 
				getUsernameUrlEncoded(), getPasswordUrlEncoded());
		strPostfix2 = String.format("loginuse=%1$s&loginpas=%2$s", 
				getUsernameUrlEncoded(), getPasswordUrlEncoded());
		
		String strCameraMakeModel = classInterface.getCameraMakeModel();
		
		// Models where zoom is inverted
		if (CAMERA_WANSCAM_HW0025.equals(strCameraMakeModel)
				|| CAMERA_IPCC_7210W.equals(strCameraMakeModel)
				|| CAMERA_MAGINON_SUPRA_IPC_10AC.equals(strCameraMakeModel)) {
			_iZoomType = 1;
		}
		// Zoom through ptz
		else if (CAMERA_ZILINK_DH42S.equals(strCameraMakeModel)) {
			_iZoomType = 2;
		}
		else if (CAMERA_EASYN_T7588_HD.equals(strCameraMakeModel)) {
			_iZoomType = 3;
		}
		else {
			_iZoomType = 0;
		}
	}

	/**
	 * Resolves the root only while it is still null, so a failed resolution is tried again on the
	 * next call, and a successful one is cached for the life of the instance.
	 */
	void setupRealUrlRootIfNeeded() {
		if (null == _strRealUrlRoot)
		_strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
	}
	
	
	/**
	 * Returns null when the root cannot be resolved, which tells the base class that no snapshot
	 * URL is available.
	 */
	@Override
	protected String getJpegUrl(int iWidth, int iHeight, boolean bForeground) {
		setupRealUrlRootIfNeeded();
		
		if (null == _strRealUrlRoot) {
			return null;
		}
		
		String strJpegUrl = _strRealUrlRoot + URL_PATH_IMAGE + strPostfix1;
		return strJpegUrl;
	}

	
	/**
	 * The width, height and foreground arguments are ignored; the stream URL is the same for every
	 * size.
	 */
	@Override
	protected String getMjpegUrl(int iWidth, int iHeight, boolean bForeground) {
		setupRealUrlRootIfNeeded();
		
		if (null == _strRealUrlRoot) {
			return null;
		}
		
		String strMjpegUrl = _strRealUrlRoot + URL_PATH_MJPEG + strPostfix1;
		
		return strMjpegUrl;
	}
	
	
	@Override
	public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground) {
		// One-time probe: fetch login.cgi and pull the username from the text between `var
		// loginuser="` and the next quote. If the camera reports a different name than the
		// configured one, both postfixes become "value=1", and every URL built afterwards uses
		// that instead of credentials. Requests that end up with no login username, or with a
		// matching one, keep the credential postfixes.
		if (!_bCheckedEncodedUserPass) {
			_bCheckedEncodedUserPass = true;
			
			setupRealUrlRootIfNeeded();
			
			// Check which username the login page reports
			String strCurLoginCgi = _strRealUrlRoot + "/login.cgi";
			String strCurLoginCgiResults = WebCamUtils.loadWebCamTextManual(strCurLoginCgi, 
					getUsername(), getPassword(), 15 * 1000);
			
			String strLoginUser = StringUtils.getValueBetween(strCurLoginCgiResults, "var loginuser=\"", "\"");
			if (strLoginUser != null && !StringUtils.equals(strLoginUser, getUsername())) {
				this.strPostfix1 = "value=1";
				this.strPostfix2 = "value=1";
			}
		}
		
		// The frame itself comes from the base class, which calls getJpegUrl or getMjpegUrl and so
		// sees any postfix change made just above.
		return super.getBitmap(iWidth, iHeight, bForeground);
	}
	
	
	@Override
	public boolean gotoHomePosition() {
		setupRealUrlRootIfNeeded();
		
		// Home position uses the same decoder_control.cgi path and onestep=0 suffix as panning,
		// with its own command number.
		String strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=25";
		strUrl += "&onestep=0&" + strPostfix2;
		
		String strResults = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(),
				null, 15 * 1000);

		boolean bSuccess = (strResults != null);
		return bSuccess;
	}
	
	@Override
	public boolean gotoPreset(int iPreset) {
		setupRealUrlRootIfNeeded();
				
		// Presets take two command numbers each, and recall is the odd one of the pair: preset 1
		// sends 31, and preset 3 sends (3-1)*2+31 = 35.
		String strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=" + ((iPreset - 1) * 2 + 31);
		strUrl += "&onestep=0&" + strPostfix2;

		String strResults = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15 * 1000);	
		
		boolean bSuccess = (strResults != null);
		return bSuccess;
	}
	
	
	@Override
	public boolean setPreset(int iPreset) {
		setupRealUrlRootIfNeeded();

		// Storing uses the even number one below the recall command: preset 1 sends 30, and preset
		// 3 sends (3-1)*2+30 = 34.
		String strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=" + ((iPreset - 1) * 2 + 30);
		strUrl += "&onestep=0&" + strPostfix2;
		String strResults = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15 * 1000);	
		
		boolean bSuccess = (strResults != null);
		return bSuccess;
	}
	
	
	/**
	 * Key-down starts movement with an even command (up 0, down 2, left 4, right 6), and panKeyUp
	 * sends the next odd number to stop it. The return value only reports whether the direction is
	 * handled; the HTTP reply is ignored.
	 */
	@Override
	public boolean panKeyDown(PanDirection panDirection) {
		setupRealUrlRootIfNeeded();
		
		String strUrl = null;

		switch (panDirection) {
		case Left:
			strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=" + 4;
			break;
			
		case Right:
			strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=" + 6;
			break;
			
		case Up:
			strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=" + 0;
			break;
			
		case Down:
			strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=" + 2;
			break;
		}
		
		// Directions outside the four cases leave strUrl null, so no request is sent and false is
		// returned.
		if (null != strUrl) {
			String strParams = "&onestep=0&" + strPostfix2;
			strUrl += strParams;
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15 * 1000);	
		}
		
		boolean bSupportsMethod = (strUrl != null);
		return bSupportsMethod;
	}
	
	
	/**
	 * Stop commands are the start command plus one (up 1, down 3, left 5, right 7), matching
	 * panKeyDown.
	 */
	@Override
	public boolean panKeyUp(PanDirection panDirection) {
		setupRealUrlRootIfNeeded();
		
		String strUrl = null;

		switch (panDirection) {
		case Left:
			strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=" + 5;
			break;
			
		case Right:
			strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=" + 7;
			break;
			
		case Up:
			strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=" + 1;
			break;
			
		case Down:
			strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=" + 3;
			break;
		}
		
		if (strUrl != null) {
			String strParams = "&onestep=0&" + strPostfix2;
			strUrl += strParams;
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15 * 1000);	
		}
		
		boolean bSuccess = (strUrl != null);
		return bSuccess;
	}

	
	/**
	 * Sends a start-zoom request in one of three styles chosen by _iZoomType; true needs both a
	 * handled direction and a non-null reply.
	 */
	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM zoomDirection) {
		setupRealUrlRootIfNeeded();
		
		int iType = _iZoomType;
		
		// Mode 3 uses decoder commands, 17 for in and 18 for out; zoomKeyUp stops either with
		// command 15.
		if (iType == 3) {
			String strUrl = null;
			
			switch(zoomDirection) {
			case IN:
				strUrl = _strRealUrlRoot + String.format("/decoder_control.cgi?%1$s&command=17&onestep=0", 
						strPostfix2);
				break;
				
			case OUT:
				strUrl = _strRealUrlRoot + String.format("/decoder_control.cgi?%1$s&command=18&onestep=0", 
						strPostfix2);
				break;
			}
			
			return (strUrl != null) && (WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15 * 1000) != null);
		}
		
		else if (iType == 2) {
			String strUrl = null;
			
			switch(zoomDirection) {
			case IN:
				strUrl = _strRealUrlRoot + String.format("/decoder_control.cgi?%1$s&command=93&onestep=1", 
						strPostfix2);
				break;
				
			case OUT:
				strUrl = _strRealUrlRoot + String.format("/decoder_control.cgi?%1$s&command=127&onestep=1", 
						strPostfix2);
				break;
			}
			
			return (strUrl != null) && (WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15 * 1000) != null);
		}
		
		else {
			// Mode 1 swaps the direction first, so IN then sends param 17; modes 0 and 1 otherwise
			// share the camera_control.cgi request, with value 1 to start.
			if (iType == 1) {
				zoomDirection = CameraUtils.invertZoom(zoomDirection);
			}
			
			Integer iValue = 1;
			String strUrl = null;
			
			switch(zoomDirection) {
			case IN:
				strUrl = _strRealUrlRoot + String.format("/camera_control.cgi?%1$s&param=18&value=%2$d", 
					strPostfix2,
					iValue);
				break;
			case OUT:
				strUrl = _strRealUrlRoot + String.format("/camera_control.cgi?%1$s&param=17&value=%2$d", 
					strPostfix2, 
					iValue);
				break;
			}
			
			return (strUrl != null) && (WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15 * 1000) != null);
		}
		
	}
	
	
	/**
	 * Stops a zoom started by zoomKeyDown, using the same mode choice. For modes 0 and 1 it
	 * repeats the same param with value 0, so the inversion must be applied here too, or the stop
	 * would go to the other param.
	 */
	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM zoomDirection) {
		setupRealUrlRootIfNeeded();
		
		int iType = _iZoomType;
		
		if (iType == 3) {
			String strUrl = _strRealUrlRoot + String.format("/decoder_control.cgi?%1$s&command=15&onestep=0", 
					strPostfix2);
			return WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15 * 1000) != null;
		}
		else if (iType == 2) {
			// One-step zoom has nothing to stop, so no request is made and false is returned.
			return false;
		}
		else {
			if (iType == 1) {
				zoomDirection = CameraUtils.invertZoom(zoomDirection);
			}
			
			Integer iValue = 0;
			
			String strUrl = null;
			
			switch(zoomDirection) {
			case IN:
				strUrl = _strRealUrlRoot + String.format("/camera_control.cgi?%1$s&param=18&value=%2$d", strPostfix2, iValue);
				break;
			case OUT:
				strUrl = _strRealUrlRoot + String.format("/camera_control.cgi?%1$s&param=17&value=%2$d", strPostfix2, iValue);
				break;
			}
	
			return (strUrl != null) && (WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15 * 1000) != null);
		}
	}

	
	/**
	 * The relay type argument is ignored: enable sends command 94 and disable sends 95. Unlike
	 * most methods here, success needs a reply that begins with "ok", not just any reply.
	 */
	@Override
	public boolean setRelay(int iRelayType, boolean bEnable) {
		setupRealUrlRootIfNeeded();

		String strUrl = null;
		strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=" 
				+ (bEnable ? 94 : 95);
		strUrl += "&onestep=0&" + strPostfix2;
		
		String strOut = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 
				15 * 1000);
		return (strOut != null) && strOut.startsWith("ok");
	}

	
	/**
	 * Picks the audio source once and caches the result in _iAudioType. The first call probes the
	 * .asf URL: a 404 selects the separate audiostream/livestream pair, and any other status keeps
	 * the combined stream, which is read together with video. Later calls reuse the cached type
	 * without probing again.
	 */
	@Override
	public AudioStub createAudio() {
		setupRealUrlRootIfNeeded();
		
		String strAudioUrl = _strRealUrlRoot + "/videostream.asf?" + strPostfix1;

		AudioStub audio;

		// -1 unknown, 0 ffmpeg audio, 1 vstarcam audio
		if (_iAudioType == -1) {
			_iAudioType = 0;
			
			// 404 means no asf stream, use the vstarcam audio stream
			int iStatusCode = WebCamUtils.getStatusCode(strAudioUrl, 
					getUsername(), getPassword());
			if (iStatusCode == 404) {
				_iAudioType = 1;
			}
		}
		
		if (_iAudioType == 0) {
			audio = new AudioFfmpeg(strAudioUrl, getUsername(), getPassword());
			AudioFfmpeg audioFfmpeg = (AudioFfmpeg) audio;
			// Audio is retrieved together with the video stream
			audioFfmpeg.setRetrieveVideo(true);
		}
		else if (_iAudioType == 1) {
			// Incoming audio and outgoing audio use separate CGI URLs, both authenticated with
			// strPostfix1.
			String strIn = _strRealUrlRoot + "/audiostream.cgi?streamid=2&"
					+ strPostfix1;
			String strOut = _strRealUrlRoot + "/livestream.cgi?" 
					+ strPostfix1	
					+ "&streamid=3&audio=0&filename=";
			
			audio = new AudioVstarcamH6837V2FoscamClone(strIn, strOut, 
					getUsername(), getPassword());
		}
		else {
			audio = null;
		}
		
		return audio;
	}

	
	/**
	 * Index lookup is left to ExtraButtons over g_extraLabels, so the order of that array sets the
	 * button order.
	 */
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iIndex);
	}

	
	/**
	 * Returns the submenu for a top-level options label; any other label, including null, gives
	 * null.
	 */
	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strParentExtraLabel) {
		ExtraButtons.EXTRA_LABEL list[] = null;

		if (ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS.getLabel().equals(strParentExtraLabel)) {
			list = g_extraLabelsPatrol;
		}

		else if (ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS.getLabel().equals(strParentExtraLabel)) {
			list = ExtraButtons.g_extraLabelsMotion;
		}

		else if (ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strParentExtraLabel)) {
			list = ExtraButtons.g_extraLabelsLight;
		}

		return list;
	}

	
	/**
	 * Reads brightness and contrast from get_camera_params.cgi only while contrast is still -1.
	 * The values are parsed from "vbright=...;" and "vcontrast=...;", with 8 and 128 passed to
	 * toint as second arguments. It uses _strRealUrlRoot directly, so callers must resolve the
	 * root first, as extraButtonKeyDown does. It returns false while contrast stays -1, for
	 * example when the request fails.
	 */
	public boolean updateCustomState() {
		if (m_iContrast == -1) {
			String strUrl = _strRealUrlRoot + "/get_camera_params.cgi";
			
			String strUrlFull = strUrl + "?" + strPostfix1;
			String strText = WebCamUtils.loadWebCamTextManual(strUrlFull, 
					getUsername(), getPassword(), 
					15 * 1000);
			if (strText != null) {
				m_iBrightness = StringUtils.toint(
						StringUtils.getValueBetween(strText,
								"vbright=", ";"),
						8);
				m_iContrast = StringUtils.toint(
						StringUtils.getValueBetween(strText,
								"vcontrast=", ";"),
						128);
			}
			if (m_iContrast == -1) {
				return false;
			}
		}
		
		return true;
	}
	

	/**
	 * Returns the text between "key=" and the next ';' in a key=value;... config string, or null
	 * when the key is absent. For "a=1;b=22;" and key "b" the value starts at index 6 and ends at
	 * index 8, giving "22". The search matches the first occurrence anywhere, so a key that ends
	 * another key's name can match that other key first.
	 */
	public static String getConfigValue(String strConfig, String strKey) {
		String strOut = null;

		String strKeyEq = strKey + "=";
		int iKey = strConfig.indexOf(strKeyEq);
		if (iKey >= 0) {
			int iStart = iKey + strKeyEq.length();
			int iEnd = strConfig.indexOf(';', iStart);
			strOut = strConfig.substring(iStart, iEnd);
		}
		
		return strOut;
	}
	
	
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extraLabel) {
		setupRealUrlRootIfNeeded();
		
		String strUrl = null;
		
		switch(extraLabel) {
		case FOCUS_INCR:
			strUrl = _strRealUrlRoot +
					String.format("/camera_control.cgi?%1$s&param=19&value=%2$d", 
							strPostfix2, 
							1);
			break;
		case FOCUS_DECR:
			strUrl = _strRealUrlRoot +
					String.format("/camera_control.cgi?%1$s&param=20&value=%2$d", 
							strPostfix2, 
							1);
			break;

		case BRIGHTNESS_INCR:
			// Each step first makes sure the cached values are loaded; if they cannot be read,
			// strUrl stays null and the method returns false without sending anything.
			if (!updateCustomState()) {
				break;
			}
			// Brightness moves in steps of 2 within 0..31: 30 becomes min(31, 32) = 31, and 1
			// going down becomes max(0, -1) = 0. The cache is updated before the request, so it
			// changes even if the request then fails.
			m_iBrightness = Math.min(31, m_iBrightness + 2);
			strUrl = _strRealUrlRoot + "/camera_control.cgi?param=1&value=" +
					m_iBrightness + "&" + strPostfix2;
			break;
		case BRIGHTNESS_DECR:
			if (!updateCustomState()) {
				break;
			}
			m_iBrightness = Math.max(0, m_iBrightness - 2);
			strUrl = _strRealUrlRoot + "/camera_control.cgi?param=1&value=" +
					m_iBrightness + "&" + strPostfix2;
			break;
		case CONTRAST_INCR:
			if (!updateCustomState()) {
				break;
			}
			// Contrast moves in steps of 16 within 0..248: 240 becomes min(248, 256) = 248.
			m_iContrast = Math.min(248, m_iContrast + 16);
			strUrl = _strRealUrlRoot + "/camera_control.cgi?param=2&value=" +
					m_iContrast + "&" + strPostfix2;
			break;
		case CONTRAST_DECR:
			if (!updateCustomState()) {
				break;
			}
			m_iContrast = Math.max(0, m_iContrast - 16);
			strUrl = _strRealUrlRoot + "/camera_control.cgi?param=2&value=" +
					m_iContrast + "&" + strPostfix2;
			break;

		case LIGHT_ON:
		case LIGHT_OFF: {
			boolean bOn = (extraLabel == ExtraButtons.EXTRA_LABEL.LIGHT_ON);

			int iOn = (bOn ? 1 : 0);
			// Models with inverted zoom also invert the light value
			if (_iZoomType == 1) {
				// XOR with 1 swaps 0 and 1, so a LIGHT_ON press sends value 0 on these models.
				iOn = iOn ^ 1;
			}
			strUrl = _strRealUrlRoot + "/camera_control.cgi?param=14&value=" +
					iOn + "&" + strPostfix2;
			break;
		}

		case MOTION_ON:
		// The alarm settings are rewritten as a whole through set_alarm.cgi. The current config is
		// read first, and every other field is copied back so that only motion_armed changes. If
		// the config cannot be read, no request is sent and false is returned.
		case MOTION_OFF: {
			boolean bOn = (extraLabel == ExtraButtons.EXTRA_LABEL.MOTION_ON);

			// Query the current alarm config so the other settings are kept
			String strUrlQuery = _strRealUrlRoot +
					String.format("/get_params.cgi?%1$s", 
							strPostfix2);
			String strConfig = WebCamUtils.loadWebCamTextManual(strUrlQuery, getUsername(), getPassword(), 15 * 1000);
			if (strConfig != null) {
				int iOn = (bOn ? 1 : 0);
				
				// When the armed state already matches the request, true is returned at once and
				// nothing is written.
				if (StringUtils.toint(getConfigValue(strConfig, "alarm_motion_armed")) == iOn) {
					return true;
				}

				String strSens = getConfigValue(strConfig, "alarm_motion_sensitivity");
				String strMail = getConfigValue(strConfig, "alarm_mail");
				String strUploadInterval = getConfigValue(strConfig, "alarm_upload_interval");
				String strInputArmed = getConfigValue(strConfig, "alarm_input_armed");
				String strIoLinkage = getConfigValue(strConfig, "alarm_iolinkage");
				String strIoInLevel = getConfigValue(strConfig, "alarm_ioin_level");
				String strIoOutLevel = getConfigValue(strConfig, "alarm_ioout_level");
				
				String strSchedEnable = getConfigValue(strConfig, "alarm_schedule_enable");
				
				// Schedule fields are parsed as long and narrowed to int to fit the %d slots; the
				// three values per day are sent back unchanged.
				int iSun0 = (int) StringUtils.tolong(getConfigValue(strConfig, "alarm_schedule_sun_0"));
				int iSun1 = (int) StringUtils.tolong(getConfigValue(strConfig, "alarm_schedule_sun_1"));
				int iSun2 = (int) StringUtils.tolong(getConfigValue(strConfig, "alarm_schedule_sun_2"));

				int iMon0 = (int) StringUtils.tolong(getConfigValue(strConfig, "alarm_schedule_mon_0"));
				int iMon1 = (int) StringUtils.tolong(getConfigValue(strConfig, "alarm_schedule_mon_1"));
				int iMon2 = (int) StringUtils.tolong(getConfigValue(strConfig, "alarm_schedule_mon_2"));

				int iTue0 = (int) StringUtils.tolong(getConfigValue(strConfig, "alarm_schedule_tue_0"));
				int iTue1 = (int) StringUtils.tolong(getConfigValue(strConfig, "alarm_schedule_tue_1"));
				int iTue2 = (int) StringUtils.tolong(getConfigValue(strConfig, "alarm_schedule_tue_2"));

				int iWed0 = (int) StringUtils.tolong(getConfigValue(strConfig, "alarm_schedule_wed_0"));
				int iWed1 = (int) StringUtils.tolong(getConfigValue(strConfig, "alarm_schedule_wed_1"));
				int iWed2 = (int) StringUtils.tolong(getConfigValue(strConfig, "alarm_schedule_wed_2"));
				
				int iThu0 = (int) StringUtils.tolong(getConfigValue(strConfig, "alarm_schedule_thu_0"));
				int iThu1 = (int) StringUtils.tolong(getConfigValue(strConfig, "alarm_schedule_thu_1"));
				int iThu2 = (int) StringUtils.tolong(getConfigValue(strConfig, "alarm_schedule_thu_2"));

				int iFri0 = (int) StringUtils.tolong(getConfigValue(strConfig, "alarm_schedule_fri_0"));
				int iFri1 = (int) StringUtils.tolong(getConfigValue(strConfig, "alarm_schedule_fri_1"));
				int iFri2 = (int) StringUtils.tolong(getConfigValue(strConfig, "alarm_schedule_fri_2"));
				
				int iSat0 = (int) StringUtils.tolong(getConfigValue(strConfig, "alarm_schedule_sat_0"));
				int iSat1 = (int) StringUtils.tolong(getConfigValue(strConfig, "alarm_schedule_sat_1"));
				int iSat2 = (int) StringUtils.tolong(getConfigValue(strConfig, "alarm_schedule_sat_2"));
				
				// This request always uses the encoded credentials directly, even when getBitmap
				// has replaced strPostfix2 with "value=1". The preset, http and http_url fields
				// are sent empty.
				strUrl = _strRealUrlRoot +
						String.format("/set_alarm.cgi?loginuse=%1$s&loginpas=%2$s&next_url=alarm.htm&motion_armed=%3$d&motion_sensitivity=%4$s&preset=&mail=%5$s&http=&http_url=&upload_interval=%6$s&ioout_level=%7$s&schedule_enable=%8$s&schedule_sun_0=%9$d&schedule_sun_1=%10$d&schedule_sun_2=%11$d&schedule_mon_0=%12$d&schedule_mon_1=%13$d&schedule_mon_2=%14$d&schedule_tue_0=%15$d&schedule_tue_1=%16$d&schedule_tue_2=%17$d&schedule_wed_0=%18$d&schedule_wed_1=%19$d&schedule_wed_2=%20$d&schedule_thu_0=%21$d&schedule_thu_1=%22$d&schedule_thu_2=%23$d&schedule_fri_0=%24$d&schedule_fri_1=%25$d&schedule_fri_2=%26$d&schedule_sat_0=%27$d&schedule_sat_1=%28$d&schedule_sat_2=%29$d&input_armed=%30$s&iolinkage=%31$s&ioin_level=%32$s", 
								getUsernameUrlEncoded(), getPasswordUrlEncoded(), iOn, 
								strSens,
								strMail,
								strUploadInterval,
								strIoOutLevel,
								strSchedEnable,
								iSun0, iSun1, iSun2, 
								iMon0, iMon1, iMon2, 
								iTue0, iTue1, iTue2, 
								iWed0, iWed1, iWed2, 
								iThu0, iThu1, iThu2, 
								iFri0, iFri1, iFri2, 
								iSat0, iSat1, iSat2,
								strInputArmed,
								strIoLinkage,
								strIoInLevel
								);
			}
			break;
		}

		// Starting a patrol records its command, so that a later STOP can send the matching
		// command plus one: 28 stops with 29, and 26 with 27.
		case PAN_HORZ:
			strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=" +
					28;
			strUrl += "&onestep=0&" + strPostfix2;
			_iLastPatrolCmd = 28;
			break;

		case PAN_VERT:
			strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=" +
					26;
			strUrl += "&onestep=0&" + strPostfix2;
			_iLastPatrolCmd = 26;
			break;

		case STOP:
			// Stop command follows the last patrol start command
			if (_iLastPatrolCmd >= 0) {
				strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=" +
						(_iLastPatrolCmd + 1);
				strUrl += "&onestep=0&" + strPostfix2;
			}
			break;
		}
		
		return (strUrl != null) && WebCamUtils.loadWebCamTextManual(strUrl, 
				getUsername(), getPassword(), 15 * 1000) != null;
	}


	/**
	 * Only focus uses a release action, sending value 0 on the same param as the press; every
	 * other label returns false without a request.
	 */
	@Override
	public boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL extraLabel) {
		setupRealUrlRootIfNeeded();
		
		String strUrl = null;
		
		switch(extraLabel) {
		case FOCUS_INCR:
			strUrl = _strRealUrlRoot +
					String.format("/camera_control.cgi?%1$s&param=19&value=%2$d", 
							strPostfix2, 
							0);
			break;
		case FOCUS_DECR:
			strUrl = _strRealUrlRoot +
					String.format("/camera_control.cgi?%1$s&param=20&value=%2$d", 
							strPostfix2, 
							0);
			break;
		}
		
		return (strUrl != null) && WebCamUtils.loadWebCamTextManual(strUrl, 
				getUsername(), getPassword(), 15 * 1000) != null;
	}

}
