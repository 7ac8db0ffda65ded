/*
 * Serves the HTML pages and the control action of the web matrix view under the matrix_view
 * section. A get of matrix_view reads all camera rows, picks a grid size from their count and
 * fills the matrix_view template with one refresh block per camera and one image cell per occupied
 * grid slot. A get of detail_view fills the detail_view template for the camera given by camId,
 * and both gets need viewer level. A set of mass_action needs admin level; it maps a named action
 * to a mass-action type, posts it to the app's activity handler and answers with result 1 or 0.
 * Each view branch opens its own camera database and closes it in finally.
 */
package com.obmetra.ipcamviewer.webserver.cgiactions;

import android.content.Context;
import android.os.Handler;

import com.obmetra.WebCamViewerCommon.MiniTemplator.MiniTemplator;
import com.obmetra.WebCamViewerCommon.webserver.BaseWebServer;
import com.obmetra.common.StringUtils;
import com.obmetra.ipcamviewer.CommonHandler;
import com.obmetra.ipcamviewer.R;
import com.obmetra.ipcamviewer.UpgradeUtils;
import com.obmetra.ipcamviewer.background.BackgroundCameraTaskExtra;
import com.obmetra.ipcamviewer.background.BackgroundService;
import com.obmetra.ipcamviewer.webserver.CgiAction;
import com.obmetra.ipcamviewer.webserver.CgiAuthUtils;
import com.obmetra.ipcamviewer.webserver.IpCamWebServerSingleton;
import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdatabase.WebCamCamerasDb;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;

import fi.iki.elonen.NanoHTTPD;

import java.util.List;

public class GetSetMatrixView extends CgiAction.GetSetHandlerStub
{
    public static String KEY_SECTION = "matrix_view";
    public static String KEY_MASS_ACTION = KEY_SECTION + ".mass_action";
    public static String KEY_MATRIX_VIEW = KEY_SECTION + ".matrix_view";
    public static String KEY_DETAIL_VIEW = KEY_SECTION + ".detail_view";


    @Override
    public boolean isAuthRequired()
    {
        return true;
    }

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

            boolean bValid = false;
            Context appContext = IpCamWebServerSingleton.getApplicationContext();

            // The upgrade check precedes both level checks, so a non-upgraded app returns the
            // upgrade message before any authorization is tested.
            if (!UpgradeUtils.isUpgraded( appContext ))
                return new NanoHTTPD.Response( appContext.getString( R.string.determine_type_upgrade ));

