/*
 * Supplies a channel-specific snapshot URL and MJPEG stream URL to the inherited MJPEG camera
 * base, and flags frames as possibly interlaced.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraLorexLhv2008 extends CameraStubMjpeg {
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String _make, String _model) {
			super(_make, _model, CAPABILITIES);
		}
	}
	
	//========================================================================================
	//== camera info                                                                        ==
	//========================================================================================

	public static final String CAMERA_LOREX_LHV162C8D4B = "Lorex LHV162C8D4B";
	public static final String CAMERA_LOREX_LHV2008 = "Lorex LHV2008";
	static final int CAPABILITIES = 17;   
	
	/**
	 * Both paths put the camera instance in as the channel, so an instance of 2 gives
	 * /cgi-bin/Streaming.cgi?channel=2 and /cgi-bin/snapshot.cgi?channel=2.
	 */
	static final String URL_PATH_MJPEG = "/cgi-bin/Streaming.cgi?channel=%1$s";
	static final String URL_PATH_IMAGE = "/cgi-bin/snapshot.cgi?channel=%1$s";

	public CameraLorexLhv2008(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername,
			String strPassword) {
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
	}
	
    //========================================================================================
    //== methods                                                                            ==
    //========================================================================================

	@Override
	protected String getJpegUrl(int width, int height, boolean bForeground) {
		// The requested size and the foreground flag do not change the URL; only the channel does.
		return m_strUrlRoot + String.format(URL_PATH_IMAGE, getCamInstance());
	}

	@Override
	protected String getMjpegUrl(int width, int height, boolean bForeground) {
		return m_strUrlRoot + String.format(URL_PATH_MJPEG, getCamInstance());
	}
	
	@Override 
	public boolean needsPossibleDeinterlace() {
		// Returning true marks this camera's frames as candidates for deinterlacing.
		return true;
	}
	
}
