/*
 * Adds brightness, saturation and contrast steps and three lighting-mode buttons on top of
 * CameraHamaEdimaxLogilink. The three picture values are read from the camera's settings page into
 * fields, and reading stops once brightness is known. Each button press then changes the cached
 * value and sends it back through a form URL. The lighting modes send fixed settings and come from
 * a sub-list opened by the MORE_OPTIONS entry at the end of the main button row.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.ExtraButtons.EXTRA_LABEL;

public class CameraEdimax1510 extends CameraHamaEdimaxLogilink
{
    final static int CAPABILITIES = 20481;
    public final static String CAMERA_EDIMAX_IC1510 = "Edimax IC-1510";
    
    public CameraEdimax1510(CameraProviderInterface cpi, String ipAddress, String username, String password) {
        super(cpi, ipAddress, username, password);
    }
    
    /**
     * Main button row; its last label opens g_extraLabelsMore through getExtraButtonList.
     */
    static final EXTRA_LABEL g_extraLabels[] = new EXTRA_LABEL[]{
        EXTRA_LABEL.BRIGHTNESS_DECR, EXTRA_LABEL.BRIGHTNESS_INCR, 
        EXTRA_LABEL.SATURATION_DECR, EXTRA_LABEL.SATURATION_INCR, 
        EXTRA_LABEL.CONTRAST_DECR, EXTRA_LABEL.CONTRAST_INCR, 
        EXTRA_LABEL.MORE_OPTIONS
    };
    static final EXTRA_LABEL g_extraLabelsMore[] = new EXTRA_LABEL[] { 
         EXTRA_LABEL.INDOOR_60HZ_MODE, EXTRA_LABEL.INDOOR_50HZ_MODE, EXTRA_LABEL.OUTDOOR_MODE };

    @Override
    public EXTRA_LABEL getExtraButtonLabel(int iIndex) {
        return ExtraButtons.getExtraButtonLabel(g_extraLabels,  iIndex);
    }
    
    /**
     * Returns the sub-list only for the MORE_OPTIONS label text and null for any other label.
     */
    @Override
    public EXTRA_LABEL[] getExtraButtonList(String extraButtonLabel) {    
        EXTRA_LABEL[] a = null; 
        if (EXTRA_LABEL.MORE_OPTIONS.getLabel().equals(extraButtonLabel)) {
            a = g_extraLabelsMore;
        }
        return a;
    }
    
    /**
     * -1 means not yet read. Once brightness holds 0 or more, getCurrentValues stops fetching, so
     * changes made on the camera by other means are not picked up.
     */
    int _iBrightness = -1;
    int _iSaturation = -1;
    int _iContrast = -1;
    
    /**
     * Takes the text between the quoted name followed by value=" and the next quote, then parses
     * it as an integer. A missing field or non-numeric text gives -1.
     */
    int getValue(String sSrc, String v) {
        int bRet = -1;
        //\"b_value\" value=\"50\"
        //\"s_value\" value=\"50\"
        //\"c_value\" value=\"34\"
        String str = "\"" + v + "\" value=\"";
        v = StringUtils.getValueBetween(sSrc, str, "\"");
        if (v != null) {
            bRet = StringUtils.toint(v, -1);
        }        
        return bRet;
    }
    
    /**
     * Success depends on brightness alone, so contrast or saturation can stay at -1 after a
     * successful read. A later +5 step from -1 then sends 4.
     */
    boolean getCurrentValues() {
        boolean bRet = _iBrightness >= 0;
        if (!bRet) {
            String urlManual = m_strUrlRoot + "/camera_left.asp";
            // A null page leaves all three fields at -1, so the next press fetches the page again.
            String s = WebCamUtils.loadWebCamTextManual(urlManual, getUsername(), getPassword(), 15000);
            if (s != null) {
                _iBrightness = getValue(s, "b_value");
                _iContrast = getValue(s, "c_value");
                _iSaturation = getValue(s, "s_value");
                //hue: "h_value"
                bRet = _iBrightness >= 0;   
            }
        }
        return bRet;
    }
    
    @Override
    public boolean extraButtonKeyDown(EXTRA_LABEL label) {
        boolean bRet = false;
        
        String setUrl = null;
        switch (label) {
            case BRIGHTNESS_DECR:
            case BRIGHTNESS_INCR:
                bRet = getCurrentValues();
                if (bRet) {
					_iBrightness += label == EXTRA_LABEL.BRIGHTNESS_INCR ? 5 : -5;
                    // Each press moves the cached value by 5 and clamps it to 0..100, so 98 steps
                    // up to 100 and 3 steps down to 0. The field keeps the new value whatever the
                    // request returns.
                    _iBrightness = Math.min(Math.max(_iBrightness, 0), 100);
                    setUrl = m_strUrlRoot + "/form/camera?b_value=" + _iBrightness;
                }
                break;
			case SATURATION_DECR:
            case SATURATION_INCR:
        		bRet = getCurrentValues();
                if (bRet) {
					_iSaturation += label == EXTRA_LABEL.SATURATION_INCR ? 5 : -5;
                    _iSaturation = Math.min(Math.max(_iSaturation, 0), 100);
                    setUrl = m_strUrlRoot + "/form/camera?s_value=" + _iSaturation;
                }
                break;
			case CONTRAST_DECR:
            case CONTRAST_INCR:
        		bRet = getCurrentValues();
                if (bRet) {
					_iContrast += label == EXTRA_LABEL.CONTRAST_INCR ? 5 : -5;
                    _iContrast = Math.min(Math.max(_iContrast, 0), 100);
                    setUrl = m_strUrlRoot + "/form/camera?c_value=" + _iContrast;
                }
                break;
            // Mode buttons need no current values; they send frequency 60, 50 or 0, each with
            // autoexposure ON.
            case INDOOR_60HZ_MODE:
				setUrl = m_strUrlRoot + "/form/camera?frequency=60&autoexposure=ON";
                break;
            case INDOOR_50HZ_MODE:
				setUrl = m_strUrlRoot + "/form/camera?frequency=50&autoexposure=ON";
                break;
            case OUTDOOR_MODE:
				setUrl = m_strUrlRoot + "/form/camera?frequency=0&autoexposure=ON";
                break;
        }
        // The result is true only when the settings request returns text. Labels not handled here,
        // and steps whose current values could not be read, return false without sending a
        // request.
        if (setUrl != null) {
            String s = WebCamUtils.loadWebCamTextManual(setUrl, getUsername(), getPassword(), 15000);
            bRet = s != null;
        }

		return bRet;
	}

    public static class CameraProvider extends CameraProviderInterface.ClassStub
    {
        public CameraProvider(String make, String model) {
            super(make, model, CAPABILITIES);
        }
    }

}
