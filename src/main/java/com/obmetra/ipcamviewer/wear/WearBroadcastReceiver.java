/*
 * Answers a watch-facing ordered broadcast for one of five actions: list cameras, log out, fetch a
 * JPEG snapshot, set a relay, or move to a preset. The camera list comes from the camera database,
 * and the other four actions go through the shared WearCameraHandler singleton. Every branch reads
 * its inputs from the intent extras and writes its outputs into the result extras. Each branch
 * always sets "Result" to 1 on success or -1 on failure, then aborts the broadcast.
 */
package com.obmetra.ipcamviewer.wear;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import com.obmetra.common.Ptr;
import com.obmetra.ipcamviewer.background.BackgroundService;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdatabase.WebCamCamerasDb;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.cameras.CameraCapability;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.ByteArrayOutputStream;

public class WearBroadcastReceiver extends BroadcastReceiver {
    static final String TAG = "WearBroadcastReceiver";

    /**
     * Built lazily on the first onReceive from the runtime package name, so they stay null until a
     * broadcast has arrived.
     */
    public static String ACTION_GET_CAMERA_LIST, ACTION_LOGOUT, 
        ACTION_GET_BITMAP, ACTION_SET_RELAY,
        ACTION_GOTO_PRESET;

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // Runs before any action is matched, so the one-time init happens even for broadcasts that
        // match no action.
        BackgroundService.runOneTimeInit(ctx.getApplicationContext(), new Ptr<>());

        // action strings are built from the package name
        if(ACTION_GET_CAMERA_LIST == null) {
            // All five strings are assigned together, so the null check on the first one is enough
            // for all of them.
            ACTION_GET_CAMERA_LIST = ctx.getPackageName() + ".ipc_wear_proxy.GET_CAMERA_LIST";
            ACTION_LOGOUT = ctx.getPackageName() + ".ipc_wear_proxy.LOGOUT";
            ACTION_GET_BITMAP = ctx.getPackageName() + ".ipc_wear_proxy.GET_BITMAP";
            ACTION_SET_RELAY = ctx.getPackageName() + ".ipc_wear_proxy.SET_RELAY";
            ACTION_GOTO_PRESET = ctx.getPackageName() + ".ipc_wear_proxy.GOTO_PRESET";
        }

