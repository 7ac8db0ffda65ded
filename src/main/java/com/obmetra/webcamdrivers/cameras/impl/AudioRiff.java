/*
 * Plays a camera's audio stream made of RIFF-tagged blocks through an Android AudioTrack on the
 * thread that calls run. Each pass opens a socket response with the stored URL and credentials and
 * checks an 8-byte block header. It then reads a fixed 480-byte chunk and writes it to the track
 * while playback is on and audio focus is held. If a stream could be opened, a failure or end of
 * stream closes everything and reconnects, as long as playback or recording is still on. On exit,
 * run reports stopped after any successful connection and failed otherwise.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.InputStream;

public class AudioRiff extends AudioStub
{
	static final String TAG = AudioRiff.class.getPackage().getName();

	String _strUrl;
	String _strUsername;
	String _strPassword;

	public AudioRiff(String strUrl, String strUsername, String strPassword)
	{
		_strUrl = strUrl;
		_strUsername = strUsername;
		_strPassword = strPassword;
	}

	public static int SOURCE_SAMPLE_RATE = 8000;
	public static int SOURCE_DEC_BITS = 16;
	
	byte[] _in_buf;
	
	public void run()
	{
		boolean bError = true;
		
		Thread thisThread = Thread.currentThread();
		
		do
		{
			WebCamUtils.CreateSocketResponse cgr = null;
			AudioTrack audioTrack = null;
			try
			{
				cgr = WebCamUtils.createSocketResponse(_strUrl, _strUsername, _strPassword, 
					null, WebCamUtils.READ_TIMEOUT, null, false);
				
				InputStream is = cgr.getInputStream();
				
				bError = false;
	
				// getMinBufferSize is only a floor; for example, a result of 2048 still gives an
				// 8000-byte track buffer, while 12000 gives 12000.
				int iBufferSize =
					AudioTrack.getMinBufferSize(SOURCE_SAMPLE_RATE,
						AudioFormat.CHANNEL_CONFIGURATION_MONO,
						AudioFormat.ENCODING_PCM_16BIT);

				// use at least 8000 bytes for the track buffer
				int max = 8000;
				if (iBufferSize > max)
					max = iBufferSize;

				audioTrack =
					new AudioTrack(AudioManager.STREAM_MUSIC,
						SOURCE_SAMPLE_RATE,
						AudioFormat.CHANNEL_CONFIGURATION_MONO,
						AudioFormat.ENCODING_PCM_16BIT,
						max, 
						AudioTrack.MODE_STREAM);

				audioTrack.play();
				
				// This buffer must hold at least 480 bytes, since both reads below fill it from
				// offset 0.
				_in_buf = AudioUtils.getMicrophoneInputBuffer(iBufferSize);

				int iRet;
				
				while (!thisThread.isInterrupted() && (_bIsPlaybackOn || _bIsRecordOn))
				{
					// Read needs to fill the amount otherwise we get out of sync
					iRet = ResourceUtils.readIntoBuffer(is, _in_buf, 0, 8);
					if (iRet < 8) // this would require data blocks are at least this size
						break;
					
					// each block starts with a RIFF header
					if (_in_buf[0] != 'R' ||
							_in_buf[1] != 'I' ||
							_in_buf[2] != 'F' ||
							_in_buf[3] != 'F')
						break;
					
					final int iAmountForHack = 480;
					
					// This read reuses offset 0 and overwrites the 8 header bytes, so the track
					// only ever gets these 480 bytes per block.
					iRet = ResourceUtils.readIntoBuffer(is, _in_buf, 0, iAmountForHack);
					if (iRet < iAmountForHack) // this would require data blocks are at least this size
						break;

					// The chunk is read even when playback is off or focus is lost, so the stream
					// stays aligned on block boundaries.
					if (_bAudioFocusGained && _bIsPlaybackOn)
						audioTrack.write(_in_buf, 0, iRet);
				}

				// bError was already cleared once the input stream was obtained, so an exception
				// after that point still leads to a reconnect rather than a failure report.
				bError = false;
			}
			catch(Exception ex)
			{
				Log.e(TAG, "exception", ex);
			}
			finally
			{
				WebCamUtils.close(cgr);
				
				// stop may throw on a track that never started playing; release still runs in the
				// inner finally so the native track is freed.
				try
				{
					if (audioTrack != null)
					{
						audioTrack.stop();
					}
				}
				catch(Exception ex)
				{
				}
				finally
				{
					if (audioTrack != null)
						audioTrack.release();
				}
			}
		// reconnect once a stream could be opened
		} while(!bError && (_bIsPlaybackOn || _bIsRecordOn) && !thisThread.isInterrupted());
		
		if (bError)
		{
			notifyPlaybackFailed();
			notifyRecordFailed();
		}
		else
		{
			notifyPlaybackStopped();
			notifyRecordStopped();
		}
	}
}
