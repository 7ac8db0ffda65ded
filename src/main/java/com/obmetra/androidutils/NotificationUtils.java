package com.obmetra.androidutils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

/**
 * Notifications in the form each Android version wants (channels from Android 8 on).
 */
public class NotificationUtils
{
	public static void createNotificationChannel(Context ctx,String strId,String strName,int iImportance,String strDescription)
	{
		if (Build.VERSION.SDK_INT<26)
			return;
		NotificationChannel channel=new NotificationChannel(strId,strName,iImportance);
		channel.setDescription(strDescription);
		NotificationManager nm=(NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm!=null)
			nm.createNotificationChannel(channel);
	}

	@SuppressWarnings("deprecation")
	public static Notification.Builder createNotificationBuilder(Context ctx,String strChannelId)
	{
		if (Build.VERSION.SDK_INT>=26)
			return new Notification.Builder(ctx,strChannelId);
		return new Notification.Builder(ctx);
	}

	// the expanded notification shows bmp with the title and text
	public static void addBigPicture(Notification.Builder nb,String strTitle,String strText,Bitmap bmp)
	{
		if (bmp==null)
			return;
		nb.setStyle(new Notification.BigPictureStyle()
			.bigPicture(bmp)
			.setBigContentTitle(strTitle)
			.setSummaryText(strText));
	}

	// on a paired watch: bmp as the background, and the notification shown there only if bShow
	public static void extendWearable(Notification.Builder nb,boolean bShow,Bitmap bmp)
	{
		Notification.WearableExtender we=new Notification.WearableExtender();
		if (bmp!=null)
			we.setBackground(bmp);
		nb.extend(we);
		nb.setLocalOnly(!bShow);
	}
}
