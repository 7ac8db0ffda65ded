/*
 * Variant of the parent driver that fixes the PTZ type and turns H.264 on at construction. It
 * reads the camera instance as a number, with 2 as the fallback. Each time bit options are set,
 * the quality-over-speed option decides whether H.264 stays on.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;

public class CameraSonySncVm772r extends CameraSony
{
    public final static String CAMERA_SONY_SNC_VM772R = "Sony SNC-VM772R";
    static final int CAPABILITIES = 4369;
    
    public CameraSonySncVm772r(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
    {
        super(provider, strUrlRoot, strUsername, strPassword);
       
        
        // These are set after super returns, so they replace whatever the parent constructor left.
        _iPtzType = 1;
        _bSupportH264 = true;
    }

	@Override
	public void setCamInstance(String strCamInstance)
	{
		super.setCamInstance(strCamInstance);
		
		// Parsed after the parent stores the text; 2 is the fallback value handed to the parser.
		m_iCamInstance = StringUtils.toint(strCamInstance, 2);
	}

	  @Override
	    public void setBitOptions(long bitOptions)
	    {
	        super.setBitOptions(bitOptions);
	        
	        // PREFER_QUALITY_OVER_SPEED turns H.264 off; when the bit is clear, H.264 is used.
	        _bSupportH264 = !isOptionSet(PerCameraBitOptions.PREFER_QUALITY_OVER_SPEED);
	    }

    public static class CameraProvider extends CameraProviderInterface.ClassStub
    {
        public CameraProvider(String make_, String model_)
        {
            super(make_, model_, CAPABILITIES);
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
