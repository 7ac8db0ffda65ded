/*
 * Gets stills from a Pixord P-1401 video server either from its RTSP stream through the
 * CameraStubRtsp superclass or from a lazily built CameraPixordServerSeries driver, and remembers
 * whichever first produced a frame. The RTSP URL needs the server's RTSP port, which is scraped
 * from a settings page unless an RTSP port override replaces it. Pan, tilt, zoom and preset
 * commands are hex strings written through serial.cgi to serial port 2, and both key-release
 * methods send one shared command.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.HexUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraPixordP1401VideoServer extends CameraStubRtsp {
    static final String TAG = CameraPixordP1401VideoServer.class.getSimpleName();
    public static final String CAMERA_PIXORD_P1401 = "Pixord P-1401 Video Server";
    static final int CAPABILITIES = 4381;
    static final String URL_PATH_RTSP = "/track%1$d";
    
    /**
     * Negative means the RTSP port is unknown and makes the next getRtspUrl fetch /var.htm.
     */
    int _iRtspPort = -1;
    int _iBitmapMethod = -1;
    CameraInterface _backupDriver;

    public CameraPixordP1401VideoServer(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword) {
        super(cameraProvider, strUrlRoot, strUsername, strPassword);
    }
    
    protected String getRtspUrl(int desiredWidth, int desiredHeight, boolean bForeground) {
        // If the value cannot be read, toint leaves -1, so the page is requested again on the next
        // call unless an override sets the port.
        if (_iRtspPort < 0) {
            String result = WebCamUtils.loadWebCamTextManual(m_strUrlRoot+"/var.htm", getUsername(), getPassword(), 15000);
            String strval = StringUtils.getValueBetween(result, "manual_rtspport\" value='", "'");
            _iRtspPort = StringUtils.toint(strval, -1);
        }
        // Tracks count from 0: instance 1 maps to /track0 and instance 3 to /track2.
        int index = StringUtils.toint(m_strCamInstance, 1) - 1;
        String url = m_strUrlRoot+String.format(URL_PATH_RTSP, index);
        // An RTSP override is stored in _iRtspPort, so it also stops later /var.htm lookups; when
        // toint falls back to its default, the discovered port stays.
        _iRtspPort = StringUtils.toint(getPortOverrides().get("RTSP"), _iRtspPort);
        if (_iRtspPort > 0) {
            url = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(url, _iRtspPort);
        }
        url = convertHttpUrlToRtsp(url, getUsername(), getPassword(), true, false);
        return url;
    }
    
    public Bitmap getBitmapMethod(int method, int desiredWidth, int desiredHeight, boolean bForeground) {
        Bitmap ret = null;
        switch(method) {
        case 0:
            ret = super.getBitmap(desiredWidth, desiredHeight, bForeground);
            if (ret == null) {
                super.lostFocus();
                super.logout();
            }
            break;
        case 1:
            // Built once with the provider registered under the 4000 series name and the same URL
            // and credentials, then kept until lostFocus clears it.
            if (_backupDriver == null) {
                CameraProviderInterface provider = CameraFactory.getSingleton().getProvider("Pixord 4000 Server Series");
                _backupDriver = new CameraPixordServerSeries(provider, m_strUrlRoot, getUsername(), getPassword());
            }
            ret = _backupDriver.getBitmap(desiredWidth, desiredHeight, bForeground);
            if(ret == null) {
                _backupDriver.lostFocus();
                _backupDriver.logout();
            }
            break;
        }
        if (ret != null) {
            _iBitmapMethod = method;
        }
        return ret;
    }
    
    @Override
    public Bitmap getBitmap(int desiredWidth, int desiredHeight, boolean bForeground)
    {
        Bitmap ret = null;
        // Once a method has succeeded it is the only one used, so a later failure returns null
        // without trying the other; before that, RTSP is tried first and the backup driver only if
        // RTSP yields null.
        if (_iBitmapMethod >= 0) {
            ret = getBitmapMethod(_iBitmapMethod, desiredWidth, desiredHeight, bForeground);
        } else {
            for(int i=0;i<=1 && ret == null;i++) {
                ret = getBitmapMethod(i, desiredWidth, desiredHeight, bForeground);
            }
        }
        return ret;
    }
    
    
    @Override
    public void lostFocus() {
        // Releases and forgets the backup driver so method 1 rebuilds it on next use;
        // _iBitmapMethod is kept.
        if (_backupDriver != null) {
            _backupDriver.lostFocus();
            _backupDriver.logout();
            _backupDriver = null;
        }
        super.lostFocus();
    }

    @Override
    public boolean gotoPreset(int position) {
        boolean ret = false;
        // The preset is written as two uppercase hex digits of its low byte, for example 3 → "03"
        // and 300 → 300 & 0xFF = 44 → "2C".
        String astr = String.format("%02X", position & 0xFF);
        // The second byte is position + 8 cut to a byte, so 3 gives 11 and 250 gives 258 → 2;
        // HexUtils appends it after the preset digits.
        byte mask = (byte)(position + 9 - 1);
        StringBuilder sb = new StringBuilder();
        HexUtils.appendHex(sb, mask);
        String path = m_strUrlRoot+String.format("/serial.cgi?action=apply&port=2&write=FF01000700%1$s%2$s&time=7", astr, sb.toString());
        String result = WebCamUtils.loadWebCamTextManual(path, getUsername(), getPassword(), 15000);
        ret = result != null;
        return ret;
    }

    @Override
    public boolean zoomKeyDown(ZOOM zoom) {
        boolean ret = false;
        String url = null;
        switch(zoom) {
            // Each zoom command is a fixed hex string with its own time value; a ZOOM value
            // without a case sends nothing and returns false.
            case OUT: url = m_strUrlRoot+"/serial.cgi?action=apply&port=2&write=FF010040000041&time=141"; break;
            case IN: url = m_strUrlRoot+"/serial.cgi?action=apply&port=2&write=FF010020000021&time=137"; break;
        }
        if(url != null) {
            ret = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000) != null;
        }
        return ret;
    }

    @Override
    public boolean zoomKeyUp(ZOOM zoom) {
        // Sends the same fixed command as panKeyUp, whichever zoom direction was pressed.
        return WebCamUtils.loadWebCamTextManual(m_strUrlRoot+"/serial.cgi?action=apply&port=2&write=FF010000000001&time=39", getUsername(), getPassword(), 15000) != null;
    }

    @Override
    public boolean panKeyDown(PanDirection direction) {
        boolean ret = false;
        String url = null;
        switch(direction) {
            case Up: url = m_strUrlRoot+"/serial.cgi?action=apply&port=2&write=FF01000800141D&time=33"; break;
            case Down: url = m_strUrlRoot+"/serial.cgi?action=apply&port=2&write=FF010010001425&time=37"; break;
            case Left: url = m_strUrlRoot+"/serial.cgi?action=apply&port=2&write=FF010004140019&time=25"; break;
            case Right: url = m_strUrlRoot+"/serial.cgi?action=apply&port=2&write=FF010002140017&time=29"; break;
        }
        if(url != null) {
            ret = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000) != null;
        }
        return ret;
    }

    @Override
    public boolean panKeyUp(PanDirection direction) {
        return WebCamUtils.loadWebCamTextManual(m_strUrlRoot+"/serial.cgi?action=apply&port=2&write=FF010000000001&time=39", getUsername(), getPassword(), 15000) != null;
    }


    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String make, String model) { super(make, model, CAPABILITIES); }
        public int getPortOverrideCount() { return 1; }
        public String getPortOverrideName(int index) {
            return "RTSP";
        }
    }
}
