/*
 * Answers admin-only web CGI get and set requests for keys under the record_settings section,
 * which here means the motion-detection notification flag. Each request is checked in order: the
 * caller's user level must reach ADMIN, or a 401 with an auth-request header comes back; the app
 * must be upgraded, or the localized upgrade message comes back. A GET builds a brace-wrapped text
 * reply with result 1. A SET of the flag stores the new value in shared preferences and, if
 * background recording is running, stops and then restarts it so the change applies.
 */
package com.obmetra.ipcamviewer.webserver.cgiactions;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.obmetra.WebCamViewerCommon.webserver.BaseWebServer;
import com.obmetra.ipcamviewer.CommonHandler;
import com.obmetra.ipcamviewer.R;
import com.obmetra.ipcamviewer.RecordSettings;
import com.obmetra.ipcamviewer.UpgradeUtils;
import com.obmetra.ipcamviewer.background.BackgroundRecord;
import com.obmetra.ipcamviewer.background.BackgroundService;
import com.obmetra.ipcamviewer.webserver.CgiAction;
import com.obmetra.ipcamviewer.webserver.CgiAuthUtils;
import com.obmetra.ipcamviewer.webserver.IpCamWebServerSingleton;

import fi.iki.elonen.NanoHTTPD;

public class GetSetRecordSettings
    extends CgiAction.GetSetHandlerStub
{
    /**
     * Keys are matched by prefix, so every key handled here starts with this section name followed
     * by a dot.
     */
    public static String KEY_SECTION       =   "record_settings";
    public static String KEY_ENABLE_MD_NOTIF = KEY_SECTION + ".enable_md_notif";

    public boolean supports(String key, String action, BaseWebServer.WebRequestInfo webReq) {
        // A null key or one from another section is declined, and serve then returns null so
        // another handler can take it.
        if( key != null && key.startsWith(KEY_SECTION + ".")) {
            return true;
        }
        return false;
    }

    public NanoHTTPD.Response serve(String key, String action, BaseWebServer.WebRequestInfo webReq) {
        NanoHTTPD.Response response = null;
        if( supports(key, action, webReq) ) {
            StringBuilder sb = new StringBuilder();

            // authInfo is cast straight to USER_TYPE, so the request must have passed
            // authentication that filled it with that type.
            CgiAuthUtils.USER_TYPE user_type = (CgiAuthUtils.USER_TYPE)webReq.authInfo;
            if( user_type.getLevel() < CgiAuthUtils.USER_TYPE.ADMIN.getLevel() ) {
                sb.append("{ result : " + 0 + " }");

                response = new NanoHTTPD.Response( NanoHTTPD.Response.Status.UNAUTHORIZED, "text/html", sb.toString());
                CgiAuthUtils.addHeaderRequestAuth(response);
                return response;
            }

            Context context = IpCamWebServerSingleton.getApplicationContext();
            if( UpgradeUtils.isUpgraded(context) == false ) {
                return new NanoHTTPD.Response(context.getString(R.string.determine_type_upgrade));
            }
            RecordSettings record_settings = RecordSettings.getSingleton(context);

            if( CgiAction.ACTION_GET.equals(action) ) {
                sb.append("{ result : " + 1);
                // Both the wildcard key and the exact flag key add the flag; with the flag on, a
                // GET of record_settings.* yields "{ result :
                // 1,\r\nrecord_settings.enable_md_notif : 1\r\n}", while any other key in the
                // section yields only "{ result : 1\r\n}".
                if( key.equals(KEY_SECTION + ".*") || key.equals(KEY_ENABLE_MD_NOTIF) ) {
                    sb.append(",\r\n");
                    sb.append(KEY_ENABLE_MD_NOTIF);
                    sb.append(" : ");
                    sb.append((record_settings.getRecordMotionNotifEnable()==false) ? "0" : "1");
                }
                sb.append("\r\n");
                sb.append("}");
            }
            else if( CgiAction.ACTION_SET.equals(action) ) {
                // A SET of any other key, or an action that is neither GET nor SET, leaves the
                // builder empty, so an empty body is returned.
                if( key.equals(KEY_ENABLE_MD_NOTIF) ) {
                    int result = 1;
                    try {
                        boolean old_val_enable_md_notif = record_settings.getRecordMotionNotifEnable();
                        // Only the exact string "1" enables the flag; "0", any other text or a
                        // missing value parameter all disable it.
                        boolean new_val_enable_md_notif = "1".equals(webReq.parms.get("value"));

                        // Work is done only on a real change, so setting the same value again
                        // neither saves nor restarts recording.
                        if( new_val_enable_md_notif != old_val_enable_md_notif ) {
                            record_settings.setRecordMotionNotifEnable(new_val_enable_md_notif);
                            record_settings.saveToSharedPreferences(context);

                            // The running state is read once and used for both the stop and the
                            // start, so recording is restarted only if it was running when the
                            // value changed.
                            boolean is_running = BackgroundRecord.getSingleton().isRunning();

                            // restart recording so the new setting takes effect
                            if( is_running ) {
                                // With the activity handler present, stop and start go as messages
                                // through it, and the stop is sent before the start; without it,
                                // the BackgroundRecord singleton is stopped and started directly.
                                Handler uiHandler = BackgroundService.getAppActivityHandler();
                                if( uiHandler != null ) {
                                    CommonHandler.CommonHandlerUtils.sendStartStopRecordMode(uiHandler, false);
                                }
                                else {
                                    BackgroundRecord.getSingleton().stopRecordMode();
                                }
                            }

                            if( is_running ) {
                                Handler uiHandler = BackgroundService.getAppActivityHandler();
                                if( uiHandler != null ) {
                                    CommonHandler.CommonHandlerUtils.sendStartStopRecordMode(uiHandler, true);
                                }
                                else {
                                    BackgroundRecord.getSingleton().startRecordMode(context, false);
                                }
                            }
                        }
                    }
                    catch(Exception ex) {
                        // An exception anywhere in the block gives result 0, even if the new value
                        // had already been saved before the failure.
                        result = 0;
                        Log.e(getClass().getSimpleName(), "exception", ex);
                    }
                    sb.append("{ result : " + (result) + " }");
                }
            }

            response = new NanoHTTPD.Response(sb.toString());
        }
        return response;
    }

    /**
     * Authentication is required for every key in this section, on top of the ADMIN check inside
     * serve.
     */
    public boolean isAuthRequired() {
        return true;
    }
}
