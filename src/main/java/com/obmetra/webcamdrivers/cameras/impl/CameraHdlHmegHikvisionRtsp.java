/*
 * Streams over RTSP from m_strUrlRoot plus the fixed "/H264" path, converted with the stored
 * username and password. Its provider only passes this driver's CAPABILITIES value to the RTSP
 * provider base.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraHdlHmegHikvisionRtsp extends CameraStubRtsp
{
	final static String TAG = "CameraHdlHmegHikvisionRtsp";
	
	public final static String CAMERA_HDL_HMEG_70_70W_RTSP = "HDL HMEG-70/70W (rtsp)";
	final static int CAPABILITIES = 4097;

	final static String URL_PATH_RTSP = "/H264";
	
	public CameraHdlHmegHikvisionRtsp(CameraProviderInterface camProv, String strUrlRoot, String strUser, String strPassword)
	{
		super(camProv, strUrlRoot, strUser, strPassword);
	}

	@Override
	protected String getRtspUrl(int iWidth, int iHeight, boolean bForeground)
	{
		// The path is fixed, so the camera instance, size and bForeground have no effect on the URL.
		return convertHttpUrlToRtsp(m_strUrlRoot + URL_PATH_RTSP, getUsername(), getPassword(), true, false);
	}
	
	/**
	 * Adds nothing beyond passing CAPABILITIES 4097 to the RTSP provider base.
	 */
	public static class CameraProvider extends CameraStubRtsp.CameraProvider
	{
		public CameraProvider(String strMake, String strModel)
		{
			super(strMake, strModel, CAPABILITIES);
		}
	}
}
