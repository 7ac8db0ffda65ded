/*
 * Drives many Axis-compatible camera models, selecting behaviour from the provider's make/model
 * string that the constructor reads into three flags. getBitmap prefers the last frame from the
 * RTSP audio stream. Failing that, it reads foreground frames from a persistent MJPEG connection
 * kept in _s/_is, and otherwise fetches single JPEG snapshots. A first MJPEG failure switches the
 * instance to JPEG for the rest of its life. lostFocus closes the persistent connection, and the
 * next foreground call reopens it. PTZ, relay, audio and extra-button actions are one-shot CGI
 * requests.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.util.ArrayList;

public class CameraPlanetIcaHm230 extends CameraAxis {
	public static final String CAMERA_PLANET_ICA_HM230 = "Planet ICA-HM230";
	public static final String CAMERA_PLANET_ICA_3350V = "Planet ICA-3350V/5350V";
	public static final String CAMERA_PLANET_ICA_HM100 = "Planet ICA-HM100";
	public static final String CAMERA_PLANET_ICA_108W = "Planet ICA-108W";
	public static final String CAMERA_AIRLIVE_IP200 = "AirLive IP-200";
	public static final String CAMERA_AIRLIVE_CU720PIR = "AirLive CU/CW-720";
	public static final String CAMERA_AIRLIVE_OD600HD = "AirLive OD-600HD";
	public static final String CAMERA_AIRLIVE_WN2600HD = "AirLive WN/POE-2600HD";
	public static final String CAMERA_SAVITMICRO_IP2000HW = "Savitmicro IP-2000HW";
	public static final String CAMERA_TOPICA_788HMP = "Topica TOP-788HMP";
	public static final String CAMERA_AMTK_AM2231D = "A-MTK AMxxxx Series";
	public static final String CAMERA_SAVITMICRO_VIJE = "Savitmicro VIJE Series";
	public static final String CAMERA_TPLINK_TL_SC3230 = "TP-Link TL-SC3230";
	public static final String CAMERA_ROSEWILL_RXS3323 = "Rosewill RXS-3323";
	public static final String CAMERA_ALINK_IPC3 = "A-Link IPC3";
	
	/**
	 * Maps further marketed models onto existing model constants, so they get the same flags as
	 * the camera they point to.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
			new CameraProviderInterface.CompatibleMakeModel("AirLive", "AirLive OD-325HD", CAMERA_AIRLIVE_IP200),		
			new CameraProviderInterface.CompatibleMakeModel("AirLive", "AirLive POE-100HD/200HD/250HD", CAMERA_AIRLIVE_IP200),
			new CameraProviderInterface.CompatibleMakeModel("aGear", "aGear PT2MW", CAMERA_AIRLIVE_IP200),
			new CameraProviderInterface.CompatibleMakeModel("Savitmicro", "Savitmicro IP-1300", CAMERA_SAVITMICRO_IP2000HW),			
			new CameraProviderInterface.CompatibleMakeModel("aGear", "aGear PTWW264", CAMERA_AIRLIVE_IP200),
			new CameraProviderInterface.CompatibleMakeModel("Cadyce", "Cadyce CA-IP Camera", CAMERA_AIRLIVE_IP200),
		};
	}
	

	static final int CAPABILITIES = 54031;
	
	static final String URL_PATH_MJPEG = "/video.cgi";
	static final String URL_PATH_IMAGE = "/image.cgi";
	static final String RESOLUTION_POSTFIX_640 = "?resolution=640x480";
	static final String RESOLUTION_POSTFIX = "?resolution=320x240";
		
	/**
	 * Passed with the response headers to getEndMarkerFromHeaders when the stream is opened, and
	 * the result is stored in endMarker for frame splitting.
	 */
	static final byte[] END_MARKER = "--==".getBytes();

	/**
	 * Set to false after a first MJPEG attempt fails, and no code here sets it back to true.
	 */
	boolean _bUseMjpeg = true;

	/**
	 * The stream and its socket response persist across getBitmap calls and are both released
	 * together in lostFocus.
	 */
	InputStream _is;
	WebCamUtils.CreateSocketResponse _s;
	byte[] endMarker;
	
	boolean _bUsePtzSpeed;
	boolean _bRtspAudio;
	boolean _bJpeg640;
	
	public CameraPlanetIcaHm230(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		
		getScaleState().setInitialScaleDown(1, 1);
		
		// Only an exact ICA-HM230 match gets the speed parameter on pan requests.
		_bUsePtzSpeed = provider.getCameraMakeModel().equals(CAMERA_PLANET_ICA_HM230);
		
		String strCameraMakeModel = provider.getCameraMakeModel();
		// These models take audio, and video frames, from RTSP. All other models use HTTP audio.
		_bRtspAudio = CAMERA_SAVITMICRO_IP2000HW.equals(strCameraMakeModel) 
				|| CAMERA_AIRLIVE_IP200.equals(strCameraMakeModel)
				|| CAMERA_PLANET_ICA_108W.equals(strCameraMakeModel) 
				|| CAMERA_AMTK_AM2231D.equals(strCameraMakeModel)
				|| CAMERA_PLANET_ICA_3350V.equals(strCameraMakeModel);

		// These models accept 640x480 JPEG and MJPEG requests, and the rest use 320x240 as their
		// reduced size.
		_bJpeg640 = CAMERA_AMTK_AM2231D.equals(strCameraMakeModel) 
				|| CAMERA_AIRLIVE_CU720PIR.equals(strCameraMakeModel)
				|| CAMERA_PLANET_ICA_3350V.equals(strCameraMakeModel);
	}

	@Override
	public Bitmap getBitmap(int nWidth, int nHeight, boolean bForeground) {
		Bitmap bm;
		// When RTSP audio is running with video retrieval, its latest decoded frame takes priority
		// over any HTTP request.
		bm = getLastFrameFromAudioFfmpeg();
		if (bm != null)
			return bm;

		String strResolution = "";
		
		// With _bJpeg640, width 640 adds ?resolution=640x480 and width 800 adds nothing. Otherwise
		// width 320 adds ?resolution=320x240 and width 400 adds nothing, which means the camera
		// default.
		if (_bJpeg640) {
			if (nWidth <= 640)
				strResolution = RESOLUTION_POSTFIX_640;
		}
		else {
			if (nWidth <= 320)
				strResolution = RESOLUTION_POSTFIX;
		}

		if (bForeground && _bUseMjpeg) {

			// Records whether this call opened the connection, because only a failure on a fresh
			// connection triggers the JPEG fallback.
			boolean bFirst = _is == null;
			
			if (_is == null) {
				String strUrl = m_strUrlRoot + URL_PATH_MJPEG + strResolution;
				try {
					_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, (String)null, true);
					_is = _s.getInputStream();
					endMarker = CameraUtils.getEndMarkerFromHeaders(_s.getResponseHeadersMap(), END_MARKER);
				}
				catch (Exception e) {
					Log.d(TAG, "create mjpeg connection failed", e);
				}
			}
			if (_is != null) {
				int nScaleDown = getScaleState().getScaleDown(bForeground);
				try {
					bm = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, nScaleDown,
							endMarker, null, 0);
				}
				catch (Exception e) {
					// a failed read leaves bm null and is handled below
				}
			}
			// A failed read on an already-open stream just closes it so the next call reconnects.
			// An interrupted thread closes the stream and returns null without falling back.
			if (bm == null || Thread.currentThread().isInterrupted()) {
				lostFocus();
				if (bFirst && !Thread.currentThread().isInterrupted()) {
					// fallback to jpeg
					_bUseMjpeg = false;
					// With _bUseMjpeg now false, the recursive call takes the JPEG branch, so it
					// recurses at most once.
					return getBitmap(nWidth, nHeight, bForeground);
				}			
			}
		}
		else {
			// Any open MJPEG connection is closed before the snapshot request, so background
			// polling does not hold the stream.
			lostFocus();
			String strUrl = m_strUrlRoot + URL_PATH_IMAGE + strResolution;
			int nScaleDown = getScaleState().getScaleDown(bForeground);
			bm = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), nScaleDown);
		}
		return bm;
	}

	@Override
	public void lostFocus() {
		// Both fields are nulled so the next foreground getBitmap sees _is == null and opens a new
		// connection.
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}

	@Override
	public boolean panKeyDown(PanDirection direction) {

		String strUrl = null;
		final String URL_PATH_LEFT = "/axis-cgi/com/ptz.cgi?move=left";
		final String URL_PATH_RIGHT = "/axis-cgi/com/ptz.cgi?move=right";
		final String URL_PATH_UP = "/axis-cgi/com/ptz.cgi?move=up";
		final String URL_PATH_DOWN = "/axis-cgi/com/ptz.cgi?move=down";
		
		switch (direction) {
		case Left:
			strUrl = m_strUrlRoot + URL_PATH_LEFT;
			break;
		case Right:
			strUrl = m_strUrlRoot + URL_PATH_RIGHT;
			break;			
		case Up:
			strUrl = m_strUrlRoot + URL_PATH_UP;
			break;
		case Down:
			strUrl = m_strUrlRoot + URL_PATH_DOWN;
			break;			
		}
		
		if (strUrl != null) {
			if (_bUsePtzSpeed)
				strUrl += "&speed=10"; 
			// The response is ignored, so every mapped direction returns true even if the request
			// fails.
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000); 
			return true;
		}
		else 
			return false;
	}

	public boolean setRelay(int nRelay, boolean bOn) {
		// nRelay is not used and output 1 is always addressed: "/" switches it on and "\\"
		// switches it off.
		String strUrl = m_strUrlRoot + "/axis-cgi/io/output.cgi?action=1:" + (bOn ? "/" : "\\");
		return WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000) != null;
	}
	
	public AudioStub createAudio() {
		if (_bRtspAudio) {
			// This RTSP URL feeds the audio object, which, with setRetrieveVideo, also supplies
			// the frames read at the start of getBitmap.
			String strRtspUrl = m_strUrlRoot + "/h264/media.amp?resolution=vga";

			String strToHttpUrl = m_strUrlRoot + "/audio/toserver.cgi";
			AudioRtspFfmpeg audio = new AudioPlanetIcaHm230(strRtspUrl, strToHttpUrl, getUsername(), getPassword());
			// video frames are also taken from the rtsp stream
			audio.setRetrieveVideo(true);
			return audio;
		}
		else {
			String strFromHttpUrl = m_strUrlRoot + "/audio/fromserver.cgi?httptype=singlepart";
			String strToHttpUrl = m_strUrlRoot + "/audio/toserver.cgi";
			AudioAxisSeries audio = new AudioAxisSeries(strFromHttpUrl, strToHttpUrl, getUsername(), getPassword());
			return audio;
		}
	}
	
	/**
	 * A static cache shared by all instances and built on the first call to getExtraButtonLabel.
	 */
	static ExtraButtons.EXTRA_LABEL[] g_extraLabels = null;
	
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int nPos) {
		if (g_extraLabels == null) {
			ArrayList<ExtraButtons.EXTRA_LABEL> list = new ArrayList<ExtraButtons.EXTRA_LABEL>();
			for (ExtraButtons.EXTRA_LABEL label : CameraAxis.g_extraLabels)
				list.add(label);
			list.add(ExtraButtons.EXTRA_LABEL.PAN_HORZ);
			// The list holds one more element than CameraAxis.g_extraLabels, so toArray allocates
			// a new array and the base class's array is left unchanged.
			g_extraLabels = list.toArray(CameraAxis.g_extraLabels);
		}
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, nPos);
	}
	
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extraButtonLabel) {

		boolean bRet = true;
		String strUrl = null;

		final String URL_PATH_AUTOPAN = "/axis-cgi/com/ptz.cgi?speed=10&autopan=on";
		
		final String URL_PATH_LIGHT_OFF = "/config.cgi?action=update&ImageSource.I0.DayNight.IrCutFilter=no";
		final String URL_PATH_LIGHT_ON = "/config.cgi?action=update&ImageSource.I0.DayNight.IrCutFilter=yes";
		
		// PAN_HORZ, LIGHT_ON and LIGHT_OFF are sent here. Any other label is delegated and leaves
		// strUrl null, so the superclass result is returned as is.
		switch (extraButtonLabel) {
		case PAN_HORZ:
			strUrl = m_strUrlRoot + URL_PATH_AUTOPAN;
			break;

		case LIGHT_ON:
			strUrl = m_strUrlRoot + URL_PATH_LIGHT_ON;
			break;

		case LIGHT_OFF:
			strUrl = m_strUrlRoot + URL_PATH_LIGHT_OFF;
			break;
			
		default:
			bRet = super.extraButtonKeyDown(extraButtonLabel);
		}
		
		if (strUrl != null) 
			bRet = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000) != null;

		return bRet;
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel, CAPABILITIES);			
		}

		/**
		 * Returns fixed setup advice covering the audio codec and stuttering.
		 */
		public String getComment() {
			String strComment = "Select g726 audio codec in camera's settings. Audio can take some time to start." +
					" Lower resolution/framerate if audio/video/controls stutter.";
			return strComment;
		}
	}
}
