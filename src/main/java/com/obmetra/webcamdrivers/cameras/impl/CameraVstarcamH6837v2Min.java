/*
 * Drives a camera variant with a smaller command set: snapshot and MJPEG URLs behind the same lazy
 * redirect resolution, plus pan, stop, preset and relay commands. The constructor builds the
 * credential query from the username and an encoded password, and every command adds it after its
 * CGI path. Stream paths are stored as encoded constants that EncodingUtils.decodeVar turns into
 * path text on each call. Commands ignore the reply, so true only means a request was sent.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface.ClassStub;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraVstarcamH6837v2Min extends CameraStubMjpeg
{
	public static class CameraProvider extends ClassStub
	{
	    public CameraProvider(String m_strMake, String m_strModel)
		{
			super(m_strMake, m_strModel, CAPABILITIES);
		}
	}
	
	static final String TAG = "CameraVstarcamH6837v2Min";
	
	static final int CAPABILITIES = 525;
	
	public static final String CAMERA_SIMPLEEYE = "SimpleEye";

	static final String URL_PATH_MJPEG = "_.-*Z2PMPcdVE3JH0BM1x/PjURLFciEiAWKVoPPiQRP1M9YzMEMw==";
	static final String URL_PATH_IMAGE = "_.-*i2FDDSRkYrNCIgRlMzMCt9A0Ih";
	
	String strPostfix;
	String _strRealUrlRoot;
	
	
	public CameraVstarcamH6837v2Min(CameraProviderInterface camProvider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(camProvider, strUrlRoot, strUsername, strPassword);
		// The password is Base64-encoded and then URL-encoded, because Base64 output can contain
		// '+', '/' and '=', which would otherwise change the meaning of the query.
		strPostfix = String.format("loginuse=%1$s&loginpas=%2$s", getUsernameUrlEncoded(), EncodingUtils.urlEncode(EncodingUtils.base64Encode(strPassword.getBytes())));
	}
	
    @Override
    protected String getJpegUrl(int iRequestWidth, int iRequestHeight, boolean bForeground)
	{
        // The root is cached and shared with getMjpegUrl; a null resolution makes the getter
        // return null.
        if(_strRealUrlRoot == null)
            _strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
        if(_strRealUrlRoot == null)
            return null;        
	    
	    // strPostfix is not appended here; the decoded constant is everything that follows the
	    // root.
	    return _strRealUrlRoot + EncodingUtils.decodeVar(URL_PATH_IMAGE);
	}
	
    @Override
    protected String getMjpegUrl(int iRequestWidth, int iRequestHeight, boolean bForeground)
	{
        if(_strRealUrlRoot == null)
            _strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
        if(_strRealUrlRoot == null)
            return null;        
        
	    return _strRealUrlRoot + EncodingUtils.decodeVar(URL_PATH_MJPEG);
	}

	
	@Override
	public boolean gotoPreset(int iPreset)
	{
		String strUrl = _strRealUrlRoot + "/cgi-bin/decoder_control.cgi?" + strPostfix + "&command=15&sit=" + iPreset;		
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return true;
	}

	@Override
	public boolean panKeyDown(PanDirection panDirection)
	{
		String strUrl = null;
		// A direction without a case leaves strUrl null and returns false without a request.
		switch(panDirection)
		{
		case Left:
			strUrl = _strRealUrlRoot + "/cgi-bin/decoder_control.cgi?" + strPostfix + "&command=3";
			break;
		case Right:
			strUrl = _strRealUrlRoot + "/cgi-bin/decoder_control.cgi?" + strPostfix + "&command=6";
			break;
		case Up:
			strUrl = _strRealUrlRoot + "/cgi-bin/decoder_control.cgi?" + strPostfix + "&command=1";
			break;
		case Down:
			strUrl = _strRealUrlRoot + "/cgi-bin/decoder_control.cgi?" + strPostfix + "&command=2";
			break;
		}
		if(strUrl != null)
		{
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			return true;
		}
		return false;
	}
	
    @Override
    public boolean panKeyUp(PanDirection panDirection)
    {
        // Every direction sends command 0, the same command the STOP button uses in
        // CameraVstarcamH6837v2.
        String strUrl = _strRealUrlRoot + "/cgi-bin/decoder_control.cgi?" + strPostfix + "&command=0";
        WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        return true;
    }

    @Override
    public boolean setRelay(int iGpio, boolean bOn)
    {
        // Command 94 switches on and 95 off; iGpio is ignored, and true is returned whatever the
        // camera answers.
        String strUrl = _strRealUrlRoot + "/cgi-bin/decoder_control.cgi?" + strPostfix + "&command=" + (bOn?"94":"95");
        WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        return true;
    }
	
	
}
