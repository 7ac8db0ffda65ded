/*
 * Drives a family of network cameras that expose /PSIA/ and /ISAPI/ HTTP interfaces, on top of the
 * RTSP base class. Frames come from getBitmap, which picks between snapshot URLs and the parent's
 * RTSP stream; getRtspUrl builds that stream's address after discovering the camera's RTSP port.
 * PTZ, focus, iris, day/night, light, patrol and motion buttons become raw HTTP PUTs of small XML
 * bodies, mostly through sendCmd, which handles Basic-then-Digest authentication and learns once
 * per instance whether the camera wants /PSIA/ or /ISAPI/ paths. Most entry points first resolve
 * the real URL root after any 302 redirect and cache it in _strRealUrlRoot, and later calls rely
 * on it.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.DigestAuthUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.net.Socket;
import java.net.URL;

/**
 * Per-camera state below is filled lazily by the first frame request or command and then reused
 * for the life of the instance.
 */
public class CameraHikvisionDs2Cd8153Fe extends CameraStubRtsp {

	static final String TAG = "CameraHikvisionDs2Cd8153Fe";

	public static final String CAMERA_HIKVISION_DS2CD8153FE = "Hikvision DS-2CD8153F-E";
	public static final String CAMERA_HIKVISION_DS2CD2432FI = "Hikvision DS-2CD2432F-I";
	public static final String CAMERA_HIKVISION_RTSP_CAM = "Hikvision IP Camera (RTSP)";

	public static final String CAMERA_TRENDNET_TVIP262_RTSP = "TRENDnet TV-IP262 Series";
	public static final String CAMERA_TRENDNET_TVIP310_RTSP = "TRENDnet TV-IP310 (RTSP)";
	public static final String CAMERA_TRENDNET_TVIP312_RTSP = "TRENDnet TV-IP312 (RTSP)";
	public static final String CAMERA_TRENDNET_TVIP326_RTSP = "TRENDnet TV-IP326 (RTSP)";
	public static final String CAMERA_TRENDNET_TVIP450_RTSP = "TRENDnet TV-IP450 (RTSP)";

	public static final String CAMERA_LTS_PLATINUM_IP_CAMERA = "LTS Platinum IP Camera";

	/**
	 * Extra make/model names that reuse this driver; the third value of each entry names which
	 * model constant above it maps to.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("Hikvision", "Hikvision DS-2CD7153-E",
						CAMERA_HIKVISION_DS2CD8153FE),
				new CameraProviderInterface.CompatibleMakeModel("Infinity", "Infinity IP Camera",
						CAMERA_HIKVISION_DS2CD8153FE),
				new CameraProviderInterface.CompatibleMakeModel("Hikvision", "Hikvision DS-2CD3332-I",
						CAMERA_HIKVISION_DS2CD8153FE),
				new CameraProviderInterface.CompatibleMakeModel("Hikvision", "Hikvision DS-2DF7284-D",
						CAMERA_HIKVISION_DS2CD2432FI),
				new CameraProviderInterface.CompatibleMakeModel("TRENDnet", "TRENDnet TV-IP311 (RTSP)",
						CAMERA_TRENDNET_TVIP310_RTSP),
				new CameraProviderInterface.CompatibleMakeModel("Veditec", "Veditec VED-2CD7153-E",
						CAMERA_HIKVISION_DS2CD2432FI),
				new CameraProviderInterface.CompatibleMakeModel("HiWatch", "HiWatch DS-i114",
						CAMERA_HIKVISION_DS2CD8153FE), };
	}

	/**
	 * Snapshot paths tried by getBitmapSnapshotInternal as types 0, 1 and 2, each appended to
	 * _strRealUrlRoot.
	 */
	static final String URL_PATH_IMAGE = "/Streaming/channels/1/picture";
	static final String URL_PATH_IMAGE2 = "/onvif/snapshot";
	static final String URL_PATH_IMAGE3 = "/ISAPI/Streaming/channels/1/picture";
	/**
	 * Tri-state: -1 not yet known, 0 no snapshot, 1 snapshot works. getBitmapSnapshot sets it once
	 * from its first result unless the constructor already forced 0.
	 */
	int _iHasImage = -1;
	/**
	 * Stays -1 until some type returns a bitmap; after that only that type is tried.
	 */
	int _iSnapshotType = -1;

	/**
	 * The stream number is appended after "10": channel 1 gives /PSIA/streaming/channels/101 and
	 * channel 2 gives .../102.
	 */
	static final String URL_PATH_RTSP = "/PSIA/streaming/channels/10%1$d";
	/**
	 * -1 means not looked up, 0 or below after lookup means none found, positive means usable.
	 * Shared with other instances through HostInfo._iMediaPort for the same root and class.
	 */
	int _iRtspPort = -1;
	/**
	 * True when a port was found but a plain connect to it failed; getBitmap then prefers
	 * snapshots and getRtspUrl returns null.
	 */
	boolean _bRtspPortNotForwarded;
	/**
	 * Root URL after following any HTTP 302; null until resolved, and methods that need it return
	 * false or null while it stays null.
	 */
	String _strRealUrlRoot;
	
	/**
	 * Shared by every sendCmd from this instance: -1 undecided, 0 keep /PSIA/ paths, 1 rewrite to
	 * /ISAPI/. sendCmd settles it from the first /PSIA/ reply that decides it.
	 */
	Ptr<Integer> _pUseIsapiPath = new Ptr<Integer>(-1);

	public CameraHikvisionDs2Cd8153Fe(CameraProviderInterface provider, String strUrlRoot,
			String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);

