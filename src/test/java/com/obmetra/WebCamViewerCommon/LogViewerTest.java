/*
 * Robolectric tests of LogViewerActivity, fed through a GetLogInterface. One writes a line into an
 * AppLogFile and checks that the screen shows it and that the Clear button empties the view. The
 * other checks that the text is still shown after a change to landscape.
 */
package com.obmetra.WebCamViewerCommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The log viewer shows the app's log and clears it. */
@RunWith(RobolectricTestRunner.class)
public class LogViewerTest {
	@Test
	public void logViewerShowsAndClearsTheLog() {
		final AppLogFile log = new AppLogFile(RuntimeEnvironment.getApplication(), "logviewer.log", AppLogFile.LEVEL.INFO, 100000, 0, 10000);
		log.logInfo("LogViewerTest", "camera started", null);
		// Flushing makes the logged line readable through getCurrentLogContent before the activity
		// asks for it.
		log.flush();
		LogViewerActivity.GetLogInterface getLog = new LogViewerActivity.GetLogInterface() {
			public String getLogTitle() { return "Record log"; }
			public String getAppInfo() { return "LogViewerTest"; }
			public String getLogContent() { return log.getCurrentLogContent(); }
			public void setupAppend(LogViewerActivity a) {}
			public void closeAppend(LogViewerActivity a) {}
		};
		// setup drives create, start and resume, so the content is loaded before it is read.
		LogViewerActivity a = Robolectric.buildActivity(LogViewerActivity.class,
				LogViewerActivity.createIntent(RuntimeEnvironment.getApplication(), getLog)).setup().get();
		TextView content = (TextView) a.findViewById(com.obmetra.ipcamviewer.R.id.log_content);
		assertTrue(content.getText().toString().contains("camera started"));
		((Button) a.findViewById(com.obmetra.ipcamviewer.R.id.btnClear)).performClick();
		assertEquals("", content.getText().toString());
	}

	@Test
	public void logStillShownAfterRotation() {
		LogViewerActivity.GetLogInterface getLog = new LogViewerActivity.GetLogInterface() {
			public String getLogTitle() { return "Record log"; }
			public String getAppInfo() { return "LogViewerTest"; }
			public String getLogContent() { return "camera started"; }
			public void setupAppend(LogViewerActivity a) {}
			public void closeAppend(LogViewerActivity a) {}
		};
		ActivityController<LogViewerActivity> screen = Robolectric.buildActivity(LogViewerActivity.class,
				LogViewerActivity.createIntent(RuntimeEnvironment.getApplication(), getLog)).setup();
		// A copy of the current configuration with only the orientation changed.
		Configuration config = new Configuration(screen.get().getResources().getConfiguration());
		config.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// configurationChange may recreate the activity, so the view is looked up again through
		// screen.get() afterwards.
		screen.configurationChange(config);
		TextView content = (TextView) screen.get().findViewById(com.obmetra.ipcamviewer.R.id.log_content);
		assertEquals("camera started", content.getText().toString());
	}
}
