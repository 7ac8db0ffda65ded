/*
 * Loads snapshots from a PC-based DVR that needs a session cookie, shared through HostInfo by all
 * cameras on one host. The first getBitmap for a host posts the login form, checks the reply, and
 * stores the Set-Cookie value as a Cookie header. Each frame is then fetched in two steps: a
 * frame2.html page that names the current image, and that JPEG. A failure at either step clears
 * the shared header, so the next request from any camera on the host logs in again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.util.ArrayList;
import java.util.List;

public class CameraEzSyscomPcCardDvr extends CameraInterface.Stub
{
	static public final String CAMERA_EZSYSCOM_PCCARD_DVR = "PCBased DVR (EZ Syscom)";
	static final int CAPABILITIES = 17;
	
	/**
	 * For instance "1" and image name "57", the path is "/Live/1CH/57.JPG".
	 */
	static final String URL_PATH_JPEG = "/Live/%1$sCH/%2$s.JPG";
	
    public static class CameraProvider extends com.obmetra.webcamdrivers.cameras.CameraProviderInterface.ClassStub
    {      
    	public CameraProvider(String make, String model)
    	{
    		super(make, model, CAPABILITIES);
    	}
    }

	public CameraEzSyscomPcCardDvr(CameraProviderInterface provider, String url, String username, String password)
	{
		super(provider, url, username, password);
	}
	
	@Override
	public Bitmap getBitmap(int imageWidth, int imageHeight, boolean bForeground)
	{
		// Session cookie is shared by all cameras on the same host
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		// Unlocked read first; the lock below is taken only when no cookie is stored yet.
		List<Header> headers = hostInfo._headers;
		if (headers == null)
		{
			synchronized(hostInfo)
			{
				// Another camera may have logged in while this thread waited for the lock
				headers = hostInfo._headers;
				if (headers == null)
				{
				String url = m_strUrlRoot + "/m_pre.html";
				
				String postData = String.format("FRM_ID=%1$s&FRM_PW=%2$s&FRM_OK=OK", getUsernameUrlEncoded(), getPasswordUrlEncoded());
				
				headers = new ArrayList<Header>();
				// The headers list is passed in to collect the response headers, and the
				// Set-Cookie value is read from it below.
				String strResponse = WebCamUtils.postWebCamTextManual(url, null, null, null, 15000, postData, headers);
				if (strResponse == null)
					return null;
				
				// Login page returned again: bad credentials
				if (strResponse.contains("\"m_pre_1"))
				{
					// Records status 401 as the last URL response, marking the failure as a
					// credentials failure.
					WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
					return null;
				}
				
				// A reply with no "\"Live/" reference is treated as a failed login.
				if (!strResponse.contains("\"Live/"))
					return null;
												
				String value = WebCamUtils.getHeaderValue(headers, "Set-Cookie");
				if (value == null)
					return null;
				
				// A new list holding only the Cookie header replaces the collected response
				// headers before it is shared.
				headers = new ArrayList<Header>();
				headers.add(new Header("Cookie", value));
				hostInfo._headers = headers;
				}
			}
		}

		// Current image name is read from the frame2 page
		String url = m_strUrlRoot + String.format("/Live/%1$sCH/frame2.html", getCamInstance());
		// This uses the local headers copy. If another thread clears _headers meanwhile, the
		// request still carries the old cookie.
		String htmlSource = WebCamUtils.loadWebCamTextManual(url, null, null, headers, 15000);

		String imageIndex = StringUtils.getValueBetween(htmlSource, "imagetimecount\" value=\"", "\"");
		// A missing image name skips the JPEG fetch and counts as a failure.
		Bitmap lastBitmap = imageIndex == null ? null : WebCamUtils.loadWebCamBitmapManual(m_strUrlRoot + String.format(URL_PATH_JPEG, getCamInstance(), imageIndex),
				null, null, getScaleState().getScaleDown(bForeground), null, headers);
		
		if (lastBitmap == null)
		{
			// Clearing under the same lock as the login keeps this write from interleaving with a
			// login in progress.
			synchronized(hostInfo)
			{
				// Force login again on next request
		    	hostInfo._headers = null;
			}
		}
		
		return lastBitmap;
	}
}
