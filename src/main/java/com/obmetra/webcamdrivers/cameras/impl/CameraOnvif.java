/*
 * Drives an ONVIF camera over SOAP. Each request is an envelope posted under the camera's root
 * URL, optionally with a WS-Security password digest, and each reply is scanned as text for tag
 * fragments rather than parsed as XML. Discovery runs lazily and is cached on the instance in a
 * fixed order: device information, then capabilities (service paths, PTZ ranges, relays, audio
 * outputs), then media profiles. Stream, snapshot, PTZ, preset, relay and focus calls depend on
 * those caches being filled first. getBitmap chooses between RTSP video from the base class and
 * JPEG snapshots, and records the choice in integer state fields where -1 means not yet decided.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.common.Tuple;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Extends the RTSP camera base, so video frames come from its RTSP path. createAudio passes this
 * instance to AudioFfmpeg as its playback URL callback when snapshots are used instead of video.
 */
public class CameraOnvif extends CameraStubRtsp implements AudioFfmpeg.PlaybackUrlCallback {
	static final String TAG = "CameraOnvif";

	public static final String CAMERA_ONVIF_CAMERA = " ONVIF Camera";
	public static final String CAMERA_ONVIF_CAMERA2 = "ONVIF Camera";
	
	/**
	 * Stored in _strSnapshotUrl to mean a lookup ran and found nothing, unlike null, which means
	 * no lookup yet; getSnapshotUrl turns it back into null for callers.
	 */
	static final String SENTINAL_NONE = "NONE";
	
	/**
	 * Device-management service path appended to m_strUrlRoot for device, capability, relay, node
	 * and configuration requests, and the media path used when the capabilities name none.
	 */
	static final String URL_PATH_ONVIF = "/onvif/device_service";

	/**
	 * Envelope with a WS-Security UsernameToken header; its arguments in order are username,
	 * Base64 password digest, Base64 nonce, creation time and the SOAP body.
	 */
	static final String SOAP_ENVELOPE = "<v:Envelope xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:d=\"http://www.w3.org/2001/XMLSchema\" xmlns:c=\"http://www.w3.org/2003/05/soap-encoding\" xmlns:v=\"http://www.w3.org/2003/05/soap-envelope\"><v:Header><Security xmlns=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\"><UsernameToken xmlns=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\"><Username>%1$s</Username><Password Type=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest\">%2$s</Password><Nonce>%3$s</Nonce><Created xmlns=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\">%4$s</Created></UsernameToken></Security></v:Header><v:Body>%5$s</v:Body></v:Envelope>";
	/**
	 * Used when no username is set; its only argument is the body.
	 */
	static final String SOAP_ENVELOPE_NO_USERPASS = "<v:Envelope xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:d=\"http://www.w3.org/2001/XMLSchema\" xmlns:c=\"http://www.w3.org/2003/05/soap-encoding\" xmlns:v=\"http://www.w3.org/2003/05/soap-envelope\"><v:Header></v:Header><v:Body>%1$s</v:Body></v:Envelope>";

