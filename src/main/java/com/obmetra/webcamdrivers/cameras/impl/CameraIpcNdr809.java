/*
 * Drives an NDR-809 camera. The foreground view is an RTSP stream whose path selects the stream
 * type from the camera instance, while background refreshes fetch a single HTTP snapshot. PTZ,
 * focus, iris, preset recall and patrol commands all go through sendCmd as numbered operations to
 * /merlin/PtzCtrl.cgi, and release events send operation 0. Storing a preset posts JSON to a
 * separate CGI. The field _eLastExtra ties the patrol submenu's STOP button to whichever of PATROL
 * or PAN_HORZ was started last.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraIpcNdr809 extends CameraStubRtsp {
	public static final String CAMERA_IPC_NDR_809 = "NDR-809";

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel, CAPABILITIES);
		}

		@Override
		public String getComment() {
			return "Enter stream number in Ch.# field.";
		}

		@Override
		public boolean isDvr() {
			return false;
		}

		/**
		 * One override slot, named "RTSP", which getRtspUrl reads back from getPortOverrides().
		 */
		@Override
		public int getPortOverrideCount() {
			return 1;
		}

		@Override
		public String getPortOverrideName(int iIndex) {
			return "RTSP";
		}
	}
	
	static final String TAG = "CameraIpcNdr809";

	/**
	 * %1$d is the zero-based stream type computed in getRtspUrl; id is always 1.
	 */
	static final String URL_PATH_RTSP = "/type=%1$d&id=1";
	static final String URL_PATH_IMAGE = "/snapshot_ch=1";
	static final int CAPABILITIES = 37149;

	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[] {
		ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
		ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
		ExtraButtons.EXTRA_LABEL.IRIS_INCR,
		ExtraButtons.EXTRA_LABEL.IRIS_DECR,
		ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS,
	};
	
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabelsPatrol = new ExtraButtons.EXTRA_LABEL[] {
		ExtraButtons.EXTRA_LABEL.PATROL,
		ExtraButtons.EXTRA_LABEL.PAN_HORZ,
		ExtraButtons.EXTRA_LABEL.STOP,
	};
	
	/**
	 * Last of PATROL or PAN_HORZ pressed. It is null until one of them is pressed and is never
	 * cleared, so STOP can be sent again for the same action.
	 */
	ExtraButtons.EXTRA_LABEL _eLastExtra;
	
	public CameraIpcNdr809(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		
		// Sets the image buffer to 50 * 6 = 300 kilobytes.
		_iImageBufferKiloBytes = 50 * 6;
	}

	@Override
	protected String getRtspUrl(int iWidth, int iHeight, boolean bForeground) {
		// The instance number is one-based while the URL type is zero-based: an instance of "2"
		// gives iChannel 1 and path /type=1&id=1.
		int iChannel = StringUtils.toint(m_strCamInstance, 2) - 1;
		String strUrl = m_strUrlRoot + String.format(URL_PATH_RTSP, iChannel);
		// The port comes from the "RTSP" override, with DEFAULT_PORT passed as the fallback to
		// toint.
		strUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(strUrl, StringUtils.toint(getPortOverrides().get("RTSP"), DEFAULT_PORT));
		strUrl = convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
		return strUrl;
	}

	Bitmap getSnapshot(int iWidth, int iHeight, boolean bForeground) {
		String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
		int iScale = getScaleState().getScaleDown(bForeground);
		return WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScale);
	}
	
	@Override
	public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground) {
		// Background refreshes use the HTTP snapshot instead of the RTSP stream;
		// isBackgroundForegroundBitmapMethodsDifferent returns true to match this split.
		if (!bForeground)
			return getSnapshot(iWidth, iHeight, bForeground);

		return super.getBitmap(iWidth, iHeight, bForeground);
	}
	
	boolean sendCmd(int iOperation, int iSpeed, int iValue) {
		// Channel is fixed at 0 in the URL. The reply counts as success when it contains the
		// quoted text "OK"; a reply without it gives false.
		String strUrl = m_strUrlRoot + String.format("/merlin/PtzCtrl.cgi?operation=%1$d&speed=%2$d&channelno=0&value=%3$d", iOperation, iSpeed, iValue);
		String strRet = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return StringUtils.contains(strRet, "\"OK\"");
	}

	@Override
	public boolean gotoPreset(int iPreset) {
		// Recall is operation 20 at speed 4 with the preset number as value, e.g. preset 3 sends
		// operation=20&speed=4&value=3.
		return sendCmd(20, 4, iPreset);
	}

	@Override
	public boolean setPreset(int iPreset) {
		String strUrl = m_strUrlRoot + "/merlin/ModPTZPresetCfg.cgi";
		// The preset number fills both PresetId and PresetName, e.g. 3 posts "PresetId":3 and
		// "PresetName":"3".
		String strJson = String.format("{\"cmd\":0,\"Channel\":0,\"PresetId\":%1$d,\"Speed\":0,\"DWellTime\":0,\"PresetName\":\"%2$d\"}", iPreset, iPreset);
		String strRet = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), 15000, strJson);
		return StringUtils.contains(strRet, "\"OK\"");
	}

	@Override
	public boolean panKeyDown(PanDirection ePan) {
		int iCmd = -1;
		
		// Left, Right, Up and Down map to operations 4, 5, 2 and 7 at speed 1. Any other direction
		// keeps -1 and returns false without a request.
		switch (ePan) {
		case Left:
			iCmd = 4;
			break;

		case Right:
			iCmd = 5;
			break;

		case Up:
			iCmd = 2;
			break;

		case Down:
			iCmd = 7;
			break;
		}

		if (iCmd >= 0)
			return sendCmd(iCmd, 1, 0);

		return false;
	}

	@Override
	public boolean panKeyUp(PanDirection ePan) {
		// Release always sends operation 0, whatever the direction; zoomKeyUp and the focus/iris
		// releases send the same command.
		return sendCmd(0, 1, 0);
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM eZoom) {
		int iCmd = -1;
		
		// IN maps to operation 10 and OUT to 9; anything else sends nothing.
		switch (eZoom) {
		case IN:
			iCmd = 10;
			break;

		case OUT:
			iCmd = 9;
			break;
		}

		if (iCmd >= 0)
			return sendCmd(iCmd, 1, 0);

		return false;
	}

	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM eZoom) {
		return sendCmd(0, 1, 0);
	}

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iIndex);
	}

	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel) {
		if (ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS.getLabel().equals(strLabel))
			return g_extraLabelsPatrol;

		return null;
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL eLabel) {
		int iCmd = -1;
		
		switch (eLabel) {
		case FOCUS_INCR:
			iCmd = 11;
			break;
			
		case FOCUS_DECR:
			iCmd = 12;
			break;
			
		case IRIS_INCR:
			iCmd = 13;
			break;
			
		case IRIS_DECR:
			iCmd = 14;
			break;
			
		case PATROL:
			iCmd = 29;
			_eLastExtra = eLabel;
			break;
			
		case PAN_HORZ:	// Pan L-R
			iCmd = 21;
			_eLastExtra = eLabel;
			break;
			
		// STOP picks operation 30 after PATROL or 22 after PAN_HORZ. With no earlier start, iCmd
		// stays -1 and nothing is sent.
		case STOP:
			if (_eLastExtra == ExtraButtons.EXTRA_LABEL.PATROL)
				iCmd = 30;
			else if (_eLastExtra == ExtraButtons.EXTRA_LABEL.PAN_HORZ)
				iCmd = 22;
			break;
		}
		
		if (iCmd >= 0)
			return sendCmd(iCmd, 1, 0);
		
		return false;
	}
	
	@Override
	public boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL eLabel) {
		int iCmd = -1;
		
		// Only focus and iris buttons send a release command. Other labels return true without a
		// request, since patrol and horizontal pan are ended by STOP.
		switch (eLabel) {
		case FOCUS_INCR:
		case FOCUS_DECR:
		case IRIS_INCR:
		case IRIS_DECR:
			iCmd = 0;
			break;
		}
		
		if (iCmd >= 0)
			return sendCmd(iCmd, 1, 0);
		
		return true;
	}
	
	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		return true;
	}
}
