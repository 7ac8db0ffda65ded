/*
 * Streams MJPEG frames from a hosted video service whose pages need a logged-in cookie. getHeaders
 * gets a cookie from the login page, caches it per host in a static map shared by all instances,
 * and validates it by posting the credentials. getUrlReal then loads the device page for the
 * camera instance and pulls out the stream URL, moving any embedded user:password into separate
 * fields. getBitmap opens the stream once, keeps it open while foreground frames arrive, and
 * removes the host's cached cookie on failure. The pan, zoom and preset methods send GET requests
 * with the same cookie headers.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CameraDigixVideo extends CameraInterface.Stub
{
    public static final String CAMERA_MAKE_MODEL = "Digix Surveillance Center";
    
    static final String TAG = CameraDigixVideo.class.getSimpleName();
    
    // caching
    static HashMap<String, String> g_hostToCookie = new HashMap<String, String>();
    
    static final int CAPABILITIES = 287;

    final static String URL_PATH = "/viewdevice.jsp?deviceid=%1$s";
    
    /**
     * The open MJPEG stream; null means getBitmap must connect again. endMarker and _s belong to
     * the same connection.
     */
    InputStream _is;
    byte[] endMarker;
    WebCamUtils.CreateSocketResponse _s;
    
    // username/pass for the mjpeg session
    String m_strUsernameReal, m_strPasswordReal;
    // url for the mjpeg session
    String m_strUrlReal;

    // the getHeaders() gets a cookie and logs in with it
    List<Header> m_headers;
    
    public CameraDigixVideo(CameraProviderInterface cameraProvider, String strUrl, String strUsername, String strPassword)
    {
        // The base class gets no URL. The root is one of two fixed service hosts, and the demo
        // host is chosen only when the given URL contains it.
        super(cameraProvider, null/*strUrl*/, strUsername, strPassword);
        
        if (strUrl.contains("http://demo.digixvideo.com"))
            m_strUrlRoot = "http://demo.digixvideo.com";
        else
            m_strUrlRoot = "http://login.digixvideo.com";
        
    }

    /**
     * Returns the cookie header list, or null when no cookie is obtained or the validation post
     * fails. A validated list is kept in m_headers, so later calls on this instance skip the
     * network, while a failed one is retried on every call.
     */
    List<Header> getHeaders()
    {
        synchronized (getClass()) // synch on the class because the cache is shared across devices (static)
        {
            if (m_headers == null)
            {
                // check cache
                String strCookie = g_hostToCookie.get(m_strUrlRoot);
                if (strCookie == null)
                {
                    // manually get the cookie
                    strCookie = WebCamUtils.getCookieManual(m_strUrlRoot + "/login.jsp", null/*strUsername*/, null/*strPassword*/, null/*cancelObj*/);
                    if (strCookie != null)
                        g_hostToCookie.put(m_strUrlRoot, strCookie);
                }
                if (strCookie != null)
                {
                    m_headers = new ArrayList<Header>();
                    m_headers.add(new Header("Cookie", strCookie));
                    int timeout = 15000;
                    
                    // posting here handles validating that it's a correct login
                    String strText = WebCamUtils.postWebCamTextManual(m_strUrlRoot + "/xt-validate.jsp", null, null, m_headers, timeout, "userid=" + getUsernameUrlEncoded() + "&password=" + getPasswordUrlEncoded());
                    // A null reply, or one that still points at the validation page, counts as a
                    // failed login.
                    if (strText == null || strText.contains("xt-validate.jsp"))
                    {
                        // bad username/password ?
                        m_headers = null; // don't cache bad sessions
                    }
                }
            }
        }
        return m_headers;
    }
    
    /**
     * Returns the stream URL, loading and parsing the device page only until a URL has been found.
     * On failure it returns null, and the next call tries again.
     */
    String getUrlReal()
    {
        if (m_strUrlReal == null)
        {
            List<Header> headers = getHeaders();
            
            String strText = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + String.format(URL_PATH, getCamInstance()), null/*user*/, null/*pass*/, headers, 15000);
            if (strText != null)
            {
                // javascript - look for url
                final String URL_SEARCH = "<PARAM NAME=\\\"URL\\\" VALUE=\\\"";
                // The tag sits inside a script string, so its quotes appear backslash-escaped; a
                // match at index 0 is not accepted.
                int iIndex1 = strText.indexOf(URL_SEARCH);
                if (iIndex1 > 0)
                {
                    iIndex1 += URL_SEARCH.length();
                    int iIndex2 = strText.indexOf("\\\"", iIndex1);
                    String url = strText.substring(iIndex1, iIndex2);
                    m_strUrlReal = url;
                    // check for username/pass embedded in URL
                    int iIndex3 = url.indexOf("://") + 3;
                    if (iIndex3 > 0 && url.indexOf("@", iIndex3) > 0)
                    {
                        String strUserPass = url.substring(iIndex3, url.indexOf("@", iIndex3));
                        // remove username and pass from URL
                        m_strUrlReal = m_strUrlReal.replace(strUserPass + "@", "");
                        // save username/pass
                        int iColon = strUserPass.indexOf(":");
                        m_strUsernameReal = iColon >= 0 ? strUserPass.substring(0, iColon) : strUserPass;
                        m_strPasswordReal = iColon >= 0 ? strUserPass.substring(iColon + 1) : "";
                    }
                }
            }
        }
        return m_strUrlReal;
    }
    
    @Override
    public Bitmap getBitmap(int desiredWidth, int desiredHeight, boolean bForeground)
    {
        Bitmap bitmap = null;

        // The first call may log in and load the device page before any stream is opened.
        final String url = getUrlReal();
        if (url != null)
        {
            if (_is == null)
            {
                try
                {
                    // Connects with the credentials taken from the URL; the frame end marker is
                    // derived from the response headers together with END_MARKER.
                    _s = WebCamUtils.createSocketResponse(url, m_strUsernameReal, m_strPasswordReal, null/*wifiSsid*/, WebCamUtils.READ_TIMEOUT, (String)null, true);
                    _is = _s.getInputStream();
                    endMarker = CameraUtils.getEndMarkerFromHeaders(_s.getResponseHeadersMap(), END_MARKER);
                }
                catch (Exception e)
                {
                    Log.d(TAG, "create mjpeg connection failed", e);
                }
            }
        }
        
        if (_is != null)
        {
            // The scale-down factor depends on whether the call is in the foreground.
            int iScaleDown = getScaleState().getScaleDown(bForeground);
            try
            {
                // Read errors are swallowed and leave bitmap null, so the check below closes the
                // stream.
                bitmap = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null/*pos*/, 0/*AvailableFiller*/);
            }
            catch (Exception e)
            {
            }
            // The stream stays open only while foreground frames keep arriving. A background
            // call, a missed frame or an interrupt closes it.
            if (!bForeground || bitmap == null || Thread.currentThread().isInterrupted())
                lostFocus();
        }
        
        // check for failure
        if (bitmap == null)
        {
            // bad session key?
            synchronized (getClass())
            {
                // The next getHeaders call on an instance whose m_headers is still null then
                // fetches a fresh cookie from the login page.
                g_hostToCookie.remove(m_strUrlRoot);
            }
        }
        
        return bitmap;
    }

    /**
     * Closes the stream and its connection and clears both fields, so getBitmap reconnects on its
     * next call.
     */
    @Override
    public void lostFocus()
    {
        CloseUtils.close(_is); _is = null;
        WebCamUtils.close(_s); _s = null;
    }

    @Override
    public String getUrlWebAdmin()
    {
        // Returns the stream URL if one was found, otherwise the service root.
        final String url = getUrlReal();
        return url != null ? url : m_strUrlRoot + "/";
    }

    @Override
    public boolean gotoHomePosition()
    {
        // Preset 0 serves as the home position, and any text reply counts as success.
        String urlForGet = m_strUrlRoot + "/xt-ptz.jsp?action=GETPRESET&val=0&deviceid=" + getCamInstance();
        String strText = WebCamUtils.loadWebCamTextManual(urlForGet, getUsername(), getPassword(), getHeaders(), 15000);
        return strText != null;
    }

    @Override
    public boolean gotoPreset(int iPreset)
    {
        String urlForGet = m_strUrlRoot + "/xt-ptz.jsp?action=GETPRESET&val=" + iPreset + "&deviceid=" + getCamInstance();
        String strText = WebCamUtils.loadWebCamTextManual(urlForGet, getUsername(), getPassword(), getHeaders(), 15000);
        return strText != null;
    }
    
    /**
     * Left and Down send -170 and Right and Up send 10, on the PAN or TILT action. Other
     * directions send nothing and return false; for the rest, the result is whether the request
     * returned text.
     */
    @Override
    public boolean panKeyDown(PanDirection panDirection)
    {
        boolean bOk = false;
        String urlForGet = null;
        switch (panDirection)
        {
        case Left:
            bOk = true;
            urlForGet = m_strUrlRoot + "/xt-ptz.jsp?action=PAN&val=-170&deviceid=" + getCamInstance();
            break;
        case Right:
            bOk = true;
            urlForGet = m_strUrlRoot + "/xt-ptz.jsp?action=PAN&val=10&deviceid=" + getCamInstance();
            break;
        case Up:
            bOk = true;
            urlForGet = m_strUrlRoot + "/xt-ptz.jsp?action=TILT&val=10&deviceid=" + getCamInstance();
            break;
        case Down:
            bOk = true;
            urlForGet = m_strUrlRoot + "/xt-ptz.jsp?action=TILT&val=-170&deviceid=" + getCamInstance();
            break;
        default:
            break;
        }
        if (urlForGet != null)
        {
            String strText = WebCamUtils.loadWebCamTextManual(urlForGet, getUsername(), getPassword(), getHeaders(), 15000);
            bOk = strText != null;
        }
        return bOk;
    }

    /**
     * IN sends a zoom value of 100 and OUT sends -9900; other values send nothing and return
     * false.
     */
    @Override
    public boolean zoomKeyDown(CameraInterface.ZOOM zoom)
    {
        boolean bOk = false;
        String urlForGet = null;
        switch (zoom)
        {
        case IN:
            bOk = true;
            urlForGet = m_strUrlRoot + "/xt-ptz.jsp?action=ZOOM&val=100&deviceid=" + getCamInstance();
            break;
        case OUT:
            bOk = true;
            urlForGet = m_strUrlRoot + "/xt-ptz.jsp?action=ZOOM&val=-9900&deviceid=" + getCamInstance();
            break;
        default:
            break;
        }
        if (urlForGet != null)
        {
            String strText = WebCamUtils.loadWebCamTextManual(urlForGet, getUsername(), getPassword(), getHeaders(), 15000);
            bOk = strText != null;
        }
        return bOk;
    }

    /**
     * The camera instance typed into the channel field is used as the deviceid in every request.
     */
    public static class CameraProvider extends CameraProviderInterface.ClassStub
    {
        public CameraProvider(String make, String cameraMakeModel)
        {
            super(make, cameraMakeModel, CAPABILITIES);
        }
        
        @Override
        public String getComment()
        {
            return "Host/IP fields are ignored (defaults to www.digixvideo.com). Enter the camera's \"deviceid\" (i.e. '41') in the Ch.# field.";
        }
        
    }

    
}
