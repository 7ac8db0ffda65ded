/*
 * Reuses the Etrovision TCP driver for this camera, swapping in a different login packet and
 * turning off acknowledgements, and probes a custom port that defaults to 1852. The nested
 * provider reports the custom-port protocol, so the port, its label and the comment text shown to
 * the user all come from the same constant.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraDigitalWatchdogIV3377Wtir extends CameraEtrovisionEvXx5x
{
	public static final String CAMERA_DIGITAL_WATCHDOG_IV3377WTIR = "Digital Watchdog iV3377WTIR";
	
	static final int CAPABILITIES = 20481;
	
	static final int DEFAULT_PORT = 1852;
	
	/**
	 * Raw login packet that the constructor installs over the inherited DATA_LOGIN. The bytes are
	 * sent as they stand and must not be edited piecemeal.
	 */
	static final byte[] DATA_LOGIN_DW = new byte[] 
	{
		0x43,0x54,0x52,0x4c,0x14,0x00,0x00,0x00,0x32,0x00,0x00,0x00,0x01,0x00,0x00,0x00,
		0x4c,0x4f,0x47,0x49,0x03,0x01,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,
		0x00,0x00,0x00,0x00,0x00,0x00,0x37,0x37,0x37,0x37,0x37,0x37,0x37,0x37,0x37,0x37,
		0x37,0x37,0x37,0x37,0x37,0x37,0x37,0x37,0x37,0x37,0x37,0x37,0x37,0x37,0x37,0x37,
		0x37,0x37,0x37,0x37,0x0e,0x37,
	};
	
	////////////////////
	
	public CameraDigitalWatchdogIV3377Wtir(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider,strUrlRoot,strUsername,strPassword);
		// Both fields are set after super() returns, so they override whatever the base
		// constructor set. They apply to each instance of this driver.
		DATA_LOGIN = DATA_LOGIN_DW;
		_bSendAck = false;
	}
	
	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpPortProbeInfo)
	{
		// The reachability probe targets DEFAULT_PORT instead of the base driver's port.
		return canConnectPort(tcpPortProbeInfo,DEFAULT_PORT,false,false,true);
	}

	////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strMake, String strModel)
		{
			super(strMake,strModel,CAPABILITIES);
		}
		
		@Override
		public String getComment()
		{
			// This produces, for example, "The default Stream Port is 1852".
			return "The default "+getPortLabel()+" is "+getDefaultPort();
		}
		
		@Override
		public CameraProviderInterface.PROTOCOL getProtocol()
		{
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}
		
		@Override
		public int getDefaultPort()
		{
			return DEFAULT_PORT;
		}
		
		@Override
		public String getPortLabel()
		{
			return "Stream Port";
		}
	}
}
