/*
 * Reuses the parent driver's imaging and turns on its MJPEG flag, and replaces the camera movement
 * with MoveCam.cgi GET requests. Four extra buttons start horizontal, vertical or full patrols, or
 * stop them. Each command counts any non-null reply within 15 seconds as success.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraOritePt300 extends CameraAviosys9000n9100Series {
	public final static String CAMERA_ORITE_PT300 = "Orite PT-300";
	
	final static byte END_MARKER[] = "--WIN".getBytes();
    
    final static int CAPABILITIES = 4111;

    public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String make, String model) {
			super(make, model, CAPABILITIES);
		}
    }


	public CameraOritePt300(
		CameraProviderInterface cameraProvider,
		String strUrlRoot, 
		String username, 
		String password
	) {
		super(
			cameraProvider,
			strUrlRoot, 
			username, 
			password
		);
		// This is set after the parent constructor has run, so any work done in that constructor
		// happens before MJPEG is turned on.
		this.m_bUseMjpeg = true;
	}

	static final String URL_PATH_IMAGE = "/Jpeg/CamImg.jpg";

	static final String URL_PATH_MJPEG = "/GetData.cgi?Status=false";
	
	@Override
	public boolean gotoHomePosition() {
        // Home uses Step=0, while each arrow press below moves by Step=10.
        String url = m_strUrlRoot + "/MoveCam.cgi?Dir=Home&Step=0";
        String str = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000);
        if (str == null)
            return false;
        return true;
	}

	@Override
	public boolean gotoPreset(int iPresetPosition) {
        // The preset number is appended as it is; preset 3 gives
        // "/MoveCam.cgi?PresetPoint&Move&Num=3".
        String url = m_strUrlRoot + "/MoveCam.cgi?PresetPoint&Move&Num=" + iPresetPosition;
		String str = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000);
        if (str == null)
            return false;
        return true;
	}

	@Override
	public boolean panKeyDown(PanDirection dir) {
		String url = null;
		// Directions other than the four listed send nothing and return false.
		switch (dir) {
			case Left: {
				url = m_strUrlRoot + "/MoveCam.cgi?Dir=Left&Step=10"; 
				break;
			} 
			case Right: {
				url = m_strUrlRoot + "/MoveCam.cgi?Dir=Right&Step=10"; 
				break;
			} 
			case Up: {
				url = m_strUrlRoot + "/MoveCam.cgi?Dir=Up&Step=10"; 
				break;
			} 
			case Down: {
				url = m_strUrlRoot + "/MoveCam.cgi?Dir=Down&Step=10"; 
				break;
			} 
		}
		if (url != null) {
			String str = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000);
			return (str != null);
		}
		return false;
	}

	/**
	 * The array order fixes the button indexes: index 0 is PAN_HORZ and index 3 is STOP.
	 */
	final static ExtraButtons.EXTRA_LABEL g_extraLabels[] = {
		ExtraButtons.EXTRA_LABEL.PAN_HORZ,
		ExtraButtons.EXTRA_LABEL.PAN_VERT,
		ExtraButtons.EXTRA_LABEL.PATROL,
		ExtraButtons.EXTRA_LABEL.STOP,
	};
	
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}
	
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extraLabel) {
		String url = null;
		// Each label maps to one Dir value with Step=0. A label not in g_extraLabels leaves url
		// null and returns false without a request.
		switch (extraLabel) {
			case PAN_HORZ: {
				url = m_strUrlRoot + "/MoveCam.cgi?Dir=PatrolX&Step=0"; 
				break;
			}
			case PAN_VERT: {
				url = m_strUrlRoot + "/MoveCam.cgi?Dir=PatrolY&Step=0"; 
				break;
			}
			case PATROL: {
				url = m_strUrlRoot + "/MoveCam.cgi?Dir=PatrolP&Step=0"; 
				break;
			}
			case STOP: {
				url = m_strUrlRoot + "/MoveCam.cgi?Dir=Stop&Step=0"; 
				break;
			}
		}
		if (url != null) {
			String str = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000);
			return (str != null);
		}
		return false;
	}

	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		return true;
	}
	
}
