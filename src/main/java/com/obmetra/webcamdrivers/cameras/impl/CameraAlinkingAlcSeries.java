/*
 * Drives one family of network cameras over HTTP: it supplies still or MJPEG frames, pan, zoom,
 * presets, relay output, patrol tours and image-setting buttons, each as a request under the root
 * URL. getBitmap keeps one MJPEG stream open across foreground calls and lostFocus tears it down,
 * so these two share the stream, socket and end-marker fields. A failed first read on a new stream
 * turns MJPEG off for the rest of the object's life, and later frames come from single snapshots.
 * Brightness, contrast and saturation are read from the camera once, then kept and stepped
 * locally.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.WebCamUtils.CreateSocketResponse;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraInterface.ZOOM;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface.CompatibleMakeModel;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.ExtraButtons.EXTRA_LABEL;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;

public class CameraAlinkingAlcSeries extends CameraInterface.Stub implements
		AudioFfmpeg.PlaybackUrlCallback {

	public final static String CAMERA_ALC_SERIES = "Alinking ALC Series";
	public final static String CAMERA_ASANTE_VOYAGER = "Asante Voyager I/II";
	public final static String CAMERA_3SVISION_N_SERIES = "3SVision N Series";

	public final static String CAMERA_TELCA_TC9751 = "TELCA TC-9751";
	public final static String CAMERA_TELCA_TC9852 = "TELCA TC-9852";

	public final static String CAMERA_VISIONXIP_9852W = "VISIONxIP 9852w";

	static final ExtraButtons.EXTRA_LABEL[] extraLabels = {
			EXTRA_LABEL.PATROL_OPTIONS, EXTRA_LABEL.FOCUS_DECR,
			EXTRA_LABEL.FOCUS_INCR, EXTRA_LABEL.BRIGHTNESS_DECR,
			EXTRA_LABEL.BRIGHTNESS_INCR, EXTRA_LABEL.CONTRAST_DECR,
			EXTRA_LABEL.CONTRAST_INCR, EXTRA_LABEL.SATURATION_DECR,
			EXTRA_LABEL.SATURATION_INCR };

	static final ExtraButtons.EXTRA_LABEL[] extraLabelsPatrol = {
			EXTRA_LABEL.PATROL, EXTRA_LABEL.STOP };

	static final String URL_PATH_IMAGE = "/image.cgi";
	static final String URL_PATH_MJPEG = "/image.cgi?type=motion";

	// capability bit mask
	static final int CAPABILITIES = 37647;

	/**
	 * Several listed models map onto another model's driver name; for example the 3svision N6071
	 * resolves to the TELCA TC-9751 entry, not to the 3SVision N Series constant.
	 */
	public static CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CompatibleMakeModel[] {
				new CompatibleMakeModel("VISIONxIP", "VISIONxIP 9851w",
						CAMERA_VISIONXIP_9852W),

				new CompatibleMakeModel("Asante", "Asante Voyager SmartBot",
						CAMERA_ASANTE_VOYAGER),
				
				new CompatibleMakeModel("Alinking", "Alinking N9071",
						CAMERA_ALC_SERIES), 
				new CompatibleMakeModel("Alinking", "Alinking N3071",
						CAMERA_ALC_SERIES), 
				new CompatibleMakeModel("Alinking", "Alinking N1072",
						CAMERA_ALC_SERIES), 
						
				new CompatibleMakeModel("3SVision", "3svision N6071",
						CAMERA_TELCA_TC9751) };
	}

	/**
	 * Fallback boundary bytes passed to CameraUtils.getEndMarkerFromHeaders when the stream's
	 * response headers are read.
	 */
	static final byte[] END_MARKER = "--mj".getBytes();

	/**
	 * Live MJPEG state: set together when a stream opens in getBitmap and cleared together by
	 * lostFocus, so a null inputStream means the next foreground call opens a new connection.
	 */
	InputStream inputStream;
	CreateSocketResponse socketResponse;
	byte[] endMarker;
	/**
	 * Starts true; getBitmap sets it false once MJPEG fails and never sets it back, after which
	 * every call takes the snapshot path.
	 */
	boolean m_bUseMjpeg;

	public CameraAlinkingAlcSeries(CameraProviderInterface provider,
			String urlRoot, String username, String password) {
		super(provider, urlRoot, username, password);
		getScaleState().setInitialScaleDown(2, 2);

		m_bUseMjpeg = true;
	}

	public static class CameraProvider extends
			CameraProviderInterface.ClassStub {
		public CameraProvider(String make,
				String driverMakeModelName) {
			super(make, driverMakeModelName, CAPABILITIES);
		}
	}

	@Override
	public Bitmap getBitmap(int iWidth, int iHeight,
			boolean bForeground) {
		Bitmap retval = null;

		// A frame already decoded by the audio/video player wins over any HTTP request.
		retval =getLastFrameFromAudioFfmpeg();
		if (retval!=null) return retval;

		
		
		if (bForeground && m_bUseMjpeg) {
			boolean bNewConnection;

			// Connects only when no stream is open, so consecutive foreground calls read
			// successive frames from the same response.
			if (inputStream == null) {
				bNewConnection = true;
				String urlStr = m_strUrlRoot
						+ String.format(URL_PATH_MJPEG, getUsername(),
								getPassword());

				try {
					socketResponse = WebCamUtils.createSocketResponse(urlStr,
							getUsername(), getPassword(), null,
							WebCamUtils.READ_TIMEOUT, (String) null, true);
					inputStream = socketResponse.getInputStream();

					endMarker = CameraUtils
							.getEndMarkerFromHeaders(socketResponse
									.getResponseHeadersMap(), END_MARKER);

				} catch (Exception e) {
					Log.d(TAG, "create mjpeg connection failed", e);
					// When the connection cannot be set up, no frame is read on this call and
					// later calls use the snapshot branch.
					m_bUseMjpeg = false;
				}
			} else {
				bNewConnection = false;
			}

			if (inputStream != null) {
				int scaleDown = getScaleState().getScaleDown(bForeground);

				try {
					retval = WebCamUtils.readBitmapFromInputStreamMjpeg(
							inputStream, false, scaleDown, endMarker, null, 0);
				} catch (Exception e) {
					retval = null;
				}

				// Any failed read or interrupt closes the stream so the next call reconnects
				// instead of reading from a half-consumed response.
				if (retval == null || Thread.currentThread().isInterrupted()) {
					lostFocus();
				}

				// A failure on a stream opened in this very call is taken as MJPEG not working for
				// this camera: the flag goes false and the recursive call goes straight to the
				// snapshot branch, so it recurses at most once.
				if (bNewConnection && retval == null) {
					m_bUseMjpeg = false;
					
					if (!Thread.currentThread().isInterrupted()) {
						retval = getBitmap(iWidth, iHeight, bForeground);
					}
				}
			}
		} else {
			// Background calls, or calls after MJPEG was given up, close any open stream first and
			// then fetch one still image per call.
			lostFocus();
			String urlStr = m_strUrlRoot
					+ String
							.format(URL_PATH_IMAGE, getUsername(), getPassword());

			int scaleDown = getScaleState().getScaleDown(bForeground);

			retval = WebCamUtils.loadWebCamBitmapManual(urlStr, getUsername(),
					getPassword(), scaleDown);
		}

		return retval;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void lostFocus() {
		CloseUtils.close(inputStream);
		inputStream = null;

		// Both handles are nulled after closing so a repeated call, or the next getBitmap, sees no
		// stream.
		WebCamUtils.close(socketResponse);
		socketResponse = null;
	}

	@Override
	public boolean gotoHomePosition() {
		String urlExt = "/ptz.cgi?gotoserverpresetname=Home";
		String urlStr = m_strUrlRoot + urlExt;

		String html = WebCamUtils.loadWebCamTextManual(urlStr, getUsername(),
				getPassword(), 15000);

		// Success here, and in the other control methods, only means the camera returned some
		// response text; its content is not checked.
		return html != null;
	}

	@Override
	public boolean gotoPreset(int presetIndex0) {
		// The camera receives the argument minus one, so an argument of 3 requests server preset
		// 2; setPreset uses the same mapping.
		String urlExt = "/ptz.cgi?gotoserverpresetno=" + (presetIndex0 - 1);
		String urlStr = m_strUrlRoot + urlExt;

		String html = WebCamUtils.loadWebCamTextManual(urlStr, getUsername(),
				getPassword(), 15000);

		return html != null;
	}

	@Override
	public boolean setPreset(int presetsIndex0) {
		String urlExt = "/ptzconfig.cgi?setserverpresetno="
				+ (presetsIndex0 - 1);
		String urlStr = m_strUrlRoot + urlExt;

		String html = WebCamUtils.loadWebCamTextManual(urlStr, getUsername(),
				getPassword(), 15000);

		return html != null;
	}

	@Override
	public boolean panKeyDown(PanDirection direction) {
		String url = null;

		// Any direction other than the four handled here leaves the URL null, and the method
		// returns false without sending anything.
		switch (direction) {
		case Left:
			url = m_strUrlRoot + "/ptz.cgi?move=left";
			break;
		case Right:
			url = m_strUrlRoot + "/ptz.cgi?move=right";
			break;
		case Up:
			url = m_strUrlRoot + "/ptz.cgi?move=up";
			break;
		case Down:
			url = m_strUrlRoot + "/ptz.cgi?move=down";
			break;
		}

		boolean retval = false;

		if (url != null) {
			String html = WebCamUtils.loadWebCamTextManual(url, getUsername(),
					getPassword(), 15000);
			retval = html != null;
		}

		return retval;
	}

	@Override
	public boolean zoomKeyDown(ZOOM zoom) {
		String urlStr = null;

		switch (zoom) {
		case IN:
			// Relative zoom steps of plus or minus 10 per key press.
			urlStr = m_strUrlRoot + "/ptz.cgi?rzoom=10";
			break;
		case OUT:
			urlStr = m_strUrlRoot + "/ptz.cgi?rzoom=-10";
			break;
		}

		boolean retval = false;

		if (urlStr != null) {
			String html = WebCamUtils.loadWebCamTextManual(urlStr,
					getUsername(), getPassword(), 15000);
			retval = html != null;
		}

		return retval;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean setRelay(int relayIndex, boolean on) {
		String urlExt = null;

		// Which request is sent depends on the make/model name of the provider, not on relayIndex:
		// the Asante model rewrites event E0 to drive hardware output 1 with the on/off flag as
		// its Enabled value, while every other model toggles aux channel 1.
		boolean isAsante = CAMERA_ASANTE_VOYAGER.equals(getProvider()
				.getCameraMakeModel());

		if (isAsante) {
			urlExt = "/param.cgi?action=update&group=Event.E0&"
					+ "Event.E0.Name=Trigger&" + "Event.E0.Type=T&"
					+ "Event.E0.Enabled=" + (on ? "yes" : "no") + "&"
					+ "Event.E0.SWInput=IO5:H&"
					+ "Event.E0.Actions.A0.Type=N&"
					+ "Event.E0.Actions.A0.Protocol=HW&"
					+ "Event.E0.Actions.A0.Output=1&"
					+ "Event.E0.Actions.A0.Duration=48000&";
		} else {
			urlExt = "/ptz.cgi?aux=" + (on ? "on" : "off") + "&auxchannel=1";
		}

		String html = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + urlExt,
				getUsername(), getPassword(), 15000);
		return html != null;
	}

	@Override
	public String getRtspPlaybackUrl() {
		String htmlData = WebCamUtils.loadWebCamTextManual(m_strUrlRoot
				+ "/param.cgi?action=list&group=Properties.RTSP", getUsername(),
				getPassword(), 15000);

		// Any listing containing "h264", even as part of other text, picks the H.264 path; a
		// failed request (null) or any other text falls back to the MPEG-4 path.
		String path = (htmlData != null && htmlData.contains("h264")) ? "/cam1/h264-1"
				: "/cam1/mpeg4";
		return m_strUrlRoot + path;
	}

	@Override
	public AudioStub createAudio() {
		// Passes this driver as the callback, so the player gets its stream URL from
		// getRtspPlaybackUrl.
		AudioRtspFfmpeg ffmpeg = new AudioRtspFfmpeg(this, getUsername(),
				getPassword());
		ffmpeg.setRetrieveVideo(true);
		return ffmpeg;
	}

	@Override
	public EXTRA_LABEL getExtraButtonLabel(int indexFrom0) {
		return ExtraButtons.getExtraButtonLabel(extraLabels, indexFrom0);
	}

	@Override
	public EXTRA_LABEL[] getExtraButtonList(String strExtraLabel) {
		// Only the PATROL_OPTIONS label opens a sub-list, PATROL and STOP; any other label,
		// including null, yields null.
		EXTRA_LABEL[] listItems = null;
		EXTRA_LABEL next = EXTRA_LABEL.PATROL_OPTIONS;

		if (next.getLabel().equals(strExtraLabel)) {
			listItems = extraLabelsPatrol;
		}

		return listItems;
	}

	/**
	 * -1 marks that the values have not yet been read from the camera; m_iContrast alone is used
	 * as the loaded flag.
	 */
	int m_iContrast = -1, m_iBrightness = -1, m_iSaturation = -1;

	/**
	 * Returns the text between key=" and the next quote, so for Brightness="60" the key Brightness
	 * yields "60".
	 */
	public static String getConfigValue(String strConfig, String strKey) {
		return StringUtils.getValueBetween(strConfig, strKey + "=\"", "\"");
	}

	public boolean updateCustomState() {
		boolean retval;

		if (m_iContrast == -1) {
			String urlStr = m_strUrlRoot
					+ "/param.cgi?action=list&group=ImageSource.I0.Sensor.*";

			String html = WebCamUtils.loadWebCamTextManual(urlStr,
					getUsername(), getPassword(), 15000);

			// Each value passes 50 as the default to StringUtils.toint for when its key is absent
			// from the listing.
			if (html != null) {
				m_iBrightness = StringUtils.toint(getConfigValue(html,
						"Brightness"), 50);
				m_iContrast = StringUtils.toint(
						getConfigValue(html, "Contrast"), 50);
				m_iSaturation = StringUtils.toint(getConfigValue(html,
						"Saturation"), 50);
			}

			// A failed request leaves m_iContrast at -1, so the next button press tries the read
			// again; once loaded, the camera is never queried again.
			if (m_iContrast == -1) {
				retval = false;
			} else {
				retval = true;
			}
		} else {
			retval = true;
		}

		return retval;
	}

	@Override
	public boolean extraButtonKeyDown(EXTRA_LABEL label) {

		String urlStr = null;

		switch (label) {
		case PATROL:
			urlStr = m_strUrlRoot
					+ "/param.cgi?action=update&PTZ.Tour.T0.Type=autopan&"
					+ "PTZ.Tour.T0.Active=yes&PTZ.Tour.T0.Speed=14";
			break;
		case STOP:
			urlStr = m_strUrlRoot
					+ "/param.cgi?action=update&PTZ.Tour.T0.Type=autopan&"
					+ "PTZ.Tour.T0.Active=no&PTZ.Tour.T0.Speed=14";
			break;
		case FOCUS_DECR:
			urlStr = m_strUrlRoot + "/ptz.cgi?rfocus=-10";
			break;
		case FOCUS_INCR:
			urlStr = m_strUrlRoot + "/ptz.cgi?rfocus=10";
			break;
		case BRIGHTNESS_DECR:
			if (!updateCustomState()) {
				return false;
			}

			// Each press moves the cached value by 10 inside the range 10 to 90: 15 minus 10 gives
			// 5, raised to 10, and 85 plus 10 gives 95, cut to 90. The cache changes before the
			// request is sent, whether or not the request then succeeds.
			m_iBrightness = Math.max(10, m_iBrightness - 10);

			urlStr = m_strUrlRoot
					+ "/param.cgi?action=update&ImageSource.I0.Sensor.Brightness="
					+ m_iBrightness;
			break;

		case BRIGHTNESS_INCR:
			if (!updateCustomState()) {
				return false;
			}

			m_iBrightness = Math.min(90, m_iBrightness + 10);

			urlStr = m_strUrlRoot
					+ "/param.cgi?action=update&ImageSource.I0.Sensor.Brightness="
					+ m_iBrightness;
			break;
		case CONTRAST_DECR:
			if (!updateCustomState()) {
				return false;
			}

			m_iContrast = Math.max(10, m_iContrast - 10);

			urlStr = m_strUrlRoot
					+ "/param.cgi?action=update&ImageSource.I0.Sensor.Contrast="
					+ m_iContrast;

			break;

		case CONTRAST_INCR:

			if (!updateCustomState()) {
				return false;
			}

			m_iContrast = Math.min(90, m_iContrast + 10);

			urlStr = m_strUrlRoot
					+ "/param.cgi?action=update&ImageSource.I0.Sensor.Contrast="
					+ m_iContrast;

			break;
		case SATURATION_DECR:
			if (!updateCustomState()) {
				return false;
			}

			m_iSaturation = Math.max(10, m_iSaturation - 10);

			urlStr = m_strUrlRoot
					+ "/param.cgi?action=update&ImageSource.I0.Sensor.Saturation="
					+ m_iSaturation;
			break;

		case SATURATION_INCR:

			if (!updateCustomState()) {
				return false;
			}

			m_iSaturation = Math.min(90, m_iSaturation + 10);

			urlStr = m_strUrlRoot
					+ "/param.cgi?action=update&ImageSource.I0.Sensor.Saturation="
					+ m_iSaturation;

			break;
		// PATROL_OPTIONS and any other unhandled label leave the URL null, so the method returns
		// false without a request.
		default:
			break;
		}

		boolean retval = false;

		if (urlStr != null) {
			String html = WebCamUtils.loadWebCamTextManual(urlStr,
					getUsername(), getPassword(), 15000);

			retval = html != null;
		}

		return retval;
	}
}
