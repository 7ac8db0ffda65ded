/*
 * Reuses the superclass camera driver unchanged except for its default port. The provider's
 * getDefaultPort returns 1025, and the constructor also stores 1025 in _iDefaultPort. Because that
 * assignment runs after the superclass constructor, it replaces any value set there.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraLorexEcoLh11x extends CameraZmodo8104UVMobilePort {
	final static int CAPABILITIES = 17;
	
	public static final String CAMERA_LOREX_ECO_LH11X_MOBILE = "Lorex ECO LH11x Mobile Port";
	final static String TAG = "CameraLorexEcoLh11x";
	
	static public class CameraProvider extends CameraZmodo8104UVMobilePort.CameraProvider {
		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel);
		}
		public int getDefaultPort() {
			return DEFAULT_PORT;
		}		
	}
	
	final static int DEFAULT_PORT = 1025;
		
	public CameraLorexEcoLh11x(CameraProviderInterface cameraProvider, String strUrlRoot
			, String strUsername, String strPassword) {
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
		_iDefaultPort = DEFAULT_PORT;
	}

	
}
