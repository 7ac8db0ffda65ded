/*
 * Registers a camera model that reuses its base driver as is, changing only the default port to
 * 4602 and supplying a provider that labels it a P2P port. getCompatibleMakeModels maps three
 * other makes and models onto this model's name.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class Camera1KingH361P2pPort extends CameraZmodo8104UVMobilePort
{
	static final String TAG = "Camera1KingH361P2pPort";

	
	public static final String CAMERA_3RDEYE_NC6200_P2P = "3rd Eye NC6200 w/ P2P Port";
	/**
	 * Each entry pairs a make and model with CAMERA_3RDEYE_NC6200_P2P, so all three are served by
	 * this driver.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
			new CameraProviderInterface.CompatibleMakeModel("Vangold", "Vangold VG-H9616B", CAMERA_3RDEYE_NC6200_P2P),
			new CameraProviderInterface.CompatibleMakeModel("Lily", "Lily VG-H9616B", CAMERA_3RDEYE_NC6200_P2P),
			new CameraProviderInterface.CompatibleMakeModel("ASENWARE", "ASENWARE AW-DN9104HF", CAMERA_3RDEYE_NC6200_P2P),
		};
	}



	
	public Camera1KingH361P2pPort(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
		// Set after the base constructor so this model's port replaces the base class default.
		_iDefaultPort = DEFAULT_PORT;
	}

	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strMakeName, String strModelName)
		{
			super(strMakeName, strModelName, CAPABILITIES);
		}
		public String getComment()
		{
			return "Must enable P2P Port in camera's Platform Settings. Default "+getPortLabel()+" is "+getDefaultPort();
		}
		public CameraProviderInterface.PROTOCOL getProtocol() { return CameraProviderInterface.PROTOCOL.CUSTOM_PORT; }
		public int getDefaultPort() { return DEFAULT_PORT; }
		public String getPortLabel() { return "P2P Port"; }
	}

	static final int CAPABILITIES = 17;
	static final int DEFAULT_PORT = 4602;

}
