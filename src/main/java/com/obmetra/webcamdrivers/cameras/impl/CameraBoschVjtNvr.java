/*
 * Handles an NVR whose channels each answer on their own HTTP port. The first getBitmap call reads
 * config.js from the base root and takes the httpport of the channel matching the camera instance.
 * It stores the resulting root in _strRealUrlRoot before delegating to the parent's snapshot
 * logic.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraBoschVjtNvr extends CameraBoschIpCamera
{	
	public static final String CAMERA_BOSCH_VJT_XTCXF_NVR="Bosch VJT-XTCXF NVR";
	public CameraBoschVjtNvr(CameraProviderInterface camProvider, String strUrlRoot, String strUsername, String strPassword) {
		super(camProvider, strUrlRoot, strUsername, strPassword);
		
		// Nulling the inherited root makes getBitmap run port discovery. Until discovery succeeds
		// the root stays null, and each call retries.
		_strRealUrlRoot=null;
	}
	 
	@Override
	public Bitmap getBitmap(int targetWidth, int targetHeight, boolean bForeground)
	{
		if(_strRealUrlRoot==null)
		{
			String strResponse=WebCamUtils.loadWebCamTextManual(m_strUrlRoot+"/config.js", getUsername(), getPassword(), 15000);
			if(strResponse!=null)
			{
				String strTransDevs=StringUtils.getValueBetween(strResponse,"TransDevs=[","]");
				if(strTransDevs!=null)
				{
					// Instances are 1-based: instance 2 selects the second httpport entry (index
					// 1), and 1 is the fallback value.
					int iTargetInstance=StringUtils.toint(m_strCamInstance,1)-1;
					int iCurInstance=0;
					Ptr<Integer> iFindPos=new Ptr<Integer>(0);
					while(true)
					{
						String strHttpPort=StringUtils.getValueBetween(strTransDevs,"httpport\":\"", "\"",iFindPos);
						int iPort=StringUtils.toint(strHttpPort, -1);
						int imageOverridePort=StringUtils.toint(getPortOverrides().get("IMAGE"), -1);
						// A positive IMAGE override replaces every port found, so only list
						// position matters. The loop ends at the first entry without a readable
						// port.
						if(imageOverridePort > 0 && iPort >= 0) iPort=imageOverridePort;
						if(iPort<0)
							break;
						if(iTargetInstance==iCurInstance)
							_strRealUrlRoot=WebCamUtils.changeToOptionalHttpAndPort(m_strUrlRoot,iPort);
						iCurInstance++;
					}
					
				}
			}
		}
		return super.getBitmap(targetWidth, targetHeight, bForeground);
	}

    public static class CameraProvider extends CameraBoschIpCamera.CameraProvider
    {
    	public CameraProvider(String strCameraMake, String strCameraModel)
    	{	
    		super(strCameraMake, strCameraModel, 4893);
    	}
        @Override
        public int getPortOverrideCount() {
          return 2;
        }
        @Override
        public String getPortOverrideName(int i) {
          // Indexes other than 0 and 1 return null.
          switch(i){
            case 0: return "RTSP";
            case 1: return "IMAGE";
          }
          return null;
        }

  	}
}
