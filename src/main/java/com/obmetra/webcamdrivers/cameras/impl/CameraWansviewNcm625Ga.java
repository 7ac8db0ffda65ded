/*
 * Drives Wansview-family IP cameras by building an RTSP stream URL and by sending HTTP CGI
 * commands under /hy-cgi for presets, pan control, the relay, infrared, patrol scans and motion
 * detection. getRtspUrl resolves the camera's real URL root through an HTTP 302 redirect and
 * caches it in _strRealUrlRoot. Every CGI method puts that root in front of its command path, so
 * those commands depend on getRtspUrl having succeeded first. The nested provider offers one RTSP
 * port override, and the extra-button methods map menu labels to submenus and submenu labels to
 * CGI requests.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraWansviewNcm625Ga extends CameraStubRtsp
{
	static final String TAG = "CameraWansviewNcm625Ga";

	/**
	 * Declares a single port override slot named "RTSP", which getRtspUrl reads back by that exact
	 * name, and a hint that the Ch.# field selects the stream.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String make, String model)
		{
			super(make, model, CAPABILITIES);
		}

		@Override
		public int getPortOverrideCount() {
			return 1;
		}

		@Override
		public String getPortOverrideName(int index) {
			return "RTSP";
		}

		@Override
		public String getComment() {
			return "Enter stream number in Ch.# field.";
		}

		@Override
		public boolean isDvr() {
			return false;
		}
	}

	public static final String CAMERA_WANSVIEW_NCM625GA = "Wansview NCM-624GA/625GA";
	public static final String CAMERA_WANSVIEW_NCM62xGB = "Wansview NCM-620GA/620GB/622GB/631GB";
	public static final String CAMERA_WANSVIEW_NCM628W = "Wansview NCM-628W/NCM-630GB";
	public static final String CAMERA_WANSVIEW_W2 = "Wansview W2";
	public static final String CAMERA_WANSVIEW_Q3_W3 = "Wansview Q3/W3";
	public static final String CAMERA_WANSVIEW_K2 = "Wansview K2";
	public static final String CAMERA_WANSVIEW_K3 = "Wansview K3";
	public static final String CAMERA_WANSVIEW_NCM751GA = "Wansview NCM-751GA";
	public static final String CAMERA_DBPOWER_C754 = "DBPOWER C754";
	public static final String CAMERA_ZONEWAY_NC6XX_V2 = "Zoneway NC6xx (v2)";
	public static final String CAMERA_FALEEMI_FSC776_880 = "Faleemi FSC776/880";
	public static final String CAMERA_7LINKS_IPC380 = "7Links IPC-380";
	static final String _CAMERA_WANSVIEW = "Wansview";
	static final String _CAMERA_IDEANEXT = "IdeaNext";
	static final String _CAMERA_7LINKS = "7Links";
	/**
	 * Maps further make/model names onto the display constants above; for example IdeaNext USC1704
	 * is handled as the NCM-624GA/625GA entry. A new array is built on each call.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		final CameraProviderInterface.CompatibleMakeModel[] compatibleMakeModels = {
			new CameraProviderInterface.CompatibleMakeModel(_CAMERA_WANSVIEW, "Wansview NCM-628W", CAMERA_WANSVIEW_NCM628W),
			new CameraProviderInterface.CompatibleMakeModel(_CAMERA_IDEANEXT, "IdeaNext USC1704", CAMERA_WANSVIEW_NCM625GA),
			new CameraProviderInterface.CompatibleMakeModel(_CAMERA_WANSVIEW, "Wansview K1", CAMERA_WANSVIEW_NCM751GA),
			new CameraProviderInterface.CompatibleMakeModel(_CAMERA_7LINKS, "7Links IPC-800", CAMERA_7LINKS_IPC380),
		};
		return compatibleMakeModels;
	}

	public CameraWansviewNcm625Ga(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		_iImageBufferKiloBytes = 300;
		_bKeepConnectionUntilLogout = true;
	}
	
	static final String URL_PATH_RTSP = "/live/ch%1$d";

	String _strRealUrlRoot;
	
	@Override
	protected String getRtspUrl(int iWidth, int iHeight, boolean bForeground) {
		// The redirect lookup runs once and its result is cached. If it yields null, the method
		// returns null and the lookup runs again on the next call.
		if (_strRealUrlRoot == null)
			_strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
		if (_strRealUrlRoot == null)
			return null;
		String cam = getProvider().getCameraMakeModel();
		int iDefault = 2;
		if (StringUtils.equals(CAMERA_WANSVIEW_K2, cam)) iDefault = 1;
		// Ch.# is one-based but the stream path is zero-based. Without a usable Ch.#, the default
		// of 2 gives /live/ch1, except on the K2, where the default of 1 gives /live/ch0. Ch.# 3
		// gives /live/ch2.
		int i = StringUtils.toint(m_strCamInstance, iDefault)-1;
		
		// A positive RTSP override replaces the port and passes true as the fourth conversion
		// flag. Otherwise the default port is replaced with -1, and that flag is false only for a
		// K3 requested in the foreground.
		int iPortOverride = StringUtils.toint(getPortOverrides().get("RTSP"), -1);
		if (iPortOverride > 0)
			return convertHttpUrlToRtsp(WebCamUtils.changeToOptionalRtspTcpUdpAndPort(_strRealUrlRoot + String.format(URL_PATH_RTSP, i), iPortOverride), getUsername(), getPassword(), true, false);
		else
			return convertHttpUrlToRtsp(WebCamUtils.replaceDefaultPort(_strRealUrlRoot + String.format(URL_PATH_RTSP, i), -1), getUsername(), getPassword(), (!(bForeground && StringUtils.equals(CAMERA_WANSVIEW_K3, cam))), false);
	}

	@Override
	public boolean gotoPreset(int iWhich) {
		// Success here only means the request returned text; it does not confirm that the camera
		// moved.
		String cmd = "/hy-cgi/ptz.cgi?cmd=preset&act=goto&number=" + iWhich;
		return WebCamUtils.loadWebCamTextManual(_strRealUrlRoot + cmd, getUsername(), getPassword(), 15000) != null;
	}
	
	@Override
	public boolean setPreset(int iWhich) {
		String cmd = "/hy-cgi/ptz.cgi?cmd=preset&act=set&status=1&number=" + iWhich;
		return WebCamUtils.loadWebCamTextManual(_strRealUrlRoot + cmd, getUsername(), getPassword(), 15000) != null;
	}

	////// act=up|down|left|right|stop
	@Override
	public boolean panKeyDown(PanDirection dir) {
		// Only the four directions map to a ptzctrl act. Any other direction leaves cmd null, so
		// the method returns false without sending a request.
		String act;
		switch (dir) {
		case Left:
			act = "left";
			break;
		case Right:
			act = "right";
			break;
		case Up:
			act = "up";
			break;
		case Down:
			act = "down";
			break;
		default:
			act = null;
			break;
        }

		String cmd = null;
		if (act != null)
			cmd = "/hy-cgi/ptz.cgi?cmd=ptzctrl&act=" + act;
		return cmd != null && WebCamUtils.loadWebCamTextManual(_strRealUrlRoot + cmd, getUsername(), getPassword(), 15000) != null;
	}
	
	@Override
	public boolean panKeyUp(PanDirection dir) {
		// Sends act=stop whatever the direction, so a single release ends any movement that
		// panKeyDown started.
		return WebCamUtils.loadWebCamTextManual(_strRealUrlRoot + "/hy-cgi/ptz.cgi?cmd=ptzctrl&act=stop", getUsername(), getPassword(), 15000) != null;
	}

	@Override
	public boolean setRelay(int iRelay, boolean bOn) {
		String cmd = "/hy-cgi/device.cgi?cmd=relayctrl&enable=%1$s";
		String strResult = WebCamUtils.loadWebCamTextManual(_strRealUrlRoot + String.format(cmd, bOn ? "on" : "off"), getUsername(), getPassword(), 15000);
		// Success is judged by the response containing "Success", whereas the other commands
		// accept any returned text.
		return StringUtils.contains(strResult, "Success");
	}

	static final int CAPABILITIES = 37405;

	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = { ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS, ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS, ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS};
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabelsLight = { ExtraButtons.EXTRA_LABEL.LIGHT_OFF, ExtraButtons.EXTRA_LABEL.LIGHT_ON };
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabelsPatrol = { ExtraButtons.EXTRA_LABEL.PAN_HORZ, ExtraButtons.EXTRA_LABEL.PAN_VERT, ExtraButtons.EXTRA_LABEL.STOP };

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iWhich) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iWhich);
	}

	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel) {
		// Submenus are matched by label text. Motion reuses the shared motion list, and an unknown
		// label yields null.
		if (ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel))
			return g_extraLabelsLight;
		else if (ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS.getLabel().equals(strLabel))
			return g_extraLabelsPatrol;
		else if (ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS.getLabel().equals(strLabel))
			return ExtraButtons.g_extraLabelsMotion;
		else
			return null;
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL lbl) {
		String cmd = null;
		// Labels without a case leave cmd null, and the method then returns false. The light
		// buttons switch infrared between close and auto.
		switch (lbl) {
		case LIGHT_OFF:
			cmd = "/hy-cgi/irctrl.cgi?cmd=setinfrared&infraredstatus=close";
			break;
		case LIGHT_ON:
			cmd = "/hy-cgi/irctrl.cgi?cmd=setinfrared&infraredstatus=auto";
			break;
		case PAN_HORZ:
			cmd = "/hy-cgi/ptz.cgi?cmd=ptzctrl&act=hscan";
			break;
		case PAN_VERT:
			cmd = "/hy-cgi/ptz.cgi?cmd=ptzctrl&act=vscan";
			break;
		case STOP:
			cmd = "/hy-cgi/ptz.cgi?cmd=ptzctrl&act=stop";
			break;
			
		case MOTION_OFF:
		case MOTION_ON:
			cmd = "/hy-cgi/alarm.cgi?cmd=setmdattr&enable=%1$d&index=0";
			// MOTION_ON formats enable=1 and MOTION_OFF formats enable=0, both with index=0.
			cmd = String.format(cmd, (lbl == ExtraButtons.EXTRA_LABEL.MOTION_ON) ? 1 : 0);
			break;
		
		}
		return cmd != null && WebCamUtils.loadWebCamTextManual(String.format(_strRealUrlRoot + cmd, getUsernameUrlEncoded(), getPasswordUrlEncoded()), getUsername(), getPassword(), 15000) != null;
	}

}
