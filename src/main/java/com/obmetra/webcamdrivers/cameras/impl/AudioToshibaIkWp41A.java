/*
 * Plays a camera's audio stream on the device. It opens an HTTP multipart response at the playback
 * URL, reads boundary-delimited blocks, picks the format from the first block's content type, and
 * feeds the samples to an AudioTrack. The run method owns both the connection and the track,
 * closing and releasing them in its finally block, and reconnects in an outer loop while playback
 * or record stays on. Flags inherited from AudioStub steer it: playback must be on to connect,
 * blocks are read only when record is off or full duplex is set, and samples are written only
 * while audio focus is held.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.audio.NativeLib;
import com.obmetra.common.Ptr;
import com.obmetra.common.ThreadLocalVariables;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.MjpegUtils;

import java.io.ByteArrayOutputStream;

public class AudioToshibaIkWp41A extends AudioStub
{
	static final String TAG = AudioToshibaIkWp41A.class.getPackage().getName();

	/**
	 * Codes for the stream format chosen from the first block's content type; an unknown type
	 * stops playback.
	 */
	static final int MIME_TYPE_UNKNOWN = 0;
	static final int MIME_TYPE_PCM = 1;
	static final int MIME_TYPE_G711a = 2;	// European
	static final int MIME_TYPE_G711u = 3;	// US

	String _strUrlPlayback;
	String _strUrlRecord;
	String _strUsername;
	String _strPassword;

	/**
	 * Boundary marker taken from the response headers; it splits the stream into blocks and is
	 * read again on each new connection.
	 */
	byte [] _endMarker;
	/**
	 * Decoded 16-bit samples for G.711 blocks, one per payload byte, grown when a block needs
	 * more.
	 */
	short [] _playback_out_buf;

	public AudioToshibaIkWp41A(String strUrlPlayback, String strUser, String strPass)
    {
    	_strUrlPlayback = strUrlPlayback;
		_strUsername = strUser;
		_strPassword = strPass;
    }

	public void run()
    {
		Thread currentThread = Thread.currentThread();
		AudioTrack audioTrack = null;
		WebCamUtils.CreateSocketResponse csrPlayback = null;
		Ptr<String> contentTypePtr = new Ptr<String>();
		// stays true until an audio track has been started
		boolean bFailed = true;
		// Each pass opens a fresh connection; passes repeat only after an audio track was started
		// and while playback or record remains on.
		do
		{
			try
			{
				// Reset on every connection, so the format is detected again from the new stream.
				int mimeType = MIME_TYPE_UNKNOWN;
		    	NativeLib nativeLib = NativeLib.getNativeLib();
		    	ThreadLocalVariables.getPtrInteger();
				readLoop:
				while (!currentThread.isInterrupted())
				{
					// In half-duplex mode with record on, nothing is read and the loop spins until
					// record ends or the thread is interrupted.
					if ((!_bIsRecordOn) || (_bFullDuplex))
					{
				    	if (_bIsPlaybackOn)
				    	{
				    		if (csrPlayback == null)
				    		{
				    			csrPlayback = WebCamUtils.createSocketResponse(_strUrlPlayback, _strUsername, _strPassword, null, WebCamUtils.READ_TIMEOUT, (String) null, false);
				    			_endMarker = CameraUtils.getEndMarkerFromHeaders(csrPlayback.getResponseHeadersMap(), null);
				    			// Without an end marker the blocks cannot be split, so the read
				    			// loop ends here.
				    			if (_endMarker == null)
								{
									break;
								}
				    		}
				    	}
			        	if (csrPlayback != null)
			        	{
		        			ByteArrayOutputStream baos = MjpegUtils.getNextBoundaryBlock(csrPlayback.getInputStream(), _endMarker, 4096, contentTypePtr);
		        			// A null block or missing content type sends control to the else
		        			// branch, which leaves the read loop.
		        			if ((baos != null) && (contentTypePtr.get() != null))
		        			{
		        				byte [] in_buf = baos.toByteArray();
		        				// The track is built once per connection from the first block's
		        				// content type; later blocks reuse the format chosen here.
		        				if (audioTrack == null)
		        				{
		        					String contentType = contentTypePtr.get();
		        					if (contentType.contains("audio/44.1k PCM"))
		        					{
			        					mimeType = MIME_TYPE_PCM;
		        					}
		        					else if (contentType.contains("audio/8k G.711 PCM a-law"))
		        					{
			        					mimeType = MIME_TYPE_G711a;
		        					}
		        					else if (contentType.contains("audio/8k G.711 PCM u-law"))
		        					{
			        					mimeType = MIME_TYPE_G711u;
		        					}
		        					switch (mimeType)
		        					{
		        					case MIME_TYPE_G711a:
		        					case MIME_TYPE_G711u:
		        						{
			        						int sampleRate = 8000;
			        						int streamType = AudioManager.STREAM_MUSIC;
			        						int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
			        						int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
			        						int bufferMinSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat);
			        						// The buffer is at least sampleRate bytes: if the
			        						// minimum is 4096, it becomes 8000 bytes, 4000 mono
			        						// 16-bit samples or half a second at 8 kHz.
			        						bufferMinSize = (bufferMinSize > sampleRate) ? bufferMinSize: sampleRate;
			        						int bufferSize = bufferMinSize;
			        						int mode = AudioTrack.MODE_STREAM;
		        							audioTrack = new AudioTrack(streamType, sampleRate, channelConfig, audioFormat, bufferSize, mode);
					        				audioTrack.play();
						    				_playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(in_buf.length);
		        						}
		        						break;
		        					case MIME_TYPE_PCM:
		        						{
		        				        	int sampleRate = 44100;
			        						int streamType = AudioManager.STREAM_MUSIC;
			        						int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
			        						int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
			        						int bufferMinSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat);
			        						// Here the floor is 44100 bytes, about half a second
			        						// of 16-bit mono at 44.1 kHz.
			        						bufferMinSize = (bufferMinSize > sampleRate) ? bufferMinSize: sampleRate;
			        						int bufferSize = bufferMinSize;
			        						int mode = AudioTrack.MODE_STREAM;
		        							audioTrack = new AudioTrack(streamType, sampleRate, channelConfig, audioFormat, bufferSize, mode);
					        				audioTrack.play();
		        						}
		        	        			break;
		        					default:
		        						{
		        							Log.e(TAG, "audio format not supported yet: " + contentType);
		        						}
		        						// An unrecognised content type ends the read loop with
		        						// bFailed still true, so the thread reports failure.
		        						break readLoop;
		        					}
		        					// Once set, the outer loop may reconnect after the stream ends
		        					// instead of reporting failure.
		        					bFailed = false;
		        				}
		        				switch (mimeType)
		        				{
		        				case MIME_TYPE_PCM:
			        				{
			        					int in_buf_len = in_buf.length;
			        					// Each block starts with a 36-byte header; for a 1060-byte
			        					// block, 1024 payload bytes are shifted to the front and
			        					// written as raw PCM bytes.
			        					System.arraycopy(in_buf, 36, in_buf, 0, in_buf_len - 36);	// Strip the 36-byte header
			        					
			        	        		if (_bAudioFocusGained)
			        	        			audioTrack.write(in_buf, 0, in_buf_len - 36);
			        				}
			        				break;
		        				case MIME_TYPE_G711a:
			        				{
			        					int in_buf_len = in_buf.length;
			        					System.arraycopy(in_buf, 36, in_buf, 0, in_buf_len - 36);	// Strip the 36-byte header
			        	        		if (_bAudioFocusGained)
			        	        		{
			        	        			if (_playback_out_buf.length < in_buf_len - 36)
			        	        			{
			        	        				_playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(in_buf_len);
			        	        			}
			        	        			// Each a-law byte expands to one 16-bit sample, so the
			        	        			// write count in shorts equals the payload byte count.
			        	        			nativeLib.g711_alaw2linearBlock(in_buf, 0, in_buf_len - 36, _playback_out_buf);
			        	        			audioTrack.write(_playback_out_buf, 0, in_buf_len - 36);
			        	        		}
			        				}
			        				break;
		        				case MIME_TYPE_G711u:
			        				{
			        					int in_buf_len = in_buf.length;
			        					System.arraycopy(in_buf, 36, in_buf, 0, in_buf_len - 36);	// Strip the 36-byte header
			        	        		if (_bAudioFocusGained)
			        	        		{
			        	        			if (_playback_out_buf.length < in_buf_len - 36)
			        	        			{
			        	        				_playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(in_buf_len);
			        	        			}
			        	        			// Same one-sample-per-byte expansion as the a-law
			        	        			// path, using u-law decoding.
			        	        			nativeLib.g711_ulaw2linearBlock(in_buf, 0, in_buf_len - 36, _playback_out_buf);
			        	        			audioTrack.write(_playback_out_buf, 0, in_buf_len - 36);
			        	        		}
			        				}
			        				break;
		        				}
		        			}
		        			else
		        			{
		        				break;
		        			}
			        	}
					}
				}
				// Normal exit from the read loop; references are cleared so the finally block
				// skips them.
				WebCamUtils.close(csrPlayback); csrPlayback = null;
				if (audioTrack != null)
				{
					try
					{
			        	audioTrack.stop();
			        	audioTrack.release();
					}
					catch (Exception e) { }
				}
				audioTrack = null;
			}
			catch (Exception e)
			{
				Log.e(TAG, "exception", e);
				WebCamUtils.close(csrPlayback); csrPlayback = null;
				if (audioTrack != null)
				{
					try
					{
			        	audioTrack.stop();
					}
					catch (Exception e2) { }
					audioTrack.release();
				}
				audioTrack = null;
			}
			finally
			{
		    	try
		    	{
		    		// The finally block also covers exceptions thrown while the catch block was
		    		// releasing resources.
		    		WebCamUtils.close(csrPlayback); csrPlayback = null;
		    	}
		    	catch (Exception e) { }
		    	finally { csrPlayback = null; }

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
			// No audio track was ever started, so both directions are reported as failed rather
			// than stopped.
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
