/*
 * Supplies a snapshot URL for one DVR card channel to its MJPEG base class, formatting the channel
 * into a path that is decoded once when the class loads.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraHupervision4000 extends CameraStubMjpeg
{
	public static final String CAMERA_HUPERVISION_4000 = "Hupervision 4000 DVR PC Card";
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strMake, String strModel)
		{
			super(strMake, strModel, CAPABILITIES);
		}
	}
	static final int CAPABILITIES = 17;
	
	static final String URL_PATH_IMAGE = EncodingUtils.decodeVar("_.-*LF/ew7YxJKCAcYDydCAAVWE2MeQQQZJjZI"); 

	public CameraHupervision4000(CameraProviderInterface cpi, String strRoot, String strUsername, String strPassword)
	{
		super(cpi, strRoot, strUsername, strPassword);
	}
	
	@Override
	protected String getJpegUrl(int iWidth, int iHeight, boolean bForeground)
	{
		// Empty or non-numeric instance text falls back to channel 1. The number is passed with a
		// minimum of 2 to StringUtils.toStringMinDecimalPlaces, and the result becomes the first
		// format argument.
		String strCh = StringUtils.toStringMinDecimalPlaces(StringUtils.toint(m_strCamInstance, 1), 2);
		return m_strUrlRoot + String.format(URL_PATH_IMAGE, strCh);
	}
}
