/*
 * Builds the still-image and MJPEG stream URLs for a webcam server by inserting the camera
 * instance into fixed paths, leaving all fetching to the MJPEG base class.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraZoneTriggerWebcam extends CameraStubMjpeg {
	public static final String CAMERA_ZONE_TRIGGER_WEBCAM = "Webcam Zone Trigger"; 

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel, CAPABILITIES);
		}
	}
	
	static final int CAPABILITIES = 17;

	/**
	 * Camera instance "2" yields "/cam2.jpg" and "/cam2.mjpg"; the size and foreground arguments
	 * are ignored.
	 */
	static final String URL_PATH_IMAGE = "/cam%1$s.jpg";
	static final String URL_PATH_MJPEG = "/cam%1$s.mjpg";

	public CameraZoneTriggerWebcam(CameraProviderInterface camProvider, String strUrlRoot, String strUsername, String strPassword) {
		super(camProvider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	protected String getJpegUrl(int nWidthDesired, int nHeightDesired, boolean bForeground) {
		return m_strUrlRoot + String.format(URL_PATH_IMAGE, getCamInstance()); 
	}

	@Override
	protected String getMjpegUrl(int nWidthDesired, int nHeightDesired, boolean bForeground) {
		return  m_strUrlRoot + String.format(URL_PATH_MJPEG, getCamInstance());
	}
}
