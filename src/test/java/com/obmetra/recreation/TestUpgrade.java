package com.obmetra.recreation;

import android.content.Context;

/**
 * Test code only: marks the app upgraded (registered) for the running application: stores the
 * registration and loads the manager over it, as the app does at its start (which sets _rec).
 * A new application (each Robolectric test) starts unregistered again.
 */
public class TestUpgrade
{
	public static void markUpgraded(Context context)
	{
		RecreationSettings settings = RecreationSettings.loadSharedPreferences(context);
		settings.setRegistered(true);
		settings.saveToSharedPreferences();
		RecreationManager.g_singleton = null;
		RecreationManager.getSingleton(context);
	}
}
