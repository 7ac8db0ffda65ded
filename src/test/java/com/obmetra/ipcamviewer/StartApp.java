/*
 * Serves both as a test and as a command. main runs the start test through JUnitCore, prints each
 * failure's trace and exits with 0 on success and 1 otherwise. The test builds the launcher
 * activity and takes up to six steps. In each step print follows finished activities to the one
 * they started and dumps its views and any dialog. It then presses a dialog's positive button,
 * answers a pending permission request or clicks a visible btnOk, trying them in that order, and
 * stops when none applies.
 */
package com.obmetra.ipcamviewer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start command: runs the app's launcher activity (found through the manifest's MAIN/LAUNCHER
 * intent) under Robolectric and prints what each screen it reaches shows, going on as a user would
 * (OK on a prompt, granting the permission asked for, OK on the change log).
 * Run: mvn -q test-compile exec:java -Dexec.mainClass=com.obmetra.ipcamviewer.StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	public static void main(String[] args) {
		// Going through JUnitCore lets RobolectricTestRunner set up the Android environment that a
		// plain main would lack.
		Result result = new JUnitCore().run(StartApp.class);
		result.getFailures().forEach(f -> System.out.println(f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() {
		Intent intent = UiSteps.launcherIntent();
		System.out.println("launcher intent resolves to " + intent.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(WebCamViewerActivity.class, intent).setup().get();
		// go on as a user would: OK on a prompt, grant a permission asked for, OK on the change log
		for (int iStep = 0; iStep < 6; iStep++) {
			activity = print(activity);
			AlertDialog dlg = UiSteps.dialog();
			ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
			View ok = activity.findViewById(R.id.btnOk);
			// A showing dialog is handled first; one with no positive button falls through to the
			// permission and OK checks.
			if (dlg != null && dlg.isShowing() && dlg.getButton(AlertDialog.BUTTON_POSITIVE) != null) {
				System.out.println("\n(pressing " + dlg.getButton(AlertDialog.BUTTON_POSITIVE).getText() + ")");
				UiSteps.pressOk();
			} else if (request != null) {
				System.out.println("\n(granting " + String.join(", ", request.requestedPermissions) + ")");
				shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
				// A new int array is all zeros, and 0 is PERMISSION_GRANTED, so every requested
				// permission is reported granted.
				int[] granted = new int[request.requestedPermissions.length];
				activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
				UiSteps.idle();
			} else if (!activity.isFinishing() && ok != null && ok.isShown()) {
				System.out.println("\n(pressing " + ((Button)ok).getText() + ")");
				ok.performClick();
				UiSteps.idle();
			} else {
				break;
			}
		}
	}

	/** Prints the screen; follows the activity it handed on to, if any. */
	static Activity print(Activity activity) {
		Intent next;
		// Follows a chain of finished activities, each started from the intent the previous one
		// issued, until one is still running or started nothing.
		while (activity.isFinishing() && (next = shadowOf(activity).getNextStartedActivity()) != null) {
			try {
				// The class is loaded from the intent's component name and must be an Activity
				// subclass, or asSubclass throws.
				Class<? extends Activity> clz = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
				activity = Robolectric.buildActivity(clz, next).setup().get();
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			}
		}
		System.out.println("\n== screen: " + activity.getClass().getSimpleName() + " (title: " + activity.getTitle() + ")");
		printView(activity.getWindow().getDecorView(), "");
		// A dialog is printed after the screen's own views, under its own heading.
		AlertDialog dlg = UiSteps.dialog();
		if (dlg != null && dlg.isShowing()) {
			System.out.println("-- dialog:");
			printView(dlg.getWindow().getDecorView(), "");
		}
		return activity;
	}

	static void printView(View v, String strIndent) {
		// An invisible view is skipped together with its whole subtree.
		if (v.getVisibility() != View.VISIBLE)
			return;
		// Checked before ViewGroup, since a ListView's children are only the rows on screen; every
		// adapter row is built fresh instead and printed with its index.
		if (v instanceof ListView) {
			ListView lv = (ListView)v;
			System.out.println(strIndent + "list (" + lv.getCount() + " rows)");
			for (int i = 0; i < lv.getCount(); i++)
				printView(lv.getAdapter().getView(i, null, lv), strIndent + "  row " + i + ": ");
			return;
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup)v;
			for (int i = 0; i < g.getChildCount(); i++)
				printView(g.getChildAt(i), strIndent);
		} else if (v instanceof ImageButton && v.getContentDescription() != null) {
			System.out.println(strIndent + "[" + v.getContentDescription() + "]");
		} else if (v instanceof CheckBox) {
			System.out.println(strIndent + (((CheckBox)v).isChecked() ? "[x] " : "[ ] ") + ((CheckBox)v).getText());
		} else if (v instanceof Button) {
			System.out.println(strIndent + "[" + ((Button)v).getText() + "]");
		} else if (v instanceof TextView && ((TextView)v).getText().length() > 0) {
			System.out.println(strIndent + ((TextView)v).getText());
		}
	}
}
