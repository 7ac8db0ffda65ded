/*
 * Lets an admin-level web client read which background mode the app currently shows and ask the
 * app to switch to another mode. serve first checks that the authenticated user is at least ADMIN
 * level, then that the app is upgraded. Only after both checks does it handle a get of
 * app_state.current_screen (or app_state.*) or a set of app_state.goto_screen. A switch request is
 * passed as a message to the activity handler that BackgroundService provides, and the handler's
 * send result decides the reported result.
 */
package com.obmetra.ipcamviewer.webserver.cgiactions;

import android.content.Context;
import android.os.Handler;

import com.obmetra.WebCamViewerCommon.webserver.BaseWebServer;
import com.obmetra.ipcamviewer.CommonHandler;
import com.obmetra.ipcamviewer.R;
import com.obmetra.ipcamviewer.UpgradeUtils;
import com.obmetra.ipcamviewer.background.BackgroundService;
import com.obmetra.ipcamviewer.webserver.CgiAction;
import com.obmetra.ipcamviewer.webserver.CgiAuthUtils;
import com.obmetra.ipcamviewer.webserver.DelayedStopController;
import com.obmetra.ipcamviewer.webserver.IpCamWebServerSingleton;

import fi.iki.elonen.NanoHTTPD;

public class GetSetAppState extends CgiAction.GetSetHandlerStub {

	public static String KEY_SECTION="app_state";
	public static String KEY_CURRENT_SCREEN=KEY_SECTION+".current_screen";
	public static String KEY_GOTO_SCREEN=KEY_SECTION+".goto_screen";
	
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

			// authInfo is cast to USER_TYPE. Any level below ADMIN gets a 401 response with an
			// authentication-request header added, before any key or action is examined.
			CgiAuthUtils.USER_TYPE userType=(CgiAuthUtils.USER_TYPE) webRequestInfo.authInfo;
			if (userType.getLevel()<CgiAuthUtils.USER_TYPE.ADMIN.getLevel())
			{
				// unauthorized
				sb.append("{ result : 0 }");
				NanoHTTPD.Response login_response=new NanoHTTPD.Response(NanoHTTPD.Response.Status.UNAUTHORIZED,"text/html",sb.toString());
				CgiAuthUtils.addHeaderRequestAuth(login_response);
				return login_response;
			}
			
			Context context=IpCamWebServerSingleton.getApplicationContext();
			// On a non-upgraded install the body is the localized upgrade text, whatever the
			// action.
			if (!UpgradeUtils.isUpgraded(context))
				return new NanoHTTPD.Response(context.getString(R.string.determine_type_upgrade));
			
			if (CgiAction.ACTION_GET.equals(str_action))
			{
				sb.append("{ result : 1");

				if (str_key.equals(KEY_SECTION+".*")
					|| str_key.equals(KEY_CURRENT_SCREEN))
				{
					// Stays empty when DelayedStopController reports no current client, so the
					// field is still present for a matching key.
					String currentScreen="";
					
					BackgroundService.ACTIVE_MODE active_mode=DelayedStopController.getCurrentClient();
					if (active_mode!=null)
						currentScreen=active_mode.toString();
					
					sb.append(",\r\n");
					sb.append(KEY_CURRENT_SCREEN);
					sb.append(" : \"");
					sb.append(currentScreen);
					sb.append("\"");
				}

				sb.append("\r\n");
				sb.append("}");					
			}
			else
			if (CgiAction.ACTION_SET.equals(str_action))
			{
				if (str_key.equals(KEY_GOTO_SCREEN))
				{
					int result=0;

					// value must be the exact name of an ACTIVE_MODE constant. valueOf throws for
					// any other text, and the catch below swallows it, leaving result 0.
					String value=webRequestInfo.parms.get("value");
					if (value!=null)
					{
						try
						{
							BackgroundService.ACTIVE_MODE active_mode=BackgroundService.ACTIVE_MODE.valueOf(value);
							if (active_mode!=null)
							{
								Handler handler=BackgroundService.getAppActivityHandler();
								if (handler!=null)
								{
									String extra=webRequestInfo.parms.get("extra");
									// Result becomes 1 only when a handler exists and
									// sendGotoScreen reports success. extra is passed through as
									// given and is null when absent.
									if (CommonHandler.CommonHandlerUtils.sendGotoScreen(handler, active_mode, extra))
										result=1;
								}
							}
						}
						catch(Exception e) {}
					}

					sb.append("{ result : "+result+" }");
				}
			}
			
			// A set with any key other than goto_screen, or any action other than get and set,
			// yields an empty body.
			response=new NanoHTTPD.Response(sb.toString());
		}		

		return response;
	}

}
