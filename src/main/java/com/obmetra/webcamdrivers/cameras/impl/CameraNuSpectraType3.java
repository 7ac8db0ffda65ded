/*
 * Loads snapshots from a NuSpectra camera that needs a viewer session. getSessionId reads the
 * camera's video.html page for the version, doc and expires values, opens a session through
 * ses.cgi with them, and caches the id. getBitmap then requests vid.cgi with that id and doc. A
 * failed image clears only the id, so the next call reads the page and opens a session again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraNuSpectraType3 extends CameraInterface.Stub
{
	public final static String	CAMERA_NUSPECTRA_TYPE3 = "NuSpectra Type 3";	
    static final int CAPABILITIES = 17;

	static final String URL_PATH_IMAGE = "/vid.cgi?id=%1$s&doc=%2$s&nc=0"; 

	String _strSessionId;
	String _strVersion;
	String _strDoc;
	/**
	 * Either "expires=<value>&" or an empty string, so it fits straight into the ses.cgi query
	 * before kind=. An expires value of 600 gives "...version=V&expires=600&kind=vid...".
	 */
	String _strExpires;
	
    static final String TAG = CameraNuSpectraType3.class.getSimpleName();
    
	public CameraNuSpectraType3(CameraProviderInterface cp, String url, String username, String password)
    {
    	super(cp, url, username, password);
    }

	/*
	 * Reads version, doc and expires values from video.html,
	 * then opens a session via ses.cgi and keeps its id.
	 */
	String getSessionId()
	{
		if (_strSessionId == null)
		{
			// Ch.# is a camera name used as a path segment: Ch.# cam1 gives /cam1/video.html.
			String strPathVideo = m_strUrlRoot + String.format("/%1$s/video.html", getCamInstance());
			String strResponse = WebCamUtils.loadWebCamTextManual(strPathVideo, null, null, 15000);
			if (strResponse == null)
			{
				return null;
			}
			int iIndex = StringUtils.indexOf(strResponse, "archive=\"", 0, true);
			if (iIndex > 0)
			{
				// The version runs from the archive attribute up to the next underscore. If it is
				// not found, a fixed default is used.
				int iIndexEnd = strResponse.indexOf("_", iIndex);
				if (iIndexEnd > 0)
				{
					_strVersion = strResponse.substring(iIndex, iIndexEnd);
				}
			}
			if (_strVersion == null)
			{
				_strVersion = "20110615";
			}
			
			iIndex = StringUtils.indexOf(strResponse, "doc\" value=\"", 0, true);
			// Without a doc value no session can be opened, so the call returns null.
			if (iIndex < 0)
			{
				return null;
			}
			int iIndexEnd = strResponse.indexOf("\"", iIndex);
			_strDoc = strResponse.substring(iIndex, iIndexEnd);
			iIndex = StringUtils.indexOf(strResponse, "expires\" value=\"", iIndexEnd, true);
			if (iIndex > 0)
			{
				iIndexEnd = strResponse.indexOf("\"", iIndex);
				String strValue = strResponse.substring(iIndex, iIndexEnd);
				_strExpires = String.format("expires=%1$s&", strValue);
			}
			else
			{
				_strExpires = "";
			}
			
			String strUrl = m_strUrlRoot + String.format("/ses.cgi?doc=%1$s&cmd=open&copyright=nuspectra&version=%2$s&%3$skind=vid&applet=com.nuspectra.viewer.NuSiteProxyViewer", _strDoc, _strVersion, _strExpires);
			strResponse = WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15000);
			if (strResponse == null)
			{
				return null;
			}
			iIndex = StringUtils.indexOf(strResponse, "id=", 0, true);
			if (iIndex < 0)
			{
				return null;
			}
			String strValue = strResponse.substring(iIndex).split("[\r\n]", 2)[0];
			_strSessionId = strValue;
		}
		return _strSessionId;
	}
	
    @Override
	public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground)
	{
		String strSession = getSessionId();
		if (strSession == null)
		{
			return null;
		}
		// The image request uses the doc read from the page, not the Ch.# itself.
		String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, strSession, _strDoc);
		int iScale = getScaleState().getScaleDown(bForeground);
		Bitmap bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScale, END_MARKER_BINARY, null, null);
		if (bitmap == null)
		{
			_strSessionId = null; // Force new session to be requested next time
		}
		return bitmap;
	}
    
	public static class CameraProvider extends CameraProviderInterface.ClassStub
    {
    	public CameraProvider(String strMake, String strModel)
    	{
    		super(strMake, strModel, CAPABILITIES);
    	}
    	
    	@Override
    	public String getComment()
    	{
    		return "Enter camera name in Ch.# field.";
    	}    	
    }
}
