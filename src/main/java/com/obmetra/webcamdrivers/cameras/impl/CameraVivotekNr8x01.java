/*
 * Drives cameras behind a Vivotek NR8x01 recorder. getRtspUrl reads the recorder's device.xml to
 * find the camera uid for the chosen channel and builds an RTSP stream URL from it. The PTZ,
 * preset, relay and extra-button methods send HTTP CGI requests, and all but the relay request
 * carry that same uid. The uid is kept in _strCameraId, which only getRtspUrl sets, so camera
 * control targets the camera whose stream URL was built last. Before that the field is null and
 * String.format writes "null" into the requests. Each control method reports success when its
 * request returned text.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraVivotekNr8x01 extends CameraStubRtsp {
	public final static String CAMERA_VIVOTEK_NR8x01 = "Vivotek NR8x01 NVR";
	
	static final String TAG = "CameraVivotekNr8x01";
	final static int CAPABILITIES = 4895;

	/**
	 * Filled with the camera uid and the stream number, so uid U with stream 3 gives "/U/stream3".
	 */
	final static String URL_PATH_RTSP = "/%1$s/stream%2$d";
	
	public CameraVivotekNr8x01(CameraProviderInterface parent, String strUrlRoot, String strUsername, String strPassword) {
		super(parent, strUrlRoot, strUsername, strPassword);
	}
		
	/**
	 * Registers this class under a make and model with the class's capability mask; getComment
	 * tells how the Ch.# field splits into channel and stream.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public String getComment() {
			return "For example: enter 2,3 into Ch.# field for channel 2 and stream 3.";
		}

		public CameraProvider(String make, String model) {
			super(make, model, CAPABILITIES);
		}
	}

	/**
	 * Camera uid of the selected channel; only getRtspUrl writes it, and the PTZ, preset and
	 * extra-button methods read it.
	 */
	String _strCameraId;
	
	/**
	 * Builds the URL in three steps: split the Ch.# value into channel n and stream, take the n-th
	 * uid from device.xml, then format the path and convert it to RTSP with the credentials.
	 * Returns null when device.xml holds fewer than n uids.
	 */
	@Override
	protected String getRtspUrl(int width, int height, boolean bForeground) {
		Ptr<Integer> streamN_ptr = new Ptr<Integer>();
		// n is the channel, and the stream number comes back through streamN_ptr, so "2,3" gives n
		// 2 and stream 3.
		int n = CameraUtils.getChannelAndStream(m_strCamInstance, streamN_ptr);
		
		String url = m_strUrlRoot + "/device.xml";		
		String s = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000);
		
		// pos carries the search offset from one getValueBetween call to the next, so each call
		// finds the next uid instead of the first again.
		Ptr<Integer> pos = new Ptr<Integer>();
		pos.set(0);
		
		String start = "<camera uid='";
		String end = "'";
		
		// the n-th camera uid in device.xml belongs to channel n
		for(int i=0;i<n;i++) {
			_strCameraId = StringUtils.getValueBetween(s, start, end, pos);
			if (_strCameraId == null)
				return null;
		}
		
		// The loop leaves the last uid it read, the n-th. If n is 0 or less the loop never runs,
		// and the uid from an earlier call, or null, is used.
		url = m_strUrlRoot + String.format(URL_PATH_RTSP, _strCameraId, streamN_ptr.get());
		url = WebCamUtils.replaceDefaultPort(url, -1);
		url = url + "?skip_options";
		url = convertHttpUrlToRtsp(url, getUsername(), getPassword(), true, false);

		return url;
	}

	/**
	 * Order sets the button index: 0 is auto pan, 1 patrol and 2 stop, as looked up by
	 * getExtraButtonLabel.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[] {
		ExtraButtons.EXTRA_LABEL.PAN_HORZ,
		ExtraButtons.EXTRA_LABEL.PATROL,
		ExtraButtons.EXTRA_LABEL.STOP,
	};

	@Override
	public boolean gotoHomePosition() {
		String url = m_strUrlRoot + String.format("/ptz.cgi?camera_id=%1$s&stream=0&channel=0&action=home&value=4", _strCameraId);
		String ret = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), null, 15000);
		return ret != null;
	}
	
	/**
	 * Callers number presets from 1 and the device from 0, so preset 1 sends preset_id=0.
	 */
	@Override
	public boolean gotoPreset(int num) {
		String url = m_strUrlRoot + String.format("/ptz_preset.cgi?camera_id=%1$s&stream=0&preset_id=%2$d", _strCameraId, num - 1); 
		String ret = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), null, 15000);
		return ret != null;
	}

	/**
	 * Starts a move that goes on until panKeyUp sends action=stop. Any direction other than the
	 * four listed sends nothing and returns false.
	 */
	@Override
	public boolean panKeyDown(PanDirection move) {
		String url = null;
		
		switch (move) {
		case Left:
			url = m_strUrlRoot + String.format("/ptz.cgi?camera_id=%1$s&stream=0&channel=0&action=left&value=4", _strCameraId);
			break;
		case Right:
			url = m_strUrlRoot + String.format("/ptz.cgi?camera_id=%1$s&stream=0&channel=0&action=right&value=4", _strCameraId);
			break;
		case Up:
			url = m_strUrlRoot + String.format("/ptz.cgi?camera_id=%1$s&stream=0&channel=0&action=up&value=4", _strCameraId);
			break;
		case Down:
			url = m_strUrlRoot + String.format("/ptz.cgi?camera_id=%1$s&stream=0&channel=0&action=down&value=4", _strCameraId);
			break;

		default:
			break;
		}
		
		if (url != null) {
            String s = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000);
            return s != null;
		}
		return false;

	}

	/**
	 * Sends the same stop request for every direction, the one zoomKeyUp also sends.
	 */
	@Override
	public boolean panKeyUp(PanDirection move) {
		String url = m_strUrlRoot + String.format("/ptz.cgi?camera_id=%1$s&stream=0&channel=0&action=stop&value=4", _strCameraId);
		String ret = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), null, 15000);
		return ret != null;
	}

	/**
	 * Zoom runs until zoomKeyUp sends the stop request. Any other value returns false without a
	 * request.
	 */
	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM zoom) {
		String url = null;

		switch (zoom) {
		case IN:
			url = m_strUrlRoot + String.format("/ptz.cgi?camera_id=%1$s&stream=0&channel=0&action=zoom_in&value=4", _strCameraId);
            break;

		case OUT:
			url = m_strUrlRoot + String.format("/ptz.cgi?camera_id=%1$s&stream=0&channel=0&action=zoom_out&value=4", _strCameraId);
            break;
		default:
			break;
		}

		if (url != null) {
            String s = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000);
            return s != null;
		}
		return false;
	}
	
	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM zoom) {
		String url = m_strUrlRoot + String.format("/ptz.cgi?camera_id=%1$s&stream=0&channel=0&action=stop&value=4", _strCameraId);
		String ret = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), null, 15000);
		return ret != null;
	}

	@Override
	public boolean setRelay(int relayIndex, boolean bSetOn) {
		String url = m_strUrlRoot + "/relay.cgi?&index=0&state=" + (bSetOn ? "On" : "Off");
		String ret = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), null, 15000);
		return ret != null;
	}
	
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int index) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, index);
	}

	/**
	 * Auto pan, patrol and stop all go through ptz.cgi with the same value parameter. Labels
	 * outside g_extraLabels send nothing and return false.
	 */
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extraLabel) {
		String url = null;

		switch (extraLabel) {
		case PAN_HORZ:
			url = m_strUrlRoot + String.format("/ptz.cgi?camera_id=%1$s&stream=0&channel=0&action=auto_pan&value=132", _strCameraId);
			break;
		case PATROL:
			url = m_strUrlRoot + String.format("/ptz.cgi?camera_id=%1$s&stream=0&channel=0&action=auto_patrol&value=132", _strCameraId);
			break;
		case STOP:
			url = m_strUrlRoot + String.format("/ptz.cgi?camera_id=%1$s&stream=0&channel=0&action=auto_stop&value=132", _strCameraId);
			break;
		default:
			break;
		}

		if (url != null) {
            String s = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000);
            return (s != null);
		}
		
		return false;
	}
}
