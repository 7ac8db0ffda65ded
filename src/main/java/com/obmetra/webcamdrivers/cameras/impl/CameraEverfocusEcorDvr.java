/*
 * Fetches single JPEG snapshots from an Everfocus DVR by first resolving, through RedirectUtils,
 * the root URL that the configured address redirects to, then requesting the per-channel image
 * under that root.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraEverfocusEcorDvr extends CameraInterface.Stub {
	public static final String CAMERA_EVERFOCUS_ECOR = "Everfocus ECOR";
	public static final String CAMERA_EVERFOCUS_EPARA = "Everfocus EPARA";
	
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
			new CameraProviderInterface.CompatibleMakeModel("Everfocus", "Everfocus EDRHD4H4", CAMERA_EVERFOCUS_EPARA),
		};
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String _strMake, String _strModel) {
			super(_strMake, _strModel, CAPABILITIES);
		}
		
		@Override
		public String getComment() {
        	return "Must enable MJPEG for Mobile Viewing in DVR settings. For ECOR264 and EPARA264 models.";
    	}
	}

	static final int CAPABILITIES = 17;

	static final String URL_PATH_IMAGE = "/m/camera%1$s.jpg";

	/**
	 * Redirect target of m_strUrlRoot, null until resolved.
	 */
	String _strRealUrlRoot;
	
	public CameraEverfocusEcorDvr(CameraProviderInterface cameraProvider, String strUrlRoot,
			String strUsername, String strPassword) {
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public Bitmap getBitmap(int width, int height, boolean bForeground) {
		// The resolved root is cached after the first success; while resolution returns null every
		// call retries it and returns no bitmap.
		if (_strRealUrlRoot == null)
			_strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
		
		if (_strRealUrlRoot == null)
			return null;
		
		// Example: camera instance 2 gives /m/camera2.jpg appended to the resolved root.
		String url = _strRealUrlRoot + String.format(URL_PATH_IMAGE, getCamInstance());
        return WebCamUtils.loadWebCamBitmapManual(url, getUsername(), getPassword(),
        		getScaleState().getScaleDown(bForeground));
	}
}
