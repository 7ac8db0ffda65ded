package com.obmetra.ipcamviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J22: a changed setting survives a reload of the preferences, and the settings XML round-trips. */
@RunWith(RobolectricTestRunner.class)
public class J22SettingsTest {
	@Test
	public void settingSurvivesRestartAndXmlRoundTrips() {
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(Settings.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		Settings settings = Settings.createFromSharedPreferences(prefs);
		settings.setEnableWebServer(true);
		settings.setWebServerPort(8123);
		settings.setAppPassword("s3cret");
		settings.saveToSharedPreferences(prefs);

		Settings restarted = Settings.createFromSharedPreferences(prefs);
		assertTrue(restarted.getEnableWebServer());
		assertEquals(8123, restarted.getWebServerPort());
		assertEquals("s3cret", restarted.getAppPassword());

		String strXml = restarted.saveTransferrableSettingsToXml();
		Settings imported = Settings.createFromSharedPreferences(RuntimeEnvironment.getApplication().getSharedPreferences("other", Context.MODE_PRIVATE));
		imported.loadTransferrableSettingsFromXml(strXml);
		assertEquals(strXml, imported.saveTransferrableSettingsToXml());
	}
}
