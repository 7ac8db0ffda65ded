/*
 * Reads Y-Cam frames in one of three ways: a frame from the audio session's video if one exists, a
 * single snapshot on background calls, or otherwise the next frame of a persistent MJPEG HTTP
 * stream. The stream fields are opened lazily by getBitmap and released by lostFocus, which runs
 * on every background call and after any failed or interrupted read, so the next foreground call
 * reconnects. createAudio builds an RTSP session whose video, unless quality is preferred, feeds
 * getBitmap. The light and motion buttons each send one form GET.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;

import java.io.InputStream;

public class CameraYCam extends CameraInterface.Stub {
	public static final String CAMERA_YCAM = "Y-Cam";
	public static final String CAMERA_YCAM_BULLET_SD = "Y-Cam Bullet SD";
	public static final String CAMERA_EYESPY247_UCAM247I = "EyeSpy247 UCam247i";
	public static final String CAMERA_SHARX_SCNC2700 = "Sharx SCNC2700";
	public static final String CAMERA_YCAM_AAC = "Y-Cam (amr)";
	static final int CAPABILITIES = 4097;
	
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("SecureForLess", "SecureForLess SFL720P2P", CAMERA_YCAM),
				new CameraProviderInterface.CompatibleMakeModel("Orantek", "Orantek MD326", CAMERA_YCAM_BULLET_SD)
		};
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strMake, String strModel)	{ super(strMake, strModel, CAPABILITIES);}
		@Override public String	getComment() {
			return "Select AMR audio codec in camera settings. Audio may take some time to start."; 
		}
	}
	
	static final String URL_PATH_IMAGE = "/snapshot.jpg";
	static final String URL_PATH_MJPEG = "/stream.jpg";
	/**
	 * Default end marker passed along with the response headers to getEndMarkerFromHeaders.
	 */
	static final byte[] END_MARKER = "--vi".getBytes();		

	/**
	 * Stream state shared by getBitmap and lostFocus; null means no open connection.
	 */
	WebCamUtils.CreateSocketResponse _s;
	InputStream _is;
	byte[] endMarker;

	public CameraYCam(CameraProviderInterface provider, String strUrl, String strUsername, String strPassword) {
		super(provider, strUrl, strUsername, strPassword);
	}

	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		return true;
	}

	@Override
	public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground) {
		Bitmap bitmap;
		// A frame already decoded by the audio session's ffmpeg takes priority over any HTTP
		// request.
		if ((bitmap = getLastFrameFromAudioFfmpeg()) != null) {
			return bitmap;
		}
		if (!bForeground) {
			// Closes any open stream so that it does not stay connected while in the background.
			lostFocus();
			String strUrlImage = m_strUrlRoot + URL_PATH_IMAGE;
			return WebCamUtils.loadWebCamBitmapManual(strUrlImage, getUsername(), getPassword(), getScaleState().getScaleDown(bForeground));
		}

		if (_s == null) {
			String url = m_strUrlRoot + URL_PATH_MJPEG;
			try {
				// If opening the stream throws, the exception is logged, _s stays null and this
				// call returns null; the next foreground call tries again.
				_s = WebCamUtils.createSocketResponse(url, getUsername(), getPassword(), /*ptrValidator*/null, WebCamUtils.READ_TIMEOUT, /*strExpectedContentType*/null, /*bRetry*/true);
				_is = _s.getInputStream();
				endMarker = CameraUtils.getEndMarkerFromHeaders(_s.getResponseHeadersMap(), END_MARKER);
			} catch (Exception ex) {
				Log.d(TAG, "create mjpeg connection failed", ex);
			}
		}

		if (_s != null) {
			int iScale = getScaleState().getScaleDown(bForeground);
			try {
				// Read exceptions are swallowed and leave bitmap null, which triggers the
				// reconnect below.
				bitmap = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, /*lNotCloseMarkerOffset*/false, iScale, endMarker, /*sis*/null, /*iStreamWindow*/0);
			} catch (Exception e) {
			}

			if (bitmap == null || Thread.currentThread().isInterrupted()) {
				// some problem, so start over
				lostFocus();
			}

			return bitmap;
		} else {
			return null;
		}
	}


	@Override
	public void lostFocus() {
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}


	@Override
	public AudioStub createAudio() {
		String strAacUrl;

		// pick the sdp stream based on network speed
		strAacUrl = m_strUrlRoot + (NetworkUtils.wasHasSpeed() ? "/live_mpeg4.sdp" : "/live_mpeg4_1.sdp");
		AudioRtspFfmpeg audio = new AudioRtspFfmpeg(strAacUrl, getUsername(), getPassword());

		// Unless PREFER_QUALITY_OVER_SPEED is set, the audio session also retrieves video, which getBitmap then
		// prefers.
		if (!isOptionSet(PerCameraBitOptions.PREFER_QUALITY_OVER_SPEED)) {
			audio.setRetrieveVideo(true);
		}
		return audio;
	}

	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = {
		ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS,
		ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS};
	/**
	 * Sub-list for LIGHT_OPTIONS; MOTION_OPTIONS uses the shared motion list.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabelsLight = { 
		ExtraButtons.EXTRA_LABEL.LIGHT_OFF, 
		ExtraButtons.EXTRA_LABEL.LIGHT_ON, 
		ExtraButtons.EXTRA_LABEL.LIGHT_AUTO};

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int i) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, i);
	}

	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel) {
		ExtraButtons.EXTRA_LABEL eb = ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS;
		if (eb.getLabel().equals(strLabel)) {
			return g_extraLabelsLight;
		} else {
			eb = ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS;
			if (eb.getLabel().equals(strLabel)) {
				return ExtraButtons.g_extraLabelsMotion;
			} else {
				return null;
			}
		}
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL eb) {
		boolean ok = false;
		String url = null;
		// BWCTRL and LEDCTRL are set together to 0, 1 or 2 for off, on or auto. Labels not handled
		// here leave url null and return false without a request.
		switch (eb) {
			case LIGHT_OFF:				url = m_strUrlRoot + "/form/setNightVision?BWCTRL=0&LEDCTRL=0"; break;
			case LIGHT_ON:				url = m_strUrlRoot + "/form/setNightVision?BWCTRL=1&LEDCTRL=1"; break;
			case LIGHT_AUTO:			url = m_strUrlRoot + "/form/setNightVision?BWCTRL=2&LEDCTRL=2"; break;
			case MOTION_OFF:			url = m_strUrlRoot + "/form/setAlarm?ENABLE=0"; break;
			case MOTION_ON:				url = m_strUrlRoot + "/form/setAlarm?ENABLE=1"; break;
		}
		if (url != null) {
			ok = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000) != null;
		}
		return ok;
	}

}
