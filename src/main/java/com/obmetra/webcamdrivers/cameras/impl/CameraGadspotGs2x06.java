/*
 * Reuses the parent DVR driver for devices reached on a mobile port, changing only the default
 * port (34599) and its label. getCompatibleMakeModels lists other makes served by this same
 * driver.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraGadspotGs2x06 extends CameraQseeDvr {
    public static final String CAMERA_GADSPOT_GS2x06_MOBILE = "Gadspot GS2x06 w/ Mobile Port";

    public static class CameraProvider extends CameraQseeDvr.CameraProvider {
		public CameraProvider(String strMake, String strModelName) {
			super(strMake, strModelName);
		}
		@Override
		public int getDefaultPort() {
			return DEFAULT_PORT;
		}
        @Override
        public String getPortLabel() {
            return "Mobile Port";
        }
    };

    static final String TAG = "CameraGadspotGs2x06";

    static final int DEFAULT_PORT = 34599;
    
    public CameraGadspotGs2x06(CameraProviderInterface cpi, String strUrlRoot, String strUsername,
			String strPassword) {
    	super(cpi, strUrlRoot, strUsername, strPassword);
    	// Assigned after super() returns, so this value replaces any default the parent
    	// constructor set.
    	_iDefaultPort = DEFAULT_PORT;
    }
    
    /**
     * Each entry pairs another make and model with CAMERA_GADSPOT_GS2x06_MOBILE, this driver's
     * name.
     */
    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
        CameraProviderInterface.CompatibleMakeModel []CompatibleMakeModels = new CameraProviderInterface.CompatibleMakeModel[] {
                new CameraProviderInterface.CompatibleMakeModel("Anko-tech", "Anko-tech AK-DVR5816", CAMERA_GADSPOT_GS2x06_MOBILE),
                new CameraProviderInterface.CompatibleMakeModel("SafeCameras", "SafeCameras 8008H", CAMERA_GADSPOT_GS2x06_MOBILE)
        };
        return CompatibleMakeModels;
    }
}
