/*
 * Builds snapshot, MJPEG, RTSP and PTZ requests for a DVR that authenticates with a session key
 * obtained by posting the username and password. The key is cached in the HostInfo shared by every
 * instance with the same URL root and class, and each read or write of it is done while
 * synchronized on that HostInfo. getJpegUrl and getMjpegUrl try the key from the webcam_login page
 * first, then fall back to the one from the phoneinfo page. The PTZ and extra-button methods post
 * numeric commands to CommandData.cgi using the zero-based channel. getRtspPlaybackUrl chooses
 * between two path formats by make and model, and createAudio hands this object to AudioFfmpeg as
 * its playback URL callback.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.PanDirection;

/**
 * Streams MJPEG through CameraStubMjpeg and implements PlaybackUrlCallback so the AudioFfmpeg made
 * in createAudio can ask this camera for its RTSP URL.
 */
public class CameraGeovisionServer extends CameraStubMjpeg implements AudioFfmpeg.PlaybackUrlCallback {
	public static final String CAMERA_GEOVISION = "Geovision Server";
	public static final String CAMERA_GEOVISION_8X = "Geovision 8.x";
	public static final String CAMERA_DTT = "Dtt Surveillance";
	public static final String CAMERA_NETZEYE = "NetZeye DVR System";
	public static final String CAMERA_ACTIVE_VISION_SX500 = "Active Vision SX-500";
	/**
	 * Takes the session key, then the zero-based channel, so key "abc" with camera instance "2"
	 * gives "/abc/cam1.jpg".
	 */
	static final String URL_PATH_IMAGE = "/%1$s/cam%2$d.jpg";
	/**
	 * Takes the camera instance as entered (not zero-based), then the session key.
	 */
	static final String URL_PATH_MJPEG = "/mjpeg?cam=%1$s&IDKey=%2$s";
	/**
	 * Channel, then sub stream, so channel 2 with sub stream 1 gives "/cam2_stream1".
	 */
	static final String URL_PATH_RTSP = "/cam%1$d_stream%2$d";
	/**
	 * Takes the formatted channel, a fixed stream specifier and the cached session key, joined
	 * with no separators.
	 */
	static final String URL_PATH_RTSP2 = "/live%1$s%2$s%3$s";
	static final int CAPABILITIES = 4377;
	
	
	/**
	 * Declares a single port override named "RTSP", which getRtspPlaybackUrl reads back by that
	 * name. getPortOverrideName returns "RTSP" for any index.
	 */
	static public class CameraProvider extends CameraProviderInterface.ClassStub {

		public CameraProvider(String strCameraMake,
				String strCameraModel) {
			super(strCameraMake, strCameraModel, CAPABILITIES);
		}

		@Override
		public String getComment() {
			return "You must enable Mobile Phone access and JPEG viewer (Create JPG pictures) in DVR setups. Enable Quality over Speed option in More Options if image is frozen.";
		}

		@Override
		public int getPortOverrideCount() {
			return 1;
		}

		@Override
		public String getPortOverrideName(int index) {
			return ("RTSP");
		}
	}

	@Override
	void resetPaths(boolean bJpeg, boolean bMjpeg) {
		// Host state is closed and the ffmpeg audio paths are reset before the superclass rebuilds
		// its own paths.
		HostInfo.close(m_strUrlRoot);
		resetAudioPathsFfmpeg();
		super.resetPaths(bJpeg, bMjpeg);
		
	}
	
	// session key is dropped after 5 minutes
	void resetPathsIfNeeded() {
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		
		synchronized (hostInfo) {
			// Only a key that was actually obtained expires; when no key is cached this does
			// nothing and the login is simply tried again.
			if (hostInfo._strSessionKey != null && (System.currentTimeMillis() - hostInfo._miscTime > 300000))
				resetPaths(true, true);
		}
	}
	
