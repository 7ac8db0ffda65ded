/*
 * Extends the RTSP-capable Shixin driver with more model names and a list of other makes that
 * reuse those names. It serves every frame as an HTTP snapshot. Its constructor reads the
 * provider's make/model; for the IP-109H and DOZ27 names it clears the parent's zoom-stop flag, so
 * zoomKeyDown ends a zoom by reversing direction instead of sending stop.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraShixin109H extends CameraShixin109HRtsp {
	public static final String CAMERA_SHIXIN_IP109H = "Shixin IP-109H";
	public static final String CAMERA_SHIXIN_IP510H = "Shixin IP-510H";
	public static final String CAMERA_SMARTINDUSTRY_DOZ27 = "SmartIndustry DOZ27";
	public static final String CAMERA_SHIXIN_IP150H = "Shixin IP-333/338/150H";
	
	/**
	 * Each entry pairs an outside make and model with the driver name it reuses, here IP-109H and
	 * IP-510H.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[]{
				new CameraProviderInterface.CompatibleMakeModel("CYTECH", "CYTECH SPY-242", CAMERA_SHIXIN_IP109H),
				new CameraProviderInterface.CompatibleMakeModel("ACTIO", "ACTIO AC6317", CAMERA_SHIXIN_IP510H),
				};
	}
	
	static final int CAPABILITIES = 269;

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String company, String model) {
			super(company, model, CAPABILITIES);
		}
		
		@Override
		public String getComment() {
			return "Need firmware v1.0.5.3 for pan/tilt and zoom.";
		}
	}
	
	public CameraShixin109H(CameraProviderInterface provider, String urlRoot,
			String username, String password) {
		super(provider, urlRoot, username, password);
		
		// This runs after super(), so it overrides the field's default of true. Every other model
		// name keeps zoom stop on.
		String strCameraMakeModel = provider.getCameraMakeModel();
		if (CAMERA_SHIXIN_IP109H.equals(strCameraMakeModel) || CAMERA_SMARTINDUSTRY_DOZ27.equals(strCameraMakeModel)) { // seems to be zoom stop is broken on this series
			_bZoomStopWorks = false;
		}
	}
	
	/**
	 * getBitmapBackground resolves the redirect root and builds the setup() URLs itself, so
	 * control methods still find them set after the first frame.
	 */
	@Override
	public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground) {
		// Skips the parent's native path even for foreground frames, so this model never decodes
		// RTSP here.
		Bitmap bitmap = getBitmapBackground(iWidth, iHeight, bForeground);
		return bitmap;
	}
}
