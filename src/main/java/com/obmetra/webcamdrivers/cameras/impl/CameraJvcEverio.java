/*
 * Streams JPEG frames from a JVC Everio camera over a PHP session. It logs in through
 * session_auth.php, keeps the returned cookie in the per-host HostInfo headers, starts monitoring
 * with a JSON command, and then fetches single JPEGs from get_jpg.cgi. The socket response _sr is
 * kept between calls: two of every three frames reuse it, and the third opens a new one and may
 * refresh the session. Failures close the socket, and logout sends MonitorStop when a cookie is
 * stored and then closes the HostInfo. The zoom keys send camera-control commands with the same
 * session cookie.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.util.ArrayList;
import java.util.List;

public class CameraJvcEverio
extends CameraInterface.Stub {
    public static final String CAMERA_JVC_EVERIO = "JVC Everio";
    static final String URL_PATH_IMAGE = "/cgi-bin/get_jpg.cgi"; 
    static final int CAPABILITIES = 257;

    /**
     * Socket response reused across frames; it is null after disconnect, which sends the next
     * frame down the new-connection branch.
     */
    WebCamUtils.CreateSocketResponse _sr;
    /**
     * Time in ms of the last session_continue request or of login, compared against a 3000 ms
     * interval.
     */
    long _lLastSessionContinue;
    /**
     * Frames fetched since the last login; every third one opens a fresh connection.
     */
    int _iFrameCount;
    int _iLastPlace;
    
    public CameraJvcEverio(CameraProviderInterface cpi, String strUrlRoot, String strUsername, String strPassword) {
        super(cpi, strUrlRoot, strUsername, strPassword);
    }

    public static class CameraProvider
    extends CameraProviderInterface.ClassStub {
        public CameraProvider(String make, String cameraMakeModel) {
            super(make, cameraMakeModel, CAPABILITIES);
        }
        public String getComment() {
            return "Camera may timeout on re-connect. App will retry.";
        }
    }

    @Override
    public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground) {
        
        Bitmap bmBitmap = null;
        try {
            // Forces HTTP/1.1 on this thread for the whole call; the finally block clears it again
            // on every exit path.
            WebCamUtils.setThreadLocalHttpVersion("1.1");
            // Looked up by URL root and class; a null _headers list means no session has been set
            // up there yet.
            HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, getClass());
            List<Header> headers;
            {
                headers = hi._headers;
                if (null == hi._headers) {
                    _iLastPlace = 1;
                    // The header list is stored in HostInfo before login has succeeded; keep-alive
                    // and JSON content type go in now, and the Cookie only after login.
                    hi._headers = new ArrayList<Header>();
                    hi._headers.add(new Header("Connection", "keep-alive"));
                    hi._headers.add(new Header("Content-type", "application/json; charset=UTF-8"));
                    String strLoginUrl = m_strUrlRoot + "/php/session_auth.php";
                    // Login request with a 15 second timeout; the returned _sr carries the status
                    // code and response headers checked below.
                    _sr = WebCamUtils.createSocketResponse(strLoginUrl, getUsername(), getPassword(), hi._headers, 15000, (String)null, true);
                    String str = WebCamUtils.readResponseString(WebCamUtils.getLastUrlResponse()); // ignore
                    if ((null == _sr) || (200 != _sr.getStatusCode()) || (null == str)) {
                        logout();
                        return null; // go around again and re-attempt
                    }
                    // Set-Cookie: PHPSESSID=...; path=/
                    str = WebCamUtils.getHeaderValue(WebCamUtils.getHeaders(_sr.getResponseHeadersString()), "Set-Cookie");
                    if (null == str) {
                        logout();
                        return null; // go around again and re-attempt
                    }
                    // Keep only the name=value part: "PHPSESSID=abc; path=/" becomes
                    // "PHPSESSID=abc". A value with no ';', or one starting with ';', is kept
                    // whole.
                    int iIndexName = str.indexOf(';');
                    if (iIndexName > 0) {
                        str = str.substring(0, iIndexName);
                    }
                    hi._headers.add(new Header("Cookie", str));

                    String strCmdUrl = m_strUrlRoot + "/cgi-bin/cmd.cgi";
                    // Reuses the login connection in _sr to start monitoring at 640x360 JPEG and
                    // 15 fps; the status is then read back from _sr.
                    WebCamUtils.createSocketResponse(_sr, strCmdUrl, getUsername(), getPassword(), hi._headers, 15000, 
                            "{\"Command\":\"MonitorStart\",\"Params\":{\"Video\":{\"RequestType\":\"image\\/jpeg\",\"FrameRate\":15,\"Width\":640,\"Height\":360,\"AspectRatio\":\"16:9\"},\"Audio\":{\"RequestType\":\"audio\\/L16\"}}}",
                            
                            true);
                    str = WebCamUtils.readResponseString(WebCamUtils.getLastUrlResponse()); // ignore
                    if ((200 != _sr.getStatusCode()) || (null == str)) {
                        logout();
                        return null; // go around again and re-attempt
                    }
                    // A fresh session restarts the three-frame cycle at zero and starts the
                    // keep-alive timer now.
                    _iFrameCount = 0;
                    _lLastSessionContinue = System.currentTimeMillis();
                }
            }
            if (null == hi._headers) {
                return null;
            }
            int iSampleSize = getScaleState().getScaleDown(bForeground);
            
            String strUrl = m_strUrlRoot + URL_PATH_IMAGE + "?" + System.currentTimeMillis();
            // Pre-increment: frames 1 and 2 take this branch, while frames 3, 6, 9 and any frame
            // with no open _sr take the else branch.
            if ((++_iFrameCount % 3 != 0) && (null != _sr)) {
                _iLastPlace = 7;
                _sr.close(); // close all connections, only can do one!
                // The just-closed _sr is passed back into the overload that takes an existing
                // response.
                WebCamUtils.createSocketResponse(_sr, strUrl, getUsername(), getPassword(), hi._headers, 15000, (String)null, true);
                bmBitmap = WebCamUtils.readResponseBitmap(WebCamUtils.getLastUrlResponse(), iSampleSize, CameraInterface.END_MARKER_NONE);
                // session keep-alive is only sent on the reconnecting frames
                if ((null == bmBitmap) && !WebCamUtils.isThreadCancelled()) {
                    // A missing image that is not due to thread cancellation ends the session.
                    logout();
                    return null;
                }
                return bmBitmap;
            }
            else {
                _iLastPlace = 8;
                if (null != _sr) {
                    _sr.close(); // close all connections, only can do one!
                }
                // A new response replaces _sr, so the next reused frames and the keep-alive below
                // go over this connection.
                _sr = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), hi._headers, 15000, (String)null, true);
                bmBitmap = WebCamUtils.readResponseBitmap(WebCamUtils.getLastUrlResponse(), iSampleSize, CameraInterface.END_MARKER_NONE);
            }

            // A cancelled thread without an image is not treated as a failure and skips logout,
            // though the finally block still disconnects.
            if ((null != bmBitmap) || WebCamUtils.isThreadCancelled()) {
                if ((System.currentTimeMillis() - _lLastSessionContinue) > 3000L) {
                    _iLastPlace = 9;
                    String strSessionContinueUrl = m_strUrlRoot + "/php/session_continue.php";
                    // Sends session_continue over _sr and discards the reply; this happens at most
                    // once per 3000 ms.
                    WebCamUtils.createSocketResponse(_sr, strSessionContinueUrl, getUsername(), getPassword(), hi._headers, 15000, (String)null, true);
                    WebCamUtils.readResponseString(WebCamUtils.getLastUrlResponse()); // ignore

                    _lLastSessionContinue = System.currentTimeMillis();
                }
            }
            else {
                logout();
                return null;
            }
        }
        catch (OutOfMemoryError oom) {
            // On out-of-memory, the bitmap cache is emptied before asking for a collection.
            LastBitmapCache.clearCache();
            System.gc();
            Log.e(TAG, "OutOfMemoryError", oom);
        }
        catch (Exception e) {
            Log.d(TAG, "failed to get frame", e);
        }
        finally {
            WebCamUtils.setThreadLocalHttpVersion(null);
            // Every call that ends without a bitmap, including the early returns above, closes the
            // socket here.
            if (null == bmBitmap) {
                disconnect();
            }
        }

        return bmBitmap;
    }
    
    /**
     * Does nothing when _sr is already null, so repeated calls close the socket only once.
     */
    void disconnect() {
        if (null != _sr) {
            _sr.close();
            _sr = null;
        }
    }
    
    
    @Override
    public void lostFocus() {
        disconnect();
        super.lostFocus();
    }

    @Override
    public void logout() {
        // lostFocus runs first, so the frame socket is closed before the stop command is posted.
        lostFocus();
        
        HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, getClass());
        if (hi._headers != null) {
            // MonitorStop is sent only when login got as far as storing a Cookie header.
            String strCookie = WebCamUtils.getHeaderValue(hi._headers, "Cookie");
            if (strCookie != null) {
                try {
                    // Thread-cancel checks are turned off for the stop request and turned back on
                    // in finally, even if the post throws.
                    WebCamUtils.setIgnoreThreadCancelled(true);
                    List<Header> headers = new ArrayList<Header>();
                    // A separate header list with Connection: close is used, so the stored
                    // keep-alive headers are neither sent nor changed.
                    headers.add(new Header("Connection", "close"));
                    headers.add(new Header("Content-type", "application/json; charset=UTF-8"));
                    headers.add(new Header("Cookie", strCookie));
                    WebCamUtils.postWebCamTextManual(m_strUrlRoot + "/cgi-bin/cmd.cgi", getUsername(), getPassword(), 
                            headers, 15000, "{\"Command\":\"MonitorStop\"}");
                }
                catch (Exception e) {
                    Log.e(TAG, "logout exception", e);
                }
                finally {
                    WebCamUtils.setIgnoreThreadCancelled(false);
                }
            }
        }
        
        // HostInfo is closed while holding its lock.
        synchronized (hi) {
            hi.close();
        }        

        super.logout();
    }
    
    @Override
    public boolean zoomKeyDown(ZOOM iZoomInOut) {
        String strCmdUrl = m_strUrlRoot + "/cgi-bin/cmd.cgi";
        String str = null;

        // Only IN and OUT map to a command; any other ZOOM value leaves str null and returns
        // false.
        switch (iZoomInOut) {
            case IN:
                str = "{\"Command\":\"SetCamCtrl\",\"Params\":{\"Ctrl\":\"Tele\"}}";
                break;
            case OUT:
                str = "{\"Command\":\"SetCamCtrl\",\"Params\":{\"Ctrl\":\"Wide\"}}";
                break;
        }
        if (null != str) {
            HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, getClass());
            // Zoom needs an existing session cookie; without one, nothing is sent and the result
            // is false.
            if (hi._headers != null) {
                String strCookie = WebCamUtils.getHeaderValue(hi._headers, "Cookie");
                if (strCookie != null) {
                    List<Header> headers = new ArrayList<Header>();
                    headers.add(new Header("Connection", "close"));
                    headers.add(new Header("Content-type", "application/json; charset=UTF-8"));
                    headers.add(new Header("Cookie", strCookie));
                    // Success means the post returned a non-null reply.
                    str = WebCamUtils.postWebCamTextManual(strCmdUrl, getUsername(), getPassword(), headers, 15000, str);
                    if (null == str) {
                        return false;
                    }
                    return true;
                }
            }
        }
        return false;
    }

}
