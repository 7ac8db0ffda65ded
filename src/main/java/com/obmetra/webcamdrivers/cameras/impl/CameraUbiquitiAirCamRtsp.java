/*
 * Builds an RTSP URL with embedded credentials for a camera whose streams sit at /ch0N_0 on the
 * host, with N derived from the channel field.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraUbiquitiAirCamRtsp extends CameraStubRtsp {
	public static final String CAMERA_UBIQUITI_AIRCAM_RTSP = "Ubiquiti AirCam RTSP";
	
	static final int CAPABILITIES = 4113;
	
	@SuppressWarnings("deprecation")
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("Ubiquiti", "Ubiquiti AirCam Mini RTSP", CAMERA_UBIQUITI_AIRCAM_RTSP),
				new CameraProviderInterface.CompatibleMakeModel(" Unknown Brand", "360Eye V380", CAMERA_UBIQUITI_AIRCAM_RTSP),
		};
	}
	
	/**
	 * Extends the RTSP base provider instead of the plain class stub and passes this driver's
	 * capability value.
	 */
	public static class CameraProvider extends CameraStubRtsp.CameraProvider {
		public CameraProvider(String strCameraMake, String strCameraMakeModel) {
			super(strCameraMake, strCameraMakeModel, CAPABILITIES);
		}
		
		@Override
		public String getComment() {
			return "Select uLaw audio codec in camera settings. Camera may only allow 1 connection at a time.";
		}
		
		@Override
		public boolean isDvr() {
			return false;
		}
	}
	
	static final String URL_PATH_RTSP = "/ch0%1$d_0";
	
	public CameraUbiquitiAirCamRtsp(CameraProviderInterface objProvider, String strIp, String strUsername, String strPassword) {
		super(objProvider, strIp, strUsername, strPassword);
	}
	
	@Override
	protected String getRtspUrl(int iWidth, int iHeight, boolean bForeground) {
		// An empty field gives 1, while a number is reduced by one: "1" gives /ch00_0 and "3"
		// gives /ch02_0, so empty and "2" both give /ch01_0. Non-numeric text gives 0.
		int iCamMap = StringUtils.isEmpty(m_strCamInstance) ? 1 : StringUtils.toint(m_strCamInstance, 1) - 1;
		return convertHttpUrlToRtsp(m_strUrlRoot + String.format(URL_PATH_RTSP, iCamMap), getUsername(), getPassword(), true, false);
	}
}
