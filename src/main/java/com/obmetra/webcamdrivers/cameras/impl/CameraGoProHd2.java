/*
 * Plays the camera's live HLS playlist at /live/amba.m3u8 under the URL root through the RTSP
 * stub. The provider uses a custom web port that defaults to 8080, and its comment shows the
 * camera's default address.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * uses the live/amba.m3u8 stream of the camera
 */
public class CameraGoProHd2 extends CameraStubRtsp {
    public static final String CAMERA_GOPRO_HD2 = "GoPro HD2";
    final static int DEFAULT_PORT = 8080;
	static final int CAPABILITIES = 4097;
	
	static public class CameraProvider extends CameraProviderInterface.ClassStub {

		public CameraProvider(String strCameraMake, String strCameraModel) {
			super(strCameraMake, strCameraModel, CAPABILITIES);
		}

		@Override
		public String getPortLabel() {
	  	return "Web Port";
	  }
	  
		@Override
	  public int getDefaultPort() {
	  	return DEFAULT_PORT;
	  }

		@Override
	  public CameraProviderInterface.PROTOCOL getProtocol() {
	  	return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
	  }

		@Override
		public String getComment() {
			return "Default IP is 10.5.5.9 and port is 8080.";
		}
	}
  
  public CameraGoProHd2(CameraProviderInterface cpi, String strURLRoot, String strUsername, String strPassword) {
    super(cpi, strURLRoot, strUsername, strPassword);
  }
	@Override
	protected String getRtspUrl(int width, int height, boolean bForeground) {
		String strPlaybackUrl = m_strUrlRoot + "/live/amba.m3u8";
		
		return strPlaybackUrl;
	}


}
