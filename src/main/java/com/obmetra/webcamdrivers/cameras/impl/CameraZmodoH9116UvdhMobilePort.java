/*
 * Reuses the CameraQseeDvr driver, changing only the default port to 18004 in both the provider
 * and each camera instance, and lists one more compatible model for it.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraZmodoH9116UvdhMobilePort extends CameraQseeDvr {

	final static String TAG = CameraZmodoH9116UvdhMobilePort.class.getSimpleName();
	final  static int DEFAULT_PORT = 18004;

	public final static String CAMERA_ZMODO_H9116UVDH_MOBILE = "Zmodo H9116UVDH w/ Mobile Port";
	
	public static CameraProviderInterface.CompatibleMakeModel []getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
			new CameraProviderInterface.CompatibleMakeModel("KGuard","KGuard OT801",CAMERA_ZMODO_H9116UVDH_MOBILE)
		};
	}

	public static class CameraProvider extends CameraQseeDvr.CameraProvider {

		public CameraProvider(String make, String model) {
			super(make, model);
		}

		@Override
		public int getDefaultPort() {
			return DEFAULT_PORT;
		}
	}

	public CameraZmodoH9116UvdhMobilePort(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		// Runs after the parent constructor, so it replaces whatever that constructor stored in
		// _iDefaultPort.
		_iDefaultPort = DEFAULT_PORT;
	}
	
}
