/*
 * Handles authenticated web requests under the gallery_view section and acts only on a set of the
 * select_camera key, which forwards a camera choice to the app's activity through the background
 * service's handler. serve checks supports first, then the upgrade state, then requires admin
 * level for a set before it reads the request parameters. The reply is a small object whose result
 * is 1 on success and 0 otherwise. A get, or a set of any other key in the section, yields an
 * empty body.
 */
package com.obmetra.ipcamviewer.webserver.cgiactions;

import android.content.Context;
import android.os.Handler;

import com.obmetra.WebCamViewerCommon.webserver.BaseWebServer;
import com.obmetra.common.StringUtils;
import com.obmetra.ipcamviewer.CommonHandler;
import com.obmetra.ipcamviewer.R;
import com.obmetra.ipcamviewer.UpgradeUtils;
import com.obmetra.ipcamviewer.background.BackgroundService;
import com.obmetra.ipcamviewer.webserver.CgiAction;
import com.obmetra.ipcamviewer.webserver.CgiAuthUtils;
import com.obmetra.ipcamviewer.webserver.IpCamWebServerSingleton;

import fi.iki.elonen.NanoHTTPD;

public class GetSetGalleryView extends CgiAction.GetSetHandlerStub
{
    public static String KEY_SECTION = "gallery_view";
    public static String KEY_SELECT_CAMERA = KEY_SECTION + ".select_camera";


    @Override
    public boolean isAuthRequired()
    {
        return true;
    }

    @Override
    public boolean supports( String xKey, String strAction, BaseWebServer.WebRequestInfo wri )
    {
        // Matches any key that has the section name plus a dot as a prefix, e.g.
        // gallery_view.select_camera. A null key or the bare section name does not match, and
        // serve then returns null.
        return (xKey != null && xKey.startsWith( KEY_SECTION + "." ));
    }

    @Override
    public NanoHTTPD.Response serve( String xKey, String strAction, BaseWebServer.WebRequestInfo wri )
    {
        NanoHTTPD.Response resp = null;

        if (supports( xKey, strAction, wri ))
        {
            StringBuilder sb = new StringBuilder();

            CgiAuthUtils.USER_TYPE userType = (CgiAuthUtils.USER_TYPE)wri.authInfo;

            boolean bAuthorized = false;
            Context appContext = IpCamWebServerSingleton.getApplicationContext();

            // The upgrade check comes before the admin check, so a non-upgraded app answers every
            // request in this section with the upgrade message, whatever the caller's level.
            if (!UpgradeUtils.isUpgraded( appContext ))
                return new NanoHTTPD.Response( appContext.getString( R.string.determine_type_upgrade ));

            if (CgiAction.ACTION_SET.equals( strAction ))
            {
                if (userType.getLevel() < CgiAuthUtils.USER_TYPE.ADMIN.getLevel())
                {
                    sb.append( "{ result : 0 }" );
                    resp = new NanoHTTPD.Response( NanoHTTPD.Response.Status.UNAUTHORIZED, "text/html", sb.toString());
                    CgiAuthUtils.addHeaderRequestAuth( resp );
                    return resp;
                }

                int nErrorCode = 0;

                if (xKey.equals( KEY_SELECT_CAMERA ))
                {
                    String strName = wri.parms.get( "value" );
                    int camId = StringUtils.toint( wri.parms.get( "camId" ), -1 );

                    // Either a non-empty name or a non-negative camId is enough. camId falls back
                    // to -1 when it is missing or unparsable, so a request with neither gets
                    // result 0 and nothing is sent.
                    if (!StringUtils.isEmpty( strName ) || camId >= 0)
                    {
                        bAuthorized = true;

                        // The single-pass loop lets each failure set its code and break. The code
                        // is 1 when no activity handler is available and 2 when
                        // sendGallerySelectCamera reports failure.
                        do
                        {
                            Handler handler = BackgroundService.getAppActivityHandler();
                            if (handler == null)
                            {
                                nErrorCode = 1;
                                break;
                            }

                            if (!CommonHandler.CommonHandlerUtils.sendGallerySelectCamera( handler, strName, camId ))
                            {
                                nErrorCode = 2;
                                break;
                            }

                            nErrorCode = 0;
                        }
                        while (false);
                    }

                    // The result is 1 only when a name or id was given and the send succeeded, so
                    // both nonzero codes collapse to 0 in the reply.
                    sb.append( "{ result : " + (bAuthorized && nErrorCode == 0 ? "1" : "0") + " }" );
                }
            }

            resp = new NanoHTTPD.Response( sb.toString() );
        }

        return resp;
    }

}
