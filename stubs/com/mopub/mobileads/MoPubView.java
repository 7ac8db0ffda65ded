package com.mopub.mobileads;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

import java.util.Map;

/**
 * Stand-in for the MoPub SDK's banner view MoPubView (the SDK is not available here): an empty
 * view; loadAd() fills nothing, so the banner stays blank (no fill).
 */
public class MoPubView extends FrameLayout {
	String _strAdUnitId;

	public MoPubView(Context context) {
		super(context);
	}

	public void setAdUnitId(String strAdUnitId) {
		_strAdUnitId = strAdUnitId;
	}

	public void setKeywords(String strKeywords) {
	}

	public void setTesting(boolean bTesting) {
	}

	public void setLocalExtras(Map<String, Object> localExtras) {
	}

	public void loadAd() {
		Log.i("MoPub", "banner " + _strAdUnitId + ": no fill");
	}
}
