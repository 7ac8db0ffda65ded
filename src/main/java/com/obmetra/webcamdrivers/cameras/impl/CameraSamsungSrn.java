/*
 * Driver for an NVR that reuses CameraSamsungSrd with its own port label, an initial scale-down of
 * 1,1 and two inherited flags changed in the constructor.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraSamsungSrn extends CameraSamsungSrd {
    public static final String TAG = "CameraSamsungSrn";

    public static final String CAMERA_SAMSUNG_SRN_DVR = "Samsung SRN NVR";


    public static class CameraProvider extends CameraSamsungSrd.CameraProvider {
        public CameraProvider(String strCameraMake, String strCameraModel) {
            super(strCameraMake, strCameraModel);
        }
        @Override
        public String getPortLabel() {
            return "TCP Port";
        }
    }

    public CameraSamsungSrn(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword) {
        super(cameraProvider, strUrlRoot, strUsername, strPassword);

        getScaleState().setInitialScaleDown(1,1);
        // Both fields belong to CameraSamsungSrd and are set after super, so they override
        // whatever that constructor assigned.
        _bTryObfuscatedLogin = false;
        _bCmdSeqCount = true;
    }

}
