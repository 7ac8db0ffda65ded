/*
 * Owns the single web server instance, its login settings and its start, stop and rebuild
 * operations. initialize stops any previous server, builds a new one from settings with optional
 * SSL, registers the CGI and stream endpoints, and reloads credentials. A listener installed once
 * restarts the server on a background thread when it shuts down without stopServer having been
 * called. Start, stop and initialize are synchronized on the class, so they do not overlap.
 */
package com.obmetra.ipcamviewer.webserver;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.obmetra.WebCamViewerCommon.webserver.BaseWebServer;
import com.obmetra.common.StringUtils;
import com.obmetra.ipcamviewer.Settings;
import com.obmetra.jsputils.EncodingUtils;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.IOException;
import java.util.Random;

public class IpCamWebServerSingleton
{
	static Context g_ctx;
	static BaseWebServer g_singleton;
	/**
	 * Set when the server reports started and cleared by stopServer, so only shutdowns not
	 * requested through stopServer trigger a restart.
	 */
	static boolean g_bTriggerStartOnShutdown;
	static NanoHTTPD.NanoListener g_listener;
	/**
	 * One shared instance; refreshLoginInfo updates its fields in place, so callers holding it see
	 * new values.
	 */
	static CgiAuthUtils.LoginInfo g_loginInfo = new CgiAuthUtils.LoginInfo(); 
	
	static public final int DEFAULT_MAX_CONNECTIONS=20;

	public static Context getApplicationContext()
	{
		return g_ctx;
	}

	public static CgiAuthUtils.LoginInfo getLoginInfo()
	{
		return g_loginInfo;
	}
	
	public static int getRandomPort()
	{
		// nextFloat is in [0,1), so the result lies from 1024 to 65534; 0.5 gives (int)32255.5 +
		// 1024 = 33279.
		return (int)(new Random().nextFloat() * 64511)+1024;
	}

	public synchronized static boolean initialize(Context appContext, Settings settings)
	{
		g_ctx = appContext;

		// The listener is created and registered only on the first call.
		if (g_listener == null)
		{
			g_listener = new NanoHTTPD.NanoListener()
			{
				
				@Override
				public void notifyServerStarted()
				{
					g_bTriggerStartOnShutdown = true;
				}
				
				@Override
				public void notifyServerShutdown()
				{
					if (g_bTriggerStartOnShutdown)
					{
						// Runs on its own thread because the restart calls synchronized methods;
						// stopServer clears the trigger flag first.
						Thread t = new Thread()
						{
							@Override
							public void run()
							{
								stopServer();
								startServer();
							}
						};
						t.setDaemon(true);
						t.start();
					}
				}
			};
			BaseWebServer.setListener(g_listener);
		}
		
		if (g_singleton!=null)
		{
			// Stops the old instance first so the new one can bind the same address and port.
			g_singleton.stop();
			g_singleton = null;
		}
		
		String strIp = settings.getWebServerIp();
		// An empty IP is turned into null before being passed to the server.
		if (StringUtils.isEmpty(strIp))
			strIp = null;
		int iPort = settings.getWebServerPort(); 
		boolean bUseSsl = settings.getWebServerUseSsl();
		try
		{
			g_singleton = new BaseWebServer(strIp, iPort, g_ctx.getAssets(), "wwwroot");

			if (bUseSsl)
			{
				// The keystore lives in the settings directory and is created only on first use,
				// then reused.
				File store = new File(Settings.getDefaultSettingsDir(IpCamWebServerSingleton.getApplicationContext()), "keystore.jks");
				if (!store.exists())
					BaseWebServer.createKeystore(store);
				g_singleton.makeSecure(store);
			}

			BaseWebServer.setMaxConnections(DEFAULT_MAX_CONNECTIONS);
			
			g_singleton.registerCGI("/v1/cgi/getset.cgi", new CgiAction());
			g_singleton.registerCGI("/v1/stream/last_frame.jpg", new StreamLastFrame());
			g_singleton.registerCGI("/v1/stream/last_frame.mjpg", new StreamLastFrameMjpeg());
			g_singleton.registerCGI("/v1/stream/snapshot_camera.jpg", new StreamSnapshotCamera());
			g_singleton.registerCGI("/v1/stream/playback_frame.jpg", new StreamPlaybackFrame());
			
			// Credentials are loaded only after the server and its endpoints are set up; any
			// exception on the way leaves no singleton and returns false.
			refreshLoginInfo(settings);
		}
		catch (Exception e)
		{
			Log.e(IpCamWebServerSingleton.class.getSimpleName(), "FAILED to create nanoHttpd", e);
			g_singleton = null;
			return false;
		}

		return true;
	}

	public synchronized static boolean initialize(Context appContext)
	{
		SharedPreferences sharedPreferences = appContext.getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE);
		return initialize(appContext, Settings.createFromSharedPreferences(sharedPreferences));
	}
	
	public static void refreshLoginInfo(Settings settings)
	{
		g_loginInfo._strViewerName = settings.getWebServerViewerName();
		g_loginInfo._strViewerPwd = settings.getWebServerViewerPwd();
		g_loginInfo._strAdminName = settings.getWebServerAdminName();
		g_loginInfo._strAdminPwd = settings.getWebServerAdminPwd();
		g_loginInfo._strViewerNameEncoded = EncodingUtils.encodeVar2(g_loginInfo._strViewerName);
		g_loginInfo._strViewerPwdEncoded = EncodingUtils.encodeVar2(g_loginInfo._strViewerPwd);
		g_loginInfo._strAdminNameEncoded = EncodingUtils.encodeVar2(g_loginInfo._strAdminName);
		g_loginInfo._strAdminPwdEncoded = EncodingUtils.encodeVar2(g_loginInfo._strAdminPwd);
	}

	public synchronized static boolean startServer()
	{
		boolean bSuccess = false;
		try
		{
			// Returns false when initialize has not produced a server or start throws an
			// IOException.
			if (g_singleton!=null)
			{
				g_singleton.start();
				bSuccess=true;
			}
		}
		catch (IOException e)
		{
			Log.e(IpCamWebServerSingleton.class.getSimpleName(), "FAILED to start nanoHttpd", e);
		}
		return bSuccess;
	}

	public synchronized static boolean stopServer()
	{
		boolean bSuccess = false;
		g_bTriggerStartOnShutdown = false;
		try
		{
			if (g_singleton!=null)
			{
				g_singleton.stop();
				bSuccess = true;
			}
		}
		catch (Exception e)
		{
			Log.e(IpCamWebServerSingleton.class.getSimpleName(), "FAILED to stop nanoHttpd", e);
		}
		return bSuccess;
	}

	public static BaseWebServer getSingleton()
	{
		return g_singleton;
	}
}
