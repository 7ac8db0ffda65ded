/*
 * Fetches camera images from a broadcast server that requires a cookie session. getSessionId logs
 * in once per host and caches the Cookie header in the shared HostInfo, guarded by its lock.
 * getBitmap uses that header to read the device tree once, pick the camurl for the configured
 * camera instance, and load images from it. Any failed request calls logout, which sends the
 * logout request and clears the shared headers so the next call logs in again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.util.ArrayList;
import java.util.List;

public class CameraLuxriotBroadcastServer extends CameraInterface.Stub
{ public CameraLuxriotBroadcastServer(CameraProviderInterface pi, String strUrlRoot, String strUsername, String strPassword) { super(pi, strUrlRoot, strUsername, strPassword); }
	
	/**
	 * Returns the cached Cookie header list for this host, logging in only when none is cached.
	 * Returns null when login yields no cookie; _headers then stays null and the next call retries
	 * the login.
	 */
	List<Header> getSessionId()
	{ 
	    HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, this.getClass());
    	synchronized(hostInfo) // don't want to call login from multiple threads at same time
	    {
			if (hostInfo._headers == null)
			{
                String strUrl = String.format("%1$s/login.dyn?u=%2$s&p=%3$s", m_strUrlRoot, getUsernameUrlEncoded(), getPasswordUrlEncoded());
                String strCookie = WebCamUtils.getCookieManual(strUrl, null, null, null);
                if (strCookie != null)
                {
                	hostInfo._headers = new ArrayList<Header>();
                	hostInfo._headers.add(new Header("Cookie", strCookie));
                }
			}
			return hostInfo._headers;
	    }
	}


	@Override
	public Bitmap getBitmap(int nDisplayWidth, int nDisplayHeight, boolean bForeground)
	{ 
		List<Header> sessionId = getSessionId();
		if (sessionId == null) return null;
		// The camera path is resolved once per instance and reused afterwards; logout does not
		// clear it.
		if (_strDevice == null)
		{
			String strTmp = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/api-json.dyn?cmd=getdevtree", null, null, sessionId, 15000);
			if (strTmp == null) // timeout or session id expired
			{
				logout();
				return null;
			}
			// Camera instance is 1-based, with 1 as the fallback passed to toint. For example,
			// instance "3" gives nCamNum 2, so the loop runs for ii = 0, 1 and 2 and keeps the
			// third camurl found.
			int nCamNum = StringUtils.toint(m_strCamInstance, 1) - 1;
			// {"camname":"West Entrance","camurl":"/video/onvif?profile=001&resolution=FULL&subdev=1&nvrid=0",
			// {"camname":"1/2 Width ","camurl":"/video/onvif?profile=001&resolution=1/2&subdev=1&nvrid=0", 
			// {"camname":"Matrix","camurl":"/video/onvif?profile=001&resolution=FULL&subdev=1&nvrid=0",
			String strCamUrl = null;
			// The same Ptr is passed to each getValueBetween call, so successive iterations step
			// through successive camurl matches instead of rereading the first one.
			Ptr<Integer> ptrNextIndex = new Ptr<Integer>(0);
			for (int ii=0; ii<=nCamNum; ++ii)
			{
				strCamUrl = StringUtils.getValueBetween(strTmp, "\"camurl\":\"", "\"", ptrNextIndex);
				if (strCamUrl == null) // no more or changed order
				{
					logout();
					return null;
				}
			}
			_strDevice = strCamUrl;
		}

		// Spaces in the returned camurl are encoded before it is appended to the root URL.
		String strUrl = m_strUrlRoot + _strDevice.replaceAll(" ", "%20");
		// The camurl already carries a query string (see the samples above), so the extra
		// parameter is joined with '&'.
		if (bForeground) strUrl += "&res=4CIF";
		Bitmap bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, null, null, this.getScaleState().getScaleDown(bForeground), null, sessionId);
		// A failed image load ends the session, so the next getBitmap logs in afresh.
		if (bitmap == null)
		{
			logout();
		}
		return bitmap;
	}

	@Override
	public void logout()
	{
	    HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, this.getClass());
    	synchronized(hostInfo)
	    {
			if (hostInfo._headers != null)
			{
				// The logout request is sent with the thread-cancelled check disabled; finally
				// restores it even if the request throws.
				try { WebCamUtils.setIgnoreThreadCancelled(true); WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/logout.dyn", null, null, hostInfo._headers, 15000); }
				finally { WebCamUtils.setIgnoreThreadCancelled(false); }
				// Headers are cleared whatever the logout response, forcing a new login on next
				// use.
				hostInfo._headers = null;
	    	}
	    }
		super.logout();
	}

	
	String _strDevice;
	public static final String CAMERA_LUXRIOT_BROADCAST_SERVER = "Luxriot Broadcast Server";
	public static final String CAMERA_VISUALINT_SITC = "Visualint Secured In The Cloud";
	public static final String CAMERA_VITRAX_BROADCAST_SERVER = "ViTrax Broadcast Server";
	static final int CAPABILITIES = 17;

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{ public CameraProvider(String strMake, String strModel) { super(strMake, strModel, CAPABILITIES); } }
}
