/*
 * Logs in to a video server through its web form and fetches still images of one camera by numeric
 * id. getHeaders does the whole session setup once and caches the result in m_headers. It finds
 * the document-root prefix from a Location redirect, an HTML meta redirect or a probe of the usual
 * install path. It then takes a session cookie from Login.aspx, posts the form with its
 * __VIEWSTATE and __EVENTVALIDATION tokens unless that page already redirects to default.aspx, and
 * reads the camera id list from default.aspx. getBitmap builds the image URL from the cached
 * prefix and id and sends the cookie headers. A failed image clears m_headers so the next call
 * logs in again, while the prefix found earlier is kept.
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

public class CameraVideoInsight extends CameraInterface.Stub
{
    static final String TAG = CameraVideoInsight.class.getSimpleName();
    public static final String CAMERA_VIDEO_INSIGHT = "Video Insight Server 4.3";
    static final int CAPABILITIES = 17;
    /**
     * Path inserted between the root URL and every page name; null until getHeaders first resolves
     * it, and never reset after that.
     */
    String _strDocRootPrefix;
    /**
     * Camera id taken from default.aspx; getHeaders caches the session only when this is above 0.
     */
    long m_lCid;
    /**
     * Cookie plus browser-style request headers of a finished login; null means the next
     * getHeaders call must log in.
     */
    List<Header> m_headers;

    public static class CameraProvider extends CameraProviderInterface.ClassStub
    {
        public CameraProvider(String strCategory, String strModel)
        {
            super(strCategory, strModel, CAPABILITIES);
        }
    }

    /**
     * %1$d takes m_lCid, so id 12 gives "c.cam?cid=12&nocache=...", which is appended after the
     * prefix.
     */
    static final String URL_PATH_IMAGE = "c.cam?cid=%1$d&nocache=1305216470825";

    public CameraVideoInsight(CameraProviderInterface cpi, String strUrlRoot, String strUsername, String strPassword)
    {
        super(cpi, strUrlRoot, strUsername, strPassword);
        getScaleState().setInitialScaleDown(4, 2);
    }

    /**
     * Synchronized so one object runs at most one login sequence at a time. Every early return
     * leaves m_headers null, so any failure is retried on the next call. An exception from a load
     * call passes out to the caller.
     */
    synchronized List<Header> getHeaders()
    {
        if (m_headers == null)
        {
            try
            {
                // Redirects are turned off so Location headers can be read rather than followed.
                // The finally block turns them back on after every return or exception.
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
                            // The path runs from the first '/' after the scheme separator up to
                            // the next double quote.
                            _strDocRootPrefix = strResponse.substring(j, strResponse.indexOf("\"", j));
                        }
                        // otherwise, maybe there is some junk script
                        else if (strResponse.contains("meta http-equiv"))
                        {
                            // Takes the text between "=." and the next double quote, reduces it to
                            // its path and appends a '/'.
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
                        strResponse = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/videoinsight4/", null, null, 15000);

                        if (strResponse != null && strResponse.contains("Login"))
                        {
                            _strDocRootPrefix = "/videoinsight4/";
                        } else _strDocRootPrefix = "/";
                    }
                }

                List<Header> headers = new ArrayList<Header>();
                // ////////////////////////////////////////////////////////////////////////////////////
                String strLoginCookie;
                {
                    String strUrl = m_strUrlRoot + _strDocRootPrefix + "Login.aspx";
                    ArrayList<Header> outHeaders;

                    outHeaders = new ArrayList<Header>();
                    String strResponse = WebCamUtils.loadWebCamTextManual(strUrl, null, null, null, 15000, outHeaders);
                    // session cookie from the login page
                    strLoginCookie = WebCamUtils.getCookie(outHeaders);
                    if (strLoginCookie == null) return null;
                    headers.add(new Header("Cookie", strLoginCookie));
                    headers.addAll(WebCamUtils.getFirefoxRequestHeader());

                    String strValue = WebCamUtils.getHeaderValue(outHeaders, "Location");
                    // A Location that points at default.aspx and not at Login.aspx means the
                    // server admits this session without the form being posted.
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
                            strUrl = m_strUrlRoot + _strDocRootPrefix + "login.aspx";

                            // The tokens are URL-encoded here, and the user name and password come
                            // from the already-encoded getters.
                            String strPost = String.format("__VIEWSTATE=%1$s&__EVENTVALIDATION=%2$s&txtUserName=%3$s&txtPassword=%4$s&btnLogin=Login",
                                    EncodingUtils.urlEncode(strViewState),
                                    EncodingUtils.urlEncode(strEventValidation),
                                    getUsernameUrlEncoded(),
                                    getPasswordUrlEncoded());

                            // The form goes out as strPost with the session cookie, and only the
                            // response headers are kept. Both a new cookie and a Location must
                            // come back.
                            List<Header> postHeaders = WebCamUtils.getHeaders(strUrl, null, null, headers, strPost);
                            String strCookie = WebCamUtils.getCookie(postHeaders);
                            // check cookie
                            if (strCookie == null) return null;
                            // check redirect
                            strValue = WebCamUtils.getHeaderValue(postHeaders, "Location");
                            if (strValue == null) return null;
                            // The two cookies are joined, so "A=1" and "B=2" give "A=1; B=2". The
                            // header list is then rebuilt so only this combined Cookie header is
                            // sent.
                            strLoginCookie += "; " + strCookie;
                            headers.clear();
                            headers.add(new Header("Cookie", strLoginCookie));
                            headers.addAll(WebCamUtils.getFirefoxRequestHeader());
                        }
                    }
                }
                // ////////////////////////////////////////////////////////////////////////////////////

                // grab default page which lists cameras for which we need cid
                String strUrl = m_strUrlRoot + _strDocRootPrefix + "default.aspx";
                String strResponse = WebCamUtils.loadWebCamTextManual(strUrl, null, null, headers, 15000, null);
                int iIndex = StringUtils.indexOf(strResponse, "\"CameraList\":\"", 0, true);
                if (iIndex < 0) return null;
                // The list is the text from the found index after the "CameraList" key up to the
                // next double quote.
                String str = strResponse.substring(iIndex, strResponse.indexOf("\"", iIndex));

                // we now have a comma delimited list of ids for all of our cameras
                // pick the one for our camera instance (1 based)
                String[] allCids = str.split(",");
                // Instance numbers start at 1 and toint falls back to 1. Instance "3" picks
                // allCids[2] and needs at least three ids; an index out of range returns null.
                int iCamIndex = StringUtils.toint(getCamInstance(), 1) - 1;
                if (iCamIndex < 0 || iCamIndex >= allCids.length) return null;
                m_lCid = StringUtils.tolong(allCids[iCamIndex], -1);

                // A non-numeric id parses to -1 and is rejected just like 0. m_headers stays null,
                // so the login is redone on the next call.
                if (m_lCid > 0)
                {
                    m_headers = headers;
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

        {
            // _strDocRootPrefix and m_lCid are set at this point because getHeaders returned
            // non-null headers.
            String strUrl = m_strUrlRoot + _strDocRootPrefix + String.format(URL_PATH_IMAGE, m_lCid);

            int iScaleDown = getScaleState().getScaleDown(bForeground);

            bmp = WebCamUtils.loadWebCamBitmapManual(strUrl, null, null, iScaleDown, null, headers, null);
        }

        // if we fail, clear the headers so we log in again next time
        if (bmp == null) m_headers = null;

        return bmp;
    }
}
