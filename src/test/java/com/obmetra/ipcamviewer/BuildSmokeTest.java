package com.obmetra.ipcamviewer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BuildSmokeTest {
	@Test
	public void resourcesComeFromTheManifestPackage() {
		assertEquals("com.obmetra.ipcamviewer", RuntimeEnvironment.getApplication().getPackageName());
		assertEquals(com.obmetra.commons.R.layout.question_dialog, R.layout.question_dialog);
	}
}
