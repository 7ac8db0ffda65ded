/*
 * Builds RTSP URLs for one camera family and lets the base class fetch frames from them. It tries
 * two ways to reach the stream: the channel path on the default port, and the same path on the
 * RTSP port that the device reports through a session query. getBitmap sets _iTryingPortType
 * before each base-class call, and the base class calls back into getRtspUrl to choose the URL.
 * The first type that gives a frame is remembered in _iWorkingPortType and reused.
 * getCompatibleMakeModels lists other makes that are served by this driver.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraAmovisionH682 extends CameraStubRtsp
{
	public static final String CAMERA_AMOVISION_H682 = "AM/CM/QJ-H682 H.264 Camera";
	final static String TAG = "CameraAmovisionH682";

    final static String URL_PATH_RTSP = "/ch1-s%1$s";
    
    final static int CAPABILITIES = 4113;

	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		final CameraProviderInterface.CompatibleMakeModel g_compatibleMakeModels[] =
		{
			new CameraProviderInterface.CompatibleMakeModel("CCTV DISCOVER", "CCTV DISCOVER MP-13104", CAMERA_AMOVISION_H682),
			new CameraProviderInterface.CompatibleMakeModel("Ginsin", "Ginsin GS-HG70", CAMERA_AMOVISION_H682),
		};
		return g_compatibleMakeModels;
	}

    /**
     * Port types: -1 means unknown, 0 means the default-port URL, and 1 means the port reported by
     * the device. _iTryingPortType is the type in use for the current attempt, and
     * _iWorkingPortType is the last type that produced a frame.
     */
    int _iTryingPortType = -1;
    int _iWorkingPortType = -1;
    
    /**
     * Cached reported port. It stays -1 when the lookup fails, so the session query is repeated on
     * the next type-1 attempt.
     */
    int _iRtspPort = -1;

    public CameraAmovisionH682(CameraProviderInterface cpi, String strUrl, String strUsername, String strPassword)
	{
        super(cpi, strUrl, strUsername, strPassword);
	}

    @Override
    protected String getRtspUrl(int desiredWidth, int desiredHeight, boolean bForeground)
    {
    	// Covers both -1 and 0, so a camera with no working type yet starts on the default port.
    	if ( _iTryingPortType <= 0 )
    	{
    		_iTryingPortType = 0;
    		String rtspUrl = convertHttpUrlToRtsp(m_strUrlRoot + String.format(URL_PATH_RTSP, getCamInstance()), getUsername(), getPassword(), false, true);
    		return rtspUrl;
    	}
    	else
    	{
        	if ( _iRtspPort < 0 )
        	{
    			String deviceGetSessionInfo = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/cgi-bin/param.cgi?action=getsession", getUsername(), getPassword(), 15000);
    			String port = StringUtils.getValueBetween(deviceGetSessionInfo, "RtspPort=", "\r");
    			_iRtspPort = StringUtils.toint(port, -1);
    			
				// An "RTSP" port override that parses as a number replaces the port reported by
				// the device; otherwise the reported value is kept.
				String strPortOverride = getPortOverrides().get("RTSP");
				_iRtspPort = StringUtils.toint(strPortOverride, _iRtspPort);
        	}
    		if ( _iRtspPort > 0 )
    		{
        		String rtspUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(m_strUrlRoot + String.format(URL_PATH_RTSP, getCamInstance()), _iRtspPort);
        		rtspUrl = convertHttpUrlToRtsp(rtspUrl, getUsername(), getPassword(), true, false);
        		return rtspUrl;
    		}

    		return null;
    	}
    }

    @Override
	public Bitmap getBitmap(int desiredWidth, int desiredHeight, boolean bForeground)
    {
    	// Example: on the first call, -1 is tried, which uses the default-port URL. If that fails,
    	// type 1 is tried with the reported port, and if that succeeds, 1 is stored, so later
    	// calls use it directly.
    	_iTryingPortType = _iWorkingPortType;
    	
    	Bitmap bitmap = super.getBitmap(desiredWidth, desiredHeight, bForeground);
    	if ( bitmap != null )
    	{
    		_iWorkingPortType = _iTryingPortType;
    		return bitmap;
    	}
    	
    	// The fallback runs only while no type has worked yet. Once a type has worked, a failure
    	// returns null without trying the other type.
    	if ( _iWorkingPortType < 0 )
    	{
    		// Fall back to the RTSP port reported by the device.
    		_iTryingPortType = 1;
    		
        	bitmap = super.getBitmap(desiredWidth, desiredHeight, bForeground);
	    	if ( bitmap != null )
	    	{
	    		_iWorkingPortType = _iTryingPortType;
	    	}
    	}
    	
    	return bitmap;
    }

	static public class CameraProvider extends CameraProviderInterface.ClassStub
    {
        public CameraProvider(String strMake, String strMakeModel)
        {
            super(strMake, strMakeModel, CAPABILITIES);
        }

        /**
         * Exactly one override, named "RTSP", which is the key getRtspUrl reads from
         * getPortOverrides.
         */
        public int getPortOverrideCount()
        {
            return 1;
        }

        @Override
        public String getPortOverrideName(int iIndex)
        {
            return "RTSP";
        }

        @Override
        public String getComment()
        {
            return "Enter stream number in Ch.# field.";
        }

        @Override
        public boolean isDvr()
        {
            return false;
        }
    }
}
