/*
 * Runs the CameraSamsung2 driver for SmartCam models, whose provider tells users the username is
 * "admin" and the password comes from the private key.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface.CompatibleMakeModel;

public class CameraSamsungSmartCam extends CameraSamsung2 {
	public static final String CAMERA_SAMSUNG_SMARTCAM = "Samsung SmartCam";

	public static CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CompatibleMakeModel[] {
				new CompatibleMakeModel("Samsung","Samsung SNH-P6410BN", CAMERA_SAMSUNG_SMARTCAM),
				new CompatibleMakeModel("Samsung","Samsung SNH-1011N", CAMERA_SAMSUNG_SMARTCAM),
		};
	}
	public static class CameraProvider extends CameraSamsung2.CameraProvider {
		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel);
		}
	    public String getComment() { return "Username is always 'admin' and password is first 8 characters of Private Key."; }
	}
	
    final static int CAPABILITIES= 271;
    
    public CameraSamsungSmartCam(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		// Whatever username is entered is replaced by "admin". The password keeps at most its
		// first 8 characters, so a 12-character key keeps characters 0 to 7, and a null password
		// stays null.
		super(provider, strUrlRoot, "admin", strPassword == null ? null : strPassword.length() > 8 ? strPassword.substring(0,8) : strPassword);
	}    
}
