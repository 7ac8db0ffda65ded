/*
 * Forwards remote camera commands from an admin-level web client to the camera view currently on
 * screen: relay switching, preset recall, pan/tilt and zoom. serve checks, in order, the user
 * level, that the foreground activity is a gallery, matrix or recording record view, and that the
 * app is upgraded. It then opens the camera database to confirm that the named camera exists and
 * is enabled. Each command goes as a message to BackgroundService's activity handler, and the
 * handler's success sets result 1 or 0. Only the set action is handled.
 */
package com.obmetra.ipcamviewer.webserver.cgiactions;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.obmetra.WebCamViewerCommon.webserver.BaseWebServer;
import com.obmetra.common.StringUtils;
import com.obmetra.ipcamviewer.CommonHandler;
import com.obmetra.ipcamviewer.GalleryViewActivity;
import com.obmetra.ipcamviewer.MatrixViewActivity;
import com.obmetra.ipcamviewer.R;
import com.obmetra.ipcamviewer.RecordViewActivity;
import com.obmetra.ipcamviewer.UpgradeUtils;
import com.obmetra.ipcamviewer.background.BackgroundRecord;
import com.obmetra.ipcamviewer.background.BackgroundService;
import com.obmetra.ipcamviewer.webserver.CgiAction;
import com.obmetra.ipcamviewer.webserver.CgiAuthUtils;
import com.obmetra.ipcamviewer.webserver.IpCamWebServerSingleton;
import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdatabase.WebCamCamerasDb;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import fi.iki.elonen.NanoHTTPD;

public class GetSetCameraControl extends CgiAction.GetSetHandlerStub {

	public static String KEY_SECTION="camera_control";
	public static String KEY_RELAY=KEY_SECTION+".relay";
	public static String KEY_RECALL_PRESET=KEY_SECTION+".recall_preset";
	public static String KEY_PAN_TILT=KEY_SECTION+".pan_tilt";
	public static String KEY_ZOOM=KEY_SECTION+".zoom";
	
	@Override
	public boolean isAuthRequired()
	{
		return true;
	}
	
	@Override
	public boolean supports(String str_key, String str_action,BaseWebServer.WebRequestInfo webRequestInfo) {
		return  str_key!=null && str_key.startsWith(KEY_SECTION+".");
	}

