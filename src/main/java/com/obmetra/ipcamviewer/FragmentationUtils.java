package com.obmetra.ipcamviewer;

import android.os.Build;

public class FragmentationUtils
{
	static Boolean	g_bAppCanExitWhenLaunchedAfterInitialRun;
	/**
	 * Cached after the first call. It starts false, becomes true for models whose name starts with
	 * "VS920", and the pause check can also set it.
	 */
	public static boolean isAppCanExitWhenLaunchedAfterInitialRun()
	{
		if (g_bAppCanExitWhenLaunchedAfterInitialRun!=null)
			return g_bAppCanExitWhenLaunchedAfterInitialRun;
		g_bAppCanExitWhenLaunchedAfterInitialRun=false;
		String	strModel=Build.MODEL;
		if (strModel!=null)
		{
			if (strModel.startsWith("VS920"))
			{
				g_bAppCanExitWhenLaunchedAfterInitialRun=true;
			}
		}
		return g_bAppCanExitWhenLaunchedAfterInitialRun;
	}

	static long g_lAppCanExitWhenLaunchedAfterInitialRun;
	public static void detectAppCanExitWhenLaunchedAfterInitialRunOnResume()
	{
		g_lAppCanExitWhenLaunchedAfterInitialRun=System.currentTimeMillis();
	}
	public static void detectAppCanExitWhenLaunchedAfterInitialRunOnPause()
	{
		// Needs the OnResume call first. For example, a resume at t and a pause at t+400 ms sets
		// the flag. Without a resume the stored time is 0, so the elapsed time is huge and nothing
		// is set.
		long	lElapsed=System.currentTimeMillis()-g_lAppCanExitWhenLaunchedAfterInitialRun;
		if (lElapsed<1000)
			g_bAppCanExitWhenLaunchedAfterInitialRun=true;
	}
}
