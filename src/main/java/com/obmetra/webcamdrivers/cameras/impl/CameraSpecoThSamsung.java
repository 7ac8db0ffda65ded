/*
 * Runs the CameraSpecoThMpeg4 driver unchanged except for the login, live-video and logout paths,
 * which the constructor replaces with _vplus variants; the parent reads these fields only when
 * building requests, after construction.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraSpecoThSamsung extends CameraSpecoThMpeg4 {
	public static class CameraProvider extends CameraSpecoThMpeg4.CameraProvider {
		public CameraProvider(String make, String model) {
			super(make, model);
		}
	}

	public final static String CAMERA_SAMSUNG_AR6160 = "Samsung GVI AR-6160";
	public CameraSpecoThSamsung(CameraProviderInterface cpi, String strUrlRoot, String strUsername, String strPassword) {
		super(cpi, strUrlRoot, strUsername, strPassword);
		_strUrlLoginPath = "/auth/login_vplus";
		_strUrlVideoPath = "/video_vplus.vdo";
		_strUrlLogoutPath = "/Forcekick_vplus.set";
	}
}
