/*
 * Chooses between plain RTSP and RTSP over HTTP by probing the configured host and port each time
 * a URL is requested. When the port cannot be reached, no URL is returned. The provider defaults
 * the port to 80 and labels it for both protocols.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.Ptr;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraVideoIQCrd208 extends CameraStubRtsp
{
	public final static String	CAMERA_VIDEOIQ_CRD208					= "VideoIQ CRD208";
	public final static String	CAMERA_VIDEOIQ_ICVR_RTSP					= "VideoIQ iCVR RTSP";

	static final String		URL_PATH_RTSP							= "/lowQ.sdp";
	static final String			TAG					= "CameraVideoIQCrd208";

	static final int		CAPABILITIES					= 4097;



	@Override
	protected String getRtspUrl(int width, int height, boolean bForeground)
		{
		String ret = null;
		Ptr<String> host = new Ptr<>();
		Ptr<Integer> port = new Ptr<>();
		Ptr<Boolean> ssl = new Ptr<>();
		// The host, port and SSL flag are parsed from the root URL, with -1 passed as the default
		// port; `get()` is then called on each without a null check.
		WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot, -1, host, port, ssl);
		// probe the port to decide between plain RTSP and RTSP over HTTP
		NetworkUtils.TcpProtocolProbeInfo info = new NetworkUtils.TcpPortProbeInfo(host.get(), ssl.get().booleanValue()).tcpProbePort(port.get().intValue());

		// A null or unreachable probe leaves ret null, so the caller gets no URL for this attempt.
		if(info != null && info.canConnect())
			{
				boolean bHttp = info.isHttp();
				final String url = m_strUrlRoot + URL_PATH_RTSP;

				// The two flags are always opposite: a port that answers HTTP gets the second flag
				// set, and any other reachable port gets the first.
				ret = convertHttpUrlToRtsp(url, getUsername(), getPassword(), !bHttp, bHttp);
			}
		return ret;
		}

	public CameraVideoIQCrd208(CameraProviderInterface parent, String strUrlRoot, String strUsername, String strPassword)
	{
		super(parent, strUrlRoot, strUsername, strPassword);
	}

	public static class CameraProvider extends CameraStubRtsp.CameraProvider
	{
		public CameraProvider(String make, String model)
		{
			super(make, model, CAPABILITIES);
		}

		/**
		 * Port 80 is the default because the probe expects the RTSP-over-HTTP setup the comment
		 * below asks for.
		 */
		@Override
		public int getDefaultPort()
		{
			return 80;
		}

		@Override
		public String getPortLabel()
		{
			return "HTTP/RTSP Port";
		}

		@Override
		public String getComment()
		{
			return "Enable low resolution RTSP over HTTP in camera settings.";
		}
	}

}