	/**
	 * new geovision auth, session key is read from the IDKey in the webcam_login page
	 */
	String getAuthKeyNew() {
		// Runs before the cached key is read, so a key older than the limit is reset first.
		resetPathsIfNeeded();
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		
		// Holding the shared HostInfo lock means concurrent callers for one host post the login
		// only once and then all see the same key.
		synchronized (hostInfo) {
			if (hostInfo._strSessionKey == null) {
				// post data is id=<user>&pwd=<password>
				String strPostData = "id="+getUsernameUrlEncoded()+"&pwd="+getPasswordUrlEncoded();
				String pageText = WebCamUtils.postWebCamTextManual(m_strUrlRoot+"/webcam_login", null, null, null, 15000, strPostData);
		
				// A null page (request failed) becomes -1, so the key stays null and getJpegUrl
				// and getMjpegUrl fall back to getAuthKeyOld.
				int start = pageText == null ? -1 : pageText.indexOf("?IDKey=");
				
				if (start > 0) {
					// Adding 7 skips the "?IDKey=" marker, and the key runs up to the next double
					// quote, so `x?IDKey=ABC"` yields "ABC".
					String strValue = pageText.substring(start += 7, pageText.indexOf("\"", start));
					
					// try to find id in quotes
					if (strValue.length() == 0)  {
						// Searches for value=" from just after the empty IDKey, and again takes
						// the text up to the next quote as the key.
						start = pageText.indexOf("value=\"", start);
						
						if (start > 0)
							strValue = pageText.substring(start += 7, pageText.indexOf("\"", start));
					}
					
					hostInfo._strSessionKey = strValue;
		    		// Records when the key was obtained, so resetPathsIfNeeded can measure its age
		    		// against 300000 ms.
		    		hostInfo._miscTime = System.currentTimeMillis();
				}
			}
		}
		
		return hostInfo._strSessionKey;
	}
	
	/**
	 * old geovision auth, session key is read from the first href in the phoneinfo page
	 */
	String getAuthKeyOld() {
		resetPathsIfNeeded();
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		
		synchronized (hostInfo) {
			if (hostInfo._strSessionKey == null) {
				// post data is id=<user>&pwd=<password>
				String strPostData = "id="+getUsernameUrlEncoded()+"&pwd="+getPasswordUrlEncoded();
				String pageText = WebCamUtils.postWebCamTextManual(m_strUrlRoot+"/phoneinfo", null, null, null, 15000, strPostData);
		
				int start = pageText == null ? -1 : pageText.indexOf("href=\"");
				if (start > 0) {
					// Adding 6 skips `href="`, and the key is the text up to the next slash, so
					// href="K12/live" yields "K12".
					int end = pageText.indexOf("/", start += 6);
					hostInfo._strSessionKey = pageText.substring(start, end);
		    		hostInfo._miscTime = System.currentTimeMillis();
				}
			}
		}
		
		return hostInfo._strSessionKey;
	}

	@Override
	public String getJpegUrl(int width, int height, boolean bForeground) {
		String strAuth = getAuthKeyNew();
		
		// Falls back to the phoneinfo key only when the login page gave no key; if both give none,
		// there is no URL.
		if (strAuth == null)
			strAuth = getAuthKeyOld();
		
		if (strAuth == null)
			return null;
		
		// The camera instance defaults to 1 when it is not a number and is made zero-based, so the
		// default maps to cam0.
		String strUrlImage = m_strUrlRoot+String.format(URL_PATH_IMAGE, strAuth, StringUtils.toint(m_strCamInstance, 1) - 1);
		
		
		// status code of the image url is checked once per host, no jpeg url if not found
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		// The first probe's HTTP status is cached in _miscData for the whole host, so every
		// channel on that host shares one result. A missing or non-positive value causes another
		// probe.
		int statusCode = hostInfo._miscData == null ? -1 : (Integer) hostInfo._miscData;
		
		if (statusCode <= 0) {
			statusCode = WebCamUtils.getStatusCode(strUrlImage, getUsername(), getPassword());
			hostInfo._miscData = new Integer(statusCode);
		}

		// Only a 404 suppresses the JPEG URL; any other status, including failures, still returns
		// it.
		if (statusCode == 404)
			strUrlImage = null;
		
		return strUrlImage;
	}

