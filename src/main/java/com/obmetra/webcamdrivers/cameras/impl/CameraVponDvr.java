/*
 * Drives an HTTP DVR: getBitmap fetches a JPEG snapshot whose path depends on the requested width.
 * Presets, pan, zoom and focus are each sent as a GET to cam_ctrl.htm carrying the camera instance
 * as Video_Source and a fixed speed of 1. A control call reports success when the text request
 * returns a non-null response. Snapshot paths use a zero-based channel index, while control URLs
 * pass the instance string unchanged.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraVponDvr extends CameraInterface.Stub {
	public static final String CAMERA_VPON_DVR = "VPON DVR";
	static final int CAPABILITIES = 287;
	
	/**
	 * The two extra buttons, focus near and focus far, handled by extraButtonKeyDown.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[] {
		ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
		ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
	};

	
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel, CAPABILITIES);
		}		
	}

	/**
	 * Both paths format only the zero-based channel; the width and height also passed to format
	 * are ignored.
	 */
	static final String URL_PATH_JPEG = "/snapshot%1$d.jpg";			
	static final String URL_PATH_JPEG_SMALL = "/snapshot_hq%1$d.jpg";			
	/**
	 * Zero-based channel for snapshot paths; instance "1" gives 0.
	 */
	int _iCamInstance;

	public CameraVponDvr(CameraProviderInterface factory, String strUrlRoot, String strUsername, String strPassword) {
		super(factory, strUrlRoot, strUsername, strPassword);
	}
	
	@Override
	public void setCamInstance(String strCamInstance) {
		super.setCamInstance(strCamInstance);
		_iCamInstance = StringUtils.toint(strCamInstance, 1) - 1; 
	}
	
	@Override
	public Bitmap getBitmap(int width, int height, boolean bForeground) {
		String strUrl;
	
		// Widths of 320 and up use snapshot%d, smaller ones use snapshot_hq%d; for example, width
		// 640 with instance "2" requests /snapshot1.jpg.
		if (width >= 320) {
			strUrl = URL_PATH_JPEG;
		} else {
			strUrl = URL_PATH_JPEG_SMALL;
		}
		
		strUrl = m_strUrlRoot + String.format(strUrl, _iCamInstance, width, height);
		// The scale-down depends on whether the view is in the foreground, and is passed to the
		// loader.
		int scaleDown = getScaleState().getScaleDown(
				bForeground);
		return WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), scaleDown);
	}
	
	@Override
	public boolean gotoHomePosition() {
		// Home is reached by calling preset 0, the same URL as gotoPreset(0).
		String strUrl = "/cam_ctrl.htm?Video_Source=%1$s&Speed=1&camctrl_preset_0_call=1";
		// Video_Source takes the raw instance string, so instance "2" sends 2 here, while the
		// snapshot uses 1.
		strUrl = m_strUrlRoot + String.format(strUrl, getCamInstance());

		return WebCamUtils.loadWebCamTextManual(
				strUrl, getUsername(), getPassword(), 15000) != null;
	}

	@Override
	public boolean gotoPreset(int iPresetNum) {
		String strUrl = "/cam_ctrl.htm?Video_Source=%1$s&Speed=1&camctrl_preset_%2$d_call=1";
		// The preset number is inserted unchanged into the parameter name, so preset 3 sends
		// camctrl_preset_3_call=1.
		strUrl = m_strUrlRoot + String.format(strUrl, getCamInstance(), iPresetNum);

		return WebCamUtils.loadWebCamTextManual(
				strUrl, getUsername(), getPassword(), 15000) != null;
	}
	
	@Override
	public boolean panKeyDown(PanDirection direction) {
		String strUrl = null;

		// Only the four directions build a URL; any other direction leaves it null and returns
		// false without a request.
		switch (direction) {
		case Left:
			strUrl = "/cam_ctrl.htm?Video_Source=%1$s&Speed=1&camctrl_left=1";
			strUrl = m_strUrlRoot + String.format(strUrl, getCamInstance());
			break;
		case Right:
			strUrl = "/cam_ctrl.htm?Video_Source=%1$s&Speed=1&camctrl_right=1";
			strUrl = m_strUrlRoot + String.format(strUrl, getCamInstance());
			break;
		case Up:
			strUrl = "/cam_ctrl.htm?Video_Source=%1$s&Speed=1&camctrl_up=1";
			strUrl = m_strUrlRoot + String.format(strUrl, getCamInstance());
			break;
		case Down:
			strUrl = "/cam_ctrl.htm?Video_Source=%1$s&Speed=1&camctrl_down=1";
			strUrl = m_strUrlRoot + String.format(strUrl, getCamInstance());
			break;
		}

		return strUrl==null ? 
			false : (WebCamUtils.loadWebCamTextManual(
				strUrl, getUsername(), getPassword(), 15000) != null);
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM zoom) {
		String strUrl = null;

		// Only IN and OUT map to a command; any other value returns false without a request.
		switch (zoom) {
		case IN:
			strUrl = "/cam_ctrl.htm?Video_Source=%1$s&Speed=1&camctrl_zoomin=1";
			strUrl = m_strUrlRoot + String.format(strUrl, getCamInstance());
			break;
		case OUT:
			strUrl = "/cam_ctrl.htm?Video_Source=%1$s&Speed=1&camctrl_zoomout=1";
			strUrl = m_strUrlRoot + String.format(strUrl, getCamInstance());
			break;
		}

		return strUrl==null ? 
			false : (WebCamUtils.loadWebCamTextManual(
				strUrl, getUsername(), getPassword(), 15000) != null);
	}
	
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iButton) {
		// Maps a button index to its label in g_extraLabels.
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iButton);
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extraLabel) {
		String strUrl = null;

		// FOCUS_DECR sends camctrl_fnear and FOCUS_INCR sends camctrl_ffar; any other label
		// returns false without a request.
		switch (extraLabel) {
		case FOCUS_DECR:
			strUrl = "/cam_ctrl.htm?Video_Source=%1$s&Speed=1&camctrl_fnear=1";
			strUrl = m_strUrlRoot + String.format(strUrl, getCamInstance());
			break;
		case FOCUS_INCR:
			strUrl = "/cam_ctrl.htm?Video_Source=%1$s&Speed=1&camctrl_ffar=1";
			strUrl = m_strUrlRoot + String.format(strUrl, getCamInstance());
			break;
		}

		return strUrl==null ? 
			false : (WebCamUtils.loadWebCamTextManual(
				strUrl, getUsername(), getPassword(), 15000) != null);
	}
}