        // An action that matches none of the five leaves the result extras untouched and does not
        // abort the broadcast.
        if(ACTION_GET_CAMERA_LIST.equals(intent.getAction())) {
            // Passing true makes Android create an empty Bundle when none exists yet, so the later
            // put calls always have a target.
            Bundle resultData = getResultExtras(true);

            // Stays -1 unless every step in the try block completes.
            int result = -1;

            WebCamCamerasDb ad = null;
            try {
                ad = new WebCamCamerasDb(ctx);
                ad.open();

                StringBuilder sb = new StringBuilder();

                // {0, "name", 1, 1}, {1, "name2", 0, 1}, {2, "name3", 1, 0}
                for(CameraRow row : ad.fetchAllRows(true)) {
                    // Rows whose type has no provider are left out of the list. For example, three
                    // rows with one unknown type yield two entries.
                    CameraProviderInterface cpi = CameraFactory.getSingleton().getProvider(row.type);
                    if(cpi != null) {
                        sb.append("{");

                        sb.append(row._id);
                        sb.append(",");
                        sb.append(EncodingUtils.encodeVar2(row.name));
                        sb.append(",");
                        // capability flags HAS_RELAYS and HAS_PRESETS
                        sb.append(cpi.hasCapability(CameraCapability.HAS_RELAYS) ? 1 : 0);
                        sb.append(",");
                        sb.append(cpi.hasCapability(CameraCapability.HAS_PRESETS) ? 1 : 0);
                        // Every entry, the last one included, ends with ", ". An empty database
                        // gives an empty string and still sets Result 1.
                        sb.append("}, ");
                    }
                }

                resultData.putString("cameraList", sb.toString());

                result = 1;
            }
            catch(Exception e) {
                Log.e(TAG, ACTION_GET_CAMERA_LIST, e);
            }
            finally {
                if(ad != null)
                    ad.close();
            }

            // result goes back in extras as "Result"
            resultData.putInt("Result", result);

            // Stops lower-priority receivers from seeing the broadcast once this receiver has
            // filled in the reply.
            abortBroadcast();
        }
        else if(ACTION_LOGOUT.equals(intent.getAction())) {
            Bundle resultData = getResultExtras(true);

            int result = -1;

            try {
                WearCameraHandler.getSingleton(ctx).logout();
                result = 1;
            }
            catch(Exception e) {
                Log.e(TAG, ACTION_LOGOUT, e);
            }

            // result goes back in extras as "Result"
            resultData.putInt("Result", result);

            abortBroadcast();
        }
        else if(ACTION_GET_BITMAP.equals(intent.getAction())) {
            Bundle resultData = getResultExtras(true);

            int result = -1;

            try {
                int cameraId = intent.getIntExtra("cameraId", -1);

                // The id is echoed even when it is missing or negative, so the caller can match
                // the reply to its request.
                resultData.putInt("cameraId", cameraId);

                if(cameraId >= 0) {
                    // The frame is capped at 320x240 before it is packed into the reply.
                    Bitmap bmp = WearCameraHandler.getSingleton(ctx).getBitmap(cameraId, 320, 240);
                    if(bmp != null) {
                        ByteArrayOutputStream baos = ResourceUtils.getBaBuf();
                        // The result stays -1 if there is no bitmap or compression fails. In that
                        // case "bitmap" is absent while cameraId is still set.
                        if(bmp.compress(Bitmap.CompressFormat.JPEG, 80, baos)) {
                            resultData.putByteArray("bitmap", baos.toByteArray());
                            result = 1;
                        }
                    }
                }
            }
            catch(Exception e) {
                Log.e(TAG, ACTION_GET_BITMAP, e);
            }

            // result goes back in extras as "Result"
            resultData.putInt("Result", result);

            abortBroadcast();
        }
        else if(ACTION_SET_RELAY.equals(intent.getAction())) {
            Bundle resultData = getResultExtras(true);

            int result = -1;

            try {
                int cameraId = intent.getIntExtra("cameraId", -1);

                resultData.putInt("cameraId", cameraId);

                boolean relayValue = intent.getBooleanExtra("relayValue", false);

                if(cameraId >= 0) {
                    boolean bSuccess = WearCameraHandler.getSingleton(ctx).doRelay(cameraId, relayValue);
                    resultData.putBoolean("relayResult", bSuccess);
                    // Here 1 only means the call was made. Whether the relay actually switched is
                    // carried separately in "relayResult".
                    result = 1;
                }
            }
            catch(Exception e) {
                Log.e(TAG, ACTION_SET_RELAY, e);
            }

            // result goes back in extras as "Result"
            resultData.putInt("Result", result);

            abortBroadcast();
        }
        else if(ACTION_GOTO_PRESET.equals(intent.getAction())) {
            Bundle resultData = getResultExtras(true);

            int result = -1;

            try {
                int cameraId = intent.getIntExtra("cameraId", -1);

                resultData.putInt("cameraId", cameraId);

                int iPreset = intent.getIntExtra("iPreset", -1);

                // The default of -1 for either extra makes a missing camera id or preset index
                // skip the call and leave Result at -1.
                if(cameraId >= 0 && iPreset >= 0) {
                    boolean bSuccess = WearCameraHandler.getSingleton(ctx).gotoPreset(cameraId, iPreset);
                    resultData.putBoolean("presetResult", bSuccess);
                    result = 1;
                }
            }
            catch(Exception e) {
                Log.e(TAG, ACTION_GOTO_PRESET, e);
            }

            // result goes back in extras as "Result"
            resultData.putInt("Result", result);

            abortBroadcast();
        }
    }
}
