/*
 * Fetches JPEG or MJPEG images from a web camera interface whose URL kind is found by probing. The
 * first getBitmap sets _bIsMjpeg, and the base class then builds requests from getMjpegUrl and
 * getJpegUrl. For the login-based interface it posts the credentials with the returned cookie.
 * When a frame fails during such a session it resets so the next call probes and logs in again. An
 * optional subfolder taken from the camera instance prefixes every URL, pan commands included.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.net.Uri;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.util.ArrayList;
import java.util.List;

public class CameraRaspberryRPiCam extends CameraStubMjpeg {
    final static String TAG = "CameraRaspberryRPiCam";
    public final static String CAMERA_RASPBERRY_RPI_CAM = "RPi Cam Web Interface";
    public final static String CAMERA_RASPBERRY_RPI_CAM_V6 = "RPi Cam Web v6";
    static final int CAPABILITIES = 25;

    /**
     * The v6 model switches to HTTP 1.1, has no MJPEG URL in mode 2 and pans through pipan.php.
     */
    public CameraRaspberryRPiCam(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
        super(provider, strUrlRoot, strUsername, strPassword);
        getScaleState().setInitialScaleDown(1,1);
        _bV6 = StringUtils.equals(CAMERA_RASPBERRY_RPI_CAM_V6, provider.getCameraMakeModel());
        if (_bV6) {
            setHttpVersion("1.1");
        }
        _strCamSubfolder = "";
    }

    @Override
    public void setCamInstance(String strCamInstance) {
        super.setCamInstance(strCamInstance);

        if (!StringUtils.isEmpty(strCamInstance)) {
            _strCamSubfolder = strCamInstance;
            if (!StringUtils.startsWith(strCamInstance, "/"))
                _strCamSubfolder = "/" + strCamInstance;
        }
    }

    static public class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String strCameraMake, String strCameraModel) {
            super(strCameraMake, strCameraModel, CAPABILITIES);
        }

        @Override
        public String getComment(){
            return "Enter optional Cam subFolder (e.g. html) in Ch.# field.";
        }

        @Override
        public boolean isDvr() {
            return false;
        }
    }

    /**
     * Returns null while the mode is unknown or 0, and also in mode 2 on v6.
     */
    @Override
    protected String getMjpegUrl(int iWidth, int iHeight, boolean bForeground) {
        String strUrl = null;
        if (_bIsMjpeg == 1)
            strUrl = m_strUrlRoot + _strCamSubfolder + URL_PATH_IMAGE;
        else if (_bIsMjpeg == 2) {
            if (!_bV6)
                strUrl = m_strUrlRoot + _strCamSubfolder + EncodingUtils.decodeVar(URL_PATH_MJPEG);
        }
        return strUrl;
    }

    /**
     * Returns null while the mode is unknown or 1; mode 2 uses the v6 picture path for both model
     * variants.
     */
    @Override
    protected String getJpegUrl(int iWidth, int iHeight, boolean bForeground) {
        String strUrl = null;
        if (_bIsMjpeg == 0)
            strUrl = m_strUrlRoot + _strCamSubfolder + URL_PATH_IMAGE;
        else if (_bIsMjpeg == 2) {
            strUrl = m_strUrlRoot + _strCamSubfolder + URL_PATH_IMAGE_V6;
        }
        return strUrl;
    }

    @Override
    public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground) {
        // Probing repeats on each call until some mode is set.
        if (_bIsMjpeg < 0) {
            // A multipart boundary or a redirect to the login page on the MJPEG path marks the
            // login-based interface.
            List<Header> headers = WebCamUtils.getHeaders(m_strUrlRoot + _strCamSubfolder + EncodingUtils.decodeVar(URL_PATH_MJPEG), getUsername(), getPassword(), null, null);
            String strContentType = WebCamUtils.getHeaderValue(headers, "Content-Type");
            String strLocation = WebCamUtils.getHeaderValue(headers, "location");
            if (StringUtils.contains(strContentType, "boundary=") || StringUtils.contains(strLocation, "main_login.php"))
            {
                _bIsMjpeg = 2;
                // When a cookie is returned, the credentials are posted form-encoded with that
                // cookie. Success is a JSON body containing "response":"true".
                String strCookie = WebCamUtils.getHeaderValue(headers, "Set-Cookie");
                if (!StringUtils.isEmpty(strCookie))
                {
                    _bRequireSession = true;
                    headers = new ArrayList<Header>();
                    headers.add(new Header("Cookie", strCookie));
                    String strResponse = WebCamUtils.postWebCamTextManual(m_strUrlRoot + _strCamSubfolder + "/login/checklogin.php", null, null, headers,
                        15000, "myusername=" + Uri.encode(getUsername()) + "&mypassword=" + Uri.encode(getPassword()));
                   if (!StringUtils.contains(strResponse, "\"response\":\"true\""))
                    {
                        if (StringUtils.contains(strResponse, "Wrong Username or Password"))
                            WebCamUtils.getLastUrlResponse().set(null, -1, 401, null);
                        _bIsMjpeg = -1;
                        return null;
                    }
                    // Keeps the cookie header list in _headers after a successful login.
                    _headers = headers;
                }
            }
            else
            {
                // Otherwise the content type of cam.jpg decides: a boundary gives 1 and any other
                // type gives 0. A missing type leaves -1, so probing repeats on the next call.
                strContentType = WebCamUtils.getHeaderValue(WebCamUtils.getHeaders(m_strUrlRoot + _strCamSubfolder + URL_PATH_IMAGE, getUsername(), getPassword(), null, null),
                    "Content-Type");
                if (strContentType != null)
                {
                    if (StringUtils.contains(strContentType, "boundary="))
                        _bIsMjpeg = 1;
                    else
                        _bIsMjpeg = 0;
                }
            }
        }

        Bitmap b = super.getBitmap(iWidth, iHeight, bForeground);
        if (b == null) {
            // With a session, a failed frame that was not cancelled clears the cookie and mode so
            // an expired login is redone on the next call.
            if (_bRequireSession && !WebCamUtils.isThreadCancelled()) {
                _headers = null;
                _bIsMjpeg = -1;
            }
        }

        return b;
    }

    /**
     * v6 sends named actions to pipan.php; older versions send pan/tilt codes to pipanincr.php,
     * Left using pan=pl and Up tilt=mi. Any other direction leaves the URL null and returns false
     * without a request. True means the request returned any text.
     */
    @Override
    public boolean panKeyDown(final PanDirection ePanDirection) {
        String jsonUrl = null;

        if (_bV6) {
            switch (ePanDirection) {
                case Left:
                    jsonUrl = m_strUrlRoot + _strCamSubfolder + "/pipan.php?action=left";
                    break;
                case Right:
                    jsonUrl = m_strUrlRoot + _strCamSubfolder + "/pipan.php?action=right";
                    break;
                case Up:
                    jsonUrl = m_strUrlRoot + _strCamSubfolder + "/pipan.php?action=up";
                    break;
                case Down:
                    jsonUrl = m_strUrlRoot + _strCamSubfolder + "/pipan.php?action=down";
                    break;
            }
        }
        else {
            switch (ePanDirection) {
                case Left:
                    jsonUrl = m_strUrlRoot + _strCamSubfolder + "/pipanincr.php?pan=pl&tilt=st";
                    break;
                case Right:
                    jsonUrl = m_strUrlRoot + _strCamSubfolder + "/pipanincr.php?pan=mi&tilt=st";
                    break;
                case Up:
                    jsonUrl = m_strUrlRoot + _strCamSubfolder + "/pipanincr.php?pan=st&tilt=mi";
                    break;
                case Down:
                    jsonUrl = m_strUrlRoot + _strCamSubfolder + "/pipanincr.php?pan=st&tilt=pl";
                    break;
            }
        }

        return jsonUrl != null && (WebCamUtils.loadWebCamTextManual(jsonUrl, getUsername(), getPassword(), 15000) != null);
    }

    // -1 = unknown, 0 = jpeg, 1 = mjpeg, 2 = login-based web interface
    int _bIsMjpeg = -1;
    boolean _bRequireSession;
    String _strCamSubfolder = ""; // "/html"
    boolean _bV6 = false;

    final static String URL_PATH_IMAGE = "/cam.jpg";
    final static String URL_PATH_IMAGE_V6 = "/cam_pic.php";
    /**
     * Stored encoded and always passed through decodeVar before being joined into a URL.
     */
    final static String URL_PATH_MJPEG = "_.-*BR0ELvbTFRKBMGKzFvKykBbCJYNXMGBjdcJDVLcGcAdXxG";

    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()	{
        CameraProviderInterface.CompatibleMakeModel[] as =
                {
                        new CameraProviderInterface.CompatibleMakeModel("Raspberry", "Raspberry Rpi Cam", CAMERA_RASPBERRY_RPI_CAM),
                };
        return as;
    }
}
