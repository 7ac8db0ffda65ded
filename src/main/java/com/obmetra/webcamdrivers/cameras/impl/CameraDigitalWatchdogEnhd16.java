/*
 * Builds an RTSP address of the form "/channel/streamN" from the camera instance and leaves
 * streaming to the inherited RTSP stub. The nested provider only registers the model with fixed
 * capability flags.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.Ptr;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

public class CameraDigitalWatchdogEnhd16 extends CameraStubRtsp
{
	////////////////////
	static final String TAG = CameraDigitalWatchdogEnhd16.class.getSimpleName();
	
	public static final String CAMERA_DIGITAL_WATCHDOG_ENHD16 = "Digital Watchdog DW-ENHD16";
	
	static final int CAPABILITIES = 4113;
	
	static final String URL_PATH_RTSP = "/%1$d/stream%2$d";
	
	////////////////////
	
	public CameraDigitalWatchdogEnhd16(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider,strUrlRoot,strUsername,strPassword);
	}
	
	@Override
	protected String getRtspUrl(int iWidth,int iHeight,boolean bForeground)
	{
		Ptr pStream = new Ptr();
		// The instance text is split into a channel number, which is returned, and a stream
		// number, which is written into pStream.
		int ichannel = CameraUtils.getChannelAndStream(m_strCamInstance,pStream,1,2);
		// pStream.get() must hold an integer, because %2$d rejects any other type at format time.
		// For example, channel 1 and stream 2 give the root plus "/1/stream2".
		String strUrl = m_strUrlRoot+String.format(URL_PATH_RTSP,ichannel,pStream.get());
		return convertHttpUrlToRtsp(strUrl,getUsername(),getPassword(),true,false);
	}
	
	////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////
	
	public static class CameraProvider extends CameraStubRtsp.CameraProvider
	{
		public CameraProvider(String strMake,String strModel)
		{
			super(strMake,strModel,CAPABILITIES);
		}
	}
}
