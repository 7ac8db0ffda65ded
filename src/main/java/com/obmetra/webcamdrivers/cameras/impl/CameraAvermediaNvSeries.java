/*
 * Fetches one JPEG snapshot per call over HTTP from a per-channel path under the URL root, passing
 * the credentials and current scale-down factor to the shared loader. Channel numbers are padded
 * to two digits before the path is built, and the provider attaches a note that a DVR setting must
 * be enabled.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraAvermediaNvSeries extends CameraInterface.Stub {
	public static final String CAMERA_AVERMEDIA_NV = "Avermedia NV Series";
	public static final String CAMERA_SPECO_TECH_PCPRO = "Speco Tech PCPRO DVR";
	static final int CAPABILITIES = 17;

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String make, String model) {
			super(make, model, CAPABILITIES);
		}
		@Override
		public String getComment() {
			return "You must enable HandyViewer in the DVR settings.";
		}
	}
	
	static final String URL_PATH_IMAGE = "/mobile/channel%1$s.jpg";

	public CameraAvermediaNvSeries(CameraProviderInterface camProvider,
			String strUrlRoot,
			String strUsername,
			String strPassword)
	{
		super(camProvider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public void setCamInstance(String strCamInstance) {
		// A one-character instance such as "3" becomes "03", giving /mobile/channel03.jpg; longer
		// and empty values pass through unchanged, and null throws.
		if (strCamInstance.length() == 1)
			strCamInstance = "0" + strCamInstance;
		super.setCamInstance(strCamInstance);
	}

	@Override
	public Bitmap getBitmap(int nMaxWidth, int nMaxHeight, boolean bForeground) {
		// Locking the class lets only one snapshot request from any instance of this driver run at
		// a time.
		synchronized (CameraAvermediaNvSeries.class) {
			String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, getCamInstance());
			// The scale factor depends on whether the caller is in the foreground.
			int nScale = getScaleState().getScaleDown(bForeground);
			return WebCamUtils.loadWebCamBitmapManual(strUrl,
					getUsername(),
					getPassword(),
					nScale);
		}
	}

}
