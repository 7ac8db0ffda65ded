/*
 * Builds the snapshot URL for a stream number and prepares digest authentication for it; the
 * inherited MJPEG stub does the fetch. When no digest entry is cached for this URL, user and GET
 * method, a header request draws the camera's challenge. The response headers are then stored in
 * DigestAuthUtils, so a later fetch of the same URL can answer it.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.DigestAuthUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.util.List;

public class CameraTechviewQc3860 extends CameraStubMjpeg
{
	static final String TAG = "CameraTechviewQc3860";

	public final static String CAMERA_TECHVIEW_QC3860 = "TECHview QC-3860";
	
	static final String URL_PATH_IMAGE = "/snapshot.cgi?resolution=%1$s";
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strMake, String strModel)
		{
			super(strMake,
				strModel, CAPABILITIES);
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
	
	final static int CAPABILITIES = 17;
	
	public CameraTechviewQc3860(CameraProviderInterface cameraProvider,
			String strUrlRoot, String strUsername, String strPassword)
	{
		super(cameraProvider,
			strUrlRoot, strUsername, strPassword);
	}
	
	/**
	 * The channel is sent with a "1" prefix, so channel 2 gives resolution=12. For background
	 * requests with no channel entered, stream 5 is used, giving resolution=15.
	 */
	@Override
	public String getJpegUrl(int nMaxWidth, int nMaxHeight, boolean bForeground)
	{
		String strCamInstance = getCamInstance();
		if(!bForeground && StringUtils.isEmpty(m_strCamInstance))
			strCamInstance = "5";
		strCamInstance = "1" + strCamInstance;
		
		String strUrl = m_strUrlRoot +
			String.format(URL_PATH_IMAGE,
				strCamInstance);
		
		String strCacheKey = DigestAuthUtils.
			getDigestCacheKeyMethod(strUrl,
				getUsername(), getPassword(), "GET");
		
		// The header request is made only on a cache miss, so the extra round trip happens once
		// per URL and credentials.
		if(DigestAuthUtils.getDigestCache(strCacheKey) == null)
		{
			List<Header> listHeaders = WebCamUtils.getHeaders(strUrl, null, null,
						null, null);
			WebCamUtils.UrlResponse urlResponse = WebCamUtils.getLastUrlResponse();
			
			// The headers are stored only when the request returned headers and a last response
			// exists to read them from; otherwise the URL is still returned without a cached
			// digest.
			if(listHeaders != null && urlResponse != null)
			{
				DigestAuthUtils.storeDigestCacheForResponse(
					strUrl, getUsername(), getPassword(), "GET",
					urlResponse.getResponseHeaders());
			}
		}
		return strUrl;
	}
}
