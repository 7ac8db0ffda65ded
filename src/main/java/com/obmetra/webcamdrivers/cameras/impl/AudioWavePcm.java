/*
 * Plays a WAV PCM stream fetched over HTTP through an Android AudioTrack, and can also capture 8
 * kHz mono microphone audio and upload it as an endless HTTP POST through a RecordOnlyDelegate.
 * run() loops until its thread is interrupted. While playback is on, it opens the stream, checks
 * the RIFF header, builds the track from header fields and copies audio chunk by chunk. While
 * recording is on in half duplex, it closes the playback connection and sends one packet per pass
 * through the delegate. After an error it cleans up and reconnects if something had worked and
 * audio is still active; otherwise it disposes the recorder and notifies listeners.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.Ptr;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class AudioWavePcm extends AudioStub {
	static final String TAG = AudioWavePcm.class.getPackage().getName();
	String _strUrl, _strUsername, _strPassword;
	java.util.List<com.obmetra.jsputils.ApacheHttpCompat.Header> _extraRequestHeaders;
	boolean _bIgnoreWaveLength = true;
	byte[] _buf;

	/**
	 * Creates the AudioRecord and the upload socket lazily on the first recordSocketPlay.
	 * recordSocketStop closes only the connection, so a later call reconnects but reuses the
	 * recorder. recordAudioDispose releases the recorder.
	 */
	public static class RecordPart implements AudioStub.RecordOnlyDelegate {
		Socket _recordSocket = null;
		OutputStream _recordOutputStream = null;
		AudioRecord _record = null;
		int _recMinSize;
		byte[] _record_out_buf;

		AudioStub _parent;
		String _strUrlRecord, _strUsername, _strPassword;

		public RecordPart(AudioStub parent, String strUrlRecord, String strUsername, String strPassword) {
			_parent = parent;
			_strUrlRecord = strUrlRecord;
			_strUsername = strUsername;
			_strPassword = strPassword;
		}

		/**
		 * The RIFF and data size fields are all 0xFF bytes because a live capture has no known
		 * total length.
		 */
		static final byte[] AUDIO_RECORD_HEADER = new byte[] {
			82, 73, 70, 70, // "RIFF"
			-1, -1, -1, -1,
			87, 65, 86, 69, // "WAVE"
			102, 109, 116, 32, // "fmt "
			16, 0, 0, 0, // 16 bytes of specs
			1, 0, // signed int  1 (not a float)
			1, 0, // mono channel is 1, stereo channel is 2
			64, 31,0,0, // 8K samples/sec
			(byte) 0x80, 62,0,0, // bytes/second
			(2 * 1), 0, // block align (nb of bytes for one sample including all channels)
			16, 0, // bits per sample
			100, 97, 116, 97, // data
			-1, -1, -1, -1
		};

		/**
		 * Only whole packets of this many bytes are sent, which is 1024 16-bit mono samples.
		 */
		static final int PACKET_SIZE = 2048;

		public void recordAudioInitialize(AudioStub parent) {
		}

		public boolean recordSocketPlay() throws Exception {
			if (_recordSocket == null) {
				if (_record == null) {
					_recMinSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
					_record_out_buf = AudioUtils.getRecordOutputBuffer(PACKET_SIZE);
					_record = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, _recMinSize);
					// An uninitialized recorder, for example when the microphone cannot be opened,
					// is released and false is returned, which ends run's current pass.
					if (_record.getState() != AudioRecord.STATE_INITIALIZED) {
						_record.release();
						_record = null;
						return false;
					}
					_record.startRecording();
					// The recorder is built with the minimum size, but later reads may ask for
					// twice that, still capped at PACKET_SIZE.
					_recMinSize *= 2;
				}
				java.net.URL urlRecord = new java.net.URL(_strUrlRecord);
				boolean bSecure = urlRecord.getProtocol().startsWith("https");
				String strHost = urlRecord.getHost();
				int iPort = urlRecord.getPort();
				// URL.getPort returns -1 when no port is given, so the scheme's default port is
				// used.
				if (iPort < 0) {
					iPort = bSecure ? 443 : 80;
				}
				String strQuery = urlRecord.getQuery() != null ? "?" + urlRecord.getQuery() : "";
				String strUrlPath = urlRecord.getPath() + strQuery;
				_recordSocket = WebCamUtils.createSocketAndConnect(strHost, iPort, bSecure, WebCamUtils.CONN_TIMEOUT, 15 * 1000);
				_recordOutputStream = _recordSocket.getOutputStream();
				StringBuilder sb = new StringBuilder();
				sb.append("POST " + strUrlPath + " HTTP/1.1\r\n");
				sb.append("User-Agent: curl/7.37.1\r\n");
				sb.append("Host: " + strHost + ":" + iPort + "\r\n");
				sb.append("Accept: */*\r\n");
				// The largest int length keeps the server reading the body as a stream; the upload
				// ends only when the socket is closed.
				sb.append("Content-Length: 2147483647\r\n");
				sb.append("Content-Type: application/x-www-form-urlencoded\r\n");
				String strBasicAuth = WebCamUtils.getBasicAuthString(_strUsername, _strPassword);
				if (strBasicAuth != null) {
					sb.append("Authorization: Basic " + strBasicAuth + "\r\n");
				}
				sb.append("\r\n");
				_recordOutputStream.write(sb.toString().getBytes());
				// The WAV header goes out once per connection, directly after the blank line that
				// ends the HTTP headers.
				_recordOutputStream.write(AUDIO_RECORD_HEADER);
			}
			int iBytesRead = 0;
			// Example: with a doubled size of 1000, the reads request 1000, 1000 and then 48 bytes
			// to fill 2048. The loop also stops early if playback and recording are both switched
			// off.
			do {
				int iBufLeft = PACKET_SIZE - iBytesRead;
				iBufLeft = Math.min(iBufLeft, _recMinSize);
				int iReadNow = _record.read(_record_out_buf, iBytesRead, iBufLeft);
				if (iReadNow < 0) {
					Log.e(TAG, "not enough audiorecord bytes!");
					break;
				}
				iBytesRead += iReadNow;
			} while (iBytesRead < PACKET_SIZE && (_parent.isPlaybackOn() || _parent.isRecordOn()));
			// A partly filled packet is dropped, and true is still returned.
			if (iBytesRead == PACKET_SIZE) {
				_recordOutputStream.write(_record_out_buf, 0, PACKET_SIZE);
			}
			return true;
		}

		public void recordSocketStop() {
			if (_recordOutputStream != null || _recordSocket != null) {
				com.obmetra.common.CloseUtils.close(_recordOutputStream);
				_recordOutputStream = null;
				com.obmetra.common.CloseUtils.close(_recordSocket);
				_recordSocket = null;
			}
		}

		/**
		 * Exceptions from stop or release are ignored, and the field is cleared either way.
		 */
		public void recordAudioDispose() {
			if (_record != null) {
				try {
					_record.stop();
					_record.release();
				}
				catch (Exception e) {}
				_record = null;
			}
		}
	}

	/**
	 * Extra bytes, before the data length, that are read beyond the 32-byte fmt-plus-data header;
	 * _iExtraSkip + 32 must fit in the 256-byte _buf.
	 */
	int _iExtraSkip;
	public void setExtraSkip(int i) {
		_iExtraSkip = i;
	}

	public static int SOURCE_DEC_BITS = 16;

	public AudioWavePcm(String strUrl, String strUsername, String strPassword) {
		_strUrl = strUrl;
		_strUsername = strUsername;
		_strPassword = strPassword;

		// After the 12-byte RIFF preamble, _buf holds the header from "fmt " on: the sample rate
		// starts at index 12, bits per sample is at 22, and the data length is in the last four
		// bytes read.
		_buf = new byte[256];
	}

	public void setIgnoreWaveLength(boolean b) {
		_bIgnoreWaveLength = b;
	}

	public void setExtraRequestHeaders(java.util.List<com.obmetra.jsputils.ApacheHttpCompat.Header> extraRequestHeaders) {
		_extraRequestHeaders = extraRequestHeaders;
	}

	String _overrideRequestHeaders;
	public void setOverrideRequestHeaders(String s) {
		_overrideRequestHeaders = s;
	}

	byte[] _in_buf;
	@Override
	public void run() {
		if (_recordPart != null) {
			_recordPart.recordAudioInitialize(this);
		}
		Thread thread = Thread.currentThread();
		InputStream is = null;
		com.obmetra.webcamdrivers.WebCamUtils.CreateSocketResponse response = null;
		Socket socket = null;
		AudioTrack audioTrack = null;
		// Stays true until a stream opens or a record packet is sent; it decides between
		// reconnecting and reporting failure.
		boolean bRecordPlayFailed = true;
		boolean bIsChunked = false;
		long uLengthRemaining = 0;
		int iAudioTrackSize = 0;

		while (true) {
			try {
				loop1: while (!thread.isInterrupted()) {
					// In half duplex, playback is skipped entirely while recording is on.
					if (_bIsRecordOn && !_bFullDuplex) {
						// half duplex recording: no playback while recording
					}
					else {
						// Reaching here in half duplex means recording is off, so any open upload
						// connection is closed.
						if (_recordPart != null && !_bFullDuplex) {
							_recordPart.recordSocketStop();
						}

						if (_bIsPlaybackOn && is == null) {
							String strResponseHeaders = null;
							// The override string is sent as the complete request, and anything
							// but status 200 ends the pass.
							if (_overrideRequestHeaders != null) {
								socket = WebCamUtils.createSocketAndConnect(_strUrl, -1, WebCamUtils.CONN_TIMEOUT, 15 * 1000);
								is = socket.getInputStream();
								OutputStream os = socket.getOutputStream();
								os.write(_overrideRequestHeaders.getBytes());
								if (WebCamUtils.readStatusCode(is, null) != 200) {
									break loop1;
								}
								strResponseHeaders = WebCamUtils.readResponseHeaders(is);
							}
							else {
								response = WebCamUtils.createSocketResponse(_strUrl, _strUsername, _strPassword,
																			_extraRequestHeaders, WebCamUtils.READ_TIMEOUT, (String) null, false);
								is = response.getInputStream();
								strResponseHeaders = response.getResponseHeadersString();
							}
							bIsChunked = strResponseHeaders.contains("Transfer-Encoding: chunked");
							Ptr<Integer> iLen = new Ptr<Integer>();
							// Example: with no extra skip, 32 bytes cover the 24-byte fmt chunk,
							// "data" and its 4-byte length.
							int iMaxRead = _iExtraSkip + 32;
							if (bIsChunked) {
								// chunked data also carries the 12 byte RIFF header
								int iHeaderLen = iMaxRead + 12;
								byte[] a = ResourceUtils.readFromInputStreamChunked(is, iHeaderLen, iLen);
								if (a == null || iLen.get() < iHeaderLen ||
									a[0] != 'R' ||
									a[1] != 'I' ||
									a[2] != 'F' ||
									a[3] != 'F') {
									break loop1;
								}
								// Skipping the 12-byte preamble lines _buf up exactly as the
								// non-chunked path does.
								System.arraycopy(a, 12, _buf, 0, Math.min(iLen.get() - 12, _buf.length));
							}
							else {
								int iReadBytes = ResourceUtils.readIntoBuffer(is, _buf, 0, 4);
								if (iReadBytes < 4 ||
									_buf[0] != 'R' ||
									_buf[1] != 'I' ||
									_buf[2] != 'F' ||
									_buf[3] != 'F') {
									break loop1;
								}
								ResourceUtils.skipBytes(is, 8);
								iReadBytes = ResourceUtils.readIntoBuffer(is, _buf, 0, iMaxRead);
								if (iReadBytes < iMaxRead) {
									break loop1;
								}
							}

							if (_bIgnoreWaveLength) {
								uLengthRemaining = Long.MAX_VALUE;
							}
							else {
								// Little-endian unsigned 32-bit value; bytes 00 10 00 00 give
								// 4096.
								int iLengthRemaining = (_buf[iMaxRead-4] & 0xFF) |
													   ((_buf[iMaxRead-3] & 0xFF) << 8) |
													   ((_buf[iMaxRead-2] & 0xFF) << 16) |
													   ((_buf[iMaxRead-1] & 0xFF) << 24);
								uLengthRemaining = iLengthRemaining & 0xFFFFFFFFL;
							}
							// The track is built once per outer pass and reused across stream
							// reconnects inside loop1.
							if (audioTrack == null) {
								// Only the two low bytes of the sample rate are read, so rates up
								// to 65535 Hz are covered.
								int iSampleRate = (_buf[12] & 0xFF) | ((_buf[13] & 0xFF) << 8);
								int iEnc = AudioFormat.ENCODING_PCM_16BIT;
								if (_buf[22] == 8) {
									 iEnc = AudioFormat.ENCODING_PCM_8BIT;
								}
								// a failure while setting up the track is not reported as a play failure
								bRecordPlayFailed = false;
								iAudioTrackSize = AudioTrack.getMinBufferSize(iSampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, iEnc);
								audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, iSampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO,
										iEnc, iAudioTrackSize > 8000 ? iAudioTrackSize : 8000, AudioTrack.MODE_STREAM);
								audioTrack.play();
								_in_buf = AudioUtils.getMicrophoneInputBuffer(iAudioTrackSize);
							}
						}
						if (is != null) {
							bRecordPlayFailed = false;
						}

						if (is != null) {
							if (bIsChunked) {
								// Example: a track size of 4096 with 1000 bytes left reads 1000,
								// leaving 0, which closes the connection.
								int iChunkSize = (uLengthRemaining > iAudioTrackSize) ? iAudioTrackSize : (int)uLengthRemaining;
								Ptr<Integer> iLen = new Ptr<Integer>();
								byte[] a = ResourceUtils.readFromInputStreamChunked(is, iChunkSize, iLen);
								int iLen2 = iLen.get();
								if (a == null || iLen2 <= 0) {
									break loop1;
								}
								uLengthRemaining -= iLen2;
								// Data is still consumed when playback is muted or focus is lost,
								// so the stream position keeps advancing.
								if (_bIsPlaybackOn && _bAudioFocusGained) {
									audioTrack.write(a, 0, iLen2);
								}
							}
							else {
								// read and write no more than this many bytes at a time
								int iChunkSize = (uLengthRemaining > iAudioTrackSize) ? iAudioTrackSize : (int)uLengthRemaining;
								int iReadNow = ResourceUtils.readIntoBuffer(is, _in_buf, 0, iChunkSize);
								// A short read means the stream ended or broke, so the pass ends.
								if (iReadNow < iChunkSize) {
									break loop1;
								}
								uLengthRemaining -= iReadNow;
								if (_bIsPlaybackOn && _bAudioFocusGained) {
									audioTrack.write(_in_buf, 0, iReadNow);
								}
							}
							// Once the declared length is used up, the connection closes and the
							// next loop opens a new request that reuses the track.
							if (uLengthRemaining <= 0) {
								WebCamUtils.close(response);
								com.obmetra.common.CloseUtils.close(socket);
								is = null;
								response = null;
								socket = null;
							}
						}
					}

					if (!_bIsRecordOn || _recordPart == null) {
						continue;
					}
					// In half duplex, the playback connection is dropped before uploading.
					if (is != null && !_bFullDuplex) {
						WebCamUtils.close(response);
						com.obmetra.common.CloseUtils.close(socket);
						is = null;
						response = null;
						socket = null;
					}
					// False only comes from a recorder that failed to initialize.
					if (!_recordPart.recordSocketPlay()) {
						break loop1;
					}
					bRecordPlayFailed = false;
				}
			}
			catch (Exception ex) {
				Log.e(TAG, "exception", ex);
			}
			finally {
				WebCamUtils.close(response);
				com.obmetra.common.CloseUtils.close(socket);

				if (audioTrack != null) {
					try {
						audioTrack.stop();
					}
					catch (Exception e) {}
					audioTrack.release();
					audioTrack = null;
				}

				if (_recordPart != null) {
					try {
						// The flag is reset in a nested finally so it is cleared even if closing
						// throws.
						WebCamUtils.setIgnoreThreadCancelled(true);
						_recordPart.recordSocketStop();
					}
					finally {
						WebCamUtils.setIgnoreThreadCancelled(false);
					}
				}
			}

			// reconnect while still active
			if (!bRecordPlayFailed && (_bIsPlaybackOn || _bIsRecordOn) &&
					!thread.isInterrupted()) {
				is = null;
				response = null;
				socket = null;
				// Restarting the outer loop rebuilds the audio track, which the finally block
				// released.
				continue;
			}
			// The delegate is cleared here, so a later run has no recording part unless it is set
			// again.
			if (_recordPart != null) {
				_recordPart.recordAudioDispose();
				_recordPart = null;
			}
			// Failure is reported only if no stream ever opened and no packet was ever sent.
			if (bRecordPlayFailed) {
				notifyPlaybackFailed();
				notifyRecordFailed();
			}
			else {
				notifyPlaybackStopped();
				notifyRecordStopped();
			}
			return;
		}
	}

	AudioStub.RecordOnlyDelegate _recordPart;
	/**
	 * Must be set before run starts, since run reads it at the top and clears it on exit.
	 */
	public void setRecordOnlyDelegate(RecordOnlyDelegate recordOnly) {
		_recordPart = recordOnly;
	}
}
