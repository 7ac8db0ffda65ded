/*
 * Streams mjpeg video from an i-Catcher Console and sends it PTZ commands, with every request
 * naming its feed by an id read from the console's feed list. getSessionKey loads feedlist.json
 * with the configured credentials, walks the "id" entries up to the chosen camera instance, and
 * caches that id with a timestamp. After 15 minutes resetPathsIfNeeded clears the id through
 * resetPaths, so the next call reloads the list. getMjpegUrl and each PTZ method call
 * getSessionKey first and return null or false when no id is found. They then put the id between
 * URL-encoded braces in the feed parameter, and a PTZ call succeeds when the reply contains "OK".
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

/**
 * i-Catcher Console. Each feed is addressed by the id taken from the console's feed list.
 */
public class CameraICatcherConsole extends CameraStubMjpeg
{
	/**
	 * In String.format "%%" becomes a literal "%", so "%%7B" turns into "%7B", the URL encoding of
	 * "{". For example, id abc gives "/video.mjpg?feed=%7Babc%7D".
	 */
	static final String URL_PATH_MJPEG = "/video.mjpg?feed=%%7B%1$s%%7D";

	public static final String CAMERA_ICATCHER_CONSOLE = "i-Catcher Console";

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{

		public CameraProvider(String strMake, String strModel) 
		{
			super(strMake, strModel, CAPABILITIES);
		}

	}

	final static int CAPABILITIES = 287;

	/**
	 * Cached feed id: null until the feed list has been read, and null again after any path reset.
	 */
	String _strSessionKey;
	/**
	 * Time of the last feed list read, used to expire the cached id.
	 */
	long _lLastLoginMillis;

	@Override
	void resetPaths(boolean bJpeg, boolean bMjpeg)
	{
		// Clearing the id here means any path reset also forces a fresh feed list lookup.
		_strSessionKey = null;
		super.resetPaths(bJpeg, bMjpeg);
	}

	void resetPathsIfNeeded()
	{
		if(_strSessionKey != null)
		{
			// 15*60*1000 = 900000 ms, so the id is reused for at most 15 minutes before the list
			// is read again.
			if(System.currentTimeMillis() - _lLastLoginMillis > 15*60*1000)
			{
				resetPaths(true, true);
			}
		}
	}

	String getSessionKey()
	{
		resetPathsIfNeeded();
		if(_strSessionKey == null)
		{
			// If this load fails, nothing is cached and null is returned, so the next call tries
			// again.
			String str = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/feedlist.json?assignto=feeds", getUsername(), getPassword(), WebCamUtils.CONN_TIMEOUT);	
			if(str != null)
			{
				// The camera instance counts from 1, so instance 3 gives nCamera 2 and the loop
				// reads three ids.
				int nCamera = StringUtils.toint(m_strCamInstance, 1) - 1; 
				// iStart is passed by Ptr so the search position can carry over from one id lookup
				// to the next.
				Ptr<Integer> iStart = new Ptr<Integer>(); 
				iStart.set(0);
				for(int i = 0; i <= nCamera; i++)
				{
					// walk the feed list up to the id of the selected camera instance
					String strSessionKey = StringUtils.getValueBetween(str, "\"id\":\"{", "}", iStart);
					// Each pass overwrites the cached id and timestamp, so the id kept is the one
					// found on the last pass.
					_strSessionKey = strSessionKey;
					_lLastLoginMillis = System.currentTimeMillis();
				}
			}
		}
		return _strSessionKey;
	}

	@Override
	protected String getMjpegUrl(int iWidth, int iHeight, boolean bForeground)
	{				
		String strSessionKey = getSessionKey();
		if(strSessionKey == null)
			return null;
		String strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, strSessionKey);
		return strUrl;
	}

	public CameraICatcherConsole(CameraProviderInterface cpi, String strUrlRoot, String strUsername, String strPassword) 
	{
		super(cpi, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public boolean gotoHomePosition()
	{
		String strSessionKey = getSessionKey();
		if(strSessionKey == null)
			return false;

		// Preset 0 is sent as the home position, with a 15 s timeout.
		String strContent = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + String.format("/ptz/control.htm?feed=%%7B%1$s%%7D&move=preset&preset=0", strSessionKey), getUsername(), getPassword(), 15*1000);
		return strContent != null && strContent.contains("OK");
	}

	@Override
	public boolean gotoPreset(int iPreset)
	{
		String strSessionKey = getSessionKey();
		if(strSessionKey == null)
			return false;

		// iPreset is joined into the format string before formatting. As an int it adds only
		// digits or a minus sign.
		String strContent = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + String.format("/ptz/control.htm?feed=%%7B%1$s%%7D&move=preset&preset=" + iPreset, strSessionKey), getUsername(), getPassword(), 15*1000);
		return strContent != null && strContent.contains("OK");
	}

	@Override
	public boolean panKeyDown(PanDirection panDirection) 
	{
		String strSessionKey = getSessionKey();
		if(strSessionKey == null)
			return false;

		String strUrl = null;
		// Each step moves 5 degrees. Directions without a case leave strUrl null, and the method
		// returns false.
		switch(panDirection)
		{
		case Left: strUrl = m_strUrlRoot + String.format("/ptz/control.htm?feed=%%7B%1$s%%7D&move=left&angle=5", strSessionKey); break;
		case Right: strUrl = m_strUrlRoot + String.format("/ptz/control.htm?feed=%%7B%1$s%%7D&move=right&angle=5", strSessionKey); break;
		case Up: strUrl = m_strUrlRoot + String.format("/ptz/control.htm?feed=%%7B%1$s%%7D&move=up&angle=5", strSessionKey); break;
		case Down: strUrl = m_strUrlRoot + String.format("/ptz/control.htm?feed=%%7B%1$s%%7D&move=down&angle=5", strSessionKey); break;
		default: break;
		}
		if(strUrl == null)
			return false;
		
		String strContent = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15*1000);
		return strContent != null && strContent.contains("OK");
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM zoom) 
	{
		String strSessionKey = getSessionKey();
		if(strSessionKey == null)
			return false;

		String strUrl = null;
		// Only IN and OUT build a URL; any other value returns false without a request.
		switch(zoom)
		{
		case IN: strUrl = m_strUrlRoot + String.format("/ptz/control.htm?feed=%%7B%1$s%%7D&zoom=in&angle=5", strSessionKey); break;
		case OUT: strUrl = m_strUrlRoot + String.format("/ptz/control.htm?feed=%%7B%1$s%%7D&zoom=out&angle=5", strSessionKey); break;
		default: break;
		}
		if(strUrl == null)
			return false;
		
		String strContent = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15*1000);
		return strContent != null && strContent.contains("OK");
	}

}
