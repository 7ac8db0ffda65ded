/*
 * Reuses the VTH160 driver's behaviour, and the only change its instances make is the default
 * port, 5445. The nested provider reports a custom-port protocol, that same port and a "Server
 * Port" label to the settings UI. getCompatibleMakeModels maps one further make and model onto the
 * DMR27U DVR camera name.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraVitekVTH160Mpeg4 extends CameraVitekVTH160 {
	static final String TAG = "CameraVitekVTH160Mpeg4";

	public static final String CAMERA_SUPERCIRCUITS_DMR27U_DVR = "SuperCircuits dmr27u DVR";
	static final int DEFAULT_PORT = 5445;
	static final int CAPABILITIES = 17;

	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("Lince", "Lince 7560", CAMERA_SUPERCIRCUITS_DMR27U_DVR),
		};
	}

	public CameraVitekVTH160Mpeg4(CameraProviderInterface provider, String strServer, String strUserName, String strPassword) {
		super(provider, strServer, strUserName, strPassword);
		// Assigned after the parent constructor has run, so this value replaces any default port
		// the parent set.
		_iDefaultPort = DEFAULT_PORT;
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub {

		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel, CAPABILITIES);
		}

		public String getComment() {
			// With the overrides below, this reads "Experimental driver. The default Server Port
			// is 5445."
			return String.format("Experimental driver. The default %1$s is %2$d.", getPortLabel(), getDefaultPort());
		}

		@Override
		public PROTOCOL getProtocol() {
			return PROTOCOL.CUSTOM_PORT;
		}

		@Override
		public int getDefaultPort() {
			return DEFAULT_PORT;
		}

		@Override
		public String getPortLabel() {
			return "Server Port";
		}
	}

}
