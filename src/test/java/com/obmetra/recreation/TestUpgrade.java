package com.obmetra.recreation;

import android.content.Context;

/**
 * Test code only: marks the app upgraded (registered) for the running application, in memory.
 * A new application (each Robolectric test) starts unregistered again.
 */
public class TestUpgrade
{
	public static void markUpgraded(Context context)
	{
		RecreationManager.getSingleton(context)._settings.setRegistered(true);
		RecreationManager._rec = true;
	}
}
