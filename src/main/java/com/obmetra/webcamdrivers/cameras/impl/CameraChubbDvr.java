/*
 * Loads still images from a Chubb or UniVision DVR through a single CGI URL. The camera instance,
 * the requested size and the URL-encoded credentials go into the query string, and the same
 * credentials are also passed to the loader. Preset and pan are fire-and-forget GET requests whose
 * success is a non-null response.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraChubbDvr extends CameraInterface.Stub {

	public static final String CAMERA_UNIVISION_PICO2000 = "UniVision PICO2000";
	public static final String CAMERA_CHUBB_DVR = "Chubb DVR";
	final static String URL_PATH_IMAGE = "/dsr-cgi/getdsrimage.cgi?camera=%1$s&width=%2$d&height=%3$d&username=%4$s&password=%5$s&adfa=1";

	final static int CAPABILITIES = 29;	

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String make, String model) {
			super(make, model, CAPABILITIES);
		}
	}	

	public CameraChubbDvr(CameraProviderInterface providerInterface, String urlRoot, String username, String password) {
		super(providerInterface, urlRoot, username, password);
	}

	@Override
	public Bitmap getBitmap(int width, int height, boolean bForeground) {
		// For example, instance "3" at 320x240 becomes "camera=3&width=320&height=240" in the
		// query, followed by the encoded username and password and the constant adfa=1.
		String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE,getCamInstance(), width, height, getUsernameUrlEncoded(), getPasswordUrlEncoded());
		int nScaleDown = getScaleState().getScaleDown(bForeground);
		// The frame is decoded with the scale-down factor for the foreground or background state.
		Bitmap bmp = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), nScaleDown);
		return bmp;
	}

	@Override
	public boolean gotoPreset(int position) {
		// The preset number is sent in the size parameter, and dir=goto selects the preset action.
		String url = m_strUrlRoot + "/null.html?dir=goto&size=" + position;
		return WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000)!=null;
	}

	@Override
	public boolean panKeyDown(PanDirection direction) {
		boolean ok = false;
		String url = null;

		// Each direction sends a fixed step of size=50 with no stop request; any other
		// PanDirection sends nothing and returns false.
		switch (direction)
		{
		case Up:
			url = m_strUrlRoot + "/none?dir=up&size=50";
			break;
		case Down:
			url = m_strUrlRoot + "/none?dir=down&size=50";
			break;
		case Left:
			url = m_strUrlRoot + "/none?dir=left&size=50";
			break;
		case Right:
			url = m_strUrlRoot + "/none?dir=right&size=50";
			break;
		}

		if (url != null)
		{
			ok = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000)!=null;
		}

		return ok;

	}

}
