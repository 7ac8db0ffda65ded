/*
 * An RTSP-only DVR driver that maps Ch.# directly onto a /live/cameraN path and converts it to an
 * rtsp URL with credentials.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraIndigoSecurityHdxxP extends CameraStubRtsp
{
	public static class CameraProvider extends CameraStubRtsp.CameraProvider
	{
		public CameraProvider(String make, String model)
		{
			super(make, model, CAPABILITIES);
		}
	}

	public static final String CAMERA_INDIGO_SECURITY_HDxxP = "Indigo Security HDxxP DVR";
	final static String URL_PATH_RTSP = "/live/camera%1$s";
	final static int CAPABILITIES = 17;

	/**
	 * Registers one extra make/model entry under this driver's name.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		return new CameraProviderInterface.CompatibleMakeModel[]
				{
						new CameraProviderInterface.CompatibleMakeModel("Android", "iMon", CAMERA_INDIGO_SECURITY_HDxxP)
				};
	}

	public CameraIndigoSecurityHdxxP(CameraProviderInterface cpi, String strUrlRoot, String username, String password)
	{
		super(cpi, strUrlRoot, username, password);
	}

	@Override
	protected String getRtspUrl(int width, int height, boolean bForeground)
	{
		// Ch.# is inserted unchanged. For example, "2" gives root + "/live/camera2", which is then
		// converted with both flags false.
		String strUrl = m_strUrlRoot + String.format(URL_PATH_RTSP, getCamInstance());
		strUrl = convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), false, false);
		return strUrl;
	}
}
