/*
 * Plays a camera's multipart audio stream in which each part is a WAV block, starting an
 * AudioTrack at the sample rate of the first block. run pulls each block with
 * AudioUtils.getNextBoundaryBlock, checks for the RIFF tag and reads the rate from the header. It
 * works out how many sample bytes follow the header and writes them to the track. The track lives
 * across reconnects and is released only when run ends, and a reconnect happens only after the
 * track was created.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.Ptr;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.InputStream;

public class AudioToshibaIkWb15 extends AudioStub
{
	static final String TAG = AudioToshibaIkWb15.class.getPackage().getName();

	String _strUrl;
	String _strUsername;
	String _strPassword;
	
	public AudioToshibaIkWb15(String strUrl, String strUsername, String strPassword)
	{
		_strUrl = strUrl;
		_strUsername = strUsername;
		_strPassword = strPassword;
	}

	/**
	 * These bytes are added to the 44-byte header before the samples begin, and they also shift
	 * where the header's data length is read.
	 */
	int _iExtraSkip;
	public void setExtraSkip(int i)
	{
		_iExtraSkip = i;
	}
	
	boolean _bIgnoreWaveLength = true;
	// when set, the length to play comes from the boundary position instead of the wave header
	public void setIgnoreWaveLength(boolean val)
	{
		_bIgnoreWaveLength = val;
	}
	
	@Override
	public void run()
	{
		boolean bError = true;
		
		AudioTrack audioTrack = null;
		// This holds the boundary position of the current block; it is created once and reused for
		// every block and reconnect.
		Ptr<Integer> pBoundaryStart = new Ptr();
		try
		{
			Thread thisThread = Thread.currentThread();
			
			do
			{
				WebCamUtils.CreateSocketResponse cgr = null;
				try
				{
					cgr = WebCamUtils.createSocketResponse(_strUrl, _strUsername, _strPassword, 
						null, WebCamUtils.READ_TIMEOUT, null, false);
					
					InputStream is = cgr.getInputStream();
					
					while ((_bIsPlaybackOn || _bIsRecordOn) && !thisThread.isInterrupted())
					{
						byte[] waveBuf = AudioUtils.getNextBoundaryBlock(is, pBoundaryStart);
						// A boundary at or below 100 bytes is taken as the end of the stream,
						// since such a block cannot hold a header plus samples.
						if (waveBuf == null || pBoundaryStart.get() <= 100)
							break;
						
						// each block starts with a RIFF header
						if (waveBuf[0] != 'R' ||
								waveBuf[1] != 'I' ||
								waveBuf[2] != 'F' ||
								waveBuf[3] != 'F')
							break;
						
						// seems samples per sec normally located at 0x18
						int iStart;
						
						final int SAMPLE_RATE;
						
						// The rate is read as 16-bit little-endian from bytes 24 and 25; for
						// example, 0x40 and 0x1F give 8000.
						SAMPLE_RATE = (waveBuf[24] & 0x000000FF) | ((waveBuf[25] & 0x000000FF) << 8);
						iStart = 32 + 12 + _iExtraSkip;
						
						long lenToWrite = 0;

						if (_bIgnoreWaveLength)
							lenToWrite = pBoundaryStart.get() - iStart;
						else
							lenToWrite = (waveBuf[iStart - 4] & 0x000000FF) | ((waveBuf[iStart - 3] & 0x000000FF) << 8) |
									((waveBuf[iStart - 2] & 0x000000FF) << 16) | ((waveBuf[iStart - 1] & 0x000000FF) << 24);
						
						// never write past the audio present in this block
						if (lenToWrite < 0 || lenToWrite > pBoundaryStart.get() - iStart)
							lenToWrite = pBoundaryStart.get() - iStart;
						
						// Only the first block's rate sets up the track, so later blocks at a
						// different rate play at that first rate.
						if (audioTrack == null)
						{
							int iBufferSize =
								AudioTrack.getMinBufferSize(SAMPLE_RATE,
									AudioFormat.CHANNEL_CONFIGURATION_MONO,
									AudioFormat.ENCODING_PCM_16BIT);

							// use at least 8000 bytes for the track buffer
							int max = 8000;
							if (iBufferSize > max)
								max = iBufferSize;
			
							audioTrack =
								new AudioTrack(AudioManager.STREAM_MUSIC,
									SAMPLE_RATE,
									AudioFormat.CHANNEL_CONFIGURATION_MONO,
									AudioFormat.ENCODING_PCM_16BIT,
									max, 
									AudioTrack.MODE_STREAM);
			
							audioTrack.play();
							
							// Errors are cleared only here, so a connection that never yields a
							// playable block ends run with a failure report and no reconnect.
							bError = false;
						}
						
						if (_bIsPlaybackOn && _bAudioFocusGained)
							audioTrack.write(waveBuf, iStart, (int)lenToWrite);
					}
				}
				catch(Exception ex)
				{
					Log.e(TAG, "exception", ex);
				}
				finally
				{
					WebCamUtils.close(cgr);
				}
			// reconnect once audio could be played
			} while(!bError && (_bIsPlaybackOn || _bIsRecordOn) && !thisThread.isInterrupted());
		}
		finally
		{
			if (audioTrack != null)
			{
				try
				{
					audioTrack.stop();
				}
				catch(Exception ex2)
				{
				}
				audioTrack.release();
			}
		}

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
