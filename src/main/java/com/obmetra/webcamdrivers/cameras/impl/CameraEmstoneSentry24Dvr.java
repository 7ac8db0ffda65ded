/*
 * Supplies snapshot and MJPEG stream URLs for a multi-channel recorder by overriding the two URL
 * builders of CameraStubMjpeg. Both URLs carry URL-encoded credentials, a zero-based channel taken
 * from the camera instance, and the requested width and height. The snapshot URL differs only by
 * adding snapshot=on.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraEmstoneSentry24Dvr extends CameraStubMjpeg
{
	final static String TAG = "CameraEmstoneSentry24Dvr";
	public final static String CAMERA_EMSTONE_SENTRY24DVR = "EMSTONE Sentry24DVR";
	public final static String CAMERA_MICRODIGITAL_X_SERIES = "MicroDigital X Series NVR";
	
	/**
	 * Arguments in order are user, password, channel, width and height. For example, instance "1"
	 * at 640x480 gives "channel=0&width=640&height=480&snapshot=on".
	 */
	final static String URL_PATH_IMAGE = "/mjpeg.cgi?user=%1$s&password=%2$s&channel=%3$d&width=%4$d&height=%5$d&snapshot=on";	
	final static String URL_PATH_MJPEG = "/mjpeg.cgi?user=%1$s&password=%2$s&channel=%3$d&width=%4$d&height=%5$d";
	final static byte[] END_MARKER = "--MJ".getBytes();
	
	final static int CAPABILITIES = 17;
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(final String strClassMake, final String strClassModel)
		{
			super(strClassMake, strClassModel, CAPABILITIES);
		}
		
		@Override
		public String getComment()
		{
			return "Need dvr version 2.6-6 or newer.";
		}
	};
	
	public CameraEmstoneSentry24Dvr(CameraProviderInterface classObj, String urlRoot, String name, String pass)
	{
		super(classObj, urlRoot, name, pass);
	}
	

	@Override
	public String getJpegUrl(int screenWidth, int screenHeight, boolean bForeground)
	{
		// channel numbers are zero based on the dvr
		int iCamId = StringUtils.toint(m_strCamInstance, 1) - 1;
		return m_strUrlRoot + String.format(URL_PATH_IMAGE, getUsernameUrlEncoded(), getPasswordUrlEncoded(), iCamId, screenWidth, screenHeight);
	}
		
	@Override
	public String getMjpegUrl(int screenWidth, int screenHeight, boolean bForeground)
	{
		// Same channel derivation as getJpegUrl, so snapshot and stream address the same channel.
		// A change to one must be mirrored in the other.
		int iCamId = StringUtils.toint(m_strCamInstance, 1) - 1;
		return m_strUrlRoot + String.format(URL_PATH_MJPEG, getUsernameUrlEncoded(), getPasswordUrlEncoded(), iCamId, screenWidth, screenHeight);
	}
};
