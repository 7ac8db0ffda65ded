package com.obmetra.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.os.Build;
import android.util.Log;

import com.obmetra.androidutils.FragmentationUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;

import java.util.Arrays;

/**
 * base for audio stubs whose run() does the actual work. one thread serves both playback and
 * record, so the flags are volatile and the thread re-checks them instead of trusting its own
 * lifetime.
 */
public abstract class AudioStub implements Runnable {
	private static final String TAG = "AudioStub";

	static Context g_appContext;

	public static void setAppContext(Context context) {
		g_appContext = context;
	}

	protected int _iThreadPriority = Thread.MAX_PRIORITY;

	Thread _threadAudio;

	protected volatile boolean _bIsPlaybackOn;

	protected volatile boolean _bIsRecordOn;

	protected boolean _bFullDuplex;

	// playback callback
	AudioPlaybackListener _playbackListener;

	// record callback
	AudioRecordListener _recordListener;

	/**
	 * full duplex implies that playback and record can be both on at the same
	 * time.
	 */
	public void setFullDuplex() {
		_bFullDuplex = true;
	}

	/**
	 * starts the audio thread if it is not already running. the thread should
	 * check the playback/record state before doing any work, since the thread
	 * status may be out of sync with the playback/record status.
	 */
	synchronized void startAudio() {
		// only creates a thread when none exists, so a second start while one direction is running
		// reuses the same thread.
		if (_threadAudio == null) {

			if (g_appContext != null) {
				_focusListener = new FragmentationUtils.MyOnAudioFocusChangeListener() {
					@Override
					public void onAudioFocusChange(int focusChange) {
						if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
							_bAudioFocusGained = true;
						} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
							_bAudioFocusGained = false;
						}
						Log.d(TAG, "onAudioFocusChange: " + focusChange);
					}
				};
				// audio focus is only requested on "AFT" models
				if (StringUtils.startsWith(Build.MODEL, "AFT")) {
					if (FragmentationUtils.requestAudioFocus(g_appContext, _focusListener) == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
						Log.w(AudioStub.class.getSimpleName(),
								"failed to gain audio focus");
					} else {
						_bAudioFocusGained = true;
					}
				} else {
					// models outside the "AFT" check never request focus and treat it as gained.
					_bAudioFocusGained = true;
				}
			}

			_threadAudio = new Thread(this);
			_threadAudio.setDaemon(true);

			// a negative priority skips setPriority entirely. a value outside the thread priority
			// range makes setPriority throw, which is only logged.
			if (_iThreadPriority >= 0) {
				try {
					_threadAudio.setPriority(_iThreadPriority);
				} catch (Exception e) {
					Log.w(TAG, "could not increase thread priority", e);
				}
			}