		String strModel = provider.getCameraMakeModel();
		if (CAMERA_HIKVISION_DS2CD8153FE.equals(strModel) || CAMERA_HIKVISION_DS2CD2432FI.equals(strModel)
				|| CAMERA_HIKVISION_RTSP_CAM.equals(strModel)) {
			// Only the three model constants checked above get this buffer size and initial
			// scale-down; other models keep whatever the parent set.
			_iImageBufferKiloBytes = 450;
			getScaleState().setInitialScaleDown(2, 4);
		}

		// this model has no snapshot
		if (CAMERA_TRENDNET_TVIP312_RTSP.equals(strModel)) {
			// With 0 here getBitmap skips every snapshot attempt, so frames come only from RTSP.
			_iHasImage = 0;
		}
	}

	/**
	 * Resolves only while the cached root is null, so a failed lookup is retried on the next call
	 * and a success is reused.
	 */
	void getRealUrlRootIfNeeded() {
		if (_strRealUrlRoot == null)
			_strRealUrlRoot = RedirectUtils
					.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
	}

	/**
	 * Capability flags handed to the provider base class in CameraProvider.
	 */
	static final int CAPABILITIES = 53535;

	@Override
	protected String getRtspUrl(int iWidth, int iHeight, boolean bForeground) {
		String strModel = getProvider().getCameraMakeModel();
		boolean bDs2Cd = CAMERA_HIKVISION_DS2CD2432FI.equals(strModel) || CAMERA_HIKVISION_RTSP_CAM.equals(strModel);
		// m_strCamInstance selects the stream; when it does not parse, the default is 2 for the
		// two models in bDs2Cd and 1 otherwise. Example: a blank value on a bDs2Cd model gives
		// channel 2 and path .../102.
		int iChannel = StringUtils.toint(m_strCamInstance, bDs2Cd ? 2 : 1);
		String strUrl = _strRealUrlRoot + String.format(URL_PATH_RTSP, iChannel);
		if (_iRtspPort < 0)
			_iRtspPort = HostInfo.getHostInfo(_strRealUrlRoot, getClass())._iMediaPort;
		// Discovery runs whenever no positive port is known, so a camera without one is queried
		// again on each call.
		if (_iRtspPort <= 0) {
			_bRtspPortNotForwarded = false;
			int iPort = -1;
			// First source: the UPnP status document, taking the <externalPort> that follows the
			// first "rtsp" text. Each request waits up to 15000 ms.
			String str = WebCamUtils.loadWebCamTextManual(_strRealUrlRoot + "/PSIA/Custom/SelfExt/UPnP/ports/status", 
					getUsername(), getPassword(), 15000);
            str = StringUtils.getValueBetween(StringUtils.getValueBetween(str, "rtsp", null), "<externalPort>", "<");
            iPort = StringUtils.toint(str, -1);
            // Second source: <rtspPortNo> from the channel list.
            if (iPort < 0) {
    			str = WebCamUtils.loadWebCamTextManual(_strRealUrlRoot + "/PSIA/Streaming/channels", 
    					getUsername(), getPassword(), 15000);
    			str = StringUtils.getValueBetween(str, "<rtspPortNo>", "<");
    			iPort = StringUtils.toint(str, -1);
            }
			// Third source: the same UPnP status under the /ISAPI/ path.
			if (iPort < 0) {
				str = WebCamUtils.loadWebCamTextManual(_strRealUrlRoot + "/ISAPI/System/Network/UPnP/ports/status", 
						getUsername(), getPassword(), 15000);
				str = StringUtils.getValueBetween(StringUtils.getValueBetween(str, "rtsp", null), "<externalPort>", "<");
				iPort = StringUtils.toint(str, -1);
			}

			// manually filled in port forward wins
			int iPortOverride = StringUtils.toint(getPortOverrides().get("RTSP"), -1);
			// "RTSP" is the one port override CameraProvider declares; a zero or unparsable
			// override leaves the discovered port.
			if (iPortOverride > 0)
				iPort = iPortOverride;
			_iRtspPort = iPort;
			// A found port is tested with a bare connect to the host part of the root; a failed
			// connect marks it as not forwarded instead of discarding it.
			if (_iRtspPort > 0) {
				Ptr<String> hostOnly = new Ptr<String>();
				WebCamUtils.getHostAndPortFromUrl(_strRealUrlRoot, -1, hostOnly, null, null);
				if (!WebCamUtils.canConnectToHostPort(hostOnly.get(), _iRtspPort, false,
						WebCamUtils.TEST_CAMERA_TYPE.SEND_NO_REQUEST)) {
					_bRtspPortNotForwarded = true;
				}
			}
			
			// Publishes the result for other instances on this root and class; they skip discovery
			// only when it is positive.
			HostInfo.getHostInfo(_strRealUrlRoot, getClass())._iMediaPort = _iRtspPort;
		}

		int iPort = _iRtspPort;
        // Positive and forwarded goes straight to the URL; 0, or positive but not forwarded,
        // records a custom status and returns null; negative returns null only if the root itself
        // is unreachable, otherwise the URL is built with the negative port.
        if (iPort <= 0 || _bRtspPortNotForwarded) {
			if (iPort >= 0) {
				// Records CUSTOM_HTTP_STATUS_CODE_RTSP_PORT_NOT_AVAILABLE as the last response status so the caller can tell why no RTSP URL
				// came back.
				WebCamUtils.getLastUrlResponse().set(null, -1, WebCamUtils.CUSTOM_HTTP_STATUS_CODE_RTSP_PORT_NOT_AVAILABLE, null);
				return null;
			}
			
			if (WebCamUtils.canConnectToUrl(_strRealUrlRoot, -1,
					WebCamUtils.TEST_CAMERA_TYPE.SEND_NO_REQUEST) == false)
				return null;
		}

		// Adds the port and any TCP/UDP choice to the HTTP-style URL, then hands it to
		// convertHttpUrlToRtsp with the credentials.
		return convertHttpUrlToRtsp(
				WebCamUtils.changeToOptionalRtspTcpUdpAndPort(strUrl,
						_iRtspPort), getUsername(), getPassword(), true, false);
	}

	/**
	 * Fetches one snapshot from the path for iSnapshotType, scaled down by the current foreground
	 * or background factor, and remembers the type when it yields a bitmap. A type with no path
	 * returns null without a request.
	 */
	Bitmap getBitmapSnapshotInternal(int iSnapshotType, boolean bForeground) {
		Bitmap bitmap = null;
		String strUrl = null;
		switch (iSnapshotType) {
		case 0: // channel specific
			strUrl = _strRealUrlRoot + URL_PATH_IMAGE;
			break;
		case 1: // onvif
			strUrl = _strRealUrlRoot + URL_PATH_IMAGE2;
			break;
		case 2: // isapi
			strUrl = _strRealUrlRoot + URL_PATH_IMAGE3;
			break;
		}

		if (strUrl != null) {
			int iScaleDown = getScaleState().getScaleDown(bForeground);
			bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(),
					getPassword(), iScaleDown);

			if (bitmap != null)
				_iSnapshotType = iSnapshotType;
		}

		return bitmap;
	}

	/**
	 * While no type is known it probes types in order until a bitmap arrives; otherwise it uses
	 * only the remembered type. The first result also settles _iHasImage, so one failed probe
	 * round turns snapshots off for the instance. Width and height are not used.
	 */
	Bitmap getBitmapSnapshot(int iWidth, int iHeight,
			boolean bForeground) {
		Bitmap bitmap = null;

		// try each snapshot type until one works
		if (_iSnapshotType == -1) {
			for (int i = 0; i <= 3 && bitmap == null; ++i)
				bitmap = getBitmapSnapshotInternal(i, bForeground);
		} else
			bitmap = getBitmapSnapshotInternal(_iSnapshotType, bForeground);

		if (_iHasImage < 0)
			_iHasImage = bitmap != null ? 1 : 0;

		return bitmap;
	}

	@Override
	public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground) {
		Bitmap bitmap = null;

		getRealUrlRootIfNeeded();

		if (_strRealUrlRoot == null)
			return null;

		// use snapshot for background requests when a snapshot may exist,
		// or when the RTSP port isn't reachable
		if ((!bForeground && (_iHasImage < 0 || _iHasImage == 1))
				|| _bRtspPortNotForwarded) {
			bitmap = getBitmapSnapshot(iWidth, iHeight, bForeground);
			// A cancelled thread stops here instead of starting the RTSP path.
			if (bitmap != null || WebCamUtils.isThreadCancelled())
				return bitmap;
		}

		bitmap = super.getBitmap(iWidth, iHeight, bForeground);

		if (bitmap == null) {
			// A 401 means the credentials were rejected, so the snapshot fallback, which uses the
			// same credentials, is skipped.
			if (WebCamUtils.getLastUrlResponse().getStatusCode() == 401)
				return null;
		}

		// fall back to snapshot if video failed
		if (bitmap == null && WebCamUtils.isThreadCancelled() == false) {
			// Same snapshot gate as above: for a foreground call this is the first snapshot try,
			// and for a background call it is a second try after RTSP failed.
			if (_iHasImage < 0 || _iHasImage == 1)
				bitmap = getBitmapSnapshot(iWidth, iHeight,
						bForeground);
		}

		return bitmap;
	}

	/**
	 * Sends one HTTP/1.0 PUT with an optional XML body over a raw socket and returns true only
	 * when the reply contains <statusCode>1</statusCode>. It tries cached Digest or Basic auth,
	 * retries once with Digest after a 401, and on an undecided /PSIA/ call settles pUseIsapi for
	 * later calls. Any exception yields false.
	 */
	public static boolean sendCmd(String strUrl, String strUsername,
			String strPassword, String strContent, Ptr<Integer> pUseIsapi) {
		String strResponse = null;
		boolean bSuccess = false;
		Socket socket = null;
		String strUrlOrig = strUrl;

		// With ISAPI selected, only the /PSIA/PTZ/ and /PSIA/System/ prefixes are rewritten, and
		// other /PSIA/ paths go out unchanged. Example: .../PSIA/PTZ/channels/1/continuous becomes
		// .../ISAPI/PTZCtrl/channels/1/continuous.
		if (pUseIsapi.get() == 1) {
			if (strUrl.contains("/PSIA/PTZ/")) {
				strUrl = strUrl.replace("/PSIA/PTZ/", "/ISAPI/PTZCtrl/");
			} else if (strUrl.contains("/PSIA/System/")) {
				strUrl = strUrl.replace("/PSIA/System/", "/ISAPI/System/");
			}
		}

		// prepend xml declaration if missing
		if (strContent != null) {
			// The check is on the literal "<?xml " with a trailing space; a null body stays null
			// and is sent with Content-Length 0.
			if (StringUtils.contains(strContent, "<?xml ") == false) {
				strContent = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n"
						+ strContent;
			}
		}

		try {
			URL url = new URL(strUrl);
			boolean bIsHttps = url.getProtocol().startsWith("https");
			String strFileHostWithPort;
			String strHost = url.getHost();
			int iPort = url.getPort();
			// A URL without an explicit port gets 443 for https and 80 otherwise, and that port
			// also goes into the Host header.
			if (iPort < 0)
				iPort = bIsHttps ? 443 : 80;
			String strQuery = url.getQuery() != null ? "?" + url.getQuery()
					: "";
			// The request target is path plus query only; the host travels in the Host header.
			String strFileHost = url.getPath() + strQuery;
			StringBuilder builder = new StringBuilder();

			// ================================
			// Send Request
			// ================================
			// request line
			builder.append(String.format("PUT %1$s HTTP/1.0\r\n", strFileHost));
			builder.append("Content-Type: text/xml; charset=UTF-8\r\n");
			builder.append(String.format("User-Agent: %1$s\r\n",
					WebCamUtils.BROWSER_USERAGENT_DEFAULT));

			strFileHostWithPort = String.format("%1$s:%2$d", strHost, iPort);
			builder.append(String.format("Host: %1$s\r\n", strFileHostWithPort));

			builder.append("Connection: close\r\n");

			// Counted after the XML declaration was prepended, so the declaration is included.
			builder.append(String
					.format("Content-Length: %1$d\r\n",
							strContent != null ? strContent.length() : 0));

			if (true) {
				String str;

				// search for existing Digest authentication
				str = DigestAuthUtils.getDigestCacheKeyMethod(strUrl,
						strUsername, strPassword, "PUT");
				// The cache key is built from the possibly rewritten URL plus user, password and
				// method, so an ISAPI path has its own Digest entry.
				str = DigestAuthUtils.getDigestCache(str);

				if (str != null) {
					builder.append("Authorization: Digest ");
					builder.append(str);
					builder.append("\r\n");
				} else {
					// Basic is used only when no Digest entry is cached; if getBasicAuthString
					// returns null, no Authorization header is sent.
					str = WebCamUtils
							.getBasicAuthString(strUsername, strPassword);

					if (str != null) {
						builder.append("Authorization: Basic ");
						builder.append(str);
						builder.append("\r\n");
					}
				}
			}

			// The blank line ends the headers and the body follows directly.
			builder.append("\r\n");

			if (strContent != null && strContent.length() > 0)
				builder.append(strContent);

			// The first attempt uses the library's connect and read timeouts; the Digest retry
			// below uses a 15000 ms read timeout.
			socket = WebCamUtils.createSocketAndConnect(strHost, iPort, bIsHttps,
					WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
			InputStream is = socket.getInputStream();

			socket.getOutputStream().write(builder.toString().getBytes());

			strResponse = ResourceUtils.readAsStringFromInputStream(is);

			// if 401 (auth failed) then try Digest auth if available
			if (StringUtils.contains(strResponse, "401 Unauthorized")) {
				String strAuth;
				String strContent2;

				CloseUtils.close(socket);

				// The header block, from after the status line up to the blank line, goes to
				// DigestAuthUtils, which caches the challenge so later requests with the same key
				// send Digest first.
				strAuth = StringUtils.getValueBetween(strResponse, "\r\n", "\r\n\r\n");
				strContent2 = DigestAuthUtils.storeDigestCacheForResponse(strUrl,
						strUsername, strPassword, "PUT", strAuth);
				strContent2 = DigestAuthUtils.getDigestCache(strContent2);

				// resend with Digest authorization
				String strContent3 = builder.toString();
				// Swaps the whole Authorization line of the first request for the Digest one and
				// resends the same body on a fresh socket, because the first socket was closed
				// above.
				int start = StringUtils.indexOf(strContent3, "Authorization: ",
						0, false);
				int end = StringUtils.indexOf(strContent3, "\r\n", start, true);
				String s1 = strContent3.substring(start, end);
				String s2 = "Authorization: Digest " + strContent2 + "\r\n";

				strContent3 = strContent3.replace(s1, s2);

				socket = WebCamUtils.createSocketAndConnect(strHost, iPort, bIsHttps,
						WebCamUtils.CONN_TIMEOUT,
						15000);

				is = socket.getInputStream();

				socket.getOutputStream().write(strContent3.getBytes());

				strResponse = ResourceUtils.readAsStringFromInputStream(is);
			}

			// Success is judged only by the body's status code; the HTTP status line is not
			// checked.
			bSuccess = StringUtils.contains(strResponse,
					"<statusCode>1</statusCode>");
		} catch (Exception e) {
		} finally {
			CloseUtils.close(socket);
		}

		// auto-select ISAPI or PSIA
		if (pUseIsapi.get() == -1) {
			if (StringUtils.contains(strUrlOrig, "/PSIA/")) {
				if (bSuccess == false
						&& (StringUtils.contains(strResponse,
								"<statusString>Invalid Operation</statusString>") || StringUtils
								.contains(strResponse, "405 Method Not Allowed"))) {
					pUseIsapi.set(1);
					bSuccess = sendCmd(strUrlOrig, strUsername, strPassword,
							strContent, pUseIsapi);
				} else if (bSuccess) {
					pUseIsapi.set(0);
				}
			}
		}

		return bSuccess;
	}

	@Override
	public boolean gotoHomePosition() {
		getRealUrlRootIfNeeded();

		if (_strRealUrlRoot == null)
			return false;

		// PUT /PSIA/PTZ/channels/<ID>/homeposition/goto
		String url = _strRealUrlRoot
				+ "/PSIA/PTZ/channels/1/homeposition/goto";

		return sendCmd(url, getUsername(), getPassword(), null, _pUseIsapiPath);
	}

	@Override
	public boolean gotoPreset(int iPreset) {
		getRealUrlRootIfNeeded();

		if (_strRealUrlRoot == null)
			return false;

		// PUT
		// /PSIA/PTZ/channels/<ID>/presets/<presetID>/goto
		String url = _strRealUrlRoot
				+ String.format("/PSIA/PTZ/channels/1/presets/%1$d/goto",
						iPreset);

		return sendCmd(url, getUsername(), getPassword(), null, _pUseIsapiPath);
	}

	@Override
	public boolean setPreset(int iPreset) {
		getRealUrlRootIfNeeded();

		if (_strRealUrlRoot == null)
			return false;

		// PUT
		// /PSIA/PTZ/channels/<ID>/presets/<presetID>
		String url = _strRealUrlRoot
				+ String.format("/PSIA/PTZ/channels/1/presets/%1$d", iPreset);
		String strContent = String.format("<PTZPreset><id>%1$d</id>"
				+ "<presetName>Preset %2$d</presetName></PTZPreset>", iPreset,
				iPreset);

		return sendCmd(url, getUsername(), getPassword(), strContent,
				_pUseIsapiPath);
	}

	@Override
	public boolean panKeyDown(PanDirection panDirection) {
		getRealUrlRootIfNeeded();

		if (_strRealUrlRoot == null)
			return false;
		
		boolean bSuccess = false;
		
		// PUT
		// /PSIA/PTZ/channels/<ID>/continuous
		String url = _strRealUrlRoot
				+ "/PSIA/PTZ/channels/1/continuous";
		String strContent = null;

		switch (panDirection) {
		case Down:
			// Speed is 60 percent of full scale: -100 * 60 / 100 = -60 tilts down, and the
			// positive +60 cases move up or right.
			strContent = String.format("<PTZData>" + "<pan>0</pan>"
					+ "<tilt>%1$d</tilt>" + "</PTZData>", -100 * 60 / 100);
			break;
		case Left:
			strContent = String.format("<PTZData>" + "<pan>%1$d</pan>"
					+ "<tilt>0</tilt>" + "</PTZData>", -100 * 60 / 100);
			break;
		case Right:
			strContent = String.format("<PTZData>" + "<pan>%1$d</pan>"
					+ "<tilt>0</tilt>" + "</PTZData>", 100 * 60 / 100);
			break;
		case Up:
			strContent = String.format("<PTZData>" + "<pan>0</pan>"
					+ "<tilt>%1$d</tilt>" + "</PTZData>", 100 * 60 / 100);
			break;
		}
		
		// A direction outside the four cases leaves the body null, sends nothing and returns
		// false.
		if (strContent != null) {
			bSuccess = sendCmd(url, getUsername(), getPassword(), strContent,
					_pUseIsapiPath);
		}

		return bSuccess;
	}

	@Override
	public boolean panKeyUp(PanDirection panDirection) {
		String url = _strRealUrlRoot + "/PSIA/PTZ/channels/1/continuous";
		String strContent = "<PTZData><pan>0</pan><tilt>0</tilt></PTZData>";

		return sendCmd(url, getUsername(), getPassword(), strContent,
				_pUseIsapiPath);
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM zoom) {
		getRealUrlRootIfNeeded();

		if (_strRealUrlRoot == null)
			return false;
		
		boolean bSuccess = false;
		
		// PUT
		// /PSIA/PTZ/channels/<ID>/continuous

		String url = _strRealUrlRoot + "/PSIA/PTZ/channels/1/continuous";
		String strContent = null;

		switch (zoom) {
		case IN:
			strContent = String.format("<PTZData>" + "<zoom>%1$d</zoom>"
					+ "</PTZData>", 100 * 60 / 100);
			break;
		case OUT:
			strContent = String.format("<PTZData>" + "<zoom>%1$d</zoom>"
					+ "</PTZData>", -100 * 60 / 100);
			break;
		}
		
		if (strContent != null) {
			bSuccess = sendCmd(url, getUsername(), getPassword(), strContent,
				_pUseIsapiPath);
		}
		
		return bSuccess;
	}

	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM zoom) {
		// Like panKeyUp, this relies on the root resolved by an earlier call.
		String url = _strRealUrlRoot + "/PSIA/PTZ/channels/1/continuous";
		String strContent = "<PTZData><zoom>0</zoom></PTZData>";

		return sendCmd(url, getUsername(), getPassword(), strContent,
				_pUseIsapiPath);
	}

	@Override
	public AudioStub createAudio() {
		AudioStub audio = super.createAudio();
		
		if (audio != null) {
			AudioPushBlocks audioPushBlocks= (AudioPushBlocks)audio;
			
			
			audioPushBlocks.setRecordOnlyDelegate(new CameraHikvisionSdkPlay.RecordPart(
					_strRealUrlRoot, getUsername(), getPassword(), 
					audioPushBlocks));
		}

		return audio;
	}
	
	/**
	 * Provider for this driver: not a DVR, with one port override named "RTSP", which matches the
	 * key getRtspUrl reads.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {


		public CameraProvider(String cameraMake, String cameraModel) {
			super(cameraMake, cameraModel, CAPABILITIES);
		}

		@Override
		public boolean isDvr() {
			return false;
		}
		
		@Override
		public int getPortOverrideCount() {
			return 1;
		}
		
		@Override
		public String getPortOverrideName(int iIndex) {
			return "RTSP";
		}
		
		@Override
		public String getComment() {
			return "Requires RTSP for higher quality and audio. " +
					"Enter stream number in Ch.# field. Lower resolution/framerate if audio stutters.";
		}

	}

// ====================================
// Extra Buttons
// ====================================
	
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = { 
		ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
		ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
		
		ExtraButtons.EXTRA_LABEL.IRIS_INCR,
		ExtraButtons.EXTRA_LABEL.IRIS_DECR,
		
		ExtraButtons.EXTRA_LABEL.AC_MODE_OPTIONS,
		ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS,
		ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS,
		ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS
		};

	/**
	 * Submenu for AC_MODE_OPTIONS; extraButtonKeyDown maps these entries to the IrcutFilterType
	 * values auto, day and night.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabelsAcMode = { 
		ExtraButtons.EXTRA_LABEL.MODE_DEFAULT,
		ExtraButtons.EXTRA_LABEL.DAY_MODE,
		ExtraButtons.EXTRA_LABEL.NIGHT_MODE, };

	/**
	 * Submenu for PATROL_OPTIONS; both entries act on patrol 1.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabelsPatrol = { 
		ExtraButtons.EXTRA_LABEL.PATROL,
		ExtraButtons.EXTRA_LABEL.STOP, };
	
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iIndex);
	}

	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel) {
		ExtraButtons.EXTRA_LABEL[] labels = null;

		if (ExtraButtons.EXTRA_LABEL.AC_MODE_OPTIONS.getLabel().equals(strLabel)) {
			labels = g_extraLabelsAcMode;
		} else if (ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel)) {
			labels = ExtraButtons.g_extraLabelsLight;
		} else if (ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS.getLabel().equals(strLabel)) {
			labels = ExtraButtons.g_extraLabelsMotion;
		} else if (ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS.getLabel().equals(strLabel)) {
			labels = g_extraLabelsPatrol;
		}

		return labels;
	}
	
	/**
	 * Fallback motion switch on the motionDetectionExt document: GET the XML, rewrite the first
	 * <enabled> value and PUT the whole document back. Returns true if the state already matches,
	 * and false if the tag is missing or the PUT reply lacks <subStatusCode>ok</subStatusCode>.
	 */
	boolean turnMdOnOff2(boolean bMdOn) {
		boolean success = true;
		// The counter allows exactly one pass through the loop.
		int iRetries = 1;

		String strGet = _strRealUrlRoot + "/ISAPI/System/Video/inputs/channels/1/motionDetectionExt";
		
		String strPut = "PUT /ISAPI/System/Video/inputs/channels/1/motionDetectionExt HTTP/1.0\r\n";

		while (iRetries-- > 0) {

			String strCurrent = null;
			Socket socket = null;

			// enabled is the only tag that needs to be modified
			strCurrent = WebCamUtils.loadWebCamTextManual(strGet,
					getUsername(), getPassword(), 15000);

			// enabled tag may be missing
			if (StringUtils.contains(strCurrent, "<enabled>")) {
				// Only a mismatch triggers a PUT. Example: the reply holds
				// <enabled>false</enabled> and bMdOn is true, so contains(...) is false, which
				// differs from true, and the value is changed to true.
				if (strCurrent.contains("<enabled>true</enabled>") != bMdOn) {
					// before ends at the index found for <enabled> and after starts at the index
					// found for </enabled>, so only the text between them is replaced.
					int start = StringUtils.indexOf(strCurrent,
							"<enabled>", 0, true);
					String before = strCurrent.substring(0, start);
					int end = StringUtils.indexOf(strCurrent, "</enabled>",
							start, false);
					String after = strCurrent.substring(end);

					strCurrent = before + (bMdOn ? "true" : "false") + after;

					// ====================
					// PUT
					// ====================
					// request line
					StringBuilder builder = new StringBuilder();
					// Uses the same auth choice as sendCmd, with the cache keyed on strGet and
					// method PUT.
					String strRequestLine = strPut;
					builder.append(strRequestLine);

					// ================================
					// Send Request
					// ================================
					if (true) {
						String str;

						// search for existing Digest authentication
						str = DigestAuthUtils.getDigestCacheKeyMethod(strGet,
								getUsername(), getPassword(), "PUT");
						str = DigestAuthUtils.getDigestCache(str);

						if (str != null) {
							builder.append("Authorization: Digest ");
							builder.append(str);
							builder.append("\r\n");
						} else {
							str = WebCamUtils.getBasicAuthString(
									getUsername(), getPassword());

							if (str != null) {
								builder.append("Authorization: Basic ");
								builder.append(str);
								builder.append("\r\n");
							}
						}
					}

					// Length of the edited document, which is the whole body.
					builder.append("Content-Length: " + strCurrent.length()
							+ "\r\n");
					builder.append("Connection: close\r\n");
					builder.append("\r\n");
					builder.append(strCurrent);

					// ================================
					// Read Response
					// ================================
					String strResponse = null;

					try {
						socket = WebCamUtils.createSocketAndConnect(_strRealUrlRoot, -1,
								WebCamUtils.CONN_TIMEOUT, 15000);
						InputStream is = socket.getInputStream();

						socket.getOutputStream().write(builder.toString().getBytes());

						strResponse = ResourceUtils.readAsStringFromInputStream(is);

						// if 401 (auth failed) then try Digest auth if
						// available
						if (StringUtils.contains(strResponse,
								"401 Unauthorized")) {
							String strAuth;

							CloseUtils.close(socket);

							// From here strCurrent holds the Digest string; the resend does not
							// lose the document because it is already inside builder.
							strAuth = StringUtils.getValueBetween(strResponse, "\r\n", "\r\n\r\n");
							socket = null;
							strCurrent = DigestAuthUtils
									.storeDigestCacheForResponse(strGet,
											getUsername(), getPassword(),
											"PUT", strAuth);
							strCurrent = DigestAuthUtils
									.getDigestCache(strCurrent);

							// resend with Digest authorization
							String strContent = builder.toString();

							start = StringUtils.indexOf(strContent,"Authorization: ", 0,
									false);
							end = StringUtils.indexOf(strContent, "\r\n",
									start, true);
							String s1 = strContent.substring(start, end);
							String s2 = "Authorization: Digest "
									+ strCurrent + "\r\n";

							strContent = strContent.replace(s1, s2);

							socket = WebCamUtils.createSocketAndConnect(
									_strRealUrlRoot, -1, WebCamUtils.CONN_TIMEOUT, 15000);

							InputStream
							is2 = socket.getInputStream();

							socket.getOutputStream().write(
									strContent.getBytes());

							strResponse = ResourceUtils
							.readAsStringFromInputStream(is2);
						}

						// Success here is <subStatusCode>ok</subStatusCode>, not the
						// <statusCode>1</statusCode> that sendCmd checks.
						success = StringUtils.contains(strResponse,
								"<subStatusCode>ok</subStatusCode>");

					} catch (Exception e) {
						success = false;
					} finally {
						CloseUtils.close(socket);
					}
				}
			} else {
				// No <enabled> tag in the ext document either, so the switch reports failure.
				success = false;
			}
		}

		return success;
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL buttonLabel) {
        getRealUrlRootIfNeeded();
		
		if (_strRealUrlRoot == null)
			return false;
		
		boolean success = false;
        // Signed speed for focus and iris: +60 for INCR and -60 for DECR; extraButtonKeyUp sends 0
        // to stop.
        int iMotionLevel = 60;

		switch (buttonLabel) {
		case FOCUS_DECR:
		case FOCUS_INCR: 
			success = sendCmd(
					_strRealUrlRoot + "/PSIA/System/Video/inputs/channels/1/focus",
					getUsername(), getPassword(),
					String.format("<FocusData><focus>%1$d</focus></FocusData>",
							buttonLabel == ExtraButtons.EXTRA_LABEL.FOCUS_INCR ? iMotionLevel : -iMotionLevel
							),
					_pUseIsapiPath);
			break;

		case IRIS_DECR:
		case IRIS_INCR: 
			success = sendCmd(
					_strRealUrlRoot + "/PSIA/System/Video/inputs/channels/1/iris",
					getUsername(), getPassword(),
					String.format("<IrisData><iris>%1$d</iris></IrisData>",
							buttonLabel == ExtraButtons.EXTRA_LABEL.IRIS_INCR ? iMotionLevel : -iMotionLevel
							),
					_pUseIsapiPath);
			break;
			
		case MODE_DEFAULT:
		case DAY_MODE:
		case NIGHT_MODE:
			// The URL already uses /ISAPI/, so the rewrite never changes it and it cannot settle
			// _pUseIsapiPath.
			success = sendCmd(
					_strRealUrlRoot + "/ISAPI/Image/channels/1/ircutFilter",

					getUsername(),
					getPassword(),

					String.format(
							"<IrcutFilter><IrcutFilterType>%1$s</IrcutFilterType></IrcutFilter>",
							(buttonLabel == ExtraButtons.EXTRA_LABEL.MODE_DEFAULT ? "auto" : 
								(buttonLabel == ExtraButtons.EXTRA_LABEL.DAY_MODE ? "day" : "night"))),

					_pUseIsapiPath);
			break;
			
		case LIGHT_ON:
		case LIGHT_OFF:
			// The /PSIA/Custom/ path is never rewritten to ISAPI, but because it contains /PSIA/
			// it can still settle the shared _pUseIsapiPath while that is undecided.
			success = sendCmd(
					_strRealUrlRoot + "/PSIA/Custom/SelfExt/PTZ/channels/1/Light/" + (buttonLabel == ExtraButtons.EXTRA_LABEL.LIGHT_ON ? "start" : "stop"), 

					getUsername(),
					getPassword(),

					null, _pUseIsapiPath);

			// fall back to ISAPI aux control
			if (success == false) {
				// Aux control 1 is used as the light, and the body carries on or off.
				success = sendCmd(
						_strRealUrlRoot + "/ISAPI/PTZCtrl/channels/1/auxcontrols/1", 

						getUsername(),
						getPassword(),

						String.format("<PTZAux><id>1</id><type>LIGHT</type><status>%1$s</status></PTZAux>",
								buttonLabel == ExtraButtons.EXTRA_LABEL.LIGHT_ON ? "on" : "off"), 

						_pUseIsapiPath);
			}
			break;

		case MOTION_ON:
		case MOTION_OFF: {
			boolean bMdOn = buttonLabel == ExtraButtons.EXTRA_LABEL.MOTION_ON;
			String strGet = _strRealUrlRoot + "/ISAPI/System/Video/inputs/channels/1/motionDetection";
			Socket socket = null;
			String strPut = null;

			// enabled is the only tag that needs to be modified
			String strCurrent = WebCamUtils.loadWebCamTextManual(strGet,
					getUsername(), getPassword(), 15000);

			// enabled tag may be missing, then try motionDetectionExt
			if (StringUtils.contains(strCurrent, "<enabled>")) {
				// Mirrors turnMdOnOff2 on the motionDetection document, plus the sensitivity
				// change below; a state that already matches returns true without a PUT.
				if (strCurrent.contains("<enabled>true</enabled>") != bMdOn) {
					int start = StringUtils.indexOf(strCurrent,
							"<enabled>", 0, true);
					String before = strCurrent.substring(0, start);
					int end = StringUtils.indexOf(strCurrent, "</enabled>",
							start, false);
					String after = strCurrent.substring(end);

					strCurrent = before + (bMdOn ? "true" : "false") + after;

					// raise a zero sensitivity level to 40
					strCurrent = strCurrent.replace(
							"<sensitivityLevel>0</sensitivityLevel>",
							"<sensitivityLevel>40</sensitivityLevel>");

					// ====================
					// PUT
					// ====================
					// request line
					StringBuilder builder = new StringBuilder();
					strPut = "PUT /ISAPI/System/Video/inputs/channels/1/motionDetection HTTP/1.0\r\n";
					String strRequestLine = strPut;
					builder.append(strRequestLine);

					// ================================
					// Send Request
					// ================================
					if (true) {
						String str;

						// search for existing Digest authentication
						str = DigestAuthUtils.getDigestCacheKeyMethod(strGet,
								getUsername(), getPassword(), "PUT");
						str = DigestAuthUtils.getDigestCache(str);

						if (str != null) {
							builder.append("Authorization: Digest ");
							builder.append(str);
							builder.append("\r\n");
						} else {
							str = WebCamUtils.getBasicAuthString(
									getUsername(), getPassword());

							if (str != null) {
								builder.append("Authorization: Basic ");
								builder.append(str);
								builder.append("\r\n");
							}
						}
					}

					builder.append("Content-Length: " + strCurrent.length()
							+ "\r\n");
					builder.append("Connection: close\r\n");
					builder.append("\r\n");
					builder.append(strCurrent);

					// ================================
					// Read Response
					// ================================
					String strResponse = null;

					try {
						socket = WebCamUtils.createSocketAndConnect(_strRealUrlRoot, -1,
								WebCamUtils.CONN_TIMEOUT, 15000);
						InputStream is = socket.getInputStream();

						socket.getOutputStream().write(builder.toString().getBytes());

						strResponse = ResourceUtils.readAsStringFromInputStream(is);

						// if 401 (auth failed) then try Digest auth if
						// available
						if (StringUtils.contains(strResponse,
								"401 Unauthorized")) {
							String strAuth;

							CloseUtils.close(socket);

							strAuth = StringUtils.getValueBetween(strResponse, "\r\n", "\r\n\r\n");
							socket = null;
							// As in turnMdOnOff2, strCurrent now holds the Digest string while the
							// body is already in builder.
							strCurrent = DigestAuthUtils
									.storeDigestCacheForResponse(strGet,
											getUsername(), getPassword(),
											"PUT", strAuth);
							strCurrent = DigestAuthUtils
									.getDigestCache(strCurrent);

							// resend with Digest authorization
							String strContent = builder.toString();

							start = StringUtils.indexOf(strContent,"Authorization: ", 0,
									false);
							end = StringUtils.indexOf(strContent, "\r\n",
									start, true);
							String s1 = strContent.substring(start, end);
							String s2 = "Authorization: Digest "
									+ strCurrent + "\r\n";

							strContent = strContent.replace(s1, s2);

							socket = WebCamUtils.createSocketAndConnect(
									_strRealUrlRoot, -1, WebCamUtils.CONN_TIMEOUT, 15000);

							InputStream
							is2 = socket.getInputStream();

							socket.getOutputStream().write(
									strContent.getBytes());

							strResponse = ResourceUtils
							.readAsStringFromInputStream(is2);
						}

						success = StringUtils.contains(strResponse,
								"<subStatusCode>ok</subStatusCode>");

					} catch (Exception e) {
						success = false;
					} finally {
						CloseUtils.close(socket);
					}
				} else {
					success = true;
				}
			} else {
				// When motionDetection has no <enabled> tag, the work passes to the
				// motionDetectionExt document.
				success = turnMdOnOff2(bMdOn);
			}
			} break;

		case PATROL: {
			// Patrol 1 is fixed for both start and stop.
			int iPatrolId = 1;
			String url = _strRealUrlRoot
					+ String.format(
							"/ISAPI/PTZCtrl/channels/1/patrols/%1$d/start",
							iPatrolId);

			success = sendCmd(url, getUsername(), getPassword(), null, _pUseIsapiPath);
			} break;

		case STOP: {
			int iPatrolId = 1;
			String url = _strRealUrlRoot
					+ String.format(
							"/ISAPI/PTZCtrl/channels/1/patrols/%1$d/stop",
							iPatrolId);

			success = sendCmd(url, getUsername(), getPassword(), null, _pUseIsapiPath);
			} break;
		}
		
		return success;
	}

	
	@Override
	public boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL buttonLabel) {
		boolean success = false;

		switch (buttonLabel) {
		case FOCUS_INCR:
		case FOCUS_DECR: 
			success = sendCmd(
					_strRealUrlRoot + "/PSIA/System/Video/inputs/channels/1/focus",
					getUsername(), getPassword(),
					String.format("<FocusData><focus>%1$d</focus></FocusData>", 
							0
							), 
					_pUseIsapiPath);
			break;

		case IRIS_INCR:
		case IRIS_DECR: 
			success = sendCmd(
					_strRealUrlRoot + "/PSIA/System/Video/inputs/channels/1/iris",
					getUsername(), getPassword(),
					String.format("<IrisData><iris>%1$d</iris></IrisData>", 
							0
							), 
					_pUseIsapiPath);
			break;
		}
		
		return success;
	}
}
