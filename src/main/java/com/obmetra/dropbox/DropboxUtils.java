package com.obmetra.dropbox;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;

public class DropboxUtils{
	private static final String DROPBOX_PACKAGE_NAME = "com.dropbox.android";
	
	public static boolean isDropboxInstalled(Activity activity) {
		PackageManager pm = activity.getPackageManager();
		try {
			pm.getPackageInfo(DROPBOX_PACKAGE_NAME, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
	public static boolean sendFileToDropbox(Activity activity, String sType, String sFile) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType(sType);

		Uri uri;
		if (Build.VERSION.SDK_INT < 24) {
			uri = Uri.parse("file://" + sFile);
		} else {
			uri = FileProvider.getUriForFile(activity.getApplicationContext(), activity.getPackageName()+".fileprovider", new File(sFile));
		}
		intent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
		ComponentName name = new ComponentName(DROPBOX_PACKAGE_NAME, "com.dropbox.android.activity.DropboxSendTo");
		intent.setComponent(name);
		activity.startActivity(intent);

		// Always true once startActivity returns; a missing Dropbox activity shows up as an
		// exception from startActivity, not as false.
		return true;
	}

}