            if (CgiAction.ACTION_GET.equals( strAction ))
            {
                if (userType.getLevel() < CgiAuthUtils.USER_TYPE.VIEWER.getLevel())
                {
                    sb.append( "{ result : 0 }" );
                    resp = new NanoHTTPD.Response( NanoHTTPD.Response.Status.UNAUTHORIZED, "text/html", sb.toString());
                    CgiAuthUtils.addHeaderRequestAuth( resp );
                    return resp;
                }

                // The single-pass loop lets each view branch break once it has handled the
                // request. This includes the detail view's not-found case, which breaks from
                // inside try, so finally still closes the database.
                do
                {
                    if (xKey.equals( KEY_MATRIX_VIEW ))
                    {
                        WebCamCamerasDb camerasDb = new WebCamCamerasDb( appContext );
                        try
                        {
                            camerasDb.open();

                            List<CameraRow> camList = camerasDb.fetchAllRows( true );
                            final int numCamList = camList.size();
                            // The grid grows with the camera count. For example, 5 cameras fall in
                            // the up-to-6 band and get 3 columns by 2 rows, while 0 cameras still
                            // get 2 by 1 with no cells filled.
                            int numCamsX = 1;
                            int numCamsY = 1;

                            // TODO: improve this algorithm
                            if (numCamList <= 2)
                            {
                                numCamsX = 2;
                                numCamsY = 1;
                            } else if (numCamList <= 4)
                            {
                                numCamsX = 2;
                                numCamsY = 2;
                            } else if (numCamList <= 6)
                            {
                                numCamsX = 3;
                                numCamsY = 2;
                            } else if (numCamList <= 9)
                            {
                                numCamsX = 3;
                                numCamsY = 3;
                            } else if (numCamList <= 12)
                            {
                                numCamsX = 4;
                                numCamsY = 3;
                            } else if (numCamList <= 16)
                            {
                                numCamsX = 4;
                                numCamsY = 4;
                            } else if (numCamList <= 20)
                            {
                                numCamsX = 5;
                                numCamsY = 4;
                            } else
                            {
                                // Above 20 cameras the column count starts at 5 and only grows.
                                // For example, 25 cameras stay at 5x5, while 26 give 6x6.
                                numCamsX = 5;
                                numCamsY = 5;

                                // smallest square grid that fits all cameras
                                for( ; numCamsX * numCamsX < numCamList; ++numCamsX );
                                numCamsY = numCamsX;
                            }

                            // The template is fetched from the web server's cached static content,
                            // with 10 * 1024 as the second argument, and is converted to a string
                            // before MiniTemplator parses it.
                            MiniTemplator t = MiniTemplator.buildFromStringContent(
                                    StringUtils.toString( IpCamWebServerSingleton.getSingleton()
                                                           .getCachedStaticContent( "/templates/matrix_view.xhtml",
                                                                                    10 * 1024 ) ) );

                            t.setVariable( "webroot", "" );

                            // Adds one updateCell block per camera, numbered 0 to n-1, matching
                            // the strCellId values given to the image cells below.
                            for( int xCam = 0; xCam < numCamList; ++xCam )
                            {
                                t.setVariable( "strCellId", xCam );
                                t.addBlock( BLOCKNAME_UPDATE_CELL );
                            }

                            // These use integer division: 3 columns give 33% each and 2 rows give
                            // 50%, so the column percentages can sum to slightly under 100.
                            t.setVariable( "rowHeight", (100 / numCamsY) + "%" );
                            t.setVariable( "columnWidth", (100 / numCamsX) + "%" );

                            for( int y = 0; y < numCamsY; ++y )
                            {
                                for( int x = 0; x < numCamsX; ++x )
                                {
                                    // Cells are numbered row by row. With 5 cameras in a 3x2 grid,
                                    // the slot at y=1, x=2 gives id 5, which ends that row early,
                                    // but the row block is still added after the break.
                                    int id = y * numCamsX + x;
                                    if (id >= numCamList)
                                        break;

                                    t.setVariable( "strCellId", id );

                                    CameraRow cameraRow = camList.get( id );
                                    String strCamName = cameraRow.name;
                                    // Names longer than 30 characters are cut to their first 30
                                    // plus "...", so a 35-character name is shown as 33
                                    // characters. The detail view applies the same rule.
                                    if (strCamName != null && strCamName.length() > 30)
                                        strCamName = strCamName.substring( 0, 30 ) + "...";

                                    t.setVariable( "nameCam", strCamName );
                                    t.setVariable( "strCamId", cameraRow._id );
                                    t.addBlock( BLOCKNAME_IMAG_CELL );
                                }

                                t.addBlock( BLOCKNAME_IMAG_ROW );
                            }

                            // An exception from open, fetch or the template skips this append, so
                            // the matrix view returns the error text instead.
                            sb.append( t.generateOutput() );
                        } catch (Exception err)
                        {
                            sb.append( "Internal Error: " + err.toString() );
                        } finally
                        {
                            // Close failures are ignored so that they cannot replace the page or
                            // the error text already in sb.
                            try
                            {
                                camerasDb.close();
                            } catch (Exception err)
                            {
                            }
                        }
                        break;
                    }

                    if (xKey.equals( KEY_DETAIL_VIEW ))
                    {
                        WebCamCamerasDb camerasDb = new WebCamCamerasDb( appContext );
                        try
                        {
                            camerasDb.open();

                            int nCamId = StringUtils.toint( wri.parms.get( "camId" ), -1 );

                            // A missing or unparsable camId becomes -1 and is treated like an
                            // unknown id without querying the database.
                            CameraRow cameraRow = nCamId >= 0 ? camerasDb.fetchRow( nCamId ) : null;
                            if (cameraRow == null)
                            {
                                sb.append( "camera not found" );
                                break;
                            }

                            // The inner catch reports template errors, while the outer catch
                            // covers failures of open and fetchRow.
                            try
                            {
                                MiniTemplator t = MiniTemplator.buildFromStringContent(
                                        StringUtils.toString( IpCamWebServerSingleton.getSingleton()
                                               .getCachedStaticContent( "/templates/detail_view.xhtml",
                                                                        10 * 1024 ) ) );

                                t.setVariable( "webroot", "" );

                                String strCamName = cameraRow.name;
                                if (strCamName != null && strCamName.length() > 30)
                                    strCamName = strCamName.substring( 0, 30 ) + "...";

                                t.setVariable( "nameCam", strCamName );
                                // The detail view passes the requested id here, whereas the matrix
                                // view passes each row's _id.
                                t.setVariable( "strCamId", nCamId );
                                // This literal block name is the same string as
                                // BLOCKNAME_IMAG_CELL.
                                t.addBlock( "imgCell" );

                                sb.append( t.generateOutput() );

                            } catch (Exception err)
                            {
                                sb.append( "Internal Error: " + err.toString() );
                            }
                        } catch (Exception err)
                        {
                            sb.append( "Internal Error: " + err.toString() );
                        } finally
                        {
                            try
                            {
                                camerasDb.close();
                            } catch (Exception err)
                            {
                            }
                        }
                        break;
                    }
                }
                while (false);

            } else
            {
                // An action other than get or set leaves the body empty.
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

                    if (xKey.equals( KEY_MASS_ACTION ))
                    {
                        String strName = wri.parms.get( "value" );

                        // An empty value leaves bValid false, so the reply is result 0 without
                        // touching the handler.
                        if (!StringUtils.isEmpty( strName ))
                        {
                            bValid = true;

                            do
                            {
                                try
                                {
                                    // A name recognised by getBackgroundValidExtra takes
                                    // precedence over the RELAY_ and PRESET_ prefixes. Only that
                                    // case passes a non-null extra label to sendMassAction.
                                    ExtraButtons.EXTRA_LABEL backgroundValidExtra =
                                            BackgroundCameraTaskExtra.getBackgroundValidExtra( strName );
                                    CommonHandler.CommonHandlerUtils.MASS_ACTION_TYPE massActionType;
                                    int nActionSubcmd = 0;

                                    if (backgroundValidExtra != null)
                                    {
                                        massActionType = CommonHandler.CommonHandlerUtils.MASS_ACTION_TYPE.EXTRA_LABEL;
                                    } else if (strName.startsWith( "RELAY_" ))
                                    {
                                        massActionType = CommonHandler.CommonHandlerUtils.MASS_ACTION_TYPE.RELAY;
                                        // Any relay name containing "_ON" switches on: RELAY_2_ON
                                        // gives subcommand 1 and RELAY_2_OFF gives 0.
                                        nActionSubcmd = strName.contains( "_ON" ) ? 1 : 0;
                                    } else if (strName.startsWith( "PRESET_" ))
                                    {
                                        massActionType = CommonHandler.CommonHandlerUtils.MASS_ACTION_TYPE.PRESET_RECALL;
                                        // The preset number is whatever
                                        // StringUtils.getValueBetween returns after "PRESET_",
                                        // parsed with 1 as the toint default.
                                        nActionSubcmd = StringUtils.toint(
                                                StringUtils.getValueBetween( strName, "PRESET_", null ), 1 );
                                    } else
                                    {
                                        // Every failure uses error code 1. This covers an unknown
                                        // name, a missing handler, a refused send and an
                                        // exception.
                                        nErrorCode = 1;
                                        break;
                                    }

                                    Handler handler = BackgroundService.getAppActivityHandler();
                                    if (handler == null)
                                    {
                                        nErrorCode = 1;
                                        break;
                                    }

                                    if (!CommonHandler.CommonHandlerUtils.sendMassAction( handler,
                                            massActionType, backgroundValidExtra, nActionSubcmd ))
                                    {
                                        nErrorCode = 1;
                                        break;
                                    }

                                    nErrorCode = 0;

                                } catch (Exception err)
                                {
                                    nErrorCode = 1;
                                    break;
                                }
                            }
                            while (false);
                        }

                        // The result is 1 only when a value was present and the send succeeded.
                        // Other set keys in this section produce an empty body.
                        sb.append( "{ result : " + (bValid && nErrorCode == 0 ? "1" : "0") + " }" );
                    }
                }
            }

            resp = new NanoHTTPD.Response( sb.toString());
        }

        return resp;
    }

    /**
     * Block names for the matrix template. The detail view uses the same imgCell name as a
     * literal.
     */
    private static final String BLOCKNAME_UPDATE_CELL = "updateCell";
    private static final String BLOCKNAME_IMAG_CELL = "imgCell";
    private static final String BLOCKNAME_IMAG_ROW = "imgRow";

}
