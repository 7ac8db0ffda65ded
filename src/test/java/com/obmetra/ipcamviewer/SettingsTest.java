package com.obmetra.ipcamviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A setting changed in SettingsActivity survives a restart, and the settings XML round-trips. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends UiSteps {
	@Test
	public void settingSurvivesRestartAndXmlRoundTrips() {
		// the user turns the web server off (on by default; the switch saves at once) and the matrix
		// status bar on (off by default; saved by the back button)
		SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		click(screen, R.id.webServerEnable);
		click(screen, R.id.showStatusBarMatrix);
		click(screen, R.id.back);

		freshProcess();
		SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertTrue(((CheckBox)again.findViewById(R.id.showStatusBarMatrix)).isChecked());
		assertFalse(((CheckBox)again.findViewById(R.id.webServerEnable)).isChecked());
		Settings restarted = Settings.createFromSharedPreferences(context().getSharedPreferences(Settings.SHARED_PREFS_NAME, Context.MODE_PRIVATE));
		assertTrue(restarted.getShowStatusBarMatrix());

		String strXml = restarted.saveTransferrableSettingsToXml();
		Settings imported = Settings.createFromSharedPreferences(context().getSharedPreferences("other", Context.MODE_PRIVATE));
		imported.loadTransferrableSettingsFromXml(strXml);
		assertEquals(strXml, imported.saveTransferrableSettingsToXml());
	}
}
