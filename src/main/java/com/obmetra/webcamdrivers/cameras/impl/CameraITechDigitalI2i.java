/*
 * Builds the still-image URL for one channel of the recorder by overriding getJpegUrl from the
 * inherited MJPEG stub.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraITechDigitalI2i extends CameraStubMjpeg
{
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String make, String model)
		{
			super(make, model, CAPABILITIES);
		}
	}

	public static final String CAMERA_ITECH_DIGITAL_I2I = "iTech Digital i2i NVR";
	final static String URL_PATH_IMAGE = "/ch%1$s.jpg";
	final static int CAPABILITIES = 17;

	public CameraITechDigitalI2i(CameraProviderInterface cpi, String strUrlRoot, String username, String password)
	{
		super(cpi, strUrlRoot, username, password);
	}

	@Override
	protected String getJpegUrl(int width, int height, boolean bForeground)
	{
		// Ch.# is 1-based and the file name is 0-based, so one is subtracted, with 1 as the
		// default passed to toint. For example, Ch.# "3" becomes 2, is padded to "02", and gives
		// root + "/ch02.jpg".
		String strChannel = Integer.toString((StringUtils.toint(m_strCamInstance, 1) - 1));
		// Single digits are padded to two, so channel index 11 stays "11" while 0 becomes "00".
		if (strChannel.length() == 1)
			strChannel = "0" + strChannel;
		return m_strUrlRoot + String.format(URL_PATH_IMAGE, strChannel);
	}
}
