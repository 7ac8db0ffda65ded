/*
 * Plays a camera's audio on the device over a raw socket. After connecting it repeatedly sends a
 * fixed GET request plus the bytes passed as bytesAuth, reads one boundary block per request, and
 * writes its samples to an 8 kHz AudioTrack. Byte 2 of each block selects plain PCM or ADPCM,
 * which is decoded through the static vox decoder state in NativeLib. The run method owns the
 * socket and track, releasing both in its finally block, and reconnects while playback or record
 * remains on.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.audio.NativeLib;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.ThreadLocalVariables;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class AudioTrendNet301Series extends AudioStub
{
	static final String TAG = AudioTrendNet301Series.class.getPackage().getName();

	/**
	 * Source rate in Hz, used directly as the AudioTrack rate.
	 */
	public static int SOURCE_SAMPLE_RATE = 8000;

	String _strUrl;
	String _strUsername;
	String _strPassword;
	byte [] _bytesGet;
	byte [] _bytesAuth;

	/**
	 * Decoded samples for ADPCM blocks, grown to twice the payload length when a block needs more.
	 */
	short [] _out_buf;
	/**
	 * Latest block read from the socket; its first 16 bytes are a header.
	 */
	byte [] _in_buf;

	public AudioTrendNet301Series(String strUrl, String strUser, String strPass, byte [] bytesAuth)
    {
    	_strUrl = strUrl;
		_strUsername = strUser;
		_strPassword = strPass;

		// Request line sent before every block read; _bytesAuth follows it on the same socket.
		_bytesGet = "GET /goform/audio2 HTTP/1.0\r\n".getBytes();
		_bytesAuth = bytesAuth;
    }
	
	public void run()
    {
		Thread currentThread = Thread.currentThread();
		AudioTrack audioTrack = null;
		Socket socket = null;
		// stays true until a connection to the camera has been made
		boolean bFailed = true;
		do
		{
			try
			{
				socket = WebCamUtils.createSocketManual(_strUrl, _strUsername, _strPassword, null, WebCamUtils.READ_TIMEOUT, (String) null);
				InputStream is = socket.getInputStream();
				OutputStream fos = socket.getOutputStream();
				// A connection counts as success, so a later drop leads to reconnection instead of
				// a failure report.
				bFailed = false;

				int sampleRate = SOURCE_SAMPLE_RATE;
				int streamType = AudioManager.STREAM_MUSIC;
				int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
				int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
				int bufferMinSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat);
				// At least 8000 bytes, that is 4000 samples or half a second at 8 kHz.
				bufferMinSize = (bufferMinSize > 8000) ? bufferMinSize: 8000;
				int bufferSize = bufferMinSize;
				int mode = AudioTrack.MODE_STREAM;
	
				audioTrack = new AudioTrack(streamType, sampleRate, channelConfig, audioFormat, bufferSize, mode);
				
		        audioTrack.play();
				_out_buf = AudioUtils.getMicrophoneOutputBuffer(10000);
		    	NativeLib nativeLib = NativeLib.getNativeLib();
		    	// Reinitialised on each connection before any block is decoded; being a static
		    	// field, the state is shared with any other code that uses it.
		    	NativeLib._voxDecoderState = nativeLib.vox_init(NativeLib._voxDecoderState);
				while (!currentThread.isInterrupted())
				{
					fos.write(_bytesGet);
					fos.write(_bytesAuth);
					
					Ptr<Integer> ptrInteger = ThreadLocalVariables.getPtrInteger();
					// The block length comes back through ptrInteger and can be shorter than
					// _in_buf, so it bounds the writes below.
					_in_buf = AudioUtils.getNextBoundaryBlock(is, ptrInteger);
			    	if (_bIsPlaybackOn)
			    	{
			    		// Format code 0 is 16-bit PCM written straight from offset 16; a 336-byte
			    		// block gives 320 bytes, or 160 samples.
			    		if (_in_buf[2] == 0x00)
			    		{
			    	    	if (_bAudioFocusGained)
			    	    	{
			    	    		audioTrack.write(_in_buf, 0x10, ptrInteger.get() - 0x10);	// For PCM
			    	    	}
			    		}
			    		else if (_in_buf[2] == 0x01)
			    		{
			    	    	int in_len = ptrInteger.get() - 0x10;
			    	    	if (_bAudioFocusGained && (in_len > 0) && (ptrInteger.get() <= _in_buf.length))
			    	    	{
			    	    		// ADPCM packs two samples per byte, so 320 payload bytes decode to
			    	    		// up to 640 samples.
			    	    		if (_out_buf.length < in_len * 2)
			    	    		{
			    	    			_out_buf = new short[in_len * 2];
			    	    		}
				                // The decoder returns the number of samples produced, which bounds
				                // the write.
				                int out_size = nativeLib.vox_adpcm2linearOrig(NativeLib._voxDecoderState,
																_in_buf, 0x10,
																in_len,
																_out_buf);
			    	    		audioTrack.write(_out_buf, 0, out_size);
			    	    	}
			    		}
			    	}
				}
				// Reached when the thread is interrupted; references are cleared so the finally
				// block skips them.
				if (socket != null)
				{
					CloseUtils.close(socket);
				}
				socket = null;
				try
				{
					audioTrack.stop();
					audioTrack.release();
				}
				catch (Exception e) { }
				audioTrack = null;
			}
			catch (Exception e)
			{
				Log.e(TAG, "exception", e);
				if (socket != null)
				{
					CloseUtils.close(socket);
				}
				socket = null;
				if (audioTrack != null)
				{
					try
					{
						audioTrack.stop();
					}
					catch (Exception e2) { }
					audioTrack.release();
					audioTrack = null;
				}
			}
			finally
			{
		    	try
		    	{
		    		if (socket != null)
		    		{
		    			CloseUtils.close(socket);
		    		}
		    	}
		    	catch (Exception e) { }
		    	finally { socket = null; }
		    	
		    	try
		    	{
		    		if (audioTrack != null)
		    		{
		    			audioTrack.stop();
		    			audioTrack.release();
		    		}
		    	}
		    	catch (Exception e) { }
		    	finally { audioTrack = null; }
			}
		}
		while (!bFailed && (_bIsPlaybackOn || _bIsRecordOn) && !currentThread.isInterrupted());

		// Mark them as down if not already
		if (bFailed)
		{
			// The socket never connected, so both directions report failure.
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
