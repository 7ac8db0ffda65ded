/*
 * Drives an ASIP 7000EM Series camera over HTTP, with fixed snapshot and MJPEG paths for camera 0.
 * Pan, zoom and preset moves are sent as GET requests to CtlPTZ.cgi with the stored credentials.
 * Each control method builds one URL and loads it as text, reporting success only by whether any
 * response came back.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraAsip7000emSeries extends CameraStubMjpeg {

	final static String URL_PATH_IMAGE = "/Jpeg/Img.jpg";
	final static String URL_PATH_MJPEG = "/GetData.cgi?Camera=0&BandWidth=0";
		
	final static int CAPABILITIES = 269;
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strMake, String strModel) {super(strMake,strModel,CAPABILITIES);}
	}
	
	public final static String CAMERA_MAKE_MODEL = "ASIP 7000EM Series";
	
	public CameraAsip7000emSeries(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	protected String getJpegUrl(int iImageWidth, int iImageHeight, boolean bForeground) {
		// Both stream URLs ignore the requested size and the foreground flag, and always address
		// camera 0.
		return m_strUrlRoot+URL_PATH_IMAGE;
	}
	
	@Override
	protected String getMjpegUrl(int iImageWidth, int iImageHeight, boolean bForeground) {
		return m_strUrlRoot+URL_PATH_MJPEG;
	}

	@Override
	public boolean gotoPreset(int iPresetNum) {
		// The preset number is appended unchecked, so preset 3 sends GotoPreset=3.
		String strUrl = m_strUrlRoot+"/CtlPTZ.cgi?Camera=0&GotoPreset="+iPresetNum;
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		// The response body is not inspected; only a null result counts as failure.
		if (strHtml==null) return false;
		return true;
	}

	@Override
	public boolean panKeyDown(PanDirection pdir) {
		String strUrl = null;

		// Each direction maps to a Dir value at a fixed speed of 4; a direction not listed leaves
		// strUrl null, and the method returns false.
		switch(pdir){
		case Left:
			strUrl = m_strUrlRoot+String.format("/CtlPTZ.cgi?Camera=0&Dir=Left&Speed=4");
			break;
		case Right:
			strUrl = m_strUrlRoot+String.format("/CtlPTZ.cgi?Camera=0&Dir=Right&Speed=4");
			break;
		case Up:
			strUrl = m_strUrlRoot+String.format("/CtlPTZ.cgi?Camera=0&Dir=Up&Speed=4");
			break;
		case Down:
			strUrl = m_strUrlRoot+String.format("/CtlPTZ.cgi?Camera=0&Dir=Down&Speed=4");
			break;
		}
		if (strUrl!=null){
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (strHtml==null) return false;
		} else return false;
		return true;
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM iDir) {
		String strUrl = null;

		// Only IN and OUT map to a command, sent as ZoomIn or ZoomOut; any other value returns
		// false.
		switch(iDir){
		case IN:
			strUrl = m_strUrlRoot+String.format("/CtlPTZ.cgi?Camera=0&Dir=ZoomIn&Speed=4");
			break;
		case OUT:
			strUrl = m_strUrlRoot+String.format("/CtlPTZ.cgi?Camera=0&Dir=ZoomOut&Speed=4");
			break;
		}
		if (strUrl!=null){
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (strHtml==null) return false;
		} else return false;
		return true;
	}

}
