/*
 * Fetches still frames over HTTP from the DVR's image.cgi endpoint, sending the same Referer and
 * Cookie headers with each request and pausing after each successful frame.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.ThreadUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.util.ArrayList;

public class CameraMonopriceH264DvrMobile extends CameraInterface.Stub {
	public static final String CAMERA_MONOPRICE_H264_MOBILE = "MonoPrice H264 DVR (mobile)";
	
	static final int CAPABILITIES = 17;
	static final String URL_PATH_IMAGE = "/image.cgi?img=ch%1$s";
	/**
	 * Built once in the constructor from the URL root and username, then reused by every getBitmap
	 * call.
	 */
	ArrayList<Header> _headers;
	
	public CameraMonopriceH264DvrMobile(CameraProviderInterface provider, String urlRoot, String username,
			String password) {
		super(provider, urlRoot, username, password);
		_headers = new ArrayList<Header>();
		_headers.add(new Header("Referer", m_strUrlRoot + "/view.cgi"));
		_headers.add(new Header("Cookie", "Q_id=" + getUsername()));
	}
	
	@Override
	public Bitmap getBitmap(int targetWidth, int targetHeight, boolean bForeground) {
		String camInstance = getCamInstance();
		// Channel numbers are zero-padded to two digits, so "3" requests ch03 while "12" stays
		// ch12.
		if (camInstance.length() == 1)
			camInstance = "0" + camInstance;
		
		String urlFrame = m_strUrlRoot + String.format(URL_PATH_IMAGE, camInstance);
		int scaleDown = getScaleState().getScaleDown(bForeground);
		Bitmap bitmap = WebCamUtils.loadWebCamBitmapManual(urlFrame, getUsername(), getPassword(), scaleDown, null, _headers);
		// A one-second pause after a successful, uninterrupted fetch throttles polling; failed
		// fetches return at once.
		if (null != bitmap && !Thread.currentThread().isInterrupted())
			ThreadUtils.sleep(1000L);
		return bitmap;
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String make, String model) {
			super(make, model, CAPABILITIES);
		}
	}
}
