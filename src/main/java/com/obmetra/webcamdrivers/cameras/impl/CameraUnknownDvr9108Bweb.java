/*
 * Fetches single JPEG stills from a DVR web server, building the image path from the camera
 * instance; all fetching and decoding come from the inherited MJPEG stub.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraUnknownDvr9108Bweb extends CameraStubMjpeg
{
	public final static String CAMERA_DVR9108B_WEB = "DVR-9108B";
	static final int CAPABILITIES = 17;

	static final String URL_PATH_IMAGE = "/gsm/%1$s";

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strMfr, String strModel)
		{
			super(strMfr, strModel, CAPABILITIES);
		}
		
		public String getComment() { return "Must enable Web Server access in dvr settings."; }
	}

	public CameraUnknownDvr9108Bweb(CameraProviderInterface cp,
			String strUrlRoot, String strUsername, String strPassword)
	{
		super(cp, strUrlRoot, strUsername, strPassword);
	}

	@Override
	protected String getJpegUrl(int nWidth,int nHeight, boolean bForeground)
	{
		// The size and foreground flags are ignored; instance 2 gives the root followed by /gsm/2.
		return m_strUrlRoot+String.format(URL_PATH_IMAGE,getCamInstance());
	}
}
