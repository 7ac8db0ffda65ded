/*
 * Serves the recording log to admin users as plain text through the record_view.record_log key. It
 * applies the same admin-level and upgrade checks as the other CGI handlers before reading the
 * log. Any other key or action in the section gets a "{ result : 0 }" reply.
 */
package com.obmetra.ipcamviewer.webserver.cgiactions;

import android.content.Context;

import com.obmetra.WebCamViewerCommon.AppLogFile;
import com.obmetra.WebCamViewerCommon.webserver.BaseWebServer;
import com.obmetra.ipcamviewer.R;
import com.obmetra.ipcamviewer.UpgradeUtils;
import com.obmetra.ipcamviewer.background.RecordStatus;
import com.obmetra.ipcamviewer.webserver.CgiAction;
import com.obmetra.ipcamviewer.webserver.CgiAuthUtils;
import com.obmetra.ipcamviewer.webserver.IpCamWebServerSingleton;

import fi.iki.elonen.NanoHTTPD;

public class GetSetRecordView
    extends CgiAction.GetSetHandlerStub
{
    public static String KEY_SECTION           =   "record_view";
    public static String KEY_RECORD_LOG = KEY_SECTION + ".record_log";

    public boolean supports(String key, String action, BaseWebServer.WebRequestInfo webReq) {
        // Prefix match on the section and a dot; a null or foreign key gets a null response from
        // serve.
        if( key != null && key.startsWith(KEY_SECTION + ".")) {
            return true;
        }
        return false;
    }

    public NanoHTTPD.Response serve(String key, String action, BaseWebServer.WebRequestInfo webReq) {
        NanoHTTPD.Response response = null;
        if( supports(key, action, webReq) ) {
            StringBuilder sb = new StringBuilder();

            CgiAuthUtils.USER_TYPE user_type = (CgiAuthUtils.USER_TYPE)webReq.authInfo;
            // Users below ADMIN level get a 401 carrying "{ result : 0 }" and an auth-request
            // header.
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

            // structured marks that a GET produced its own plain-text response instead of the
            // result object.
            boolean structured = false;

            if( response == null ) {
                if( CgiAction.ACTION_GET.equals(action) ) {
                    if( key.equals(KEY_RECORD_LOG) ) {
                        structured = true;
                        // If RecordStatus has no logger, the reply is still 200 text/plain, but
                        // with an empty body.
                        String text = "";
                        RecordStatus record_status = RecordStatus.getSingleton(context);
                        AppLogFile logger = record_status.getLogger();
                        if( logger != null ) {
                            text = logger.getCurrentLogContent();
                        }
                        // The log is sent raw as text/plain, not wrapped in the result object used
                        // by the other replies.
                        response = new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK, "text/plain", text);
                    }
                }
            }

            if( response == null ) {
                // This branch runs only when no response was built, and structured is then still
                // false, so the body is always "{ result : 0 }".
                if( structured == false ) {
                    sb.append("{ result : 0 }");
                }
                response = new NanoHTTPD.Response(sb.toString());
            }
        }
        return response;
    }

    public boolean isAuthRequired() {
        return true;
    }
}
