/*
 * Plays audio from a camera's multipart HTTP stream and, through a delegate, sends microphone
 * audio back. run() serves both in one loop: in simplex mode recording closes the playback
 * connection and playback stops the delegate's socket, while full duplex keeps both. Playback
 * picks PCM, G.711 µ-law or A-law from the first block's Content-Type and skips 28 bytes at the
 * start of each block. RecordPart finds the camera's control port over CGI, logs in with a
 * 128-byte packet, then sends 4096-byte microphone packets. An outer loop reconnects after a
 * success.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder.AudioSource;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.audio.NativeLib;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadLocalVariables;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.MjpegUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

public class AudioActiCamera extends AudioStub
{
	static final String TAG = AudioActiCamera.class.getPackage().getName();
	String _strUrlPlayback;
	String _strUsername;
	String _strPassword;

	/**
	 * Optional talk-to-camera side; run() initializes it first, drives it through recordSocketPlay
	 * and recordSocketStop, and disposes it after the outer loop.
	 */
	RecordOnlyDelegate _recordPart;
	/**
	 * Holds G.711 samples decoded from one chunk of a block; created when the first G.711 block
	 * arrives.
	 */
	short[] _playback_out_buf;
	
	public AudioActiCamera(String strUrlPlayback, String strUsername, String strPassword)
	{
		_strUrlPlayback = strUrlPlayback;
		_strUsername = strUsername;
		_strPassword = strPassword;
	}
	
	static final int MIME_TYPE_UNKNOWN = 0;
	static final int MIME_TYPE_PCM = 1;
	static final int MIME_TYPE_G711U = 2;
	static final int MIME_TYPE_G711A = 3;
	
	public void run()
	{
		if (_recordPart != null)
			_recordPart.recordAudioInitialize(this);
		
		Thread currentThread = Thread.currentThread();
		// stays true until playback or recording has started at least once
		boolean bFailed = true;
		
		byte[] endMarkerPlayback = null;
		AudioTrack track = null;
		do
		{
			WebCamUtils.CreateSocketResponse plr = null;
			InputStream instPlayback = null;
			try
			{
				NativeLib lib = NativeLib.getNativeLib();
				// Receives the header text of each boundary block, from which the Content-Type is
				// read.
				Ptr<String> p = ThreadLocalVariables.getPtrString();
				ThreadLocalVariables.getPtrInteger();
				
				int mime_type = MIME_TYPE_UNKNOWN;
				
				while (currentThread.isInterrupted() == false)
				{
					// Playback runs when not recording, or alongside recording in full duplex; in
					// simplex mode the record socket is closed first.
					if (_bIsRecordOn == false || _bFullDuplex)
					{
						if (_recordPart != null && _bFullDuplex == false)
							_recordPart.recordSocketStop();
						
						// playback: simplex, or alongside recording in full duplex
						if (_bIsPlaybackOn && plr == null)
						{
							plr = WebCamUtils.createSocketResponse(_strUrlPlayback, _strUsername, _strPassword, null, WebCamUtils.READ_TIMEOUT, (String) null, true);
							instPlayback = plr.getInputStream();
							// The block separator comes from the response headers, with "--"
							// passed as a fallback argument.
							endMarkerPlayback = CameraUtils.getEndMarkerFromHeaders(plr.getResponseHeadersMap(),
									"--".getBytes());
							ResourceUtils.skipBytes(instPlayback, 2);
						}
						if (plr != null)
						{
							// Blocks are capped at 2097152 bytes; a null block ends this
							// connection, and the finally block then closes it before the outer
							// loop decides whether to reconnect.
							ByteArrayOutputStream boundary = MjpegUtils.getNextBoundaryBlock(instPlayback, endMarkerPlayback,
									2097152, p);
							if (boundary == null)
							{
								break;
							}
							
							// Track is null at the start of every connection, so the format is
							// read once per connection from its first block; an unsupported type
							// ends the connection without clearing bFailed.
							if (track == null)
							{
								String strContentType = StringUtils.getValueBetween(p.get(), "Content-Type: ",
										"\n");
								if (strContentType != null)
									strContentType = strContentType.trim().toLowerCase();

								if ("audio/pcm".equalsIgnoreCase(strContentType))
									mime_type = MIME_TYPE_PCM;
								else if ("audio/g711u".equalsIgnoreCase(strContentType))
									mime_type = MIME_TYPE_G711U;
								else if ("audio/g711a".equalsIgnoreCase(strContentType))
									mime_type = MIME_TYPE_G711A;
								else
								{
									Log.e(TAG, "audio format " + strContentType + " not supported yet.");
									break;
								}
								
								if (mime_type == MIME_TYPE_PCM)
								{
									int minSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
									
									track = new AudioTrack(AudioManager.STREAM_MUSIC,
											8000,
											AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT,
											minSize > 8000 ? minSize
													: 8000,
													AudioTrack.MODE_STREAM);
									track.play();
									minSize = Math.max(minSize, 2048);
								}
								else if (mime_type == MIME_TYPE_G711U || mime_type == MIME_TYPE_G711A)
								{
									int minSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
									
									track = new AudioTrack(AudioManager.STREAM_MUSIC,
											8000,
											AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT,
											minSize > 8000 ? minSize
													: 8000,
													AudioTrack.MODE_STREAM);
									track.play();
									// G.711 uses one byte per sample, so with a 2048-sample buffer
									// a 5028-byte block is decoded from offset 28 in chunks of
									// 2048, 2048 and 904 samples.
									_playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(Math.max(minSize, 2048));
								}
								// Playback has started, so the run counts as successful and the
								// outer loop may reconnect later.
								bFailed = false;
							}
							
							// each block starts with 28 bytes that are not audio samples
							if (mime_type != MIME_TYPE_PCM)
							{
								byte[] ba = boundary.toByteArray();
								
								if (mime_type == MIME_TYPE_G711U)
								{
									if (_bAudioFocusGained)
									{
										for (int offset = 28; offset < ba.length; )
										{
											int len = Math.min(ba.length - offset, _playback_out_buf.length);
											lib.g711_ulaw2linearBlock(ba, offset, len, _playback_out_buf);
											track.write(_playback_out_buf, 0, len);
											offset += len;
										}
									}
								}
								else if (mime_type == MIME_TYPE_G711A)
								{
									if (_bAudioFocusGained)
									{
										for (int offset = 28; offset < ba.length; )
										{
											int len = Math.min(ba.length - offset, _playback_out_buf.length);
											lib.g711_alaw2linearBlock(ba, offset, len, _playback_out_buf);
											track.write(_playback_out_buf, 0, len);
											offset += len;
										}
									}
								}
							}
							else
							{
								// PCM bytes go straight to the track after the 28-byte skip;
								// blocks of 28 bytes or fewer write nothing.
								if (_bAudioFocusGained)
								{
									byte[] ba = boundary.toByteArray();
									if (ba.length > 28)
										track.write(ba, 28, ba.length - 28);
								}
							}
						}
					}
					
					// In simplex mode the playback connection is closed so only the talk channel
					// is open; a false result from the delegate ends this connection, a true one
					// marks success.
					if (_bIsRecordOn)
					{
						if (instPlayback != null && _bFullDuplex == false)
						{
							CloseUtils.close(instPlayback);
							WebCamUtils.close(plr);
							plr = null;
							instPlayback = null;
						}
						
						if (_recordPart.recordSocketPlay() == false)
						{
							break;
						}
						else
							bFailed = false;
					}
				}
			}
			catch (Exception e)
			{
				Log.e(TAG, "exception", e);
			}
			finally
			{
				CloseUtils.close(instPlayback);
				WebCamUtils.close(plr);
				
				// The track is nulled so the next connection builds a new one from its own first
				// block's Content-Type.
				if (track != null)
				{
					try
					{
						track.stop();
					}
					catch (Exception ex)
					{
					}
					track.release();
					track = null;
				}
				
				if (_recordPart != null)
				{
					// The record socket is closed with WebCamUtils' cancellation check suspended,
					// and the inner finally restores it even if closing throws.
					WebCamUtils.setIgnoreThreadCancelled(true);
					try
					{
						_recordPart.recordSocketStop();
					}
					finally
					{
						WebCamUtils.setIgnoreThreadCancelled(false);
					}
				}
			}
		} while (bFailed == false && (_bIsPlaybackOn || _bIsRecordOn) && currentThread.isInterrupted() == false);

		if (_recordPart != null)
		{
			_recordPart.recordAudioDispose();
			_recordPart = null;
		}
		
		if (bFailed)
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
	
	public void setRecordOnlyDelegate(RecordOnlyDelegate recordPart)
	{
		_recordPart = recordPart;
	}
	
	/**
	 * Sends microphone audio to the camera: the first recordSocketPlay call sets up the port,
	 * recorder and logged-in socket, and every call then sends at most one packet.
	 */
	public static class RecordPart implements RecordOnlyDelegate
	{
		static final int AUDIO_PACKET_BYTE_SIZE = 4096;
		/**
		 * Written before every audio packet.
		 */
		static final byte[] AUDIO_PREFIX = new byte[] { 'A', 'C', 'T', 'i', '0', 0, 0, 0, 0, 0, 0, 0, 'A', 'C', 'T', 'i', '7', 0, 0, 0, 0, 16, 0, 0 };
		/**
		 * Looked up once and cached; zero or below means not yet known.
		 */
		int _iTalkToCameraPort;
		String _strUrlRoot;
		byte[] _record_out_buf;
		Socket _recordSocket = null;
		OutputStream _recordOutputStream = null;
		AudioRecord _record = null;
		AudioStub _parent;
		String _strUsername;
		String _strPassword;
		
		public RecordPart(AudioStub parent, String strUrlRoot,
		String strUsername, String strPassword)
		{
			_parent = parent;
			_strUrlRoot = strUrlRoot;
			_strUsername = strUsername;
			_strPassword = strPassword;
		}

		@Override
		public void recordAudioInitialize(AudioStub audioStub)
		{
		}

		@Override
		public boolean recordSocketPlay() throws Exception
		{
			if (_recordSocket == null)
			{
				// ask the camera for its control port
				if (_iTalkToCameraPort <= 0)
				{
					String strPort = WebCamUtils.loadWebCamTextManual(_strUrlRoot +
							String.format("/cgi-bin/system?USER=%1$s&PWD=%2$s&PORT",
									_strUsername, _strPassword), _strUsername, _strPassword, 15 * 1000);
					// Takes the value between PORT_CONTROL=' and the next quote; a missing or
					// non-positive port makes the call return false.
					strPort = StringUtils.getValueBetween(strPort, "PORT_CONTROL='", "'");
					_iTalkToCameraPort = StringUtils.toint(strPort);
					if (_iTalkToCameraPort <= 0)
						return false;
				}

				// The recorder outlives socket reconnections and is freed only by
				// recordAudioDispose.
				if (_record == null)
				{
					int minbuf = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
							AudioFormat.ENCODING_PCM_16BIT);
					_record_out_buf = AudioUtils.getRecordOutputBuffer(AUDIO_PACKET_BYTE_SIZE);
					_record = new AudioRecord(AudioSource.MIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
							AudioFormat.ENCODING_PCM_16BIT, minbuf);
					if (_record.getState() != AudioRecord.STATE_INITIALIZED)
					{
						_record.release();
						_record = null;
						return false;
					}
					_record.startRecording();
				}

				_recordSocket = WebCamUtils.createSocketAndConnect(WebCamUtils.changePort(_strUrlRoot, _iTalkToCameraPort),
						_iTalkToCameraPort, WebCamUtils.CONN_TIMEOUT, 15 * 1000);
				InputStream tempIn = _recordSocket.getInputStream();
				_recordOutputStream = _recordSocket.getOutputStream();

				// Login packet of 128 bytes: username from offset 0, password from offset 64, then
				// byte 32 set to 2.
				byte[] tempBuf = new byte[128 * 4];
				Arrays.fill(tempBuf, 0, 128, (byte) 0);
				byte[] tempUn = _strUsername.getBytes();
				byte[] tempPc = _strPassword.getBytes();

				System.arraycopy(tempUn, 0, tempBuf, 0, tempUn.length);
				System.arraycopy(tempPc, 0, tempBuf, 64, tempPc.length);

				tempBuf[32] = 0x02;
				_recordOutputStream.write(tempBuf, 0, 128);

				// read the reply.
				int read = ResourceUtils.readIntoBuffer(tempIn, tempBuf, 0, 128);
				// A reply shorter than 128 bytes or with a nonzero byte 0, 1 or 3 is rejected;
				// run() then leaves its loop and its finally block closes the socket through
				// recordSocketStop.
				if (read < 128 || tempBuf[0] != 0 || tempBuf[1] != 0 || tempBuf[3] != 0)
					return false;
			}

			// A read returning fewer than 4096 bytes sends nothing, yet the call still returns
			// true.
			if (audioRecordReadByte(_record, _parent, _record_out_buf, AUDIO_PACKET_BYTE_SIZE) == AUDIO_PACKET_BYTE_SIZE)
			{
				_recordOutputStream.write(AUDIO_PREFIX);
				_recordOutputStream.write(_record_out_buf, 0, AUDIO_PACKET_BYTE_SIZE);
			}

			return true;
		}

		@Override
		public void recordSocketStop()
		{
			// Closes only the connection; the recorder and cached port are kept for the next
			// recordSocketPlay.
			if (_recordOutputStream != null || _recordSocket != null)
			{
				CloseUtils.close(_recordOutputStream);
				_recordOutputStream = null;
				CloseUtils.close(_recordSocket);
				_recordSocket = null;
			}
		}

		@Override
		public void recordAudioDispose()
		{
			if (_record != null)
			{
				// Stop and release errors are ignored, and the field is cleared so a later
				// recordSocketPlay would build a new recorder.
				try{
					_record.stop();
					_record.release();
				}
				catch(Exception ex)
				{}
				_record = null;
			}
		}
	}
}
