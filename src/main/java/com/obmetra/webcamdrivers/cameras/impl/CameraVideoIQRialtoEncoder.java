/*
 * Serves an MJPEG stream whose path starts with the camera instance as a directory, under the root
 * URL. No other capture path is defined here.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraVideoIQRialtoEncoder extends CameraStubMjpeg
{
	public final static String			CAMERA_VIDEOIQ_RIALTO					= "VideoIQ Rialto Encoder";

	static final String		URL_PATH_MJPEG							= "/%1$s/viqcam.mjpg";


	static final int		CAPABILITIES	= 17;


	public CameraVideoIQRialtoEncoder(CameraProviderInterface parent, String strUrlRoot, String strUsername, String strPassword)
		{
			super(parent, strUrlRoot, strUsername, strPassword);
		}

	@Override
	protected String getMjpegUrl(int width, int height, boolean bForeground)
		{
			// The instance fills `%1$s`; for example, instance "2" gives `/2/viqcam.mjpg`, and
			// width, height and foreground state are ignored.
			String strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, getCamInstance());
			return strUrl;
		}

	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String make, String model)
		{
			super(make, model, CAPABILITIES);
		}
	}
	
}
