/*
 * Builds the RTSP URL for this model and for other makes and models that are mapped to it. The
 * stream path is "/1" followed by the stream number. When the Ch.# field is empty, the stream
 * number is chosen from the width the caller asks for. The camera's credentials are added to the
 * URL when it is converted to RTSP.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraSnooperscope extends CameraStubRtsp 
{
	public static final String CAMERA_SNOOPERSCOPE_V1 = "Snooperscope v1";
	public static final String CAMERA_TENVIS_TH8810_RTSP = "Tenvis TH8810 (RTSP)";
	
	final static int CAPABILITIES = 4113;

	final static String URL_PATH_RTSP = "/1%1$d";
	
    /**
     * Each entry maps another make and model onto one of this class's model names, so those
     * cameras are handled by this driver.
     */
    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
    {
    	CameraProviderInterface.CompatibleMakeModel[] cmms = {
    		new CameraProviderInterface.CompatibleMakeModel("4SDOT", "4SDOT 4S-b05w-720P", CAMERA_SNOOPERSCOPE_V1),
    		new CameraProviderInterface.CompatibleMakeModel("Tenvis", "Tenvis TH661 (RTSP)", CAMERA_TENVIS_TH8810_RTSP)
    	};
    	return(cmms);
    }
    
public static class CameraProvider extends CameraStubRtsp.CameraProvider {
	
	public CameraProvider(String strMake, String strModel) 
	{
		super(strMake, strModel, CAPABILITIES);
	}
	
	public boolean isDvr() { return(false); }
		
	@Override
	public String getComment() { return("Enter stream number in Ch.# field."); }
}	
	
	public CameraSnooperscope(CameraProviderInterface spi, String strUrlRoot, String strUsername, String strPassword) {
		super(spi, strUrlRoot, strUsername, strPassword);
	}

	@Override
	protected String getRtspUrl(int iDesiredWidth, int iDesiredHeight, boolean bForeground) 
	{
		// A Ch.# value, if given, is used as it stands. Without one, a width over 640 uses stream
		// 1 ("/11") and a width of 640 or less uses stream 2 ("/12"). Ch.# "3" gives "/13".
		int iChannelDigit = StringUtils.toint(m_strCamInstance, iDesiredWidth>640 ? 1 : 2);
		String strRtspUrl = m_strUrlRoot + String.format(URL_PATH_RTSP, iChannelDigit); 
		strRtspUrl = convertHttpUrlToRtsp(strRtspUrl, getUsername(), getPassword(), true, false); 
		return(strRtspUrl);
	}
}
