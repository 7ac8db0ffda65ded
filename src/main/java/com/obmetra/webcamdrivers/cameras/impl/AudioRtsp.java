/*
 * Plays an RTSP audio stream with Android's MediaPlayer on the thread that calls run. That thread
 * starts the player, then sleeps in 5-second steps until it is interrupted. The completion and
 * error callbacks interrupt the thread stored in _thread, which ends the wait and tears the player
 * down. Every exit from run, including normal completion, reports both playback and recording as
 * failed.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.media.MediaPlayer;
import android.os.Build;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;

public class AudioRtsp extends AudioStub implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	static final String TAG = AudioRtsp.class.getPackage().getName();

	String _strUrl;
	String _strUsername;
	String _strPassword;

	public AudioRtsp(String strUrl, String strUsername, String strPassword)
	{
		_strUrl = strUrl;
		_strUsername = strUsername;
		_strPassword = strPassword;
		
		if (!StringUtils.isEmpty(strUsername) &&
			!StringUtils.isEmpty(strPassword) &&
			_strUsername != null &&
			_strPassword != null)
		{
			if (Build.VERSION.RELEASE != null)
			{
				int i = Build.VERSION.RELEASE.indexOf(".");
				String strMajor = i >= 0 ? Build.VERSION.RELEASE.substring(0, i) : Build.VERSION.RELEASE;
				
				// put the credentials into the rtsp url on android 3 and later
				if (StringUtils.toint(strMajor) >= 3)
				{
	    			_strUrl = _strUrl.replace("rtsp://", "rtsp://" +
    				    _strUsername + ":" + _strPassword + "@");
				}
			}
		}
	}

	MediaPlayer _player;
	/**
	 * This is volatile because the MediaPlayer callbacks read it from a thread other than the one
	 * that runs playback.
	 */
	volatile Thread _thread;
	
	public void run()
	{
		Thread thisThread = Thread.currentThread();
		_thread = thisThread;
		
		try
		{
			_player = new MediaPlayer();
			_player.setOnCompletionListener(this);
			_player.setOnErrorListener(this);
			_player.setDataSource(_strUrl);
			_player.prepare();
			_player.start();
			
			while (!thisThread.isInterrupted())
			{
				Thread.sleep(5 * 1000);
			}
		}
		catch(Exception ex)
		{
			Log.e(TAG, "exception", ex);
		}
		finally
		{
			// Stop and release each swallow their own exception, so release is still attempted
			// when stop fails on a player that never prepared.
			stopPlayer();
		}
		
		notifyPlaybackFailed();
		notifyRecordFailed();
	}
	
	void stopPlayer()
	{
		if (_player != null)
		{
			try
			{
				_player.stop();
			}
			catch(Exception ex)
			{
			}
			
			try
			{
				_player.release();
			}
			catch(Exception ex)
			{
			}
			
			_player = null;
		}
	}
	
	@Override
	public void onCompletion(MediaPlayer mp)
	{
		Thread t = _thread;
		if (t != null)
			t.interrupt();
	}

	/**
	 * Returning true marks the error as handled, so MediaPlayer does not also call onCompletion.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		Thread t = _thread;
		if (t != null)
			t.interrupt();
		return true;
	}
}
