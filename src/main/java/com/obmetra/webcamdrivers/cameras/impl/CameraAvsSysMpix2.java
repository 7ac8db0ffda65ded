/*
 * Drives a network camera over HTTP. Still frames come from a fixed JPEG path under the root URL.
 * Home, preset, pan, zoom, focus and iris actions are each one authenticated GET to the ptzCtl
 * CGI, carrying a command number and id=1. A control call succeeds when the text fetch returns
 * non-null; the reply body is never examined. Pan and zoom presses are bracketed by
 * downCmdStart/downCmdEnd, and their key-ups call upCmdStart(200) before sending the shared stop
 * command.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraAvsSysMpix2 extends CameraInterface.Stub {

	public static final String CAMERA_AVS_MPIX2 = "AVS Systems MPix 2.0"; 
	
	public static final String CAMERA_CNB_NETWORK_CAMERA = "CNB Network Camera"; 

	/**
	 * Hands CAPABILITIES to the base provider unchanged; getComment supplies the camera-side setup
	 * hint for this model.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel, CAPABILITIES);
		}
		
		@Override
		public String getComment() {
			return "In the camera settings, enable Dual-Codec and MJPEG.";
		}
	}

	/**
	 * The single entry maps CNB ISMC1063N onto this driver under the CNB model name rather than
	 * the AVS one.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
			new CameraProviderInterface.CompatibleMakeModel("CNB", "CNB ISMC1063N", CAMERA_CNB_NETWORK_CAMERA),
		};
	}

    final static int CAPABILITIES = 271;

    final static String URL_PATH_IMAGE = "/jpg/image.jpg";

	public CameraAvsSysMpix2(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground) {
		Bitmap bmp = null;
		String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
		
		// The scale-down factor comes from the shared scale state and depends on whether the
		// request is a foreground one.
		int nScale = getScaleState().getScaleDown(bForeground);
		// The scale factor and credentials go to the loader, and whatever it returns, including
		// null, goes straight back to the caller.
		bmp = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), nScale);
		
		return bmp;
	}

	@Override
	public boolean gotoHomePosition() {
		boolean bRet = true;
		
		String strUrl = m_strUrlRoot + "/cgi-bin/ptzCtl?cmd=44&id=1";			
		// A null reply is the only failure; any non-null text, even an error page, counts as
		// success.
		String strData = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		if(strData == null)
			bRet = false;

		return bRet;
	}

	@Override
	public boolean gotoPreset(int nPreset) {
		boolean bRet = true;
				
		// nPreset is appended without a range check, so preset 3 gives "...&pr=3".
		String strUrl = m_strUrlRoot + "/cgi-bin/ptzCtl?cmd=43&id=1&pr=" + nPreset;			
		String strData = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		if(strData == null)
			bRet = false;

		return bRet;
	}

	@Override
	public boolean panKeyDown(PanDirection dir) {
		boolean bRet = false;
		
		// Setup URL path
		//
		String strMove = null;
		// A direction with no case here leaves strMove null, so the method returns false without
		// calling downCmdStart or sending a request.
		switch (dir) {
		case Up:
			strMove = "/cgi-bin/ptzCtl?cmd=65&id=1";
			break;
		case Left:
			strMove = "/cgi-bin/ptzCtl?cmd=69&id=1";
			break;
		case Right:
			strMove = "/cgi-bin/ptzCtl?cmd=71&id=1";
			break;
		case Down:
			strMove = "/cgi-bin/ptzCtl?cmd=67&id=1";
			break;
		}
		
		// Apply.
		//
		if (strMove != null) {
			// downCmdStart runs before the request, and downCmdEnd receives its outcome afterward,
			// so both calls happen only when a command is actually sent.
			downCmdStart();
			bRet = true;
			String strUrl = m_strUrlRoot + strMove;			
			String strData = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if(strData == null)
				bRet = false;
			downCmdEnd(bRet);
		}
		return bRet;
	}

	@Override
	public boolean panKeyUp(PanDirection dir) {
		// Stop movement.
		// 
		upCmdStart(200);
		boolean bRet = true;
		String strUrl = m_strUrlRoot + "/cgi-bin/ptzCtl?cmd=255&id=1";			
		String strData = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		if(strData == null)
			bRet = false;
		return bRet;
	}

	@Override
	public boolean zoomKeyDown(ZOOM dir) {
		boolean bRet = false;
		
		String strMove = null;
		// Same shape as panKeyDown: IN sends cmd 55, OUT sends cmd 53, and any other value returns
		// false without touching the bracket calls.
		switch (dir) {
		case IN:
			strMove = "/cgi-bin/ptzCtl?cmd=55&id=1";
			break;
		case OUT:
			strMove = "/cgi-bin/ptzCtl?cmd=53&id=1";
			break;
		}
		
		if (strMove != null) {
			downCmdStart();
			bRet = true;
			String strUrl = m_strUrlRoot + strMove;			
			String strData = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if(strData == null)
				bRet = false;
			downCmdEnd(bRet);
		}
		return bRet;
	}

	@Override
	public boolean zoomKeyUp(ZOOM dir) {
		// Zoom release mirrors panKeyUp, with upCmdStart(200) first and then the cmd 255 stop.
		upCmdStart(200);
		boolean bRet = true;
		String strUrl = m_strUrlRoot + "/cgi-bin/ptzCtl?cmd=255&id=1";			
		String strData = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		if(strData == null)
			bRet = false;
		return bRet;
	}

	/**
	 * Array order fixes the button index: getExtraButtonLabel(0) resolves to FOCUS_DECR and index
	 * 5 to IRIS_INCR through the ExtraButtons helper.
	 */
	final static ExtraButtons.EXTRA_LABEL[] g_extraLabels = {
		ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
		ExtraButtons.EXTRA_LABEL.AUTO_FOCUS,
		ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
		ExtraButtons.EXTRA_LABEL.IRIS_DECR,
		ExtraButtons.EXTRA_LABEL.AUTO_IRIS,
		ExtraButtons.EXTRA_LABEL.IRIS_INCR,
	};
	
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int nIndex) { return ExtraButtons.getExtraButtonLabel(g_extraLabels, nIndex); }

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL buttonOfs) {
		boolean bRet = false;
		
		// Setup URL path
		//
		String strMove = null;
		switch (buttonOfs) {
		case AUTO_FOCUS:
			strMove = "/cgi-bin/ptzCtl?cmd=34&id=1";
			break;
		case FOCUS_DECR:
			strMove = "/cgi-bin/ptzCtl?cmd=59&id=1";
			break;
		case FOCUS_INCR:
			strMove = "/cgi-bin/ptzCtl?cmd=57&id=1";
			break;
		case AUTO_IRIS:
			strMove = "/cgi-bin/ptzCtl?cmd=36&id=1";
			break;
		case IRIS_DECR:
			strMove = "/cgi-bin/ptzCtl?cmd=63&id=1";
			break;
		case IRIS_INCR:
			strMove = "/cgi-bin/ptzCtl?cmd=61&id=1";
			break;
		}
		
		// Unlike pan and zoom, extra buttons skip downCmdStart/downCmdEnd, and each press is a
		// single request with no matching stop command.
		if (strMove != null) {
			bRet = true;
			String strUrl = m_strUrlRoot + strMove;			
			String strData = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if(strData == null)
				bRet = false;
		}
		return bRet;
	}

}