	/**
	 * Shared formatter; SimpleDateFormat is not thread-safe, and only the synchronized
	 * getXsdDateTime uses it. Pattern Z writes offsets without a colon, such as +0530.
	 */
	static SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);

	/**
	 * Formats a time as an xsd:dateTime for the Created element: the offset +0530 becomes +05:30
	 * by inserting a colon two characters from the end.
	 */
	public static synchronized String getXsdDateTime(Date date) {
		String retval = simpleDateFormat.format(date);
		
		// add the colon to timezone offset
		StringBuilder sb = new StringBuilder(retval).insert(retval.length()-2,':');
		return sb.toString();
	}

	static List<Header> g_postHeaders;
	/**
	 * Builds, once, the single header list reused by every SOAP post: only the SOAP 1.2 content
	 * type with UTF-8. There is no locking, so concurrent first calls may each build a list, but
	 * the content is the same.
	 */
	static List<Header> getPostHeaders() {
		if (g_postHeaders!=null) return g_postHeaders;
		List<Header> headers = new ArrayList<Header>();
		headers.add(new Header("Content-Type", "application/soap+xml;charset=utf-8"));
		g_postHeaders = headers;
		return g_postHeaders;
	}
	
	static final String BODY_GET_DEVICE_INFO = "<GetDeviceInformation xmlns=\"http://www.onvif.org/ver10/device/wsdl\"/>";
	/**
	 * -1 until getDeviceInformation gets a definite answer, then 0 (not ONVIF) or 1 (ONVIF);
	 * getProfiles and getDeviceCapConfig do nothing unless it is 1.
	 */
	int _bIsOnvif = -1;
	String _strMake;
	String _strModel;
	/**
	 * True when PTZ requests must use the ver20 namespace: set when the device information
	 * mentions the ver20 PTZ namespace or when the capability major version is above 1. It picks
	 * the ver20 bodies or rewrites /ver10/ to /ver20/.
	 */
	boolean _bPtzVer20;
	

	
	/**
	 * Describes this driver to the camera list: custom port protocol, not a DVR, and one extra
	 * port override named RTSP, whose value getRtspUrl reads to bypass the HTTP tunnel.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel, CAPABILITIES);
		}

		public CameraProvider(String strMake, String strModel, int iCapabilities) {
			super(strMake, strModel, iCapabilities);
		}

		@Override
		public CameraProviderInterface.PROTOCOL getProtocol() {
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}

		@Override
		public boolean isDvr() {
			return false;
		}
		
		@Override
		public String getPortLabel() {
			return "Http/Onvif Port";
		}
		
		@Override
		public int getPortOverrideCount() {
			return 1;
		}
		
		@Override
		public String getPortOverrideName(int i) {
			return "RTSP";
		}

		@Override
		public String getComment() {
			return "Enter stream number in Ch.# field (use 99 to force jpeg feed). Camera's onvif imlementation may not support talk-to-camera.";
		}
		
	}

    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
        return new CameraProviderInterface.CompatibleMakeModel[]{
            new CameraProviderInterface.CompatibleMakeModel("Sricam", "Sricam SP006/8/9/12/15/17", CAMERA_ONVIF_CAMERA),
            new CameraProviderInterface.CompatibleMakeModel("Escam", "Escam QF500/502/QF510", CAMERA_ONVIF_CAMERA),
            new CameraProviderInterface.CompatibleMakeModel("Xiaomi", "Xiaomi Xiaoyi Camera", CAMERA_ONVIF_CAMERA),
            new CameraProviderInterface.CompatibleMakeModel("Sunba", "Sunba 805-DG20X", CAMERA_ONVIF_CAMERA),
            new CameraProviderInterface.CompatibleMakeModel("BlitzWolf", "BlitzWolf BW-SIC1", CAMERA_ONVIF_CAMERA),
            new CameraProviderInterface.CompatibleMakeModel("Secuplug+", "Secuplug+ 601-D20XB", CAMERA_ONVIF_CAMERA),
            new CameraProviderInterface.CompatibleMakeModel("Android", "V380 Pro", CAMERA_ONVIF_CAMERA),
            new CameraProviderInterface.CompatibleMakeModel("Reolink", "Reolink E1 Pro", CAMERA_ONVIF_CAMERA),
            new CameraProviderInterface.CompatibleMakeModel("Wansview", "Wansview W6", CAMERA_ONVIF_CAMERA),

        };
    }

	/**
	 * Starts with a 400 KB image buffer; getRtspUrl replaces it once a profile's width is known.
	 */
	public CameraOnvif(	CameraProviderInterface camProvider,
						String strUrlRoot,
						String strUsername,
						String strPassword) {
		super(camProvider, strUrlRoot, strUsername, strPassword);
		_iImageBufferKiloBytes=400;
	}
	
	
	
	/**
	 * Builds the envelope for a body. With an empty username no security header is sent. Otherwise
	 * the digest is Base64(SHA-1(nonce bytes + Created text + password)), as in the WS-Security
	 * username token profile. Returns null only if the runtime has no SHA algorithm.
	 */
	public static String getSoapEnvelope(String username, String password, String body) {
		if (StringUtils.isEmpty(username)) {
			return String.format(SOAP_ENVELOPE_NO_USERPASS, body);
		}
		// 16-byte nonce: the first eight bytes hold the millisecond clock, least significant byte
		// first, and the last eight stay zero. All 16 bytes are Base64-encoded for the header and
		// fed raw into the digest.
		byte[] nonceBytes = new byte[16];
		long l = System.currentTimeMillis();
		nonceBytes[0] = (byte)((l>> 0) & 0xff);
		nonceBytes[1] = (byte)((l>> 8) & 0xff);
		nonceBytes[2] = (byte)((l>> 16) & 0xff);
		nonceBytes[3] = (byte)((l>> 24) & 0xff);
		nonceBytes[4] = (byte)((l>> 32) & 0xff);
		nonceBytes[5] = (byte)((l>> 40) & 0xff);
		nonceBytes[6] = (byte)((l>> 48) & 0xff);
		nonceBytes[7] = (byte)((l>> 56) & 0xff);
		String nonce = EncodingUtils.base64Encode(nonceBytes);
		// The same Created text goes into both the digest and the header, because the camera
		// recomputes the digest from what it receives.
		String xsdDateTime = getXsdDateTime(new Date());
		
		byte[] nonceB = nonceBytes;
		// getBytes uses the platform default charset for the date and the password.
		byte[] dateB = xsdDateTime.getBytes();
		byte[] passwordB = password.getBytes();
		
		byte[] combined = new byte[nonceB.length + dateB.length + passwordB.length];

		System.arraycopy(nonceB, 0, combined, 0, nonceB.length);
		System.arraycopy(dateB, 0, combined, nonceB.length, dateB.length);
		System.arraycopy(passwordB, 0, combined, nonceB.length + dateB.length, passwordB.length);
		String passBase64;
		try {
			// "SHA" is the JCA name for SHA-1.
			MessageDigest md = MessageDigest.getInstance("SHA");
			md.update(combined);
			byte[] passDigest = md.digest();
			passBase64 = EncodingUtils.base64Encode(passDigest);
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
		
		return String.format(SOAP_ENVELOPE, username, passBase64, nonce, xsdDateTime, body);
	}
	
	/**
	 * Probes the device service with GetDeviceInformation once and caches the verdict. A
	 * NotAuthorized reply returns false without caching, so the next call asks again, and it
	 * records 401 as the last response status so callers can report a login failure.
	 */
	boolean getDeviceInformation() {
		if (_bIsOnvif<0) {
			String strUrl = m_strUrlRoot + URL_PATH_ONVIF;
			
			String strPayload = getSoapEnvelope(getUsername(), getPassword(), BODY_GET_DEVICE_INFO);
			
			String xml = WebCamUtils.postWebCamTextManual(strUrl, null, null, getPostHeaders(), 15000, strPayload);
			if (xml==null && WebCamUtils.getLastUrlResponse().getStatusCode()==500) {
				// HTTP 500 means it's not ONVIF
				_bIsOnvif=0;
			} else if (xml!=null && xml.startsWith("<?xml")) {
				if (xml.contains("NotAuthorized") || xml.contains("not be authenticated")) {
					WebCamUtils.getLastUrlResponse().set(null, -1, 401, null);
					return false;
				}
				
				_bIsOnvif=1;
				// Each value is the text after the first tag tail up to the next '<', so a
				// namespace prefix on the tag does not matter.
				_strMake = StringUtils.getValueBetween(xml, "Manufacturer>", "<");
				_strModel = StringUtils.getValueBetween(xml, "Model>", "<"); 
				_bPtzVer20 = xml.contains("/ver20/ptz/wsdl");
				
			} else {
				// Covers a null reply with any status other than 500, and any reply that is not
				// XML text.
				_bIsOnvif=0;
			}
				
		}

		return _bIsOnvif ==1;
	}
	

	/**
	 * Cache for the URL built by getRtspUrl; getBitmap clears it to force a rebuild for plain
	 * RTSP.
	 */
	String _strStreamUrl;
	/**
	 * _strSnapshotUrl is the camera's snapshot path placed under m_strUrlRoot; _strSnapshotUrlOrig
	 * keeps the camera's own URL with only the host swapped; _iSnapshotPortOrig is that URL's
	 * port, which getRtspUrl compares with the stream port.
	 */
	String _strSnapshotUrl;
	String _strSnapshotUrlOrig;
	int _iSnapshotPortOrig = -1;

	/**
	 * Snapshot URL freshness: 0 used by a load, 1 just fetched, 2 fetch again on the next
	 * getSnapshotUrl call.
	 */
	int _iSnapshotRefreshed = 0;
	/**
	 * Which snapshot URL works: -1 untried, 0 the re-rooted URL, 1 the camera's original URL, 2
	 * the re-rooted URL answered 404 and is refreshed before loads.
	 */
	int _iSnapshotReceived = -1;
	
	
	
	static final String BODY_GET_CAPABILITIES = "<GetCapabilities xmlns=\"http://www.onvif.org/ver10/device/wsdl\"><Category>All</Category></GetCapabilities>";

	static final String BODY_GET_PROFILES = "<GetProfiles xmlns=\"http://www.onvif.org/ver10/media/wsdl\"/>";
	static final String BODY_GET_SNAPSHOT_URI = "<GetSnapshotUri xmlns=\"http://www.onvif.org/ver10/media/wsdl\"><ProfileToken>%1$s</ProfileToken></GetSnapshotUri>";
	static final String BODY_GET_STREAM_URI = "<GetStreamUri xmlns=\"http://www.onvif.org/ver10/media/wsdl\"><StreamSetup><Stream xmlns=\"http://www.onvif.org/ver10/schema\">%1$s</Stream><Transport xmlns=\"http://www.onvif.org/ver10/schema\"><Protocol>%2$s</Protocol></Transport></StreamSetup><ProfileToken>%3$s</ProfileToken></GetStreamUri>";
	static final String BODY_GET_RELAY_OUTPUTS = "<GetRelayOutputs xmlns=\"http://www.onvif.org/ver10/device/wsdl\"/>";
	static final String BODY_SET_RELAY_OUTPUT = "<SetRelayOutputState xmlns=\"http://www.onvif.org/ver10/device/wsdl\"><RelayOutputToken>%1$s</RelayOutputToken><LogicalState>%2$s</LogicalState></SetRelayOutputState>";
	
	static final int CAPABILITIES = 119583;
	
	static final String BODY_GET_CONFIGURATIONS = "<GetConfigurations xmlns=\"http://www.onvif.org/ver10/ptz/wsdl\"/>";
	static final String BODY_GET_NODES = "<GetNodes xmlns=\"http://www.onvif.org/ver20/ptz/wsdl\"/>";
	/**
	 * Results of GetCapabilities. _strMediaUrl is a path, while _strPtzUrl and _strImagingUrl are
	 * full URLs. A relay count of -1 means none was reported. _ptzConfig is the device-level PTZ
	 * configuration.
	 */
	static class DeviceCapConfig {
		String _strMediaUrl;
		String _strPtzUrl;
		String _strImagingUrl;
		int _iRelayOutputs = -1;
		String _strRelayOutputToken;
		PtzConfig _ptzConfig;
	}
	/**
	 * PTZ token, supported move types, default speeds and coordinate ranges; ranges default to
	 * -1..1 when the reply has none.
	 */
	static class PtzConfig {
		float _fDefaultPanSpeed;
		float _fDefaultTiltSpeed;
		float _fDefaultZoomSpeed;
		float _fRangePanMin;
		float _fRangePanMax;
		float _fRangeTiltMin;
		float _fRangeTiltMax;
		float _fRangeZoomMin;
		float _fRangeZoomMax;
		String _strPtzConfigToken;
		boolean _bHasRelativePanTilt;
		boolean _bHasContinuousPanTilt;
		boolean _bHasRelativeZoom;
		boolean _bHasContinuousZoom;
	}
	
	/**
	 * Focus capabilities from GetMoveOptions: video source token, which move types exist and their
	 * ranges, defaulting to 0..1.
	 */
	static class ImagingConfig {
		String _strToken;
		boolean _bHasRelativeFocus;
		boolean _bHasContinuousFocus;
		float _fContinuousFocusMin;
		float _fContinuousFocusMax;
		float _fRelativeFocusMin;
		float _fRelativeFocusMax;
	}
	
	/**
	 * One media profile: its token, optional PTZ configuration, video source token, encoding name
	 * and resolution (-1 when missing).
	 */
	static class Profile {
		String _strToken;
		PtzConfig _ptzConfig;
		String _strVideoSourceToken;
		String _strVideoEncoding;
		int _iWidth, _iHeight;
	}
	
	DeviceCapConfig _deviceCapConfig;
	/**
	 * Speeds and ranges from GetNodes, fetched once; parsePtzConfiguration copies them into
	 * configurations that lack PanTiltLimits.
	 */
	PtzConfig _getNodesRangeAndSpeeds;
	ArrayList<Profile> _arrProfiles;
	/**
	 * Cached profile choice for video; it stays -1 until getProfileIndex runs with JPEG
	 * disallowed.
	 */
	int _iSelectedProfileIndex = -1;
	/**
	 * Video mode chosen by getBitmap: -1 undecided, 0 snapshots only, 1 RTSP video.
	 */
	int _iUseRtspVideo = -1;
	/**
	 * -1 untried, 1 skip the RTP-over-HTTP stream request and use plain RTSP; set by an RTSP port
	 * override or by a failed tunnel attempt.
	 */
	int _iSkipRtspOverHttp = -1;

	
	/**
	 * Fills config from the first PTZConfiguration (or PTZConfigurations) element and returns
	 * whether a token was found. Move types are known from the presence of their default space
	 * names. Speeds come from the DefaultPTZSpeed attributes, and ranges from PanTiltLimits and
	 * ZoomLimits.
	 */
	static boolean parsePtzConfiguration(PtzConfig config, String xml, PtzConfig getNodesRangeAndSpeeds) {
		if (xml==null) return false;
		// The start marker includes the space before attributes, so the slice begins inside the
		// opening tag and contains the token attribute.
		String ptzConfig =  StringUtils.getValueBetween(xml, "PTZConfiguration ", "PTZConfiguration>");
		if (ptzConfig==null) {
			ptzConfig =  StringUtils.getValueBetween(xml, "PTZConfigurations ", "PTZConfigurations>");
		}
		config._strPtzConfigToken = StringUtils.getValueBetween(ptzConfig, "token=\"", "\"");
		config._bHasRelativePanTilt = StringUtils.contains(ptzConfig, "DefaultRelativePanTiltTranslationSpace");
		config._bHasContinuousPanTilt = StringUtils.contains(ptzConfig, "DefaultContinuousPanTiltVelocitySpace");
		config._bHasRelativeZoom = StringUtils.contains(ptzConfig, "DefaultRelativeZoomTranslationSpace");
		config._bHasContinuousZoom = StringUtils.contains(ptzConfig, "DefaultContinuousZoomVelocitySpace");

		// Start and end markers are the same tag tail, so the slice runs from the opening tag to
		// the prefix of its closing tag.
		String tmp = StringUtils.getValueBetween(ptzConfig, "DefaultPTZSpeed>", "DefaultPTZSpeed>");
		String tmp2 = StringUtils.getValueBetween(tmp, "PanTilt ", ">");
		config._fDefaultPanSpeed = StringUtils.tofloat(StringUtils.getValueBetween(tmp2, "x=\"", "\""));
		config._fDefaultTiltSpeed = StringUtils.tofloat(StringUtils.getValueBetween(tmp2, "y=\"", "\""));
		tmp2 = StringUtils.getValueBetween(tmp, "Zoom ", ">");
		config._fDefaultZoomSpeed = StringUtils.tofloat(StringUtils.getValueBetween(tmp2, "x=\"", "\""));
		
		
		tmp = StringUtils.getValueBetween(ptzConfig, "PanTiltLimits>", "PanTiltLimits>");
		String pantiltlimits = tmp;
		tmp = StringUtils.getValueBetween(pantiltlimits, "XRange>", "XRange>");
		config._fRangePanMin = StringUtils.tofloat(StringUtils.getValueBetween(tmp, "Min>", "<"), -1.0f);
		config._fRangePanMax = StringUtils.tofloat(StringUtils.getValueBetween(tmp, "Max>", "<"), 1.0f);
		tmp = StringUtils.getValueBetween(pantiltlimits, "YRange>", "YRange>");
		config._fRangeTiltMin = StringUtils.tofloat(StringUtils.getValueBetween(tmp, "Min>", "<"), -1.0f);
		config._fRangeTiltMax = StringUtils.tofloat(StringUtils.getValueBetween(tmp, "Max>", "<"), 1.0f);
		
		String zoomlimits = StringUtils.getValueBetween(ptzConfig, "ZoomLimits>", "ZoomLimits>");
		tmp = StringUtils.getValueBetween(zoomlimits, "XRange>", "XRange>");
		config._fRangeZoomMin = StringUtils.tofloat(StringUtils.getValueBetween(tmp, "Min>", "<"), -1.0f);
		config._fRangeZoomMax = StringUtils.tofloat(StringUtils.getValueBetween(tmp, "Max>", "<"), 1.0f);

		
		// Without PanTiltLimits the ranges above are only defaults, so all nine speed and range
		// values are replaced by the GetNodes ones; the token and move-type flags stay as parsed.
		if (!StringUtils.contains(ptzConfig, "PanTiltLimits>") && getNodesRangeAndSpeeds!=null) {
			config._fDefaultPanSpeed = getNodesRangeAndSpeeds._fDefaultPanSpeed;
			config._fDefaultTiltSpeed = getNodesRangeAndSpeeds._fDefaultTiltSpeed;
			config._fDefaultZoomSpeed = getNodesRangeAndSpeeds._fDefaultZoomSpeed;
			config._fRangePanMin = getNodesRangeAndSpeeds._fRangePanMin;
			config._fRangePanMax = getNodesRangeAndSpeeds._fRangePanMax;
			config._fRangeTiltMin = getNodesRangeAndSpeeds._fRangeTiltMin;
			config._fRangeTiltMax = getNodesRangeAndSpeeds._fRangeTiltMax;
			config._fRangeZoomMin = getNodesRangeAndSpeeds._fRangeZoomMin;
			config._fRangeZoomMax = getNodesRangeAndSpeeds._fRangeZoomMax;
		}
		// Caps an overly fast default. If pan speed exceeds a sixth of the pan span, pan and tilt
		// speeds both become 0.2. For span -1..1 the cap is 2/6 ≈ 0.33, so a default of 0.5
		// becomes 0.2 and 0.3 is kept.
		if (config._fDefaultPanSpeed > (config._fRangePanMax-config._fRangePanMin)/6) {
			config._fDefaultPanSpeed=0.2f;
			config._fDefaultTiltSpeed=0.2f;
		}
		
		return config._strPtzConfigToken != null;
	}

	
	/**
	 * Fills config from the first PTZNode(s) element of a GetNodes reply. Default speeds are a
	 * fifth of each speed space; a missing X range counts as 0..1, which gives 0.2. Ranges come
	 * from the continuous velocity spaces, defaulting to -1..1, and the move-type flags are always
	 * cleared.
	 */
	static boolean parsePtzNodes(PtzConfig config, String xml) {
		if (xml==null) return false;
		String ptzNodes =  StringUtils.getValueBetween(xml, "PTZNode ", "PTZNode>");
		if (ptzNodes==null) {
			ptzNodes =  StringUtils.getValueBetween(xml, "PTZNodes ", "PTZNodes>");
		}
		config._strPtzConfigToken = StringUtils.getValueBetween(ptzNodes, "token=\"", "\"");
		config._bHasRelativePanTilt = false;
		config._bHasContinuousPanTilt = false;
		config._bHasRelativeZoom = false;
		config._bHasContinuousZoom = false;
		
		String tmp = StringUtils.getValueBetween(ptzNodes, "PanTiltSpeedSpace>", "PanTiltSpeedSpace>");
		String tmp2 = StringUtils.getValueBetween(tmp, "XRange>", "XRange>");
		float fDefaultPanSpeedMin = StringUtils.tofloat(StringUtils.getValueBetween(tmp2, "Min>", "<"), 0.0f);
		float fDefaultPanSpeedMax = StringUtils.tofloat(StringUtils.getValueBetween(tmp2, "Max>", "<"), 1.0f);
		config._fDefaultPanSpeed = (fDefaultPanSpeedMax-fDefaultPanSpeedMin)/5.0f;
		tmp2 = StringUtils.getValueBetween(tmp, "YRange>", "YRange>");
		// Without a YRange the pan bounds just read are kept, so tilt speed equals pan speed.
		if (tmp2!=null) {
			fDefaultPanSpeedMin = StringUtils.tofloat(StringUtils.getValueBetween(tmp2, "Min>", "<"), 0.0f);
			fDefaultPanSpeedMax = StringUtils.tofloat(StringUtils.getValueBetween(tmp2, "Max>", "<"), 1.0f);
		}
		config._fDefaultTiltSpeed = (fDefaultPanSpeedMax-fDefaultPanSpeedMin)/5.0f;

		tmp = StringUtils.getValueBetween(ptzNodes, "ZoomSpeedSpace>", "ZoomSpeedSpace>");
		tmp2 = StringUtils.getValueBetween(tmp, "XRange>", "XRange>");
		float fDefaultZoomSpeedMin = StringUtils.tofloat(StringUtils.getValueBetween(tmp2, "Min>", "<"), 0.0f);
		float fDefaultZoomSpeedMax = StringUtils.tofloat(StringUtils.getValueBetween(tmp2, "Max>", "<"), 1.0f);
		config._fDefaultZoomSpeed = (fDefaultZoomSpeedMax-fDefaultZoomSpeedMin)/5.0f;
		
		String pantiltlimits = StringUtils.getValueBetween(ptzNodes, "ContinuousPanTiltVelocitySpace>", "ContinuousPanTiltVelocitySpace>");
		tmp = StringUtils.getValueBetween(pantiltlimits, "XRange>", "XRange>");
		config._fRangePanMin = StringUtils.tofloat(StringUtils.getValueBetween(tmp, "Min>", "<"), -1.0f);
		config._fRangePanMax = StringUtils.tofloat(StringUtils.getValueBetween(tmp, "Max>", "<"), 1.0f);
		tmp = StringUtils.getValueBetween(pantiltlimits, "YRange>", "YRange>");
		config._fRangeTiltMin = StringUtils.tofloat(StringUtils.getValueBetween(tmp, "Min>", "<"), -1.0f);
		config._fRangeTiltMax = StringUtils.tofloat(StringUtils.getValueBetween(tmp, "Max>", "<"), 1.0f);
		
		String zoomlimits = StringUtils.getValueBetween(ptzNodes, "ContinuousZoomVelocitySpace>", "ContinuousZoomVelocitySpace>");
		tmp = StringUtils.getValueBetween(zoomlimits, "XRange>", "XRange>");
		config._fRangeZoomMin = StringUtils.tofloat(StringUtils.getValueBetween(tmp, "Min>", "<"), -1.0f);
		config._fRangeZoomMax = StringUtils.tofloat(StringUtils.getValueBetween(tmp, "Max>", "<"), 1.0f);

		
		// Floors a slow default: a speed space of 0..0.5 gives 0.1, which is raised to 0.2 for
		// both pan and tilt.
		if (config._fDefaultPanSpeed < 0.2f) {
			config._fDefaultPanSpeed=0.2f;
			config._fDefaultTiltSpeed=0.2f;
		}
		
		return config._strPtzConfigToken != null;
	}
	
	/**
	 * Fetches media profiles once, after the capabilities supply the media path. A reply that is
	 * not XML leaves the list null, so a later call retries. An XML reply with no profiles caches
	 * an empty list, and if it says not authorized it also records status 401.
	 */
	boolean getProfiles() {
		if (_bIsOnvif==1 && _arrProfiles==null) {
			if (!getDeviceCapConfig() || _deviceCapConfig._strMediaUrl==null) return false;
			
			String strUrl = m_strUrlRoot + _deviceCapConfig._strMediaUrl;
			String strPayload = getSoapEnvelope(getUsername(), getPassword(), BODY_GET_PROFILES);
			
			String xml = WebCamUtils.postWebCamTextManual(strUrl, null, null, getPostHeaders(), 15000, strPayload);
			if (xml != null && xml.startsWith("<?xml")) {
				// Some replies break the line right after the tag name; turning newlines into
				// spaces lets the "Profiles " marker, which expects a space before attributes,
				// match.
				if (xml.indexOf("Profiles\n")>0) {
					xml = xml.replaceAll("\n", " ");
				}
				_arrProfiles = new ArrayList<Profile>();
				int iStart=0;
				for (;;) {
					// Each profile is the text from its opening tag to the next closing-tag tail.
					// It yields the token, video source, encoding and size, plus the PTZ
					// configuration when one is present.
					iStart = StringUtils.indexOf(xml, "Profiles ", iStart, true);
					if (iStart<0) break;
					int iEnd = xml.indexOf("Profiles>", iStart);
					if (iEnd<0) break;
					String curXml = xml.substring(iStart, iEnd);
					Profile profile = new Profile();
					profile._strToken = StringUtils.getValueBetween(curXml, "token=\"", "\"");
					String videoSource = StringUtils.getValueBetween(curXml, "VideoSourceConfiguration ", "VideoSourceConfiguration>");
					profile._strVideoSourceToken = StringUtils.getValueBetween(videoSource, "SourceToken>", "<");
					String videoEncoder = StringUtils.getValueBetween(curXml, "VideoEncoderConfiguration ", "VideoEncoderConfiguration>");
					profile._strVideoEncoding = StringUtils.getValueBetween(videoEncoder, "Encoding>", "<");
					profile._iWidth = StringUtils.toint(StringUtils.getValueBetween(videoEncoder, "Width>", "<"), -1);
					profile._iHeight = StringUtils.toint(StringUtils.getValueBetween(videoEncoder, "Height>", "<"), -1);
					// Parsed with _getNodesRangeAndSpeeds, which exists only if the
					// getDeviceCapConfig call above found a PTZ service and GetNodes answered.
					if (StringUtils.contains(curXml, "PTZConfiguration")) {
						profile._ptzConfig = new PtzConfig();
						parsePtzConfiguration(profile._ptzConfig, curXml, _getNodesRangeAndSpeeds);
					}
					_arrProfiles.add(profile);
				}
				if (_arrProfiles.size()==0 && StringUtils.contains(xml.toLowerCase(), "not authorized")) {
					WebCamUtils.getLastUrlResponse().set(null, -1, 401, null);
				}
			}
		}
		
		return _arrProfiles != null && _arrProfiles.size()>0;
	}
	
	/**
	 * Returns the profile index for a view of the given size. A cached choice wins. Size matching
	 * runs only when both sizes are positive and no channel is set. Otherwise the 1-based channel
	 * in m_strCamInstance picks the profile, and an empty or unparsable channel means the first. A
	 * channel beyond the list gives -1: 99 with three profiles gives 98, out of range.
	 */
	int getProfileIndex(int activityWidth, int activityHeight, boolean bAllowJpeg) {
		int profileIndex = _iSelectedProfileIndex;
		if (profileIndex<0 && _arrProfiles != null) {
			if (activityWidth>0 && activityHeight>0 && StringUtils.isEmpty(m_strCamInstance) && _arrProfiles.size()>0) {
				int iBestIndex = 0;
				int iBestWidth = _arrProfiles.get(0)._iWidth;
				int iBestHeight = _arrProfiles.get(0)._iHeight;
				// Size matching starts from profile 0 and happens only if that profile has a known
				// size and an allowed encoding; otherwise the channel fallback below decides.
				if (iBestWidth>0 && iBestHeight>0 && (bAllowJpeg || !"JPEG".equalsIgnoreCase(_arrProfiles.get(0)._strVideoEncoding))) {
					// pick the profile closest to the activity size, but at least half of it
					int iMinWidth = (int)(activityWidth - activityWidth*0.5);
					int iMinHeight = (int)(activityHeight - 0.5*activityHeight);
					// A later profile replaces the best only if it is at least half the view size
					// and strictly closer in both width and height. For view 1280x720 and profiles
					// 1920x1080, 1280x720, 640x360, the minimum is 640x360. Profile 1 is off by 0
					// in each and wins; profile 2 is off by 640, which is not closer.
					for (int i=1; i<_arrProfiles.size(); i++) {
						Profile profile = _arrProfiles.get(i);
						if (profile._iWidth>0 && profile._iHeight>0
								&& profile._iWidth>=iMinWidth && profile._iHeight>=iMinHeight
								&& Math.abs(profile._iWidth-activityWidth) < Math.abs(iBestWidth-activityWidth)
								&& Math.abs(profile._iHeight-activityHeight) < Math.abs(iBestHeight-activityHeight)
								&& (bAllowJpeg || !"JPEG".equalsIgnoreCase(profile._strVideoEncoding))) {
							iBestWidth = profile._iWidth;
							iBestHeight = profile._iHeight;
							iBestIndex = i;
						}
					}
					profileIndex = iBestIndex;
				}
			}
			if (profileIndex<0) {
				profileIndex = StringUtils.toint(m_strCamInstance, 1)-1;
				if (profileIndex>=_arrProfiles.size()) profileIndex=-1;
			}
			// Only a video-only lookup is cached, so snapshot lookups, which may land on a JPEG
			// profile, never fix the video profile.
			if (!bAllowJpeg) {
				_iSelectedProfileIndex = profileIndex;
			}
		}
		return profileIndex;
	}
	

	/**
	 * Runs GetCapabilities once and fills _deviceCapConfig. It also sends GetRelayOutputs,
	 * GetNodes and GetConfigurations when relays or PTZ are listed. The object is created before
	 * the request, so a failed or non-XML reply still caches an empty config and this returns
	 * true; callers then find null service fields.
	 */
	boolean getDeviceCapConfig() {
		if (_bIsOnvif==1 && _deviceCapConfig==null) {
			_deviceCapConfig = new DeviceCapConfig();
			
			String strUrl = m_strUrlRoot + URL_PATH_ONVIF;
			String strPayload = getSoapEnvelope(getUsername(), getPassword(), BODY_GET_CAPABILITIES);
			
			String xml;
			xml = WebCamUtils.postWebCamTextManual(strUrl, null, null, getPostHeaders(), 15000, strPayload);
			
			if (xml != null && xml.startsWith("<?xml")) {
				// Major number of the first SupportedVersions under Device/System; above 1
				// switches PTZ requests to ver20.
				String majorVersion = 
					StringUtils.getValueBetween(
							StringUtils.getValueBetween(
									StringUtils.getValueBetween(
											StringUtils.getValueBetween(xml, "Device>", "Device>"), 
											"System>", "System>"), 
									"SupportedVersions>", "SupportedVersions>"), 
							"Major>", "<");
				int iMajorVersion = StringUtils.toint(majorVersion);
				if (iMajorVersion>1) {
					_bPtzVer20 = true;
				}
				
				
				// The end marker is the closing tag's tail, so the slice ends with that tag's
				// prefix, and cutting at the last '<' leaves the address. Only the path and beyond
				// is kept, so media requests go to m_strUrlRoot's host and port.
				String mediaUrl = StringUtils.getValueBetween(StringUtils.getValueBetween(xml, "Media>", "Media>"), "XAddr>", "XAddr>");
				if (mediaUrl != null)
					mediaUrl = WebCamUtils.getUrlPathAndBeyond(mediaUrl.substring(0,mediaUrl.lastIndexOf('<')));
				
				if (mediaUrl==null) mediaUrl = URL_PATH_ONVIF;
				
				_deviceCapConfig._strMediaUrl = mediaUrl;
				
				
				// Relay count from the IO section, -1 when absent. Any count, even 0, triggers
				// GetRelayOutputs, and the first token found there is the one setRelay drives.
				String ioUrl = StringUtils.getValueBetween(xml, "IO>", "IO>");
				_deviceCapConfig._iRelayOutputs = StringUtils.toint(StringUtils.getValueBetween(ioUrl, "RelayOutputs>", "<"), -1);
				
				if (_deviceCapConfig._iRelayOutputs>=0) {
					strPayload = getSoapEnvelope(getUsername(), getPassword(), BODY_GET_RELAY_OUTPUTS);
					String xmlRelay = WebCamUtils.postWebCamTextManual(strUrl, null, null, getPostHeaders(), 15000, strPayload);
					if (xmlRelay != null && xmlRelay.startsWith("<?xml")) {
						String tmp;
						tmp = StringUtils.getValueBetween(xmlRelay, "RelayOutputs ", "RelayOutputs>");
						_deviceCapConfig._strRelayOutputToken = StringUtils.getValueBetween(tmp, "token=\"", "\"");
					}				
				}

				// AudioOutputs count under DeviceIO; more than zero marks talk-to-camera as
				// supported.
				String audioOut = StringUtils.getValueBetween(StringUtils.getValueBetween(xml, "DeviceIO>", "DeviceIO"), "AudioOutputs>", "<");
				int audioOutputs = StringUtils.toint(audioOut, -1);
				_bSupportsAudioBackChannel = audioOutputs>0;


				String tmp = StringUtils.getValueBetween(xml, "PTZ>", "PTZ>");
				// When no PTZ> element exists, a prefixed PTZ element with attributes is searched
				// instead.
				String ptzUrl = StringUtils.getValueBetween(tmp==null ? StringUtils.getValueBetween(xml, ":PTZ ", "PTZ>") : tmp, "XAddr>", "<");
				// Without a PTZ address _strPtzUrl stays null and preparePtz fails, so every PTZ
				// command returns false.
				if (ptzUrl != null) {
					ptzUrl = WebCamUtils.getUrlPathAndBeyond(ptzUrl);
					ptzUrl = ptzUrl.replaceAll("&amp;", "&");
				
					_deviceCapConfig._strPtzUrl = m_strUrlRoot + ptzUrl;
					
					
					// GetNodes is sent only once, to the device service path, and before
					// GetConfigurations so that its ranges can fill gaps in the configuration.
					if (_getNodesRangeAndSpeeds==null) {
						strPayload = getSoapEnvelope(getUsername(), getPassword(), BODY_GET_NODES);
						String xmlNodes = WebCamUtils.postWebCamTextManual(strUrl, null, null, getPostHeaders(), 15000, strPayload);
						if (StringUtils.contains(xmlNodes, "GetNodesResponse>")) {
							_getNodesRangeAndSpeeds=new PtzConfig();
							parsePtzNodes(_getNodesRangeAndSpeeds, xmlNodes);
						}
					}
					
					String ptzstrUrl = m_strUrlRoot + ptzUrl;
					strPayload = getSoapEnvelope(getUsername(), getPassword(), BODY_GET_CONFIGURATIONS);
					// GetConfigurations goes to the device service first; only a reply containing
					// SOAP-ENV:Fault leads to a second try at the PTZ service URL.
					String xmlPtz = WebCamUtils.postWebCamTextManual(strUrl, null, null, getPostHeaders(), 15000, strPayload);
					if (StringUtils.contains(xmlPtz, "SOAP-ENV:Fault")) {
						xmlPtz = WebCamUtils.postWebCamTextManual(ptzstrUrl, null, null, getPostHeaders(), 15000, strPayload);
					}
					
					if (xmlPtz != null && xmlPtz.startsWith("<?xml")) {
						_deviceCapConfig._ptzConfig = new PtzConfig();
						
						parsePtzConfiguration(_deviceCapConfig._ptzConfig, xmlPtz, _getNodesRangeAndSpeeds);
						
					}
				}

				
				// The imaging URL is stored like the PTZ one; without it getImagingConfig returns
				// null and the focus buttons do nothing.
				tmp = StringUtils.getValueBetween(xml, "Imaging>", "Imaging>");
				String imagingUrl = StringUtils.getValueBetween(tmp, "XAddr>", "<");
				if (imagingUrl != null) {
					imagingUrl = WebCamUtils.getUrlPathAndBeyond(imagingUrl);
					imagingUrl = imagingUrl.replaceAll("&amp;", "&");
					
					_deviceCapConfig._strImagingUrl = m_strUrlRoot + imagingUrl;
					
				}
				
				
			} 
		}
		
		return _deviceCapConfig != null;
	}
	
	
	/**
	 * _bForcePtzToken picks the token PTZ calls use: -1 not settled (derive it from the selected
	 * profile), 0 the device-level configuration, n>0 profile n-1. preparePtz counts it down while
	 * probing. _bUseMediaToken makes profile lookups return the media profile token instead of the
	 * profile's PTZ configuration token.
	 */
	int _bForcePtzToken = -1;
	boolean _bUseMediaToken=false;
	
	/**
	 * Returns the token for PTZ requests and puts the matching PtzConfig, possibly null, into
	 * refObjOutputPtz. For a profile, its PTZ configuration token is used when present, otherwise
	 * its media token.
	 */
	String getPtzToken(Ptr<PtzConfig> refObjOutputPtz) {
		String retval = null;
		PtzConfig objPtz=null;
		if (_bForcePtzToken==0) {
			objPtz = _deviceCapConfig==null ? null : _deviceCapConfig._ptzConfig;
			if (_deviceCapConfig!=null && _deviceCapConfig._ptzConfig!=null)
				retval = _deviceCapConfig._ptzConfig._strPtzConfigToken;
		} else {
			Profile profile=null;
			int profileIndex;
			if (_bForcePtzToken<0) {
				profileIndex = _iSelectedProfileIndex;
				if (profileIndex<0) profileIndex = getProfileIndex(640, 480, false);
			} else {
				profileIndex = _bForcePtzToken-1;
			}
			if (_arrProfiles != null && profileIndex<_arrProfiles.size()) profile = _arrProfiles.get(profileIndex);
			if (profile != null) {
				objPtz = profile._ptzConfig;
				retval = profile._ptzConfig == null || profile._ptzConfig._strPtzConfigToken == null ? profile._strToken : profile._ptzConfig._strPtzConfigToken;
				
				if (_bUseMediaToken) {
					retval = profile._strToken;
				}				
			} 
		}
		
		// The output is set on every path, so callers see null when no configuration was found.
		refObjOutputPtz.set(objPtz); 

		return retval;
	}
	
	/**
	 * Ensures discovery has run and a working token is chosen before any PTZ command. Once
	 * _bForcePtzToken is 0 or more it returns true at once. Otherwise it probes with a Stop,
	 * starting at the selected profile (the first if none) and counting down to the device
	 * configuration. With selected index 2 it sets 3 and tries profiles 2, 1 and 0, then the
	 * device configuration. If all fail it ends at -1 and returns false, so the next call probes
	 * again.
	 */
	boolean preparePtz() {
		
		if (!getDeviceInformation()) return false;

		if (!getProfiles()) return false;
		
		if (!getDeviceCapConfig()) return false;
		if (_deviceCapConfig._strPtzUrl==null) return false;
		
		
		// A settled value, including 0 for the device configuration, needs no probe.
		if (_bForcePtzToken>-1) return true;
		
		if (_bForcePtzToken<0) {
			int profileIndex = _iSelectedProfileIndex;
			if (profileIndex<0) profileIndex = getProfileIndex(640, 480, false);
			if (profileIndex<0 && _arrProfiles != null && _arrProfiles.size()>0) {
				profileIndex=0;
			}
			_bForcePtzToken = profileIndex+1;
		}
		
		
		boolean retval=false;
		// Each pass first tries the token from getPtzToken. If that fails and the profile has its
		// own PTZ configuration token, it retries with the profile's media token.
		do {
			_bUseMediaToken=false;
			retval = internalPtzStop(true);
			if (!retval) {
				Profile profile=null;
				int profileIndex;
				int forcePtzToken = _bForcePtzToken;
				if (forcePtzToken>0) {
					profileIndex = forcePtzToken-1;
					if (_arrProfiles != null && profileIndex<_arrProfiles.size()) profile = _arrProfiles.get(profileIndex);
					if (profile != null && profile._ptzConfig!= null && profile._ptzConfig._strPtzConfigToken != null) {
						_bUseMediaToken = true;
						retval = internalPtzStop(true);
					}
				}
			}
			if (retval) break;
			// On cancellation the probe is abandoned and -1 is restored, so a later call starts
			// over.
			if (WebCamUtils.isThreadCancelled()) {
				_bForcePtzToken = -1;
				break;				
			}
		} while (--_bForcePtzToken>-1); 
		
		return retval;
	}

	/**
	 * Resolves the profile the same way as getPtzToken but always returns the media profile token.
	 * It is the second try when a command sent with the PTZ token gets no response element.
	 */
	String getPtzTokenUsingMediaProfile() {
		Profile profile=null;
		int profileIndex;
		int forcePtzToken = _bForcePtzToken;
		if (forcePtzToken<0) {
			profileIndex = _iSelectedProfileIndex;
			if (profileIndex<0) profileIndex = getProfileIndex(640, 480, false);
		} else {
			profileIndex = _bForcePtzToken-1;
		}
		if (_arrProfiles != null && profileIndex<_arrProfiles.size()) profile = _arrProfiles.get(profileIndex);
		if (profile != null)
			return profile._strToken;	
		return null;
	}
	

	static final String BODY_GOTO_HOME = "<GotoHomePosition xmlns=\"http://www.onvif.org/ver10/ptz/wsdl\"><ProfileToken>%1$s</ProfileToken></GotoHomePosition>";

	/**
	 * Sends GotoHomePosition with the chosen token, then once more with the media profile token if
	 * the reply lacks the response element. Success needs an XML reply that names
	 * GotoHomePositionResponse.
	 */
	@Override
	public boolean gotoHomePosition() {
		if (!preparePtz()) return false;

		Ptr<PtzConfig> refOjbOutputPtz = new Ptr<PtzConfig>();
		String ptzToken = getPtzToken(refOjbOutputPtz);
		
		String strUrl = _deviceCapConfig._strPtzUrl;

		String strPayload = getSoapEnvelope(getUsername(), getPassword(), String.format(BODY_GOTO_HOME, ptzToken));
		// The security header uses other namespaces, so the first /ver10/ in the envelope is the
		// body's PTZ namespace.
		if (_bPtzVer20) {
			strPayload = strPayload.replaceFirst("/ver10/", "/ver20/");
		}

		String xml = WebCamUtils.postWebCamTextManual(strUrl, null, null, getPostHeaders(), 15000, strPayload);
		
		if (!StringUtils.contains(xml, "GotoHomePositionResponse>")) {
			String ptzTokenX = getPtzTokenUsingMediaProfile();
			if (!StringUtils.isEmpty(ptzTokenX)) {
				strPayload = getSoapEnvelope(getUsername(), getPassword(), String.format(BODY_GOTO_HOME, ptzTokenX));
				if (_bPtzVer20) {
					strPayload = strPayload.replaceFirst("/ver10/", "/ver20/");
				}

				xml = WebCamUtils.postWebCamTextManual(strUrl, null, null, getPostHeaders(), 15000, strPayload);
				
			}
		}
		
		boolean retval = false;
		if (xml!=null && xml.startsWith("<?xml")) {
			retval = StringUtils.contains(xml, "GotoHomePositionResponse");
		}
		
		return retval;
	}
	
	
	/**
	 * Returns the value of the first run of decimal digits, or -1 when there is none or s is null.
	 * "preset-12a3" gives 12, because scanning stops at the first non-digit after the digits.
	 */
	static int findFirstNumber(String s) {
		int retval = -1;
		if (s!=null) {
			for (int i=0; i<s.length(); i++) {
				char c = s.charAt(i);
				if (c<'0' || c>'9') {
					if (retval>=0) break;
					continue;
				}
				if (retval<0) retval=0;
				retval=retval*10+(c-'0');
			}
		}
		return retval;
	}
	static final String BODY_GET_PRESETS = "<GetPresets xmlns=\"http://www.onvif.org/ver10/ptz/wsdl\"><ProfileToken>%1$s</ProfileToken></GetPresets>";

	/**
	 * Preset tokens and names at matching indexes; index i is preset number i+1 for gotoPreset and
	 * setPreset. They are null until getPresets runs, and setPreset clears them.
	 */
	ArrayList<String> _arrPresets;
	ArrayList<String> _arrPresetNames;
	
	/**
	 * Fetches presets once for the chosen PTZ token, with the media-token retry; each Preset
	 * element gives its token attribute and Name. The lists are created even when nothing parses,
	 * so after the first call this returns true with possibly empty lists. It reads
	 * _deviceCapConfig, so callers run preparePtz first.
	 */
	boolean getPresets() {
		if (_arrPresets == null) {

			ArrayList<Tuple<String,String>> arrTmp=new ArrayList<Tuple<String,String>>();

			Ptr<PtzConfig> refOjbOutputPtz = new Ptr<PtzConfig>();
			String ptzToken = getPtzToken(refOjbOutputPtz);
			
			String strUrl = _deviceCapConfig._strPtzUrl;
			String strPayload = getSoapEnvelope(getUsername(), getPassword(), String.format(BODY_GET_PRESETS, ptzToken));
			if (_bPtzVer20) {
				strPayload = strPayload.replaceFirst("/ver10/", "/ver20/");
			}

			String xml = WebCamUtils.postWebCamTextManual(strUrl, null, null, getPostHeaders(), 15000, strPayload);
			
			if (!StringUtils.contains(xml, "GetPresetsResponse>")) {
				String ptzTokenX = getPtzTokenUsingMediaProfile();
				if (!StringUtils.isEmpty(ptzTokenX)) {
					strPayload = getSoapEnvelope(getUsername(), getPassword(), String.format(BODY_GET_PRESETS, ptzTokenX));
					if (_bPtzVer20) {
						strPayload = strPayload.replaceFirst("/ver10/", "/ver20/");
					}
	
					xml = WebCamUtils.postWebCamTextManual(strUrl, null, null, getPostHeaders(), 15000, strPayload);
					
				}
			}
			
			if (xml!=null && xml.startsWith("<?xml")) {
				int iStart=0;
				for (;;) {
					iStart = StringUtils.indexOf(xml, "Preset ", iStart, true);
					if (iStart<0) break;
					int iEnd = xml.indexOf("Preset>", iStart);
					if (iEnd < 0) break;
					String curXml = xml.substring(iStart, iEnd);
					String token = StringUtils.getValueBetween(curXml, "token=\"", "\"");
					String name = StringUtils.getValueBetween(curXml, "Name>", "<");
					arrTmp.add(new Tuple(token,name));
				}
			}
			
			// Sorting happens only when the first token starts with preset-. Numbered tokens then
			// go by value, so preset-2 comes before preset-10, unlike text order. Collections.sort
			// is stable, so equal numbers keep the camera's order.
			boolean bSortPresets = arrTmp.size()>0 && arrTmp.get(0).get().startsWith("preset-");
			
			if (bSortPresets) {
				// sort presets by the first number in the token
				Collections.sort(arrTmp, new Comparator<Tuple<String, String>>() {
					@Override
					public int compare(Tuple<String, String> lhs, Tuple<String, String> rhs) {
						int iLhs = findFirstNumber(lhs.get());
						int iRhs = findFirstNumber(rhs.get());
						if (iLhs<iRhs) return -1;
						if (iLhs==iRhs) return 0;
						return 1;
					}
				});				
			}
			_arrPresets = new ArrayList<String>();
			_arrPresetNames = new ArrayList<String>();
			for (Tuple<String,String> tuple : arrTmp) {
				_arrPresets.add(tuple.get());
				_arrPresetNames.add(tuple.get2());
			}
		}
			
		return _arrPresets != null;
	}

	static final String BODY_GOTO_PRESET = "<GotoPreset xmlns=\"http://www.onvif.org/ver10/ptz/wsdl\"><ProfileToken>%1$s</ProfileToken><PresetToken>%2$s</PresetToken></GotoPreset>";

	/**
	 * iPreset is 1-based: preset 1 is index 0. A number above the preset count returns false.
	 */
	@Override
	public boolean gotoPreset(int iPreset) {
		if (!preparePtz()) return false;
		if (!getPresets()) return false;
		if (iPreset>_arrPresets.size()) return false;

		Ptr<PtzConfig> refOjbOutputPtz = new Ptr<PtzConfig>();
		String ptzToken = getPtzToken(refOjbOutputPtz);
		
		String preset = _arrPresets.get(iPreset-1);
		
		String strUrl = _deviceCapConfig._strPtzUrl;
		String strPayload = getSoapEnvelope(getUsername(), getPassword(), String.format(BODY_GOTO_PRESET, ptzToken, preset));
		if (_bPtzVer20) {
			strPayload = strPayload.replaceFirst("/ver10/", "/ver20/");
		}

		String xml = WebCamUtils.postWebCamTextManual(strUrl, null, null, getPostHeaders(), 15000, strPayload);
		
		if (!StringUtils.contains(xml, "GotoPresetResponse")) {
			String ptzTokenX = getPtzTokenUsingMediaProfile();
			if (!StringUtils.isEmpty(ptzTokenX)) {
				strPayload = getSoapEnvelope(getUsername(), getPassword(), String.format(BODY_GOTO_PRESET, ptzTokenX, preset));
				if (_bPtzVer20) {
					strPayload = strPayload.replaceFirst("/ver10/", "/ver20/");
				}

				xml = WebCamUtils.postWebCamTextManual(strUrl, null, null, getPostHeaders(), 15000, strPayload);
				
			}
		}
		
		boolean retval = false;
		if (xml!=null && xml.startsWith("<?xml")) {
			retval = StringUtils.contains(xml, "GotoPresetResponse");
		}
		
		return retval;
	}

	static final String BODY_SET_PRESET = "<SetPreset xmlns=\"http://www.onvif.org/ver10/ptz/wsdl\"><ProfileToken>%1$s</ProfileToken><PresetName>%2$s</PresetName>%3$s</SetPreset>";

	/**
	 * When slot iPreset exists, its token and name are sent so the camera overwrites that preset.
	 * Otherwise a new preset is named after the number: slot 5 with three presets is named "5" and
	 * has no token element.
	 */
	@Override
	public boolean setPreset(int iPreset) {
		if (!preparePtz()) return false;
		
		String extra = "";
		String name ;
		if (getPresets() && iPreset<=_arrPresets.size()) {
			name = _arrPresetNames.get(iPreset-1);
			extra = "<PresetToken>"+_arrPresets.get(iPreset-1)+"</PresetToken>";
		} else {
			name = ""+iPreset;
		}
		
		Ptr<PtzConfig> refOjbOutputPtz = new Ptr<PtzConfig>();
		String ptzToken = getPtzToken(refOjbOutputPtz);
		
		String strUrl = _deviceCapConfig._strPtzUrl;
		String strPayload = getSoapEnvelope(getUsername(), getPassword(), String.format(BODY_SET_PRESET, ptzToken, name, extra));
		if (_bPtzVer20) {
			strPayload = strPayload.replaceFirst("/ver10/", "/ver20/");
		}

		String xml = WebCamUtils.postWebCamTextManual(strUrl, null, null, getPostHeaders(), 15000, strPayload);
		
		if (!StringUtils.contains(xml, "SetPresetResponse")) {
			String ptzTokenX = getPtzTokenUsingMediaProfile();
			if (!StringUtils.isEmpty(ptzTokenX)) {
				strPayload = getSoapEnvelope(getUsername(), getPassword(), String.format(BODY_SET_PRESET, ptzTokenX, name, extra));
				if (_bPtzVer20) {
					strPayload = strPayload.replaceFirst("/ver10/", "/ver20/");
				}

				xml = WebCamUtils.postWebCamTextManual(strUrl, null, null, getPostHeaders(), 15000, strPayload);
				
			}
		}
		
		boolean retval = false;
		if (xml!=null && xml.startsWith("<?xml")) {
			retval = StringUtils.contains(xml, "SetPresetResponse");
		}
		
		// reload presets when changed
		_arrPresets=null;
		_arrPresetNames=null;
		
		return retval;
	}
	
	/**
	 * Sends a PTZ Stop with the current token. With bSendExtra true (the probe from preparePtz),
	 * any XML reply counts as success, and so does the fallback mode set below. With false it
	 * needs StopResponse and retries a ver10 StopRequest as Stop. A reply naming NoProfile or No
	 * Profile always fails.
	 */
	boolean internalPtzStop(boolean bSendExtra) {
		Ptr<PtzConfig> refOjbOutputPtz = new Ptr<PtzConfig>();
		String ptzToken = getPtzToken(refOjbOutputPtz);
		if (ptzToken==null) return false;
		
		PtzConfig ptzConfig = refOjbOutputPtz.get();
		if (ptzConfig == null) return false;
		

		boolean bDefault=false;
		
		if (!ptzConfig._bHasRelativePanTilt && !ptzConfig._bHasContinuousPanTilt && !StringUtils.isEmpty(ptzToken)) {
			// camera doesn't seem to support default ONVIF pan/tilt, but it does specify a ptzConfigToken
			bDefault=true;
			// The cached PtzConfig is changed in place, so later pan moves use continuous velocity
			// with the ranges filled here.
			ptzConfig._bHasContinuousPanTilt = true;
			
			// Filled only when all three pan values are zero: speed 0.1 and range 0..1.6 (0.1
			// times the pan divisor 16).
			if (ptzConfig._fDefaultPanSpeed==0 && ptzConfig._fRangePanMin==0 && ptzConfig._fRangePanMax==0) {
				ptzConfig._fDefaultPanSpeed=0.1f;
				ptzConfig._fRangePanMin = 0.0f;
				ptzConfig._fRangePanMax = ptzConfig._fDefaultPanSpeed*_fDefaultPanRelativeDivisor;
			}
			
			// Tilt likewise: speed 0.04 and range 0..0.4 (0.04 times the tilt divisor 10).
			if (ptzConfig._fDefaultTiltSpeed==0 && ptzConfig._fRangeTiltMin==0 && ptzConfig._fRangeTiltMax==0) {
				ptzConfig._fDefaultTiltSpeed=0.04f;
				ptzConfig._fRangeTiltMin = 0.0f;
				ptzConfig._fRangeTiltMax = ptzConfig._fDefaultTiltSpeed*_fDefaultTiltRelativeDivisor;
			}
		}
		
		String strUrl = _deviceCapConfig._strPtzUrl;
		
		// The ver20 body uses a Stop element and the ver10 body StopRequest; both stop PanTilt and
		// Zoom.
		String command = _bPtzVer20 
				? BODY_PTZ_STOP_VER20
				: BODY_PTZ_STOP;
		String strPayload = getSoapEnvelope(getUsername(), getPassword(), String.format(command, ptzToken));
		
		String xml = WebCamUtils.postWebCamTextManual(strUrl, null, null, getPostHeaders(), 15000, strPayload);
		
		
		boolean retval = false;
		if (xml != null && (xml.contains("NoProfile") || xml.contains("No Profile"))) {
			// we don't send extra stop command if profile wasn't found
		} else {
			if (bSendExtra) {
				retval = bDefault || xml!=null && xml.startsWith("<?xml");
			} else {
				if (xml!=null && xml.startsWith("<?xml")) {
					retval = StringUtils.contains(xml, "StopResponse");
					// replace renames both the opening and the closing tag.
					if (!retval && command.contains("StopRequest")) {
						command = command.replace("StopRequest", "Stop");
						strPayload = getSoapEnvelope(getUsername(), getPassword(), String.format(command, ptzToken));
						
						xml = WebCamUtils.postWebCamTextManual(strUrl, null, null, getPostHeaders(), 15000, strPayload);
						if (xml!=null && xml.startsWith("<?xml")) {
							retval = StringUtils.contains(xml, "StopResponse");
						}
					}
				}
			}
		}
		
		// On ver20 success in normal mode, a second Stop carrying only the token follows; its
		// reply does not change the result.
		if (!bSendExtra && _bPtzVer20 && retval) {
			command = BODY_PTZ_STOP_VER20_2;
			strPayload = getSoapEnvelope(getUsername(), getPassword(), String.format(command, ptzToken));
			
			xml = WebCamUtils.postWebCamTextManual(strUrl, null, null, getPostHeaders(), 15000, strPayload);
			
		}
		
		return retval;
	}
	
	/**
	 * Divisors turn a range span into a step. Relative moves send span/divisor; continuous moves
	 * use span/divisor only when no default speed exists. Pan -1..1 gives a relative step of 2/16
	 * = 0.125 and a continuous speed of 2/20 = 0.1.
	 */
	float _fDefaultPanRelativeDivisor=16;
	float _fDefaultTiltRelativeDivisor=10;
	float _fDefaultZoomRelativeDivisor=5;

	float _fDefaultPanContinuousDivisor=20;
	float _fDefaultTiltContinuousDivisor=20;
	float _fDefaultZoomContinuousDivisor=10;
	
	/**
	 * Normal (non-probe) stop, used when both pan and zoom keys are released.
	 */
	boolean ptzStop() {
		if (!preparePtz()) return false;

		return internalPtzStop(false);
	}

	static final String BODY_PTZ_RELATIVE = "<RelativeMove xmlns=\"http://www.onvif.org/ver10/ptz/wsdl\"><ProfileToken>%1$s</ProfileToken><Translation><PanTilt x=\"%2$s\" y=\"%3$s\"/><Zoom x=\"%4$s\"/></Translation></RelativeMove>";
	static final String BODY_PTZ_RELATIVE_VER20 = "<RelativeMove xmlns=\"http://www.onvif.org/ver20/ptz/wsdl\"><ProfileToken>%1$s</ProfileToken><Translation><PanTilt x=\"%2$s\" y=\"%3$s\" xmlns=\"http://www.onvif.org/ver10/schema\"/><Zoom x=\"%4$s\" xmlns=\"http://www.onvif.org/ver10/schema\"/></Translation></RelativeMove>";
	static final String BODY_PTZ_CONTINUOUS = "<ContinuousMove xmlns=\"http://www.onvif.org/ver10/ptz/wsdl\"><ProfileToken>%1$s</ProfileToken><Velocity><PanTilt x=\"%2$s\" y=\"%3$s\"/><Zoom x=\"%4$s\"/></Velocity></ContinuousMove>";
	static final String BODY_PTZ_CONTINUOUS_VER20 = "<ContinuousMove xmlns=\"http://www.onvif.org/ver20/ptz/wsdl\"><ProfileToken>%1$s</ProfileToken><Velocity><PanTilt x=\"%2$s\" y=\"%3$s\" xmlns=\"http://www.onvif.org/ver10/schema\"/><Zoom x=\"%4$s\" xmlns=\"http://www.onvif.org/ver10/schema\"/></Velocity></ContinuousMove>";
	static final String BODY_PTZ_STOP = "<StopRequest xmlns=\"http://www.onvif.org/ver10/ptz/wsdl\"><ProfileToken>%1$s</ProfileToken><PanTilt>true</PanTilt><Zoom>true</Zoom></StopRequest>";
	static final String BODY_PTZ_STOP_VER20 = "<Stop xmlns=\"http://www.onvif.org/ver20/ptz/wsdl\"><ProfileToken>%1$s</ProfileToken><PanTilt>true</PanTilt><Zoom>true</Zoom></Stop>";
	static final String BODY_PTZ_STOP_VER20_2 = "<Stop xmlns=\"http://www.onvif.org/ver20/ptz/wsdl\"><ProfileToken>%1$s</ProfileToken></Stop>";
	
	
	
	/**
	 * Starts a pan or tilt move. Relative moves are used when supported, unless the camera is
	 * ver20 and also offers continuous moves. Continuous moves use the default speed when it is
	 * positive. Left and Up send negative values. A reply with MoveResponse is success; Profile
	 * Not Exist switches to the media token and retries once, and that flag stays set for later
	 * calls.
	 */
	@Override
	public boolean panKeyDown(PanDirection dir) {
		if (!preparePtz()) return false;
		Ptr<PtzConfig> refOjbOutputPtz = new Ptr<PtzConfig>();
		String ptzToken = getPtzToken(refOjbOutputPtz);
		
		PtzConfig ptzConfig = refOjbOutputPtz.get();
		if (ptzConfig == null) return false;
		
		if (!ptzConfig._bHasRelativePanTilt && !ptzConfig._bHasContinuousPanTilt) return false;
		
		String command=null;
		
		if (ptzConfig._bHasRelativePanTilt && (!_bPtzVer20 || !ptzConfig._bHasContinuousPanTilt)) {
			command =_bPtzVer20 ? BODY_PTZ_RELATIVE_VER20 : BODY_PTZ_RELATIVE;

			// Pan -1..1 and tilt -1..1 give steps of 0.125 and 0.2.
			String strRngX = Float.toString((ptzConfig._fRangePanMax-ptzConfig._fRangePanMin)/_fDefaultPanRelativeDivisor);
			String strRngY = Float.toString((ptzConfig._fRangeTiltMax-ptzConfig._fRangeTiltMin)/_fDefaultTiltRelativeDivisor);

			switch (dir) {
			case Left:
				command = String.format(command, ptzToken, "-"+strRngX, "0", "0");
				break;
			case Right:
				command = String.format(command, ptzToken, strRngX, "0", "0");
				break;
			case Up:
				command = String.format(command, ptzToken, "0", "-"+strRngY, "0");
				break;
			case Down:
				command = String.format(command, ptzToken, "0", strRngY, "0");
				break;
			// Any other direction builds no command, and the call returns false.
			default:
				command=null;
				break;
			}
		} else if (ptzConfig._bHasContinuousPanTilt) {
			command =_bPtzVer20 ? BODY_PTZ_CONTINUOUS_VER20 : BODY_PTZ_CONTINUOUS;

			String strRngX = Float.toString((ptzConfig._fRangePanMax-ptzConfig._fRangePanMin)/_fDefaultPanContinuousDivisor);
			String strRngY = Float.toString((ptzConfig._fRangeTiltMax-ptzConfig._fRangeTiltMin)/_fDefaultTiltContinuousDivisor);
			if (ptzConfig._fDefaultPanSpeed>0) {
				strRngX = StringUtils.toString(ptzConfig._fDefaultPanSpeed);
			}
			if (ptzConfig._fDefaultTiltSpeed>0) {
				strRngY = StringUtils.toString(ptzConfig._fDefaultTiltSpeed);
			}

			switch (dir) {
			case Left:
				command = String.format(command, ptzToken, "-"+strRngX, "0", "0");
				break;
			case Right:
				command = String.format(command, ptzToken, strRngX, "0", "0");
				break;
			case Up:
				command = String.format(command, ptzToken, "0", "-"+strRngY, "0");
				break;
			case Down:
				command = String.format(command, ptzToken, "0", strRngY, "0");
				break;
			default:
				command=null;
				break;
			}			
		}
		
		if (command!=null) {
			
			// strip the zoom element, only pan/tilt is moved
			int iIdxZoom1 = StringUtils.indexOf(command, "<Zoom", 0, false);
			int iIdxZoom2 = StringUtils.indexOf(command, "/>", iIdxZoom1, true);
			
			command = command.substring(0, iIdxZoom1) + command.substring(iIdxZoom2);
			
			String strUrl = _deviceCapConfig._strPtzUrl;
			String strPayload = getSoapEnvelope(getUsername(), getPassword(), command);
			
			String xml = WebCamUtils.postWebCamTextManual(strUrl, null, null, getPostHeaders(), 15000, strPayload);
			
			if (xml != null && xml.startsWith("<?xml")) {
				boolean retval = StringUtils.contains(xml, "MoveResponse");
				
				// The recursive call runs with _bUseMediaToken already true, so it cannot recurse
				// again.
				if (!retval && !_bUseMediaToken) {
					if (StringUtils.contains(xml, "Profile Not Exist")) {
						_bUseMediaToken=true;
						retval = panKeyDown(dir);
					}
				}
				
				return retval;
			}
		}

		return false;
	}

	@Override
	public boolean panKeyUp(PanDirection dir) {
		return ptzStop();
	}
	
	
	/**
	 * Zoom counterpart of panKeyDown: pan and tilt are sent as 0 and the Zoom value carries the
	 * step. A relative step is the zoom span over 5, so -1..1 gives 0.4. Continuous uses the
	 * default zoom speed, or else the span over 10 (0.2). Zoom out is negative, and there is no
	 * media-token retry.
	 */
	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM z) {
		if (!preparePtz()) return false;
		Ptr<PtzConfig> refOjbOutputPtz = new Ptr<PtzConfig>();
		String ptzToken = getPtzToken(refOjbOutputPtz);
		
		PtzConfig ptzConfig = refOjbOutputPtz.get();
		if (ptzConfig == null) return false;
		
		if (!ptzConfig._bHasRelativeZoom && !ptzConfig._bHasContinuousZoom) return false;
		
		String command=null;
		
		if (ptzConfig._bHasRelativeZoom && (!_bPtzVer20 || !ptzConfig._bHasContinuousZoom)) {
			command =_bPtzVer20 ? BODY_PTZ_RELATIVE_VER20 : BODY_PTZ_RELATIVE;

			String strRng = Float.toString((ptzConfig._fRangeZoomMax-ptzConfig._fRangeZoomMin)/_fDefaultZoomRelativeDivisor);
			switch (z) {
				case IN:
					command = String.format(command, ptzToken, "0", "0", strRng);
					break;
				case OUT:
					command = String.format(command, ptzToken, "0", "0", "-"+strRng);
					break;
				default:
					command=null;
					break;
			}
		} else if (ptzConfig._bHasContinuousZoom) {
			command =_bPtzVer20 ? BODY_PTZ_CONTINUOUS_VER20 : BODY_PTZ_CONTINUOUS;

			String strRng = Float.toString((ptzConfig._fRangeZoomMax-ptzConfig._fRangeZoomMin)/_fDefaultZoomContinuousDivisor);
			if (ptzConfig._fDefaultZoomSpeed>0) {
				strRng = StringUtils.toString(ptzConfig._fDefaultZoomSpeed);
			}

			switch (z) {
				case IN:
					command = String.format(command, ptzToken, "0", "0", strRng);
					break;
				case OUT:
					command = String.format(command, ptzToken, "0", "0", "-"+strRng);
					break;
				default:
					command=null;
					break;
			}
		}
		
		if (command!=null) {
			String strUrl = _deviceCapConfig._strPtzUrl;
			String strPayload = getSoapEnvelope(getUsername(), getPassword(), command);
			
			String xml = WebCamUtils.postWebCamTextManual(strUrl, null, null, getPostHeaders(), 15000, strPayload);
			
			if (xml != null && xml.startsWith("<?xml")) {
				return StringUtils.contains(xml, "MoveResponse");
			}
		}

		return false;
	}

	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM z) {
		return ptzStop();
	}

	/**
	 * Switches the single relay found by GetRelayOutputs to active or inactive; index i is not
	 * used. It reads _deviceCapConfig directly, so capabilities must have been fetched first.
	 */
	@Override
	public boolean setRelay(int i, boolean bOn) {
		
		if (_deviceCapConfig._strRelayOutputToken!=null) {
			String strUrl = m_strUrlRoot + URL_PATH_ONVIF;
			
			String strPayload = getSoapEnvelope(getUsername(), getPassword(), String.format(BODY_SET_RELAY_OUTPUT, _deviceCapConfig._strRelayOutputToken, bOn ? "active" : "inactive"));
			
			String xml = WebCamUtils.postWebCamTextManual(strUrl, null, null, getPostHeaders(), 15000, strPayload);
			
			if (xml != null && xml.startsWith("<?xml")) {
				return StringUtils.contains(xml, "SetRelayOutputStateResponse");
			}			
		}
		
		return false;
	}

	/**
	 * Asks the media service for a stream URI for one profile, stream type and transport. MediaUri
	 * may appear with or without attributes. The Uri text is returned as sent, still with &amp;
	 * escapes, or null when the reply is not XML.
	 */
	String getStreamUrl(String token, String strStream, String strProtocol) {
		String strUrl = m_strUrlRoot + _deviceCapConfig._strMediaUrl;
		String strPayload = getSoapEnvelope(getUsername(), getPassword(), String.format(BODY_GET_STREAM_URI, strStream, strProtocol, token));
		
		String xml = WebCamUtils.postWebCamTextManual(strUrl, null, null, getPostHeaders(), 15000, strPayload);
		
		if (xml != null && xml.startsWith("<?xml")) {
			String tmp = StringUtils.getValueBetween(xml, "MediaUri>", "MediaUri>");
			if (tmp==null) tmp = StringUtils.getValueBetween(xml, "MediaUri ", "MediaUri>");
			return StringUtils.getValueBetween(tmp, "Uri>", "<");
		}
		return null;
	}
	
	/**
	 * Resolves and caches the stream URL for the profile that fits width x height. Stream URIs are
	 * requested over the HTTP tunnel first, then TCP, then RTSP; any fallback means plain RTSP.
	 */
	@Override
	protected String getRtspUrl(int width, int height, boolean bForeground) {
		// Built once per instance; getBitmap clears the cache to force the plain RTSP path.
		if (_strStreamUrl == null) {

			boolean useRtsp=false;
			int profileIndex=getProfileIndex(width, height, false); // video stream, no JPEG
			Profile profile = _arrProfiles.get(profileIndex);

			// The buffer follows profile width: above 2560 is 600 KB, above 1920 is 450, 1280 to
			// 1920 is 350, above 640 is 200, and otherwise 150. So 1920 wide gives 350 and 2560
			// gives 450.
			if (profile._iWidth>0 && profile._iHeight>0) {
				if (profile._iWidth>2560) {
					_iImageBufferKiloBytes=600;
				} else if (profile._iWidth>1920) {
					_iImageBufferKiloBytes=450;
				} else if (profile._iWidth>=1280) {
					_iImageBufferKiloBytes=350;
				} else if (profile._iWidth>640) {
					_iImageBufferKiloBytes=200;
				} else {
					_iImageBufferKiloBytes=150;
				}
			}
			
			// A configured RTSP port means the HTTP tunnel is never requested.
			int iPort = StringUtils.toint(getPortOverrides().get("RTSP"), -1);
			if (iPort>0) {
				_iSkipRtspOverHttp=1;
			}
			
			String rtspUrl=null;
			if (_iSkipRtspOverHttp!=1) {
				rtspUrl=getStreamUrl(profile._strToken, "RTP-Unicast", "HTTP");
			}
			
			// A skipped or failed tunnel request ends up here and marks the tunnel as skipped. TCP
			// and then RTSP transports are tried, and if both fail nothing is cached.
			if (rtspUrl==null) {
				_iSkipRtspOverHttp=1;
				
				rtspUrl = getStreamUrl(profile._strToken, "RTP-Unicast", "TCP");
				if (rtspUrl==null) {
					rtspUrl = getStreamUrl(profile._strToken, "RTP-Unicast", "RTSP");
				}
				if (rtspUrl==null) {
					return null;
				}
				useRtsp=true;
			}

			Ptr<Integer> refObjPort = new Ptr<Integer>();
			WebCamUtils.getHostAndPortFromUrl(rtspUrl, -1, null, refObjPort, null);
			
			String urlPathAndBeyond;
			
			// 554 is the standard RTSP port, so such a URI is used as RTSP even when it came back
			// for the HTTP transport.
			if (!useRtsp && refObjPort.get()==554) {
				useRtsp=true;
			}
			
			// If the camera's snapshot URL names a port and the stream URI names a different one,
			// plain RTSP is used.
			if (!useRtsp) {
				if (getSnapshotUrl(width, height)!=null) {
					if (_iSnapshotPortOrig>0) {
						if (refObjPort.get()!=_iSnapshotPortOrig) {
							useRtsp=true;
						}
					}					
				}
			}
						
			// Probes the stream path on the HTTP root; a 404 or 405 means that path is not served
			// there, so plain RTSP is used.
			if (!useRtsp && StringUtils.startsWith(rtspUrl, "rtsp://")) {
				urlPathAndBeyond = WebCamUtils.getUrlPathAndBeyond(rtspUrl);
				urlPathAndBeyond = urlPathAndBeyond.replaceAll("&amp;", "&");
				int iStatusCode = WebCamUtils.getStatusCode(m_strUrlRoot + urlPathAndBeyond, getUsername(), getPassword());
				if (iStatusCode==404 || iStatusCode==405) {
					useRtsp=true;
				}
			}
			
			// Plain RTSP keeps the camera's path, also set as the DESCRIBE path, but takes the
			// host from m_strUrlRoot and the port from the override if one is set, otherwise from
			// the URI.
			if (useRtsp) {
				setForceDescribePath(rtspUrl);
				
				urlPathAndBeyond = WebCamUtils.getUrlPathAndBeyond(rtspUrl);
				urlPathAndBeyond = urlPathAndBeyond.replaceAll("&amp;", "&");

				
				if (iPort>0) refObjPort.set(iPort);
				rtspUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(m_strUrlRoot, refObjPort.get());
				rtspUrl += urlPathAndBeyond;
			} else {
				// Tunnel case: the camera's path is put directly under the HTTP root URL.
				urlPathAndBeyond = WebCamUtils.getUrlPathAndBeyond(rtspUrl);
				urlPathAndBeyond = urlPathAndBeyond.replaceAll("&amp;", "&");
				
				rtspUrl = m_strUrlRoot + urlPathAndBeyond;
			}

			_strStreamUrl = convertHttpUrlToRtsp(rtspUrl, getUsername(), getPassword(), useRtsp, !useRtsp);
		}
		return _strStreamUrl;
	}

	/**
	 * Zero sizes skip size matching, so playback uses the cached profile or the channel's profile.
	 */
	@Override
	public String getRtspPlaybackUrl() {
		return getRtspUrl(0, 0, false);
	}
	
	/**
	 * Gives no audio until getBitmap has chosen a mode. RTSP video uses the base class audio;
	 * snapshot mode builds AudioFfmpeg with this instance as its playback URL callback.
	 */
	@Override
	public AudioStub createAudio() {
		if (_iUseRtspVideo<0) return null;

		if (_iUseRtspVideo==1) return super.createAudio();
		
		return new AudioFfmpeg(this, getUsername(), getPassword());
	}

	/**
	 * Returns the re-rooted snapshot URL for the profile that fits the size, fetching it when none
	 * is cached or a refresh was requested. The sentinel is stored first, so a failed lookup is
	 * remembered and not repeated until _iSnapshotRefreshed becomes 2. It also sets
	 * _strSnapshotUrlOrig and _iSnapshotPortOrig.
	 */
	String getSnapshotUrl(int width, int height) {
		if (_strSnapshotUrl == null || _iSnapshotRefreshed==2) {
			_strSnapshotUrl = SENTINAL_NONE;
			
			if (!getProfiles()) return null;
			int profileIndex=getProfileIndex(width, height, true); // for snapshots we can receive any encoding
			// Any profile can give a snapshot, so no match falls back to the first.
			if (profileIndex<0) profileIndex=0;

			String token = _arrProfiles.get(profileIndex)._strToken;
			String strUrl = m_strUrlRoot + _deviceCapConfig._strMediaUrl;
			String strPayload = getSoapEnvelope(getUsername(), getPassword(), String.format(BODY_GET_SNAPSHOT_URI, token));
			
			String xml = WebCamUtils.postWebCamTextManual(strUrl, null, null, getPostHeaders(), 15000, strPayload);

			if (xml != null && xml.startsWith("<?xml")) {
				String tmp;
				tmp = StringUtils.getValueBetween(xml, "MediaUri>", "MediaUri>");
				if (tmp==null) tmp = StringUtils.getValueBetween(xml, "MediaUri ", "MediaUri>");
				if (tmp!=null) {
					final String TAG_URI = "Uri>";
					
					tmp = StringUtils.getValueBetween(tmp,TAG_URI,"<");
					
					// The original keeps the camera's scheme, port and path, with &amp; unescaped;
					// only its host is replaced below.
					_strSnapshotUrlOrig = tmp.replaceAll("&amp;", "&");
					
					Ptr<Integer> refObjPort = new Ptr<Integer>(-1);
					
					// no port after the host, use the port of our own url
					if (StringUtils.contains(_strSnapshotUrlOrig, "./")) {
						// The root's port becomes the default only when the URI contains "./" and
						// no colon follows the host.
						int iLengthAndColon = _strSnapshotUrlOrig.indexOf("://");
						if (iLengthAndColon>0) {
							if (_strSnapshotUrlOrig.indexOf(':',iLengthAndColon+3)<0) {
								WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot, -1, null, refObjPort, null);
							}
						}
					}
					
					WebCamUtils.getHostAndPortFromUrl(_strSnapshotUrlOrig, refObjPort.get(), null, refObjPort, null);
					_iSnapshotPortOrig = refObjPort.get();
										
					String urlPathAndBeyond=WebCamUtils.getUrlPathAndBeyond(_strSnapshotUrlOrig);
					
					// Re-rooted form: the camera's path served from m_strUrlRoot's host and port.
					_strSnapshotUrl = m_strUrlRoot + urlPathAndBeyond;
					
					_iSnapshotRefreshed=1;

					// replace the host of the original url with the host of our own url
					Ptr<String> refObjOutHost = new Ptr<String>();
					WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot, -1, refObjOutHost, null, null);

					_strSnapshotUrlOrig = WebCamUtils.changeHost(_strSnapshotUrlOrig, refObjOutHost.get());
				}
			}			
		}
		
		return _strSnapshotUrl == null ? null : (_strSnapshotUrl.equals(SENTINAL_NONE) ? null : _strSnapshotUrl);
	}
			
	/**
	 * Loads a snapshot from the re-rooted or the original URL, chosen by _iSnapshotReceived. The
	 * first success decides which URL later calls use.
	 */
	Bitmap getSnapshot(int activityWidth, int activityHeight, boolean bForeground) {
		// The identity check runs only on the first background load before a video mode exists.
		// The image's aspect ratio must be within 0.2 of the profile's: 1280x720 (1.78) against a
		// 640x480 profile (1.33) differs by 0.44 and is rejected. Channel 99 skips the check.
		boolean bVerifyIdenity = !bForeground && _iSnapshotReceived == -1 && _iUseRtspVideo == -1;
		
		Bitmap bitmap = null;
		
		
		String strUrl = getSnapshotUrl(activityWidth, activityHeight);
		
		// URLs with these endings, and any URL once state 2 is set, are fetched again before
		// loading, unless getSnapshotUrl fetched them during this very call.
		if (_iSnapshotRefreshed != 1) {
			if (strUrl != null && (strUrl.endsWith("/cgi-bin/snapshot/snap.jpg") 
					|| strUrl.endsWith("invalid_after_connect=1")
					|| strUrl.endsWith("/snapshot/snapshot_onvif.jpg")
					|| _iSnapshotReceived == 2)) { 
				_iSnapshotRefreshed=2;
				strUrl = getSnapshotUrl(activityWidth, activityHeight);
			}
		}
		
		if (strUrl != null) {
			int sampleSize = getScaleState().getScaleDown(bForeground);

			// The re-rooted URL is tried while untried, known good, or being refreshed after a
			// 404.
			if (_iSnapshotReceived == -1 || _iSnapshotReceived==0 || _iSnapshotReceived==2) {
				bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), sampleSize);
				
				_iSnapshotRefreshed=0;
				
				if (_iSnapshotReceived == -1) {
					if (bitmap != null) {
						_iSnapshotReceived=0;
					}
				}
			}
			
			// The re-rooted URL worked before but now gives 404, so it is marked to be refreshed
			// before loads and the frame is retried through getBitmap.
			if (bitmap==null && _iSnapshotReceived==0) {
				if (WebCamUtils.getLastUrlResponse().getStatusCode()==404) {
					_iSnapshotReceived=2;
					return getBitmap(activityWidth, activityHeight, bForeground);
				}
				
			}


			// The original URL is tried while untried, or when it is the one that worked.
			if (bitmap==null && (_iSnapshotReceived == -1 || _iSnapshotReceived==1) ) {
				bitmap = WebCamUtils.loadWebCamBitmapManual(_strSnapshotUrlOrig, getUsername(), getPassword(), sampleSize);

				_iSnapshotRefreshed=0;
				
				if (_iSnapshotReceived == -1) {
					if (bitmap != null) {
						_iSnapshotReceived=1;
					}
				}
			}
			
			

		} 
		
		
		if (bVerifyIdenity && bitmap != null) {
			if (StringUtils.toint(m_strCamInstance, -1) != 99) {
				float f = (float)bitmap.getWidth() / bitmap.getHeight();			
				int profileIndex=getProfileIndex(activityWidth, activityHeight, true); // for snapshots we can receive any encoding
				Profile p = _arrProfiles.get(profileIndex);
				float f2 = (float)p._iWidth / p._iHeight;
				if (Math.abs(f-f2)<0.2f) {
					return bitmap;
				}
				return null;
			}
		}
		return bitmap;
	}
	
	
	/**
	 * Returns a frame and settles video versus snapshots along the way. Background calls, and any
	 * call once snapshots were chosen, use snapshots first. Foreground calls use RTSP video unless
	 * the profile is JPEG or none fits. A failed first video attempt is retried once over plain
	 * RTSP, and if it still fails, snapshots are used.
	 */
	@Override
	public Bitmap getBitmap(int width, int height, boolean bForeground) {

		// Once RTSP video has worked, frames come straight from the base class.
		if (_iUseRtspVideo == 1) {
			return super.getBitmap(width, height, bForeground);
		}
		
		sendWakeOnLanIfNeeded();
		
		if (!getDeviceInformation()) {
			return null;
		}

		if (!getProfiles()) return null;
		
		
		// Video is tried here only while the mode is undecided; success fixes the mode to RTSP.
		if (!bForeground || _iUseRtspVideo==0) {
			
			Bitmap bitmap = null;
			if (getSnapshotUrl(width, height)!=null) {
				bitmap = getSnapshot(width, height, bForeground);
			}
			if (bitmap == null) {
				if (_iUseRtspVideo == 0) return null;
				if (getProfileIndex(width, height, false)>=0) {
					bitmap = super.getBitmap(width, height, bForeground);
					// Resets the cached URL and the base class driver state, so the retry rebuilds
					// the stream without the HTTP tunnel.
					if (bitmap == null && _iSkipRtspOverHttp==-1 && _iUseRtspVideo==-1) {
						_iSkipRtspOverHttp=1;
						_strStreamUrl=null;
						_bForceRtspManualDriver=false;
						_realCameraDriver=null;
						bitmap = super.getBitmap(width, height, bForeground);
					}
						
					if (bitmap != null)
						_iUseRtspVideo=1;
				}
			}
			
			return bitmap;
		}
		
		// JPEG profiles are allowed only when a channel is set, so an explicit JPEG channel can be
		// selected.
		int profileIndex = getProfileIndex(width, height, !StringUtils.isEmpty(m_strCamInstance));
		if (profileIndex<0 && getSnapshotUrl(width, height)!=null) {
			_iUseRtspVideo=0;
			return getSnapshot(width, height, bForeground);
		}
		if (profileIndex<0) return null;
		
		Bitmap bitmap;
		Profile profile = _arrProfiles.get(profileIndex);
		
		// A JPEG-encoded profile is served from snapshots instead of the RTSP path.
		if ("JPEG".equalsIgnoreCase(profile._strVideoEncoding) && getSnapshotUrl(width, height)!=null) {
			_iUseRtspVideo=0;
			bitmap = getSnapshot(width, height, bForeground);
		} else {
			bitmap = super.getBitmap(width, height, bForeground);
			int iStatusCode = WebCamUtils.getLastUrlResponse().getStatusCode();
			
			if (bitmap == null && _iSkipRtspOverHttp==-1 && _iUseRtspVideo==-1) {
				
				// After status CUSTOM_HTTP_STATUS_CODE_RTSP_PORT_NOT_AVAILABLE or 401 the plain RTSP retry is skipped.
				if (iStatusCode!=WebCamUtils.CUSTOM_HTTP_STATUS_CODE_RTSP_PORT_NOT_AVAILABLE && iStatusCode!=401) {
					
					_iSkipRtspOverHttp=1;
					_strStreamUrl=null;
					bitmap = super.getBitmap(width, height, bForeground);
				}
					
			}
			
			
			
			// The mode follows the video result; the snapshot fallback below sets it to 0 anyway.
			_iUseRtspVideo = bitmap == null ? 0 : 1;
			
			if (bitmap==null && getSnapshotUrl(width, height)!=null) {
				_iUseRtspVideo=0;
				bitmap = getSnapshot(width, height, bForeground);
				
				if (bitmap==null) {
					// Restores the video failure status, which the snapshot attempt overwrote, so
					// the caller reports the real cause.
					if (iStatusCode==WebCamUtils.CUSTOM_HTTP_STATUS_CODE_RTSP_PORT_NOT_AVAILABLE || iStatusCode==401) {
						WebCamUtils.getLastUrlResponse().set(null, -1, iStatusCode, null);
					}
				}
			}
			
		}
		
		return bitmap;
		
		
	}
	

	

	/**
	 * Tour tokens and names at matching indexes; tour n is at index n-1. They are cached after the
	 * first getPresetTours.
	 */
	ArrayList<String> _arrPresetTours;
	ArrayList<String> _arrPresetTourNames;
	static final String BODY_GET_PRESET_TOURS = "<GetPresetTours xmlns=\"http://www.onvif.org/ver10/ptz/wsdl\"><ProfileToken>%1$s</ProfileToken></GetPresetTours>";
	/**
	 * Same fetch, media-token retry and parsing as getPresets, applied to PresetTour elements and
	 * without sorting.
	 */
	boolean getPresetTours() {
		if (_arrPresetTours == null) {

			ArrayList<Tuple<String,String>> arrTmp=new ArrayList<Tuple<String,String>>();

			Ptr<PtzConfig> refOjbOutputPtz = new Ptr<PtzConfig>();
			String ptzToken = getPtzToken(refOjbOutputPtz);
			
			String strUrl = _deviceCapConfig._strPtzUrl;
			String strPayload = getSoapEnvelope(getUsername(), getPassword(), String.format(BODY_GET_PRESET_TOURS, ptzToken));
			if (_bPtzVer20) {
				strPayload = strPayload.replaceFirst("/ver10/", "/ver20/");
			}

			String xml = WebCamUtils.postWebCamTextManual(strUrl, null, null, getPostHeaders(), 15000, strPayload);
			
			if (!StringUtils.contains(xml, "GetPresetToursResponse>")) {
				String ptzTokenX = getPtzTokenUsingMediaProfile();
				if (!StringUtils.isEmpty(ptzTokenX)) {
					strPayload = getSoapEnvelope(getUsername(), getPassword(), String.format(BODY_GET_PRESET_TOURS, ptzTokenX));
					if (_bPtzVer20) {
						strPayload = strPayload.replaceFirst("/ver10/", "/ver20/");
					}
	
					xml = WebCamUtils.postWebCamTextManual(strUrl, null, null, getPostHeaders(), 15000, strPayload);
					
				}
			}
			
			if (xml!=null && xml.startsWith("<?xml")) {
				int iStart=0;
				for (;;) {
					iStart = StringUtils.indexOf(xml, "PresetTour ", iStart, true);
					if (iStart<0) break;
					int iEnd = xml.indexOf("PresetTour>", iStart);
					if (iEnd < 0) break;
					String curXml = xml.substring(iStart, iEnd);
					String token = StringUtils.getValueBetween(curXml, "token=\"", "\"");
					String name = StringUtils.getValueBetween(curXml, "Name>", "<");
					arrTmp.add(new Tuple(token,name));
				}
			}

			_arrPresetTours = new ArrayList<String>();
			_arrPresetTourNames = new ArrayList<String>();
			for (Tuple<String,String> tuple : arrTmp) {
				_arrPresetTours.add(tuple.get());
				_arrPresetTourNames.add(tuple.get2());
			}
		}
			
		return _arrPresetTours != null;
	}
	
	static final String BODY_OPERATE_PRESET_TOUR = "<OperatePresetTour xmlns=\"http://www.onvif.org/ver10/ptz/wsdl\"><ProfileToken>%1$s</ProfileToken><PresetTourToken>%2$s</PresetTourToken><PTZPresetTourOperation>%3$s</PTZPresetTourOperation></OperatePresetTour>";
	
	/**
	 * iOperation is the 1-based tour number, and strOperationText is the operation sent, such as
	 * Start or Stop from the extra buttons.
	 */
	public boolean operatePresetTour(int iOperation, String strOperationText) {
		if (!preparePtz()) return false;
		if (!getPresetTours()) return false;
		if (iOperation>_arrPresetTours.size()) return false;

		Ptr<PtzConfig> refOjbOutputPtz = new Ptr<PtzConfig>();
		String ptzToken = getPtzToken(refOjbOutputPtz);
		
		String preset = _arrPresetTours.get(iOperation-1);
		
		String strUrl = _deviceCapConfig._strPtzUrl;
		String strPayload = getSoapEnvelope(getUsername(), getPassword(), String.format(BODY_OPERATE_PRESET_TOUR, ptzToken, preset, strOperationText));
		if (_bPtzVer20) {
			strPayload = strPayload.replaceFirst("/ver10/", "/ver20/");
		}

		String xml = WebCamUtils.postWebCamTextManual(strUrl, null, null, getPostHeaders(), 15000, strPayload);

		boolean retval = false;
		if (xml!=null && xml.startsWith("<?xml")) {
			retval = StringUtils.contains(xml, "OperatePresetTourResponse");
		}
		
		return retval;
	}
	
	/**
	 * Runs full PTZ preparation first, so imaging and focus need PTZ discovery to succeed. It then
	 * returns the selected profile's video source token, or null when the index is out of range.
	 */
	String getVideoSourceToken() {
		if (!preparePtz()) return null;
		
		int profileIndex = _iSelectedProfileIndex;
		if (profileIndex<0) profileIndex = getProfileIndex(640, 480, false);
		
		Profile profile=null;
		if (_arrProfiles != null && profileIndex>=0 && profileIndex<_arrProfiles.size()) profile = _arrProfiles.get(profileIndex);
		if (profile == null) return null;
		return profile._strVideoSourceToken;
	}

	static final String BODY_GET_IMAGING_SETTINGS = "<GetImagingSettings xmlns=\"http://www.onvif.org/ver20/imaging/wsdl\"><VideoSourceToken>%1$s</VideoSourceToken></GetImagingSettings>";
	static final String BODY_GET_MOVE_OPTIONS = "<GetMoveOptions xmlns=\"http://www.onvif.org/ver20/imaging/wsdl\"><VideoSourceToken>%1$s</VideoSourceToken></GetMoveOptions>";
	
	ImagingConfig _imagingConfig;
	
	/**
	 * Fetches focus move options once. The result is cached only when a MoveOptions element is
	 * found; otherwise every call asks again. Relative focus reads the Distance range and
	 * continuous focus the Speed range, both defaulting to 0..1.
	 */
	ImagingConfig getImagingConfig() {
		if (_imagingConfig==null && _deviceCapConfig._strImagingUrl!=null) {
			String token = getVideoSourceToken();
			if (token==null) return null;
			
			String strUrl = _deviceCapConfig._strImagingUrl;
			String strPayload = getSoapEnvelope(getUsername(), getPassword(), String.format(BODY_GET_MOVE_OPTIONS, token));
			
			String xml = WebCamUtils.postWebCamTextManual(strUrl, null, null, getPostHeaders(), 15000, strPayload);
			if (xml!=null && xml.startsWith("<?xml")) {
				String tmpXml = StringUtils.getValueBetween(xml, "MoveOptions>", "MoveOptions>");
				if (tmpXml != null) {
					
					_imagingConfig = new ImagingConfig();
					_imagingConfig._strToken = token;
					String relXml = StringUtils.getValueBetween(tmpXml, "Relative>", "Relative>");
					_imagingConfig._bHasRelativeFocus = relXml!=null;
					if (_imagingConfig._bHasRelativeFocus) {
						String distXml = StringUtils.getValueBetween(relXml, "Distance>", "Distance>");
						_imagingConfig._fRelativeFocusMin = StringUtils.tofloat(StringUtils.getValueBetween(distXml, "Min>", "<"), 0);
						_imagingConfig._fRelativeFocusMax = StringUtils.tofloat(StringUtils.getValueBetween(distXml, "Max>", "<"), 1);
					}
					
					String contXml = StringUtils.getValueBetween(tmpXml, "Continuous>", "Continuous>");
					_imagingConfig._bHasContinuousFocus = contXml!=null; 
					if (_imagingConfig._bHasContinuousFocus) {
						String speedXml = StringUtils.getValueBetween(contXml, "Speed>", "Speed>");
						_imagingConfig._fContinuousFocusMin = StringUtils.tofloat(StringUtils.getValueBetween(speedXml, "Min>", "<"), 0);
						_imagingConfig._fContinuousFocusMax = StringUtils.tofloat(StringUtils.getValueBetween(speedXml, "Max>", "<"), 1);
					}
				}
			}
		}
		
		return _imagingConfig;
	}

	static final String BODY_SET_FOCUS_RELATIVE = "<Move xmlns=\"http://www.onvif.org/ver20/imaging/wsdl\"><VideoSourceToken>%1$s</VideoSourceToken><Focus><Relative><Distance>%2$s</Distance></Relative></Focus></Move>";
	static final String BODY_SET_FOCUS_CONTINUOUS = "<Move xmlns=\"http://www.onvif.org/ver20/imaging/wsdl\"><VideoSourceToken>%1$s</VideoSourceToken><Focus><Continuous><Speed>%2$s</Speed></Continuous></Focus></Move>";
	static final String BODY_STOP_FOCUS = "<Stop xmlns=\"http://www.onvif.org/ver20/imaging/wsdl\"><VideoSourceToken>%1$s</VideoSourceToken></Stop>";
	
	/**
	 * Moves focus by distance f; an XML reply containing MoveResponse is success.
	 */
	boolean setFocusRelative(float f) {
		
		ImagingConfig imagingConfig = getImagingConfig();
		if (imagingConfig!=null) {
			String strDistance = StringUtils.toString(f);
			String strUrl = _deviceCapConfig._strImagingUrl;
			String strPayload = getSoapEnvelope(getUsername(), getPassword(), String.format(BODY_SET_FOCUS_RELATIVE, imagingConfig._strToken, strDistance));
			
			String xml = WebCamUtils.postWebCamTextManual(strUrl, null, null, getPostHeaders(), 15000, strPayload);
			if (xml!=null && xml.startsWith("<?xml")) {
				return StringUtils.contains(xml, "MoveResponse");
			}
		}
		
		return false;
	}

	/**
	 * Starts focusing at speed f until stopFocus is sent; an XML reply containing MoveResponse is
	 * success.
	 */
	boolean setFocusContinuous(float f) {
		
		ImagingConfig imagingConfig = getImagingConfig();
		if (imagingConfig!=null) {
			String strSpeed = StringUtils.toString(f);
			String strUrl = _deviceCapConfig._strImagingUrl;
			String strPayload = getSoapEnvelope(getUsername(), getPassword(), String.format(BODY_SET_FOCUS_CONTINUOUS, imagingConfig._strToken, strSpeed));
			
			String xml = WebCamUtils.postWebCamTextManual(strUrl, null, null, getPostHeaders(), 15000, strPayload);
			if (xml!=null && xml.startsWith("<?xml")) {
				return StringUtils.contains(xml, "MoveResponse");
			}
		}
		
		return false;
	}
	
	/**
	 * Ends a continuous focus move; an XML reply containing StopResponse is success.
	 */
	boolean stopFocus() {
		
		ImagingConfig imagingConfig = getImagingConfig();
		if (imagingConfig!=null) {
			String strUrl = _deviceCapConfig._strImagingUrl;
			String strPayload = getSoapEnvelope(getUsername(), getPassword(), String.format(BODY_STOP_FOCUS, imagingConfig._strToken));
			
			String xml = WebCamUtils.postWebCamTextManual(strUrl, null, null, getPostHeaders(), 15000, strPayload);
			if (xml!=null && xml.startsWith("<?xml")) {
				return StringUtils.contains(xml, "StopResponse");
			}
		}
		
		return false;
	}
	
	/**
	 * Three buttons: focus down, focus up, and a patrol menu that getExtraButtonList expands into
	 * patrol start and stop.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[]{ExtraButtons.EXTRA_LABEL.FOCUS_DECR, ExtraButtons.EXTRA_LABEL.FOCUS_INCR, ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS};
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabelsPatrol = new ExtraButtons.EXTRA_LABEL[]{ExtraButtons.EXTRA_LABEL.PATROL, ExtraButtons.EXTRA_LABEL.STOP};
	

	
	
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iIndex);
	}


	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strExtraLabel) {
		if (ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS.getLabel().equals(strExtraLabel)) {
			return g_extraLabelsPatrol;
		}
		return null;
	}


	/**
	 * Patrol buttons act on the first preset tour. A focus step is a tenth of the focus range, so
	 * 0..1 gives 0.1, negated for FOCUS_DECR. Relative focus is preferred when both kinds exist.
	 */
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extraLabel) {
		switch (extraLabel) {
		case PATROL:
			return operatePresetTour(1, "Start");
		case STOP:
			return operatePresetTour(1, "Stop");
		case FOCUS_DECR:
		case FOCUS_INCR:
			ImagingConfig imagingConfig = getImagingConfig();
			if (imagingConfig!=null) {
				if (imagingConfig._bHasRelativeFocus) {
					float fFocusStep = Math.abs(imagingConfig._fRelativeFocusMax-imagingConfig._fRelativeFocusMin)/10.0f;
					if (ExtraButtons.EXTRA_LABEL.FOCUS_DECR.equals(extraLabel)) fFocusStep=-fFocusStep;
					return setFocusRelative(fFocusStep);
				} else if (imagingConfig._bHasContinuousFocus) {
					float fFocusStep = Math.abs(imagingConfig._fContinuousFocusMax-imagingConfig._fContinuousFocusMin)/10.0f;
					if (ExtraButtons.EXTRA_LABEL.FOCUS_DECR.equals(extraLabel)) fFocusStep=-fFocusStep;
					return setFocusContinuous(fFocusStep);
				}
			}
			break;
		default:
			break;
			
		}
		
		
		return false;
	}


	/**
	 * On release only continuous focus gets a stop; nothing is sent for relative focus.
	 */
	@Override
	public boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL extraLabel) {
		switch (extraLabel) {
		case FOCUS_DECR:
		case FOCUS_INCR:
			ImagingConfig imagingConfig = getImagingConfig();
			if (imagingConfig!=null) {
				if (imagingConfig._bHasContinuousFocus) {
					return stopFocus();
				}
			}
			break;
		default:
			break;
		}
		return false;
	}
	
	/**
	 * True exactly when a channel is set in m_strCamInstance.
	 */
	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		String instance=m_strCamInstance;
		return !StringUtils.isEmpty(instance);
	}
}
