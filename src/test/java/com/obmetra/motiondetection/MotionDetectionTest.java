/*
 * Feeds a motion detector made-up frames, each a dark picture with a white square, and checks that
 * it reports motion only while the square moves and clears it once the picture holds still.
 */
package com.obmetra.motiondetection;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Motion-only recording: the detector's rule, as BackgroundRecord drives it. */
@RunWith(RobolectricTestRunner.class)
public class MotionDetectionTest {

	/**
	 * Builds a 64x48 dark gray frame with a 16x16 white box whose left edge is at iBoxX and top at
	 * row 16; iBoxX up to 48 keeps the box inside, e.g. 44 + 16 = 60.
	 */
	static Bitmap frame(int iBoxX) {
		Bitmap bmp = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.DKGRAY);
		int[] box = new int[16 * 16];
		java.util.Arrays.fill(box, Color.WHITE);
		bmp.setPixels(box, 0, 16, iBoxX, 16, 16, 16);
		return bmp;
	}

	static void feed(MotionDetection md, Bitmap bmp) {
		md.queueFrame(bmp, false);
		if (md.needProcessing())
			md.doProcessing();
	}

	@Test
	public void motionOnlyWhenThePictureChanges() {
		MotionDetection md = new MotionDetection();
		md.setSensitivity(MotionDetection.SENSITIVITY.NORMAL);
		// With a zero hold time, the test expects the one still frame at the end to clear both
		// motion states.
		md.setStayInMotionDetectedStateMillis(0);

		feed(md, frame(0));
		feed(md, frame(0));
		feed(md, frame(0));
		assertFalse(md.wasMotionDetected());

		feed(md, frame(24));	// the box moves
		assertTrue(md.wasMotionDetected());
		feed(md, frame(44));	// and moves again
		assertTrue(md.wasMotionDetectedRepeatedly());

		feed(md, frame(44));	// still picture again
		assertFalse(md.wasMotionDetected());
		assertFalse(md.wasMotionDetectedRepeatedly());
	}
}
