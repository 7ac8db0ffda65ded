/*
 * Plays notification sounds given as URI strings, either at once through cached Ringtone objects
 * or by posting a status bar notification, and finds the first notification sound RingtoneManager
 * lists. Ringtones and the default sound URI stay in static fields for the life of the process.
 */
package com.obmetra.ipcamviewer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import com.obmetra.common.StringUtils;

import java.util.HashMap;

public class SoundUtils
{
	/**
	 * Keyed by URI string so repeated calls reuse one Ringtone; accessed only inside the
	 * synchronized playRingtoneNotification.
	 */
	static HashMap<String, Ringtone> g_mapRingtones;
	
	public synchronized static void playRingtoneNotification(Context applicationContext, String strUriRingtone)
	{
		if (!StringUtils.isEmpty(strUriRingtone))
		{
			if (g_mapRingtones == null)
				g_mapRingtones = new HashMap<String, Ringtone>();
			
			Ringtone r = g_mapRingtones.get(strUriRingtone);
			if (r == null)
			{
				Uri uriRingtone = Uri.parse(strUriRingtone);
				// A URI that yields no Ringtone is not cached and is tried again on the next call.
				r = RingtoneManager.getRingtone(applicationContext, uriRingtone);
		
				if (r != null)
					g_mapRingtones.put(strUriRingtone, r);
			}
			
			// A sound already playing is not restarted, so quick repeated calls do not overlap.
			if (r != null && !r.isPlaying())
				r.play();
		}
	}

	public static void createStatusBarRingtoneNotification(Context applicationContext, String strUriRingtone, String strTicker, String strText, int idNotification, boolean bInsistent)
	{
		if (strUriRingtone != null)
		{
			String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager notifMgr = (NotificationManager)applicationContext.getSystemService(ns);
			
			Notification notif = new Notification(R.drawable.camera, strTicker, System.currentTimeMillis());
			Intent notificationIntent = new Intent("***Ignore Action***");
			PendingIntent contentIntent = PendingIntent.getActivity(applicationContext, 0, notificationIntent, 0);
			notif.setLatestEventInfo(applicationContext, strTicker, strText, contentIntent);
					
			// Insistent repeats the sound until the notification is handled; auto cancel removes
			// it when tapped.
			notif.flags = (bInsistent ? Notification.FLAG_INSISTENT : 0) | Notification.FLAG_AUTO_CANCEL;
			Uri uriRingtone = Uri.parse(strUriRingtone);
			notif.sound = uriRingtone;
			notifMgr.notify(idNotification, notif);
		}
	}

	static Uri g_uriDefaultNotificationSound = null;
	
	public static Uri getDefaultNotificationSound(Context appContext)
	{
		// Only a found URI is cached; when none was found, each call queries again.
		if (g_uriDefaultNotificationSound != null)
			return g_uriDefaultNotificationSound;
		
		Cursor c = null;
		try
		{
			RingtoneManager rm = new RingtoneManager(appContext);
			rm.setType(RingtoneManager.TYPE_NOTIFICATION);
			c = rm.getCursor();
			if (c != null && c.getCount() > 0)
				g_uriDefaultNotificationSound = rm.getRingtoneUri(0);
		}
		catch (Exception e)
		{ // NOTE: DISREGARD EXCEPTION
		}
		finally
		{
			if (c != null)
				c.deactivate();
		}
		return g_uriDefaultNotificationSound;
	}
}
