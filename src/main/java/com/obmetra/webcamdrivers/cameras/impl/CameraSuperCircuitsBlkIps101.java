/*
 * Drives this camera through its nvc-cgi HTTP interface: JPEG snapshots, preset recall, continuous
 * pan/tilt/zoom/focus, and iris steps. The PTZ methods wrap each request in
 * downCmdStart/downCmdEnd, and each key-up calls upCmdStart(200) before sending a zero-velocity
 * stop. Every HTTP call reports success when any response text comes back. getRtspPlaybackUrl asks
 * the camera for its configured RTSP URL, and createAudio passes this object as the playback URL
 * callback so the ffmpeg audio can pull that stream with video.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraSuperCircuitsBlkIps101 extends CameraStubMjpeg implements
		AudioFfmpeg.PlaybackUrlCallback {
	public static final String CAMERA_SC_BLK_IPS101 = "SuperCircuits BLK-IPS101";
	public static final String CAMERA_GANZ_GXI = "GANZ GXi Series";

	static final int CAPABILITIES = 4365;

	static final String URL_PATH_IMAGE = "/nvc-cgi/operator/snapshot.fcgi?channel=0&name=snapshot&resolution=CUSTOM&quality=70&width=%1$d&height=%2$d";

	public CameraSuperCircuitsBlkIps101(CameraProviderInterface provider,
			String urlRoot, String username, String password) {
		super(provider, urlRoot, username, password);
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String make, String model) {
			super(make, model, CAPABILITIES);
		}
	}

	@Override
	public String getJpegUrl(int width, int height, boolean bForeground) {
		// Requests wider than 640 are forced to 640x480 whatever height was asked for, e.g.
		// 800x600 becomes 640x480, while 320x240 is passed through unchanged.
		if (width > 640) {
			width = 640;
			height = 480;
		}

		return (m_strUrlRoot + String.format(URL_PATH_IMAGE, width, height));
	}

	@Override
	public boolean gotoPreset(int preset) {
		String url;
		boolean ret;

		// The preset number is appended to the query unchecked.
		url = m_strUrlRoot + "/nvc-cgi/ptz/ptz2.fcgi?ptzid=1&gotodevicepreset="
				+ preset;

		String str = WebCamUtils.loadWebCamTextManual(url, getUsername(),
				getPassword(), 15000);

		ret = (str != null ? true : false);

		return (ret);
	}

	@Override
	public boolean panKeyDown(PanDirection direction) {
		String url = null;
		boolean ret = false;

		// Each direction sends a continuous move at full speed (±100) on one axis; any other
		// direction sends nothing and returns false.
		switch (direction) {
		case Up:
			url = m_strUrlRoot + "/nvc-cgi/ptz/ptz2.fcgi?ptzid=1&cpantiltmove=0,100";
			break;

		case Down:
			url = m_strUrlRoot + "/nvc-cgi/ptz/ptz2.fcgi?ptzid=1&cpantiltmove=0,-100";
			break;

		case Left:
			url = m_strUrlRoot + "/nvc-cgi/ptz/ptz2.fcgi?ptzid=1&cpantiltmove=-100,0";
			break;

		case Right:
			url = m_strUrlRoot + "/nvc-cgi/ptz/ptz2.fcgi?ptzid=1&cpantiltmove=100,0";
			break;
		}

		if (url != null) {
			boolean bIsOk = true;

			downCmdStart();

			String str = WebCamUtils.loadWebCamTextManual(url, getUsername(),
					getPassword(), 15000);

			if (str == null)
				bIsOk = false;

			ret = bIsOk;

			downCmdEnd(bIsOk);
		}

		return (ret);
	}

	@Override
	public boolean panKeyUp(PanDirection direction) {
		String url;

		upCmdStart(200);

		// A 0,0 velocity stops both axes whichever direction was pressed.
		url = m_strUrlRoot + "/nvc-cgi/ptz/ptz2.fcgi?ptzid=1&cpantiltmove=0,0";

		String str = WebCamUtils.loadWebCamTextManual(url, getUsername(),
				getPassword(), 15000);

		return (str != null ? true : false);
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM zoom) {
		String url = null;
		boolean ret = false;

		switch (zoom) {
		case IN:
			url = m_strUrlRoot + "/nvc-cgi/ptz/ptz2.fcgi?ptzid=1&czoommove=100";
			break;

		case OUT:
			url = m_strUrlRoot + "/nvc-cgi/ptz/ptz2.fcgi?ptzid=1&czoommove=-100";
			break;
		}

		if (url != null) {
			boolean bIsOk = true;

			downCmdStart();

			String str = WebCamUtils.loadWebCamTextManual(url, getUsername(),
					getPassword(), 15000);

			if (str == null)
				bIsOk = false;

			ret = bIsOk;

			downCmdEnd(bIsOk);
		}

		return (ret);
	}

	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM zoom) {
		String url;

		upCmdStart(200);

		url = m_strUrlRoot + "/nvc-cgi/ptz/ptz2.fcgi?ptzid=1&czoommove=0";

		String str = WebCamUtils.loadWebCamTextManual(url, getUsername(),
				getPassword(), 15000);

		return (str != null ? true : false);
	}

	@Override
	public String getRtspPlaybackUrl() {
		String ret = null;
		String uri;
		String url;

		url = m_strUrlRoot
				+ "/nvc-cgi/admin/param.fcgi?action=list&group=server.rtsp.s0.Unicast.rtp0.url";

		// The response holds a line "Server.RTSP.S0.Unicast.RTP0.url=<uri>" ending in a carriage
		// return; if the request fails or the key is absent, the method returns null.
		uri = WebCamUtils.loadWebCamTextManual(url, getUsername(),
				getPassword(), 15000);
		uri = StringUtils.getValueBetween(uri,
				"Server.RTSP.S0.Unicast.RTP0.url=", "\r");
		if (StringUtils.isEmpty(uri) == false) {
			Ptr<String> host = new Ptr<String>();

			WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot, -1, host, null,
					null);

			// The camera may report an address other than the one the user configured, so the host
			// is replaced with the host from the configured URL before the port is normalized.
			uri = WebCamUtils.changeHost(uri, host.get());
			uri = WebCamUtils.replaceDefaultPort(uri, -1);

			// Instance "2", or an empty or unparsable instance (which defaults to 2), switches to
			// the second stream.
			if (StringUtils.toint(m_strCamInstance, 2) == 2)
				uri = uri.replace("firststream", "secondstream");

			ret = CameraStubRtsp.convertHttpUrlToRtsp(uri, getUsername(),
					getPassword(), true, false);
		}

		return (ret);
	}

	@Override
	public AudioStub createAudio() {
		AudioRtspFfmpeg ret = new AudioRtspFfmpeg(this, getUsername(),
				getPassword());

		// Video is retrieved along with the audio from the same RTSP URL.
		ret.setRetrieveVideo(true);

		return (ret);
	}

	static final ExtraButtons.EXTRA_LABEL g_extraLabels[] = {
			ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
			ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
			ExtraButtons.EXTRA_LABEL.IRIS_DECR,
			ExtraButtons.EXTRA_LABEL.IRIS_INCR };

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int index) {
		return (ExtraButtons.getExtraButtonLabel(g_extraLabels, index));
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL label) {
		String url = null;
		String stopUrl = null;
		boolean ret = false;

		// Focus starts a continuous move (FOCUS_DECR sends +100, FOCUS_INCR sends -100) and also
		// sets a stop URL. Iris sends a single step and needs no stop.
		switch (label) {
		case FOCUS_DECR:
			url = m_strUrlRoot
					+ "/nvc-cgi/ptz/ptz2.fcgi?ptzid=1&cfocusmove=100";
			stopUrl = m_strUrlRoot
					+ "/nvc-cgi/ptz/ptz2.fcgi?ptzid=1&cfocusmove=0";
			break;

		case FOCUS_INCR:
			url = m_strUrlRoot
					+ "/nvc-cgi/ptz/ptz2.fcgi?ptzid=1&cfocusmove=-100";
			stopUrl = m_strUrlRoot
					+ "/nvc-cgi/ptz/ptz2.fcgi?ptzid=1&cfocusmove=0";
			break;

		case IRIS_INCR:
			url = m_strUrlRoot
					+ "/nvc-cgi/ptz/ptz2.fcgi?ptzid=1&stepmove=irisopen";
			break;

		case IRIS_DECR:
			url = m_strUrlRoot
					+ "/nvc-cgi/ptz/ptz2.fcgi?ptzid=1&stepmove=irisclose";
			break;
		}

		if (url != null) {
			boolean bIsOk = true;

			downCmdStart();

			String str = WebCamUtils.loadWebCamTextManual(url, getUsername(),
					getPassword(), 15000);

			if (str == null)
				bIsOk = false;

			ret = bIsOk;

			downCmdEnd(bIsOk);

			// Focus is stopped right after the move request, so each press moves it only briefly.
			// The stop request's result does not affect the returned value.
			if (stopUrl != null) {
				upCmdStart(200);

				str = WebCamUtils.loadWebCamTextManual(stopUrl, getUsername(),
						getPassword(), 15000);
			}
		}

		return (ret);
	}
}
