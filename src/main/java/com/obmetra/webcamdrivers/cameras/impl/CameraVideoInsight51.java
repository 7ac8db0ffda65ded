/*
 * Logs in to a video server through its Account/Login.aspx form and fetches still images of one
 * camera by item id. getHeaders runs once per session and caches the result in m_headers. It
 * resolves the document-root prefix and gets a session cookie, then posts the form with its
 * __VIEWSTATE and __EVENTVALIDATION tokens unless the login page already redirects to
 * default.aspx. Last it reads the camera's itemID from the data.async client data. A successful
 * setup also sets _bNewSession, which lets the first getBitmap afterwards retry the image. Any
 * failed image clears m_headers so the next call logs in again, keeping the prefix found earlier.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.util.ArrayList;
import java.util.List;

public class CameraVideoInsight51 extends CameraInterface.Stub
{
    static final String TAG = CameraVideoInsight51.class.getSimpleName();
    public static final String CAMERA_VIDEO_INSIGHT_55 = "Video Insight Server 5.5";
    static final int CAPABILITIES = 17;
    /**
     * Path between the root URL and each page; resolved once by getHeaders and kept after later
     * login failures.
     */
    String _strDocRootPrefix;
    /**
     * itemID of the selected camera; only values above 0 complete a session.
     */
    long m_lCid;
    /**
     * Cookie and browser-style headers of a finished login; null forces a new login.
     */
    List<Header> m_headers;

    public static class CameraProvider extends CameraProviderInterface.ClassStub
    {
        public CameraProvider(String strCategory, String strModel)
        {
            super(strCategory, strModel, CAPABILITIES);
        }

        @Override
        public String getComment()
        {
            return "Root path should be '/' or '/VideoInsight/'";
        }
    }

    /**
     * %1$d takes m_lCid, so item id 5 gives "c.cam?cid=5&nocache=...", which is appended after the
     * prefix.
     */
    static final String URL_PATH_IMAGE = "c.cam?cid=%1$d&nocache=1305216470825";

    public CameraVideoInsight51(CameraProviderInterface cpi, String strUrlRoot, String strUsername, String strPassword)
    {
        super(cpi, strUrlRoot, strUsername, strPassword);
        getScaleState().setInitialScaleDown(4, 2);
    }

    /**
     * True from a completed login until the end of the next getBitmap, so only the first image of
     * a session gets retries.
     */
    boolean _bNewSession;

    /**
     * Synchronized so one object runs one login at a time. Every early return leaves m_headers
     * null so the next call starts over. Exceptions from load calls reach the caller.
     */
    synchronized List<Header> getHeaders()
    {
        if (m_headers == null)
        {
            try
            {
                // Redirects must stay off so Location headers can be inspected; the finally block
                // re-enables them on every exit.
                WebCamUtils.setAllowRedirect(false);

                // first time through, figure out what our document root prefix is
                if (_strDocRootPrefix == null)
                {
                    ArrayList<Header> headers = new ArrayList<Header>();
                    String strResponse = WebCamUtils.loadWebCamTextManual(m_strUrlRoot, null, null, null, 15000, headers);

                    String strLocation = WebCamUtils.getHeaderValue(headers, "Location");

                    if (strLocation != null)
                    {
                        strLocation = WebCamUtils.getUrlPathAndBeyond(strLocation);
                        if (!strLocation.endsWith("/")) strLocation += '/'; // as we'll be appending to it
                        _strDocRootPrefix = strLocation;
                    }
                    else
                    {
                        // not true redirect, but maybe it is an html redirect
                        if (strResponse == null) return null;
                        if (strResponse.startsWith("<HEAD> <meta HTTP-EQUIV"))
                        {
                            int i = StringUtils.indexOf(strResponse, "://", 0, true);
                            if (i < 0) return null;
                            int j = strResponse.indexOf("/", i);
                            if (j < 0) return null;
                            // Meta redirect path: from the first '/' after "://" up to the next
                            // double quote.
                            _strDocRootPrefix = strResponse.substring(j, strResponse.indexOf("\"", j));
                        }
                        // otherwise, maybe there is some junk script
                        else if (strResponse.contains("meta http-equiv"))
                        {
                            String strValue = StringUtils.getValueBetween(strResponse, "=.", "\"");
                            if (strValue != null)
                            {
                                _strDocRootPrefix = WebCamUtils.getUrlPathAndBeyond(strValue);
                                _strDocRootPrefix = _strDocRootPrefix + "/";
                            }
                        }
                    }

                    if (_strDocRootPrefix == null)
                    {
                        // otherwise try the usual install path, falling back to the root
                        strResponse = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/VideoInsight/", null, null, 15000);

                        // A reply mentioning "Login" means the server sits under "/VideoInsight/";
                        // otherwise "/" is used. These match the two roots the provider comment
                        // names.
                        if (strResponse != null && strResponse.contains("Login"))
                        {
                            _strDocRootPrefix = "/VideoInsight/";
                        } else _strDocRootPrefix = "/";
                    }
                }

                List<Header> headers = new ArrayList<Header>();
                // ////////////////////////////////////////////////////////////////////////////////////
                String strLoginCookie;
                {
                    String strUrl = m_strUrlRoot + _strDocRootPrefix + "Account/Login.aspx";
                    ArrayList<Header> outHeaders;

                    outHeaders = new ArrayList<Header>();
                    String strResponse = WebCamUtils.loadWebCamTextManual(strUrl, null, null, null, 15000, outHeaders);
                    // session cookie from the login page
                    strLoginCookie = WebCamUtils.getCookie(outHeaders);
                    if (strLoginCookie == null) return null;
                    headers.add(new Header("Cookie", strLoginCookie));
                    headers.addAll(WebCamUtils.getFirefoxRequestHeader());

                    String strValue = WebCamUtils.getHeaderValue(outHeaders, "Location");
                    // A Location to default.aspx and not to Login.aspx means no form post is
                    // needed for this session.
                    if (strValue != null && !strValue.contains("Login.aspx") && strValue.contains("default.aspx"))
                    {
                        // ok, this server does not need to have a login done
                    }
                    else
                    {
                        String strViewState;
                        String strEventValidation;
                        {
                            // get __VIEWSTATE and __EVENTVALIDATION
                            int iIndex = StringUtils.indexOf(strResponse, "id=\"__VIEWSTATE\" value=\"", 0, true);
                            if (iIndex < 0) return null;
                            // Each token is the text from the found index up to the next double
                            // quote.
                            strViewState = strResponse.substring(iIndex, strResponse.indexOf("\"", iIndex));

                            // __EVENTVALIDATION is searched for after __VIEWSTATE
                            iIndex = StringUtils.indexOf(strResponse, "id=\"__EVENTVALIDATION\" value=\"", iIndex, true);
                            if (iIndex < 0) return null;
                            strEventValidation = strResponse.substring(iIndex, strResponse.indexOf("\"", iIndex));
                        }

                        // using strViewState, strEventValidation, strUsername, and strPassword from
                        // the session we just created, get the authentication response, but do not follow
                        // redirects.  the server must respond with a redirect location header
                        {
                            strUrl = m_strUrlRoot + _strDocRootPrefix + "Account/login.aspx";

                            // Besides the login fields this form sends inputProfile=0. The tokens
                            // are URL-encoded here, and the credentials come from the encoded
                            // getters.
                            String strPost = String.format("__VIEWSTATE=%1$s&__EVENTVALIDATION=%2$s&txtUserName=%3$s&txtPassword=%4$s&btnLogin=Login&inputProfile=0",
                                    EncodingUtils.urlEncode(strViewState),
                                    EncodingUtils.urlEncode(strEventValidation),
                                    getUsernameUrlEncoded(),
                                    getPasswordUrlEncoded());

                            // Only the response headers of the post are kept; both a new cookie
                            // and a Location are required.
                            List<Header> postHeaders = WebCamUtils.getHeaders(strUrl, null, null, headers, strPost);
                            String strCookie = WebCamUtils.getCookie(postHeaders);
                            // check cookie
                            if (strCookie == null) return null;
                            // check redirect
                            strValue = WebCamUtils.getHeaderValue(postHeaders, "Location");
                            if (strValue == null) return null;
                            // Cookies are joined with "; ", so "A=1" and "B=2" give "A=1; B=2".
                            // The header list is then rebuilt around that single Cookie header.
                            strLoginCookie += "; " + strCookie;
                            headers.clear();
                            headers.add(new Header("Cookie", strLoginCookie));
                            headers.addAll(WebCamUtils.getFirefoxRequestHeader());
                        }
                    }
                }
                // ////////////////////////////////////////////////////////////////////////////////////

                // grab client data which lists cameras for which we need cid
                String strUrl = m_strUrlRoot + _strDocRootPrefix + "data.async?req=clientdata&nocache=1382926181173";
                String strResponse = WebCamUtils.loadWebCamTextManual(strUrl, null, null, headers, 15000, null);
                // The camera's entry is the text after "cameras[n]" up to the next ';', where n is
                // the 1-based instance minus one. Instance "2" reads "cameras[1]", and a missing
                // instance falls back to 1 and reads "cameras[0]".
                String str = StringUtils.getValueBetween(strResponse, String.format("cameras[%1$d]", StringUtils.toint(m_strCamInstance, 1) - 1), ";");
                if (str != null)
                {
                    // itemID is the quoted value after "itemID":". A non-numeric one parses to -1
                    // and, like 0, leaves the session unset.
                    m_lCid = StringUtils.tolong(StringUtils.getValueBetween(str, "\"itemID\":\"", "\""), -1);

                    if (m_lCid > 0)
                    {
                        m_headers = headers;
                        _bNewSession = true;
                    }
                }
            } finally
            {
                WebCamUtils.setAllowRedirect(true);
            }
        }

        return m_headers;
    }

    @Override
    public Bitmap getBitmap(int desiredWidth, int desiredHeight, boolean bForeground)
    {
        List<Header> headers = getHeaders();
        if (headers == null) return null;

        Bitmap bmp = null;

        // The prefix and the id are set because getHeaders returned non-null headers.
        String strUrl = m_strUrlRoot + _strDocRootPrefix + String.format(URL_PATH_IMAGE, m_lCid);

        int iScaleDown = getScaleState().getScaleDown(bForeground);
        bmp = WebCamUtils.loadWebCamBitmapManual(strUrl, null, null, iScaleDown, null, headers, null);
        // retry a few times right after a new login
        int retries = 0;
        // Retries happen only on the first image after a login. retries passes the check at 0
        // through 4, so there are at most five extra requests, six in all.
        while (_bNewSession && bmp == null && retries++ < 5)
        {
            bmp = WebCamUtils.loadWebCamBitmapManual(strUrl, null, null, iScaleDown, null, headers, null);
        }
        // Cleared after the first image, so a later failure goes straight to a new login instead
        // of retrying.
        _bNewSession = false;

        // if we fail, clear the headers so we log in again next time
        if (bmp == null) m_headers = null;

        return bmp;
    }
}
