/*
 * Drives a pan-tilt-zoom camera by sending HTTP GET requests to ptz.cgi and gpio.cgi under the
 * inherited _strRealUrlRoot, which setRealUrlRoot can replace. Most calls count any non-null text
 * reply as success, but the preset calls also check the reply body. gotoPreset first tries the
 * preset by number; once it has cached the preset names from a presetposall query in
 * _arrPresetNames, it moves by name. Extra buttons form two groups: labels in the image group map
 * to ptz.cgi requests here, and every other label goes to the parent's extraButtonKeyDown. The
 * nested provider registers CAPABILITIES and a setup note for users.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraBrickComIpCam extends CameraLevelOne0030 {

	public static final String CAMERA_BRICKCOM_IPCAM = "BrickCom IP Camera";
	public static final String CAMERA_LEVELONE_FCS6010 = "LevelOne FCS-6010";
	public static final String CAMERA_NEOVISTA_IPCAM = "NeoVista IP Camera";
	public static final String CAMERA_GIGAMEDIA_NCNDNMNT = "Gigamedia NC/ND/NM/NT Series";
    public static final String CAMERA_TOPICA_311HMP = "Topica TOP-311HMP";
    public static final String CAMERA_TOPICA_767HMP = "Topica TOP-767HMP";

    /**
     * Lists four Brickcom models, each mapped to the CAMERA_BRICKCOM_IPCAM driver name.
     */
    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
        return new CameraProviderInterface.CompatibleMakeModel[] {
                new CameraProviderInterface.CompatibleMakeModel("Brickcom", "Brickcom WFB-100Ap"       , CAMERA_BRICKCOM_IPCAM),
                new CameraProviderInterface.CompatibleMakeModel("Brickcom", "Brickcom PZ-040E-47c6"    , CAMERA_BRICKCOM_IPCAM),
                new CameraProviderInterface.CompatibleMakeModel("Brickcom", "Brickcom MD-100Ae"        , CAMERA_BRICKCOM_IPCAM),
                new CameraProviderInterface.CompatibleMakeModel("Brickcom", "Brickcom FB-130Ap"        , CAMERA_BRICKCOM_IPCAM),
        };
    }

	/**
	 * The capability value that CameraProvider passes to its base constructor.
	 */
	final static int CAPABILITIES = 54031;
	
	/**
	 * Top-level extra buttons; getExtraButtonList returns the sub-list that each one opens.
	 */
	final static ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[] {
        ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS, 
        ExtraButtons.EXTRA_LABEL.IMAGE_OPTIONS
    };

	/**
	 * Image sub-list; each label here has its own ptz.cgi request in extraButtonKeyDown.
	 */
	final static ExtraButtons.EXTRA_LABEL[] g_extraLabelsImage = new ExtraButtons.EXTRA_LABEL[] {
        ExtraButtons.EXTRA_LABEL.BRIGHTNESS_DECR, 
        ExtraButtons.EXTRA_LABEL.BRIGHTNESS_INCR,
        ExtraButtons.EXTRA_LABEL.FOCUS_DECR, 
        ExtraButtons.EXTRA_LABEL.AUTO_FOCUS,
        ExtraButtons.EXTRA_LABEL.FOCUS_INCR, 
        ExtraButtons.EXTRA_LABEL.IRIS_DECR,
        ExtraButtons.EXTRA_LABEL.AUTO_IRIS, 
        ExtraButtons.EXTRA_LABEL.IRIS_INCR,
    };

    // preset names queried from the camera, url-encoded
	String[] _arrPresetNames = null;

	public CameraBrickComIpCam(CameraProviderInterface provider, String url,
			String username, String password) {
		super(provider, url, username, password);
	}
	
	/**
	 * Every request in this class is built from this root, so setting it redirects all later PTZ,
	 * preset, relay and extra-button calls.
	 */
	public void setRealUrlRoot(String strRealUrlRoot) {
	    _strRealUrlRoot = strRealUrlRoot;
	}
	
	@Override
    public boolean gotoHomePosition() {
	    // Home is tried first as server preset number 0. Only a reply containing "failure"
	    // triggers the move=home fallback. The result then reflects whether the last request sent
	    // returned any text.
	    String strResponse = WebCamUtils.loadWebCamTextManual(_strRealUrlRoot + "/cgi-bin/ptz.cgi?gotoserverpresetno=0", getUsername(), getPassword(), 15000);
	    if (strResponse != null && strResponse.contains("failure")) {
	        strResponse = WebCamUtils.loadWebCamTextManual(_strRealUrlRoot + "/cgi-bin/ptz.cgi?move=home", getUsername(), getPassword(), 15000);
	    }
	    return strResponse != null;
	}

	@Override
	public boolean gotoPreset(int i) {
	    // Until names are cached, the numeric preset is tried, and only a reply containing
	    // "successfully" returns here. Any other reply falls through to the name lookup. After
	    // caching, this numeric attempt is skipped for good.
	    if (_arrPresetNames == null) {
	        String strResponse = WebCamUtils.loadWebCamTextManual(_strRealUrlRoot + "/cgi-bin/ptz.cgi?gotoserverpresetno=" + i, getUsername(), getPassword(), 15000);
	        if (strResponse != null && strResponse.contains("successfully")) {
	            return true;
	        }
	    }
	    
	    if (_arrPresetNames == null) {
	        // If the reply lacks "presetposno", the array stays null, so the next call repeats
	        // both the numeric attempt and this query.
	        String strResponse = WebCamUtils.loadWebCamTextManual(_strRealUrlRoot + "/cgi-bin/ptz.cgi?query=presetposall", getUsername(), getPassword(), 15000);
	        if (StringUtils.contains(strResponse, "presetposno")) {
	            // Holds a fixed 20 slots; slot ii gets the URL-encoded text between
	            // "presetposno<ii>=" and the next newline, so slot 2 comes from presetposno2.
	            _arrPresetNames = new String [20];
	            for (int ii = 0; ii < _arrPresetNames.length; ++ii) {
	                String presetName = EncodingUtils.urlEncode(StringUtils.getValueBetween(strResponse, "presetposno" + ii + "=", "\n"));
	                _arrPresetNames[ii] = presetName;
	            }
	        }
	    }
	    
	    // Preset numbers are 1-based against 0-based slots: i=3 reads slot 2 (presetposno2). Once
	    // names are cached, i must be 1..20 to stay inside the array. A null slot returns false.
	    if (_arrPresetNames != null && _arrPresetNames[i-1] != null) {
	        String strPresetName = _arrPresetNames[i-1];
            String strResponse = WebCamUtils.loadWebCamTextManual(_strRealUrlRoot + "/cgi-bin/ptz.cgi?gotoserverpresetname=" + strPresetName, getUsername(), getPassword(), 15000);
            return strResponse != null;
	    }
		
		return false;
	}
	
	@Override
    public boolean setPreset(int i) {
		
        String strResponse = WebCamUtils.loadWebCamTextManual(_strRealUrlRoot + "/cgi-bin/ptz.cgi?setserverpresetno=" + i, getUsername(), getPassword(), 15000);
        // assume success if returned any text response
        return strResponse != null;
	}

	@Override
	public boolean panKeyDown(PanDirection eDirection) {
		// Each direction sends a single move request. A direction outside the four cases leaves
		// strUrl null and returns false without any request.
		String strUrl = null;
		switch (eDirection) {
		case Left:
			strUrl = _strRealUrlRoot + "/cgi-bin/ptz.cgi?move=left";
			break;
		case Right:
            strUrl = _strRealUrlRoot + "/cgi-bin/ptz.cgi?move=right";
			break;
		case Up:
            strUrl = _strRealUrlRoot + "/cgi-bin/ptz.cgi?move=up";
			break;
		case Down:
            strUrl = _strRealUrlRoot + "/cgi-bin/ptz.cgi?move=down";
			break;
		}
		if (strUrl != null) {
			if (WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000) == null) {
				return false;
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM eZoom) {
		String strUrl = null;
		switch (eZoom) {
		case IN:
            // Zoom is relative: each key-down steps the zoom by +500 or -500.
            strUrl = _strRealUrlRoot + "/cgi-bin/ptz.cgi?rzoom=500";
			break;
		case OUT:
            strUrl = _strRealUrlRoot + "/cgi-bin/ptz.cgi?rzoom=-500";
			break;
		}
		if (strUrl != null) {
			if (WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000) == null) {
				return false;
			}
			return true;
		}
		return false;
	}
	
	@Override
	public boolean setRelay(int nRelay, boolean onOff) {
        // nRelay is not used; the same triggerDO output is set high for on and low for off.
        String stringUrl = _strRealUrlRoot + "/cgi-bin/gpio.cgi?action=triggerDO&status=" + (onOff ? "high" : "low");
        return WebCamUtils.loadWebCamTextManual(stringUrl, getUsername(), getPassword(), 15000) != null;
	}
	
    @Override
    public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int nIndex)
    {
        // Maps a button position to its label in g_extraLabels.
        return ExtraButtons.getExtraButtonLabel(g_extraLabels, nIndex);
    }
    
    @Override
    public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel)
    {
        // LIGHT_OPTIONS returns the shared light list from ExtraButtons, IMAGE_OPTIONS returns
        // this class's image list, and any other label returns null.
        if (ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel)) {
            return ExtraButtons.g_extraLabelsLight;
        } else if (ExtraButtons.EXTRA_LABEL.IMAGE_OPTIONS.getLabel().equals(strLabel)) {
            return g_extraLabelsImage;
        }
        return null;
    }
    
    @Override
    public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL eExtraLabel)
    {
        String strUrl = null;
        // Relative steps are brightness ±1000, focus ±2500 and iris ±250. The auto buttons switch
        // autofocus or autoiris on.
        switch (eExtraLabel)
        {
        // image
        case BRIGHTNESS_DECR: strUrl = _strRealUrlRoot + "/cgi-bin/ptz.cgi?rbrightness=-1000"; break;
        case BRIGHTNESS_INCR: strUrl = _strRealUrlRoot + "/cgi-bin/ptz.cgi?rbrightness=+1000"; break;

        case FOCUS_DECR: strUrl       = _strRealUrlRoot + "/cgi-bin/ptz.cgi?rfocus=-2500"; break;
        case AUTO_FOCUS: strUrl       = _strRealUrlRoot + "/cgi-bin/ptz.cgi?autofocus=on"; break;
        case FOCUS_INCR: strUrl       = _strRealUrlRoot + "/cgi-bin/ptz.cgi?rfocus=+2500"; break;

        case IRIS_DECR: strUrl        = _strRealUrlRoot + "/cgi-bin/ptz.cgi?riris=-250"; break;        
        case AUTO_IRIS: strUrl        = _strRealUrlRoot + "/cgi-bin/ptz.cgi?autoiris=on"; break;        
        case IRIS_INCR: strUrl        = _strRealUrlRoot + "/cgi-bin/ptz.cgi?riris=+250"; break;        
        
        default:
            // Labels outside the image set, such as those in the light list, are handled by the
            // parent class.
            return super.extraButtonKeyDown(eExtraLabel);
        }
        
        if (strUrl != null) {
            return WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000) != null;
        }
        return false;
    }
    
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel, CAPABILITIES);
		}
		
		@Override
	    public String getComment() {
	        // Text shown to users as a setup hint for this camera type.
	        return "Must enable MJPEG and HTTP Transport for Stream 2 in camera settings. Uses RTSP for audio.";
	    }
	}
}
