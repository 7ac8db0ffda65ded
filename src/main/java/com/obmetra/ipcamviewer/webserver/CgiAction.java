/*
 * Routes requests on the get/set CGI endpoint to the first registered handler that accepts the
 * request's key and action. The handler list is built lazily once and shared by all requests. Each
 * handler states whether it needs a logged-in user; the caller's user type comes from CgiAuthUtils
 * and is stored on the request before the handler runs. OPTIONS requests go to the handler's
 * options method and all others to serve. Every response, including 401 and the fallback page,
 * gets CORS headers.
 */
package com.obmetra.ipcamviewer.webserver;

import com.obmetra.WebCamViewerCommon.webserver.BaseWebServer;
import com.obmetra.WebCamViewerCommon.webserver.BaseWebServer.WebRequestInfo;
import com.obmetra.common.StringUtils;
import com.obmetra.ipcamviewer.webserver.CgiAuthUtils.USER_TYPE;
import com.obmetra.ipcamviewer.webserver.cgiactions.GetSetAppInfo;
import com.obmetra.ipcamviewer.webserver.cgiactions.GetSetAppState;
import com.obmetra.ipcamviewer.webserver.cgiactions.GetSetCameraControl;
import com.obmetra.ipcamviewer.webserver.cgiactions.GetSetCameraDb;
import com.obmetra.ipcamviewer.webserver.cgiactions.GetSetGalleryView;
import com.obmetra.ipcamviewer.webserver.cgiactions.GetSetLastFrameBuffer;
import com.obmetra.ipcamviewer.webserver.cgiactions.GetSetMatrixView;
import com.obmetra.ipcamviewer.webserver.cgiactions.GetSetRecordPlayback;
import com.obmetra.ipcamviewer.webserver.cgiactions.GetSetRecordSettings;
import com.obmetra.ipcamviewer.webserver.cgiactions.GetSetRecordView;

import fi.iki.elonen.NanoHTTPD.Method;
import fi.iki.elonen.NanoHTTPD.Response;

import java.util.ArrayList;

public class CgiAction extends BaseWebServer.CommonGatewayInterface
{
	public static String ACTION_GET = "get";
	public static String ACTION_SET = "set";

	/**
	 * Contract for one group of get/set keys; supports decides ownership and is asked before any
	 * authentication.
	 */
	public interface GetSetHandler
	{
		boolean supports(String key, String strAction, WebRequestInfo info);

		boolean isAuthRequired();

		Response options(String key, String strAction, WebRequestInfo info);
		
		Response serve(String key, String action, BaseWebServer.WebRequestInfo info);
	}
	
	/**
	 * Volatile so the double-checked lazy init publishes a fully built list; it is null until the
	 * first lookup.
	 */
	static volatile ArrayList<GetSetHandler> g_arrGetSetHandlers = null;
	public static ArrayList<GetSetHandler> getGetSetHandlers()
	{
		if (g_arrGetSetHandlers == null)
		{
			synchronized (CgiAction.class)
			{
				if (g_arrGetSetHandlers == null)
				{
					// The list is filled locally and assigned only at the end, so other threads
					// never see it half built.
					ArrayList<GetSetHandler> arrHandlers = new ArrayList<GetSetHandler>();
					arrHandlers.add(new GetSetRecordSettings());
					arrHandlers.add(new GetSetCameraDb());
					arrHandlers.add(new GetSetAppInfo());
					arrHandlers.add(new GetSetAppState());
					arrHandlers.add(new GetSetMatrixView());
					arrHandlers.add(new GetSetGalleryView());
					arrHandlers.add(new GetSetRecordPlayback());
					arrHandlers.add(new GetSetCameraControl());
					arrHandlers.add(new GetSetRecordView());
					arrHandlers.add(new GetSetLastFrameBuffer());
					g_arrGetSetHandlers = arrHandlers;
				}
			}
		}
		
		return g_arrGetSetHandlers;
	}
	
	/**
	 * Walks handlers in registration order and returns the first whose supports is true, so
	 * earlier handlers win on overlap; returns null when none match.
	 */
	public static GetSetHandler getHandler(String key, String strAction, WebRequestInfo info)
	{
		for (GetSetHandler handler : getGetSetHandlers())
			if (handler.supports(key, strAction, info))
				return handler;
		
		return null;
	}
	
	@Override
	public Response serve(WebRequestInfo info)
	{
		Response response;

		// A missing key becomes an empty string, while a missing action stays null and is passed
		// to handlers as such.
		final String key = StringUtils.toString(info.parms.get("key"), "");
		String strAction = info.parms.get("action");
		
		GetSetHandler handler = getHandler(key, strAction, info);

		if (handler != null)
		{
			USER_TYPE authUser = CgiAuthUtils.getAuthUser(info);
			// Only handlers that require auth reject anonymous callers; a VIEWER or ADMIN is let
			// through here and any finer check is left to the handler.
			if (authUser == USER_TYPE.NONE && handler.isAuthRequired())
			{
				// unauthorized
				response = new Response(Response.Status.UNAUTHORIZED, "text/html", "");
				// The challenge header makes browsers prompt for Basic credentials.
				CgiAuthUtils.addHeaderRequestAuth(response);
			}
			else
			{
				// Handlers read the caller's level from info.authInfo, so it must be set before
				// options or serve runs.
				info.authInfo = authUser;
				
				if (info.method == Method.OPTIONS)
					response = handler.options(key, strAction, info);
				else
					response = handler.serve(key, strAction, info);
			}
		}
		else
		{
			// Unknown key or action still gets a normal HTML body rather than an error status.
			StringBuilder strb = new StringBuilder();
			strb.append("<h1>nop</h1>");

			response = new Response(strb.toString());
		}
		
		// allow_origin for ajax
		response.addHeader("Access-Control-Allow-Origin", "*");
		response.addHeader("Access-Control-Allow-Headers", "X-Requested-With");

		return response;
	}
	
	/**
	 * Gives handlers a default OPTIONS reply, an empty body with an Allow header for GET and POST;
	 * subclasses still supply supports, isAuthRequired and serve.
	 */
	public static abstract class GetSetHandlerStub implements GetSetHandler
	{
		public Response options(String key, String strAction, WebRequestInfo info)
		{
			Response response = new Response(null);
			response.addHeader("Allow", "GET, POST");
			return response;
		}
	}
}
