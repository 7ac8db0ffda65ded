package com.dropbox.chooser.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Stand-in for the Dropbox Chooser SDK (com.dropbox.chooser.android, not available here): a plain
 * stand-in. launch() asks the Dropbox app for a file by intent; without the app it throws
 * android.content.ActivityNotFoundException, which the caller reports as a failed import.
 */
public class DbxChooser {
	public enum ResultType { PREVIEW_LINK, DIRECT_LINK, FILE_CONTENT }

	final String _strAppKey;
	ResultType _type = ResultType.PREVIEW_LINK;

	public DbxChooser(String appKey) {
		_strAppKey = appKey;
	}

	public DbxChooser forResultType(ResultType type) {
		_type = type;
		return this;
	}

	public void launch(Activity activity, int requestCode) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setPackage("com.dropbox.android");
		intent.putExtra("EXTRA_APP_KEY", _strAppKey);
		intent.putExtra("EXTRA_RESULT_TYPE", _type.name());
		activity.startActivityForResult(intent, requestCode);
	}

	public static class Result {
		final Uri _link;

		public Result(Intent intent) {
			_link = intent != null ? intent.getData() : null;
		}

		public Uri getLink() {
			return _link;
		}
	}
}
