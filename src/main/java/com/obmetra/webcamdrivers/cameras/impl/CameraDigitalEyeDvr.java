/*
 * Loads single JPEG snapshots over HTTP from a CGI path, with the credentials URL-encoded into its
 * query rather than passed to the loader. getBitmap builds a fresh URL from the camera instance
 * and the scale state on each call and keeps nothing between calls.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.InputStream;

public class CameraDigitalEyeDvr extends CameraInterface.Stub {

	// ******************************************************************************************************************
	// Constants
	// ******************************************************************************************************************

	public static final String CAMERA_DIGITALEYE_DVR = "WebDataTech DigitalEye DVR";
	static final int CAPABILITIES = 17;
	/**
	 * The placeholders are the URL-encoded username, the URL-encoded password and a zero-based
	 * camera number.
	 */
	static final String URL_PATH_IMAGE = "/cgi-bin/mjpg.cgi?name=%1$s&password=%2$s&cam=%3$d&fun=jpg";

	// ******************************************************************************************************************
	// Variables
	// ******************************************************************************************************************

	WebCamUtils.CreateSocketResponse _s;
	InputStream _is;
	byte endMarker[];

	// ******************************************************************************************************************
	// Construct
	// ******************************************************************************************************************

	public CameraDigitalEyeDvr(CameraProviderInterface icpi, String strUrlRoot, String strUsername, String strPassword) {
		super(icpi, strUrlRoot, strUsername, strPassword);
		getScaleState().setInitialScaleDown(1, 1);
	}

	// ******************************************************************************************************************
	// Public
	// ******************************************************************************************************************

	@Override
	public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground) {
		// Turns the one-based instance into the zero-based cam value, with 1 as the fallback, so
		// "1" or an unparsable value gives cam=0 and "3" gives cam=2.
		int iCamNumber = StringUtils.toint(m_strCamInstance, 1) - 1;
		// Null username and password go to the loader because both already travel in the query
		// string; the scale-down comes from the scale state for foreground or background.
		return WebCamUtils.loadWebCamBitmapManual(m_strUrlRoot + String.format(URL_PATH_IMAGE, getUsernameUrlEncoded(), getPasswordUrlEncoded(), iCamNumber), null, null, getScaleState().getScaleDown(bForeground));
	}

	// ******************************************************************************************************************
	// Class
	// ******************************************************************************************************************

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel, CAPABILITIES);
		}
	}
}
