/*
 * Streams two-way audio with a network camera over HTTP. run() opens a playback stream and reads a
 * header block whose bytes give the sampling rate and encoding. It then builds a matching
 * AudioTrack and buffers, and loops reading length-prefixed data blocks, decoding each payload
 * through NativeLib and writing it to the track. While recording is on, it opens an AudioRecord
 * and a socket, sends a hand-built POST header, then writes G.726-encoded microphone samples once
 * per received block. readNextBlock frames every block, and the outer loop reconnects after a
 * session ends while either direction stays on.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.audio.NativeLib;
import com.obmetra.common.CloseUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;

public class AudioSanyoVccVdc extends AudioStub {
	static final String TAG = AudioSanyoVccVdc.class.getPackage().getName();
	
	/**
	 * Internal codes for the encoding found in header byte 15; MIME_TYPE_UNKNOWN ends the attempt.
	 */
	static final int MIME_TYPE_UNKNOWN = 0;
	static final int MIME_TYPE_PCM = 1;
	static final int MIME_TYPE_G711_ULAW = 2;
	static final int MIME_TYPE_G726 = 3;
	static final int MIME_TYPE_G711_ALAW = 4;
	
	String _strUrlPlayback;
	String _strUrlRecord;
	int _mimeType = MIME_TYPE_UNKNOWN;
	String _strUsername, _strPassword;
	
	ArrayList<Header> _headers;
	/**
	 * Playback buffers hold encoded payload bytes (in) and decoded 16-bit samples (out); record
	 * buffers hold microphone samples (in) and G.726 bytes (out).
	 */
	short[] _playback_out_buf;
	byte[] _playback_in_buf;
	short[] _record_in_buf;
	byte[] _record_out_buf;

	public AudioSanyoVccVdc(String strUrl, String strUsername, String strPassword) {
		// typical url goes like this
		// http://192.168.113.20/cgi-bin/get_audio.cgi
		_strUrlPlayback = strUrl + "/cgi-bin/get_audio.cgi";
		_strUrlRecord = strUrl + "/cgi-bin/post_audio.cgi";
		_strUsername = strUsername;
		_strPassword = strPassword;
	}

	@Override
	public void run() {
		// stays set until a connection reaches the streaming loop; never reset afterwards
		boolean bFailedCall = true;
		InputStream in = null;

		AudioTrack audioTrack = null;
		AudioRecord audioRecord = null;
		Socket socketRecord = null;
		OutputStream out = null;
		WebCamUtils.CreateSocketResponse createSocketResponse = null;

		NativeLib nativeLib = NativeLib.getNativeLib();

        Thread currentThread = Thread.currentThread();
		while (true) {
			try {
				// Playback GET stream; its first block is a header, every later block is a data
				// block followed by its payload.
				createSocketResponse = WebCamUtils.createSocketResponse(_strUrlPlayback, _strUsername, _strPassword
						, null, WebCamUtils.READ_TIMEOUT, (String) null, false);
				in = createSocketResponse.getInputStream();

				// read first block
				byte[] readBuf = ResourceUtils.getReadBuf();
				// A header shorter than 46 bytes, length field included, ends the whole run as a
				// failed call.
				int firstLength = readNextBlock(in, readBuf);
				if (firstLength < 46)
					break;
				
				// magic number
				if ((readBuf[3] & 0xff) != 0x2)
					break;
				
				int nSamplingRate = -1;
				// Byte 13 indexes the sampling rate, e.g. 0x2 gives 16000 Hz; values above 0x6 are
				// rejected.
				switch (readBuf[13]) {
				case 0x0: nSamplingRate = 8000; break;
				case 0x1: nSamplingRate = 12000; break;
				case 0x2: nSamplingRate = 16000; break;
				case 0x3: nSamplingRate = 24000; break;
				case 0x4: nSamplingRate = 32000; break;
				case 0x5: nSamplingRate = 44100; break;
				case 0x6: nSamplingRate = 48000; break;
				default: nSamplingRate = -1;
				}

				// unknown frequency, don't try, 
				if (nSamplingRate < 0) 
					break;

				// decide format
				switch (readBuf[15]) {
				case 0x00:
					_mimeType = MIME_TYPE_PCM;
					int nMinBufSize = 0;
					// Byte 11 equal to 1 selects 16-bit PCM, anything else 8-bit.
					int nAudioFormat = readBuf[11] == 0x1 ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT;
					nMinBufSize = AudioTrack.getMinBufferSize(nSamplingRate, AudioFormat.CHANNEL_CONFIGURATION_MONO
							, nAudioFormat);
					
					// The track buffer is never below 8000 bytes, e.g. a reported minimum of 2048
					// becomes 8000.
					audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC
							, nSamplingRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, nAudioFormat
							, nMinBufSize > 8000 ? nMinBufSize : 8000, AudioTrack.MODE_STREAM);
					audioTrack.play();
					
					// Buffers get at least 2950 entries, and the payload length of each data block
					// is checked against _playback_in_buf.length.
					nMinBufSize = Math.max(nMinBufSize, 2950);
					_playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(nMinBufSize);
					_playback_in_buf = AudioUtils.getMicrophoneInputBuffer(nMinBufSize);
					break;

				case 0x6:
					_mimeType = MIME_TYPE_G711_ALAW;
					nMinBufSize = 0;
					nMinBufSize = AudioTrack.getMinBufferSize(nSamplingRate, AudioFormat.CHANNEL_CONFIGURATION_MONO
							, AudioFormat.ENCODING_PCM_16BIT);
					
					audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC
							, nSamplingRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT
							, nMinBufSize > 8000 ? nMinBufSize : 8000, AudioTrack.MODE_STREAM);
					audioTrack.play();
					
					nMinBufSize = Math.max(nMinBufSize, 2950);
					_playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(nMinBufSize);
					_playback_in_buf = AudioUtils.getMicrophoneInputBuffer(nMinBufSize);
					break;

				case 0x07:
					_mimeType = MIME_TYPE_G726;
					nMinBufSize = 0;
					nMinBufSize = AudioTrack.getMinBufferSize(nSamplingRate, AudioFormat.CHANNEL_CONFIGURATION_MONO
							, AudioFormat.ENCODING_PCM_16BIT);
					
					audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC
							, nSamplingRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT
							, nMinBufSize > 8000 ? nMinBufSize : 8000, AudioTrack.MODE_STREAM);
					audioTrack.play();
					
					nMinBufSize = Math.max(nMinBufSize, 2950);
					// G.726 decoding expands the data, so the output buffer is twice the input
					// size.
					_playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(nMinBufSize * 2);
					_playback_in_buf = AudioUtils.getMicrophoneInputBuffer(nMinBufSize);

					// The rate argument is four times the sampling rate, e.g. 32000 for 8000 Hz;
					// the state lives in a static NativeLib field shared by every user of it.
					NativeLib._g726DecoderState = nativeLib.g726_init(NativeLib._g726DecoderState
							, nSamplingRate * 2 * 2, NativeLib.G726_ENCODING_LINEAR, NativeLib.G726_PACKING_RIGHT);
					break;

				case 0x08:
					_mimeType = MIME_TYPE_G711_ULAW;
					nMinBufSize = 0;
					nMinBufSize = AudioTrack.getMinBufferSize(nSamplingRate, AudioFormat.CHANNEL_CONFIGURATION_MONO
							, AudioFormat.ENCODING_PCM_16BIT);
					
					audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC
							, nSamplingRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT
							, nMinBufSize > 8000 ? nMinBufSize : 8000, AudioTrack.MODE_STREAM);
					audioTrack.play();
					
					nMinBufSize = Math.max(nMinBufSize, 2950);
					_playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(nMinBufSize);
					_playback_in_buf = AudioUtils.getMicrophoneInputBuffer(nMinBufSize);
					break;

				default:
					_mimeType = MIME_TYPE_UNKNOWN;
				}

				if (_mimeType == MIME_TYPE_UNKNOWN) {
					break;
				}
				
				int recordBufferSize = 0;
				
				// From here on an ending connection counts as a stop, not a failure, which also
				// allows reconnecting.
				bFailedCall = false;
				while (true) {
					if (!_bIsPlaybackOn && !_bIsRecordOn)
						break;
					
					if (currentThread.isInterrupted())
						break;
					
					int length = readNextBlock(in, readBuf);
					// Data blocks need at least 20 bytes and byte 3 equal to zero; bytes 18-19
					// give the big-endian payload length, e.g. 0x01 0x40 is 320.
					if (length < 20)
						break;
					
					if ((readBuf[3] & 0xff) != 0x0)
						break;
					
					// now read into playback buffer
					int nDataLength = ((readBuf[18] & 0xff) << 8) | (readBuf[19] & 0xff);
					if (nDataLength > _playback_in_buf.length)
						break;
					
					// The payload follows the block in the stream and is read separately; a short
					// read ends the session.
					int nRead = ResourceUtils.readIntoBuffer(in, _playback_in_buf, 0
							, nDataLength);
					if (nRead < nDataLength)
						break;
					
					// in half duplex mode playback is muted while recording
					if (!_bIsRecordOn || _bFullDuplex) {
						if (_mimeType == MIME_TYPE_PCM) {
							if (_bAudioFocusGained)
								audioTrack.write(_playback_in_buf, 0, nRead);
						} else if (_mimeType == MIME_TYPE_G711_ULAW) {
							if (_bAudioFocusGained) {
								// G.711 yields one sample per byte, so nRead samples are written.
								nativeLib.g711_ulaw2linearBlock(_playback_in_buf, 0, nRead, _playback_out_buf);
								audioTrack.write(_playback_out_buf, 0, nRead);
							}
						} else if (_mimeType == MIME_TYPE_G726) {
							// run it thru codec
							if (_bAudioFocusGained) {
								// The decoder returns the sample count written to
								// _playback_out_buf.
								int nLength = nativeLib.g726_decode(NativeLib._g726DecoderState
										, _playback_out_buf, _playback_in_buf, 0, nRead);
								audioTrack.write(_playback_out_buf, 0, nLength);
							}
						} else if (_mimeType == MIME_TYPE_G711_ALAW) {
							if (_bAudioFocusGained) {
								nativeLib.g711_alaw2linearBlock(_playback_in_buf, 0, nRead, _playback_out_buf);
								audioTrack.write(_playback_out_buf, 0, nRead);
							}
						}
					}
					
					if (_bIsRecordOn) {
						// The microphone and POST socket are opened on the first block while
						// recording is on; the finally block resets both, so they are reopened on
						// each connection.
						if (socketRecord == null) {
							if (audioRecord == null) {
								// start a post
								recordBufferSize = Math.max(1200
										, AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO
										, AudioFormat.ENCODING_PCM_16BIT));
								_record_in_buf = AudioUtils.getRecordInputBuffer(recordBufferSize);
								_record_out_buf = AudioUtils.getRecordOutputBuffer(recordBufferSize * 4);  // need extra room for encode, 1/4 rate
								
								 audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC
										, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT
										, recordBufferSize);
								 
								 audioRecord.startRecording();
								 // If the recorder did not initialize, the inner loop ends and the
								 // connection is torn down.
								 if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED)
									 break;
								 
								 NativeLib._g726EncoderState = nativeLib.g726_init(NativeLib._g726EncoderState, 16000, NativeLib.G726_ENCODING_LINEAR, NativeLib.G726_PACKING_RIGHT);
							}
							
							URL url = new URL(_strUrlRecord);
							
                            int port;
                            final String protocol = url.getProtocol();
                            final boolean bUseSsl = protocol.startsWith("https");
                            final String host = url.getHost();
                            port = url.getPort();
                            // A URL without a port gets 443 for https and 80 otherwise.
                            if (port < 0) port = bUseSsl ? 443 : 80;

							String strQuery = url.getQuery();
							strQuery = strQuery != null ? "?" + strQuery : "";
							
							socketRecord = WebCamUtils.createSocketAndConnect(host, port
                                    , bUseSsl, WebCamUtils.CONN_TIMEOUT, 15000);
							socketRecord.getInputStream();

							out = socketRecord.getOutputStream();

							StringBuilder strbRequest = new StringBuilder();
							
							strbRequest.append("POST " + (url.getPath() + strQuery) + " HTTP/1.1\r\n");
							
							String strBase64Auth = WebCamUtils.getBasicAuthString(_strUsername, _strPassword);
							if (strBase64Auth != null)
								strbRequest.append("Authorization: Basic " + strBase64Auth + "\r\n");

							// A fixed large Content-Length lets the body continue for as long as
							// samples are written.
							strbRequest.append("Content-Length: 9999999\r\n")
							.append("\r\n");

							out.write(strbRequest.toString().getBytes());
						}
						
						// One microphone read per received block, so upload pace follows the
						// playback stream.
						int nCount = AudioStub.audioRecordReadShort(audioRecord, this, _record_in_buf, recordBufferSize);
						if (nCount > 0) {
							// ready to start encoding
							int len = nativeLib.g726_encode(NativeLib._g726EncoderState, _record_out_buf, _record_in_buf, 0, nCount);
							out.write(_record_out_buf, 0, len);
						}
					}
				}
			} catch (Exception e) {
				// Any exception ends only the current connection; the finally block releases every
				// resource and the loop condition below decides on reconnecting.
				Log.e(TAG, "exception", e);
			} finally {
				CloseUtils.close(in); in = null;
				WebCamUtils.close(createSocketResponse);
				createSocketResponse = null;
				if (audioTrack != null) {
					try {
						// stop() can throw if the object never started; that is ignored so
						// release() still runs.
						audioTrack.stop();
					} catch (Exception e) {}
					audioTrack.release();
					audioTrack = null;
				}
				if (audioRecord != null) {
					try {
						audioRecord.stop();
					} catch (Exception e) {}
					audioRecord.release();
					audioRecord = null;
				}
				CloseUtils.close(out); out = null;
				CloseUtils.close(socketRecord); socketRecord = null;
				
			}
			
			// Reconnect only after a session that reached streaming, while a direction is on and
			// the thread is not interrupted.
			if (bFailedCall || ((!_bIsPlaybackOn && !_bIsRecordOn) || currentThread.isInterrupted())) {
				break;
			}
		}

		// A failed first connection reports failure for both directions; otherwise both report a
		// normal stop.
		if (bFailedCall) {
			notifyPlaybackFailed();
			notifyRecordFailed();
		} else {
			notifyPlaybackStopped();
			notifyRecordStopped();
		}

		return;
	}

	/**
	 * Reads one block whose first 2 bytes hold the block length.
	 * 
	 * @param in
	 * @param readbuf
	 * @return the block length including the length field, -1 for read error
	 * @throws Exception
	 */
	int readNextBlock(InputStream in, byte[] readbuf) throws Exception {
		// read 2 byte length field
		int nRead = ResourceUtils.readIntoBuffer(in, readbuf, 0, 2);
		if (nRead != 2)
			return -1;
		
		// Big-endian length counting its own two bytes, e.g. 0x00 0x2E is 46, leaving 44 bytes to
		// read.
		int length = ((readbuf[0] & 0xff) << 8) | (readbuf[1] & 0xff);
		int nDataLength = length - 2;
		// A length under 2 or larger than the buffer is rejected before reading further.
		if (nDataLength < 0 || length > readbuf.length)
			return -1;
		nRead = ResourceUtils.readIntoBuffer(in, readbuf, 2, nDataLength);
		
		return nRead != nDataLength ? -1 : length;
	}
}
