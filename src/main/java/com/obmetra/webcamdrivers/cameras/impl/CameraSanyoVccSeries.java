/*
 * Drives Sanyo VCC and VDC cameras. It logs in through a cookie and, for foreground viewing, keeps
 * an MJPEG server-push connection open, falling back to single JPEG fetches when needed. getBitmap
 * first refreshes the Cookie header from lang.cgi whenever there is none or the previous frame
 * failed. It then either reads the next frame from the open stream or loads a still, and lostFocus
 * closes the stream. Pan, zoom and preset commands go to opecmd.cgi with the same cookie headers,
 * and audio is delegated to AudioSanyoVccVdc. Once an MJPEG attempt fails, m_bUseMjpeg never
 * becomes true again for this object, so every later call loads stills.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class CameraSanyoVccSeries extends CameraInterface.Stub {
    public static final String CAMERA_VCC_SERIES = "Sanyo VCC Series";
    public static final String CAMERA_VDC_SERIES = "Sanyo VDC Series";

    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String make, String model) {
            super(make, model, CAPABILITIES);
        }

        public String getComment() {
            return "For audio, select g726 32kbps or g711 u-law. Enter stream number in the Ch.# field.";
        }
    }
    static final String URL_PATH_IMAGE = "/liveimg.cgi";
    /**
     * %1$d requires an int, which is why getBitmap parses the instance before formatting, e.g. 3
     * gives /liveimg.cgi?serverpush=1&jpeg=1&stream=3.
     */
    static final String URL_PATH_MJPEG = URL_PATH_IMAGE+"?serverpush=1&jpeg=1&stream=%1$d";
    static final int CAPABILITIES = 37151;

    public CameraSanyoVccSeries(CameraProviderInterface cameraProvider, String strIpAddress, String strLoginName, String strPassword) {
        super(cameraProvider, strIpAddress, strLoginName, strPassword);
        getScaleState().setInitialScaleDown(2, 4);
    }

    /**
     * Holds one Cookie header taken from lang.cgi. It is null until a cookie is obtained and is
     * set back to null after any failed frame, so the next call logs in again.
     */
    List<Header> m_headers;
    /**
     * _is and _s hold the open MJPEG stream for foreground calls only; lostFocus closes both and
     * sets them to null.
     */
    InputStream _is;
    WebCamUtils.CreateSocketResponse _s;
    boolean _bLastGetBitmapOk;
    /**
     * Starts true and is only ever set to false, either by a failed connect or by the first failed
     * read.
     */
    boolean m_bUseMjpeg=true;

    public Bitmap getBitmap(int width, int height, boolean bForeground) {
        Bitmap bitmap=null;
        // If lang.cgi yields no cookie, m_headers keeps its previous value, which after a failure
        // is null, so requests go out without the header.
        if (m_headers==null || !_bLastGetBitmapOk) {
            String strCookie=WebCamUtils.getCookieManual(m_strUrlRoot+"/cgi-bin/lang.cgi", getUsername(), getPassword(), null);
            if (strCookie!=null) {
                m_headers=new ArrayList<Header>();
                m_headers.add(new Header("Cookie", strCookie));
            }
        }
        if (bForeground && m_bUseMjpeg) {
            if (_s==null) {
                // The instance is parsed as an int with 1 passed as the default.
                int cam=StringUtils.toint(getCamInstance(), 1);
                String strUrl = m_strUrlRoot+String.format(URL_PATH_MJPEG, cam);
                try {
                    _s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), m_headers, WebCamUtils.READ_TIMEOUT, (String) null, true);
                    _is=_s.getInputStream();
                } catch (Exception e) {
                    Log.d(TAG, "create mjpeg connection failed", e);
                    // After a failed connect, _s stays null and bitmap stays null, so the code
                    // below clears the login state. The retry at the end is also skipped, because
                    // m_bUseMjpeg is now false, so this call returns null and later calls take the
                    // still branch.
                    m_bUseMjpeg=false;
                }
            }
            if (_s!=null) {
                int scaleDown=getScaleState().getScaleDown(bForeground);
                try {
                    // END_MARKER comes from the base stub. Any exception is swallowed and leaves
                    // bitmap null, which is treated as a failed read.
                    bitmap = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, scaleDown, END_MARKER, null, 0);
                } catch (Exception e) {
                }
                // Closing the stream on a failed read or an interrupt means no half-read stream is
                // ever reused.
                if (bitmap==null || Thread.currentThread().isInterrupted()) lostFocus();
            }
            if (bitmap==null) {
                m_headers=null;
                _bLastGetBitmapOk=false;
            } else {
                _bLastGetBitmapOk=true;
            }
            // A read failure after a successful connect ends here. MJPEG is switched off and the
            // call recurses once into the still branch, which logs in again because m_headers is
            // now null. That recursion cannot repeat, because m_bUseMjpeg is already false.
            if (bitmap==null && m_bUseMjpeg) {
                m_bUseMjpeg=false;
                if (!Thread.currentThread().isInterrupted()) bitmap=getBitmap(width, height, bForeground);
            }
        } else {
            // Background calls and stills-only calls close any open push stream before fetching a
            // single image.
            lostFocus();
            // The plain still URL carries no stream parameter, so the camera instance has no
            // effect here.
            String strUrl=m_strUrlRoot+URL_PATH_IMAGE;
            int scaleDown=getScaleState().getScaleDown(bForeground);
            bitmap=WebCamUtils.loadWebCamBitmapManual(
                    strUrl, getUsername(), getPassword(),
                    scaleDown,
                    null,
                    m_headers,
                    null
            );
            if (bitmap==null) {
                m_headers=null;
                _bLastGetBitmapOk=false;
            } else {
                _bLastGetBitmapOk=true;
            }
        }
        return bitmap;
    }

    public void lostFocus() {
        CloseUtils.close(_is); _is=null;
        WebCamUtils.close(_s); _s=null;
    }

    public boolean gotoHomePosition() {
        boolean bRet=false;
        // Home position is execution=0, so gotoPreset(0) sends the same request as this method.
        bRet=WebCamUtils.loadWebCamTextManual(m_strUrlRoot+"/cgi-bin/opecmd.cgi?ope=11&execution=0", getUsername(), getPassword(), m_headers, 15000)!=null;
        return bRet;
    }

    public boolean gotoPreset(int nPresetNumber) {
        boolean bRet;
        // The preset number is sent as given, with no range check.
        bRet=WebCamUtils.loadWebCamTextManual(m_strUrlRoot+"/cgi-bin/opecmd.cgi?ope=11&execution="+nPresetNumber, getUsername(), getPassword(), m_headers, 15000)!=null;
        return bRet;
    }
    public boolean setPreset(int nPresetNumber) {
        boolean bRet;
        // Saving a preset uses ope=8 with registration, while recalling one uses ope=11 with
        // execution.
        bRet=WebCamUtils.loadWebCamTextManual(m_strUrlRoot+"/cgi-bin/opecmd.cgi?ope=8&registration="+nPresetNumber, getUsername(), getPassword(), m_headers, 15000)!=null;
        return bRet;
    }

    public boolean panKeyDown(PanDirection panDirection) {
        boolean rc=false;
        String strUrl =  null;
        // Up, Left, Right and Down map to ope 0, 1, 3 and 4. This class sends the request with no
        // downCmdStart or downCmdEnd bracketing, unlike the HD5600P subclass.
        switch (panDirection) {
            case Left: strUrl=m_strUrlRoot+"/cgi-bin/opecmd.cgi?ope=1"; break;
            case Right: strUrl=m_strUrlRoot+"/cgi-bin/opecmd.cgi?ope=3"; break;
            case Up: strUrl=m_strUrlRoot+"/cgi-bin/opecmd.cgi?ope=0"; break;
            case Down: strUrl=m_strUrlRoot+"/cgi-bin/opecmd.cgi?ope=4"; break;
        }
        if (strUrl !=null) {
            String res = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), m_headers, 15000);
            rc=res!=null;
        }
        return rc;
    }

    public boolean zoomKeyDown(CameraInterface.ZOOM zoom) {
        boolean rc=false;
        String strUrl =  null;
        switch (zoom) {
            // IN and OUT map to ope 18 and 19. Any other value returns false.
            case IN: strUrl=m_strUrlRoot+"/cgi-bin/opecmd.cgi?ope=18"; break;
            case OUT: strUrl=m_strUrlRoot+"/cgi-bin/opecmd.cgi?ope=19"; break;
        }
        if (strUrl !=null) {
            String res = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), m_headers, 15000);
            rc=res!=null;
        }
        return rc;
    }

    public AudioStub createAudio() {
        // The audio object gets the root URL and credentials but not the cookie headers.
        return new AudioSanyoVccVdc(m_strUrlRoot, getUsername(), getPassword());
    }

    public boolean needsPossibleDeinterlace() {
        // This returns true unconditionally for every camera this class serves.
        return true;
    }
}