			_threadAudio.start();
		}
	}

	/**
	 * stops the audio thread once neither playback nor record is on, and
	 * releases the audio focus.
	 */
	synchronized void stopAudio() {
		if (_threadAudio != null) {
			// the thread is kept while the other direction is still on. it is only interrupted, so
			// run() must watch the interrupt or the flags to exit.
			if (!_bIsPlaybackOn && !_bIsRecordOn) {
				_threadAudio.interrupt();
				_threadAudio = null;
			}
		}

		if (!_bIsPlaybackOn && !_bIsRecordOn && g_appContext != null && _focusListener != null) {
			FragmentationUtils.abandonAudioFocus(g_appContext, _focusListener);
			_focusListener = null;
		}
	}

	/*
	 * start/stop playback interface. async notification of failure or stop
	 */
	public boolean isPlaybackOn() {
		// reports false once the thread has been cleared, even if the flag is still set.
		if (_threadAudio != null) {
			return _bIsPlaybackOn;
		}
		return false;
	}

	public void startPlayback(AudioPlaybackListener listener) {
		_playbackListener = listener;
		_bIsPlaybackOn = true;
		startAudio();
	}

	public void stopPlayback() {
		_bIsPlaybackOn = false;

		// synchronized so stopping does not interleave with other stop/start
		// calls on this stub
		synchronized (this) {
			stopAudio();
		}
	}

	protected void notifyPlaybackFailed() {
		// the flag is read before clearing, so repeated failure/stop notifications fire the
		// listener at most once per start. listener exceptions are swallowed.
		boolean bPlaybackOn = _bIsPlaybackOn;

		_bIsPlaybackOn = false;
		stopAudio();
		if (_playbackListener != null) {
			if (bPlaybackOn) {
				try {
					_playbackListener.playbackFailed();
				} catch (Exception e) {

				}
			}
		}
	}

	protected void notifyPlaybackStopped() {
		boolean bPlaybackOn = _bIsPlaybackOn;

		_bIsPlaybackOn = false;
		stopAudio();
		if (_playbackListener != null) {
			if (bPlaybackOn) {
				try {
					_playbackListener.playbackStopped();
				} catch (Exception e) {

				}
			}
		}
	}

	/*
	 * start/stop record interface. async notification of failure or stop
	 */
	public boolean isRecordOn() {
		if (_threadAudio != null) {
			return _bIsRecordOn;
		}
		return false;
	}

	public void startRecord(AudioRecordListener listener) {
		_recordListener = listener;
		_bIsRecordOn = true;
		startAudio();
	}

	public void stopRecord() {
		_bIsRecordOn = false;

		synchronized (this) {
			stopAudio();
		}
	}

	protected void notifyRecordFailed() {
		boolean bRecordOn = _bIsRecordOn;

		_bIsRecordOn = false;
		stopAudio();
		if (_recordListener != null) {
			if (bRecordOn) {
				try {
					_recordListener.recordFailed();
				} catch (Exception e) {

				}
			}
		}
	}

	protected void notifyRecordStopped() {
		boolean bRecordOn = _bIsRecordOn;

		_bIsRecordOn = false;
		stopAudio();
		if (_recordListener != null) {
			if (bRecordOn) {
				try {
					_recordListener.recordStopped();
				} catch (Exception e) {

				}
			}
		}
	}

	// audio focus state
	protected volatile boolean _bAudioFocusGained;
	FragmentationUtils.MyOnAudioFocusChangeListener _focusListener;

	public static interface RecordOnlyDelegate {
		public void recordAudioInitialize(AudioStub parent);
		public boolean recordSocketPlay() throws Exception;
		public void recordSocketStop();
		public void recordAudioDispose();
	}
	
	// -1 = not yet probed, 0 = regular read, 1 = android 5.0 workaround
	static int g_iRecordShortMethod = -1;
	
	/**
	 * iShorts is the count of shorts to read into asAudio. when the offset is odd, each pass reads
	 * at most 1024 shorts into a scratch buffer and copies them into asAudio starting at
	 * iShortsRead.
	 */
	static int audioRecordReadShortAndroid50(AudioRecord ar, AudioStub audioStub, short[] asAudio, int iShorts) {
		short[] asBuffer = null;
		int iShortsRead = 0;
		do {
			int iShortsToRead = iShorts - iShortsRead;
			int iLastShortsRead = 0;

			boolean bManualCopy = false;

			// if offset is even, regular read is OK
			if ((iShortsRead & 1) == 0) {
				iLastShortsRead = ar.read(asAudio, iShortsRead / 2,
						iShortsToRead);
			}
			// .. else read into our buffer instead, and copy from our buffer to output here
			else {
				if (asBuffer == null) {
					asBuffer = new short[1024];
				}
				if (iShortsToRead > asBuffer.length) {
					iShortsToRead = asBuffer.length;
				}

				iLastShortsRead = ar.read(asBuffer, 0, iShortsToRead);
				bManualCopy = true;
			}

			// a zero read loops again unless the thread was cancelled. a negative AudioRecord
			// error code ends the loop and the partial count is returned.
			if (iLastShortsRead == 0) {
				if (WebCamUtils.isThreadCancelled()) {
					break;
				}
			} else if (iLastShortsRead < 0) {
				break;
			}

			if (bManualCopy) {
				for (int i = 0; i < iLastShortsRead; i++) {
					asAudio[iShortsRead + i] = asBuffer[i];
				}
			}

			iShortsRead += iLastShortsRead;
		} while (iShortsRead < iShorts
				&& (audioStub._bIsPlaybackOn || audioStub._bIsRecordOn)); // keep running until we're stopped

		return iShortsRead;
	}
	
	public static int audioRecordReadShort(AudioRecord ar, AudioStub audioStub, short[] asAudio, int iShorts) {
		
		// the probe runs once per process and its result is kept for every later AudioRecord. it
		// needs asAudio to hold at least 16 shorts and consumes one sample.
		if (g_iRecordShortMethod < 0) {
			g_iRecordShortMethod = 0;
			
			// on sdk 21, probe whether a read at offset 1 lands at index 1
			if (FragmentationUtils.getSdkInt() == 21) {
				g_iRecordShortMethod = 1;
				
				Arrays.fill(asAudio, 0, 16, (short)12345);
				// if the read does not return 1, the workaround stays selected. if index 1
				// changed, the offset was honored and the regular read is used.
				if (ar.read(asAudio, 1, 1) == 1) {
					if (asAudio[1] != 12345) {
						g_iRecordShortMethod = 0;
					}
				}
			}
			
		}
		
		if (g_iRecordShortMethod == 1) {
			return audioRecordReadShortAndroid50(ar, audioStub, asAudio, iShorts);
		}

		int iShortsRead = 0;
		do {
			int iLastShortsRead = ar.read(asAudio, iShortsRead, iShorts
					- iShortsRead);
			if (iLastShortsRead == 0) {
				if (WebCamUtils.isThreadCancelled()) {
					break;
				}
			} else if (iLastShortsRead < 0) {
				break;
			}
			iShortsRead += iLastShortsRead;
		} while (iShortsRead < iShorts
				&& (audioStub._bIsPlaybackOn || audioStub._bIsRecordOn)); // keep running until we're stopped

		return iShortsRead;
	}

	/**
	 * same loop as the short version, but offsets and counts are in bytes.
	 */
	public static int audioRecordReadByte(AudioRecord ar,
			AudioStub audioStub, byte[] abAudio, int iBytes) {
		int iBytesRead = 0;
		do {
			int iLastBytesRead = ar.read(abAudio, iBytesRead, iBytes
					- iBytesRead);
			if (iLastBytesRead == 0) {
				if (WebCamUtils.isThreadCancelled()) {
					break;
				}
			} else if (iLastBytesRead < 0) {
				break;
			}
			iBytesRead += iLastBytesRead;
		} while (iBytesRead < iBytes
				&& (audioStub._bIsPlaybackOn || audioStub._bIsRecordOn)); // keep running until we're stopped

		return iBytesRead;
	}
}
