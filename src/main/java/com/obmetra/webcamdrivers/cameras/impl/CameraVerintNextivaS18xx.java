/*
 * Builds an RTSP URL by placing the camera instance in a media path under the root URL, then
 * converts it to an RTSP URL with credentials. No JPEG or MJPEG path is defined here.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraVerintNextivaS18xx extends CameraStubRtsp
{
	public final static String	CAMERA_VERINT_NEXTIVA_S18xx					= "Verint Nextiva S18xx";

	static final String		URL_PATH_RTSP							= "/media/%1$s/video/1";
	static final String			TAG					= "CameraVerintNextivaS18xx";

	static final int		CAPABILITIES					= 4113;



	@Override
	protected String getRtspUrl(int width, int height, boolean bForeground)
		{
			// The instance is inserted as a string, so instance "3" gives `/media/3/video/1`, and
			// a non-numeric value is used as is.
			final String url = m_strUrlRoot + String.format(URL_PATH_RTSP, getCamInstance());

			// The conversion uses the same flags as `CameraV380`.
			String urlRet = convertHttpUrlToRtsp(url, getUsername(), getPassword(), true, false);
			return urlRet;
		}

	public CameraVerintNextivaS18xx(CameraProviderInterface parent, String strUrlRoot, String strUsername, String strPassword)
	{
		super(parent, strUrlRoot, strUsername, strPassword);
	}

	public static class CameraProvider extends CameraStubRtsp.CameraProvider
	{
		public CameraProvider(String make, String model)
		{
			super(make, model, CAPABILITIES);
		}
	}

}