	@Override
	public NanoHTTPD.Response serve(String str_key, String str_action,BaseWebServer.WebRequestInfo webRequestInfo) {
		NanoHTTPD.Response response=null;

		if (supports(str_key, str_action,webRequestInfo))
		{
			StringBuilder sb=new StringBuilder();

			CgiAuthUtils.USER_TYPE userType=(CgiAuthUtils.USER_TYPE) webRequestInfo.authInfo;
			// Users below ADMIN level get a 401 response with an authentication-request header.
			if (userType.getLevel()<CgiAuthUtils.USER_TYPE.ADMIN.getLevel())
			{
				// unauthorized
				sb.append("{ result : 0 }");
				NanoHTTPD.Response login_response=new NanoHTTPD.Response(NanoHTTPD.Response.Status.UNAUTHORIZED,"text/html",sb.toString());
				CgiAuthUtils.addHeaderRequestAuth(login_response);
				return login_response;
			}
			
			// Any other foreground activity, or none, answers result 0. A record view also needs
			// the background recorder running. For example, RecordViewActivity while not recording
			// gives result 0.
			Class<?> active_class=BackgroundService.getAppActivityClass();
			if (active_class==null
				|| (active_class!=GalleryViewActivity.class
						&& active_class!=MatrixViewActivity.class
						&& active_class!=RecordViewActivity.class)
				|| (active_class==RecordViewActivity.class
						&& !BackgroundRecord.getSingleton().isRunning()))
			{
				sb.append("{ result : 0 }");
				return new NanoHTTPD.Response(sb.toString());
			}
				
					
			Context context=IpCamWebServerSingleton.getApplicationContext();
			if (!UpgradeUtils.isUpgraded(context))
				return new NanoHTTPD.Response(context.getString(R.string.determine_type_upgrade));
			
			// The database is opened for each request and closed in finally, even when a lookup
			// throws.
			WebCamCamerasDb cameraDb=new WebCamCamerasDb(context);

			try
			{
				cameraDb.open();
				
				if (CgiAction.ACTION_SET.equals(str_action))
				{
					if (str_key.equals(KEY_RELAY))
					{
						String name=webRequestInfo.parms.get("name");
						// camId falls back to -1. The gate passes with either a name or a
						// non-negative camId, but the lookup uses the name only and the inner
						// check needs a non-empty name. So camId=3 with no name ends in result 0.
						int camId=StringUtils.toint(webRequestInfo.parms.get("camId"),-1);
						if (!StringUtils.isEmpty(name) || camId>=0)
						{
							CameraRow cr=cameraDb.fetchRowByCameraName(name);
							if (cr!=null
								&& Boolean.parseBoolean(cr.enabled))
							{
								int value=StringUtils.toint(webRequestInfo.parms.get("value"),-1);
								// Only 0 (off) or 1 (on) is accepted. A missing value maps to -1,
								// and it and any other number answer result 0.
								if (!StringUtils.isEmpty(name) && value>=0 && value<=1)
								{
									int result=0;
									Handler handler=BackgroundService.getAppActivityHandler();
									if (handler!=null 
											&& CommonHandler.CommonHandlerUtils.sendRelayOnOff(handler,name,camId,value==1))
											result=1;
									sb.append("{ result : "+result+" }");
								}
								else
									sb.append("{ result : 0 }");
							}
							else
								sb.append("{ result : 0 }");
						}
						else
							sb.append("{ result : 0 }");
					}
					else
					if (str_key.equals(KEY_RECALL_PRESET))
					{
						String name=webRequestInfo.parms.get("name");
						int camId=StringUtils.toint(webRequestInfo.parms.get("camId"),-1);
						if (!StringUtils.isEmpty(name) || camId>=0)
						{
							CameraRow cr=cameraDb.fetchRowByCameraName(name);
							if (cr!=null
								&& Boolean.parseBoolean(cr.enabled))
							{
								int value=StringUtils.toint(webRequestInfo.parms.get("value"),-1);
								// Presets start at 1. A missing value or 0 answers result 0.
								if (!StringUtils.isEmpty(name) && value>=1)
								{
									int result=0;
									Handler handler=BackgroundService.getAppActivityHandler();
									if (handler!=null && CommonHandler.CommonHandlerUtils.sendRecallPreset(handler,name,camId,value))
										result=1;
									sb.append("{ result : "+result+" }");
								}
								else
									sb.append("{ result : 0 }");
							}
							else
								sb.append("{ result : 0 }");
						}
						else
							sb.append("{ result : 0 }");
					}
					else
					if (str_key.equals(KEY_PAN_TILT))
					{
						String name=webRequestInfo.parms.get("name");
						int camId=StringUtils.toint(webRequestInfo.parms.get("camId"),-1);
						if (!StringUtils.isEmpty(name) || camId>=0)
						{
							CameraRow cr=cameraDb.fetchRowByCameraName(name);
							if (cr!=null
								&& Boolean.parseBoolean(cr.enabled))
							{
								int result=0;
								// True only for btn=down. Any other or missing btn is sent as
								// false.
								boolean bDown=StringUtils.equals(webRequestInfo.parms.get("btn"), "down");
								PanDirection dir=null;
								String param=webRequestInfo.parms.get("dir");
								// Only left, right, up and down map to a direction. Anything else
								// leaves dir null and answers result 0.
								if (StringUtils.equals(param, "left"))
									dir=PanDirection.Left;
								else
								if (StringUtils.equals(param, "right"))
									dir=PanDirection.Right;
								else
								if (StringUtils.equals(param, "up"))
									dir=PanDirection.Up;
								else
								if (StringUtils.equals(param, "down"))
									dir=PanDirection.Down;

								if (!StringUtils.isEmpty(name) && dir!=null)
								{
									Handler handler=BackgroundService.getAppActivityHandler();
									if (handler!=null && CommonHandler.CommonHandlerUtils.sendPanDirection(handler,name,camId,bDown,dir))
										result=1;
									sb.append("{ result : "+result+" }");
								}
								else
									sb.append("{ result : 0 }");
							}
							else
								sb.append("{ result : 0 }");
						}
						else
							sb.append("{ result : 0 }");
					}
					else
					if (str_key.equals(KEY_ZOOM))
					{
						String name=webRequestInfo.parms.get("name");
						int camId=StringUtils.toint(webRequestInfo.parms.get("camId"),-1);
						if (!StringUtils.isEmpty(name) || camId>=0)
						{
							CameraRow cr=cameraDb.fetchRowByCameraName(name);
							if (cr!=null
								&& Boolean.parseBoolean(cr.enabled))
							{
								int result=0;
								boolean bDown=StringUtils.equals(webRequestInfo.parms.get("btn"), "down");
								CameraInterface.ZOOM dir=null;
								String param=webRequestInfo.parms.get("dir");
								// Only in and out map to a zoom direction. Anything else answers
								// result 0.
								if (StringUtils.equals(param, "in"))
									dir=CameraInterface.ZOOM.IN;
								else
								if (StringUtils.equals(param, "out"))
									dir=CameraInterface.ZOOM.OUT;

								if (!StringUtils.isEmpty(name) && dir!=null)
								{
									Handler handler=BackgroundService.getAppActivityHandler();
									if (handler!=null && CommonHandler.CommonHandlerUtils.sendZoomDirection(handler,name,camId,bDown,dir))
										result=1;
									sb.append("{ result : "+result+" }");
								}
								else
									sb.append("{ result : 0 }");
							}
							else
								sb.append("{ result : 0 }");
						}
						else
							sb.append("{ result : 0 }");
					}
				}							
			}
			catch(Exception e)
			{
				// The exception is logged. The body keeps whatever was appended before the
				// failure, which may be nothing.
				Log.e(getClass().getSimpleName(),"exception",e);
			}
			finally
			{
				try { cameraDb.close(); } catch(Exception e) {}
			}

			// Non-set actions and unknown keys reach here with an empty body.
			response=new NanoHTTPD.Response(sb.toString());
		}		

		return response;
	}

}
