/*
 * An older RTSP-only driver for the Shixin IP-109H. It appends a fixed stream path to the URL
 * root, passes the result through replaceDefaultPort with port 80, and converts it to an RTSP URL
 * carrying the camera credentials. Frame decoding is left to the parent.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraShixin109HRtspOld extends CameraStubRtsp {
	public static final String CAMERA_SHIXIN_IP109H_RTSP = "Shixin IP-109H RTSP";
	
	static final int CAPABILITIES = 1;

	/**
	 * Always stream 0; this driver never reads the Ch.# field.
	 */
	static final String URL_PATH_RTSP = "/0/video0";
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String company, String model) {
			super(company, model, CAPABILITIES);
		}
	}

	public CameraShixin109HRtspOld(CameraProviderInterface provider, String urlRoot,
			String username, String password) {
		super(provider, urlRoot, username, password);
	}

	@Override
	protected String getRtspUrl(int iWidth, int iHeight, boolean bForeground) {
		String strUrl;
		int port;

		strUrl = m_strUrlRoot + URL_PATH_RTSP;

		port = 80;
		strUrl = WebCamUtils.replaceDefaultPort(strUrl, port);

		strUrl = convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
		return strUrl;
	}
	
	@Override
    public boolean needsPossibleDeinterlace() {
    	return true;
    }
}
