/*
 * Reuses the Dahua DVR driver with its own provider, which reports default port 32791 and a
 * custom-port protocol labelled "TCP Port". One compatible model is paired with the ICRealtime
 * Flex DVR name.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraICRealtimeDvr extends CameraDahuaDvr
{
	public static final String CAMERA_ICREALTIME = "ICRealtime Flex DVR";
	
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("ICRealtime", "ICRealtime eco4", CAMERA_ICREALTIME),
			};
	}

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
		
		@Override
		public CameraProviderInterface.PROTOCOL getProtocol() {return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;}
		
		@Override
		public String getPortLabel() {return "TCP Port";}
	}

	static final int DEFAULT_PORT = 32791;

	public CameraICRealtimeDvr(CameraProviderInterface cpi, String strRoot, String strUsername, String strPassword)
	{
		super(cpi, strRoot, strUsername, strPassword);
		// Sets the inherited MAX_BYTES_BEFORE_NAL_START to 50000 after the base constructor has
		// run.
		MAX_BYTES_BEFORE_NAL_START = 50000;
	}		

}
