/*
 * Drives an MJPEG camera whose configured address is first resolved through an HTTP 302 redirect.
 * The resolved root is cached in _strRealUrlRoot by getJpegUrl, and every pan, preset and patrol
 * command is built on it. This means these commands rely on getJpegUrl having resolved it first.
 * Each command reports true when any text reply arrives within 15 seconds, whatever that reply
 * says. Pressing a pan key sends a move command with step 15, and releasing any key sends a stop.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface.CompatibleMakeModel;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.ExtraButtons.EXTRA_LABEL;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraQqzm720pCamera extends CameraStubMjpeg {
	public static final String CAMERA_QQZM_720P = "QQZM 720p camera";
	static final String URL_PATH_IMAGE = "/goform/videostream.cgi";
	/**
	 * The only top-level extra button; it opens the patrol list below.
	 */
	static final EXTRA_LABEL[] g_extraLabels = new EXTRA_LABEL[] {
			EXTRA_LABEL.PATROL_OPTIONS,
	};
	/**
	 * The four actions shown after the patrol options button is pressed, handled in
	 * extraButtonKeyDown.
	 */
	static final EXTRA_LABEL[] g_extraLabelsPatrol = new EXTRA_LABEL[] {
			EXTRA_LABEL.PATROL,
			EXTRA_LABEL.PAN_HORZ,
			EXTRA_LABEL.PAN_VERT,
			EXTRA_LABEL.STOP,
	};
	static final int CAPABILITIES = 32781;
	
	/**
	 * Lists another model name that this driver also serves.
	 */
	public static CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CompatibleMakeModel[] {
			new CompatibleMakeModel("QQZM", "QQZM IPA01-308NP", CAMERA_QQZM_720P),
		};
	}
	
	/**
	 * The address after the redirect; it stays null while resolution fails and is retried on each
	 * getJpegUrl.
	 */
	String _strRealUrlRoot;
	public CameraQqzm720pCamera(CameraProviderInterface cpFactory, String strUrlRoot, String strUsername, String strPassword) {
		super(cpFactory, strUrlRoot, strUsername, strPassword);
	}

	@Override
	protected String getJpegUrl(int iWidth, int iHeight, boolean bForeground) {
		if (_strRealUrlRoot == null) {
			_strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
		}
		
		// A null URL means no frame can be fetched this time; resolution is tried again on the
		// next call.
		if (_strRealUrlRoot == null)
			return null;
		return _strRealUrlRoot + URL_PATH_IMAGE;
	}
	
	@Override
	public boolean gotoPreset(int iPresetNumber) {
		// The preset number is sent as _position; success only means a reply came back.
		String strUrl = _strRealUrlRoot + "/cgi-bin/ptzCtrl.cgi?cmd=ptzTurnDefaule&speed=3&lastTime=5&_position=" + iPresetNumber;
		String str = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
		return str != null;
	}
	
	@Override
	public boolean setPreset(int iPresetNumber) {
		String strUrl = _strRealUrlRoot + "/cgi-bin/ptzCtrl.cgi?cmd=ptzSetDefault&speed=3&lastTime=5&_position=" + iPresetNumber;
		String str = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
		return str != null;
	}
	
	@Override
	public boolean panKeyDown(PanDirection dir) {
		String strUrl = null;
		// Any direction other than these four leaves strUrl null and returns false.
		switch (dir) {
		case Left:
			strUrl = _strRealUrlRoot + "/cgi-bin/ptzCtrl.cgi?cmd=ptzLeft&speed=1&step=15";
			break;
		case Right:
			strUrl = _strRealUrlRoot + "/cgi-bin/ptzCtrl.cgi?cmd=ptzRight&speed=1&step=15";
			break;
		case Up:
			strUrl = _strRealUrlRoot + "/cgi-bin/ptzCtrl.cgi?cmd=ptzUp&speed=1&step=15";
			break;
		case Down:
			strUrl = _strRealUrlRoot + "/cgi-bin/ptzCtrl.cgi?cmd=ptzDown&speed=1&step=15";
			break;
		}

		if (strUrl != null) {
			String str = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			return str != null;
		}
		return false;
	}
	
	@Override
	public boolean panKeyUp(PanDirection dir) {
		// The same stop command is sent whatever the direction, and it matches the STOP button.
		String strUrl = _strRealUrlRoot + "/cgi-bin/ptzCtrl.cgi?cmd=ptzStop&speed=3&step=15";
		String str = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return str != null;
	}
	
	@Override
	public EXTRA_LABEL getExtraButtonLabel(int index) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, index);
	}
	
	@Override
	public EXTRA_LABEL[] getExtraButtonList(String strLabel) {
		// Only the patrol options label opens a list; any other label gives null.
		if (EXTRA_LABEL.PATROL_OPTIONS.getLabel().equals(strLabel))
			return g_extraLabelsPatrol;
		return null;
	}
	
	@Override
	public boolean extraButtonKeyDown(EXTRA_LABEL lbl) {
		String strUrl = null;
		// Each cruise command starts from position 1; a label outside these four sends nothing and
		// returns false.
		switch (lbl) {
		case PATROL:
			strUrl = _strRealUrlRoot + "/cgi-bin/ptzCtrl.cgi?cmd=ptzCruiseA&speed=3&lastTime=5&_position=1";
			break;
		case PAN_HORZ:
			strUrl = _strRealUrlRoot + "/cgi-bin/ptzCtrl.cgi?cmd=ptzCruiseH&speed=3&lastTime=5&_position=1";
			break;
		case PAN_VERT:
			strUrl = _strRealUrlRoot + "/cgi-bin/ptzCtrl.cgi?cmd=ptzCruiseV&speed=3&lastTime=5&_position=1";
			break;
		case STOP:
			strUrl = _strRealUrlRoot + "/cgi-bin/ptzCtrl.cgi?cmd=ptzStop&speed=3&step=15";
			break;
		}

		if (strUrl != null) {
			String str = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			return str != null;
		}
		return false;
	}
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel, CAPABILITIES);
		}
	}
}
