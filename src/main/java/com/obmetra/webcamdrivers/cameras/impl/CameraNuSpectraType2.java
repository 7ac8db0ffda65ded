/*
 * Loads snapshots from a NuSpectra camera that needs a session. getSessionId opens one through
 * ptz.cgi and caches its id. getBitmap then requests vid.cgi with that id and the Ch.# as doc. A
 * failed image clears the cached id, so the next call opens a new session.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraNuSpectraType2 extends CameraInterface.Stub
{
	public final static String	CAMERA_NUSPECTRA_TYPE2 = "NuSpectra Type 2";	
    static final int CAPABILITIES = 17;

	static final String URL_PATH_IMAGE = "/vid.cgi?id=%1$s&doc=%2$s&nc=0"; 

    String _strSessionId;
    
    static final String TAG = CameraNuSpectraType2.class.getSimpleName();
    
	public CameraNuSpectraType2(CameraProviderInterface cp, String url, String username, String password)
    {
    	super(cp, url, username, password);
    }

	/**
	 * Cached until an image load fails. A session is opened through ptz.cgi, and its id is the
	 * text after "id=" up to the end of the line.
	 */
	String getSessionId()
	{
		// The cached id is reused while it is non-null. A reply with no "id=" leaves it null, so
		// the next call asks again.
		if (_strSessionId == null)
		{
			String strUrl = m_strUrlRoot + "/ptz.cgi?doc="+getCamInstance()+"&cmd=open&copyright=nuspectra&version=4.40&kind=ctl&applet=com.nuspectra.viewer.NuSiteProxyController";
			String strResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (strResponse == null)
			{
				return null;
			}
			int iIndex = StringUtils.indexOf(strResponse, "id=", 0, true);
			if (iIndex > 0)
			{
				// Splitting on the first CR or LF keeps only the rest of that line.
				String strValue = strResponse.substring(iIndex).split("[\r\n]", 2)[0];
				_strSessionId = strValue;
			}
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
		String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, strSession, getCamInstance());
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
    		// The stream number entered here is sent as doc in both the session and image
    		// requests.
    		return "Enter stream number in Ch.# field.";
    	}    	
    }
}
