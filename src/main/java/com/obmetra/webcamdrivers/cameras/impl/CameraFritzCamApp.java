/*
 * Fetches /picture.jpg from a FRITZ! camera app by one of two methods: method 0 sends
 * browser-style headers plus the stored credentials, and method 1 logs in with an MD5 password
 * hash and sends the returned cookie. getBitmap tries the methods in order until one returns an
 * image, then records that method in _iBitmapMethod and uses only that method from then on. The
 * light on and off buttons post to /control with the same cookie.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;

import java.util.ArrayList;
import java.util.List;

public class CameraFritzCamApp extends CameraInterface.Stub {

    public final static String CAMERA_FRITZ_CAM_APP = "FRITZ! Cam App";

    final static String URL_PATH_IMAGE = "/picture.jpg";

    public CameraFritzCamApp(CameraProviderInterface cameraFactory,
                             String strUrlRoot, String strUsername, String strPassword) {

        super(cameraFactory, strUrlRoot, strUsername, strPassword);

    }

    /**
     * Session cookie set by loginVersion2; method 1 and the light commands both use it, and it is
     * kept once obtained.
     */
    String _strVersion2Cookie;

    /**
     * Holds -1 until some method has returned an image; afterwards it holds that method's number
     * and is not reset by later failures.
     */
    int _iBitmapMethod = -1;

    public Bitmap getBitmapMethod(int iMethod, int width, int height,
                                  boolean bForeground) {

        Bitmap bitmap = null;

        switch (iMethod) {
            case 0:
                int scaleDown = getScaleState().getScaleDown(bForeground);

                String strUrl = m_strUrlRoot + URL_PATH_IMAGE;

                List<Header> headers = WebCamUtils.getFirefoxRequestHeader();

                bitmap = WebCamUtils
                        .loadWebCamBitmapManual(strUrl, getUsername(),
                                getPassword(), scaleDown, null, headers);

                break;
            case 1:
                // Logs in only while no cookie is held; if the login yields no cookie, this method
                // returns null.
                if (_strVersion2Cookie == null) {
                    loginVersion2();
                }

                if (_strVersion2Cookie != null) {

                    int iScaleDown = getScaleState().getScaleDown(bForeground);

                    String strRequestUrl = m_strUrlRoot + URL_PATH_IMAGE;

                    List<Header> headers2 = new ArrayList<Header>();

                    headers2.add(new Header("Cookie", _strVersion2Cookie));

                    bitmap = WebCamUtils.loadWebCamBitmapManual(strRequestUrl,
                            getUsername(), getPassword(), iScaleDown, null,
                            headers2);

                }
        }

        // Only a successful fetch records the method, so a failing method is never remembered.
        if (bitmap != null) {
            _iBitmapMethod = iMethod;
        }

        return bitmap;
    }

    @Override
    public Bitmap getBitmap(int width, int height, boolean bForeground) {
        Bitmap bitmap = null;

        if (_iBitmapMethod != -1) {
            bitmap = getBitmapMethod(_iBitmapMethod, width, height, bForeground);
        } else {

            // Method 0 runs first, and method 1 runs only if method 0 returned null; if both fail,
            // the next call probes again from 0.
            for (int iMethod = 0; iMethod <= 1 && bitmap == null; iMethod++) {
                bitmap = getBitmapMethod(iMethod, width, height, bForeground);
            }
        }

        return bitmap;

    }

    static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[]{
            ExtraButtons.EXTRA_LABEL.LIGHT_OFF, ExtraButtons.EXTRA_LABEL.LIGHT_ON};

    @Override
    public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int index) {
        return ExtraButtons.getExtraButtonLabel(g_extraLabels, index);
    }

    @Override
    public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL label2) {
        String strParam = null;
        // Labels other than the two light ones leave strParam null, so the call returns false
        // without sending any request.
        switch (label2) {
            case LIGHT_OFF:
                strParam = "light=off";
                break;
            case LIGHT_ON:
                strParam = "light=on";
                break;
        }

        boolean bSuccess = false;
        if (strParam != null) {

            List<Header> headerRequest = new ArrayList<Header>();

            // The light commands rely on the cookie from method 1. The login is run here if it
            // has not run yet.
            if (_strVersion2Cookie == null) {
                loginVersion2();
            }
            headerRequest.add(new Header("Cookie", _strVersion2Cookie));

            String strPostRequestUrl = m_strUrlRoot + "/control";

            WebCamUtils.postWebCamTextManual(strPostRequestUrl, null,
                    null, headerRequest, 15000,
                    strParam);

            // Success is judged from the status of the last response WebCamUtils recorded, which
            // is the /control post just sent.
            if (WebCamUtils.getLastUrlResponse().getStatusCode() == 200) {
                bSuccess = true;
            }

        }
        return bSuccess;

    }

    private void loginVersion2() {
        try {
            // Redirects are turned off so that the Set-Cookie header read below comes from the
            // login reply itself; the finally block turns them back on even if the post throws.
            WebCamUtils.setAllowRedirect(false);
            // The password is sent only as a lowercase hex MD5 digest in the pw field, and no
            // username is sent.
            String strMd5 = EncodingUtils.md5EncodeHex(getPassword()).toLowerCase();
            List<Header> headersPost = new ArrayList<Header>();
            WebCamUtils.postWebCamTextManual(m_strUrlRoot + "/login", null, null, null,
                    15000, String.format("pw=%1$s", strMd5), headersPost);
            _strVersion2Cookie = WebCamUtils.getHeaderValue(headersPost, "Set-Cookie");
        } finally {
            WebCamUtils.setAllowRedirect(true);
        }
    }

    final static int CAPABILITIES = 1;

    public static class CameraProvider
            extends com.obmetra.webcamdrivers.cameras.CameraProviderInterface.ClassStub {
        public CameraProvider(String strBrand, String strModel) {
            super(strBrand, strModel, CAPABILITIES);
        }

    }
}