	@Override
	public String getMjpegUrl(int width, int height, boolean bForeground) {
		String strAuth = getAuthKeyNew();
		
		if (strAuth == null)
			strAuth = getAuthKeyOld();
		
		if (strAuth == null)
			return null;
		
		// Uses the raw camera instance, unlike getJpegUrl, which uses the zero-based channel.
		return m_strUrlRoot+String.format(URL_PATH_MJPEG, getCamInstance(), strAuth);
	}
	
	@Override
	public String getUrlWebAdmin() {
		return m_strUrlRoot+"/phoneinfo";
	}

	@Override
	public boolean panKeyDown(PanDirection panDirection) {
		boolean ok = true;
		int cam = StringUtils.toint(m_strCamInstance, 1) - 1; // channel is 0 based
		int cmd;
		
		// Codes 1 to 4 start motion; panKeyUp sends the matching stop code, which is this code
		// plus 100 (101 to 104).
		switch (panDirection) {
		case Left:
			cmd = 1;
			break;
		case Right:
			cmd = 2;
			break;
		case Up:
			cmd = 3;
			break;
		case Down:
			cmd = 4;
			break;
		default:
			cmd = -1;
			break;
		}
		
		if (cmd >= 0) {
			// Only the login-page key is used here, with no fallback to getAuthKeyOld.
			String strAuth = getAuthKeyNew();
			String strControlBase = m_strUrlRoot + "/CommandData.cgi";

			// e.g. method=set_ptz_cmd&IDKey=<key>&cam_index=1&ptz_cmd=4
			String strPostData = String.format("method=set_ptz_cmd&IDKey=%1$s&cam_index=%2$d&ptz_cmd=%3$d", strAuth, cam, cmd);
			
			// A command counts as successful whenever any response text comes back; the body is
			// not checked.
			ok = WebCamUtils.postWebCamTextManual(strControlBase, getUsername(), getPassword(), 15000, strPostData) == null ? false : true;
		} else 
			ok = false;
		
		return ok;
	}// geovision

