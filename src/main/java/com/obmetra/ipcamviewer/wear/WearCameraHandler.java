/*
 * Keeps at most one camera connection open for watch requests and reuses it while requests target
 * the same camera id. Every public operation calls selectCamera first. Switching to a different id
 * logs out the previous camera and then builds a new one from its database row. All instance
 * methods synchronize on the single instance, so selection and use of the camera cannot interleave
 * between callers.
 */
package com.obmetra.ipcamviewer.wear;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdatabase.WebCamCamerasDb;
import com.obmetra.webcamdatabase.WebCamCamerasDbCache;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

public class WearCameraHandler {
    static final String TAG = "WearCameraHandler";

    /**
     * Created once by getSingleton and never reset.
     */
    static WearCameraHandler g_singleton;

    Context _ctx;
    CameraRow _cameraRow;
    CameraInterface _camInstance;
    long _lLastFrameFromCacheMillis;

    private WearCameraHandler(Context ctx) {
        // Only the application context is kept, so this long-lived object does not hold on to the
        // caller's Context.
        _ctx = ctx.getApplicationContext();
    }

    /**
     * Returns true when _camInstance is ready for cameraId. It returns false when the row cannot
     * be found or the camera cannot be created.
     */
    synchronized boolean selectCamera(int cameraId) {
        // short-circuit if we're already connected to cameraId
        if(_cameraRow != null && _cameraRow._id == cameraId)
            return true;

        // log out of the currently selected camera
        if(_camInstance != null) {
            logout();
        }

        // Tries the row cache first and opens the database only on a cache miss.
        CameraRow cr = WebCamCamerasDbCache.fetchRow(cameraId);

        WebCamCamerasDb ad = null;
        if(cr == null) {
            try {
                ad = new WebCamCamerasDb(_ctx);
                ad.open();

                cr = ad.fetchRow(cameraId);
            }
            catch(Exception e) {
                Log.e(TAG, "selectCamera", e);
            }
            finally {
                if(ad != null)
                    ad.close();
            }
        }

        CameraInterface cam = null;

        if(cr != null) {
            try {
                // The camera's options, port overrides and wake-on-LAN settings are applied from
                // the row before it is used.
                cam = CameraFactory.getSingleton().createCamera(_ctx, cr.type, cr.url, cr.username, cr.password, cr.camInstance);
                cam.setBitOptions(cr.bitOptions);
                cam.setPortOverrides(cr.getPortOverrideMap());
                cam.setWakeOnLanInfo(cr.wakeOnLan);
            }
            catch(Exception e) {
                Log.e(TAG, "selectCamera", e);
            }
        }

        // sanity checks
        if(cr == null || cam == null)
            return false;

        // Fields are set only after both lookup and creation succeed. On failure the old camera is
        // already logged out, so nothing stays selected.
        _cameraRow = cr;
        _camInstance = cam;

        return true;
    }

    /**
     * releases the currently selected camera
     */
    public synchronized void logout() {
        if(_camInstance != null) {
            // Afterwards both fields are cleared, so the next selectCamera rebuilds the camera
            // even for the same id.
            CameraUtils.logout(_camInstance);
        }

        _cameraRow = null;
        _camInstance = null;
    }

    public synchronized Bitmap getBitmap(int cameraId, int maxWidth, int maxHeight) {
        Bitmap bmp = null;

        // Calls selectCamera, which is synchronized on this same instance, so the nested call does
        // not block.
        if(selectCamera(cameraId)) {
            try {
                // request a frame of at most maxWidth x maxHeight
                bmp = _camInstance.getBitmap(maxWidth, maxHeight, true);
                if(bmp != null) {
                    // Records the returned frame size against the 320x240 bounds before the
                    // per-camera image options are applied.
                    _camInstance.getScaleState().setLastSize(bmp, maxWidth, maxHeight, true);
                    bmp = CameraUtils.performImageOptions(_camInstance, bmp);
                }
            }
            catch(OutOfMemoryError e) {
                // free cached bitmaps and flag the out-of-memory state
                LastBitmapCache.clearCache();
                // No Bitmap is returned after an out-of-memory error, so the finally block also
                // disconnects.
                LastBitmapCache.setOutOfMemory();
            }
            catch(Exception e) {
                Log.e(TAG, "getBitmap", e);
            }
            finally {
                if(bmp == null) {
                    // Disconnects after any failed or empty frame but leaves the camera selected,
                    // so the next request for this id reuses the same instance.
                    CameraUtils.disconnect(_camInstance, false, true);
                }
            }
        }

        return bmp;
    }

    public synchronized boolean doRelay(int cameraId, boolean on) {
        boolean bSuccess = false;

        if(selectCamera(cameraId)) {
            try {
                // Always drives relay index 0. A camera without relays reports false or throws,
                // and both leave bSuccess false.
                bSuccess = _camInstance.setRelay(0, on);
            }
            catch(Exception e) {
                Log.e(TAG, "doRelay", e);
            }
        }

        return bSuccess;
    }

    public synchronized boolean gotoPreset(int cameraId, int iPreset) {
        boolean bSuccess = false;

        if(selectCamera(cameraId)) {
            try {
                bSuccess = _camInstance.gotoPreset(iPreset);
            }
            catch(Exception e) {
                Log.e(TAG, "gotoPreset", e);
            }
        }

        return bSuccess;
    }
    
    /**
     * The outer unsynchronized check avoids locking once the instance exists. The inner check
     * stops two first callers from both constructing it.
     */
    public static WearCameraHandler getSingleton(Context ctx) {
        if(g_singleton == null) {
            synchronized(WearCameraHandler.class) {
                if(g_singleton == null)
                    g_singleton = new WearCameraHandler(ctx);
            }
        }

        return g_singleton;
    }
}
