/*
 * Reaches a camera through a hosted monitoring service rather than the camera's own address. It
 * logs in with the user's credentials to get a cookie and reads the camera's MAC address from the
 * service's main page. That MAC then serves as the key for snapshot and live-view requests. The
 * cookie and MAC are cached on a HostInfo shared by every instance with the same service root,
 * user name and class, and double-checked locking on that object guards them. getBitmap picks a
 * snapshot or RTSP by foreground state and calls logout on failure, which closes the shared
 * HostInfo under its lock.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.util.ArrayList;
import java.util.List;

public class CameraYcamHomeMonitor extends CameraStubRtsp {
    public final static String              CAMERA_YCAM_HOME_MONITOR = "Y-Cam HomeMonitor";
    final static String                     TAG = "CameraYcamHomeMonitor";
    final static int                        CAPABILITIES = 4113;
    /**
     * EncodingUtils.decodeVar turns this into the snapshot path, and getSnapshot appends the
     * session key to it.
     */
    final static String                     URL_PATH_IMAGE = "_.-*bpIKiaTREjKhFOBRU9GAcAEgMhJB1PEhg5dAQAAU0=";
    
    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String strCategory, String strModel) {
            super(strCategory, strModel, CAPABILITIES);
        }
        @Override
        public String getComment () {
            return "Put monitor.y-cam.com into IP field.";
        }
    }

    /** Constructor */
    public CameraYcamHomeMonitor(CameraProviderInterface cameraProvider, String strUrlRoot, String strUserName, String strPassword) {
        // The supplied strUrlRoot is ignored; every instance uses the fixed service root.
        super(cameraProvider, "https://monitor.y-cam.com", strUserName, strPassword);
    }
    
    public String getUrlRoot() {
        // Built once from root, Ch.# and user name, so two cameras on one account get different
        // values when their Ch.# differs.
        if (m_strCamHash == null)
            m_strCamHash = m_strUrlRoot + "/" + getCamInstance() + "/" + getUsername();
        return m_strCamHash;
    }

    HostInfo getHostInfo () {
        // Keyed by root and user name only, not Ch.#, so all cameras on one account share one
        // login cookie and one cached MAC.
        return HostInfo.getHostInfo(m_strUrlRoot + "/" + getUsername(), getClass());
    }
    
    List<Header> getRequestHeaders () {
        // Returns the cached Cookie header list, logging in first if none is stored. The unlocked
        // read avoids taking the lock once a cookie exists. The second read inside the lock stops
        // two threads from logging in at once.
        List<Header> headers = null;
        HostInfo hostInfo = getHostInfo();
        if ((headers = hostInfo._headers) == null) {
            synchronized(hostInfo) {
                if ((headers = hostInfo._headers) == null) {
                    String strUrl = "https://monitor.y-cam.com/login.php";
                    // Credentials are URL-encoded before going into the form body.
                    String strPost = String.format("uname=%1$s&password=%2$s&tzname=America/Los_Angeles", getUsernameUrlEncoded(), getPasswordUrlEncoded());
                    String cookie = WebCamUtils.getCookieManual(strUrl, getUsername(), getPassword(), strPost);
                    // A null or empty cookie stores nothing, so the method returns null and the
                    // next call tries to log in again.
                    if (!StringUtils.isEmpty(cookie)) {
                        headers = new ArrayList<Header>();
                        headers.add(new Header("Cookie", cookie));
                        hostInfo._headers = headers;
                    }
                }
            }
        }
        return headers;
    }
    
    /**
     * Logs in through getRequestHeaders first; returns null while no login cookie is stored.
     */
    String getMacAddress () {
        String strMacAddress = null;
        // Called for its effect of ensuring a login cookie is stored on the shared HostInfo.
        getRequestHeaders();
        HostInfo hostInfo = getHostInfo();
        // If we did a successful login and we still need the mac address, go for it.
        if (hostInfo._headers != null && hostInfo._strSessionKey == null) {
            synchronized(hostInfo) {
                if (hostInfo._headers != null && hostInfo._strSessionKey == null) {
                    String strUrlMainPage = "https://monitor.y-cam.com/main.php";
                    String strPage = WebCamUtils.loadWebCamTextManual(strUrlMainPage, getUsername(), getPassword(), hostInfo._headers, 15000);
                    // Ch.# picks which MAC entry on the page is read. The default of 1 gives index
                    // 0 and the marker id="mac0" value=".
                    int videoInstance = StringUtils.toint(m_strCamInstance, 1) - 1;
                    String strStart = String.format("id=\"mac%1$d\" value=\"", videoInstance);
                    strMacAddress = StringUtils.getValueBetween(strPage, strStart, "\"");
                    // Only a non-empty value is cached; otherwise the key stays null and the page
                    // is fetched again on the next call.
                    if (!StringUtils.isEmpty(strMacAddress)) {
                        hostInfo._strSessionKey = strMacAddress;
                    }
                }
            }
        }
        // Read from the shared HostInfo, so the value may have been stored by another instance on
        // the same account.
        return hostInfo._strSessionKey;
    }

    Bitmap getSnapshot (int iWidth, int iHeight, boolean bForeground) {
        String strSessionKey = getMacAddress();
        // Null when the login or the MAC lookup failed; getBitmap then logs out.
        if (strSessionKey == null)
            return null;
        int iFraction = getScaleState().getScaleDown(bForeground);
        String strUrlJpeg = "https://monitor.y-cam.com" + EncodingUtils.decodeVar(URL_PATH_IMAGE) + strSessionKey;
        HostInfo hostInfo = getHostInfo();
        // The stored login cookie is sent as a request header with the image request.
        return WebCamUtils.loadWebCamBitmapManual(strUrlJpeg, getUsername(), getPassword(), iFraction, null, hostInfo._headers);
    }
    
    
    @Override
    protected String getRtspUrl(int iWidth, int iHeight, boolean bForeground) {
        String strRtspUrl = null;
        String strSessionKey = getMacAddress();
        if (strSessionKey != null) {
            // Asks the service for the live-view address of this MAC, sending the login cookie.
            // The JSON reply is searched as plain text for the LiveView value.
            String strUrlRtspRequest = "https://monitor.y-cam.com/ajax/getLiveview.php?mac=" + strSessionKey;
            HostInfo hostInfo = getHostInfo();
            String strPage = WebCamUtils.loadWebCamTextManual(strUrlRtspRequest, getUsername(), getPassword(), hostInfo._headers, 15000);
            // |{"LiveView":"rtsp://203.0.113.10:25432/...","SecondaryRTSP":""}
            strRtspUrl = StringUtils.getValueBetween(strPage, "{\"LiveView\":\"", "\"");
        }

        // Null when no session key was found or the reply has no LiveView field.
        return strRtspUrl;
    }
    
    @Override
    public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground) {
        Bitmap bmp = null;
        // In the background, a single snapshot is fetched. In the foreground, the superclass RTSP path
        // supplies the frame. A cancelled thread skips the logout below, so cancellation alone
        // does not drop the shared login.
        if (!bForeground) 
            bmp = getSnapshot(iWidth, iHeight, bForeground);
        else
            bmp = super.getBitmap(iWidth, iHeight, bForeground);
        // Log out on failure so the next request logs in again.
        if (bmp == null && !WebCamUtils.isThreadCancelled())
            logout();
        return bmp;
    }
    
    public void logout() {
        HostInfo hostInfo = getHostInfo();
        synchronized(hostInfo) {
            // Closed under its own lock so it can't interleave with the login or MAC lookup blocks
            // that lock the same object.
            hostInfo.close();
        }
        // The superclass logout runs after the shared state is closed.
        super.logout();
    }

}
