/*
 * Fetches a fixed-size 640x480 snapshot from a FoodTec Solutions reports server that needs a form
 * login. Login state and the session cookie header live in two static maps keyed by URL root, so
 * every instance pointed at the same server shares one session. getBitmap first fetches a cookie
 * from /reports/, then posts the credentials with that cookie, and loads the image only once a
 * login has been seen to succeed. Any null image wipes both map entries, so the next call starts
 * over from the cookie fetch.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CameraFoodTecSolutions extends CameraInterface.Stub {

    public static final String CAMERA_MAKE_MODEL = "FoodTec Solutions";
    /**
     * The Ch.# value fills %1$s; width and height are fixed in the query, and the arguments of
     * getBitmap do not change them.
     */
    final static String URL_PATH_IMAGE = "/reports/CamImage?height=480&width=640&cam=%1$s&live=&annotate=";

    public CameraFoodTecSolutions(CameraProviderInterface cameraFactory, String strUrlRoot, String strUsername, String strPassword) {
        super(cameraFactory, strUrlRoot, strUsername, strPassword);

        // The fields are static, so the first instance creates the maps and every later instance
        // keeps using them.
        if (m_headers == null) {
            m_headers = new HashMap<String, List<Header>>();
        }

        if (g_bLoggedIn == null) {
            g_bLoggedIn = new HashMap<String, Boolean>();
        }

    }

    @Override
    public void setCamInstance(String strCamInstance) {
        // Escaped here so that a channel name such as Cam 1 can be put into the image query string
        // unchanged later.
        strCamInstance = EncodingUtils.urlEscape(strCamInstance);
        super.setCamInstance(strCamInstance);
    }

    static HashMap<String, List<Header>> m_headers;

    static HashMap<String, Boolean> g_bLoggedIn;

    @Override
    public Bitmap getBitmap(int width, int height, boolean bForeground) {

        // Unlocked first check; after a good login, most calls stop here without taking the lock.
        boolean bLoggedIn = Boolean.TRUE.equals(g_bLoggedIn
            .get(m_strUrlRoot));
        List<Header> headers = m_headers
            .get(m_strUrlRoot);

        if (!bLoggedIn) {
            synchronized (g_bLoggedIn) {
                // Re-read under the lock, since another thread may have logged in or stored a
                // cookie while this one waited.
                bLoggedIn = Boolean.TRUE
                    .equals(g_bLoggedIn.get(m_strUrlRoot));
                headers = m_headers.get(m_strUrlRoot);

                if (headers == null) {
                    String cookie = WebCamUtils.getCookieManual(m_strUrlRoot + "/reports/", null, null, null);

                    if (cookie != null) {
                        headers = new ArrayList<Header>();
                        headers.add(new Header("Cookie", cookie));
                        m_headers.put(m_strUrlRoot, headers);
                    }
                }

                if (!bLoggedIn) {
                    if (headers != null) {

                        String responses = WebCamUtils.postWebCamTextManual(m_strUrlRoot + "/Login", null, null,
                            headers, 15000,
                            "name=" + getUsernameUrlEncoded() + "&passwd=" + getPasswordUrlEncoded() + "&query=&rememberPassword=on&uri=/reports/");

                        // A reply page containing Log Out is taken as proof of a good login; any
                        // other reply leaves the flag unset, so the image load below is skipped.
                        if (responses != null && responses.contains("Log Out")) {
                            g_bLoggedIn.put(m_strUrlRoot, true);
                            bLoggedIn = true;
                        }

                    }
                }

            }
        }

        Bitmap bitmap = null;

        if (bLoggedIn) {
            String strUrl = m_strUrlRoot
                + String.format(URL_PATH_IMAGE, getCamInstance());

            // No basic-auth credentials are sent for the image; access depends on the Cookie
            // header alone.
            String strUsername = null;
            String strPassword = null;

            int scaleDown = getScaleState().getScaleDown(bForeground);
            bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, strUsername,
                strPassword, scaleDown, null, headers);
        }

        // Reached both after a failed login and after a failed image load.
        if (bitmap == null) {
            // login was bad.
            synchronized (g_bLoggedIn) {
                g_bLoggedIn.remove(m_strUrlRoot);
                m_headers
                    .remove(m_strUrlRoot);
            }
        }

        return bitmap;

    }

    @Override
    public String getUrlWebAdmin() {
        return m_strUrlRoot + "/reports/";
    }

    final static int CAPABILITIES = 17;

    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String strBrand, String strModel) {
            super(strBrand, strModel, CAPABILITIES);
        }

        @Override
        public String getComment() {
            return "Example: select 'HTTPS', Hostname 'mystore.foodtecsolutions.com', Ch.# 'Cam 1'";
        }

    }

}
