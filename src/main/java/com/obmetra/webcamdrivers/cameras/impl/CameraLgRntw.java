/*
 * Builds the RTSP URL from the stream number in the camera instance string and leaves streaming to
 * CameraStubRtsp.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraLgRntw extends CameraStubRtsp {
	public static final String CAMERA_LG_RNTW = "LG RNTW";
	
	/**
	 * Extends CameraStubRtsp.CameraProvider rather than the plain ClassStub and passes this
	 * class's CAPABILITIES.
	 */
	public static class CameraProvider extends CameraStubRtsp.CameraProvider {
		public CameraProvider(String make, String model) {
			super(make, model, CAPABILITIES);
		}		
		
		@Override
		public String getComment() {
			return "Enter stream number in Ch.# field."; 
		}
		
		@Override public boolean isDvr() { return false; }

	}

	static final int CAPABILITIES = 4113;

	static final String URL_PATH_RTSP = "/Video-%d";
	
	public CameraLgRntw(CameraProviderInterface camProvider, String baseUrl, String username, String password) {
		super(camProvider, baseUrl, username, password);
	}
	
	@Override
	protected String getRtspUrl(int width, int height, boolean bForeground) {
		// The stream number is one-based while the path is zero-based. The default 2 gives
		// /Video-1, and "1" gives /Video-0.
		int iStream = StringUtils.toint(m_strCamInstance, 2) - 1;
		String strRtspUrl = m_strUrlRoot + String.format(URL_PATH_RTSP, iStream);
		strRtspUrl = convertHttpUrlToRtsp(strRtspUrl, getUsername(), getPassword(), true, false);
		return strRtspUrl;
	}
	

}
