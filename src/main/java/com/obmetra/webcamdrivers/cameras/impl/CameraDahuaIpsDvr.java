/*
 * Drives DVRs that use the CameraDahuaDvr protocol and differ only in the login marker byte, in
 * how the instance text is parsed and in a default port of 8000. The constructor picks the marker
 * from the provider's make-model key, and setCamInstance splits the instance text into a channel
 * and a stream.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.Ptr;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

public class CameraDahuaIpsDvr extends CameraDahuaDvr
{
    static final String TAG = CameraDahuaIpsDvr.class.getSimpleName();

	public static final String CAMERA_IPS_N812 = "IPS N812";
	public static final String CAMERA_LTS_LTD41XX = "LTS LTD41xx";
	public static final String CAMERA_QVIS_MEDUSA_4CH = "QVIS Medusa 4ch";
	public static final String CAMERA_DEFEWAY_D08AHD1 = "Defeway D08AHD1";
	
	static final int DEFAULT_PORT = 8000;
	
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("LaView", "LaView LV-D0404BS", CAMERA_IPS_N812),
				new CameraProviderInterface.CompatibleMakeModel("VIDEOSTAR", "VIDEOSTAR VPE4", CAMERA_IPS_N812),
				new CameraProviderInterface.CompatibleMakeModel("QVIS", "QVIS Orpheus Pro 16ch", CAMERA_QVIS_MEDUSA_4CH),
				new CameraProviderInterface.CompatibleMakeModel("LUX", "LUX LUX-N8", CAMERA_IPS_N812),
				new CameraProviderInterface.CompatibleMakeModel("Winbook", "Winbook D5008DH", CAMERA_IPS_N812)
		};
	}

	public CameraDahuaIpsDvr(CameraProviderInterface parent, 
			String urlRoot,
			String username,
			String password)
	{
		super(parent, urlRoot, username, password);
		
		String camCompatDesc = parent.getCameraMakeModel();
        // QVIS Medusa 4ch uses marker 0x02; every other make-model, including the IPS N812
        // entries, uses 0xd2.
        if (CAMERA_QVIS_MEDUSA_4CH.equals(camCompatDesc)) {
        	_bLoginMarker = 0x02;
        }
        else {
        	_bLoginMarker = (byte)0xd2;
        }
	}
	
	@Override
	public void setCamInstance(String camInstance)
	{
		// The base class runs first, and the two fields it may set are then overwritten here.
		super.setCamInstance(camInstance);
		
		Ptr<Integer> iStreamId = new Ptr<Integer>();

		// getChannelAndStream returns the channel and writes the stream into the Ptr; both come
		// back 1-based and are stored 0-based.
		m_iCamInstance = CameraUtils.getChannelAndStream(camInstance, iStreamId, 1, 2) - 1;
		m_iStreamId = iStreamId.get() - 1;
	}
	
	static public class CameraProvider extends CameraDahuaDvr.CameraProvider
	{
		public CameraProvider(String strMake, String strCameraMakeModelsKey)
		{
			super(strMake, strCameraMakeModelsKey);
		}
			
		@Override
		public int getDefaultPort()
		{
			return DEFAULT_PORT;
		}
	}

	/**
	 * Adds nothing of its own, so it keeps port 8000 and all inherited behaviour.
	 */
	static public class CameraProviderQvis extends CameraProvider
	{
		public CameraProviderQvis(String strMake, String strCameraMakeModelsKey)
		{
			super(strMake, strCameraMakeModelsKey);
		}
	}

}
