/*
 * Requests and abandons audio focus for a FragmentationUtils.MyOnAudioFocusChangeListener. The
 * request wraps that listener in a platform listener and stores it on the listener as
 * m_sdk8PlusFocusListener. The abandon call reads that same field back, so both calls must receive
 * the same listener object.
 */
package com.obmetra.androidutils;

import android.media.AudioManager;

public class AudioFocusUtils {
	// wraps our own listener class in a platform listener and remembers it for abandoning focus later
	public static int audioManagerRequestAudioFocus(AudioManager am,
			final FragmentationUtils.MyOnAudioFocusChangeListener focusListener,
			int streamType,
			int focusGain)
	{
		AudioManager.OnAudioFocusChangeListener newListener = null;
		if(null != focusListener) {
			newListener = new AudioManager.OnAudioFocusChangeListener() {
				@Override
				public void onAudioFocusChange(int focusChange) {
					focusListener.onAudioFocusChange(focusChange);
				}			
			};
			focusListener.m_sdk8PlusFocusListener = newListener;
		}
					
		// With a null focusListener, the platform request is made with a null listener and nothing
		// is stored.
		return am.requestAudioFocus(newListener, streamType, focusGain);		
	}

	public static int audioManagerAbandonAudioFocus(AudioManager am, FragmentationUtils.MyOnAudioFocusChangeListener focusListener) {
		AudioManager.OnAudioFocusChangeListener newListener = null;
		if(null != focusListener) {
			newListener = (AudioManager.OnAudioFocusChangeListener) focusListener.m_sdk8PlusFocusListener;
		}
		return am.abandonAudioFocus(newListener);
	}

}
