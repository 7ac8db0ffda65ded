/*
 * Applies the inherited TRENDnet IP100/200 series driver to D-Link DCS-900 to DCS-1000 cameras and
 * similar models. It adds its own capability bits and maps the Keebox ipc1000wi onto the
 * Conceptronic C54NETCAM entry. It also reports that foreground and background frames are fetched
 * by different methods.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraDlinkDcs900to1kSeries extends CameraTrendNetIp100n200Series {
    public static final String CAMERA_900 = "DLink DCS-900 Series";
    public static final String CAMERA_920 = "DLink DCS-920 Series";
    public static final String CAMERA_1000 = "DLink DCS-1000 Series";
    public static final String CAMERA_C54NETCAM = "Conceptronic C54NETCAM";
    public static final String CAMERA_ELRO_C901 = "Elro C901";
    public static final String CAMERA_ELRO_C800 = "Elro C800";
    public static final String CAMERA_GENIUS_300 = "Genius 300";
    
    /**
     * Each entry lists make, model, and the supported model name it should be treated as.
     */
    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
    	return new CameraProviderInterface.CompatibleMakeModel[] {
    			new CameraProviderInterface.CompatibleMakeModel("Keebox", "Keebox ipc1000wi", "Conceptronic C54NETCAM"),
    			};
    }
    
	static public class CameraProvider extends CameraProviderInterface.ClassStub {		
		public CameraProvider(String make, String makeModel) {
			super(make, makeModel, CAPABILITIES);
		}
	}

	static final int CAPABILITIES = 4097;

	public CameraDlinkDcs900to1kSeries(CameraProviderInterface cameraProvider, String urlRoot, String login, String password) {
		super(cameraProvider, urlRoot, login, password);
    }
	
	/**
	 * Overrides the inherited answer so that foreground and background bitmap fetching are
	 * reported as different.
	 */
	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		return true;
	}
}
