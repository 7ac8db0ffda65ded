/*
 * Supplies the pull JPEG URL to CameraStubMjpeg, which does the fetching. The same URL serves
 * every request, because width, height and foreground are ignored.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraZonetZvc7640 extends CameraStubMjpeg {

	public static final String CAMERA_ZONET_ZVC7640 = "Zonet ZVC7640";
	/**
	 * Second model name declared in this class next to the Zonet one.
	 */
	public static final String CAMERA_ABUS_TVIP62000 = "ABUS TVIP62000";
	final static int CAPABILITIES = 1;
	final static String URL_PATH_IMAGE = "/jpeg/pull";

	public CameraZonetZvc7640(CameraProviderInterface providerInterface, String strUrlRoot, String strUsername, String strPassword) {
		super(providerInterface, strUrlRoot, strUsername, strPassword);
	}
	
	/**
	 * Returns the root URL plus /jpeg/pull, with no query or credentials added here.
	 */
	@Override
	protected String getJpegUrl(int iWidth, int iHeight, boolean bForeground) {
		String strImageUrl = m_strUrlRoot + URL_PATH_IMAGE;
		return strImageUrl;
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strMake, String strModel) { super(strMake, strModel, CAPABILITIES); }
	}
}
