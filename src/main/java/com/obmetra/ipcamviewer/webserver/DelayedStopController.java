/*
 * Keeps the web server running while clients hold it and stops it a short delay after the last one
 * leaves. Callers change a use count and a stack of active modes, then set a flag and notify a
 * low-priority daemon controller thread. That thread, synchronized on ControllerThread.class,
 * starts the server when there are users and it is enabled, stops it once the stop delay has
 * passed, and exits when the server is not alive. Later calls create a new thread when none
 * exists.
 */
package com.obmetra.ipcamviewer.webserver;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.obmetra.WebCamViewerCommon.webserver.BaseWebServer;
import com.obmetra.ipcamviewer.Settings;
import com.obmetra.ipcamviewer.background.BackgroundService;

import java.util.LinkedList;

public class DelayedStopController
{
	final static String TAG =  DelayedStopController.class.getSimpleName();

	/**
	 * 2*3*1000 = 6000 ms between the last client leaving and the server stopping.
	 */
	final static long DELAY_STOP_MILLIS=2*3*1000;
	
	static boolean _bInitialized;
	
	static boolean _bNeedProcessing;
	static int _iDelayedStopUseCount;
	/**
	 * Zero means no pending delay; a stop check with zero stops at once.
	 */
	static long _lRequestStopMillis; // millis when we would like to turn off the server
	static boolean g_bEnableWebServer;
	/**
	 * Modes are pushed by incrClientUsage and removed by decrClientUsage, so getCurrentClient sees
	 * the newest active client.
	 */
	static LinkedList<BackgroundService.ACTIVE_MODE> _stackActiveMode = new LinkedList<BackgroundService.ACTIVE_MODE>();

	static ControllerThread g_controllerThread;

	public static boolean initialize(Context appContext, Settings settings)
	{
		// Asks any running controller to stop the old server before
		// IpCamWebServerSingleton.initialize replaces it, then restarts if clients still need it.
		accelerateStop();
		boolean bResult = IpCamWebServerSingleton.initialize(appContext, settings);
		startIfNeeded();
		if (bResult)
			_bInitialized = true;
		return bResult;
	}
	
	public static boolean isInitialized()
	{
		return _bInitialized;
	}
	
	public static boolean reinitialize(Context appContext, Settings settings)
	{
		boolean bResult = initialize(appContext, settings);
		setEnableWebServer(settings.getEnableWebServer());
		return bResult;
	}
	
