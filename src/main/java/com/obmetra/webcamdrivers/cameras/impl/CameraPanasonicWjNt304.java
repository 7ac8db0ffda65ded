/*
 * Panasonic WJ-NT304 variant of the WV-NP240 driver that keeps its URLs and controls but lets the
 * camera instance be chosen. For the WV-X8570N model it clears the width, so the resolution
 * parameter is left off the image URLs.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraPanasonicWjNt304 extends CameraPanasonicWvNp240
{
	public static final String CAMERA_PANASONIC_WV_X8570N			= "Panasonic WV-X8570N";
	public static final String	CAMERA_PANASONIC_WJ_NT304			= "Panasonic WJ-NT304";

	static final int			CAPABILITIES	= 21279;

	public CameraPanasonicWjNt304(CameraProviderInterface cpi, String strUrlRoot, String strUsername, String strPassword)
	{
		super(cpi, strUrlRoot, strUsername, strPassword);

		// A width of -1 makes the parent's getJpegUrl and getMjpegUrl omit the resolution
		// parameter.
		if (CAMERA_PANASONIC_WV_X8570N.equals(getProvider().getCameraMakeModel()))
			_iScreenWidth = -1;
	}

	@Override
	public String getCamInstance()
	{
		final String CAM_INSTANCE = "1";
		String strCamInstance = m_strCamInstance;
		// A null or empty instance falls back to channel "1".
		if (strCamInstance == null || strCamInstance.length() == 0)
		{
			strCamInstance = CAM_INSTANCE;
		}
		return strCamInstance;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////

	public static class CameraProvider extends CameraPanasonicWvNp240.CameraProvider
	{
		public CameraProvider(String strMake, String strModel)
		{
			super(strMake, strModel, CAPABILITIES);
		}
	}
}
