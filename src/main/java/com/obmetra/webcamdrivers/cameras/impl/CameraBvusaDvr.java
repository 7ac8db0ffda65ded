/*
 * Controls a DVR channel over HTTP. Video comes as MJPEG from GetData.cgi, and pan, zoom and
 * presets go through SetPTZ.cgi. Each URL carries CH set to the camera instance. Each PTZ method
 * builds one URL, sends it once through loadWebCamTextManual, and returns true only if some text
 * came back. The nested provider registers CAPABILITIES and a setup note.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraBvusaDvr extends CameraStubMjpeg {

	public static final String CAMERA_WELLVISION_DVR608  = "Well Vision DVR608";
    public static final String CAMERA_YUDOR_NVR04ND = "Yudor NVR-04ND";
    public static final String CAMERA_BVUSA_204E = "BVUSA DVR-204E";
    public static final String CAMERA_ACTIVE_VISION_SX1200  = "Active Vision SX-1200";
    public static final String CAMERA_DEFENDER_SN500  = "Defender SN500 DVR";
    public static final String CAMERA_HUNT_HDR_PRO  = "HUNT HDR PRO DVR";
    public static final String CAMERA_SVAT_CV501  = "SVAT CV501";
    public static final String CAMERA_ACTIVE_VISION_ACC_V11  = "Active Vision ACC-V11";



	final static int CAPABILITIES = 287;

	final static String TAG = "CameraBvusaDvr";

	/**
	 * %1$s is the channel, and %2$d and %3$d are the width and height in pixels.
	 */
	final static String URL_PATH_MJPEG = "/GetData.cgi?CH=%1$s&Codec=jpeg&Size=%2$dx%3$d";

	public CameraBvusaDvr(CameraProviderInterface provider, String url,
			String username, String password) {
		super(provider, url, username, password);
	}

	@Override
	public String getMjpegUrl(int nWidth, int nHeight, boolean bForeground) {
        // Requested widths above 800 are replaced by 800x600 whatever their aspect ratio, so
        // 1280x720 becomes 800x600. Other sizes pass through unchanged, so 640x480 stays 640x480.
        int nWidthFixed = nWidth;
        int nHeightFixed = nHeight;
        if (nWidth > 800) {
            nWidthFixed = 800;
            nHeightFixed = 600;
        }

		String strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, getCamInstance(), nWidthFixed, nHeightFixed);
		return strUrl;
	}

    @Override
    public boolean gotoHomePosition() {
        // Home is sent as a go-to-preset request for POINTER=0.
        final String STR_PRESET_P = "/SetPTZ.cgi?CH=%1$s&CMD=GOPRESET&POINTER=";
        String strUrl = m_strUrlRoot + String.format(STR_PRESET_P, getCamInstance()) + "0";
        if (WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000) == null) {
            return false;
        }
        return true;
    }

	@Override
	public boolean gotoPreset(int i) {
		final String STR_PRESET_P = "/SetPTZ.cgi?CH=%1$s&CMD=GOPRESET&POINTER=";
        // The preset number is appended after POINTER= as given, so i=5 sends POINTER=5.
        String strUrl = m_strUrlRoot + String.format(STR_PRESET_P, getCamInstance()) + i;
	    if (WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000) == null) {
	        return false;
	    }
	    return true;
	}

	@Override
	public boolean panKeyDown(PanDirection eDirection) {
		// The command is joined to the template first, and String.format fills CH afterwards. Left
		// on instance 1 gives /SetPTZ.cgi?CH=1&SPEED=3&CMD=LEFT, with speed fixed at 3.
		final String STR_PTZ_P = "/SetPTZ.cgi?CH=%1$s&SPEED=3&CMD=";
		String strUrl = null;
		switch (eDirection) {
		case Left:
			strUrl = m_strUrlRoot + STR_PTZ_P + "LEFT";
			break;
		case Right:
            strUrl = m_strUrlRoot + STR_PTZ_P + "RIGHT";
			break;
		case Up:
            strUrl = m_strUrlRoot + STR_PTZ_P + "UP";
			break;
		case Down:
            strUrl = m_strUrlRoot + STR_PTZ_P + "DOWN";
			break;
		}
		if (strUrl != null) {
			// Format must run after the command is appended, because %1$s is still unfilled in
			// strUrl at this point.
			strUrl = String.format(strUrl, getCamInstance());
			if (WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000) == null) {
				return false;
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM eZoom) {
        final String STR_PTZ_Z = "/SetPTZ.cgi?CH=%1$s&SPEED=3&CMD=";
        String strUrl = null;
		switch (eZoom) {
		case IN:
            // Zoom uses the same template as pan with ZOOMIN or ZOOMOUT as the command; any other
            // value returns false.
            strUrl = m_strUrlRoot + STR_PTZ_Z + "ZOOMIN";
			break;
		case OUT:
            strUrl = m_strUrlRoot + STR_PTZ_Z + "ZOOMOUT";
			break;
		}
		if (strUrl != null) {
			strUrl = String.format(strUrl, getCamInstance());
			if (WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000) == null) {
				return false;
			}
			return true;
		}
		return false;
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel, CAPABILITIES);
		}

		@Override
	    public String getComment() {
	        // Setup hint shown to users for this DVR type.
	        return "You must enable the Mobile Viewer (iPhone setting) in DVR settings and might need admin account.";
	    }
	}
}
