/*
 * Builds the RTSP address for this camera and leaves streaming to the inherited RTSP stub. The
 * nested provider registers the model with fixed capability flags. The camera instance text picks
 * the stream number, which is formatted into the profile path on the URL root before that
 * HTTP-style address is converted to RTSP with the stored credentials.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraDigitalWatchdogDwcBv extends CameraStubRtsp
{
	////////////////////
	static final String TAG = CameraDigitalWatchdogDwcBv.class.getSimpleName();
	
	public static final String CAMERA_DIGITAL_WATCHDOG_DWCBV = "Digital Watchdog DWC-BVI2R";
	
	static final int CAPABILITIES = 4113;
	
	static final String URL_PATH_RTSP = "/rtsp/unicast/DefaultProfile-%1$s";
	
	////////////////////
	
	public CameraDigitalWatchdogDwcBv(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider,strUrlRoot,strUsername,strPassword);
	}
	
	@Override
	protected String getRtspUrl(int iWidth,int iHeight,boolean bForeground)
	{
		// The instance text is parsed as an integer, falling back to 1 when it is empty or not
		// numeric.
		int ichannel = StringUtils.toint(m_strCamInstance,1);
		String strChannel = StringUtils.toStringMinDecimalPlaces(ichannel,2);
		// For example, instance "3" gives the URL root plus "/rtsp/unicast/DefaultProfile-"
		// followed by 3 as formatted by the helper above.
		String strUrl = m_strUrlRoot+String.format(URL_PATH_RTSP,strChannel);
		// The credentials are handed to the converter, so the returned address carries them along
		// with the rewritten scheme.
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
		
		@Override
		public String getComment()
		{
			return "Enter stream number in Ch.# field.";
		}
		
		@Override
		public boolean isDvr()
		{
			return false;
		}
	}
}
