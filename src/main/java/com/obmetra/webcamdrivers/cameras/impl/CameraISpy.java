/*
 * Builds the jpeg and mjpeg URLs for a camera served by iSpy. The 1-based camera instance is
 * turned into the 0-based camera number that the server expects. Both URLs are returned to the
 * CameraStubMjpeg base through its getJpegUrl and getMjpegUrl overrides.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * Http server provided by iSpy software.
 */
public class CameraISpy extends CameraStubMjpeg
{
	static final String URL_PATH_IMAGE = "/?c=%1$d";
	static final String URL_PATH_MJPEG = "/?camid=%1$d";
	
	public static final String CAMERA_ISPY_SERVER = "iSpy Server";

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{

		public CameraProvider(String strMake, String strModel) 
		{
			super(strMake, strModel, CAPABILITIES);
		}
		
	}

	final static int CAPABILITIES = 17;

	public CameraISpy(CameraProviderInterface cpi, String strUrlRoot, String strUsername, String strPassword) 
	{
		super(cpi, strUrlRoot, strUsername, strPassword);
	}

	@Override
	protected String getJpegUrl(int iWidth, int iHeight, boolean bForeground) 
	{
		// Instance "2" gives camera number 1, so the snapshot URL ends in "/?c=1".
		int iCameraNumber = StringUtils.toint(m_strCamInstance, 1) - 1;
		return m_strUrlRoot + String.format(URL_PATH_IMAGE, iCameraNumber);
	}

	@Override
	protected String getMjpegUrl(int iWidth, int iHeight, boolean bForeground) 
	{
		// The same conversion is used for the stream, so instance "2" gives "/?camid=1".
		int iCameraNumber = StringUtils.toint(m_strCamInstance, 1) - 1;
		return m_strUrlRoot + String.format(URL_PATH_MJPEG, iCameraNumber);
	}
}