	public static boolean reinitialize(Context appContext)
	{
		SharedPreferences sharedPreferences = appContext.getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE);
		return reinitialize(appContext, Settings.createFromSharedPreferences(sharedPreferences));
	}

	public static void setEnableWebServer(boolean bEnable)
	{
		g_bEnableWebServer = bEnable;
		if (bEnable)
			startIfNeeded();
		else
			accelerateStop();
	}
	
	public static void incrClientUsage(BackgroundService.ACTIVE_MODE activeMode)
	{
		_iDelayedStopUseCount++;
		// A new client cancels any pending delayed stop.
		_lRequestStopMillis = 0;
		synchronized (_stackActiveMode)
		{
			_stackActiveMode.add(activeMode);
		}

		// The client is counted even while disabled, so enabling later through setEnableWebServer
		// starts the server for it.
		if (!g_bEnableWebServer)
			return;
		
		startOrWakeController();
	}

	/** Gives the controller thread work: starts it when there is none, else wakes it. */
	static void startOrWakeController()
	{
		synchronized (ControllerThread.class)
		{
			_bNeedProcessing = true;
			if (g_controllerThread==null)
			{
				g_controllerThread = new ControllerThread();
				g_controllerThread.setPriority(Thread.MIN_PRIORITY);
				g_controllerThread.setDaemon(true);
				g_controllerThread.start();
			}
			else
			{
				// The thread waits on this same class lock, so notify ends its wait early.
				ControllerThread.class.notify();
			}
		}
	}

	public static void decrClientUsage(BackgroundService.ACTIVE_MODE activeMode)
	{
		_iDelayedStopUseCount--;
		synchronized (_stackActiveMode)
		{
			// Removes the most recent entry for this mode, keeping older duplicates in stack
			// order.
			int idx = _stackActiveMode.lastIndexOf(activeMode);
			if (idx >= 0)
				_stackActiveMode.remove(idx);
		}
		
		if (_iDelayedStopUseCount <= 0)
		{
			if (g_controllerThread != null)
			{
				// Starts the stop delay; with the 6000 ms delay the thread waits 6000 ms, finds
				// the elapsed time at least 6000 and stops the server.
				_lRequestStopMillis = System.currentTimeMillis();
				synchronized (ControllerThread.class)
				{
					_bNeedProcessing = true;
					if (g_controllerThread != null)
						ControllerThread.class.notify();
				}
			}
		}
	}

	public static BackgroundService.ACTIVE_MODE getCurrentClient()
	{
		synchronized (_stackActiveMode)
		{
			// LinkedList.getLast throws NoSuchElementException when no client is registered.
			return _stackActiveMode.getLast();
		}
	}

	static void startIfNeeded()
	{
		if (_iDelayedStopUseCount == 0 || !g_bEnableWebServer)
			return;
		
		startOrWakeController();
	}

	static boolean accelerateStop()
	{
		if (_iDelayedStopUseCount > 0 && g_bEnableWebServer)
			return false;
		if (g_controllerThread==null)
			return true;

		// Backdating by 12000 ms makes the elapsed time already exceed the 6000 ms delay, so the
		// next pass stops the server without waiting.
		_lRequestStopMillis = System.currentTimeMillis() - DELAY_STOP_MILLIS*2;
		synchronized (ControllerThread.class)
		{
			_bNeedProcessing = true;
			if (g_controllerThread!=null)
				ControllerThread.class.notify();
		}
		return true;
	}
	
	static class ControllerThread extends Thread
	{
		protected void cleanupThreadBeforeExit()
		{
			IpCamWebServerSingleton.stopServer();
		}
		
		@Override
		public void run()
		{
			synchronized (ControllerThread.class)
			{
				while (true)
				{
					// Cleared at the top so any notify that arrives during this pass sets it again
					// and skips the wait.
					_bNeedProcessing = false;
					BaseWebServer webServer = IpCamWebServerSingleton.getSingleton();
					if (_iDelayedStopUseCount > 0)
					{
						if (g_bEnableWebServer)
						{
							// start/restart if needed
							if (webServer == null || !webServer.isAlive())
								IpCamWebServerSingleton.startServer();
						}
					}
					else if (!g_bEnableWebServer || _iDelayedStopUseCount==0)
					{
						// request stop if the timer has expired and the server is running
						if (_lRequestStopMillis == 0 || System.currentTimeMillis()-_lRequestStopMillis >= DELAY_STOP_MILLIS)
						{
							if (webServer!=null && webServer.isAlive())
								IpCamWebServerSingleton.stopServer();
							_lRequestStopMillis = 0;
						}
					}

					// Checked after a possible start, so a failed start or a completed stop ends
					// the thread; a fresh one is created on the next demand.
					if (webServer==null || !webServer.isAlive())
					{
						cleanupThreadBeforeExit();
						g_controllerThread = null;
						break;
					}
					
					try
					{
						if (!_bNeedProcessing)
						{
							// With no pending stop it sleeps until notified; otherwise it wakes
							// after the delay to check whether the stop is due.
							if (_lRequestStopMillis==0)
								ControllerThread.class.wait();
							else
								ControllerThread.class.wait(DELAY_STOP_MILLIS);
						}
					}
					catch (InterruptedException e)
					{
						cleanupThreadBeforeExit();
						g_controllerThread = null;
						break;
					}
					
				} // end infinite loop
			} // end synchronized
			Log.d(TAG, "delayed stop controller stopped.");
		}
	}
	
	/**
	 * Same counter as the client methods, but without touching the mode stack or the stop timer.
	 */
	protected void incrWebServerUsage()
	{
		_iDelayedStopUseCount++;
	}
	
	protected void decrWebServerUsage()
	{
		_iDelayedStopUseCount--;

		if (_iDelayedStopUseCount <= 0)
		{
			if (g_controllerThread != null)
			{
				synchronized (ControllerThread.class)
				{
					_bNeedProcessing = true;
					if (g_controllerThread != null)
						ControllerThread.class.notify();
				}
			}
		}
	}
}
