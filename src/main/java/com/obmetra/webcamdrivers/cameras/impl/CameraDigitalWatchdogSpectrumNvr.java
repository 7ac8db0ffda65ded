/*
 * Logs in to the NVR's web interface with a form post, scrapes the media port and a camera's
 * physical id from the /web/ page, and then fetches frames either as a WebM stream or as JPEG
 * snapshots through the NVR's proxy path. Login state (cookie headers, page text, media port)
 * lives in a HostInfo looked up by URL root and driver class, so drivers for the same root share
 * one login. The physical id is cached per instance. getBitmap calls getCameraMac first, and
 * getRtspUrl and the PTZ methods read _strCameraMac and hi._iMediaPort directly, so those values
 * only make sense after that call succeeds. Failed frames call logout, which closes the HostInfo
 * so the next frame logs in again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.PanDirection;
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;

import java.util.ArrayList;

public class CameraDigitalWatchdogSpectrumNvr extends CameraStubRtsp
{
	////////////////////
	public static final String CAMERA_DIGITAL_WATCHDOG_SPECTRUM_NVR = "Digital Watchdog Spectrum NVR";
	
	static final int CAPABILITIES = 4377;
	
	/**
	 * Filled with host, media port, physical id and resolution. This address is used as the stream
	 * URL in place of an RTSP one.
	 */
	static final String URL_PATH_WEBM = "http://%1$s:%2$d/media/%3$s.webm?rand=tovzHmIAGBLh&resolution=%4$s&pos=now";
	/**
	 * Relative path appended to the URL root, so snapshots go through the NVR's proxy to the media
	 * server.
	 */
	static final String URL_PATH_IMAGE = "/proxy/http/%1$s:%2$d/api/image?physicalId=%3$s&time=now";
	
	/**
	 * Set from the bit options and also switched on by the stream fallback in getBitmap. It stays
	 * on until setBitOptions runs again.
	 */
	boolean _bForceJpeg;
	/**
	 * Physical id of the chosen camera. It is assigned only in getCameraMac and is not cleared by
	 * logout.
	 */
	String _strCameraMac;
	
	////////////////////
	
	public CameraDigitalWatchdogSpectrumNvr(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider,strUrlRoot,strUsername,strPassword);
	}
	
	@Override
	public void setBitOptions(long lBitOptions)
	{
		super.setBitOptions(lBitOptions);
		// PREFER_QUALITY_OVER_SPEED forces JPEG snapshots even when a stream is requested.
		_bForceJpeg = isOptionSet(PerCameraBitOptions.PREFER_QUALITY_OVER_SPEED);
	}
	
	/**
	 * Returns the chosen camera's physical id, or null on any login or parse failure. Locking on
	 * the shared HostInfo keeps one login at a time per host.
	 */
	protected String getCameraMac()
	{
		HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot,getClass());
		synchronized (hi)
		{
			// The fast path is taken only when a physical id is cached and a positive media port
			// is known. Otherwise the method falls through and may log in again.
			if (_strCameraMac != null && hi._iMediaPort > 0) return _strCameraMac;
			try
			{
				// Redirects are turned off so the login POST reports its 302 as a status instead
				// of following it. The finally block turns them back on for every return,
				// including the early null returns.
				WebCamUtils.setAllowRedirect(false);
				
				String strWebPage = hi._miscString;
				int iPort = hi._iMediaPort;
				if (strWebPage == null || iPort < 0)
				{
					// log in through the web form, then read the media port from the web page
					String strUrlRoot = m_strUrlRoot;
					String strLoginUrl = strUrlRoot+"/accounts/login/?next=/web/";
					// Loading the login page yields the cookie string, which carries the csrftoken
					// needed for the form post.
					String strCookie = WebCamUtils.getCookieManual(strLoginUrl,null,null,null);
					String strCsrf = StringUtils.getValueBetween(strCookie,"csrftoken=",";");
					// Without a token nothing has been cached yet, so the next call retries the
					// whole login.
					if (strCsrf == null) return null;

					
					hi._headers = new ArrayList();
					hi._headers.add(new Header("Cookie",strCookie));
					String strPostFormat = "csrfmiddlewaretoken=%1$s&username=%2$s&password=%3$s&this_is_the_login_form=1&next=/web/";
					String strPost = String.format(strPostFormat,strCsrf,EncodingUtils.urlEncode(getUsername()),EncodingUtils.urlEncode(getPassword()));
					String strRsp = null;
					
					ArrayList listCookies = new ArrayList();
					// Credentials are URL-encoded into the form body, and any cookies the server
					// sets are collected into listCookies.
					strRsp = WebCamUtils.postWebCamTextManual(strLoginUrl,getUsername(),getPassword(),hi._headers,15*1000,strPost,listCookies);
					int iLoginRsp = WebCamUtils.getLastUrlResponse().getStatusCode();
					// A 302 means the form was accepted and the server redirected to the "next"
					// page.
					if (iLoginRsp == 302)
					{
						// The csrf token and the new session cookies are combined into a header
						// that replaces hi._headers. Every later proxy request sends this header.
						String strCookies = "csrftoken="+strCsrf+"; "+WebCamUtils.getCookie(listCookies);
						hi._headers = new ArrayList();
						hi._headers.add(new Header("Cookie",strCookies));
						
						strWebPage = WebCamUtils.loadWebCamTextManual(strUrlRoot+"/web/",getUsername(),getPassword(),hi._headers,15*1000);
						Ptr<String> pstrServer = new Ptr();
						WebCamUtils.getHostAndPortFromUrl(strUrlRoot,-1,pstrServer,null,null);
						// The page must mention the server host, because the media port is read
						// from the text that follows it.
						if (!StringUtils.contains(strWebPage,pstrServer.get())) return null;
						hi._miscString = strWebPage;
						String strAfterServer = pstrServer.get()+":";
						String strPort = StringUtils.getValueBetween(strWebPage,strAfterServer,"\"");
						iPort = StringUtils.toint(strPort,-1);
						if (iPort < 0)
						{
							// The cached page is dropped so that the next call repeats the login
							// instead of reusing an unusable page.
							hi._miscString = null;
							return null;
						}
						hi._iMediaPort = iPort;
					}
					else
					{
						// If the login form came back, the last response is marked 401 so callers
						// see a credentials failure rather than a generic one.
						if (StringUtils.contains(strRsp,"login")) WebCamUtils.getLastUrlResponse().set(null,401,-1,null);
						return null;
					}
				}
				
				if (_strCameraMac == null && strWebPage != null)
				{
					// camera is picked by name, or by its 1-based position in the web page
					int iCamera = StringUtils.toint(m_strCamInstance,-1);
					if (iCamera < 0 && !StringUtils.isEmpty(m_strCamInstance))
					{
						// Uppercasing the local copy makes the name match case-insensitive without
						// changing hi._miscString. As a result, an id found this way is returned
						// in uppercase.
						strWebPage = strWebPage.toUpperCase();
						String strAfterName = StringUtils.getValueBetween(strWebPage,"\""+m_strCamInstance.toUpperCase()+"\"",null);
						String strMac = StringUtils.getValueBetween(strAfterName,"PHYSICALID: \"","\"");
						if (strMac == null) return null;
						_strCameraMac = strMac;
					}
					else
					{
						// An empty instance defaults to the first camera on the page.
						if (iCamera < 0) iCamera = 1;
						int iPos = 0;
						// The Model.addCamera( marker is searched for iCamera times, each search
						// continuing from the last position. Any miss returns null.
						for (int ix = 0; ix < iCamera; ix++)
						{
							iPos = StringUtils.indexOf(strWebPage,"Model.addCamera(",iPos,true);
							if (iPos < 0) return null;
						}
						
						String strPos = "physicalId: \"";
						// The id is read from the text after the chosen marker, keeping its
						// original case.
						String strMac = StringUtils.getValueBetween(strWebPage.substring(iPos),strPos,"\"");
						if (strMac == null) return null;
						_strCameraMac = strMac;
					}
				}
				
				return _strCameraMac;
			}
			finally
			{
				WebCamUtils.setAllowRedirect(true);
			}
		}
	}
	
	@Override
	protected String getRtspUrl(int iWidth,int iHeight,boolean bForeground)
	{
		// Width is mapped to a resolution: 800 gives 540p, 640 gives 360p (it is above 448), and
		// 448 or less gives 240p.
		String strRes = iWidth>640?"540p":iWidth>448?"360p":"240p";
		
		Ptr<String> pstrServer = new Ptr();
		WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot,-1,pstrServer,null,null);
		HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot,getClass());
		// This relies on getBitmap having already filled in the physical id and media port through
		// getCameraMac before it delegates to super.getBitmap.
		String strUrl = String.format(URL_PATH_WEBM,pstrServer.get(),hi._iMediaPort,_strCameraMac,strRes);
		return strUrl;
	}
	
	@Override
	public Bitmap getBitmap(int iWidth,int iHeight,boolean bForeground)
	{
		Bitmap bmp;
		String strCameraMac = getCameraMac();
		if (strCameraMac == null) return null;
		HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot,getClass());
		if (hi._iMediaPort < 0) return null;
		
		// Background frames and forced-JPEG mode take a single snapshot through the proxy.
		// Authentication comes from the session cookie headers, so no user name or password is
		// passed.
		if (!bForeground || _bForceJpeg)
		{
			Ptr<String> pstrServer = new Ptr();
			WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot,-1,pstrServer,null,null);
			String strUrlRel = String.format(URL_PATH_IMAGE,pstrServer.get(),hi._iMediaPort,_strCameraMac);
			String strUrl = m_strUrlRoot+strUrlRel;
			bmp = WebCamUtils.loadWebCamBitmapManual(strUrl,null,null,getScaleState().getScaleDown(bForeground),null,hi._headers);
		}
		else
		{
			bmp = super.getBitmap(iWidth,iHeight,bForeground);
			// When the stream fails and the thread was not interrupted, JPEG mode is forced and
			// the call repeats once. The retry takes the snapshot branch, so it does not recurse
			// again.
			if (bmp == null && !Thread.currentThread().isInterrupted())
			{
				// stream failed, fall back to jpeg snapshots
				_bForceJpeg = true;
				return getBitmap(iWidth,iHeight,bForeground);
			}
		}
		// A null frame that was not caused by interruption drops the shared login, so the next
		// call starts with a fresh login.
		if (bmp == null&&!Thread.currentThread().isInterrupted()) logout();
		return bmp;
	}
	
	@Override
	public void logout()
	{
		// Closing the HostInfo for this root clears the shared cookies, page and port that
		// getCameraMac depends on.
		HostInfo.close(m_strUrlRoot);
		super.logout();
	}
	
	@Override
	public boolean panKeyDown(PanDirection direction)
	{
		// Each direction sets one axis to -1 or 1 and leaves the other at 0. panKeyUp sends the
		// matching stop request.
		int iXSpeed=0,iYSpeed=0;
		switch (direction)
		{
			case Left: iXSpeed = -1; break;
			case Right: iXSpeed = 1; break;
			case Up: iYSpeed = -1; break;
			case Down: iYSpeed = 1; break;
		}
		Ptr<String> pstrServer = new Ptr();
		WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot,-1,pstrServer,null,null);
		HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot,getClass());
		String strUrl = m_strUrlRoot+String.format("/proxy/http/%1$s:%2$d/api/ptz/move?res_id=%3$s&xSpeed=%4$d&ySpeed=%5$d",pstrServer.get(),hi._iMediaPort,_strCameraMac,iXSpeed,iYSpeed);
		String strWebPage = WebCamUtils.loadWebCamTextManual(strUrl,null,null,hi._headers,15*1000,null);
		// Any response body counts as success. Only a null result, which means no response,
		// reports failure.
		return strWebPage != null;
	}
	
	@Override
	public boolean panKeyUp(PanDirection direction)
	{
		Ptr<String> pstrServer = new Ptr();
		WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot,-1,pstrServer,null,null);
		HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot,getClass());
		String strUrl = m_strUrlRoot+String.format("/proxy/http/%1$s:%2$d/api/ptz/stop?res_id=%3$s",pstrServer.get(),hi._iMediaPort,_strCameraMac);
		String strWebPage = WebCamUtils.loadWebCamTextManual(strUrl,null,null,hi._headers,15*1000,null);
		return strWebPage != null;
	}
	
	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM zoom)
	{
		int iZoomSpeed = 0;
		switch (zoom)
		{
			// Zooming in sends speed 1 and zooming out sends -1, through the same move endpoint as
			// panning.
			case IN: iZoomSpeed = 1; break;
			case OUT: iZoomSpeed = -1; break;
		}
		Ptr<String> pstrServer = new Ptr();
		WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot,-1,pstrServer,null,null);
		HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot,getClass());
		String strUrl = m_strUrlRoot+String.format("/proxy/http/%1$s:%2$d/api/ptz/move?res_id=%3$s&zoomSpeed=%4$d",pstrServer.get(),hi._iMediaPort,_strCameraMac,iZoomSpeed);
		String strWebPage = WebCamUtils.loadWebCamTextManual(strUrl,null,null,hi._headers,15*1000,null);
		return strWebPage != null;
	}
	
	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM zoom)
	{
		Ptr<String> pstrServer = new Ptr();
		WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot,-1,pstrServer,null,null);
		HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot,getClass());
		String strUrl = m_strUrlRoot+String.format("/proxy/http/%1$s:%2$d/api/ptz/stop?res_id=%3$s",pstrServer.get(),hi._iMediaPort,_strCameraMac);
		String strWebPage = WebCamUtils.loadWebCamTextManual(strUrl,null,null,hi._headers,15*1000,null);
		return strWebPage != null;
	}
	
	////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strMake,String strModel)
		{
			super(strMake,strModel,CAPABILITIES);
		}
	}
}
