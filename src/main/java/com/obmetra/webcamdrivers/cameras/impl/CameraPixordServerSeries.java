/*
 * Builds HTTP request URLs for a multi-camera server by joining m_strUrlRoot with a path whose
 * %1$s placeholder is filled from getCamInstance(). Still images use one of two paths chosen by
 * the requested width. The MJPEG stream uses a single fixed path. Preset, pan and zoom commands
 * are single text requests with a 15000 timeout, and each one reports success when the response is
 * non-null.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraPixordServerSeries extends CameraStubMjpeg {

	public static final String CAMERA_4000 = "Pixord 4000 Server Series";
	public static final String CAMERA_SPECO_DVR16P = "Speco Tech DVR-16IP";
		
	static final String URL_PATH_MJPEG = "/getimage?camera=%1$s&fmt=full";
	static final String URL_PATH_IMAGE = "/images%1$ssif";
	static final String URL_PATH_IMAGE_HIGH = "/images%1$sfull";
	
	static final int CAPABILITIES = 287;
	
	boolean m_bUseMjpeg = true;
	
	public CameraPixordServerSeries(CameraProviderInterface cpi, String strUrlRoot, String strUsername, String strPassword) {
		super(cpi, strUrlRoot, strUsername, strPassword);
	}

	protected String getJpegUrl(int nWidth, int nHeight, boolean bForeground) {
		// The width alone picks the path: 640 or more selects the full image, so 640 gives
		// "/images" + instance + "full", while 639 gives the "sif" variant. nHeight and
		// bForeground play no part.
		String strPath = nWidth >= 640 ? URL_PATH_IMAGE_HIGH : URL_PATH_IMAGE;
		return m_strUrlRoot + String.format(strPath, getCamInstance());
	}
	
	/**
	 * Size and bForeground are ignored, so every caller gets the same full-format stream.
	 */
	protected String getMjpegUrl(int nWidth, int nHeight, boolean bForeground) {
		return m_strUrlRoot + String.format(URL_PATH_MJPEG, getCamInstance());
	}

	public boolean gotoHomePosition() {
		// Preset 0 is what this driver sends as the home position.
		return WebCamUtils.loadWebCamTextManual(m_strUrlRoot + String.format("/ptzpreset?camid=%1$s&gotopreset=0", getCamInstance()),
				getUsername(), getPassword(), 15000) != null;
	}

	public boolean gotoPreset(int nPreset) {
		// nPreset is concatenated into the format pattern before formatting, so only %1$s is
		// substituted; nPreset 3 with instance "2" yields /ptzpreset?camid=2&gotopreset=3.
		return WebCamUtils.loadWebCamTextManual(m_strUrlRoot + String.format("/ptzpreset?camid=%1$s&gotopreset=" + nPreset, getCamInstance()),
				getUsername(), getPassword(), 15000) != null;
	}

	public boolean panKeyDown(PanDirection direction) {

		// Each request is a relative step of 7, where left and down use the negative sign. This
		// method only starts the move and sends no stop.
		final String URL_PATH_LEFT = "/control?camid=%1$s&rpan=-7";
		final String URL_PATH_RIGHT = "/control?camid=%1$s&rpan=7";
		final String URL_PATH_UP = "/control?camid=%1$s&rtilt=7";
		final String URL_PATH_DOWN = "/control?camid=%1$s&rtilt=-7";
		
		String strUrl = null;
		// A direction other than these four leaves strUrl null, so the method returns false
		// without any request.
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
			// Formatting happens after the root is prepended, so the whole URL passes through
			// String.format.
			strUrl = String.format(strUrl, getCamInstance());
			return WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000) != null;
		}
		else { 
			return false;
		}
	}

	public boolean zoomKeyDown(CameraInterface.ZOOM zoom) {
		
		final String URL_PATH_ZOOM_IN = "/control?camid=%1$s&rzoom=7";
		final String URL_PATH_ZOOM_OUT = "/control?camid=%1$s&rzoom=-7";
		
		String strUrl = null;
		// A zoom value other than IN or OUT leaves strUrl null and returns false.
		switch (zoom) {
		case IN: 
			strUrl = m_strUrlRoot + URL_PATH_ZOOM_IN;
			break;
			
		case OUT:
			strUrl = m_strUrlRoot + URL_PATH_ZOOM_OUT;			
			break;
		}

		if (strUrl != null) {
			strUrl = String.format(strUrl, getCamInstance());
			return WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000) != null;
		}
		else
			return false;
	}
		
	
	/**
	 * Registers the make/model with this class's CAPABILITIES value.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel, CAPABILITIES);
		}
	}
}
