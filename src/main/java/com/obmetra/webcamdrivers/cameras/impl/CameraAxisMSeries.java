/*
 * Drives Axis M Series cameras on top of CameraAxis. It turns on RTSP only for the "Axis M Series
 * RTSP" make/model. It adds light on/off buttons that call lightcontrol.cgi and hands every other
 * extra button to CameraAxis.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;

public class CameraAxisMSeries extends CameraAxis {
	public static final String	CAMERA_AXIS_M_RTSP		= "Axis M Series RTSP";
	public static final String	CAMERA_AXIS_M_SERIES	= "Axis M Series IP Cam";

	/**
	 * Maps three Axis models to the non-RTSP "Axis M Series IP Cam" entry.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[]{
				new CameraProviderInterface.CompatibleMakeModel("Axis", "Axis M1031", CAMERA_AXIS_M_SERIES),
				new CameraProviderInterface.CompatibleMakeModel("Axis", "Axis M1054", CAMERA_AXIS_M_SERIES),
				new CameraProviderInterface.CompatibleMakeModel("Axis", "Axis M1065", CAMERA_AXIS_M_SERIES),
		};
	}

	public CameraAxisMSeries(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);

		{
			// Needs an exact make/model match; the entries from getCompatibleMakeModels leave
			// _bUseRtsp false.
			_bUseRtsp = CAMERA_AXIS_M_RTSP.equals(provider.getCameraMakeModel());
		}
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extraLabel) {
		boolean ret = true;

		String strUrl = null;
		// Labels other than LIGHT_ON and LIGHT_OFF leave strUrl null and are passed to CameraAxis
		// below.
		switch(extraLabel) {
			case LIGHT_ON:
				strUrl = m_strUrlRoot + "/axis-cgi/io/lightcontrol.cgi?action=L1:-100";
				break;
			case LIGHT_OFF:
				strUrl = m_strUrlRoot + "/axis-cgi/io/lightcontrol.cgi?action=L1:-0";
				break;
		}
		if(strUrl != null) {
			// The response is not checked, so a light button always reports true.
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		} else {
			ret = super.extraButtonKeyDown(extraLabel);
		}
		return ret;
	}

	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		return true;
	}

	public static class CameraProvider extends CameraAxis.CameraProvider {
		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel);
		}
	}
}
