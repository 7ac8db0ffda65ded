/*
 * Builds JPEG and MJPEG URLs for a numbered camera on a RemoteSight host and adds width and height
 * parameters. Those parameters are worked out once per host and cached in the shared
 * HostInfo._miscString. Both URL methods share this cache, so the first call on a host fixes the
 * size that every later call gets, whatever the later arguments are. Audio comes from the host's
 * "/audio" path.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

public class CameraRemoteSight extends CameraStubMjpeg {
	public static final String CAMERA_BENSOFTWARE_REMOTE_SIGHT = "Bensoftware RemoteSight";
	
	static final int CAPABILITIES = 4113;
    static final String URL_PATH_JPEG = "/image?cameraNum=%1$d";
    static final String URL_PATH_MJPEG = "/video?cameraNum=%1$d";


    public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String make, String model) {
			super(make, model, CAPABILITIES);
		}
    }
	

    public CameraRemoteSight(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword
    ) {
        super(cameraProvider, strUrlRoot, strUsername, strPassword);
    }

    
    /**
     * Uses double-checked locking on the per-host HostInfo, so only one thread builds the string.
     * After the first call, the width, height and bForeground arguments have no effect. The result
     * is "" when no positive width is known, and the "&width=..&height=.." text otherwise.
     */
    String getResolutionParams(int width, int height, boolean bForeground) {
    	// Resolution params are computed once per host and cached.
        final HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
        if (hostInfo._miscString == null) {
        	synchronized (hostInfo) {
                if (hostInfo._miscString == null) {
                    String strResult = "";
                    // A missing or non-numeric camera instance counts as camera 1.
                    int nCamNum = StringUtils.toint(m_strCamInstance, 1);
                    // Unless the camera number is 2, the size read from the live-view page
                    // replaces the requested width and height.
                    if (nCamNum -1 != 1) {
	            		// Get camera 1's resolution.
	                	String strHtml = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/viewlive?cameraNum=0", getUsername(), getPassword(), 15000);
	                	String strImg = StringUtils.getValueBetween(strHtml, "img src=\"", "\"");
	                	// Width is the text between "width=" and "&", and height runs from
	                	// "height=" to the end. Either becomes -1 if absent. Example:
	                	// "width=640&height=480" with a requested width of 1280 gives 1280x960
	                	// after the doubling below.
	                	int nSrcWidth = StringUtils.toint(StringUtils.getValueBetween(strImg, "width=", "&"), -1);
	                	int nSrcHeight = StringUtils.toint(StringUtils.getValueBetween(strImg, "height=", null), -1);
	                	
	                	// Request double the source resolution when a larger size is wanted.
	                	if (nSrcWidth > 0 && width > nSrcWidth) {
	                		nSrcWidth *= 2;
	                		nSrcHeight *= 2;
	                	}
	                	width = nSrcWidth;
	                	height = nSrcHeight;
                    }
    
                    // A non-positive width, such as -1 from a failed page parse, leaves the
                    // parameters empty, so the URL carries no size.
                    if (width > 0) {
                        strResult = String.format("&width=%1$d&height=%2$d", width, height);
                    }
    
                    hostInfo._miscString = strResult;
    	}}}
        return hostInfo._miscString;
    }
    
    @Override
    protected String getJpegUrl(int width, int height, boolean bForeground) {
    	String strResult = null;
        String strResolution = getResolutionParams(width, height, bForeground);
        if (strResolution != null) {
            // The server takes a zero-based number, so instance "1" (or a missing one) becomes
            // cameraNum=0.
            int nCamZeroIdExtraIdBased = StringUtils.toint(m_strCamInstance, 1) - 1;
            // Example: root + "/image?cameraNum=0" + "&width=640&height=480".
            String strUrl = m_strUrlRoot + String.format(URL_PATH_JPEG, nCamZeroIdExtraIdBased);
            strResult = strUrl + strResolution;
        }
        return strResult;
    }

    
    @Override
    protected String getMjpegUrl(int width, int height, boolean bForeground) {
    	String strResult = null;
        String strParams = getResolutionParams(width, height, bForeground);
        if (strParams != null) {
            int nCamZeroIdExtraIdBased = StringUtils.toint(m_strCamInstance, 1) - 1;
            // Same zero-based numbering as the JPEG URL, but on the "/video" path.
            String strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, nCamZeroIdExtraIdBased);
            strResult = strUrl + strParams;
        }
        return strResult;
    }
    
    
    @Override
    public AudioStub createAudio() {
        String strUrl = m_strUrlRoot + "/audio";
        // Audio is read through the AudioAxisSeries class from the fixed "/audio" path, with no
        // camera number.
        return new AudioAxisSeries(strUrl, null, getUsername(), getPassword());
    }
}
