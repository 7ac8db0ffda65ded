/*
 * Holds the fields of a launcher shortcut, filled in through the nested Builder, and turns them
 * into a platform ShortcutInfo when asked. ShortcutManagerCompat calls toShortcutInfo only on API
 * 26 and later, where ShortcutInfo.Builder exists.
 */
package com.obmetra.androidutils.supportv4.content.pm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;

/**
 * A home-screen shortcut: id, label, icon and the intent it starts.
 */
public class ShortcutInfoCompat
{
	Context _ctx;
	String _strId;
	String _strShortLabel;
	Bitmap _bmpIcon;
	Intent _intent;

	public ShortcutInfo toShortcutInfo()
	{
		ShortcutInfo.Builder b=new ShortcutInfo.Builder(_ctx,_strId)
			.setShortLabel(_strShortLabel)
			.setIntent(_intent);
		// The icon is optional; without a bitmap the shortcut is built with no icon.
		if (_bmpIcon!=null)
			b.setIcon(Icon.createWithBitmap(_bmpIcon));
		return b.build();
	}

	public static class Builder
	{
		ShortcutInfoCompat _info=new ShortcutInfoCompat();

		public Builder(Context ctx,String strId)
		{
			_info._ctx=ctx;
			_info._strId=strId;
		}

		public Builder setIcon(Bitmap bmp)
		{
			_info._bmpIcon=bmp;
			return this;
		}

		public Builder setShortLabel(String strLabel)
		{
			_info._strShortLabel=strLabel;
			return this;
		}

		public Builder setIntent(Intent intent)
		{
			_info._intent=intent;
			return this;
		}

		/**
		 * Returns the very instance the setters filled, not a copy, so setter calls made on this
		 * Builder afterwards change the returned object too.
		 */
		public ShortcutInfoCompat build()
		{
			return _info;
		}
	}
}
