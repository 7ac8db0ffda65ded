/*
 * Streams over RTSP from m_strUrlRoot plus "/H264/ch" and a two-digit camera instance. The
 * provider reports a non-DVR device reached by web host and port, with default port 80.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraHdlHmegHikvision extends CameraStubRtsp
{
	final static String TAG = "CameraHdlHmegHikvision";
	
	public final static String CAMERA_HDL_HMEG_70_70W = "HDL HMEG-70/70W";
	final static int CAPABILITIES = 4113;

	final static String URL_PATH_RTSP = "/H264/ch%1$s";
	
	public CameraHdlHmegHikvision(CameraProviderInterface camProv, String strUrlRoot, String strUser, String strPassword)
	{
		super(camProv, strUrlRoot, strUser, strPassword);
	}

	@Override
	protected String getRtspUrl(int iWidth, int iHeight, boolean bForeground)
	{
		String strInstance = getCamInstance();
		// Single-character instances get a leading zero: "3" becomes "/H264/ch03", while "12"
		// stays "/H264/ch12".
		if (strInstance.length() == 1)
			strInstance = "0" + strInstance;
		
		return convertHttpUrlToRtsp(m_strUrlRoot + String.format(URL_PATH_RTSP, strInstance), getUsername(), getPassword(), false, true);
	}
	
	/**
	 * Overrides the RTSP provider defaults: not a DVR, WEB_HOST_PORT protocol and default port 80.
	 */
	public static class CameraProvider extends CameraStubRtsp.CameraProvider
	{
		public CameraProvider(String strMake, String strModel)
		{
			super(strMake, strModel, CAPABILITIES);
		}

		@Override
		public boolean isDvr() {
			return false;
		}

		@Override
		public PROTOCOL getProtocol() {
			return PROTOCOL.WEB_HOST_PORT;
		}

		@Override
		public int getDefaultPort() {
			return 80;
		}
	}
}
