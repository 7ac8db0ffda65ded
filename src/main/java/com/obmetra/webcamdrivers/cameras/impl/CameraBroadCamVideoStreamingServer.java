/*
 * Provides the RTSP stream location for a video streaming server by overriding getRtspUrl. The
 * camera instance is filled into a playlist path appended to the inherited m_strUrlRoot. The
 * nested provider registers CAPABILITIES and a note about the audio codec.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraBroadCamVideoStreamingServer extends CameraStubRtsp {

	public static final String CAMERA_BROADCAM_VIDEO_STREAMING_SERVER  = "BroadCam Video Streaming Server";

	final static int CAPABILITIES = 4113;

	/**
	 * The %1$s placeholder receives the camera instance, and the quality is fixed at High.
	 */
	final static String URL_PATH_VIDEO = "/playlist.html?camera=%1$s&quality=High";

	public CameraBroadCamVideoStreamingServer(CameraProviderInterface provider, String url,
			String username, String password) {
		super(provider, url, username, password);
	}

	@Override
	protected String getRtspUrl(int nWidth, int nHeight, boolean bForeground) {
		// Width, height and bForeground are ignored; only the camera instance varies the URL. For
		// example, instance 2 gives /playlist.html?camera=2&quality=High.
		String strRtspUrl = m_strUrlRoot + String.format(URL_PATH_VIDEO, getCamInstance());
		return strRtspUrl;
	}
	
	/**
	 * Registers this driver under the given make and model with CAPABILITIES.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel, CAPABILITIES);
		}
		
		@Override
	    public String getComment() {
	        return "Change audio codec in server's ui if static.";
	    }
	}
}
