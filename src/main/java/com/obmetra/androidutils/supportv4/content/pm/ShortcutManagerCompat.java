package com.obmetra.androidutils.supportv4.content.pm;

import android.content.Context;
import android.content.IntentSender;
import android.content.pm.ShortcutManager;
import android.os.Build;

/**
 * Asks the launcher to pin a shortcut (Android 8 and later); false where that can't be done.
 */
public class ShortcutManagerCompat
{
	public static boolean requestPinShortcut(Context ctx,ShortcutInfoCompat info,IntentSender callback)
	{
		if (Build.VERSION.SDK_INT<26)
			return false;
		ShortcutManager sm=ctx.getSystemService(ShortcutManager.class);
		if (sm==null || !sm.isRequestPinShortcutSupported())
			return false;
		return sm.requestPinShortcut(info.toShortcutInfo(),callback);
	}
}
