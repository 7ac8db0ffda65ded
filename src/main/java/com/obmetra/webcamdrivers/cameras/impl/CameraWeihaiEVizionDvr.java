/*
 * Builds an HTTP stream URL for a DVR from the URL root, the URL-encoded username and password,
 * and a channel number. Its nested CameraProvider registers the driver under a make and model with
 * the shared capability value.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraWeihaiEVizionDvr extends CameraStubMjpeg
{
	final static String TAG = CameraWeihaiEVizionDvr.class.getSimpleName();
	
	public final static String CAMERA_WEIHAI_EVIZION = "Weihai E-Vizion DVR";
		
    final static int CAPABILITIES = 17;
	
	/**
	 * Placeholders 1 and 2 take the credentials and 3 the channel; size, quality 50, fps 3 and
	 * mode are fixed.
	 */
	final static String URL_PATH_IMAGE = "/other/getstream.exe?username=%1$s&password=%2$s" +
																"&ch=%3$d&size=14&quality=50&fps=3&mode=0";
	public CameraWeihaiEVizionDvr(CameraProviderInterface cameraProvider,
										String strUrlRoot,
										String userName, String Password)
	{
		super(cameraProvider, strUrlRoot, userName, Password);
	}

	protected String getJpegUrl(int iMaxWidth, int iMaxHeight, boolean bForeground) {
		// The channel comes from the camera instance string, with 1 as the fallback; an instance
		// of "3" yields ch=3 in the URL.
		int iSelectedCam = StringUtils.toint(m_strCamInstance, 1);
		
        String strUrl = m_strUrlRoot + 
				        String.format(URL_PATH_IMAGE,
        								getUsernameUrlEncoded(), getPasswordUrlEncoded(),
        								iSelectedCam);

        return strUrl;
	}
	
    public static class CameraProvider extends CameraProviderInterface.ClassStub
    {
        public CameraProvider(String strMake, String strModel)
        {
            super(strMake, strModel, CAPABILITIES);
        }                
    }
}
