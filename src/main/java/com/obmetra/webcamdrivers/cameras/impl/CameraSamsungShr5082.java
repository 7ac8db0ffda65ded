/*
 * Runs the CameraSamsungSrd driver with three changes. The provider labels the port "TCP Port".
 * The constructor starts without scale-down (1, 1). It also sets _bUppercaseUsername.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraSamsungShr5082 extends CameraSamsungSrd {

	public static final String TAG = "CameraSamsungShr5082";

	public static final String CAMERA_SAMSUNG_SHR5082 = "Samsung SHR-5082";
	
	public static class CameraProvider extends CameraSamsungSrd.CameraProvider {

		
		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel);
		}
	    public String getPortLabel() { return "TCP Port"; }

	}		
	public CameraSamsungShr5082(CameraProviderInterface provider, String strUrlRoot, String strUsername,
			String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		
		getScaleState().setInitialScaleDown(1, 1);
		
		_bUppercaseUsername = true;
	}



}
