/*
 * Polls a Vivotek VS3100 for single JPEG snapshots from a fixed CGI path. The base class fetches
 * from getJpegUrl, and getBitmap calls ThreadUtils.sleep(500) after each successful frame, adding
 * a pause between polls. The pause is skipped on failure or when the thread is cancelled.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.ThreadUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraVivotekVs3100 extends CameraStubMjpeg {
	public static final String CAMERA_VIVOTEK_VS3100 = "Vivotek VS3100";

	static final String URL_PATH_IMAGE = "/cgi-bin/video.jpg";

	/**
	 * Capability flags passed to ClassStub.
	 */
	static final int CAPABILITIES = 1;
	
	public CameraVivotekVs3100(CameraProviderInterface provider, String urlRoot,
			String username, String password) {
		super(provider, urlRoot, username, password);
	}

	@Override
	protected String getJpegUrl(int iWidth, int iHeight, boolean bForeground) {
		// The same path is used for every size and for both foreground and background requests.
		String u = m_strUrlRoot + URL_PATH_IMAGE;
		return u;
	}
	
	@Override
	public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground) {
		Bitmap b = super.getBitmap(iWidth, iHeight, bForeground);
		// A failed fetch or a cancelled thread returns at once, so retries and shutdown are not
		// delayed.
		if (b != null && !WebCamUtils.isThreadCancelled()) {
			ThreadUtils.sleep(500);
		}
		return b;
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String make, String model) {
			super(make, model, CAPABILITIES);
		}
	}
}