	@Override
	public boolean panKeyUp(PanDirection panDirection) {
		int cam = StringUtils.toint(m_strCamInstance, 1) - 1; // channel id is 0 based
		int cmd;
		
		boolean ok = true;
		// Stop codes that pair with panKeyDown's 1 to 4, so a pan started with Left (1) is stopped
		// with 101.
		switch (panDirection) {
		case Left:
			cmd = 101;
			break;
		case Right:
			cmd = 102;
			break;
		case Up:
			cmd = 103;
			break;
		case Down:
			cmd = 104;
			break;
		default:
			cmd = -1;
			break;
		}
		
		if (cmd >= 0) {
			String strAuth = getAuthKeyNew();
			String strControlBase = m_strUrlRoot + "/CommandData.cgi";

			// e.g. method=set_ptz_cmd&IDKey=<key>&cam_index=1&ptz_cmd=4
			String strPostData = String.format("method=set_ptz_cmd&IDKey=%1$s&cam_index=%2$d&ptz_cmd=%3$d", strAuth, cam, cmd);
			
			ok = WebCamUtils.postWebCamTextManual(strControlBase, getUsername(), getPassword(), 15000, strPostData) == null ? false : true;
		} else 
			ok = false;
		
		return ok;
	}//geovision

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM zoom) {
		int cam = StringUtils.toint(m_strCamInstance, 1) - 1; // channel id is 0 based
		int cmd;
		boolean ok = true;
		// Zoom in and out are 5 and 6; zoomKeyUp stops them with 105 and 106.
		switch (zoom) {
		case IN:
			cmd = 5;
			break;
		case OUT:
			cmd = 6;
			break;
		default:
			cmd = -1;
			break;
		}
		
		if (cmd >= 0) {
			String strAuth = getAuthKeyNew();
			String strControlBase = m_strUrlRoot + "/CommandData.cgi";
			String strPostData = String.format("method=set_ptz_cmd&IDKey=%1$s&cam_index=%2$d&ptz_cmd=%3$d", strAuth, cam, cmd);
			
			ok = WebCamUtils.postWebCamTextManual(strControlBase, getUsername(), getPassword(), 15000, strPostData) == null ? false : true;
		} else 
			ok = false;
		
		return ok;
	}//geovision

	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM zoom) {
		int cam = StringUtils.toint(m_strCamInstance, 1) - 1; // channel no is 0 based
		int cmd;
		boolean ok = true;
		
		switch (zoom) {
		case IN:
			cmd = 105;
			break;
		case OUT:
			cmd = 106;
			break;
		default:
			cmd = -1;
			break;
		}
		
		if (cmd >= 0) {
			String strAuth = getAuthKeyNew();
			String strControlBase = m_strUrlRoot + "/CommandData.cgi";
			String strPostData = String.format("method=set_ptz_cmd&IDKey=%1$s&cam_index=%2$d&ptz_cmd=%3$d", strAuth, cam, cmd);
			
			ok = WebCamUtils.postWebCamTextManual(strControlBase, getUsername(), getPassword(), 15000, strPostData) == null ? false : true;
		} else 
			ok = false;

		return ok;
	}//geovision
	
	@Override
	public String getRtspPlaybackUrl() {
		String strPlaybackUrl = null;
		Ptr<Integer> ptrSubChannel = new Ptr();
		// The channel and the sub stream both come from the camera instance, and the sub stream is
		// returned through ptrSubChannel.
		int channel = CameraUtils.getChannelAndStream(m_strCamInstance, ptrSubChannel, 1, 1);
		
		// The 8.x model uses the live path with the session key already cached by an earlier auth
		// call; no login is made here. Every other model uses the channel/stream path.
		if (CAMERA_GEOVISION_8X.equals(getProvider().getCameraMakeModel())) {
			String strChannel =  StringUtils.toStringMinDecimalPlaces(channel, 3);
			String strAudioChannel = "v0s1b6f4a0b3";
			
			HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
			strPlaybackUrl = m_strUrlRoot+String.format(URL_PATH_RTSP2, strChannel, strAudioChannel, hostInfo._strSessionKey);
			
		} else
			strPlaybackUrl = m_strUrlRoot+String.format(URL_PATH_RTSP, channel, ptrSubChannel.get());
		
		
		// Turns the http URL into an rtsp URL carrying the credentials, on the "RTSP" port
		// override, or 8554 when that override is unset or not a number.
		strPlaybackUrl = CameraStubRtsp.convertHttpUrlToRtsp(
				WebCamUtils.changeToOptionalRtspTcpUdpAndPort(strPlaybackUrl, StringUtils.toint(getPortOverrides().get("RTSP"), 8554) ),
				getUsername(), getPassword(), true, false);
		
		return strPlaybackUrl;
	}
	
	@Override
	public AudioStub createAudio() {
		AudioFfmpeg audio = new AudioFfmpeg(this, getUsername(), getPassword());
		// Tells AudioFfmpeg to fetch video as well as audio.
		audio.setRetrieveVideo(true);
		return audio;
	}
	
	/**
	 * The only extra button, sent to the DVR as ptz_cmd 16 by extraButtonKeyDown.
	 */
	static final ExtraButtons.EXTRA_LABEL g_extraLabels[] = {
		ExtraButtons.EXTRA_LABEL.AUTO_FOCUS
	};
	
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int index) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, index);
	}
	
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extraLabel) {
		int cam = StringUtils.toint(m_strCamInstance, 1) - 1;
		int cmd;
		boolean ok = true;
		
		switch (extraLabel) {
		case AUTO_FOCUS:
			cmd = 16;
			break;
		default:
			cmd = -1;
			break;
		}
		
		if (cmd >= 0) {
			String strAuth = getAuthKeyNew();
			String strControlBase = m_strUrlRoot+"/CommandData.cgi";
			String strPostData = String.format("method=set_ptz_cmd&IDKey=%1$s&cam_index=%2$d&ptz_cmd=%3$d", strAuth, cam, cmd);
			
			ok = WebCamUtils.postWebCamTextManual(strControlBase, getUsername(), getPassword(), 15000, strPostData) == null ? false : true;
		} else 
			ok = false;

		return ok;
	}
	
	public CameraGeovisionServer(CameraProviderInterface cameraProvider,
			String strURLRoot, String strUsername, String strPassword) {
		super(cameraProvider, strURLRoot, strUsername, strPassword);

		// Sets the initial scale-down for both background and foreground to 1.
		getScaleState().setInitialScaleDown(1, 1);
		
	}
}
