/*
 * RTSP driver that builds its stream URL as the URL root plus "/onvif" and the Ch.# value, then
 * passes it with the credentials to convertHttpUrlToRtsp; streaming itself is left to
 * CameraStubRtsp.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraSricamSpRtsp extends CameraStubRtsp {
	public static class CameraProvider extends CameraStubRtsp.CameraProvider {
		public CameraProvider(String make, String model) {
			super(make, model, CAPABILITIES);
		}
		
		@Override
		public boolean isDvr() { return false; }
		@Override
		public String getComment() {return "Enter stream number in Ch.# field. Use Onvif driver for PTZ control.";}
	}
		
	public final static String CAMERA_SRICAM_SP_RTSP = "Sricam SP Cam (RTSP)";
	final static int CAPABILITIES = 4113;
	/**
	 * The %1$s slot takes getCamInstance(), so a Ch.# of 2 yields "/onvif2".
	 */
	static final String URL_PATH_RTSP = "/onvif%1$s";
	static final String TAG = "CameraSricamSpRtsp";
		
	public CameraSricamSpRtsp(CameraProviderInterface cpi, String strUrlRoot, String strUsername, String strPassword) {
		super(cpi, strUrlRoot, strUsername, strPassword);
	}
	
	@Override
	protected String getRtspUrl(int width, int height, boolean bForeground) {
		String camInstance = getCamInstance();
		return convertHttpUrlToRtsp(m_strUrlRoot + String.format(URL_PATH_RTSP, camInstance), getUsername(), getPassword(), true,false);
	}
}
