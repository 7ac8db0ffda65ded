/*
 * Reads an EufyCam over RTSP by turning the configured HTTP root plus /live0 into an RTSP URL that
 * carries the user's credentials; its provider registers the driver with its own capability set,
 * and all stream handling is inherited from CameraStubRtsp.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraEufyCam extends CameraStubRtsp {
	public static final String CAMERA_EUFYCAM_RTSP = "EufyCam RTSP";
	
	public static class CameraProvider extends CameraStubRtsp.CameraProvider {
		public CameraProvider(String _strMake, String _strModel) {
			super(_strMake, _strModel, CAPABILITIES);
		}
	}
	
	static final int CAPABILITIES = 4097;

	static final String URL_PATH_RTSP = "/live0";

	public CameraEufyCam(CameraProviderInterface cameraProvider, String strUrlRoot,
			String strUsername, String strPassword) {
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	protected String getRtspUrl(int width, int height, boolean bForeground) {
		return convertHttpUrlToRtsp(m_strUrlRoot + URL_PATH_RTSP,
				getUsername(), getPassword(), true, false);
	}
}
