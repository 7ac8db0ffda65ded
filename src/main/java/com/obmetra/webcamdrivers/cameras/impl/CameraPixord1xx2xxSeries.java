/*
 * Drives Pixord 100 and 200 series cameras through plain HTTP GET requests built on m_strUrlRoot.
 * Stills come from one fixed full-image path, and each PTZ action is a single request for camera
 * id 1 whose success is judged only by whether any response text came back.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;
import com.obmetra.webcamdrivers.cameras.ScaleState;

public class CameraPixord1xx2xxSeries extends CameraInterface.Stub {
    // SupportedModelBegin
    public static final String CAMERA_1XX = "Pixord 100 Series";
    public static final String CAMERA_2XX = "Pixord 200 Series";
    // SupportedModelEnd

    static final int CAPABILITIES = 271;
    static final String URL_PATH_IMAGE = "/images1full";
    
    public CameraPixord1xx2xxSeries(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword) {
        super(cameraProvider, strUrlRoot, strUsername, strPassword);
    }

    @Override
    public boolean gotoHomePosition() {
        // Preset 0 serves as the home position; the reply text itself is not inspected, only
        // whether it is null.
        String result = WebCamUtils.loadWebCamTextManual(m_strUrlRoot+"/ptzpreset?camid=1&gotopreset=0", getUsername(), getPassword(), 15000);
        return result != null;
    }

    @Override
    public boolean gotoPreset(int position) {
        String result = WebCamUtils.loadWebCamTextManual(m_strUrlRoot+"/ptzpreset?camid=1&gotopreset="+position, getUsername(), getPassword(), 15000);
        return result != null;
    }

    @Override
    public boolean zoomKeyDown(ZOOM zoom) {
        boolean ret = false;
        String url = null;
        switch(zoom) {
            // Zoom sends a relative step of fixed size 7, negative for out; a ZOOM value without a
            // case leaves url null and returns false without any request.
            case OUT: url = m_strUrlRoot+"/control?camid=1&rzoom=-7"; break;
            case IN: url = m_strUrlRoot+"/control?camid=1&rzoom=7"; break;
        }
        if(url != null) {
            ret = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000) != null;
        }
        return ret;
    }

    @Override
    public boolean panKeyDown(PanDirection direction) {
        boolean ret = false;
        String url = null;
        switch(direction) {
            // Tilt uses rtilt and pan uses rpan, with +7 for up and right and -7 for down and
            // left.
            case Up: url = m_strUrlRoot+"/control?camid=1&rtilt=7"; break;
            case Down: url = m_strUrlRoot+"/control?camid=1&rtilt=-7"; break;
            case Left: url = m_strUrlRoot+"/control?camid=1&rpan=-7"; break;
            case Right: url = m_strUrlRoot+"/control?camid=1&rpan=7"; break;
        }
        if(url != null) {
            ret = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000) != null;
        }
        return ret;
    }

    @Override
    public Bitmap getBitmap(int desiredWidth, int desiredHeight, boolean bForeground) {
        String path = m_strUrlRoot+URL_PATH_IMAGE;
        ScaleState scalestate = getScaleState();
        // getScaleState picks a reduction factor by whether the view is in the foreground; the
        // loader receives it together with the credentials.
        int scaleDown = scalestate.getScaleDown(bForeground);
        return WebCamUtils.loadWebCamBitmapManual(path, getUsername(), getPassword(), scaleDown);
    }

    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String make, String model) { super(make, model, CAPABILITIES); }
    }
}
