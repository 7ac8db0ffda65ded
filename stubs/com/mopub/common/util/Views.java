package com.mopub.common.util;

import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the MoPub SDK's com.mopub.common.util.Views (the SDK is not available here).
 */
public class Views {
	public static void removeFromParent(View view) {
		if (view != null && view.getParent() instanceof ViewGroup)
			((ViewGroup) view.getParent()).removeView(view);
	}
}
