/*
 * Reuses the base DVR driver unchanged except for a default port of 15961. The constructor sets
 * that port on each instance and the provider reports the same value. The name constants and the
 * make/model list map several other recorder models onto this driver.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface.CompatibleMakeModel;

public class CameraQseeDvr15961 extends CameraQseeDvr {
	public static final String CAMERA_DEFENDER_DVR_MOBILE = "Defender SN301 w/ Mobile Port";
	public static final String CAMERA_GADSPOT_GS2108 = "Gadspot GS2108";
	static final String TAG = "CameraQseeDvr15961";

	static final int DEFAULT_PORT = 15961;
	
	public static CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CompatibleMakeModel[] {
			new CompatibleMakeModel("Rosewill", "Rosewill RSVA-1101 w/Mobile Port", CAMERA_DEFENDER_DVR_MOBILE),
			new CompatibleMakeModel("Night Owl", "Night Owl K-88500-C", CAMERA_DEFENDER_DVR_MOBILE),
			new CompatibleMakeModel("SpezVision", "SpezVision HQ-9508M", CAMERA_DEFENDER_DVR_MOBILE),
		};
	}
	
	public CameraQseeDvr15961(CameraProviderInterface cpFactory, String strUrlRoot, String strUsername,
			String strPassword) {
		super(cpFactory, strUrlRoot, strUsername, strPassword);
		// Assigned after super() returns, so it replaces whatever default the base constructor
		// left.
		_iDefaultPort = DEFAULT_PORT;
	}

	public static class CameraProvider extends CameraQseeDvr.CameraProvider {
		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel);
		}
		
		@Override
		public int getDefaultPort() {
			return DEFAULT_PORT;
		}
	}
}
