/*
 * Reads an MJPEG stream from the fixed /live path of the host, ignoring frame size and foreground
 * flag. It exposes one extra button, LIGHT_OPTIONS, whose submenu is
 * ExtraButtons.g_extraLabelsLight. Pressing LIGHT_ON or LIGHT_OFF there sends a GET to /parameters
 * with torch=1 or torch=0.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;

public class CameraIpCameraForIos extends CameraStubMjpeg {
	public static final String CAMERA_IPCAMERA_FOR_IOS = "iPCamera for iOS";

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel, CAPABILITIES);
		}
	}

	static final String URL_PATH_MJPEG = "/live";
	
	static final int CAPABILITIES = 1;

	/**
	 * Top-level extra buttons; the single entry opens the light submenu.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[] {
		ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS,
	};

	public CameraIpCameraForIos(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
	@Override
	protected String getMjpegUrl(int iWidth, int iHeight, boolean bForeground) {
		return m_strUrlRoot + URL_PATH_MJPEG;
	}	

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iIndex);
	}

	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel) {
		// Only the LIGHT_OPTIONS label opens a submenu; any other label yields null.
		if (ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel))
			return ExtraButtons.g_extraLabelsLight;

		return null;
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL eLabel) {
		String strUrl = null;
		
		// Labels other than LIGHT_ON and LIGHT_OFF leave strUrl null, so the method returns false
		// without sending a request.
		switch (eLabel) {
		case LIGHT_ON:
			strUrl = m_strUrlRoot + "/parameters?torch=1";
			break;
			
		case LIGHT_OFF:
			strUrl = m_strUrlRoot + "/parameters?torch=0";
			break;
		}

		if (strUrl != null) {
			String strJSon = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			// Success needs only a non-null reply; its content is not inspected.
			if (strJSon == null)
				return false;

			return true;
		}

		return false;
	}	
}
