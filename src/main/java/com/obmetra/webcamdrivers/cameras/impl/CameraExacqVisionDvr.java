/*
 * Streams JPEG snapshots from a multi-camera DVR web interface by first logging in and collecting
 * one access string per camera from the page the DVR returns. getAuthKey posts the credentials,
 * follows the page path or link named in the reply, and stores every camera's string in the static
 * shared map. getBitmap builds the pull.web URL from this instance's string and the requested
 * size. A failed image load drops this camera's entry, so the next call logs in again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class CameraExacqVisionDvr extends CameraInterface.Stub
{
	public static final String CAMERA_MAKE_MODEL = "ExacqVision DVR";	
	static final int CAPABILITIES = 17;
		
	static final String URL_PATH_IMAGE = "/pull.web?%1$s;w=%2$d;h=%3$d";
	static final String URL_PATH_IMAGE2 = "/pull.web?%1$s&w=%2$d&h=%3$d";
	/**
	 * Set only by the second login path, when a camera link has no ";w=" after the key; getBitmap
	 * then uses URL_PATH_IMAGE2 with "&" separators instead of ";".
	 */
	boolean _bUrlPathImage2;
	
	/**
	 * Shared by every instance and synchronized itself; logins also hold the class lock. Keys are the root URL
	 * plus "/" and the camera's position on the page, counted from 1. Lookups use getUrlRoot().
	 */
	static Map<String,String> m_hashAuthKey = Collections.synchronizedMap(new HashMap<String,String>());
	
    public static class CameraProvider extends com.obmetra.webcamdrivers.cameras.CameraProviderInterface.ClassStub
    {      
    	public CameraProvider(String make, String model)
    	{
    		super(make, model, CAPABILITIES);
    	}
    }

    
	public CameraExacqVisionDvr(CameraProviderInterface provider, String url, String username, String password)
	{
		super(provider, url, username, password);
		
		if (m_hashAuthKey == null)
			m_hashAuthKey = new HashMap<String,String>();
	}
	
	String getAuthKey()
	{
		// Unlocked lookup first, so cameras that already have a key skip the class lock and the
		// login.
		String authKey = m_hashAuthKey.get(getUrlRoot());
		if (authKey != null)
			return authKey;
		
		synchronized(CameraExacqVisionDvr.class)
		{
			try
			{
				// Redirects stay off for the login requests and are switched back on in finally,
				// even when a request throws.
				WebCamUtils.setAllowRedirect(false);
				
				// Checked again under the lock: a camera on the same DVR may have logged in and
				// filled the map while this thread waited.
				authKey = m_hashAuthKey.get(getUrlRoot());
				if (authKey == null)
				{
					String strPostData = "u="+ getUsernameUrlEncoded() +"&p="+ getPasswordUrlEncoded() +"&l=1&s=0&t=Simple";
					String strResponse = WebCamUtils.postWebCamTextManual(m_strUrlRoot + "/login.web", null, null, 15000, strPostData);
					
					int i = strResponse == null ? -1 : strResponse.indexOf("location.replace('");
					if (i > 0)
					{
						// 18 is the length of "location.replace('", so i moves to the first
						// character of the quoted page path.
						i += 18;
						String strUrlPath = strResponse.substring(i, strResponse.indexOf("'", i));
						strResponse = WebCamUtils.loadWebCamTextManual(m_strUrlRoot +"/"+ strUrlPath, null, null, 15000);
						int i2, iCam = 0;
						i = 0;
						// The count of "refresh.web?" matches gives each camera its number on the
						// page, starting at 1: the key on the second link is stored under root +
						// "/2".
						while (strResponse != null && (i=strResponse.indexOf("refresh.web?", i)) > 0)
						{
							// 12 skips "refresh.web?". For text "refresh.web?abc;w=320", the key
							// "abc" lies between i and the ";w=" found below.
							i += 12;
							iCam++;
							
							i2 = strResponse.indexOf(";w=", i);
							if (i2 > 0)
							{
								strUrlPath = strResponse.substring(i, i2);
								m_hashAuthKey.put(m_strUrlRoot +"/"+ iCam, strUrlPath);
							}
						}
						
						authKey = m_hashAuthKey.get(getUrlRoot());
					}
					
					if (authKey == null)
					{
						// Fallback when the first path gave no key for this camera: the first link
						// in the current response is loaded and scanned the same way.
						i = StringUtils.indexOf(strResponse, "<a href=\"", 0, true);
						if (i > 0)
						{
							String strUrlPath = strResponse.substring(i, strResponse.indexOf("\"", i));
							strResponse = WebCamUtils.loadWebCamTextManual(m_strUrlRoot +"/"+ strUrlPath, null, null, 15000);
							int i2, iCam = 0;
							i = 0;
							while (strResponse != null && (i=strResponse.indexOf("refresh.web?", i)) > 0)
							{
								i += 12;
								iCam++;
								
								i2 = strResponse.indexOf(";w=", i);
								// Without ";w=", the key runs up to the closing quote of the link.
								if (i2 < 0)
								{
									_bUrlPathImage2 = true;//".web?%1$s&w" case
									i2 = strResponse.indexOf('"', i);
								}
								if (i2 > 0)
								{
									strUrlPath = strResponse.substring(i, i2);
									m_hashAuthKey.put(m_strUrlRoot +"/"+ iCam, strUrlPath);
								}
							}
							
							authKey = m_hashAuthKey.get(getUrlRoot());
						}
					}
				}
			}
			finally
			{
				WebCamUtils.setAllowRedirect(true);
			}
		}
		
		return authKey;
	}

	@Override
	public Bitmap getBitmap(int imageWidth, int imageHeight, boolean bForeground)
	{
		String authKey = getAuthKey();
		if (authKey == null)
			return null;
		
		// The key is stored as it appears in the page and is URL-decoded before it goes into the
		// image URL.
		authKey = EncodingUtils.urlDecode(authKey);
		
		// With key "abc" and a 320x240 request, the path is "/pull.web?abc;w=320;h=240", or
		// "/pull.web?abc&w=320&h=240" when _bUrlPathImage2 is set.
		String url = m_strUrlRoot + String.format((_bUrlPathImage2 ? URL_PATH_IMAGE2 : URL_PATH_IMAGE), authKey, imageWidth, imageHeight);
		int nScaleDown = getScaleState().getScaleDown(bForeground);
		Bitmap lastBitmap = WebCamUtils.loadWebCamBitmapManual(url, getUsername(), getPassword(), nScaleDown, null, null, null);
		// Removing only this camera's key forces a fresh login on its next call and leaves the
		// other cameras' keys in place.
		if (lastBitmap == null)
			m_hashAuthKey.remove(getUrlRoot());
		return lastBitmap;
	}
}
