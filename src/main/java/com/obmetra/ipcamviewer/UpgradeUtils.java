/*
 * Thin wrappers over the recreation library. An app counts as upgraded exactly when
 * RecreationManager reports it registered, checked on a given manager or on the context's
 * singleton. Starting an upgrade hands every argument straight to PaypalActivity.startActivity.
 */
package com.obmetra.ipcamviewer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.obmetra.recreation.PaypalActivity;
import com.obmetra.recreation.RecreationListener;
import com.obmetra.recreation.RecreationManager;

public class UpgradeUtils {
	
	public static boolean isUpgraded(RecreationManager r) {
		return r.isRegistered();
	}
	
	public static boolean isUpgraded(Context cx) {
		return RecreationManager.getSingleton(cx).isRegistered();
	}

	public static void startUpgradeActivity(Activity a, Intent iWhenComplete, String strReceiverEmail, String strProductDesc, RecreationListener listener) {
		PaypalActivity.startActivity(a, iWhenComplete, strReceiverEmail, strProductDesc, listener);
	}
}
