/*
 * Drives a networked video recorder over its HTTP CGI interface: it fetches JPEG snapshots for one
 * channel, moves the camera to the home position or a preset, and sends pan and zoom commands.
 * Snapshot fetching tries a direct JPEG URL first and falls back to a second route that asks the
 * recorder for an image path. m_iUseMobileApi records which route last worked and is shared across
 * calls to getBitmap. The channel is kept as the zero-based m_iCamInstance, set by setCamInstance,
 * and the PTZ methods use it only for the CAMERA_USAG_DVR_E216480 and CAMERA_GANZ_DRNR models;
 * other models get the raw instance string.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraSamsungSmeDvr extends CameraInterface.Stub {
    /**
     * Registers this driver for a make and model with the shared CAPABILITIES value, and shows
     * users a note about account rights.
     */
    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String make, String model) {
            super(make, model, CAPABILITIES);
        }

        public String getComment() {
            return "Might need an admin account.";
        }
    }

    public static final String CAMERA_SAMSUNG_DVR              = "Samsung SME DVR";
    public static final String CAMERA_GANZ_DRNR                = "GANZ DR/NR Series";

    public static final String CAMERA_AVS_TITANAPOLLOATOM      = "Avs TitanApolloAtom DVR";
    public static final String CAMERA_DIGIMERGE_DHU616         = "Digimerge DHU616";
    public static final String CAMERA_HONEYWELL_HREP           = "Honeywell HREP";
    public static final String CAMERA_LOREX_L23WD              = "Lorex L23WD";
    public static final String CAMERA_KMW_SPES_NVR_IPXL        = "KMW SPES-NVR-IPXL";
    public static final String CAMERA_USAG_DVR_E216480         = "USAG US-DVR-E216480";
    public static final String CAMERA_VITEK_VT_EH8             = "Vitek VT-EH8";

    /**
     * Extra make/model pairs handled by this driver, each mapped to one of the model constants
     * above, so the model-specific branches below apply to them too.
     */
    static public CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
        return new CameraProviderInterface.CompatibleMakeModel[] {
                new CameraProviderInterface.CompatibleMakeModel("ABUS",            "ABUS TVVR25000", CAMERA_VITEK_VT_EH8),
                new CameraProviderInterface.CompatibleMakeModel("Concept Pro",     "Concept Pro VXH264", CAMERA_USAG_DVR_E216480),
                new CameraProviderInterface.CompatibleMakeModel("GPS Standard",    "GPS VGRD-1630TD", CAMERA_VITEK_VT_EH8),
                new CameraProviderInterface.CompatibleMakeModel("Videcon",         "Videcon VXH264D", CAMERA_USAG_DVR_E216480),
        };
    }

    static final int CAPABILITIES = 287;
    
    /**
     * %1$d is filled with the zero-based m_iCamInstance, not the user-entered instance string.
     */
    static final String URL_PATH_IMAGE = "/cgi-bin/webra_fcgi.fcgi?api=get_jpeg_raw&chno=%1$d";
    
    int m_iCamInstance;

    /**
     * Three states: -1 means no route is known yet, 0 means the direct JPEG URL worked, and 1
     * means the fallback route is in use.
     */
    int m_iUseMobileApi = -1;
    
    public CameraSamsungSmeDvr(CameraProviderInterface provider,
            String strUrl, String strUsername, String strPassword) {
        super(provider, strUrl, strUsername, strPassword);
    }

    public void setCamInstance(String strCamInstance) {
        super.setCamInstance(strCamInstance);

        // Stores the instance as a zero-based index, so an instance of "3" gives channel 2.
        m_iCamInstance = StringUtils.toint(strCamInstance, 1) - 1;
    }

    /**
     * Returns null when neither route yields an image; the fallback path may issue two HTTP
     * requests in one call.
     */
    public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground) {
        Bitmap bm = null;
        
        if (m_iUseMobileApi > 0) {
            // Fallback route: fetch the motion setup text for the channel and pull an image path
            // out of it.
            String cmd = m_strUrlRoot + "/cgi-bin/webra_fcgi.fcgi?action=get_setup&menu=camera.motion&chno=" + m_iCamInstance;
            
            String str = WebCamUtils.loadWebCamTextManual(cmd, getUsername(), getPassword(), 15000);
            if (str == null) {
                return null;
            }
            
            // The path runs from the first "/jpeg" up to the next '&', or to the end of the text;
            // for "x=/jpeg/ch1.jpg&y=2" the path is "/jpeg/ch1.jpg".
            int index = str.indexOf("/jpeg");
            if (index < 0) {
                return null;
            }
            
            int iEnd = str.indexOf("&", index);
            if (iEnd < 0) {
                iEnd = str.length();
            }
            
            String strPath = str.substring(index, iEnd).trim();
            
            String strUrl = m_strUrlRoot + strPath;
            
            int iScaleDown = getScaleState().getScaleDown(bForeground);
            bm = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
            
            if (bm == null) {
                // Reset to unknown so the next call retries the direct URL before falling back
                // again.
                m_iUseMobileApi = -1;
            }

        } else {
            String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, m_iCamInstance);
            
            int iScaleDown = getScaleState().getScaleDown(bForeground);
            bm = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
            
            if (bm == null ) {
                // Fall back only while the route is still unknown; once the direct URL has worked
                // (state 0), a later failure just returns null without trying the fallback.
                if (m_iUseMobileApi < 0) {
                    // Skip the retry when the thread is interrupted, so a cancelled load doesn't
                    // start another request.
                    if (Thread.currentThread().isInterrupted()) {
                        return bm;
                    }
                    
                    m_iUseMobileApi = 1;
                    
                    // Recurses once: with the state now 1, the call takes the fallback branch, and
                    // that branch never recurses.
                    return getBitmap(iWidth, iHeight, bForeground);
                }
            } else {
                m_iUseMobileApi = 0;
            }
        }
        
        return bm;
    }

    /**
     * Home is preset 0: the same cmd=17 request that gotoPreset sends, with param1 set to 0.
     */
    static final String URL_PATH_HOME = "/cgi-bin/webra_fcgi.fcgi?action=set_live&menu=live.ptz&channel=%1$s&cmd=17&param1=0&param2=null";
    
    @Override
    public boolean gotoHomePosition() {
        // For instance "2", most models send channel=2, while the two listed models send
        // channel=1.
        String channel = getCamInstance();
        
        String make_model = getProvider().getCameraMakeModel();
        if (CAMERA_USAG_DVR_E216480.equals(make_model)) {
            channel = Integer.toString(m_iCamInstance);
        } else if (CAMERA_GANZ_DRNR.equals(make_model)) {
            channel = Integer.toString(m_iCamInstance);
        }
        
        String strUrl = m_strUrlRoot + String.format(URL_PATH_HOME, channel);
        // Success means only that the recorder returned a text response; its contents are not
        // checked.
        String str = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        if (str == null) {
            return false;
        }
        
        return true;
    }

    static final String URL_PATH_PRESET = "/cgi-bin/webra_fcgi.fcgi?action=set_live&menu=live.ptz&channel=%1$s&cmd=17&param1=%2$d&param2=null";
    
    @Override
    public boolean gotoPreset(int iPreset) {
        String channel = getCamInstance();

        String make_model = getProvider().getCameraMakeModel();
        if (CAMERA_USAG_DVR_E216480.equals(make_model)) {
            channel = Integer.toString(m_iCamInstance);
        } else if (CAMERA_GANZ_DRNR.equals(make_model)) {
            channel = Integer.toString(m_iCamInstance);
        }
        
        // The preset number is passed through unchanged as param1.
        String strUrl = m_strUrlRoot + String.format(URL_PATH_PRESET, channel, iPreset);
        String str = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        if (str == null) {
            return false;
        }
        
        return true;
    }

    static final String URL_PATH_PAN_KEYDOWN = "/cgi-bin/webra_fcgi.fcgi?action=set_live&menu=live.ptz&channel=%1$s&cmd=%2$d&param1=%3$d&param2=null";

    @Override
    public boolean panKeyDown(PanDirection direction) {
        String strUrl = null;
        
        // Speed 2 is the default; CAMERA_USAG_DVR_E216480 uses 60 and its own command codes.
        int panSpeed = 2;
        String channel = getCamInstance();
        
        boolean bSpecialDefault = false;
        
        String make_model = getProvider().getCameraMakeModel();
        if (CAMERA_USAG_DVR_E216480.equals(make_model)) {
            bSpecialDefault = true;
            panSpeed = 60;
            channel = Integer.toString(m_iCamInstance);
        } else if (CAMERA_GANZ_DRNR.equals(make_model)) {
            channel = Integer.toString(m_iCamInstance);
        }
        
        // Command codes per direction, default/USAG: Left 0/24, Right 1/25, Up 2/26, Down 3/27;
        // any other direction leaves the URL null and returns false.
        switch (direction) {
        case Left:
            strUrl = m_strUrlRoot + String.format(URL_PATH_PAN_KEYDOWN,
                    channel,
                    bSpecialDefault ? 24 : 0,
                    panSpeed);
            break;
        case Right:
            strUrl = m_strUrlRoot + String.format(URL_PATH_PAN_KEYDOWN,
                    channel,
                    bSpecialDefault ? 25 : 1,
                    panSpeed);
            break;
        case Up:
            strUrl = m_strUrlRoot + String.format(URL_PATH_PAN_KEYDOWN,
                    channel,
                    bSpecialDefault ? 26 : 2,
                    panSpeed);
            break;
        case Down:
            strUrl = m_strUrlRoot + String.format(URL_PATH_PAN_KEYDOWN,
                    channel,
                    bSpecialDefault ? 27 : 3,
                    panSpeed);
            break;
        default:
            break;
        }
        
        if (strUrl != null) {
            String str = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
            if (str == null) {
                return false;
            }
            
            return true;
        } else {
            return false;
        }
    }

    static final String URL_PATH_PAN_KEYUP = "/cgi-bin/webra_fcgi.fcgi?action=set_live&menu=live.ptz&channel=%1$s&cmd=0&param1=%2$d&param2=null";

    @Override
    public boolean panKeyUp(PanDirection direction) {
        String channel = getCamInstance();

        boolean bSpecialDefault = false;
        
        String make_model = getProvider().getCameraMakeModel();
        if (CAMERA_USAG_DVR_E216480.equals(make_model)) {
            bSpecialDefault = true;
            channel = Integer.toString(m_iCamInstance);
        } else if (CAMERA_GANZ_DRNR.equals(make_model)) {
            channel = Integer.toString(m_iCamInstance);
        }
        
        // only the special default model needs an explicit stop command
        if (!bSpecialDefault) {
            return true;
        }
        
        // Sends cmd=0 with param1=1 on the zero-based channel, for any direction.
        String strUrl = m_strUrlRoot + String.format(URL_PATH_PAN_KEYUP, channel, 1);
        String str = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        if (str == null) {
            return false;
        }
        
        return true;
    }

    static final String URL_PATH_ZOOM_KEYDOWN = "/cgi-bin/webra_fcgi.fcgi?action=set_live&menu=live.ptz&channel=%1$s&cmd=%2$d&param1=%3$d&param2=null";

    @Override
    public boolean zoomKeyDown(ZOOM zoom) {
        int iArg = -1;
        // Passed as param1 in the same request form that the pan commands use.
        int zoomState = 1;

        String channel = getCamInstance();
        
        String make_model = getProvider().getCameraMakeModel();
        if (CAMERA_USAG_DVR_E216480.equals(make_model)) {
            channel = Integer.toString(m_iCamInstance);
        } else if (CAMERA_GANZ_DRNR.equals(make_model)) {
            channel = Integer.toString(m_iCamInstance);
        }

        // IN sends command 5 and OUT sends 4; any other value leaves iArg at -1 and returns false
        // without a request.
        switch (zoom) {
        case IN:
            iArg = 5;
            break;
        case OUT:
            iArg = 4;
            break;
        default:
            break;
        }
        
        if (iArg >= 0) {
            String strUrl = m_strUrlRoot + String.format(URL_PATH_ZOOM_KEYDOWN, channel, iArg, zoomState);
            String str = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
            if (str == null) {
                return false;
            }
            
            return true;
        } else {
            return false;
        }
    }
}
