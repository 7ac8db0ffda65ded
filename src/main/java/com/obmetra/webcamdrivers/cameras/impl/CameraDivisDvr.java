/*
 * Loads JPEG snapshots from a recorder after a form login. A static map shared by all instances
 * holds the time of the last successful login for each URL root. getBitmap logs in again when
 * there is no entry or the entry is older than three minutes, and requests the snapshot only when
 * a login is current. The snapshot request itself carries no credentials.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.net.HttpURLConnection;
import java.util.HashMap;

public class CameraDivisDvr extends CameraInterface.Stub
{
    static final String TAG = CameraDivisDvr.class.getSimpleName();
    
    public static final String CAMERA_DIVIS_DVR = "DiVis DVR";
    public static final String CAMERA_HDS_DVR = "HDS DVR";
    public static final String CAMERA_TALON_DVR = "Talon DVR";
    
    final static int CAPABILITIES = 17;
    
    final static String URL_PATH_JPEG = "/special/Cam%1$s.jpg";
    
    /**
     * A null value marks a failed login, so the next call retries at once.
     */
    static HashMap<String /*url*/, Long /*last login*/> g_lastLoggedIn;
    
    public CameraDivisDvr(CameraProviderInterface cameraProvider, String strUrl, String strUsername, String strPassword)
    {
        super(cameraProvider, strUrl, strUsername, strPassword);
        if (g_lastLoggedIn == null)
            g_lastLoggedIn = new HashMap<String, Long>();
    }

    @Override
    public Bitmap getBitmap(int desiredWidth, int desiredHeight, boolean bForeground)
    {
        Bitmap bitmap = null;

        // re-login if this is the first time for this session OR it's been 3 min
        Long lastLoggedIn;
        // The lock is held across the login post, so concurrent calls for any URL root wait for
        // it.
        synchronized (g_lastLoggedIn)
        {
            lastLoggedIn = g_lastLoggedIn.get(m_strUrlRoot);
            // 3 * 60 * 1000 is 180000 ms.
            if (lastLoggedIn == null || System.currentTimeMillis() - lastLoggedIn > 3 * 60 * 1000)
            {
                lastLoggedIn = null; // assume failed, confirm
                try
                {
                    int timeout = 15000;
                    String urlForPost = m_strUrlRoot + "/infoph2";
                    String strPostParams = "id=" + getUsernameUrlEncoded() + "&pwd=" + getPasswordUrlEncoded() + "&Submit.x=22&Submit.y=28&Submit=Submit";
                    String strText = WebCamUtils.postWebCamTextManual(urlForPost, null, null, null, timeout, strPostParams);
                    // A reply containing "Log Out" counts as logged in; "Access denied" is
                    // additionally recorded as an HTTP 401 last response.
                    if (strText != null && strText.contains("Log Out"))
                    {
                        lastLoggedIn = System.currentTimeMillis(); // success!
                    }
                    else
                    {
                        if (strText != null && strText.contains("Access denied"))
                        {
                            WebCamUtils.getLastUrlResponse().set(null/*urlReq*/, HttpURLConnection.HTTP_UNAUTHORIZED/*response*/, -1, null);
                        }
                        lastLoggedIn = null;
                    }
                    g_lastLoggedIn.put(m_strUrlRoot, lastLoggedIn);
                }
                catch (Exception e)
                {
                    // An exception leaves the map unchanged and lastLoggedIn null, so this call
                    // returns null.
                    Log.e(TAG, "failed to parse/login to DiVis dvr: " + m_strUrlRoot, e);
                }
            }
        }
        if (lastLoggedIn != null)
        {
            // The instance string goes straight into the path, so "2" gives "/special/Cam2.jpg".
            String urlForGet = m_strUrlRoot + String.format(URL_PATH_JPEG, getCamInstance());
            bitmap = WebCamUtils.loadWebCamBitmapManual(urlForGet, null/*username*/, null/*password*/, getScaleState().getScaleDown(bForeground));
        }
        
        return bitmap;
    }

    public static class CameraProvider extends CameraProviderInterface.ClassStub
    {
        public CameraProvider(String make, String cameraMakeModel)
        {
            super(make, cameraMakeModel, CAPABILITIES);
        }
    }

}
