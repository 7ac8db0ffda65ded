/*
 * Process-wide static caches for camera display: the last frame bitmap per key with the time it
 * was stored, placeholder bitmaps decoded lazily from resources, an out-of-memory notification
 * throttle, and a small map from original to real URLs. Callers store frames with setBitmap and
 * read them back with getLastBitmap and getLastBitmapTime. The prune methods drop frames by age,
 * and also by count above MAX_CACHE_SIZE. Placeholder decoding and the URL map share the class
 * lock, while the frame map relies on ConcurrentHashMap and volatile entry fields.
 */
package com.obmetra.webcamdrivers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obmetra.common.LRUCache;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class LastBitmapCache {

    /**
     * One cached frame; both fields are volatile so readers on other threads see a replaced bitmap
     * and its timestamp without locking.
     */
    static class CacheInfo {
        volatile long _lMillis;
        volatile Bitmap _bitmap;
    }

    /**
     * Keyed by the caller's string; all mutation goes through setBitmap, clearCache and the prune
     * methods below.
     */
    static ConcurrentHashMap<String, CacheInfo> g_cache = new ConcurrentHashMap<String, CacheInfo>();
    /**
     * Time of the last prunePeriodically run; starting at 0 makes the first call always prune.
     */
    static long g_lastPruneMillis = 0;

    /**
     * Size threshold for pruneSizeAndOldMillis: nothing is pruned by count until the map holds
     * more than 40 entries.
     */
    static final int MAX_CACHE_SIZE = 40;

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Loading/Not available

    static volatile Bitmap g_bitmapLoading;
    static boolean _bMirroredLoading = false;

    /**
     * Returns null when res is null and nothing has been decoded yet, so callers must handle a
     * missing placeholder.
     */
    public static Bitmap getBitmapLoading(Resources res)
    {
        if (g_bitmapLoading == null && res != null)
            synchronized(LastBitmapCache.class)
            {
                // Rechecked under the class lock so two threads racing past the outer check decode
                // the resource only once.
                if (g_bitmapLoading == null) {
                    g_bitmapLoading = BitmapFactory.decodeResource(res, R.drawable.loading);
                }
            }
        return g_bitmapLoading;
    }

    // Special cased. This replaces the original g_bitmapLoading!
    public static void mirrorBitmapLoading(Context ctx)
    {
        // After the first call the mirrored bitmap stays in g_bitmapLoading for the life of the
        // process, and later calls do nothing.
        if (!_bMirroredLoading) {
            _bMirroredLoading = true;
            Bitmap bmTemp = getBitmapLoading(ctx.getResources());
            // flipped horizontally, affects all uses.
            g_bitmapLoading = new WebCamUtils.RotateMirror(0, true).rotateAndMirror(bmTemp, false);
        }
    }

    static volatile Bitmap g_bitmapNotAvailable;

    /**
     * Same lazy, locked, decode-once pattern as getBitmapLoading, for the not-available
     * placeholder.
     */
    public static Bitmap getBitmapNotAvailable(Resources res)
    {
        if (g_bitmapNotAvailable == null && res != null)
            synchronized(LastBitmapCache.class)
            {
                if (g_bitmapNotAvailable == null) {
                    g_bitmapNotAvailable = BitmapFactory.decodeResource(res, R.drawable.not_available);
                }
            }
        return g_bitmapNotAvailable;
    }

    static volatile Bitmap g_bitmapOffSchedule;

    /**
     * Same lazy decode-once pattern, for the off-schedule placeholder.
     */
    public static Bitmap getBitmapOffSchedule(Resources res)
    {
        if (g_bitmapOffSchedule == null && res != null)
            synchronized(LastBitmapCache.class)
            {
                if (g_bitmapOffSchedule == null) {
                    g_bitmapOffSchedule = BitmapFactory.decodeResource(res, R.drawable.off_schedule);
                }
            }
        return g_bitmapOffSchedule;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // setBitmap/getLastBitmap

    // returns previous bitmap when removing (bm null)
    public static Bitmap setBitmap(String strKey, Bitmap bm)
    {
        // A non-null bm stores or refreshes and always returns null; a null bm removes the key and
        // returns what was cached.
        if (bm != null) {
            CacheInfo ci = g_cache.get(strKey);
            if (ci == null) {
                ci = new CacheInfo();
                ci._bitmap = bm;
                ci._lMillis = System.currentTimeMillis();
                g_cache.put(strKey, ci);
            }
            else if (bm.getConfig() == Bitmap.Config.RGB_565 || ci._bitmap != bm) {
                // Reached when a different bitmap arrives, or when an RGB_565 bitmap arrives even
                // if it is the same instance; re-storing the same non-RGB_565 instance leaves the
                // timestamp unchanged.
                ci._bitmap = bm;
                ci._lMillis = System.currentTimeMillis();
            }
        }
        else {
            CacheInfo ci = g_cache.remove(strKey);
            if (ci != null)
                return ci._bitmap;
        }
        return null;
    }

    public static Bitmap getLastBitmap(String strKey)
    {
        if (strKey != null) {
            CacheInfo ci = g_cache.get(strKey);
            if (ci != null)
                return ci._bitmap;
        }
        return null;
    }

    /**
     * Returns 0 for a null or unknown key, the same value an age check sees as very old.
     */
    public static long getLastBitmapTime(String strKey)
    {
        if (strKey != null) {
            CacheInfo ci = g_cache.get(strKey);
            if (ci != null)
                return ci._lMillis;
        }
        return 0;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Out of memory

    static volatile long g_lOutOfMemoryAtMillis;
    static volatile long g_lOutOfMemorySuppressMillis;

    /**
     * Only the first call of an episode records the time; later calls before
     * shouldNotifyOutOfMemory resets the state keep the original time but still request a GC.
     */
    public static void setOutOfMemory()
    {
        // propagate only first for X seconds
        if (g_lOutOfMemoryAtMillis == 0) {
            g_lOutOfMemoryAtMillis = System.currentTimeMillis();
            g_lOutOfMemorySuppressMillis = 0;
        }
        System.gc();
    }

    /**
     * Example: setOutOfMemory at 0 s, then calls at 1 s (true, starts suppression), 3 s (false), 7
     * s (false and clears both times), so the next setOutOfMemory starts a new episode that
     * notifies again.
     */
    public static boolean shouldNotifyOutOfMemory()
    {
        if (g_lOutOfMemoryAtMillis > 0) {
            if (g_lOutOfMemorySuppressMillis == 0) {
                g_lOutOfMemorySuppressMillis = System.currentTimeMillis();
                return true;
            }
            else if (System.currentTimeMillis() - g_lOutOfMemorySuppressMillis >= 5*1000) {
                // Clearing here, five seconds after the notification, is what allows a later
                // out-of-memory event to be reported again.
                g_lOutOfMemoryAtMillis = 0;
                g_lOutOfMemorySuppressMillis = 0;
                return false;
            }
        }
        return false;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Clear/prune

    public static void clearCache()
    {
        g_cache.clear();
    }

    /**
     * Removes every entry whose timestamp is more than lAgeMillis before now; an entry exactly
     * lAgeMillis old is kept.
     */
    public static void pruneOldMillis(long lAgeMillis)
    {
        long lTimeMillis = System.currentTimeMillis();

        // collect keys first, then remove
        ArrayList<String> listOldKeys = new ArrayList<String>();

        Iterator<String> it = g_cache.keySet().iterator();
        while (it.hasNext()) {
            String strKey = it.next();
            CacheInfo ci = g_cache.get(strKey);
            // The null check covers a key removed by another thread between the key iteration and
            // this get.
            if (ci != null && (lTimeMillis - ci._lMillis ) > lAgeMillis) {
                listOldKeys.add(strKey);
            }
        }

        Iterator<String> it1 = listOldKeys.iterator();
        while (it1.hasNext()) {
            String strKey = it1.next();
            CacheInfo ci = g_cache.remove(strKey);
            // Clears the removed entry's bitmap reference so the CacheInfo object no longer holds
            // the frame.
            if (ci != null)
                ci._bitmap = null;
        }
    }

    /**
     * Example: 45 entries, 2 of them older than lAgeMillis: the age pass leaves 43, then the count
     * pass removes 3 more in the map's key iteration order, leaving 40.
     */
    public static void pruneSizeAndOldMillis(long lAgeMillis)
    {
        if (g_cache.size() > MAX_CACHE_SIZE)
            pruneOldMillis(lAgeMillis);

        if (g_cache.size() > MAX_CACHE_SIZE) {
            // Number of entries to drop to get back down to MAX_CACHE_SIZE.
            int iCount = g_cache.size() - MAX_CACHE_SIZE;
            // FIXME: sort first
            Iterator<String> it = g_cache.keySet().iterator();
            while (it.hasNext()) {
                if (iCount <= 0)
                    break;
                String strKey = it.next();
                CacheInfo ci = g_cache.remove(strKey);
                if (ci != null)
                    ci._bitmap = null;
                --iCount;
            }
        }
    }

    /**
     * Uses a 10 minute age and applies the same age to HostInfo.clearOld.
     */
    public static void pruneOnActivityStart()
    {
        long lAgeMillis = 10*60*1000;
        pruneSizeAndOldMillis(lAgeMillis);
        HostInfo.clearOld(lAgeMillis);
    }

    public static void prunePeriodically(boolean bPruneSize)
    {
        long lAgeMillis = 5*60*1000;
        long lTimeMillis = System.currentTimeMillis();
        // Limits pruning to once per 5 minutes, and the same 5 minutes is used as the age cutoff.
        if ( ( lTimeMillis - g_lastPruneMillis ) > lAgeMillis ) {
            if (bPruneSize)
                pruneSizeAndOldMillis(lAgeMillis);
            else
                pruneOldMillis(lAgeMillis);
            g_lastPruneMillis = System.currentTimeMillis();
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Real url cache

    static LRUCache<String, String> g_cacheRealUrls;

    /**
     * The map is created on first use with a size of 50; put and get both hold the class lock.
     */
    public static void putRealUrl(String urlOrig, String urlReal)
    {
        synchronized(LastBitmapCache.class)
        {
            if (g_cacheRealUrls == null)
                g_cacheRealUrls = new LRUCache<String, String>(50);
            g_cacheRealUrls.put(urlOrig, urlReal);
        }
    }

    /**
     * Returns whatever the LRUCache returns for an unknown key, usually null.
     */
    public static String getRealUrl(String urlOrig)
    {
        synchronized(LastBitmapCache.class)
        {
            if (g_cacheRealUrls == null)
                g_cacheRealUrls = new LRUCache<String, String>(50);
            return g_cacheRealUrls.get(urlOrig);
        }
    }
}
