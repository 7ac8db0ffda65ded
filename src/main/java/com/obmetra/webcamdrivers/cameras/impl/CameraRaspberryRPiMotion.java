/*
 * Gets live video from a camera that serves one MJPEG stream at a fixed path under the root URL.
 * It extends CameraStubMjpeg and overrides getMjpegUrl to return that path. The provider registers
 * the capability flags, and one compatible make/model entry points to this driver.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraRaspberryRPiMotion extends CameraStubMjpeg {
	public static final String CAMERA_RASPBERRY_RPI_MOTION = "RPi Motion";
	
	static final int CAPABILITIES = 1;
    static final String URL_PATH_MJPEG = "/stream.mjpg";
    static final String TAG = "CameraRaspberryRPiMotion";


    public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String make, String model) {
			super(make, model, CAPABILITIES);
		}
    }
	
    /**
     * Maps the Raspberry "Ardumower" make/model onto this driver's "RPi Motion" model name, so it
     * uses the same stream path.
     */
    static public CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
        return new CameraProviderInterface.CompatibleMakeModel[] {
            new CameraProviderInterface.CompatibleMakeModel("Raspberry", "Ardumower", CAMERA_RASPBERRY_RPI_MOTION)
        };
    }

    public CameraRaspberryRPiMotion(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword
    ) {
        super(cameraProvider, strUrlRoot, strUsername, strPassword);
        
        // Every instance sets HTTP version 1.1 at construction, before any URL is requested.
        setHttpVersion("1.1");
    }

    @Override
    protected String getMjpegUrl(int width, int height, boolean bForeground) {
        // Width, height and bForeground are ignored, so every caller gets the same stream URL.
        return m_strUrlRoot + URL_PATH_MJPEG;
    }
}
