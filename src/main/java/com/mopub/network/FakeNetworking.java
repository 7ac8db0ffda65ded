/*
 * Serves ad responses from bundled asset files in place of network requests. addRequest runs the
 * lookup on a single daemon worker thread, then posts either the response or an error back to the
 * main thread through the MultiAdRequest's deliver methods. The asset name is built from the ad
 * format and ad unit id, with a DEBUG_ prefix when ApplicationUtils.isD holds. File contents are
 * cached in a static map keyed by asset name, so later lookups skip reading the asset.
 */
package com.mopub.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mopub.common.AdFormat;
import com.mopub.volley.NetworkResponse;
import com.mopub.volley.VolleyError;
import com.obmetra.androidutils.ApplicationUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.FileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONException;

public class FakeNetworking
{
    /**
     * Asset contents keyed by asset name, filled on the first successful read.
     */
    static HashMap<String, String> _gMapFixedMediationResponses = new HashMap<String, String>();

    /**
     * Created lazily by getExecutorService.
     */
    static ExecutorService _executor;
    static final String THREAD_NAME = "fakeVolleyThread";

    public static ExecutorService getExecutorService() {
        if (_executor == null) {
            synchronized (FakeNetworking.class) {
                if (_executor == null) {
                    // A single thread runs requests one at a time, so lookups made through
                    // addRequest touch the cache from this thread only. The thread is a daemon, so
                    // it does not keep the process alive.
                    _executor = Executors.newFixedThreadPool(1, new ThreadFactory() {
                        public Thread newThread(Runnable r) {
                            Thread th = new Thread(r);
                            th.setName(THREAD_NAME);
                            th.setPriority(Thread.NORM_PRIORITY);
                            th.setDaemon(true);
                            return th;
                        }
                    });
                }
            }
        }
        return _executor;
    }

    public static void addRequest(Context ctx, final MultiAdRequest multiAdRequest) {
        // The application context is taken here so the queued task does not keep the caller's
        // context, such as an Activity.
        final Context appContext = ctx.getApplicationContext();

        getExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                final MultiAdResponse multiAdResponse = loadMultiAdResponse(appContext, multiAdRequest);
                // Posting to the main looper makes deliverResponse and deliverError run on the UI
                // thread, not on the worker thread.
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Any failure in the lookup surfaces as the single null result, which
                        // becomes this generic VolleyError, and the cause is only printed.
                        if (multiAdResponse != null)
                        {multiAdRequest.deliverResponse(multiAdResponse);}
                        else
                        {multiAdRequest.deliverError(new VolleyError("failed loadMultiAdResponse"));}
                    }
                });
            }
        });
    }

    static MultiAdResponse loadMultiAdResponse(Context ctx, final MultiAdRequest multiAdRequest) {
        // The name has the form "<format>_<unit id>.txt". For example, unit id u1 with a format
        // printing as F gives F_u1.txt, or DEBUG_F_u1.txt when isD holds.
        String assetName = multiAdRequest.mAdFormat + "_" + multiAdRequest.mAdUnitId + ".txt";
        if (ApplicationUtils.isD(ctx))
        {assetName = "DEBUG_" + assetName;}

        return loadMultiAdResponse(ctx, assetName, multiAdRequest.mAdFormat, multiAdRequest.mAdUnitId);
    }

    // Builds a response from a canned asset file, caching its content by asset name.
    public static MultiAdResponse loadMultiAdResponse(Context ctx, String assetName, AdFormat adFormat, String adUnitId) {
        InputStream is = null;
        try {
            // The cache is checked first, and on a hit no stream is opened, so is stays null for
            // the finally block.
            String json = _gMapFixedMediationResponses.get(assetName);
            if (json == null) {
                is = ctx.getAssets().open(assetName);
                json = FileUtils.readAsStringFromInputStream(is);
                _gMapFixedMediationResponses.put(assetName, json);
            }
            // String.getBytes with no argument encodes using the platform default charset.
            NetworkResponse response = new NetworkResponse(json.getBytes());
            // JSONException and MoPubNetworkError thrown while building the response also lead to
            // a null result instead of propagating.
            return new MultiAdResponse(ctx, response, adFormat, adUnitId);
        }
        catch (IOException e) {e.printStackTrace(); return null;}
        catch (JSONException e) {e.printStackTrace(); return null;}
        catch (MoPubNetworkError e) {e.printStackTrace(); return null;}
        finally {CloseUtils.close(is);}
    }

}
