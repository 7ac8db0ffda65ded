/*
 * Fetches jpeg snapshots from IGuard and ICAMView style servers after logging in for a session
 * cookie, and sends pan commands. getHeaders posts URL-encoded credentials to /login.cgi once and
 * caches a header list, which holds a Cookie header only if one came back. getBitmap sends that
 * list with each image request and switches the thread's HTTP version to 1.1 for the call, then
 * back to 1.0. A failed image clears the list so the next call logs in again. panKeyDown uses
 * whatever list is cached at that moment, which is null before the first image load.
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

/**
 * IGuard, ICAMView and similar cameras.
 * Logs in for a session cookie and fetches the PDA jpeg using http 1.1.
 */
public class CameraIGuardICAMView extends CameraInterface.Stub
{
	static final String URL_PATH_IMAGE = "/showimg_pda.cgi?cam=%1$s";

	public static final String CAMERA_IGUARD_270E = "IGuard 270E";
	public static final String CAMERA_IGUARD_380E = "IGuard 380E";
	public static final String CAMERA_ICAMVIEW = "ICAMView";
	public static final String CAMERA_LOREX_IPSC = "Lorex IPSC Series";
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{

		public CameraProvider(String strMake, String strModel) 
		{
			super(strMake, strModel, CAPABILITIES);
		}
		
		@Override
		public String getComment()
		{
			return "PTZ may not work on some models.";
		}

	}

	final static int CAPABILITIES = 25;

	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("IGuard", "IGuard IP 101S", CAMERA_IGUARD_380E),
				new CameraProviderInterface.CompatibleMakeModel("IGuard", "IGuard IP-250E", CAMERA_IGUARD_270E) };
	}
	
	public CameraIGuardICAMView(CameraProviderInterface cpi, String strUrlRoot, String strUsername, String strPassword) 
	{
		super(cpi, strUrlRoot, strUsername, strPassword);
	}
	
	/**
	 * Login cookie sent with each request; cleared when an image load fails so it is fetched again.
	 */
	List<Header> m_headers;
	
	public List<Header> getHeaders()
	{
		if(m_headers == null)
		{			
			// "%24" is the URL encoding of "$", so the form fields are $login_un and $login_pw.
			String strPostfix = "%24login_un=" + getUsernameUrlEncoded() + "&%24login_pw=" + getPasswordUrlEncoded() + "&submit=Apply"; 
			String strHeader = WebCamUtils.getCookieManual(m_strUrlRoot + "/login.cgi", null, null, strPostfix); 
			// The list is created even when no cookie comes back, so a failed login is not retried
			// until an image load fails.
			m_headers = new ArrayList<Header>();
			
			if(strHeader != null)
				m_headers.add(new Header("Cookie", strHeader + "; cookie=login"));
		}
		return m_headers;
	}

	@Override
	public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground) 
	{
		Bitmap bitmap;
		try
		{
			// This is set before any request, and the finally block puts 1.0 back even if loading
			// throws.
			WebCamUtils.setThreadLocalHttpVersion("1.1");
		
			List<Header> headers = getHeaders();

			String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, getCamInstance());
			int iScaleDown = getScaleState().getScaleDown(bForeground);	
			bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown, null, headers);
			// A null image drops the cookie so the next getBitmap performs a fresh login.
			if(bitmap == null)
				m_headers = null;
		}
		finally
		{
			// restore the thread's http version for later calls
			WebCamUtils.setThreadLocalHttpVersion("1.0");
		}
		return bitmap;
	}

	@Override
	public boolean panKeyDown(PanDirection panDirection) 
	{
		String strUrl = null;
		// Command numbers map as Up 1, Down 2, Left 3, Right 4. Any other direction returns false.
		switch(panDirection)
		{
		case Left: strUrl = m_strUrlRoot + String.format("/pda.cgi?page=execute&cam=%1$s&command=3", getCamInstance()); break;
		case Right: strUrl = m_strUrlRoot + String.format("/pda.cgi?page=execute&cam=%1$s&command=4", getCamInstance()); break;
		case Up: strUrl = m_strUrlRoot + String.format("/pda.cgi?page=execute&cam=%1$s&command=1", getCamInstance()); break;
		case Down: strUrl = m_strUrlRoot + String.format("/pda.cgi?page=execute&cam=%1$s&command=2", getCamInstance()); break;
		default: break;
		}
		if(strUrl != null)
		{
			// This reads the field directly rather than calling getHeaders, so a pan never
			// triggers a login. Any non-null reply counts as success.
			String str = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), m_headers, 15*1000);
			return str != null;
		}
		return false;
	}
	
}
