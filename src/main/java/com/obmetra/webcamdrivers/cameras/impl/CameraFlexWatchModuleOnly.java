/*
 * Reuses the parent driver but treats Ch.# as a module number instead of a camera number. Each
 * setCamInstance call stores the module index zero-based and fixes the camera index at 0. The
 * provider adds a setup note and reports a DVR type only for the NVR model string.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraFlexWatchModuleOnly extends CameraFlexWatch {
	public static final String CAMERA_VITEK_ENVI_CAMERA = "Vitek EnVI Camera";
    public static final String CAMERA_VITEK_ENVI_NVR = "Vitek EnVI NVR";
    
    public static class CameraProvider extends CameraFlexWatch.CameraProvider {
		public CameraProvider(String strCameraMake, String strCameraModel) {
			super(strCameraMake, strCameraModel);	
		}
		
        @Override
        public String getComment() {
        	return "Must disable Encryption and Header Compression Mode in camera/dvr.";
        }

		@Override
        public boolean isDvr() {        	
        	return CAMERA_VITEK_ENVI_NVR.equals(getCameraMakeModel());
        }
	};
	
    public CameraFlexWatchModuleOnly(CameraProviderInterface cameraProviderInterface, String strUrlRoot, String strUsername, String strPassword) {
        super(cameraProviderInterface, strUrlRoot, strUsername, strPassword);
    }
    
    @Override
    public void setCamInstance(String strCamInstance) {
    	// The parent runs first, so the two assignments below overwrite whatever it set.
    	super.setCamInstance(strCamInstance);
    	// Ch.# "2" gives module index 1; an unparseable value falls back to 1, which gives module
    	// 0.
    	m_iModInstance =  StringUtils.toint(strCamInstance, 1) - 1;
    	m_iCamInstance = 0;
    }
}
