/*
 * Builds still-image and MJPEG URLs on fixed channel 1 paths and adds a resolution parameter
 * chosen from the camera's list of supported resolutions. getJpegUrl and getMjpegUrl both go
 * through getBestCamResolution, which fetches the list from param.cgi on first use. It caches the
 * result in _strBestCamResolution, as an empty string when no size is found.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.common.Tuple;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraAxisCompanionDomeV extends CameraStubMjpeg {
	static final int CAPABILITIES = 17;
	
	public static final String CAMERA_AXIS_COMPANION_DOME_V = "Axis Companion Dome V";
	public static final String CAMERA_AXIS_Q3518 = "Axis Q3518";

	public CameraAxisCompanionDomeV(CameraProviderInterface c, String urlRoot,String for_username,String for_password) {
		super(c, urlRoot, for_username, for_password);
	}
	
	
	static final String URL_PATH_IMAGE = "/jpg/1/image.jpg?Axis-Orig-Sw=true";
	static final String URL_PATH_MJPEG = "/mjpg/1/video.mjpg?Axis-Orig-Sw=true";
	
	/**
	 * Cached resolution=WxH parameter: empty when no size was found, null until first use.
	 */
	String _strBestCamResolution = null;
	
	Tuple<Integer,Integer> getVideoModeSize(int iWidth,int iHeight,boolean bForeground) {
		// The stream number from m_strCamInstance is made zero-based, so 2 gives 1; both 0 and
		// unparsable text end up as -1.
		int iReqStream = StringUtils.toint(m_strCamInstance,-1);
		if (iReqStream >= 0) {
			iReqStream--;
		}
		
//		http://192.168.168.9/axis-cgi/param.cgi?action=list&group=Properties.Image.Resolution
//		Properties.Image.Resolution=1920x1080,1280x720,1280x800,1280x1024,1024x576,768x432,720x576,720x480,800x450,640x480, 640x360,480x320,480x270,352x240,352x288,320x240,320x180,240x180,240x135
		// XXX: cache settings?
		String strModes = WebCamUtils.loadWebCamTextManual(m_strUrlRoot+"/axis-cgi/param.cgi?action=list&group=Properties.Image.Resolution", getUsername(), getPassword(), 15000);
		// Keeps the text after the first =, which is the comma-separated size list; with no list,
		// null is returned.
		strModes = StringUtils.getValueBetween(strModes, "=", null);
		if (strModes == null) {
			return null;
		}
		
		Tuple<Integer,Integer> ret = null;
		// Without bForeground, the requested stream number is ignored.
		if (!bForeground) {
			iReqStream = -1;
		} 
		// The sizes are tried with the flag set to true first, and with false only when that finds
		// nothing.
		ret = CameraAxis.tryVideoSize(strModes,iReqStream, true, iWidth, iHeight, bForeground);
		if (ret == null) {
			ret = CameraAxis.tryVideoSize(strModes,iReqStream, false, iWidth, iHeight, bForeground);
		}
		return ret;
	}

	String getBestCamResolution(int iWidth,int iHeight,boolean bForeground) {
		// Once set, even to empty after a failure, the value is reused, so the list is fetched at
		// most once per instance and later size and foreground arguments are ignored.
		if (_strBestCamResolution == null) {
			Tuple<Integer,Integer> sizeMode = getVideoModeSize(iWidth, iHeight, bForeground);
			if (sizeMode != null) {
				_strBestCamResolution = String.format("resolution=%1$dx%2$d",sizeMode.get(),sizeMode.get2());
			} else {
				_strBestCamResolution = "";
			}
		}

		return _strBestCamResolution;
	}
	@Override
	protected String getJpegUrl(int iWidth, int iHeight,boolean bForeground) {
		String strBestCamResolution = getBestCamResolution(iWidth, iHeight, bForeground);
		// The path already carries a query, so the parameter is joined with &, e.g.
		// /jpg/1/image.jpg?Axis-Orig-Sw=true&resolution=640x480 after the root URL.
		if (!StringUtils.isEmpty(strBestCamResolution)) {
			strBestCamResolution = URL_PATH_IMAGE+"&"+strBestCamResolution;
		} else {
			strBestCamResolution = URL_PATH_IMAGE;
		}
		return m_strUrlRoot+strBestCamResolution;
	}
	
	@Override
	protected String getMjpegUrl(int iWidth, int iHeight,boolean bForeground) {
		String strBestCamResolution = getBestCamResolution(iWidth, iHeight, bForeground);
		if (!StringUtils.isEmpty(strBestCamResolution)) {
			strBestCamResolution = URL_PATH_MJPEG+"&"+strBestCamResolution;
		} else {
			strBestCamResolution = URL_PATH_MJPEG;
		}
		return m_strUrlRoot+strBestCamResolution;
	}
	
	/**
	 * Registration data: not a DVR, and the Ch.# field is read as the stream number by
	 * getVideoModeSize.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strMake,String strModel) {
			super(strMake, strModel, CAPABILITIES);
		}
		
		@Override
		public boolean isDvr() {
			return false;
		}
		
		@Override
		public String getComment() {
			return "Enter stream number in Ch.# field.";
		}
	}
}
