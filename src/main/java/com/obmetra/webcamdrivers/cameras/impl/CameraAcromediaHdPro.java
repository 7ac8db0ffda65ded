/*
 * Streams MJPEG from a camera, overriding only how the stream URL is built from the root URL and
 * channel; the base class reads and decodes the stream.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraAcromediaHdPro extends CameraStubMjpeg
{
	final static String TAG = "CameraAcromediaHdPro";

	public static final String CAMERA_ACROMEDIA_HDPRO = "Acromedia HD Pro";

	/**
	 * Ch.# 1 yields "/MJPEG/ChannelID=00" and Ch.# 12 yields "/MJPEG/ChannelID=011", because the
	 * index is appended after a literal 0.
	 */
	static final String URL_PATH_MJPEG = "/MJPEG/ChannelID=0%1$d";

	final static int CAPABILITIES = 17;



	public CameraAcromediaHdPro(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider,strUrlRoot,strUsername,strPassword);
	}

	
	

	@Override
	public String getMjpegUrl(int iWidth, int iHeight, boolean bForeground)
	{
		// An unparsable channel defaults to 1, giving index 0.
		return m_strUrlRoot+String.format(URL_PATH_MJPEG, (StringUtils.toint(m_strCamInstance, 1)-1));
	}
	
	
	

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strMake, String strModel)
		{
			super(strMake, strModel, CAPABILITIES);
		}

		@Override
		public String getComment() { return "Enter stream number in Ch.# field."; }

		
		@Override
		public boolean isDvr() { return false; }
	}
}
