/*
 * Static helpers for notification sounds: playing a ringtone by URI, posting a status-bar
 * notification that carries a sound, finding the default notification sound, and playing a raw
 * resource by name. Ringtones and the default sound URI are cached in static fields shared across
 * calls.
 */
package com.obmetra.WebCamViewerCommon;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import com.obmetra.common.StringUtils;

import java.util.HashMap;

public class SoundUtils {

    static HashMap<String, Ringtone> g_mapRingtones;

    /**
     * Synchronized so concurrent callers share one cache map. Ringtones are kept per URI string,
     * and only a successfully resolved one is stored, so a failed lookup is tried again on the
     * next call.
     */
    public synchronized static void playRingtoneNotification(Context context, String strRingtoneUri) {
        if (StringUtils.isEmpty(strRingtoneUri)) {
            return;
        }
        if (g_mapRingtones == null) {
            g_mapRingtones = new HashMap<String, Ringtone>();
        }

        Ringtone ringtone = g_mapRingtones.get(strRingtoneUri);
        if (ringtone == null) {
            Uri notification = Uri.parse(strRingtoneUri);
            ringtone = RingtoneManager.getRingtone(context, notification);
            if (ringtone != null)
                g_mapRingtones.put(strRingtoneUri, ringtone);
        }

        if (ringtone != null) {
            // A ringtone that is already playing is left alone rather than restarted.
            if (!ringtone.isPlaying()){
                ringtone.play();
            }
        }
    }

	public static void createStatusBarRingtoneNotification(Context applicationContext, String strUriRingtone, String strTicker, String strText, int idNotification, boolean bInsistent)
	{
		// A null URI posts no notification at all.
		if (strUriRingtone != null)
		{
			String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager notifMgr = (NotificationManager)applicationContext.getSystemService(ns);
			
			Notification notif = new Notification(R.drawable.camera, strTicker, System.currentTimeMillis());
			Intent notificationIntent = new Intent("***Ignore Action***");
			PendingIntent contentIntent = PendingIntent.getActivity(applicationContext, 0, notificationIntent, 0);
			notif.setLatestEventInfo(applicationContext, strTicker, strText, contentIntent);
					
			// FLAG_INSISTENT makes the sound repeat until the notification is cancelled or opened;
			// FLAG_AUTO_CANCEL removes it when tapped.
			notif.flags = (bInsistent ? Notification.FLAG_INSISTENT : 0) | Notification.FLAG_AUTO_CANCEL;
			Uri uriRingtone = Uri.parse(strUriRingtone);
			notif.sound = uriRingtone;
			// Posting again with the same idNotification replaces the earlier notification.
			notifMgr.notify(idNotification, notif);
		}
	}

    static Uri g_uriDefaultNotificationSound;

    public static Uri getDefaultNotificationSound(Context context){
        // Only a found URI is cached; on failure null is returned and the next call queries again.
        if (g_uriDefaultNotificationSound != null)
            return g_uriDefaultNotificationSound;

        Cursor cursor = null;
        try {
            RingtoneManager manager = new RingtoneManager(context);
            manager.setType(RingtoneManager.TYPE_NOTIFICATION);
            cursor = manager.getCursor();
            if (cursor == null || cursor.getCount() == 0) {
                //failed
            }else{
                // The first entry of the notification ringtone list is taken as the default.
                g_uriDefaultNotificationSound = manager.getRingtoneUri(0);
            }
        }
        catch (Exception ex) {
        }
        finally {
            if (cursor != null) {
                cursor.deactivate();
            }
        }

        return g_uriDefaultNotificationSound;
    }

    /**
     * This ID must be preceded with R.raw. and should be lower case for instance
     * R.raw.testboxingwavthirtysecs can be supplied as string testboxingwavthirtysecs
     * @param context
     * @param strIdName
     */
    public static void playWavFromRaw(Context context, String strIdName){
        try {
            // The name is resolved at runtime. If it is unknown, create fails and the next call on
            // the player throws, which is caught and logged.
            MediaPlayer mp = MediaPlayer.create(context, context.getResources().getIdentifier(strIdName, "raw", context.getPackageName()));
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    // Each player frees itself when playback ends, so callers keep no reference.
                    player.release();
                }
            });
            mp.start();
        }catch (Exception ex){
            Log.e(SoundUtils.class.getSimpleName(), "e", ex);
        }
    }
}
