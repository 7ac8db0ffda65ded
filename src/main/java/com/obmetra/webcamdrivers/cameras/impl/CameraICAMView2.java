/*
 * Logs in to an ICAMView server through its pda.cgi select page to get a session cookie, then
 * fetches snapshots and sends pan and preset commands. getHeaders builds the credential query
 * m_strKey once and caches the cookie header list, and the image, pan and preset URLs embed
 * m_strKey. When every retry of a snapshot fetch fails, the cached headers are cleared, so the
 * next getBitmap logs in again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.util.ArrayList;
import java.util.List;

public class CameraICAMView2 extends CameraInterface.Stub
{
	public static final String CAMERA_ICAMVIEW2 = "ICAMView (2)";
	static final int CAPABILITIES = 29;
	
	public static class CameraProvider
	extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strMake, String strModel)
		{
			super(strMake, strModel, CAPABILITIES);
		}
		
		@Override
		public String getComment()
		{
			return "Must upgrade to firmware CV91.7B06 or CV73.7A02 or newer.";
		}
	}
	
	static final String URL_PATH_IMAGE = "/pda.cgi?%1$s&page=image&cam=%2$s";

	/**
	 * Cached request headers holding the session cookie; null means the next use logs in again.
	 */
	List<Header> m_headers;
	/**
	 * Credential query string, set only while it is null, so changed credentials take effect only
	 * in a new instance.
	 */
	String m_strKey;
	

	public CameraICAMView2(CameraProviderInterface cpi, String strUrlRoot, String strUsername, String strPassword)
	{
		super(cpi, strUrlRoot, strUsername, strPassword);
	}
	
	public List<Header> getHeaders()
	{
		if (m_headers == null)
		{
			if (m_strKey == null)
			{
				String strUsernameUrlEncoded = getUsernameUrlEncoded();
				// With no username, both fields are sent empty. Otherwise a user bob with password
				// x gives user=bob&password=x, built from the URL-encoded forms.
				if (strUsernameUrlEncoded == null || strUsernameUrlEncoded.length() == 0)
					m_strKey = "user=&password=";
				else
					m_strKey = "user=" + strUsernameUrlEncoded + "&password=" + getPasswordUrlEncoded();
			}
			
			String strKey = WebCamUtils.getCookieManual(m_strUrlRoot + "/pda.cgi?page=select&" + m_strKey + "&submit=Apply", null, null, null);
			
			// The list is created even when no cookie comes back; image requests are then sent
			// without a cookie.
			m_headers = new ArrayList<Header>();
			if (strKey != null)
				m_headers.add(new Header("Cookie", strKey));
		}
		return m_headers;
	}

	@Override
    public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground)
	{
		if (getHeaders() == null)
			return null;

		String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, m_strKey, getCamInstance());

		Bitmap bitmap;
		int iId = getScaleState().getScaleDown(bForeground);
		int iTries = 5;
		// The lock is on the class, so fetches from every ICAMView2 instance run one at a time,
		// each trying up to five times.
		synchronized (CameraICAMView2.class)
		{
			bitmap = null;
			for (int i = 0; i < iTries; i++)
			{
				bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, null, null, iId, null, m_headers, null);
				if (bitmap != null)
					break;
			}
		}
		
		// Dropping the headers makes the next call log in again and get a new session cookie.
		if (bitmap == null)
			m_headers = null;
		
		return bitmap;
	}

	@Override
	public boolean gotoPreset(int iPreset)
	{
		String strUrl = m_strUrlRoot + String.format("/run_hotspot.cgi?%1$s&cam=%2$s&target=%3$d", m_strKey, getCamInstance(), iPreset);
		String strResults = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return strResults != null;
	}
	

	@Override
	public boolean panKeyDown(PanDirection dir)
	{
		String strUrl = null;
		switch (dir)
		{
		case Left:
			strUrl = m_strUrlRoot + String.format("/pda.cgi?%1$s&page=execute&cam=%2$s&command=3", m_strKey, getCamInstance());
			break;
		case Right:
			strUrl = m_strUrlRoot + String.format("/pda.cgi?%1$s&page=execute&cam=%2$s&command=4", m_strKey, getCamInstance());
			break;
		case Up:
			strUrl = m_strUrlRoot + String.format("/pda.cgi?%1$s&page=execute&cam=%2$s&command=1", m_strKey, getCamInstance());
			break;
		case Down:
			strUrl = m_strUrlRoot + String.format("/pda.cgi?%1$s&page=execute&cam=%2$s&command=2", m_strKey, getCamInstance());
			break;
		}
		
		// Pan requests send the cookie headers instead of credentials; any direction not handled
		// returns false without a request.
		return strUrl != null ? WebCamUtils.loadWebCamTextManual(strUrl, null, null, m_headers, 15000) != null : false;
	}

}
