package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraV380 extends CameraStubRtsp
{
	public final static String	CAMERA_V380					= "V380 Mini Camera";

	final static String		URL_PATH_RTSP							= "/ch00_%1$d";

	static final int			CAPABILITIES									= 4113;

	@Override
	protected String getRtspUrl(int width, int height, boolean bForeground)
		{
			// The user's stream number is one-based, with 1 passed as the fallback. Instance "1"
			// becomes `/ch00_0`, and "2" becomes `/ch00_1`.
			int nStream = StringUtils.toint(m_strCamInstance, 1);
			final String url = m_strUrlRoot + String.format(URL_PATH_RTSP, nStream-1);

			// The flags are true then false, the same pair `CameraVideoIQCrd208` passes when its
			// probe finds no HTTP server on the port.
			String urlRet = convertHttpUrlToRtsp(url, getUsername(), getPassword(), true, false);
			return urlRet;
		}

	public CameraV380(CameraProviderInterface parent, String strUrlRoot, String strUsername, String strPassword)
	{
		super(parent, strUrlRoot, strUsername, strPassword);
	}

	public static class CameraProvider extends CameraStubRtsp.CameraProvider
	{
		public CameraProvider(String make, String model)
		{
			super(make, model, CAPABILITIES);
		}

		@Override
		public boolean isDvr()
		{
			return false;
		}
		
		
	}

	
}
