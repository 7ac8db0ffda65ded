/*
 * Works out who is calling from request credentials and checks them against the shared login
 * settings held by IpCamWebServerSingleton. Credentials come from Basic auth, either a basic_auth
 * parameter or the Authorization header, or else plain user and pass parameters. The viewer
 * account is tried before the admin account. Also builds Basic auth strings for the stored
 * accounts and adds the 401 challenge header.
 */
package com.obmetra.ipcamviewer.webserver;

import com.obmetra.WebCamViewerCommon.webserver.BaseWebServer;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;

import fi.iki.elonen.NanoHTTPD;

public class CgiAuthUtils
{
	/**
	 * 10*60*1000 = 600000 ms, ten minutes.
	 */
	final static int SESSION_VALID_MILLIS = 10*60*1000;

	/**
	 * Levels rise from NONE at 0 to ADMIN at 2.
	 */
	public static enum USER_TYPE
	{
		NONE(0),
		VIEWER(1),
		ADMIN(2),
		;
		
		int _level;
		USER_TYPE(int level)
		{
			_level = level;
		}
		
		public int getLevel()
		{
			return _level;
		}
	}

	/**
	 * Plain and encoded account credentials; refreshLoginInfo writes them from settings while
	 * request threads read the plain fields.
	 */
	public static class LoginInfo
	{
		public volatile String _strViewerName;
		public volatile String _strViewerPwd;
		public String _strViewerNameEncoded;
		public String _strViewerPwdEncoded;
		public volatile String _strAdminName;
		public volatile String _strAdminPwd;
		public String _strAdminNameEncoded;
		public String _strAdminPwdEncoded;
	}
	
	public static USER_TYPE getAuthUser(BaseWebServer.WebRequestInfo info)
	{
		String strViewerName=null;
		String strViewerPwd=null;
		
		// The basic_auth parameter takes precedence over the Authorization header.
		String strExtracted = info.parms.get("basic_auth");
		if (strExtracted == null)
			strExtracted = info.headers.get("authorization");
		if (strExtracted!=null && strExtracted.startsWith("Basic "))
		{
			// Drops the 6-character "Basic " prefix before base64 decoding.
			strExtracted = strExtracted.substring(6);
			String strDecoded = new String(EncodingUtils.base64Decode(strExtracted));
			// Splitting with limit 2 keeps colons inside the password, so "bob:a:b" gives name
			// "bob" and password "a:b".
			String [] arrName = strDecoded.split(":", 2);
			if (arrName != null && arrName.length==2)
			{
				strViewerName = arrName[0];
				strViewerPwd = arrName[1];
			}
		}

		// Form parameters are used only when no Basic credentials were decoded.
		if (strViewerName==null && strViewerPwd==null)
		{
			strViewerName = EncodingUtils.decodeVar(info.parms.get("user"));
			strViewerPwd = EncodingUtils.decodeVar(info.parms.get("pass"));
		}
		
		if (strViewerName!=null && strViewerPwd!=null)
		{
			LoginInfo loginInfo = IpCamWebServerSingleton.getLoginInfo();
			if (StringUtils.equals(loginInfo._strViewerName, strViewerName))
			{
				// An empty stored password accepts any supplied password for that name.
				if (StringUtils.isEmpty(loginInfo._strViewerPwd) || StringUtils.equals(loginInfo._strViewerPwd, strViewerPwd))
				{
					return USER_TYPE.VIEWER;
				}
			}
			
			// Reached when the viewer check fails; if both accounts share a name and the viewer
			// password matches, VIEWER is returned instead.
			if (StringUtils.equals(loginInfo._strAdminName, strViewerName))
			{
				if (StringUtils.isEmpty(loginInfo._strAdminPwd) || StringUtils.equals(loginInfo._strAdminPwd, strViewerPwd))
				{
					return USER_TYPE.ADMIN;
				}
			}
		}
		
		return USER_TYPE.NONE;
	}
	
	
	public static String getUserBasicAuth(USER_TYPE user)
	{
		String strAuth=null;
		LoginInfo loginInfo = IpCamWebServerSingleton.getLoginInfo();
		// NONE matches no case, so null is returned for it.
		switch (user)
		{
		case ADMIN :
			strAuth = WebCamUtils.getBasicAuthString(loginInfo._strAdminName, loginInfo._strAdminPwd);
			break;
			
		case VIEWER :
			strAuth = WebCamUtils.getBasicAuthString(loginInfo._strViewerName, loginInfo._strViewerPwd);
			break;
		}
		
		return strAuth;
	}
	public static void addHeaderRequestAuth(NanoHTTPD.Response response)
	{
		response.addHeader("WWW-Authenticate", "Basic realm=\"IPC\"");
	}

}
