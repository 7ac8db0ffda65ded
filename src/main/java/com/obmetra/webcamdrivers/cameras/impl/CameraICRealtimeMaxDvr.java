/*
 * Reuses the Dahua DVR driver unchanged except for its provider, whose default port is 32789.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraICRealtimeMaxDvr
extends CameraDahuaDvr
{
	final static String TAG = "CameraICRealtimeMaxDvr";
	
	public static final String CAMERA_ICREALTIME_MAX_DVR = "ICRealtime MAX DVR";
	
	public static class CameraProvider extends CameraDahuaDvr.CameraProvider
	{
		public CameraProvider(String strMake, String strModel)
		{
			super(strMake, strModel);
		}

		@Override
		public int getDefaultPort()
		{
			return DEFAULT_PORT;
		}
	}

	/**
	 * The provider's getDefaultPort returns this in place of the default from the Dahua provider.
	 */
	static final int DEFAULT_PORT = 32789;

	
	public CameraICRealtimeMaxDvr(CameraProviderInterface cpi, String strRoot, String strUsername, String strPassword)
	{
		super(cpi, strRoot, strUsername, strPassword);
	}		

}
