/*
 * Builds token-bearing JPEG and MJPEG URLs for a Netcam Studio server. getAuthToken logs in over
 * the JSON port and reads the camera list to learn the media TCP port. It caches the token, port
 * and login time in the HostInfo entry shared by all instances of this class with the same URL
 * root. The URL getters return null when no token can be had, and a token older than 15 minutes
 * triggers resetPaths.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.net.HttpURLConnection;

public class CameraNetcamStudio extends CameraStubMjpeg
{
	public final static String CAMERA_NETCAM_STUDIO = "Netcam Studio Server";
	/**
	 * Serves as the provider's default port and fills in a missing port of the URL root for the
	 * login requests.
	 */
	static final int DEFAULT_PORT = 8124;
	static final int CAPABILITIES = 17; 
	
	public CameraNetcamStudio(CameraProviderInterface cp, String url, String username, String password)
	{
		super(cp, url, username, password);
	}	
	
	@Override
	void resetPaths(boolean bJpeg, boolean bMjpeg)
	{
		// Closes the shared host entry for this URL root and resets the ffmpeg audio paths before
		// the inherited path reset runs.
		HostInfo.close(m_strUrlRoot);
		resetAudioPathsFfmpeg();
		super.resetPaths(bJpeg, bMjpeg);
	}
	
	/**
	 * Only acts while a session key is cached: one older than 900000 ms past _miscTime resets the
	 * paths, and the check runs under the HostInfo lock.
	 */
	void resetPathsIfNeeded()
	{
		HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		synchronized(hi)
		{
			if (hi._strSessionKey != null && System.currentTimeMillis() - hi._miscTime > 15 * 60 * 1000) /* 15 minutes */
			{
				resetPaths(true, true);
			}
		}
	}	
	
	/**
	 * The whole login exchange runs while holding the HostInfo lock, so concurrent callers for one
	 * host share a single login. On any failure nothing is cached and null is returned, so the
	 * next call logs in again.
	 */
	String getAuthToken()
	{
		resetPathsIfNeeded();
		HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		synchronized(hi)
		{
			String strSessionKey = hi._strSessionKey;
			if (strSessionKey == null)
			{
				String strUrl = WebCamUtils.replaceDefaultPort(m_strUrlRoot, DEFAULT_PORT);
				String strAuthToken = null;
				String strLoadUrl = strUrl + String.format("/Json/Login?username=%1$s&password=%2$s", getUsernameUrlEncoded(), getPasswordUrlEncoded()); 
				String strResponse = WebCamUtils.loadWebCamTextManual(strLoadUrl, getUsername(), getPassword(), 15000);
				if (null != (strAuthToken = StringUtils.getValueBetween(strResponse, "SessionToken\": \"", "\"")))
				{
					strResponse = WebCamUtils.loadWebCamTextManual(strUrl + String.format("/Json/GetCameras?authToken=%1$s", strAuthToken), getUsername(), getPassword(), 15000);
					String strSourceUrl = StringUtils.getValueBetween(strResponse, "SourceUrl\": \"", "\"");
					if (null != strSourceUrl)
					{
						// The port is read from the SourceUrl in the camera list:
						// "{server}:8100/..." gives 8100. A missing or unparsable port falls back
						// to 8100.
						int iTcpPort = StringUtils.toint(StringUtils.getValueBetween(strSourceUrl, "{server}:", "/"), -1);
						if (iTcpPort < 0)
						{
							iTcpPort = 8100; /* Assume standard. */
						}
						// A positive TCP override entered by the user replaces the port found
						// above.
						String strTcpPort = getPortOverrides().get("TCP");
						int iTcpPortOverride = StringUtils.toint(strTcpPort, -1);
						if (iTcpPortOverride > 0)
						{
							iTcpPort = iTcpPortOverride;
						}
						// Token, media port and login time are written together, so the age check
						// in resetPathsIfNeeded always matches the cached token.
						hi._iMediaPort = iTcpPort;
						hi._strSessionKey = strAuthToken;
						hi._miscTime = System.currentTimeMillis();
						strSessionKey = strAuthToken;
					}
				}
				else
				{
					if (StringUtils.contains(strResponse, "Invalid username or password"))
					{
						// A bad-credentials reply is recorded as HTTP 401 in the last URL
						// response.
						WebCamUtils.getLastUrlResponse().set(null, HttpURLConnection.HTTP_UNAUTHORIZED, -1, null);
					}
				}
			}
			return strSessionKey;
		}
	}
	
	@Override
	protected String getJpegUrl(int width, int height, boolean bForeground)
	{
		String strAuthToken = getAuthToken();
		if (strAuthToken == null)
		{
			return null;
		}
		HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		String strPathConverted = WebCamUtils.changeToOptionalHttpAndPort(m_strUrlRoot, hi._iMediaPort);		
		// Ch.# is one-based and the path is zero-based: Ch.# 1 gives /Jpeg/0. resolution is 0 when
		// bForeground is set, otherwise 1.
		String strUrl = strPathConverted + String.format("/Jpeg/%1$d?resolution=%2$d&authToken=%3$s", StringUtils.toint(m_strCamInstance, 1)-1, bForeground ? 0 : 1, hi._strSessionKey);
		return strUrl;	
	}

	@Override
	protected String getMjpegUrl(int width, int height, boolean bForeground)
	{
		// Ch.# 1, or a non-numeric Ch.#, becomes stream 0; only stream 0 gets an MJPEG URL.
		int iCamInstance = StringUtils.toint(m_strCamInstance, 1)-1;
		if (iCamInstance > 0) // Do they support more than one?
		{
			return null;
		}
		String strAuthToken = getAuthToken();
		if (strAuthToken == null)
		{
			return null;
		}
		HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		String strPathConverted = WebCamUtils.changeToOptionalHttpAndPort(m_strUrlRoot, hi._iMediaPort);		
		String strUrl = strPathConverted + String.format("/Mjpeg/%1$d?resolution=%2$d&authToken=%3$s", iCamInstance, bForeground ? 0 : 1, hi._strSessionKey);
		return strUrl;
	}
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strMake, String strModel)
		{
			super(strMake, strModel, CAPABILITIES);
		}
		
		@Override
		public PROTOCOL getProtocol()
		{
			return PROTOCOL.CUSTOM_PORT;
		}		
		
		@Override
		public String getComment()
		{
			return "The default "+getPortLabel()+" is "+getDefaultPort() + ". Assumes TCP Port is 8100.";
		}		
		
		@Override
		public int getDefaultPort()
		{
			return DEFAULT_PORT;
		}		
		
		@Override
		public String getPortLabel()
		{
			return "JSON Port";
		}	
		
		@Override
		public int getPortOverrideCount()
		{
			return 1;
		}	
		
		@Override
		public String getPortOverrideName(int index)
		{
			// The single override slot is named TCP, the key getAuthToken reads from
			// getPortOverrides.
			return "TCP";
		}
	}
}
