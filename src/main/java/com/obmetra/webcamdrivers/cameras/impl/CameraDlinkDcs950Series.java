/*
 * Fetches single JPEG snapshots from a fixed image path, with no pan, zoom or stream support. The
 * constructor sets the initial scale-down state, and each getBitmap call reads the foreground or
 * background factor from it.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraDlinkDcs950Series extends CameraInterface.Stub {
	public static final String CAMERA_DIGITUS_DN16030 = "Digitus DN-16030";
    public static final String CAMERA_DLINK_950 = "DLink DCS-950 Series";
    public static final String CAMERA_DLINK_1110 = "DLink DCS-1110";
    
	static public class CameraProvider extends CameraProviderInterface.ClassStub {		
		public CameraProvider(String make, String makeModel) {
			super(make, makeModel, CAPABILITIES);
		}
	}

	static final int CAPABILITIES = 1;

	static final String URL_PATH_IMAGE = "/_gCVimage.jpg";

	public CameraDlinkDcs950Series(CameraProviderInterface cameraProvider, String urlRoot, String login, String password) {
		super(cameraProvider, urlRoot, login, password);
		
		// Both initial scale-down values are set to 1 before any getBitmap call reads them.
		getScaleState().setInitialScaleDown(1, 1);
    }

	@Override
	public Bitmap getBitmap(int width, int height, boolean bForeground) {
		String url = m_strUrlRoot + URL_PATH_IMAGE;
		int nScale = getScaleState().getScaleDown(bForeground);

		Bitmap bm = WebCamUtils.loadWebCamBitmapManual(url, getUsername(), getPassword(), nScale);
		return bm;
	}
}
