/*
 * Drives a family of network cameras that share one CGI command set. It pulls video as a
 * persistent MJPEG stream or as single snapshots, sends pan, tilt, zoom, preset, relay and
 * image-setting commands, and switches motion and sound detection. Every request is built on
 * _strRealUrlRoot, which getBitmap resolves through an HTTP 302 lookup on first use, so the
 * command methods expect getBitmap to have run. The constructor sets per-model flags for relay
 * inversion, zoom inversion and PTZ type from the model string, and the command methods branch on
 * them. Brightness, contrast and light mode are read once by updateCustomState and then stepped
 * locally before each write.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.HexUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.DigestAuthUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;

import java.io.InputStream;

public class CameraFoscamFiSeries extends CameraInterface.Stub
{
	static final String TAG = "CameraFoscamFiSeries";
	
	/**
	 * Model strings are compared against the provider's make/model in the constructor and in the
	 * command methods to switch per-model behaviour. A model that matches no comparison gets the
	 * default paths.
	 */
	public final static String CAMERA_FOSCAM_FI8908W = "Foscam FI8908W";
	public final static String CAMERA_FOSCAM_FI8910W = "Foscam FI8910W";
	public final static String CAMERA_FOSCAM_FI8918W = "Foscam FI8918W";
	public final static String CAMERA_FOSCAM_FI8905W = "Foscam FI8905W";
	public final static String CAMERA_FOSCAM_FI8904W = "Foscam FI8904W";
	
	public final static String CAMERA_INSTAR_IN3010 = "INSTAR IN-3010";
	public final static String CAMERA_INSTAR_IN_SERIES = "INSTAR IN-2/3/4 Series";
	public final static String CAMERA_INSTAR_IN4010_V2 = "INSTAR IN-4010 (v2)";
	public final static String CAMERA_TENVIS_IP602W = "Tenvis IP602W";
	public final static String CAMERA_TENVIS_PT7131W = "Tenvis PT7131W";
	public final static String CAMERA_TENVIS_MINI319 = "Tenvis Mini319";
	public final static String CAMERA_TENVIS_JPT3815 = "Tenvis JPT3815";
	public final static String CAMERA_ELRO_C903IP = "Elro C903IP";
	public final static String CAMERA_ELRO_C704IP = "Elro C704IP";
	public final static String CAMERA_IPCAM1_2 = "IPCAM1, IPCAM2";
	public final static String CAMERA_HOOTOO_IPCAM = "HooToo IP Camera";
	public final static String CAMERA_HOOTOO_HTIP006N = "HooToo HT-IP006N";
	public final static String CAMERA_APEXIS_APM_J011 = "Apexis APM-J011";
	public final static String CAMERA_APEXIS_J8015 = "Apexis APM-J8015";
	public final static String CAMERA_APEXIS_J_SERIES = "Apexis J Series";
	public final static String CAMERA_EASYN_FS613 = "EasyN FS-613";
	public final static String CAMERA_EASYN_FM1BF = "EasyN F-M1BF";
	public final static String CAMERA_EASYSE_FBNI = "EasySE F/B/N/I";
	public final static String CAMERA_STORAGE_OPTIONS_SON_IPC1 = "Storage Options SON-IPC1";
	public final static String CAMERA_HEDEN_CAMHED04IP = "Heden CAMHED04IP";
	public final static String CAMERA_ICAM_I908W = "ICam I908W";
	public final static String CAMERA_X10_AIRSIGHT = "X10 AirSight";
	public final static String CAMERA_SWANN_ADS440 = "Swann ADS440";
	public final static String CAMERA_LOFTEK_SENTINEL_D2_D3 = "Loftek Sentinel D2/D3";
	public final static String CAMERA_7LINKS_PX3615 = "7Links PX3615";
	public final static String CAMERA_PROCCTV_CAMVIEW_J002 = "PROCCTV CamView J Series";
	public final static String CAMERA_PROCCTV_PETZVIEW = "PROCCTV Pet'zView";
	public final static String CAMERA_EZCAM_PT_V1 = "EZCam Pan/Tilt v1";
	public final static String CAMERA_DERICAM_M801W = "Dericam M801W";
	public final static String CAMERA_DERICAM_M_SERIES = "DERICAM M2/6/8 Series";
	public final static String CAMERA_WANSVIEW_NC541 = "Wansview NC541";
	public final static String CAMERA_MAGINON_SUPRA_IPC1_10_100 = "Maginon Supra IPC-1/10/100";
	public final static String CAMERA_ICAM_I918W = "iCam+ i918w";
	public final static String CAMERA_SMARTHOME_75790 = "Smarthome IP Cam 75790";
	public final static String CAMERA_ACROMEDIA_INEX = "Acromedia IN/EX Series";
	public final static String CAMERA_POLAROID_IP300B = "Polaroid IP300B";
	public final static String CAMERA_EMINENT_EM6564 = "Eminent EM6564";
	public final static String CAMERA_CVLM_133 = "CVLM 133 IP Camera";
	public final static String CAMERA_WANSCAM_AJC2WA_C198 = "Wanscam AJC2WA-C198";
	public final static String CAMERA_LOFTEK_CXS_2200 = "Loftek CXS 2200";
	public final static String CAMERA_LOFTEK_CXS_3200 = "Loftek CXS 3200";
	public final static String CAMERA_VONNIC_C907IP = "Vonnic C907IP";
	public final static String CAMERA_SOLWISE_SEC_C1062 = "Solwise SEC-C1062";
	public final static String CAMERA_ZMODO_CM_I11123BK = "Zmodo CM-I11123BK";
	
	/**
	 * Passed unchanged to the provider base class by CameraProvider.
	 */
	static final int CAPABILITIES = 54031;
	
	/**
	 * Provider for one make/model pair of this family. It adds only the fixed capability set and a
	 * user-facing hint that names the option createAudio checks when it picks alternate audio.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCameraMake, String strCameraModel)
		{
			super(strCameraMake, strCameraModel, CAPABILITIES);
		}
		
		@Override
		public String getComment()
		{
			return "If audio is terrible, goto Edit Camera -> More Options and select 'Prefer quality over speed' for alternate 1-way audio.";
		}
	}
	
	/**
	 * Lists models sold under other names. Each entry pairs a make and a display name with one of
	 * the model constants above.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		return new CameraProviderInterface.CompatibleMakeModel[] {
			new CameraProviderInterface.CompatibleMakeModel("Eminent", "Eminent EM6561", CAMERA_ICAM_I908W),
			new CameraProviderInterface.CompatibleMakeModel("StarTech", "StarTech IP-330", CAMERA_ICAM_I908W),
			new CameraProviderInterface.CompatibleMakeModel("Loftek", "Loftek Sentinel D-1", CAMERA_ICAM_I908W),
			new CameraProviderInterface.CompatibleMakeModel("Aztech", "Aztech WIPC302/401", CAMERA_ICAM_I908W),
			new CameraProviderInterface.CompatibleMakeModel("INSTAR", "INSTAR IN3011", CAMERA_INSTAR_IN3010),
			new CameraProviderInterface.CompatibleMakeModel("LOFTEK", "LOFTEK Specter", CAMERA_ICAM_I908W),
			new CameraProviderInterface.CompatibleMakeModel("ENSIDIO", "ENSIDIO IP101W", CAMERA_ICAM_I908W),
			new CameraProviderInterface.CompatibleMakeModel("Agasio", "Agasio A502W/A602W", CAMERA_ICAM_I908W),
			new CameraProviderInterface.CompatibleMakeModel("Wanscam", "Wanscam AJ-C0WA-B116", CAMERA_WANSCAM_AJC2WA_C198),
			new CameraProviderInterface.CompatibleMakeModel("Foscam", "Foscam FI8909W", CAMERA_FOSCAM_FI8908W),
			new CameraProviderInterface.CompatibleMakeModel("Surcouf", "Surcouf SMMH 8904W", CAMERA_ICAM_I908W),
			new CameraProviderInterface.CompatibleMakeModel("TPE Cam", "TPE F5888 / H6168", CAMERA_ICAM_I908W),
			new CameraProviderInterface.CompatibleMakeModel("NEO-CoolCam", "NEO-CoolCam NIP-09", CAMERA_ICAM_I908W),
			new CameraProviderInterface.CompatibleMakeModel("Agasio", "Agasio A622W", CAMERA_ICAM_I908W),
			new CameraProviderInterface.CompatibleMakeModel("2Direct", "2Direct WC0030", CAMERA_ICAM_I908W),
			new CameraProviderInterface.CompatibleMakeModel("Heden", "Heden CAMHED05IPWN", CAMERA_HEDEN_CAMHED04IP),
			new CameraProviderInterface.CompatibleMakeModel("Aquila Vizion", "Aquila Vizion AV-IP602", CAMERA_APEXIS_J_SERIES),
			new CameraProviderInterface.CompatibleMakeModel("HooToo", "HooToo HT-IP206", CAMERA_HOOTOO_IPCAM),
			new CameraProviderInterface.CompatibleMakeModel("Sicurezza.pro", "Sicurezza.pro Profcamx", CAMERA_IPCAM1_2),
			new CameraProviderInterface.CompatibleMakeModel("Sicurezza.pro", "Sicurezza.pro Outcamx", CAMERA_IPCAM1_2),
			new CameraProviderInterface.CompatibleMakeModel("Sicurezza.pro", "Sicurezza.pro Movcamx", CAMERA_IPCAM1_2),
			new CameraProviderInterface.CompatibleMakeModel("TPE Cam", "TPE Cam FS-613", CAMERA_EASYN_FS613),
			new CameraProviderInterface.CompatibleMakeModel("Asgari", "Asgari PT/UIR", CAMERA_ICAM_I908W),
			new CameraProviderInterface.CompatibleMakeModel("Bluestork", "Bluestork BS-IP-CAM/W2", CAMERA_ICAM_I908W),
			new CameraProviderInterface.CompatibleMakeModel("VIVTRON", "VIVTRON VIP-FJ01W", CAMERA_IPCAM1_2),
			new CameraProviderInterface.CompatibleMakeModel("Agasio", "Agasio M105I", CAMERA_ICAM_I908W),
			new CameraProviderInterface.CompatibleMakeModel("AirLinkWiFi", "MyiHome AirLinkWiFi IP Cam", CAMERA_IPCAM1_2),
			new CameraProviderInterface.CompatibleMakeModel("BiQu", "BiQu F-Series", CAMERA_IPCAM1_2),
			new CameraProviderInterface.CompatibleMakeModel("Wansview", "Wansview NCB543", CAMERA_WANSVIEW_NC541),
			new CameraProviderInterface.CompatibleMakeModel("Shinntto", "Shinntto NCB541W", CAMERA_WANSVIEW_NC541),
			new CameraProviderInterface.CompatibleMakeModel("Foscam", "Foscam FI9818W", CAMERA_FOSCAM_FI8918W),
			new CameraProviderInterface.CompatibleMakeModel("Wenhua", "Wenhua WH_0M3WMPN", CAMERA_IPCAM1_2),
			new CameraProviderInterface.CompatibleMakeModel("Tenvis", "Tenvis IPROBOT2", CAMERA_TENVIS_JPT3815),
			new CameraProviderInterface.CompatibleMakeModel("SkyCam", "SkyCam 2A", CAMERA_IPCAM1_2),
			new CameraProviderInterface.CompatibleMakeModel("NEXXT", "NEXXT XPY-320", CAMERA_IPCAM1_2),
			new CameraProviderInterface.CompatibleMakeModel("EasyN", "EasyN 603A-M106", CAMERA_EASYN_FS613),
			new CameraProviderInterface.CompatibleMakeModel("NIXZEN", "NIXZEN NX-J Series", CAMERA_APEXIS_J_SERIES),
			new CameraProviderInterface.CompatibleMakeModel("DBPOWER", "DBPOWER B Series", CAMERA_ICAM_I908W),
			new CameraProviderInterface.CompatibleMakeModel("FamilyCam", "FamilyCam v1-1201", CAMERA_WANSCAM_AJC2WA_C198),
			new CameraProviderInterface.CompatibleMakeModel("WatchMeIp", "WatchMeIp Indoor Pro", CAMERA_IPCAM1_2),
			new CameraProviderInterface.CompatibleMakeModel("Foscam", "Foscam FI8919W", CAMERA_FOSCAM_FI8918W),
			new CameraProviderInterface.CompatibleMakeModel("Artefects", "Artefects MEFIX/MIFIX/MIMOV", CAMERA_IPCAM1_2),
			new CameraProviderInterface.CompatibleMakeModel("Foscam", "Foscam FI8916W", CAMERA_FOSCAM_FI8918W),
			new CameraProviderInterface.CompatibleMakeModel("SafeHome", "SafeHome 3815W / 601W", CAMERA_TENVIS_JPT3815),
			new CameraProviderInterface.CompatibleMakeModel("Ducki", "Ducki ALL-F", CAMERA_EASYN_FS613),
			new CameraProviderInterface.CompatibleMakeModel("Rollei", "Rollei SafetyCam-10 HD", CAMERA_MAGINON_SUPRA_IPC1_10_100),
			new CameraProviderInterface.CompatibleMakeModel("Insteon", "Insteon 75790", CAMERA_FOSCAM_FI8918W)
			};
	}

	/**
	 * Stream and snapshot paths. getBitmap appends the auth postfix to both as query parameters.
	 */
	static final String URL_PATH_MJPEG = "/videostream.cgi";
	static final String URL_PATH_IMAGE = "/snapshot.cgi";
	
	/**
	 * Light-frequency mode as sent by the mode buttons (0, 1 or 2). It stays -1 until
	 * updateCustomState reads it or a direct mode button sets it.
	 */
	int m_iMode = -1;
	/**
	 * Stays -1 until updateCustomState reads it. After stepping, the value is kept within 16..240.
	 */
	int m_iBrightness = -1;
	// Contrast range is 0..6 on some cameras and 0..255 on others
	int m_iContrast = -1;
	/**
	 * Set by updateCustomState when the camera reports a contrast above 6. It switches stepping
	 * from ±1 within 0..6 to ±40 within 40..240.
	 */
	boolean _bContrast0to255;
	/**
	 * Three states. It is null until the first foreground frame is judged, true while a
	 * higher-resolution request waits for the next getBitmap call, and false once that request was
	 * sent or judged unnecessary.
	 */
	Boolean m_bSetResolution;

	/**
	 * The open MJPEG connection and its stream, reused across foreground getBitmap calls.
	 * lostFocus closes and nulls both, so the next foreground call reconnects.
	 */
	WebCamUtils.CreateSocketResponse _s;
	InputStream _is;
	/**
	 * Default frame boundary, used when the response headers supply none. endMarker holds the
	 * boundary actually used for the current connection.
	 */
	static final byte[] END_MARKER = "--ipcam".getBytes();
	byte[] endMarker;
	/**
	 * Root URL after following any HTTP 302 redirect. getBitmap resolves it lazily, and every
	 * command URL is built on it.
	 */
	String _strRealUrlRoot;
	
	/**
	 * All per-model flags are derived once from the provider's make/model, so they stay fixed for
	 * the life of the instance.
	 */
	public CameraFoscamFiSeries(CameraProviderInterface cpi, String strUrlRoot, String strUsername, String strPassword)
	{
		super(cpi, strUrlRoot, strUsername, strPassword);
		String strCameraModel = cpi.getCameraMakeModel();
		m_bInvertRelayByDefault = CAMERA_FOSCAM_FI8918W.equals(strCameraModel)
				|| CAMERA_ZMODO_CM_I11123BK.equals(strCameraModel)
				;
		
		_bInvertZoom = CAMERA_X10_AIRSIGHT.equals(strCameraModel)
		|| CAMERA_LOFTEK_SENTINEL_D2_D3.equals(strCameraModel)
		|| CAMERA_APEXIS_J_SERIES.equals(strCameraModel)
		|| CAMERA_ELRO_C903IP.equals(strCameraModel)
		|| CAMERA_EASYN_FM1BF.equals(strCameraModel)
		|| CAMERA_HOOTOO_HTIP006N.equals(strCameraModel)
		;
		
		// Query-string credentials appended to most requests. The credentials are also passed
		// separately to the loaders. They are URL-encoded because they become part of the query
		// string.
		strAuthPostfix = String.format("user=%1$s&pwd=%2$s", getUsernameUrlEncoded(), getPasswordUrlEncoded());
		
		// A value of 1 selects the comm_write.cgi byte-sequence commands, used only for INSTAR
		// IN-4010 (v2). A value of 0 selects the decoder_control.cgi command numbers.
		_iPtzType = CAMERA_INSTAR_IN4010_V2.equals(strCameraModel) ? 1 : 0;
	}

	/**
	 * Returns a frame from the first source that yields one: a frame already held by the alternate
	 * audio pipeline, then a snapshot (background) or the persistent MJPEG stream (foreground). It
	 * returns null when the root URL cannot be resolved or no frame is read.
	 */
	@Override
	public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground)
	{
		Bitmap b = getLastFrameFromAudioFfmpeg();
		if (b != null)
			return b;
		
		// The root is resolved only once. A failed lookup leaves the field null, so the next call
		// tries again and returns null until a lookup succeeds.
		if (_strRealUrlRoot == null)
		{
			_strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
		}
		
		if (_strRealUrlRoot == null)
			return null;
		
		// Background calls first close any open stream and then fetch one snapshot, so no
		// long-lived connection stays open while the view is in the background.
		if (!bForeground)
		{
			lostFocus();
			String strUrl;

			strUrl = _strRealUrlRoot + URL_PATH_IMAGE;
			strUrl += "?" + strAuthPostfix;
			int iScale = getScaleState().getScaleDown(bForeground);
			b = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScale);
			return b;
		}
		
		// Request a higher resolution once when the stream came in narrower than 640
		if (m_bSetResolution != null)
			if (m_bSetResolution.booleanValue())
			{
				// Cleared before sending, so the request goes out only once, even if the camera
				// gives no reply.
				m_bSetResolution = false;

				// Closing the stream here makes the code below open a new connection after the
				// resolution change.
				lostFocus();
				String strUrl = _strRealUrlRoot + "/camera_control.cgi?param=0&value=32";
				strUrl += "&" + strAuthPostfix;
				WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			}
		
		if (_s == null)
		{
			String url = _strRealUrlRoot + URL_PATH_MJPEG;
			String strCameraModel = getProvider().getCameraMakeModel();
			// Every model except FI8918W and "IPCAM1, IPCAM2" gets rate=11. The auth postfix then
			// joins with & or ? as needed: root/videostream.cgi?rate=11&user=…&pwd=… versus
			// root/videostream.cgi?user=…&pwd=….
			if (!CAMERA_FOSCAM_FI8918W.equals(strCameraModel) && !CAMERA_IPCAM1_2.equals(strCameraModel))
			{
				url += "?rate=11";
			}
			url += (url.contains("?") ? "&" : "?") + strAuthPostfix;
			
			try
			{
				_s = WebCamUtils.createSocketResponse(url, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, (String) null, true);
				_is = _s.getInputStream();
				// Uses the boundary named in the response headers when there is one, otherwise
				// END_MARKER.
				endMarker = CameraUtils.getEndMarkerFromHeaders(_s.getResponseHeadersMap(), END_MARKER);
			} catch (Exception e)
			{
				// A failed connect only logs. _s stays null, so this call returns null and the
				// next foreground call tries to connect again.
				Log.d(TAG, "create mjpeg connection failed", e);
			}
		}
		if (_s != null)
		{
			int iScale = getScaleState().getScaleDown(bForeground);
			try
			{
				// A read exception leaves b null, which the check below treats like an empty read.
				b = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScale, endMarker, null, 0);
			} catch (Exception e)
			{
			}
			// A missing frame or an interrupted thread drops the connection, so the next
			// foreground call opens a fresh one.
			if (b == null || Thread.currentThread().isInterrupted())
				lostFocus();
		}
		// Judged on the first foreground call only. It becomes true only when that frame exists,
		// is narrower than 640 pixels and PREFER_QUALITY_OVER_SPEED is set. For example, a
		// 320-wide first frame with the option set makes the next call send camera_control param=0
		// value=32. A 640-wide frame, a null frame or an unset option ends the check for good.
		if (m_bSetResolution == null)
		{
			if (b != null)
				if (b.getWidth() < 640)
					if (isOptionSet(PerCameraBitOptions.PREFER_QUALITY_OVER_SPEED))
					{
						m_bSetResolution = true;
					} else
						m_bSetResolution = false;
				else
					m_bSetResolution = false;
			else
				m_bSetResolution = false;
		}

		return b;
	}

	/**
	 * Picks the audio source. For Maginon Supra the first test yields true when the option is
	 * unset and the second test yields true when it is set, so that model always uses the ASF
	 * stream through AudioFfmpeg. Every other model uses AudioFfmpeg only when
	 * PREFER_QUALITY_OVER_SPEED is set, and AudioFoscamIpcamSeries otherwise.
	 */
	@Override
	public AudioStub createAudio()
	{
		String strCameraModel = getProvider().getCameraMakeModel();
		boolean bUseAlternateAudio = false;
		if (CAMERA_MAGINON_SUPRA_IPC1_10_100.equals(strCameraModel))
			bUseAlternateAudio = !isOptionSet(PerCameraBitOptions.PREFER_QUALITY_OVER_SPEED);
		
		bUseAlternateAudio = bUseAlternateAudio || isOptionSet(PerCameraBitOptions.PREFER_QUALITY_OVER_SPEED);
		
		AudioStub audio = null;
		if (bUseAlternateAudio)
		{
			String strUrl;

			// Built on the root that getBitmap resolved. Video retrieval is switched on for this
			// stream, and getBitmap returns its last frame before trying any other source.
			strUrl = _strRealUrlRoot + "/videostream.asf";
			strUrl += "?" + strAuthPostfix;
			
			audio = new AudioFfmpeg(strUrl, getUsername(), getPassword());
			((AudioFfmpeg) audio).setRetrieveVideo(true);
		} else
		{
			audio = new AudioFoscamIpcamSeries(_strRealUrlRoot, getUsername(), getPassword());
			
			// Only the Apexis APM-J8015 switches the Foscam audio reader to G.711.
			if (CAMERA_APEXIS_J8015.equals(getProvider().getCameraMakeModel()))
				((AudioFoscamIpcamSeries)audio).setG711();
		}
		
		return audio;
	}

	/**
	 * Closes the input stream before the socket response and nulls both fields. getBitmap tests
	 * these fields to decide whether to reconnect.
	 */
	@Override
	public void lostFocus()
	{
		CloseUtils.close(_is);
		_is = null;
		
		WebCamUtils.close(_s);
		_s = null;
	}

	/**
	 * True for FI8918W and Zmodo CM-I11123BK. setRelay flips the requested state for these models.
	 */
	boolean m_bInvertRelayByDefault;
	/**
	 * Set for six models. zoomKeyDown swaps IN and OUT for them, and panKeyUp sends a
	 * direction-specific stop command instead of the common one.
	 */
	boolean _bInvertZoom;
	String strAuthPostfix;
	/**
	 * Either 0 or 1, fixed in the constructor. Every PTZ method checks it first.
	 */
	int _iPtzType;
	
	/**
	 * Sends decoder_control command 25. Any non-null reply counts as success, whatever its text.
	 */
	@Override
	public boolean gotoHomePosition()
	{
		String strRet;
		String strUrl;
		
		strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=25";
		strUrl += "&" + strAuthPostfix;
		strRet = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
		
		return strRet != null;
	}
		
	@Override
	public boolean gotoPreset(int iPresetNum)
	{
		if (_iPtzType == 1)
		{
			String strRet;
			
			StringBuilder strUrl = new StringBuilder();
			
			// Type-1 presets are written as a raw seven-byte sequence. Only the credentials passed
			// to the loader authenticate it, since no auth postfix is added.
			strUrl.append(_strRealUrlRoot).append("/comm_write.cgi?port=0&baud=12&bytes=7&data=%ff%01%00%0c%1f%");
			HexUtils.appendHex(strUrl, (byte)iPresetNum);
			strUrl.append("%");
			// The last byte is the preset plus 0x1f + 0x0c + 1, truncated to a byte. For example,
			// preset 2 gives 2 + 31 + 12 + 1 = 46, appended as hex 0x2e.
			HexUtils.appendHex(strUrl, (byte)(iPresetNum + 0x1f + 0x0c + 1));
			
			// The whole URL, root included, is lowercased before sending. Success needs "ok"
			// somewhere in the reply.
			strRet = WebCamUtils.loadWebCamTextManual(strUrl.toString().toLowerCase(), getUsername(), getPassword(), 15000);
			
			return StringUtils.contains(strRet, "ok");
		}
		
		String strRet;
		String strUrl;
		
		// Other cameras use command 31 + 2 × (preset − 1), so presets 1, 2 and 3 map to 31, 33 and
		// 35.
		strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=" + (31 + 2 * (iPresetNum - 1));
		strUrl += "&" + strAuthPostfix;
		strRet = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		
		return strRet != null;
	}
		
	@Override
	public boolean setPreset(int iPresetNum)
	{
		if (_iPtzType == 1)
		{
			String strRet;
			
			StringBuilder strUrl = new StringBuilder();
			
			strUrl.append(_strRealUrlRoot).append("/comm_write.cgi?port=0&baud=12&bytes=7&data=%ff%01%00%0a%00%");
			HexUtils.appendHex(strUrl, (byte)iPresetNum);
			strUrl.append("%");
			// The last byte is the preset plus 0x0a + 1. For example, preset 5 gives 5 + 10 + 1 =
			// 16 (0x10).
			HexUtils.appendHex(strUrl, (byte)(iPresetNum + 0x0a + 1));

			strRet = WebCamUtils.loadWebCamTextManual(strUrl.toString().toLowerCase(), getUsername(), getPassword(), 15000);
			
			return StringUtils.contains(strRet, "ok");
		}

		String strRet;
		String strUrl;
		
		// Command 30 + 2 × (preset − 1), so presets 1, 2 and 3 map to 30, 32 and 34, each one
		// below the matching gotoPreset command.
		strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=" + (30 + 2 * (iPresetNum - 1));
		strUrl += "&" + strAuthPostfix;
		strRet = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		
		return strRet != null;
	}
	
	/**
	 * Starts continuous movement, which panKeyUp stops. Directions other than the four arrows send
	 * nothing and return false.
	 */
	@Override
	public boolean panKeyDown(PanDirection direction)
	{
		// Type 1 sends fixed byte sequences, needs "ok" in the reply, and skips the
		// downCmdStart/downCmdEnd bracketing used below.
		if (_iPtzType == 1)
		{
			String strUrl = null;
			
			switch (direction)
			{
				case Left:
					strUrl = _strRealUrlRoot + "/comm_write.cgi?port=0&baud=12&bytes=7&data=%ff%01%00%02%0f%00%12";
					break;
				case Right:
					strUrl = _strRealUrlRoot + "/comm_write.cgi?port=0&baud=12&bytes=7&data=%ff%01%00%04%0f%00%14";
					break;
				case Up:
					strUrl = _strRealUrlRoot + "/comm_write.cgi?port=0&baud=12&bytes=7&data=%ff%01%00%10%00%0f%20";
					break;
				case Down:
					strUrl = _strRealUrlRoot + "/comm_write.cgi?port=0&baud=12&bytes=7&data=%ff%01%00%08%00%0f%18";
					break;
				default:
					break;
			}
			
			boolean bRet = false;
			if (strUrl != null)
			{
				String strRet;
		
				strRet = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
				bRet = StringUtils.contains(strRet, "ok");
			}
			
			return bRet;			
		}
		
		String strRet;
		String strUrl;
		strUrl = null;
		
		// Left, right, up and down map to commands 4, 6, 0 and 2.
		switch (direction)
		{
			case Left:
				strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=4";
				break;
			case Right:
				strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=6";
				break;
			case Up:
				strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=0";
				break;
			case Down:
				strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=2";
				break;
			default:
				break;
		}

		boolean bRet = false;
		if (strUrl != null)
		{
			// The request is bracketed by downCmdStart and downCmdEnd, and downCmdEnd receives
			// whether a reply arrived.
			downCmdStart();
			strUrl += "&" + strAuthPostfix;
			strRet = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bRet = strRet != null;

			downCmdEnd(bRet);
		}

		return bRet;
	}
	
	@Override
	public boolean panKeyUp(PanDirection direction)
	{
		// Models flagged in _bInvertZoom get a stop command that matches the direction: 5, 7, 1 or
		// 3, each one above the start command panKeyDown sent.
		if (_bInvertZoom)
		{
			boolean bRet = false;
			String strRet;
			String strUrl = null;
			
			switch (direction)
			{
				case Left:
					strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=5";
					break;
				case Right:
					strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=7";
					break;
				case Up:
					strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=1";
					break;
				case Down:
					strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=3";
					break;
				default:
					break;
			}

			
			if (strUrl != null)
			{
				strUrl += "&" + strAuthPostfix;
				strRet = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
				bRet = strRet != null;
			}
			
			return bRet;
		}

		// Resend the stop command until the camera answers with "ok" (up to 3 tries)
		upCmdStart(100);
		String strRet;
		String strUrl;
		
		// Every other model sends command 1 for every direction, after upCmdStart(100).
		strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=1";
		strUrl += "&" + strAuthPostfix;
		int iRetries = 3;
		do
		{
			strRet = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			--iRetries;
		} while (iRetries > 0 && (strRet == null || !strRet.startsWith("ok")));
		
		// Success needs only a non-null last reply. A reply that never starts with "ok" still
		// counts once the three tries are used up.
		return strRet == null ? false : true;
	}

	@Override
	public boolean zoomKeyDown(ZOOM zoom)
	{
		// Type 1 sends fixed byte sequences and needs "ok" in the reply. It applies no zoom
		// inversion and no downCmdStart bracketing.
		if (_iPtzType == 1)
		{
			String strUrl = null;
			
			switch (zoom)
			{
				case IN:
					strUrl = _strRealUrlRoot + "/comm_write.cgi?port=0&baud=12&bytes=7&data=%ff%01%00%20%00%0f%30";
					break;
				case OUT:
					strUrl = _strRealUrlRoot + "/comm_write.cgi?port=0&baud=12&bytes=7&data=%ff%01%00%40%00%0f%50";
					break;
				default:
					break;
			}
			
			boolean bRet = false;
			if (strUrl != null)
			{
				String strRet;
		
				strRet = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
				bRet = StringUtils.contains(strRet, "ok");
			}
			
			return bRet;			
		}
		
		// For the six flagged models the requested direction is swapped before the command is
		// chosen. IN sends the OUT command and vice versa.
		if (_bInvertZoom)
		{
			if (zoom == CameraInterface.ZOOM.IN)
				zoom = CameraInterface.ZOOM.OUT;
			else
				zoom = CameraInterface.ZOOM.IN;
		}
		
		String strRet;
		String strUrl;
		strUrl = null;
		
		// IN maps to command 16 and OUT to command 18, bracketed by downCmdStart/downCmdEnd as in
		// panKeyDown.
		switch (zoom)
		{
			case IN:
				strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=16";
				break;
			case OUT:
				strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=18";
				break;
			default:
				break;
		}

		boolean bRet = false;
		if (strUrl != null)
		{
			downCmdStart();
			strUrl += "&" + strAuthPostfix;
			strRet = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bRet = strRet != null;

			downCmdEnd(bRet);
		}

		return bRet;
	}
	
	@Override
	public boolean zoomKeyUp(ZOOM zoom)
	{
		// Type 1 sends no stop request and reports success.
		if (_iPtzType == 1)
			return true;
		
		String strRet;
		String strUrl = null;
		
		// The stop commands are 17 and 19, one above each start command, sent after
		// upCmdStart(200).
		switch (zoom)
		{
			case IN:
				strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=17";
				break;
			case OUT:
				strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=19";
				break;
			default:
				break;
		}

		boolean bRet = false;
		if (strUrl != null)
		{
			upCmdStart(200);
			strUrl += "&" + strAuthPostfix;
			strRet = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bRet = strRet == null ? false : true;
		}
		
		return bRet;
	}
	
	/**
	 * Sends command 94 for on and 95 for off, after flipping the state for m_bInvertRelayByDefault
	 * models. Success needs a reply starting with "ok", which is stricter than the non-null test
	 * the PTZ commands use.
	 */
	@Override
	public boolean setRelay(int iIndex, boolean bOn)
	{
		if (m_bInvertRelayByDefault)
			bOn = !bOn;
		
String strUrl;

strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=" + (bOn ? "94" : "95");
strUrl += "&" + strAuthPostfix;
String strRet = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
if (strRet != null)
	if (strRet.startsWith("ok"))
		return true;

return false;
	}
	
	/**
	 * Top-level extra buttons in display order. The four *_OPTIONS entries open the sub-lists that
	 * getExtraButtonList returns.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels =
		new ExtraButtons.EXTRA_LABEL[] { 
			ExtraButtons.EXTRA_LABEL.BRIGHTNESS_DECR,
			ExtraButtons.EXTRA_LABEL.BRIGHTNESS_INCR,
			ExtraButtons.EXTRA_LABEL.CONTRAST_DECR,
			ExtraButtons.EXTRA_LABEL.CONTRAST_INCR,
			ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS,
			ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS,
			ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS,
			ExtraButtons.EXTRA_LABEL.MORE_OPTIONS
			};
	/**
	 * Patrol sub-list. extraButtonKeyDown sends patrol commands 28 (or 20), 26 and 1 for these
	 * buttons.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabelsPatrol =
		new ExtraButtons.EXTRA_LABEL[] { 
			ExtraButtons.EXTRA_LABEL.PAN_HORZ,
			ExtraButtons.EXTRA_LABEL.PAN_VERT,
			ExtraButtons.EXTRA_LABEL.STOP
			};
	/**
	 * Sub-list for the three light-frequency modes (values 0, 1 and 2) plus reboot.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabelsMore =
		new ExtraButtons.EXTRA_LABEL[] { 
			ExtraButtons.EXTRA_LABEL.INDOOR_50HZ_MODE,
			ExtraButtons.EXTRA_LABEL.INDOOR_60HZ_MODE,
			ExtraButtons.EXTRA_LABEL.OUTDOOR_MODE,
			ExtraButtons.EXTRA_LABEL.REBOOT
			};
	/**
	 * Each of these labels changes exactly one of the two detection flags through setCameraMd.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabelsMotion =
		new ExtraButtons.EXTRA_LABEL[] { 
			ExtraButtons.EXTRA_LABEL.MOTION_OFF,
			ExtraButtons.EXTRA_LABEL.MOTION_ON,
			ExtraButtons.EXTRA_LABEL.SOUND_DETECT_OFF,
			ExtraButtons.EXTRA_LABEL.SOUND_DETECT_ON
			};

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iButtonIndex)
	{
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iButtonIndex);
	}
	
	/**
	 * Matches the pressed label by its text. The light sub-list is the shared one from
	 * ExtraButtons, and any other label returns null.
	 */
	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel)
	{
		if (ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS.getLabel().equals(strLabel))
			return g_extraLabelsPatrol;
		else if (ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS.getLabel().equals(strLabel))
			return g_extraLabelsMotion;
		else if (ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel))
			return ExtraButtons.g_extraLabelsLight;
		else if (ExtraButtons.EXTRA_LABEL.MORE_OPTIONS.getLabel().equals(strLabel))
			return g_extraLabelsMore;
		else
			return null;
	}

	/**
	 * Reads the text after the first occurrence of "key=" up to the next semicolon, in replies
	 * shaped like "var a=1;var b=2;". It returns null when the key is absent. A key that is
	 * present must have a ';' after its value, since substring needs a non-negative end index.
	 */
	public static String getConfigValue(String strConfig, String strLookFor)
	{
		strLookFor += "=";
		int iLookFor = strConfig.indexOf(strLookFor);
		String strValue = null;
		// A match at index 0 is accepted, so a key at the very start of the text is read too. For
		// example, "var mode" in "var mode=0;var brightness=96;" gives "0".
		if (iLookFor >= 0)
		{
			int j = iLookFor + strLookFor.length();
			strValue = strConfig.substring(j, strConfig.indexOf(';', j));
		}
		
		return strValue;
	}
	
	/**
	 * Reads get_camera_params.cgi only while m_iContrast is still -1, so after one successful read
	 * the buttons step cached values and never re-read the camera. It returns false only when that
	 * read gives no reply, which leaves the fields at -1 so the next press tries again. For keys
	 * missing from the reply it passes 96, 3 and 0 to toint as fallbacks.
	 */
	public boolean updateCustomState()
	{
		if (m_iContrast == -1)
		{
			String strUrl = _strRealUrlRoot + "/get_camera_params.cgi";
			strUrl += "?" + strAuthPostfix;
			
			String strConfig = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			
			// var mode=0;var brightness=96;var contrast=3;
			if (strConfig != null)
			{
				m_iBrightness = StringUtils.toint(getConfigValue(strConfig, "var brightness"), 96);
				m_iContrast = StringUtils.toint(getConfigValue(strConfig, "var contrast"), 3);
				// A reported contrast above 6, such as 128, switches stepping to the 0..255 scale.
				// Values 0..6 keep the narrow scale.
				if (m_iContrast > 6)
					_bContrast0to255 = true;
				m_iMode = StringUtils.toint(getConfigValue(strConfig, "var mode"), 0);
			}
			
			if (m_iContrast == -1)
				return false;
		}
		
		return true;
	}
	
	/**
	 * Turns motion detection and sound detection on or off.
	 * A parameter with a -1 value will not change the state of the associated feature.
	 */
	public boolean setCameraMd(int iMotion, int iSoundDetect)
	{
		String strUrl;
		// This request carries the credentials inline, so the "user=" check below adds no second
		// copy.
		strUrl = _strRealUrlRoot + String.format("/get_params.cgi?user=%1$s&pwd=%2$s", getUsernameUrlEncoded(), getPasswordUrlEncoded());

		String strConfig = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);

		if (strConfig != null)
		{
			// var alarm_motion_armed=0;var alarm_motion_sensitivity=0;var alarm_motion_compensation=0;var alarm_mail=1;var alarm_upload_interval=0;var alarm_ioout_level=0;var alarm_schedule_enable=0;var alarm_schedule_sun_0=0;var alarm_schedule_sun_1=0;var alarm_schedule_sun_2=24044;var alarm_schedule_mon_0=0;var alarm_schedule_mon_1=1;var alarm_schedule_mon_2=32767;var alarm_schedule_tue_0=0;var alarm_schedule_tue_1=1;var alarm_schedule_tue_2=32767;var alarm_schedule_wed_0=0;var alarm_schedule_wed_1=1;var alarm_schedule_wed_2=32767;var alarm_schedule_thu_0=0;var alarm_schedule_thu_1=1;var alarm_schedule_thu_2=32767;var alarm_schedule_fri_0=0;var alarm_schedule_fri_1=1;var alarm_schedule_fri_2=32767;var alarm_schedule_sat_0=0;var alarm_schedule_sat_1=0;var alarm_schedule_sat_2=9148;var alarm_input_armed=0;var alarm_iolinkage=0;var alarm_ioin_level=0;var alarm_preset=0;var alarm_snapshot=0;var sounddetect_armed=0;var sounddetect_sensitivity=0;var upnp_status=0;var alarm_motion_armed=0

			if (strConfig.contains("alarm_motion_armed ="))
			{
				// Alternate config format, handled the same way as CameraTenvisJpt3815w2013
				if (iMotion >= 0)
					return CameraTenvisJpt3815w2013.turnMotionDetectionOnOff(_strRealUrlRoot, getUsername(), getPassword(), iMotion > 0);
				else
					return false;
			}
			
			// The camera's current flags. sounddetect_armed falls back to -1 when the reply lacks
			// it.
			int iMotionArmed = StringUtils.toint(getConfigValue(strConfig, "alarm_motion_armed"));
			int iSoundDetectArmed = StringUtils.toint(getConfigValue(strConfig, "sounddetect_armed"), -1);
			
			// Only one feature changes per call. Motion wins when both are given, and the other
			// flag is rewritten with its current value. For example, iMotion=1 with
			// alarm_motion_armed=0 sends motion_armed=1 with the current sounddetect_armed, while
			// an already-armed camera sends nothing and returns true. A sound-only request fails
			// when the sound flag is unknown, and -1 for both returns false.
			if (iMotion >= 0) {
				if (iMotionArmed == iMotion)
					return true;
				iSoundDetect = iSoundDetectArmed;
			} else
			if (iSoundDetect >= 0) {
				if (iSoundDetectArmed < 0)
					return false;
				if (iSoundDetectArmed == iSoundDetect)
					return true;
				iMotion = iMotionArmed;
			} else
				return false;
			
			// Every other alarm setting is read back and sent unchanged in the same set_alarm.cgi
			// request, so only the chosen flag differs. preset, http and http_url are sent empty
			// instead.
			String alarm_motion_sensitivity = getConfigValue(strConfig, "alarm_motion_sensitivity");
			String mail = getConfigValue(strConfig, "alarm_mail");
			String alarm_upload_interval = getConfigValue(strConfig, "alarm_upload_interval");
			String alarm_input_armed = getConfigValue(strConfig, "alarm_input_armed");
			String alarm_iolinkage = getConfigValue(strConfig, "alarm_iolinkage");
			String alarm_ioin_level = getConfigValue(strConfig, "alarm_ioin_level");
			String alarm_ioout_level = getConfigValue(strConfig, "alarm_ioout_level");
			String alarm_schedule_enable = getConfigValue(strConfig, "alarm_schedule_enable");
			int alarm_schedule_sun_0 = (int)StringUtils.tolong(getConfigValue(strConfig, "alarm_schedule_sun_0"));
			int alarm_schedule_sun_1 = (int)StringUtils.tolong(getConfigValue(strConfig, "alarm_schedule_sun_1"));
			int alarm_schedule_sun_2 = (int)StringUtils.tolong(getConfigValue(strConfig, "alarm_schedule_sun_2"));
			int alarm_schedule_mon_0 = (int)StringUtils.tolong(getConfigValue(strConfig, "alarm_schedule_mon_0"));
			int alarm_schedule_mon_1 = (int)StringUtils.tolong(getConfigValue(strConfig, "alarm_schedule_mon_1"));
			int alarm_schedule_mon_2 = (int)StringUtils.tolong(getConfigValue(strConfig, "alarm_schedule_mon_2"));
			int alarm_schedule_tue_0 = (int)StringUtils.tolong(getConfigValue(strConfig, "alarm_schedule_tue_0"));
			int alarm_schedule_tue_1 = (int)StringUtils.tolong(getConfigValue(strConfig, "alarm_schedule_tue_1"));
			int alarm_schedule_tue_2 = (int)StringUtils.tolong(getConfigValue(strConfig, "alarm_schedule_tue_2"));
			int alarm_schedule_wed_0 = (int)StringUtils.tolong(getConfigValue(strConfig, "alarm_schedule_wed_0"));
			int alarm_schedule_wed_1 = (int)StringUtils.tolong(getConfigValue(strConfig, "alarm_schedule_wed_1"));
			int alarm_schedule_wed_2 = (int)StringUtils.tolong(getConfigValue(strConfig, "alarm_schedule_wed_2"));
			int alarm_schedule_thu_0 = (int)StringUtils.tolong(getConfigValue(strConfig, "alarm_schedule_thu_0"));
			int alarm_schedule_thu_1 = (int)StringUtils.tolong(getConfigValue(strConfig, "alarm_schedule_thu_1"));
			int alarm_schedule_thu_2 = (int)StringUtils.tolong(getConfigValue(strConfig, "alarm_schedule_thu_2"));
			int alarm_schedule_fri_0 = (int)StringUtils.tolong(getConfigValue(strConfig, "alarm_schedule_fri_0"));
			int alarm_schedule_fri_1 = (int)StringUtils.tolong(getConfigValue(strConfig, "alarm_schedule_fri_1"));
			int alarm_schedule_fri_2 = (int)StringUtils.tolong(getConfigValue(strConfig, "alarm_schedule_fri_2"));
			int alarm_schedule_sat_0 = (int)StringUtils.tolong(getConfigValue(strConfig, "alarm_schedule_sat_0"));
			int alarm_schedule_sat_1 = (int)StringUtils.tolong(getConfigValue(strConfig, "alarm_schedule_sat_1"));
			int alarm_schedule_sat_2 = (int)StringUtils.tolong(getConfigValue(strConfig, "alarm_schedule_sat_2"));
			String sounddetect_sensitivity = getConfigValue(strConfig, "sounddetect_sensitivity");
			
			strUrl = _strRealUrlRoot + String.format("/set_alarm.cgi?user=%1$s&pwd=%2$s&next_url=alarm.htm&motion_armed=%3$d&motion_sensitivity=%4$s&preset=&mail=%5$s&http=&http_url=&upload_interval=%6$s&ioout_level=%7$s&schedule_enable=%8$s&schedule_sun_0=%9$d&schedule_sun_1=%10$d&schedule_sun_2=%11$d&schedule_mon_0=%12$d&schedule_mon_1=%13$d&schedule_mon_2=%14$d&schedule_tue_0=%15$d&schedule_tue_1=%16$d&schedule_tue_2=%17$d&schedule_wed_0=%18$d&schedule_wed_1=%19$d&schedule_wed_2=%20$d&schedule_thu_0=%21$d&schedule_thu_1=%22$d&schedule_thu_2=%23$d&schedule_fri_0=%24$d&schedule_fri_1=%25$d&schedule_fri_2=%26$d&schedule_sat_0=%27$d&schedule_sat_1=%28$d&schedule_sat_2=%29$d&input_armed=%30$s&iolinkage=%31$s&ioin_level=%32$s&sounddetect_armed=%33$d&sounddetect_sensitivity=%34$s",
					getUsernameUrlEncoded(), getPasswordUrlEncoded(),
					iMotion,
					alarm_motion_sensitivity,
					mail,
					alarm_upload_interval,
					alarm_ioout_level,
					alarm_schedule_enable,
					alarm_schedule_sun_0,
					alarm_schedule_sun_1,
					alarm_schedule_sun_2,
					alarm_schedule_mon_0,
					alarm_schedule_mon_1,
					alarm_schedule_mon_2,
					alarm_schedule_tue_0,
					alarm_schedule_tue_1,
					alarm_schedule_tue_2,
					alarm_schedule_wed_0,
					alarm_schedule_wed_1,
					alarm_schedule_wed_2,
					alarm_schedule_thu_0,
					alarm_schedule_thu_1,
					alarm_schedule_thu_2,
					alarm_schedule_fri_0,
					alarm_schedule_fri_1,
					alarm_schedule_fri_2,
					alarm_schedule_sat_0,
					alarm_schedule_sat_1,
					alarm_schedule_sat_2,
					alarm_input_armed,
					alarm_iolinkage,
					alarm_ioin_level,
					iSoundDetect,
					sounddetect_sensitivity
					);
		}
		else
			strUrl = null;
		
		if (strUrl != null)
		{
			if (!strUrl.contains("user="))
				strUrl += "&" + strAuthPostfix;
			
			// When a digest response for this URL and GET is already cached, null credentials go
			// to the loader. Otherwise the username and password are supplied.
			String strDigestCacheKey = DigestAuthUtils.getDigestCacheKeyMethod(strUrl, getUsername(), getPassword(), "GET");
			boolean bDigestWasCached = DigestAuthUtils.getDigestCache(strDigestCacheKey) != null;
			String strUsername = null;
			String strPassword = null;
			if (!bDigestWasCached)
			{
				strUsername = getUsername();
				strPassword = getPassword();
			}
			
			// The reply is not inspected, so true means only that the write request was issued.
			strConfig = WebCamUtils.loadWebCamTextManual(strUrl, strUsername, strPassword, 15000);
			return true;
		} else
			return false;
	}
	
	/**
	 * Maps each extra button to one or two requests, or delegates to setRelay or setCameraMd.
	 * Labels with no action return false.
	 */
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL label)
	{
		String strRet;
		String strUrl = null;
		String strUrl2 = null;
		boolean bIgnoreResult = false;
		
		switch (label)
		{
			case LIGHT_ON:
			case LIGHT_OFF:
			{
				String strCameraModel = getProvider().getCameraMakeModel();
				// Dericam M801W and Maginon send two requests. The first is set_misc led_mode (2
				// for on, 1 for off); the second is set_head led (1 or 0), whose reply is ignored
				// and still makes the result true.
				if (CAMERA_DERICAM_M801W.equals(strCameraModel)
						|| CAMERA_MAGINON_SUPRA_IPC1_10_100.equals(strCameraModel)
						)
				{
					strUrl = _strRealUrlRoot + String.format("/set_misc.cgi?led_mode=%1$d", label == ExtraButtons.EXTRA_LABEL.LIGHT_ON ? 2 : 1);
					strUrl += "&" + strAuthPostfix;
					strUrl2 = _strRealUrlRoot + String.format("/set_head.cgi?led=%1$d", label == ExtraButtons.EXTRA_LABEL.LIGHT_ON ? 1 : 0);
					strUrl2 += "&" + strAuthPostfix;
				}
				else if (CAMERA_INSTAR_IN3010.equals(getProvider().getCameraMakeModel())) {
					// INSTAR IN-3010 writes one of two fixed eight-character values to
					// set_extra_io.cgi instead of using the relay.
					strUrl = _strRealUrlRoot + "/set_extra_io.cgi?next_url=lamp.htm&value=" + (label == ExtraButtons.EXTRA_LABEL.LIGHT_ON ? "11110111" : "11111111");
					strUrl += "&" + strAuthPostfix;
				} else {
					// m_bInvertRelayByDefault flips the value here and again inside setRelay, so
					// it cancels out. LIGHT_OFF ends up sending command 94 and LIGHT_ON sends 95,
					// and INVERT_RELAY swaps the two.
					boolean b = label == ExtraButtons.EXTRA_LABEL.LIGHT_OFF;
					if (m_bInvertRelayByDefault)
						b = !b;
					if (isOptionSet(PerCameraBitOptions.INVERT_RELAY))
						b = !b;
					return setRelay(0, b);
				}
			}
				break;
			case AC_MODE:
				if (!updateCustomState())
					return false;
				// Cycles the cached mode 0 → 1 → 2 → 0. These are the same values the three direct
				// mode buttons send.
				m_iMode = (m_iMode + 1) % 3;
				strUrl = _strRealUrlRoot + "/camera_control.cgi?param=3&value=" + m_iMode;
				break;
			case INDOOR_50HZ_MODE:
				// Direct mode buttons set the cache without reading the camera. If
				// updateCustomState has not read yet, a later AC_MODE, brightness or contrast
				// press overwrites this value with the camera's.
				m_iMode = 0;
				strUrl = _strRealUrlRoot + "/camera_control.cgi?param=3&value=" + m_iMode;
				break;
			case INDOOR_60HZ_MODE:
				m_iMode = 1;
				strUrl = _strRealUrlRoot + "/camera_control.cgi?param=3&value=" + m_iMode;
				break;
			case OUTDOOR_MODE:
				m_iMode = 2;
				strUrl = _strRealUrlRoot + "/camera_control.cgi?param=3&value=" + m_iMode;
				break;
			case BRIGHTNESS_DECR:
				if (!updateCustomState())
					return false;
				// Steps down by 16 with a floor of 16: 96 becomes 80, and 20 becomes 16.
				m_iBrightness = Math.max(16, m_iBrightness - 16);
				strUrl = _strRealUrlRoot + "/camera_control.cgi?param=1&value=" + m_iBrightness;
				break;
			case BRIGHTNESS_INCR:
				if (!updateCustomState())
					return false;
				// Steps up by 16 with a cap of 240: 96 becomes 112, and 230 becomes 240.
				m_iBrightness = Math.min(240, m_iBrightness + 16);
				strUrl = _strRealUrlRoot + "/camera_control.cgi?param=1&value=" + m_iBrightness;
				break;
			case CONTRAST_DECR:
				if (!updateCustomState())
					return false;
				// On the wide scale 100 becomes 60 and 60 becomes 40. On the narrow scale 3
				// becomes 2 and 0 stays 0.
				if (_bContrast0to255)
					m_iContrast = Math.max(40, m_iContrast - 40);
				else
					m_iContrast = Math.max(0, m_iContrast - 1);
				strUrl = _strRealUrlRoot + "/camera_control.cgi?param=2&value=" + m_iContrast;
				break;
			case CONTRAST_INCR:
				if (!updateCustomState())
					return false;
				// On the wide scale 120 becomes 160 and 220 becomes 240. On the narrow scale 3
				// becomes 4 and 6 stays 6.
				if (_bContrast0to255)
					m_iContrast = Math.min(240, m_iContrast + 40);
				else
					m_iContrast = Math.min(6, m_iContrast + 1);
				strUrl = _strRealUrlRoot + "/camera_control.cgi?param=2&value=" + m_iContrast;
				break;
			case PAN_HORZ:
				// EasyN F-M1BF uses command 20 for horizontal patrol
				{
					String strCameraModel = getProvider().getCameraMakeModel();
					// Command 28 is the horizontal patrol for every model except the EasyN F-M1BF.
					int iCommand = 28;
					if (CAMERA_EASYN_FM1BF.equals(strCameraModel))
						iCommand = 20;
					strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=" + iCommand;
				}
				break;
			case PAN_VERT:
				strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=26";
				break;
			case STOP:
				// The same command 1 that panKeyUp sends to stop movement on most models.
				strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=1";
				break;
			case MOTION_OFF:
			case MOTION_ON:
			case SOUND_DETECT_OFF:
			case SOUND_DETECT_ON:
				// Motion labels pass 1 or 0 with -1 for sound, and sound labels do the reverse, so
				// setCameraMd touches one flag only.
				return setCameraMd(label == ExtraButtons.EXTRA_LABEL.MOTION_ON ? 1 : label == ExtraButtons.EXTRA_LABEL.MOTION_OFF ? 0 : -1,
						label == ExtraButtons.EXTRA_LABEL.SOUND_DETECT_ON ? 1 : label == ExtraButtons.EXTRA_LABEL.SOUND_DETECT_OFF ? 0 : -1
						);
			case REBOOT:
				// Reboot carries the credentials inline. It counts as success even without a
				// reply, since a camera that is restarting may not answer.
				strUrl = _strRealUrlRoot + String.format("/reboot.cgi?user=%1$s&pwd=%2$s&next_url=", getUsernameUrlEncoded(), getPasswordUrlEncoded());
				bIgnoreResult = true;
				break;
			default:
				break;
		}

		boolean bRet = false;
		if (strUrl != null)
		{
			// URLs that already carry "user=" are left as they are, and all others get the auth
			// postfix.
			if (!strUrl.contains("user="))
				strUrl += "&" + strAuthPostfix;
			strRet = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bRet = strRet != null || bIgnoreResult;
		}
		if (strUrl2 != null)
		{
			WebCamUtils.loadWebCamTextManual(strUrl2, getUsername(), getPassword(), 15000);
			bRet = true;
		}
		
		return bRet;
	}

	/**
	 * Returns true because getBitmap takes separate paths: snapshots in the background, the
	 * persistent stream in the foreground.
	 */
	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent()
	{
		return true;
	}
	
}
