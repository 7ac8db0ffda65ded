/*
 * Plays a camera's audio: run() opens an HTTP response from the configured URL, reads G.726 data
 * as boundary blocks or raw 1600-byte chunks, decodes it to 16-bit PCM and writes it to an 8000 Hz
 * mono AudioTrack. Each connection gets a fresh track and decoder state. The outer loop reconnects
 * while playback or recording is on and the thread is not interrupted, but only once some
 * connection has answered; listeners hear failed if none did, stopped otherwise.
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

public class AudioAbsMega4 extends AudioStub
{
	static final String TAG = AudioAbsMega4.class.getPackage().getName();
	String _strUrl;
	String _strUsername;
	String _strPassword;
	byte[] _endMarker;
	
	public AudioAbsMega4(String strUrl, String strUsername, String strPassword, byte[] endMarker)
	{
		_strUrl = strUrl;
		_strUsername = strUsername;
		_strPassword = strPassword;
		_endMarker = endMarker;
	}

	public static int SOURCE_SAMPLE_RATE = 8000;
	byte[] _in_buf;
	short[] _out_buf;
	
	public void run()
	{
		Thread currentThread = Thread.currentThread();
		WebCamUtils.CreateSocketResponse o = null;
		AudioTrack track = null;
		// becomes true once the camera has answered with its headers; until then a failure ends playback
		boolean bPlay = false;
		do
		{
			o = null;
			track = null;
			try
			{
				o = WebCamUtils.createSocketResponse(_strUrl, _strUsername, _strPassword, null, WebCamUtils.READ_TIMEOUT, (String) null, false);
				InputStream in = o.getInputStream();
				// A boundary parameter in Content-Type means multipart framing; otherwise the body
				// is read as a plain byte stream.
				boolean isMP = WebCamUtils.getHeaderValue(o.getResponseHeadersMap(), "Content-Type").contains("boundary=");
				bPlay = true;
				
				{
					int minSize = AudioTrack.getMinBufferSize(SOURCE_SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
					
					// The track buffer is at least 8000 bytes; if the platform minimum were 4096,
					// 8000 is used.
					track = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT,
							minSize > 8000 ? minSize
									: 8000,
							AudioTrack.MODE_STREAM);
					track.play();
					// At 32000 bit/s and 8000 samples/s each input byte carries two samples, so
					// 1600 input bytes decode to 3200 shorts, 0.2 s of audio.
					_out_buf = AudioUtils.getMicrophoneOutputBuffer(3200);
					_in_buf = AudioUtils.getMicrophoneInputBuffer(1600);

					int read;

					NativeLib lib = NativeLib.getNativeLib();
					// Reset on each connection so a new stream does not continue the previous
					// stream's decoder state.
					lib._g726DecoderState = lib.g726_init(lib._g726DecoderState, 32000, NativeLib.G726_ENCODING_LINEAR, NativeLib.G726_PACKING_RIGHT);
					while (currentThread.isInterrupted() == false)
					{
						if (isMP)
							read = AudioUtils.getNextBoundaryBlockFixedMultipleLength(in, _in_buf, 800);
						else
							read = ResourceUtils.readIntoBuffer(in, _in_buf, 0, 1600);
						if (read <= 0)
							break;
						// With playback off or focus lost, bytes are still read and dropped, so
						// the stream keeps being consumed.
						if (_bIsPlaybackOn && read > 0 && _bAudioFocusGained)
						{
							read = lib.g726_decode(NativeLib._g726DecoderState, _out_buf, _in_buf,
									0, read);
							track.write(_out_buf, 0, read);
						}
					}
				}
			}
			catch (Exception e)
			{
				Log.e(TAG, "exception", e);
			}
			finally
			{
				WebCamUtils.close(o);
				if (track != null)
					try
					{
						track.stop();
					}
					catch (Exception ex)
					{
					}
					finally
					{
						track.release();
					}
			}
		} while (bPlay && (_bIsPlaybackOn || _bIsRecordOn) && currentThread.isInterrupted() == false);

		if (bPlay == false)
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
