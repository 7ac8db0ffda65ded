/*
 * Answers queries for the app's version code, version name and display name through the embedded
 * web server, with no login required. A key of the form app_info.<field> selects one field, and
 * app_info.* selects all three. serve builds a brace-wrapped text body of key : value pairs that
 * always starts with result : 1 for a get.
 */
package com.obmetra.ipcamviewer.webserver.cgiactions;

import android.content.Context;

import com.obmetra.WebCamViewerCommon.webserver.BaseWebServer;
import com.obmetra.ipcamviewer.R;
import com.obmetra.ipcamviewer.Settings;
import com.obmetra.ipcamviewer.webserver.CgiAction;
import com.obmetra.ipcamviewer.webserver.IpCamWebServerSingleton;

import fi.iki.elonen.NanoHTTPD;

public class GetSetAppInfo extends CgiAction.GetSetHandlerStub {

	/**
	 * Shared prefix of every key here. supports accepts any key that starts with this prefix plus
	 * a dot, so an unknown field such as app_info.foo still matches and gets only the result line.
	 */
	public static String KEY_SECTION="app_info";
	public static String KEY_VERSION_CODE=KEY_SECTION+".version_code";
	public static String KEY_VERSION_NAME=KEY_SECTION+".version_name";
	public static String KEY_APP_NAME=KEY_SECTION+".app_name";
	
	@Override
	public boolean isAuthRequired()
	{
		return false;
	}
	
	@Override
	public boolean supports(String str_key, String str_action,BaseWebServer.WebRequestInfo webRequestInfo) {
		return str_key!=null && str_key.startsWith(KEY_SECTION+".");
	}

	@Override
	public NanoHTTPD.Response serve(String str_key, String str_action,BaseWebServer.WebRequestInfo webRequestInfo) {
		NanoHTTPD.Response response=null;

		if (supports(str_key, str_action,webRequestInfo))
		{
			StringBuilder sb=new StringBuilder();
			Context context=IpCamWebServerSingleton.getApplicationContext();

			// Any action other than get leaves the builder empty, so the response body is an empty
			// string rather than a null response.
			if (CgiAction.ACTION_GET.equals(str_action))
			{
				sb.append("{ result : 1");
					
				// For app_info.* all three blocks run in order: code, version name, app name. For
				// app_info.version_name only the second block runs, giving result : 1 followed by
				// that one line.
				boolean all=str_key.equals(KEY_SECTION+".*");
					
				if (all || str_key.equals(KEY_VERSION_CODE))
				{
					int versionCode=Settings.getVersionCode(context);
					// Each field starts with a comma and CRLF, so the leading result entry never
					// needs a trailing comma. The version code is written unquoted as a number,
					// while the two names are quoted.
					sb.append(",\r\n");
					sb.append(KEY_VERSION_CODE);
					sb.append(" : ");
					sb.append(versionCode);
				}
					
				if (all || str_key.equals(KEY_VERSION_NAME))
				{
					String versionName=Settings.getVersionNumber(context);
					sb.append(",\r\n");
					sb.append(KEY_VERSION_NAME);
					sb.append(" : \"");
					sb.append(versionName);
					sb.append("\"");
				}
					
				if (all || str_key.equals(KEY_APP_NAME))
				{
					String appName=context.getString(R.string.app_name);
					sb.append(",\r\n");
					sb.append(KEY_APP_NAME);
					sb.append(" : \"");
					sb.append(appName);
					sb.append("\"");
				}
					
				sb.append("\r\n");
				sb.append("}");					
			}
			
			response=new NanoHTTPD.Response(sb.toString());
		}

		// Null when the key does not belong to this section.
		return response;
	}

}
