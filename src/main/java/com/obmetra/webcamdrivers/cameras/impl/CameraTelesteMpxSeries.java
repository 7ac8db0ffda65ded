/*
 * Loads JPEG snapshots through a cookie session. Cookie headers and the logged-in flag live in the
 * HostInfo for this URL root and class, so every instance on the same host shares one session.
 * Getting the cookie and logging in happen inside the host's synchronized access. The snapshot
 * then loads outside it with the shared headers.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.util.ArrayList;

public class CameraTelesteMpxSeries extends CameraInterface.Stub
{

	public final static String CAMERA_TELESTE_MPX_SERIES = "Teleste MPX Series";
	
	static final String URL_PATH_JPEG =
		"/snapshot/snapshot.esp?stream=videoport&type=jpeg&channel=%1$s";
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strMake, String strModel)
		{
			super(strMake,
				strModel, CAPABILITIES);
		}
	}
	
	final static int CAPABILITIES = 17;
	
	public CameraTelesteMpxSeries(CameraProviderInterface cameraProvider,
								String strUrlRoot, String strUsername, String strPassword)
	{
		super(cameraProvider,
			strUrlRoot, strUsername, strPassword);
	}
	
	@Override
	public Bitmap getBitmap(int nMaxWidth, int nMaxHeight, boolean bForeground)
	{
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		Thread threadSync = hostInfo.startSynchronizedAccess();
		
		// A null thread means synchronized access to the host was not granted, so no frame is
		// fetched.
		if(threadSync == null) return null;
		
		Bitmap bitmap = null;
		
		try
		{
			synchronized(hostInfo)
			{
				// The cookie is fetched only once per host; each new cookie clears the logged-in
				// flag so a login is sent for it.
				if(hostInfo._headers == null)
				{
					String strCookie = WebCamUtils.getCookieManual(
						m_strUrlRoot + "/", null, null, null);
					if(strCookie != null)
					{
						hostInfo._headers = new ArrayList<Header>();
						hostInfo._headers.add(
							new Header("Cookie", strCookie));
						
						hostInfo._bLoggedIn = false;
					}
				}
				
				if(hostInfo._headers != null && !hostInfo._bLoggedIn)
				{
					String strPath = String.format("/login.esp?user=%1$s&pass=%2$s",
										getUsernameUrlEncoded(), getPasswordUrlEncoded());
					String strHtml = WebCamUtils.loadWebCamTextManual(
								m_strUrlRoot + strPath, null, null,
								hostInfo._headers, 15000);
					
					// Login counts as successful only when the reply mentions mainpage.esp; any
					// other reply leaves the flag false, and login is retried on the next call.
					if(strHtml != null && strHtml.contains("mainpage.esp"))
					{
						hostInfo._bLoggedIn = true;
					}
					else if(strHtml != null && strHtml.contains("AUTHENTICATION ERROR"))
					{
						WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
					}
				}
			}
		}
		finally
		{
			hostInfo.endSynchronizedAccessViaUrlRoot();
		}
	
		// A session that could not log in gives no frame and makes no snapshot request.
		if(!hostInfo._bLoggedIn) return null;
		
		String strUrl = m_strUrlRoot + String.format(URL_PATH_JPEG, getCamInstance());
		
		int nScaleDown = getScaleState().getScaleDown(bForeground);
		
		bitmap = WebCamUtils.loadWebCamBitmapManual(
			strUrl,
			getUsername(), getPassword(),
			nScaleDown,
			null,
			hostInfo._headers);
		
		// A failed load clears the flag, so the next call logs in again with the same cookie.
		if(bitmap == null) hostInfo._bLoggedIn = false;
		
		return bitmap;
	}
}
