/*
 * Extends the H9106 driver for DVR models that are reached through a media port. The constructor
 * lets the parent run first and then overwrites two of its settings: the default port now comes
 * from the provider, and the start header is switched off. The nested provider picks that port
 * from the exact model string. getCompatibleMakeModels lets other makes and models reuse one of
 * the model constants declared here.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraZmodoH9106_2 extends CameraZmodoH9106 {
	
	final static String TAG = "CameraZmodoH9106_2";
	
	public final static String CAMERA_QSEE_QS206_MEDIA = "Q-See QS206 w/ Media Port";
	public final static String CAMERA_FUHO_HA4125_MEDIA = "FUHO HA-4125"; // media port
	public final static String CAMERA_QSEE_QS408_MEDIA = "Q-See QS408 w/ Media Port";
	public final static String CAMERA_TALOS_DR4000 = "Talos DR4000/8000/1600 w/ Media Port";
	
	final static int CAMERA_TALOS_DR4000_DEFAULT_PORT = 8200;

	/**
	 * Each entry pairs a make and a listed model name with one of this class's model constants.
	 * For example, a Longse LS-93xx is served as the Q-See QS408 entry.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
		new CameraProviderInterface.CompatibleMakeModel("Q-See", "Q-See QS464 w/ Media Port", CAMERA_QSEE_QS408_MEDIA),
		new CameraProviderInterface.CompatibleMakeModel("Visionnet", "Visionnet dvr", CAMERA_FUHO_HA4125_MEDIA),
		new CameraProviderInterface.CompatibleMakeModel("Android", "Meye (2)", CAMERA_FUHO_HA4125_MEDIA),
		new CameraProviderInterface.CompatibleMakeModel("Q-See", "Q-See QSDR16RTCB w/ Media Port", CAMERA_QSEE_QS408_MEDIA),
		new CameraProviderInterface.CompatibleMakeModel("Longse", "Longse LS-93xx", CAMERA_QSEE_QS408_MEDIA),
		new CameraProviderInterface.CompatibleMakeModel("SANNCE", "SANNCE D3704", CAMERA_QSEE_QS408_MEDIA),
		new CameraProviderInterface.CompatibleMakeModel("Greatek", "Greatek GTK-DVR16A", CAMERA_FUHO_HA4125_MEDIA),
		};
	}

	public CameraZmodoH9106_2(CameraProviderInterface cameraProvider, String strUrlRoot, String username, String password) {
		super(cameraProvider, strUrlRoot, username, password);
		// These assignments follow super, so they replace whatever the parent constructor set. The
		// port comes from the provider's model, so a Talos DR4000 gets 8200 here.
		_iDefaultPort = cameraProvider.getDefaultPort();
		_bSendStartHeader = false;
	}
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {

		public CameraProvider(String cameraMake, String cameraModel) {
			super(cameraMake, cameraModel, 285);
		}

		@Override
		public String getComment() {
			return String.format("The default %1$s is %2$d.", getPortLabel(), getDefaultPort());
		}
		
		@Override
		public CameraProviderInterface.PROTOCOL getProtocol() {
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}

		@Override
		public int getDefaultPort() {
			// The match is on the full model string, so only the exact Talos name selects 8200.
			// Every other model falls back to DEFAULT_PORT.
			if(CAMERA_TALOS_DR4000.equals(getCameraMakeModel()))
				return CAMERA_TALOS_DR4000_DEFAULT_PORT;
			
			return DEFAULT_PORT;
		}
		
		@Override
		public String getPortLabel() {
			return "Media Port";
		}

	}
	
	
}
