/*
 * Fetches one JPEG per call for the Ch.# channel. It builds the pic URL and loads it through
 * WebCamUtils, scaled down by the inherited scale state according to whether the view is in the
 * foreground.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraIView42 extends CameraInterface.Stub
{
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String make, String model)
		{
			super(make, model, CAPABILITIES);
		}
	}

	public static final String CAMERA_IVIEW_42 = "I-View 4.2";
	final static String URL_PATH_IMAGE = "/pic%1$s-9999.jpg";
	final static int CAPABILITIES = 17;

	public CameraIView42(CameraProviderInterface cpi, String strUrlRoot, String username, String password)
	{
		super(cpi, strUrlRoot, username, password);
	}

	@Override
	public Bitmap getBitmap(int width, int height, boolean bForeground)
	{
		// The channel number is used as entered, with nothing subtracted. Ch.# "3" is padded to
		// "03" and gives root + "/pic03-9999.jpg", while "12" stays "12".
		String strChannel = getCamInstance();
		if (strChannel.length() == 1)
			strChannel = "0" + strChannel;
		String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, strChannel);

		// The scale-down factor comes from the scale state and depends on bForeground, so
		// background loads can use a different reduction.
		int nScaleDown = getScaleState().getScaleDown(bForeground);
		// Returns whatever the loader returns, so a failed load reaches the caller as the loader's
		// result with no retry here.
		return WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), nScaleDown, END_MARKER_BINARY, null, null);
	}
}
