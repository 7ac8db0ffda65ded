package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;

public class CameraDahuaIpTcp extends CameraDahuaDvr
{
	static final String TAG = "CameraDahuaIpTcp";
	
	static final int CAPABILITIES = 285;


	public static final String CAMERA_DAHUA_CAMERA_TCP = "Dahua Camera TCP";
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		return new CameraProviderInterface.CompatibleMakeModel[] {
			new CameraProviderInterface.CompatibleMakeModel("Dahua", "Dahua IPC-HFW2100", CAMERA_DAHUA_CAMERA_TCP),
			new CameraProviderInterface.CompatibleMakeModel(" Unknown Brand", "IP9032 Camera", CAMERA_DAHUA_CAMERA_TCP),
			new CameraProviderInterface.CompatibleMakeModel("Huisun", "Huisun DM-SCB415IP-V10-E", CAMERA_DAHUA_CAMERA_TCP)
		};
	}

	public CameraDahuaIpTcp(CameraProviderInterface provider,
			String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
		
		// Set after the base constructor so this value replaces whatever the base class chose.
		_iControlKeyType = 1;
	}

	@Override
	public void setCamInstance(String camInstance)
	{
		m_iCamInstance = 0;
		// Stream number comes from the instance string, 1-based, default 2, so "1" gives stream 0
		// and an empty value gives stream 1. The channel is always 0.
		m_iStreamId = StringUtils.toint(camInstance, 2) - 1;
	}
	
	@Override
	public void setBitOptions(long bitOptions)
	{
		// PREFER_QUALITY_OVER_SPEED forces stream 0. It is cleared before the base class sees the options, so
		// only this override acts on it.
		if (PerCameraBitOptions.isOptionSet(bitOptions, PerCameraBitOptions.PREFER_QUALITY_OVER_SPEED)) {
			m_iStreamId = 0;
			bitOptions = PerCameraBitOptions.setOption(bitOptions, PerCameraBitOptions.PREFER_QUALITY_OVER_SPEED, false);
		}

		super.setBitOptions(bitOptions);
	}

	/** Dahua API uses the channel selection feature to handle streams. All the cameras handled by this driver 
	 * only have one channel so override this.
	 */
	@Override
	int getChannelIndex()
	{
		return 0;
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strMake, String strCameraMakeModelsKey)
		{
			super(strMake, strCameraMakeModelsKey, CAPABILITIES);
		}
		
		public String getComment()
		{
			return String.format("The default %1$s is %2$d but enter WEB port for ptz control. Enter stream number in Ch.# field.", 
					getPortLabel(),
					getDefaultPort());
		}

		public CameraProviderInterface.PROTOCOL getProtocol()
		{
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}

		@Override
		public int getDefaultPort()
		{
			return 37777;
		}
		
		@Override
		public String getPortLabel()
		{
			return "TCP Port";
		}
		
		@Override
		public boolean isDvr()
		{
			return false;	// this is only for non DVRs.
		}
	}

}
