/*
 * Supplies a fixed still-image URL to the MJPEG base class; the provider adds nothing beyond its
 * capability value.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

// AON camera
public class CameraAonWbc9001 extends CameraStubMjpeg
{	
	public final static String CAMERA_AON_WBC9001 = "AON WBC-9001";

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String make, String model)
		{
			super(make, model, CAPABILITIES);
		}
	}

	public CameraAonWbc9001(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) 
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	/**
	 * Always the same still image under the URL root, whatever the arguments.
	 */
	@Override protected String getJpegUrl(int width, int height, boolean bForeground)
	{
		return m_strUrlRoot + URL_PATH_IMAGE;
	}

	static final int CAPABILITIES = 1;
	/**
	 * Starts with a slash and is appended directly to m_strUrlRoot.
	 */
	static final String URL_PATH_IMAGE = "/images/image.jpg";
}
