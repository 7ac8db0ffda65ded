/*
 * Serves an MJPEG stream whose path is a pattern decoded once when the class loads, filled in with
 * the camera instance on each request. No other capture path is defined here.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraUtissPcDvr extends CameraStubMjpeg
{
	public final static String			CAMERA_UTISS_PC_DVR				= "UTiSS PC DVR";

	/**
	 * Decoded once into a `String.format` pattern; its first argument is the camera instance.
	 */
	final static String		URL_PATH_MJPEG							= EncodingUtils.decodeVar("_.-*ZXpOEJdTsXJmopOzVVfmE5dDUaPyI=");

	static final int		CAPABILITIES	= 17;

	public CameraUtissPcDvr(CameraProviderInterface parent, String strUrlRoot, String strUsername, String strPassword)
		{
			super(parent, strUrlRoot, strUsername, strPassword);
	}

	@Override
	protected String getMjpegUrl(int width, int height, boolean bForeground)
		{
			// Width, height and foreground state are ignored; only `getCamInstance()` changes the
			// URL.
			String strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, getCamInstance());
			return strUrl;
		}

	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String make, String model)
		{
			super(make, model, CAPABILITIES);
		}
	}
}
