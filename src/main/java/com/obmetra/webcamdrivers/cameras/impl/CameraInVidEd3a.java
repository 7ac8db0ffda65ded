/*
 * Builds an RTSP URL from the channel and stream parsed out of Ch.#, such as "3,2", and passes it
 * to the inherited RTSP stub with credentials embedded.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.Ptr;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

public class CameraInVidEd3a extends CameraStubRtsp
{
	final static String TAG = "CameraInVidEd3a";

	public static class CameraProvider extends CameraStubRtsp.CameraProvider
	{
		public CameraProvider(String make, String model)
		{
			super(make, model, CAPABILITIES);
		}

		@Override
		public String getComment()
		{
			return "Enter 3,2 in Ch.# field for ch.3 and stream 2.";
		}
	}

	public static final String CAMERA_INVID_ED3A = "INVID ED3A";
	final static String URL_PATH_RTSP = "/mode=real&idc=%1$s&ids=%2$s";
	final static int CAPABILITIES = 4113;

	public CameraInVidEd3a(CameraProviderInterface cpi, String strUrlRoot, String username, String password)
	{
		super(cpi, strUrlRoot, username, password);
		// Sets the inherited image buffer size to 350 kilobytes for this device.
		_iImageBufferKiloBytes = 350;
	}

	@Override
	protected String getRtspUrl(int width, int height, boolean bForeground)
	{
		Ptr<Integer> ptr_strStream = new Ptr<Integer>();
		// getChannelAndStream returns the channel and puts the stream into ptr_strStream, given
		// the two values 1 and 2. The two results fill idc and ids in that order.
		int iChannelIndex = CameraUtils.getChannelAndStream(m_strCamInstance, ptr_strStream, 1, 2);
		String strUrl = m_strUrlRoot + String.format(URL_PATH_RTSP, iChannelIndex, ptr_strStream.get());
		strUrl = convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
		return strUrl;
	}
}
