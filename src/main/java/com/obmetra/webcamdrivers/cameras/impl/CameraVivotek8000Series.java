/*
 * Extends the Pz71x1 driver with its own frame source: first the FFmpeg frame, then sized JPEG
 * snapshots, then an MJPEG socket whose path comes from the camera instance number.
 * m_bDisableSnapshot, m_bUseMjpeg and m_bLowerResolution steer getBitmap, and getBitmap changes
 * them after failed or slow loads before calling itself again. A light-options group and a
 * more-options group are appended after the parent's extra buttons. Brightness, contrast,
 * saturation and sharpness are read once from getparam.cgi, stepped within -5..5 in the cached
 * fields, and written back through setparam.cgi. The 81xx and 83xx models take different CGI
 * commands for the light, and 83xx also for the relay.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.ExtraButtons.EXTRA_LABEL;
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;

import java.io.InputStream;

public class CameraVivotek8000Series extends CameraVivotekPz71x1 {
	public static final String CAMERA_ABUS_TVIP41550 = "ABUS TVIP41550";
	public static final String CAMERA_VIVOTEK_81xx = "Vivotek FD81xx";
	public static final String CAMERA_VIVOTEK_83xx = "Vivotek 83xx";
	public static final String CAMERA_VIVOTEK_8161 = "Vivotek 8161";
	public static final String CAMERA_VIVOTEK_81x1 = "Vivotek SD81x1";
	public static final String CAMERA_VIVOTEK_7160 = "Vivotek IP7160";
	public static final String CAMERA_TOSHIBA_IKWB70A = "Toshiba IK-WB70A";
	public static final String CAMERA_DLINK_6111 = "DLink DCS-6111";
	public static final String CAMERA_DLINK_DCS7110 = "DLink DCS-7110";
	static final int CAPABILITIES = 4895;
	/**
	 * %1$s is empty for instance 1, giving "/video.mjpg"; instance 3 gives "/video3.mjpg".
	 */
	static final String URL_PATH_MJPEG = "/video%1$s.mjpg";
	/**
	 * Example: 640 and 480 give "/cgi-bin/viewer/video.jpg?resolution=640x480".
	 */
	static final String URL_PATH_IMAGE = "/cgi-bin/viewer/video.jpg?resolution=%1$dx%2$d";

	boolean m_bLowerResolution = false;

	WebCamUtils.CreateSocketResponse _s;
	InputStream _is;
	byte[] endMarker;

	boolean m_bUseMjpeg = true;
	boolean m_bDisableSnapshot;

	/**
	 * -9999 marks the image settings as not yet read; gotCurrentValues fetches them while
	 * brightness still holds it.
	 */
	int _iBrightness = -9999;
	int _iContrast;
	int _iSaturation;
	int _iSharpness;

	/**
	 * These labels sit after the parent's labels in the index space used by getExtraButtonLabel.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = {
			EXTRA_LABEL.LIGHT_OPTIONS, EXTRA_LABEL.MORE_OPTIONS,
	};

	/**
	 * The buttons listed when MORE_OPTIONS is opened.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabelsMore = {
			EXTRA_LABEL.BRIGHTNESS_DECR, EXTRA_LABEL.BRIGHTNESS_INCR,
			EXTRA_LABEL.CONTRAST_DECR, EXTRA_LABEL.CONTRAST_INCR,
			EXTRA_LABEL.SATURATION_DECR, EXTRA_LABEL.SATURATION_INCR,
			EXTRA_LABEL.SHARPNESS_DECR, EXTRA_LABEL.SHARPNESS_INCR,
	};

	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("DLink", "DLink DCS-6112/3", CAMERA_DLINK_6111),
		};
	}

	@Override
	public void setBitOptions(long iOptions) {
		super.setBitOptions(iOptions);

		String strModel = getProvider().getCameraMakeModel();
		// Recomputed on every option change, which also undoes the reset that the MJPEG failure
		// path in getBitmap performs.
		m_bDisableSnapshot = isOptionSet(PerCameraBitOptions.PREFER_QUALITY_OVER_SPEED) ||
				CAMERA_VIVOTEK_81xx.equals(strModel) ||
				CAMERA_VIVOTEK_83xx.equals(strModel);
	}

	public CameraVivotek8000Series(CameraProviderInterface provider, String strServer, String strUserName, String strPassword) {
		super(provider, strServer, strUserName, strPassword);
		getScaleState().setInitialScaleDown(2, 2);
	}

	@Override
	public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground) {
		Bitmap bitmap = null;
		if ((bitmap = getLastFrameFromAudioFfmpeg()) != null) {
			return bitmap;
		}

		// Snapshot path: taken when snapshots are allowed and the request is a background one, MJPEG is
		// off, or no camera instance was entered.
		if (!m_bDisableSnapshot && (!bForeground || !m_bUseMjpeg || (StringUtils.isEmpty(m_strCamInstance)))) {
			// Closes any open MJPEG socket so it is not held while snapshots are in use.
			lostFocus();

			// snapshot is capped at 640 wide; 320x240 is used for background requests
			// or after a failed or slow load
			int iWidth2 = 640;
			// Example: a foreground 800x600 request becomes 640x480, 400x300 stays 400x300, and a
			// background request becomes 320x240.
			int iHeight2 = 480;
			if (!bForeground || m_bLowerResolution) {
				iWidth2 = 320;
				iHeight2 = 240;
				getScaleState().setInitialScaleDown(1, 1);
			} else if (iWidth <= 640) {
				iWidth2 = iWidth;
				iHeight2 = iHeight;
			}

			String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, iWidth2, iHeight2);
			int iScale = getScaleState().getScaleDown(bForeground);
			long lStartTime = System.currentTimeMillis();
			bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScale);
			long lElapsed = System.currentTimeMillis() - lStartTime;
			// Applies once, to a larger-than-320 request that failed or took over 5 s. The driver
			// then stays at 320x240 for good. A slow but successful frame is still returned; a
			// failure retries at once at 320x240.
			if (iWidth2 > 320 && !m_bLowerResolution && (bitmap == null || lElapsed > 5000L)) {
				m_bLowerResolution = true;
				if (bitmap == null && !Thread.currentThread().isInterrupted()) {
					return getBitmap(iWidth2, iHeight2, bForeground);
				}
			}
			return bitmap;
		} else {
			// Reaching here with MJPEG off means snapshots are disabled too, so no source is left.
			if (!m_bUseMjpeg) {
				return null;
			}
		}

		// fall back to mjpeg
		if (bitmap == null && m_bUseMjpeg) {
			// True only when this call opens the connection. A failure on a fresh connection turns
			// MJPEG off, while a failure on a stream that was already open only causes a reconnect
			// on the next call.
			boolean bFallback = _is == null;
			try {
				if (_is == null) {
					String strIndex = getCamInstance();
					// An empty or non-numeric instance counts as 1, which maps to the unnumbered
					// /video.mjpg.
					int iIndex = StringUtils.toint(strIndex, 1);
					strIndex = iIndex != 1 ? ("" + iIndex) : "";
					String strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, strIndex);

					_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
					_is = _s.getInputStream();

					// to see if end tag is included in end-of-frame marker
					endMarker = CameraUtils.getEndMarkerFromHeaders(_s.getResponseHeadersMap(), END_MARKER);
				}
				if (_is != null) {
					int iScale = getScaleState().getScaleDown(bForeground);
					bitmap = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScale, endMarker, null, 0);
				}
			} catch (Exception e) {
				Log.d(TAG, "failed to get frame", e);
			} finally {
				// Closing here makes the next call reopen the stream after a bad frame or an
				// interrupt.
				if (bitmap == null || Thread.currentThread().isInterrupted()) {
					lostFocus();
				}
				if (bFallback && bitmap == null) {
					// Snapshots are re-enabled and MJPEG is abandoned, so the retry takes the
					// snapshot branch. setBitOptions can set m_bDisableSnapshot again later.
					m_bUseMjpeg = false;
					m_bDisableSnapshot = false;
					if (!Thread.currentThread().isInterrupted()) {
						return getBitmap(iWidth, iHeight, bForeground);
					}
				}
			}
		}

		return bitmap;
	}

	public void lostFocus() {
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}

	public boolean setRelay(int iRelay, boolean bOn) {
		boolean bHandled = true;
		String strModel = getProvider().getCameraMakeModel();
		// On 83xx the relay goes through setvi.cgi vi0, whatever iRelay is; other models use the
		// parent's relay command.
		if (CAMERA_VIVOTEK_83xx.equals(strModel)) {
			String strUrl = m_strUrlRoot + "/cgi-bin/admin/setvi.cgi?vi0=" + (bOn ? "1" : "0");
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		} else {
			bHandled = super.setRelay(iRelay, bOn);
		}
		return bHandled;
	}

	@Override
	public EXTRA_LABEL getExtraButtonLabel(int i) {
		// Example: if the parent has N labels, indices below N go to the parent, and i = N gives
		// LIGHT_OPTIONS from this class's table.
		if (i < CameraVivotekPz71x1.g_extraLabels.length) {
			return super.getExtraButtonLabel(i);
		}
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, i - CameraVivotekPz71x1.g_extraLabels.length);
	}

	@Override
	public EXTRA_LABEL[] getExtraButtonList(String strLabel) {
		EXTRA_LABEL[] labels = null;

		if (EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel)) {
			labels = ExtraButtons.g_extraLabelsLight;
		} else if (EXTRA_LABEL.MORE_OPTIONS.getLabel().equals(strLabel)) {
			labels = g_extraLabelsMore;
		}

		// Labels this class does not recognise are passed to the parent.
		if (labels == null) {
			labels = super.getExtraButtonList(strLabel);
		}
		return labels;
	}

	boolean gotCurrentValues() {
		if (_iBrightness == -9999) {
			String strUrl = m_strUrlRoot + "/cgi-bin/admin/getparam.cgi?image_c0";
			String strXml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			// Each missing or unparsable value becomes -9999. Success is judged on brightness
			// alone, so a failed read is retried on the next button press.
			_iBrightness = StringUtils.toint(StringUtils.getValueBetween(strXml, "brightness='", "'"), -9999);
			_iContrast = StringUtils.toint(StringUtils.getValueBetween(strXml, "contrast='", "'"), -9999);
			_iSaturation = StringUtils.toint(StringUtils.getValueBetween(strXml, "saturation='", "'"), -9999);
			_iSharpness = StringUtils.toint(StringUtils.getValueBetween(strXml, "sharpness='", "'"), -9999);
		}
		return _iBrightness != -9999;
	}

	public boolean extraButtonKeyDown(EXTRA_LABEL label) {
		String strUrl = null;
		switch (label) {
			case LIGHT_ON:
				// 81xx and 83xx switch the IR LED through ircutcontrol_disableirled, where 0 is
				// on. Other models drive digital output do1.
				if (CAMERA_VIVOTEK_81xx.equals(getProvider().getCameraMakeModel()) ||
						CAMERA_VIVOTEK_83xx.equals(getProvider().getCameraMakeModel())) {
					strUrl = m_strUrlRoot + "/cgi-bin/admin/setparam.cgi" +
							"?ircutcontrol_disableirled=0";
				} else {
					strUrl = m_strUrlRoot + "/cgi-bin/dido/setdo.cgi?do1=1";
				}
				break;
			case LIGHT_OFF:
				if (CAMERA_VIVOTEK_81xx.equals(getProvider().getCameraMakeModel()) ||
						CAMERA_VIVOTEK_83xx.equals(getProvider().getCameraMakeModel())) {
					strUrl = m_strUrlRoot + "/cgi-bin/admin/setparam.cgi" +
							"?ircutcontrol_disableirled=1";
				} else {
					strUrl = m_strUrlRoot + "/cgi-bin/dido/setdo.cgi?do1=0";
				}
				break;
			case BRIGHTNESS_INCR:
			case BRIGHTNESS_DECR:
			case CONTRAST_INCR:
			case CONTRAST_DECR:
			case SATURATION_INCR:
			case SATURATION_DECR:
			case SHARPNESS_INCR:
			case SHARPNESS_DECR:
				// If the current values cannot be read, strUrl stays null and the method returns
				// false without sending anything.
				if (gotCurrentValues()) {
					String strParam = "image_c0";
					if (label == EXTRA_LABEL.BRIGHTNESS_INCR ||
							label == EXTRA_LABEL.BRIGHTNESS_DECR) {
						strParam += "_brightness";
						// Each press moves one step and is clamped to -5..5. Example: brightness 5
						// with INCR becomes 6, is clamped back to 5, and 5 is sent again. The
						// cached value is changed before the request, whether or not the camera
						// accepts it.
						_iBrightness += label == EXTRA_LABEL.BRIGHTNESS_INCR ? 1 : -1;
						_iBrightness = Math.min(_iBrightness, 5);
						_iBrightness = Math.max(_iBrightness, -5);
						strParam += "=" + _iBrightness;
					} else if (label == EXTRA_LABEL.CONTRAST_INCR ||
							label == EXTRA_LABEL.CONTRAST_DECR) {
						strParam += "_contrast";
						_iContrast += label == EXTRA_LABEL.CONTRAST_INCR ? 1 : -1;
						_iContrast = Math.min(_iContrast, 5);
						_iContrast = Math.max(_iContrast, -5);
						strParam += "=" + _iContrast;
					} else if (label == EXTRA_LABEL.SATURATION_INCR ||
							label == EXTRA_LABEL.SATURATION_DECR) {
						strParam += "_saturation";
						_iSaturation += label == EXTRA_LABEL.SATURATION_INCR ? 1 : -1;
						_iSaturation = Math.min(_iSaturation, 5);
						_iSaturation = Math.max(_iSaturation, -5);
						strParam += "=" + _iSaturation;
					} else if (label == EXTRA_LABEL.SHARPNESS_INCR ||
							label == EXTRA_LABEL.SHARPNESS_DECR) {
						strParam += "_sharpness";
						_iSharpness += label == EXTRA_LABEL.SHARPNESS_INCR ? 1 : -1;
						_iSharpness = Math.min(_iSharpness, 5);
						_iSharpness = Math.max(_iSharpness, -5);
						strParam += "=" + _iSharpness;
					}
					// Example: brightness at 3 gives
					// "/cgi-bin/admin/setparam.cgi?image_c0_brightness=3".
					strUrl = m_strUrlRoot + "/cgi-bin/admin/setparam.cgi?" + strParam;
				}
				break;
			default:
				return super.extraButtonKeyDown(label);
		}
		if (strUrl != null) {
			// Returns true once the request has been sent; the reply is not checked.
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			return true;
		}
		return false;
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub {

		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel, CAPABILITIES);
		}

		public String getComment() {
			return "Enter stream number in the Ch.# field. RTSP required for audio." +
					" Enable MJPEG video for faster refresh.";
		}

		/**
		 * One overridable port, labelled RTSP, which the comment text ties to audio.
		 */
		public int getPortOverrideCount() {
			return 1;
		}

		public String getPortOverrideName(int iIndex) {
			return "RTSP";
		}

		@Override
		public boolean isDvr() {
			return false;
		}
	}
}
