/*
 * Streams G.726 audio from a camera URL and plays it as 16-bit PCM at 8000 Hz; it is playback
 * only, reporting record failure whenever recording is on. run opens the HTTP response, creates
 * the AudioTrack, initializes the decoder state held in NativeLib, then reads fixed-size chunks,
 * decodes them and writes them to the track. Each pass releases the response and track in its
 * finally block, and the outer loop reconnects while setup has succeeded once, a direction is on
 * and the thread is not interrupted.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.audio.NativeLib;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.InputStream;
import java.io.OutputStream;

public class AudioPanasonicBlSeries extends AudioStub {
	static final String TAG = AudioPanasonicBlSeries.class.getPackage().getName();

	/**
	 * With SOURCE_DEC_BITS these give 8000 * 4 = 32000 bit/s for g726_init; both are public and
	 * non-final and are read at each connection.
	 */
	public static int SOURCE_SAMPLE_RATE = 8000;
	public static int SOURCE_DEC_BITS = 4;
	byte[] _playback_in_buf;
	short[] _playback_out_buf;
	
	String _strUrl;
	String _strUsername;
	String _strPassword;
	public AudioPanasonicBlSeries(String strUrl, String strUsername, String strPassword) {
		_strUrl = strUrl;
		_strUsername = strUsername;
		_strPassword = strPassword;
	}
	
	@Override
	public void run() {		
		final Thread thread = Thread.currentThread();
		boolean bFailed = true;
		AudioTrack playback = null;
		
		do {
			Exception ex;
			WebCamUtils.CreateSocketResponse response = null;
			InputStream is;
			OutputStream os;
			try {
				response = WebCamUtils.createSocketResponse(_strUrl, _strUsername, _strPassword, null, WebCamUtils.READ_TIMEOUT, null, false);

				is = response.getInputStream();
				os = response.getOutputStream();		
 
				// Platform minimum in bytes; the track buffer uses at least 8000.
				int minsize8k = AudioTrack.getMinBufferSize(SOURCE_SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
				playback = new AudioTrack(AudioManager.STREAM_MUSIC, SOURCE_SAMPLE_RATE,
						AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT,
						minsize8k > 8000 ? minsize8k : 8000,
						AudioTrack.MODE_STREAM);
				
				playback.play();
				
				{
					// At least 1024, rounded up to a multiple of nBytesPerSample (8 / 4 = 2); each
					// input byte holds two 4-bit codes, so a 1600-byte output buffer pairs with an
					// 800-byte input buffer.
					int nInputSize = minsize8k;
					nInputSize = Math.max(nInputSize, 1024);
					int nBytesPerSample = 8 / SOURCE_DEC_BITS;
					int nRem = nInputSize % nBytesPerSample;
					if (nRem > 0)
						nInputSize = nInputSize + (nBytesPerSample - nRem);

					int nOutputSize = nInputSize;
					_playback_out_buf = AudioUtils
							.getMicrophoneOutputBuffer(nOutputSize);
					nInputSize = nOutputSize / nBytesPerSample;
					_playback_in_buf = AudioUtils
							.getMicrophoneInputBuffer(nInputSize);
					NativeLib nativeLib = NativeLib.getNativeLib();
					// The decoder state is a static field on NativeLib, reinitialized on every
					// connection.
					NativeLib._g726DecoderState = nativeLib
							.g726_init(NativeLib._g726DecoderState,
									SOURCE_SAMPLE_RATE * SOURCE_DEC_BITS,
									NativeLib.G726_ENCODING_LINEAR, NativeLib.G726_PACKING_RIGHT);
					// once streaming has started, a later error leads to a reconnect
					bFailed = false;
					// This loop leaves on interruption, end of stream or an exception; the outer
					// loop then reconnects.
					for(;;) {
						
						if(thread.isInterrupted())
							break;

						// A result of zero or less means end of stream and leads to a reconnect.
						int nReadSize = ResourceUtils.readIntoBuffer(is,
								_playback_in_buf, 0, nInputSize);
						if(nReadSize <= 0)
							break;
						if(nReadSize > 0) {
							// Chunks are still read and dropped while playback is off, recording
							// holds a half-duplex link or focus is lost, so the stream keeps being
							// drained.
							if (_bIsPlaybackOn
									&& (!_bIsRecordOn || _bFullDuplex)) {
								if (_bAudioFocusGained) {
									int nOutputBufSize = nativeLib
											.g726_decode(
													NativeLib._g726DecoderState,
													_playback_out_buf,
													_playback_in_buf, 0,
													nReadSize);
									// g726_decode returns the number of samples produced, which
									// bounds the write.
									playback.write(_playback_out_buf, 0, nOutputBufSize);
								}
							}
						}
						// recording is not supported here
						if (_bIsRecordOn) {
							notifyRecordFailed();
						}
					}
				}
			}
			catch (Exception e) {
				ex = e;
				Log.e(TAG, "exception", ex);
			}
			finally {			
				WebCamUtils.close(response);
				
				if (playback != null) {
					try {
						playback.stop();
					} catch (Exception e) {
						//
					}
					playback.release();
					playback = null;
				}			
			}
		} while (!bFailed && (_bIsPlaybackOn || _bIsRecordOn) && !thread.isInterrupted());

		// Failure is reported only when no connection ever reached streaming.
		if (bFailed) {
			notifyPlaybackFailed();
			notifyRecordFailed();
		}
		else {
			notifyPlaybackStopped();
			notifyRecordStopped();
		}
	}

}
