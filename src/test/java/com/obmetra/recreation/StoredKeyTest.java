/*
 * Stores a registration key and runs the record-mode check, then waits for the check to fail. It
 * then checks that the record flag is off and that registration is gone, both in the manager and
 * in the saved settings.
 */
package com.obmetra.recreation;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Record mode's double check: a stored registration whose key the key server refuses is
 * erased, and record mode stops loading frames.
 */
@RunWith(RobolectricTestRunner.class)
public class StoredKeyTest
{
	/**
	 * Both flags are static and outlive the test, so they are put back for the tests that follow.
	 */
	@After
	public void restoreProcessState()
	{
		RecreationManager._rec = false;
		RecreationManager.setFailedDoubleCheck(false);
	}

	@Test
	public void refusedStoredKeyErasesTheRegistration() throws Exception
	{
		Context ctx = RuntimeEnvironment.getApplication();
		TestUpgrade.markUpgraded(ctx);
		RecreationManager rec = RecreationManager.getSingleton(ctx);
		rec._settings.setRegKey("543,1174,00563,1,00002");
		assertTrue(rec.isRegistered());

		rec.rec(ctx, 1000, "7.4.3");
		// The check finishes on its own, so this polls every 20 ms, for up to about 2 s, until it
		// reports failure.
		for (int i = 0; i < 100 && !RecreationManager.getFailedCheck(); i++)
			Thread.sleep(20);

		assertFalse(RecreationManager._rec);
		assertFalse(rec.isRegistered());
		assertTrue(RecreationManager.getFailedCheck());
		assertFalse(RecreationSettings.loadSharedPreferences(ctx).getRegistered());
	}
}
