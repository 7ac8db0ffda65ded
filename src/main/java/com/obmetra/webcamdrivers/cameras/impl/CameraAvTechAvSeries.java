/*
 * Drives AVTECH AV-series cameras on top of the MJPEG base class, supplying still-JPEG and MJPEG
 * URLs whose resolution depends on whether the view is in the foreground. PTZ moves use PTZ.cgi
 * presets or fixed serial writes, audio comes from an RTSP path, and an extra-button menu switches
 * the IR light. Every control method sends one authenticated GET with a 15-second limit, and it
 * reports success only when a non-null response comes back.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;

public class CameraAvTechAvSeries extends CameraStubMjpeg {

	public static class CameraProvider extends CameraProviderInterface.ClassStub {

		public CameraProvider(String makeStr, String modelStr) {
			super(makeStr, modelStr, CAPABILITIES);
		}
		
	}
	
	final static int CAPABILITIES = 4367;

	public static final String CAMERA_AVTECH_252 = "AVTECH AVx 252";
	public static final String CAMERA_AVTECH_322 = "AVTECH AVx 322";
	public static final String CAMERA_ALLNET_2297 = "Allnet ALL2297";
	public static final String CAMERA_AVTECH_AVN812 = "AVTECH AVN812";
	public static final String CAMERA_LOGILINK_WC0016 = "Logilink WC0016";
	public static final String CAMERA_DIGITUS_DN16055 = "Digitus DN-16055";

	static final String URL_PATH_IMAGE = "/cgi-bin/guest/Video.cgi?media=JPEG";
	static final String URL_PATH_MJPEG = "/cgi-bin/guest/Video.cgi?media=MJPEG";
	static final String URL_PATH_VIDEO = "/live/h264_ulaw";
	
	static final String RESOLUTION_POSTFIX = "&resolution=%1$s";
	
	public CameraAvTechAvSeries(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
	@Override
	protected String getJpegUrl(int nBmpWidth, int nBmpHeight, boolean bForeground) {

		// Foreground views ask for VGA and background views for CIF, e.g. root +
		// "/cgi-bin/guest/Video.cgi?media=JPEG&resolution=VGA".
		String strResolution = (bForeground) ? "VGA" : "CIF";
		
		return m_strUrlRoot + URL_PATH_IMAGE + String.format(RESOLUTION_POSTFIX, strResolution);
	}
	
	@Override
	protected String getMjpegUrl(int nBmpWidth, int nBmpHeight, boolean bForeground) {
		String strResolution = (bForeground) ? "VGA" : "CIF";
		return m_strUrlRoot + URL_PATH_MJPEG + String.format(RESOLUTION_POSTFIX, strResolution);
	}
	
	
	@Override
	public boolean gotoHomePosition() {

		// The home position is treated as preset number 0.
		String strResult = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/cgi-bin/user/PTZ.cgi?action=goto&preset_no=0", getUsername(), getPassword(), 15000);
		
		return strResult != null;
		
	}
	
	@Override
	public boolean gotoPreset(int nPresetId) {
		
		String strResult = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/cgi-bin/user/PTZ.cgi?action=goto&preset_no=" + nPresetId, getUsername(), getPassword(), 15000);
		
		return strResult != null;
		
	}
	
	@Override
	public boolean panKeyDown(PanDirection direction) {
	
		String url = null;
		
		// Each direction writes a fixed serial byte string to the MASTER device on channel 1; a
		// direction with no case leaves url null and returns false.
		switch(direction) {
		case Left: 			
			url = "/cgi-bin/user/Serial.cgi?action=write&device=MASTER&channel=1&data=07%20D0%2000%203C%204B%20BF%20FF%2015%2000%2023";
			break;
		case Right:
			url = "/cgi-bin/user/Serial.cgi?action=write&device=MASTER&channel=1&data=07%20D0%2000%203C%204B%207F%20FF%20D5%2000%2023";
			break;
		case Up:
			url = "/cgi-bin/user/Serial.cgi?action=write&device=MASTER&channel=1&data=07%20D0%2000%203C%204B%20EF%20FF%2045%2000%2023";
			break;
		case Down:
			url = "/cgi-bin/user/Serial.cgi?action=write&device=MASTER&channel=1&data=07%20D0%2000%203C%204B%20DF%20FF%2035%2000%2023";
			break;
		}
		
		if (url == null)
			return false;

		url = m_strUrlRoot + url;
		
		String strResult = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000);
		
		return strResult != null;
		
	}
	
	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM zoom) {

		String url = null;
		
		// Zoom works the same way as panning, with its own fixed serial data; any other zoom value
		// returns false.
		switch(zoom) {
		
		case IN: 
			url = "/cgi-bin/user/Serial.cgi?action=write&device=MASTER&channel=1&data=07%20D0%2000%203C%204B%20FE%20FF%2054%2000%2023";
			break;
			
		case OUT: 
			url = "/cgi-bin/user/Serial.cgi?action=write&device=MASTER&channel=1&data=07%20D0%2000%203C%204B%20FD%20FF%2053%2000%2023";
			break;

		}
		
		if (url == null)
			return false;
		
		url = m_strUrlRoot + url;
		
		String strResult = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000);
		
		return strResult != null;
	
	}
	    
	@Override
	public AudioStub createAudio() {
		
		String url = m_strUrlRoot + URL_PATH_VIDEO ;

		// Audio is read from the h264_ulaw RTSP path using the camera credentials.
		AudioRtspFfmpeg audioRtspFfmpeg = new AudioRtspFfmpeg(url, getUsername(), getPassword());

		// Video is also retrieved unless PREFER_QUALITY_OVER_SPEED is set.
		if (!isOptionSet(PerCameraBitOptions.PREFER_QUALITY_OVER_SPEED)) {
			audioRtspFfmpeg.setRetrieveVideo(true);
		}
		
		return audioRtspFfmpeg;
	}
	
	/**
	 * The top level shows a single LIGHT_OPTIONS button, and choosing it opens the three-entry
	 * light submenu below.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = {
			ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS};

	static final ExtraButtons.EXTRA_LABEL[] g_extraLabelsLight = {
		ExtraButtons.EXTRA_LABEL.LIGHT_OFF,
		ExtraButtons.EXTRA_LABEL.LIGHT_ON, 
		ExtraButtons.EXTRA_LABEL.LIGHT_AUTO, };
	
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int nIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, nIndex);
	}
	
	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String labelText) {
		
		ExtraButtons.EXTRA_LABEL[] arr = null;
		
		// Matching is done on label text; any other label gets null, which means no submenu.
		if (ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(labelText)) {
			arr = g_extraLabelsLight;
		}
		
		return arr;
		
	}
	
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL label) {
	
		String url = null;
		// The IRControl setting takes 2 for off, 1 for on and 0 for auto; other labels return
		// false without any request.
		switch(label) {
		case LIGHT_OFF: 
			url = "/cgi-bin/user/Config.cgi?action=set&Camera.General.IRControl.Value=2";
			break;
		case LIGHT_ON: 	
			url = "/cgi-bin/user/Config.cgi?action=set&Camera.General.IRControl.Value=1";
			break;
		case LIGHT_AUTO: 	
			url = "/cgi-bin/user/Config.cgi?action=set&Camera.General.IRControl.Value=0";
			break;
		}
		
		if (url == null)
			return false;

		url = m_strUrlRoot + url;
		
		String strResult = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000);

		return strResult != null;
		
	}
	
}
