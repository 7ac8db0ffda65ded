/*
 * Fetches still images from a DVR's HTTP interface after a password login. getBitmap first
 * resolves the real root through a 302-redirect helper, then under a class-wide lock obtains a
 * THREAD_ID (logging in only when none is cached for the root). It switches the displayed channel
 * only when the cached channel differs and loads the image for that thread. The two static maps
 * tie together all instances on the same root, and the lock keeps their login, switch and fetch
 * steps from interleaving. lostFocus logs out, drops the cached id only on a recognised logout
 * reply, and always forgets the channel; getBitmap calls it whenever a fetch fails.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.crypto.HmacUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CameraGeDvr extends CameraInterface.Stub
{
    public static final String CAMERA_GE_TVR30 = "GE TVR30";
    public static final String CAMERA_UTC_TVR30 = "UTC TVR30";
    public static final String CAMERA_OPTIVIEW_DVRMINIH4 = "Optiview DVRMINIH4";
    public static final String CAMERA_ARM_H264_LITE_DVR = "Arm H.264 Lite DVR";
    public static final String CAMERA_SPECO_T_SERIES = "Speco Tech TH/TL DVR";
    public static final String CAMERA_SUPERCIRCUITS_16DVR = "SuperCircuits 16CH DVR";

    public static final String CAMERA_SCD_DVR1650N = "SCD DVR1650N";
    public static final String CAMERA_SCD_DVR4050N = "SCD DVR4050N";

    static final int CAPABILITIES = 17;

    static final String URL_PATH_IMAGE = "/ivop.get?action=live&THREAD_ID=";

    /**
     * Root after following any HTTP 302 redirect; requests go here while the shared maps stay
     * keyed by the configured m_strUrlRoot.
     */
    String _strRealUrlRoot;

    /**
     * Channel last selected on the DVR per root; a missing entry forces a showch.set before the
     * next image.
     */
    static final Map<String, String> g_lastCamInstance = Collections.synchronizedMap(new HashMap<String, String>());
    /**
     * Login THREAD_ID per root, reused by every instance on that root until lostFocus sees a
     * logout reply.
     */
    static final Map<String, String> g_lastThreadId = Collections.synchronizedMap(new HashMap<String, String>());

    public CameraGeDvr(CameraProviderInterface provider, String urlRoot, String strUsername, String strPassword)
    {
        super(provider, urlRoot, strUsername, strPassword);

        getScaleState().setInitialScaleDown(1, 1);

        // g_lastThreadId and g_lastCamInstance are shared across instances, keyed by URL root.
        // They are synchronized maps, so this needn't wait for the class lock a frame fetch holds.
        g_lastCamInstance.remove(m_strUrlRoot);
    }

    /**
     * Returns the cached id or performs a two-step login; getBitmap calls it under the class lock,
     * so two instances never log in at once.
     */
    String getThreadId()
    {
        String str = g_lastThreadId.get(m_strUrlRoot);
        if (str == null)
        {
            List<Header> headers = new ArrayList<Header>();
            headers.add(new Header("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 6.1; en-US; rv:1.9.2.3) Gecko/20100401 Firefox/3.6.3"));

            str = WebCamUtils.loadWebCamTextManual(_strRealUrlRoot + "/", null, null, headers, 15 * 1000);
            if (str == null) return null;

            // Login key from the login page.
            final String STR_TAG_KEY = "key=";
            // e.g. a page containing key=abc123" yields the key abc123; an index of 0 is treated
            // the same as a missing tag.
            int iIndexKeyStart = str.indexOf(STR_TAG_KEY);
            if (iIndexKeyStart <= 0) return null;
            iIndexKeyStart += STR_TAG_KEY.length();
            int iIndexKeyEnd = str.indexOf('\"', iIndexKeyStart);
            String strKey = str.substring(iIndexKeyStart, iIndexKeyEnd);

            // The login URL carries the HMAC-MD5 of the password keyed with this page key, not the
            // password itself.
            String strHmacPassword = HmacUtils.generateHmacMd5ForPassword(strKey, this.getPassword());

            String strLoginUrl = _strRealUrlRoot + "/";
            strLoginUrl += "mlogin.get?account=" + getUsernameUrlEncoded() + "&passwd=" + strHmacPassword + "&key=" + strKey + "&Submit=Login";

            str = WebCamUtils.loadWebCamTextManual(strLoginUrl, null, null, 15 * 1000);
            if (str == null) return null;

            // Thread id from the login response.
            final String STR_TAG_ID= "id=";
            // e.g. a reply containing id=42& yields thread id 42, which is cached only after
            // extraction succeeds.
            iIndexKeyStart = str.indexOf(STR_TAG_ID);
            if (iIndexKeyStart <= 0) return null;
            iIndexKeyStart += STR_TAG_ID.length();
            iIndexKeyEnd = str.indexOf('&', iIndexKeyStart);
            str = str.substring(iIndexKeyStart, iIndexKeyEnd);

            g_lastThreadId.put(m_strUrlRoot, str);
        }
        return str;
    }

    @Override
    public Bitmap getBitmap(int width, int height, boolean bForeground)
    {
        // Resolved once per instance; a null result leaves the field null, so the next call tries
        // again.
        if (_strRealUrlRoot == null)
        {
            _strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
        }

        if (_strRealUrlRoot == null)
        {
            return null;
        }

        Bitmap bmp;
        // Class-wide lock: every instance waits here whatever its root, so login, channel switch
        // and fetch never interleave on the shared maps.
        synchronized(CameraGeDvr.class)
        {
            String strThreadId = getThreadId();
            if (strThreadId == null) return null;

            String strCamInstance = getCamInstance();
            String strLastCamInstance = g_lastCamInstance.get(m_strUrlRoot);
            // e.g. last channel 1 and now 3 sends showch.set?channel=3&THREAD_ID=42; an unchanged
            // channel skips the request.
            if (strLastCamInstance == null || !strLastCamInstance.equals(strCamInstance))
            {
                String strSetChannelUrl = _strRealUrlRoot + "/showch.set?channel=" + strCamInstance + "&THREAD_ID=" + strThreadId;
                String str = WebCamUtils.loadWebCamTextManual(strSetChannelUrl, getUsername(), getPassword(), 15 * 1000);
                if (str == null)
                {
                  // Logs out and forgets the channel while still holding the lock; Java monitors
                  // are reentrant, so lostFocus re-entering it does not block.
                  this.lostFocus();
                  return null;
                }
                // Recorded only after the switch request returned text.
                g_lastCamInstance.put(m_strUrlRoot, strCamInstance);
            }

            String strUrl = _strRealUrlRoot + URL_PATH_IMAGE + strThreadId;

            // The scale-down factor depends on whether the caller is in the foreground.
            int iScaleDown = getScaleState().getScaleDown(bForeground);
            bmp = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
        }

        // Runs outside the lock; lostFocus takes it again.
        if (bmp == null)
        {
            lostFocus();
        }

        return bmp;
    }

    @Override
    public void lostFocus()
    {
        synchronized(CameraGeDvr.class)
        {
            String strThreadId = g_lastThreadId.get(m_strUrlRoot);
            if (strThreadId != null)
            {
                String strUrl;
                strUrl = _strRealUrlRoot + "/Forcekick.set?ITSELF=1&THREAD_ID=" + strThreadId + "&Logout=Logout";

                String str;
                try
                {
                    // The flag is switched on only around the logout request and reset in finally,
                    // even if the load throws.
                    WebCamUtils.setIgnoreThreadCancelled(true);
                    str = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15 * 1000);
                    // Only these replies drop the cached id; a null or other reply keeps it, and
                    // the next getThreadId reuses it without logging in.
                    if (str != null && (str.contains("Disconnected") || str.contains("Authentication Error"))) g_lastThreadId.remove(m_strUrlRoot);
                }
                finally
                {
                    WebCamUtils.setIgnoreThreadCancelled(false);
                }
            }

            // Forgetting the channel makes the next getBitmap send showch.set again.
            g_lastCamInstance.remove(m_strUrlRoot);
        }
    }

    @Override
    public boolean needsPossibleDeinterlace()
    {
        return true;
    }

    /**
     * Provider registering the shared capability value; its comment tells users the DVR needs Dual
     * Streaming mode enabled.
     */
    public static class CameraProvider extends CameraProviderInterface.ClassStub
    {
        public CameraProvider(String strBrand, String strModel)
        {
            super(strBrand, strModel, CAPABILITIES);
        }

        @Override
        public String getComment()
        {
            return "Must enable Dual Streaming mode in DVR settings.";
        }
    }
}
