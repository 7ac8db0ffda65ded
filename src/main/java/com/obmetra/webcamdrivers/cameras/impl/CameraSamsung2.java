/*
 * Drives a Samsung network camera over its HTTP CGI interface and builds on the MJPEG camera stub.
 * The still-image and MJPEG stream URLs are fixed paths appended to m_strUrlRoot. Home, preset,
 * pan, tilt and zoom commands each fetch a ptz.cgi URL using the stored credentials. A command
 * succeeds only when the response body is exactly "OK". Zoom presses are wrapped in downCmdStart
 * and downCmdEnd, and a zoom release calls upCmdStart(200) before sending the stop command.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraSamsung2 extends CameraStubMjpeg
{
	public static final String CAMERA_SAMSUNG2 	= "Samsung Camera (2)";
	public static final String CAMERA_SNx 		= "Samsung SN?-???? Camera";
    
    /**
     * Capability flags passed unchanged to the provider stub by each CameraProvider.
     */
    static final int CAPABILITIES = 271;
    
    static final String URL_PATH_MJPEG = "/cgi-bin/video.cgi?msubmenu=mjpg";
    static final String URL_PATH_IMAGE = "/cgi-bin/video.cgi?msubmenu=jpg";
    
    public CameraSamsung2(CameraProviderInterface camManager, String urlRoot, String username, String password)
    {
        super(camManager, urlRoot, username, password);
    }
    
    /**
     * Both models map to the CAMERA_SAMSUNG2 name, so either brand/model pair selects this driver.
     */
    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
    {
    	CameraProviderInterface.CompatibleMakeModel[] list = new CameraProviderInterface.CompatibleMakeModel[] {
    			new CameraProviderInterface.CompatibleMakeModel("Samsung", "Samsung SxP-3120", CAMERA_SAMSUNG2),
    			new CameraProviderInterface.CompatibleMakeModel("Samsung", "Samsung SNV-5010", CAMERA_SAMSUNG2),
    	};
    	return list;
    }
    
    public static class CameraProvider extends CameraProviderInterface.ClassStub
    {
		public CameraProvider(String brand, String model) 
		{
			super(brand, model, CAPABILITIES);
		}

		@Override
		public String getComment()
		{
			return "Must use admin user account.";
		}
    }
    
    
	@Override
	public String getJpegUrl(int width, int height, boolean bForeground)
	{
		// The width, height and bForeground arguments are ignored; the camera always gets the same fixed
		// URL.
		String url = m_strUrlRoot + URL_PATH_IMAGE;
        return url;
	}

	@Override
	public String getMjpegUrl(int width, int height, boolean bForeground) 
	{
		// As with the JPEG URL, the size and foreground arguments do not change the stream path.
		String url = m_strUrlRoot + URL_PATH_MJPEG;
        return url;
	}


	@Override
	public boolean gotoHomePosition() 
	{
        // Preset 0 serves as the home position, so this sends the same request as gotoPreset(0).
        String urlStr = m_strUrlRoot + "/cgi-bin/ptz.cgi?movepresetno=0";
        String body = WebCamUtils.loadWebCamTextManual(urlStr, getUsername(), getPassword(), 15000); 
        return "OK".equals(body);
	}


	@Override
	public boolean gotoPreset(int presetNum) 
	{
        // presetNum is appended as given, so any int, including a negative one, goes to the
        // camera.
        String urlStr = m_strUrlRoot + "/cgi-bin/ptz.cgi?movepresetno=" + presetNum;
        String body = WebCamUtils.loadWebCamTextManual(urlStr, getUsername(), getPassword(), 15000); 
        return "OK".equals(body);
	}
	
    
	@Override
	public boolean panKeyDown(PanDirection direction) 
	{
		String url = null;
		
        // Pan and tilt use signed unit steps with duration=1. A direction with no case leaves url
        // null, so the method returns false without sending a request.
        switch (direction)
        {
        	case Left:
        		url = m_strUrlRoot + "/cgi-bin/ptz.cgi?pan=-1&duration=1";
        		break;
        	case Right:
        		url = m_strUrlRoot + "/cgi-bin/ptz.cgi?pan=1&duration=1";
        		break;
        	case Up:
        		url = m_strUrlRoot + "/cgi-bin/ptz.cgi?tilt=1&duration=1";
        		break;
        	case Down:
        		url = m_strUrlRoot + "/cgi-bin/ptz.cgi?tilt=-1&duration=1";
        		break;
        }
        
        boolean ret = (url != null) ? "OK".equals(WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000)) : false;
        return ret;
	}
	
	
	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM direction) 
	{
		String url = null;
		
        switch (direction)
        {
        	case IN:
        		url = m_strUrlRoot + "/cgi-bin/ptz.cgi?zoom=in";
        		break;
        	case OUT:
        		url = m_strUrlRoot + "/cgi-bin/ptz.cgi?zoom=out";
        		break;
        }

        boolean ret = false;
        if (url != null)
        {
        	// downCmdEnd receives whether the camera answered "OK" once the request completes.
        	downCmdStart();
        	ret = "OK".equals(WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000));
        	downCmdEnd(ret);
        }
        return ret;
	}
	
	
	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM direction) 
	{
    	// The direction argument is not used here, because one zoom=stop URL halts zooming in
    	// either direction.
    	upCmdStart(200);

		String url = m_strUrlRoot + "/cgi-bin/ptz.cgi?zoom=stop";
    	boolean ret = "OK".equals(WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000));
    	return ret;
	}
}
