/*
 * Reports, as JSON for viewer-level users, whether a recent frame is cached for a given camera and
 * where to fetch it. serve resolves the camId parameter to a camera row and builds a camera driver
 * from that row. The driver supplies its URL root, which serves as the key into LastBitmapCache
 * for both the frame time and the bitmap. A frame is reported only when it is under five minutes
 * old and is not the cache's loading or not-available bitmap; otherwise the reply points at a
 * loading image. A failure at any lookup step yields result 0 with an error message.
 */
package com.obmetra.ipcamviewer.webserver.cgiactions;

import android.content.Context;
import android.graphics.Bitmap;

import com.obmetra.WebCamViewerCommon.webserver.BaseWebServer;
import com.obmetra.common.StringUtils;
import com.obmetra.ipcamviewer.R;
import com.obmetra.ipcamviewer.UpgradeUtils;
import com.obmetra.ipcamviewer.webserver.CgiAction;
import com.obmetra.ipcamviewer.webserver.CgiAuthUtils;
import com.obmetra.ipcamviewer.webserver.IpCamWebServerSingleton;
import com.obmetra.ipcamviewer.webserver.StreamLastFrame;
import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraInterface;

import fi.iki.elonen.NanoHTTPD;

import java.util.Date;

public class GetSetLastFrameBuffer extends CgiAction.GetSetHandlerStub
{
    public static String KEY_SECTION = "last_frame_buffer";
    public static String KEY_GET_LAST_CAMERA_INFO = KEY_SECTION + ".get_last_camera_info";


    public GetSetLastFrameBuffer() { }

    @Override
    public boolean isAuthRequired() { return true; }

    @Override
    public boolean supports( String xKey, String strAction, BaseWebServer.WebRequestInfo wri )
    {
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

            // Viewer level is the minimum here, and it is checked before the upgrade state. An
            // under-level caller therefore gets a 401 with an auth-request header even on a
            // non-upgraded app.
            if (userType.getLevel() < CgiAuthUtils.USER_TYPE.VIEWER.getLevel())
            {
                sb.append( "{ result : 0 }" );
                resp = new NanoHTTPD.Response( NanoHTTPD.Response.Status.UNAUTHORIZED, "text/html", sb.toString());
                CgiAuthUtils.addHeaderRequestAuth( resp );
                return resp;
            }

            Context appContext = IpCamWebServerSingleton.getApplicationContext();

            if (!UpgradeUtils.isUpgraded( appContext ))
                return new NanoHTTPD.Response( appContext.getString( R.string.determine_type_upgrade ));

            if (CgiAction.ACTION_GET.equals( strAction ))
            {
                if (xKey.equals( KEY_GET_LAST_CAMERA_INFO ))
                {
                    int nCamId = StringUtils.toint( wri.parms.get( "camId" ), -1 );
                    String strError = null;
                    String strCameraRoot = null;

                    // Each step breaks out of the single-pass loop with its own error text, so
                    // only the first failure is reported. camId defaults to -1 when absent or not
                    // a number, which gives "camId is required".
                    do
                    {
                        if (nCamId < 0)
                        {
                            strError = "camId is required";
                            break;
                        }

                        CameraRow cameraRow = StreamLastFrame.getCameraRowByIdFromCacheFirst( appContext, nCamId );
                        if (cameraRow == null)
                        {
                            strError = "camera not found";
                            break;
                        }

                        // The driver is built from the row's type, url, credentials and
                        // camInstance. Here it is used only to obtain getUrlRoot, the key passed
                        // to LastBitmapCache below.
                        CameraInterface camera = CameraFactory.getSingleton()
                        .createCamera(
                                                appContext,
                                                cameraRow.type,
                                                cameraRow.url,
                                                cameraRow.username,
                                                cameraRow.password,
                                                cameraRow.camInstance );
                        if (camera == null)
                        {
                            strError = "failed to create camera";
                            break;
                        }

                        strCameraRoot = camera.getUrlRoot();
                    }
                    while (false);

                    // If the camera was created but getUrlRoot returned null, neither this block
                    // nor the error block writes anything, and the response body is empty.
                    if (strError == null && strCameraRoot != null)
                    {
                        // A time of 0 or less means there is no frame. For example, a frame cached
                        // 360000 ms ago exceeds the 300000 ms limit and is reset to 0.
                        long lastLastUpdateMillis = LastBitmapCache.getLastBitmapTime( strCameraRoot );
                        if (lastLastUpdateMillis > 0)
                        {
                            // frames older than 5 minutes count as not available
                            if (System.currentTimeMillis() - lastLastUpdateMillis > 5L * 60L * 1000L)
                                lastLastUpdateMillis = 0;
                        }

                        if (lastLastUpdateMillis > 0)
                        {
                            Bitmap bitmap = LastBitmapCache.getLastBitmap( strCameraRoot );
                            // Comparing against the cache's loading and not-available bitmaps
                            // keeps those images from being advertised as a real frame, even when
                            // their timestamp is fresh.
                            if (bitmap == null ||
                                LastBitmapCache.getBitmapLoading( appContext.getResources() ).equals( bitmap ) ||
                                LastBitmapCache.getBitmapNotAvailable( appContext.getResources() ).equals( bitmap ))
                                lastLastUpdateMillis = 0;
                        }

                        String strLastUpdateDateTime;
                        String strLastFramePath;

                        // With camId 7 and a fresh frame, the path is
                        // /v1/stream/last_frame.jpg?id=7. Otherwise the client gets the loading
                        // image, an empty date string and lastUpdateMillis 0.
                        if (lastLastUpdateMillis > 0)
                        {
                            strLastUpdateDateTime = StringUtils.dateTimeToString(
                                                        new Date( lastLastUpdateMillis ));
                                strLastFramePath = String.format(
                                        "/v1/stream/last_frame.jpg?id=%1$d",
                                        nCamId );
                        } else
                        {
                            strLastUpdateDateTime = "";
                            strLastFramePath = "/images/Loading.gif";
                        }


                        // camId and lastUpdateMillis are written as quoted strings, not JSON
                        // numbers, and the fields are separated by CRLF.
                        sb.append( "{ \"result\" : 1,\r\n" );
                        sb.append( " \"camId\" : \"" ).append( nCamId ).append( "\",\r\n" );
                        sb.append( " \"lastUpdateMillis\" : \"" ).append( lastLastUpdateMillis ).append( "\",\r\n" );
                        sb.append( " \"lastUpdateDateTime\" : \"" ).append( strLastUpdateDateTime ).append( "\",\r\n" );
                        sb.append( " \"lastFramePath\" : \"" ).append( strLastFramePath ).append( "\"\r\n" );
                        sb.append( "}" );
                    }

                    // This is reached only when a step failed. The success object above is skipped
                    // in that case because its guard requires strError to be null.
                    if (strError != null)
                        sb.append( "{ \"result\" : 0, \"error\" : \"" ).append( strError ).append( "\" }" );
                }
            }

            resp = new NanoHTTPD.Response( sb.toString() );
        }

        return resp;
    }

}
