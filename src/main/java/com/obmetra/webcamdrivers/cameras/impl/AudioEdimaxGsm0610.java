/*
 * Plays GSM 06.10 audio streamed from a playback URL and uploads microphone audio as GSM 06.10
 * frames to a record URL. run() owns playback: it lazily builds an AudioTrack and a decoder, reads
 * encoded bytes from an HTTP response and writes decoded samples to the track. RecordPart owns the
 * microphone and upload socket, and run() calls it once per loop pass while recording is on.
 * Unless in full duplex, turning recording on closes the playback response first, and turning it
 * off stops the record socket. An outer loop reconnects everything while a session has worked and
 * audio is still wanted.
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
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.DigestAuthUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;

/**
 * GSM 06.10 audio for Edimax cameras.
 * GSM 06.10 encoded frames are packed into a 33 byte long buffer.
 * Each frame represents 160 PCM audio samples.
 */
public class AudioEdimaxGsm0610 extends AudioStub {
	static final String TAG = AudioEdimaxGsm0610.class.getPackage().getName();

	public static int SOURCE_SAMPLE_RATE = 8000;

	/**
	 * Keeps its recorder, encoder state and socket across calls, so the first recordSocketPlay()
	 * sets them up and each later call only sends one packet.
	 */
	public static class RecordPart implements RecordOnlyDelegate {
		String _strUrlRecord;
		String _strUsername;
		String _strPassword;

		AudioStub _parent;
		Socket _recordSocket = null;
		OutputStream _recordOutputStream = null;
		NativeLib _recordNativeLib;
		AudioRecord _record = null;

		short[] _record_in_buf;
		byte[] _record_out_buf;
		int _recMinSize;
		/**
		 * Set only by setTryDigestAuth(); when set, the first request's status is read and a 401
		 * is retried once with digest credentials.
		 */
		boolean _bTryDigestAuth;
		/**
		 * Samples read and encoded per recordSocketPlay() call, matching one GSM frame.
		 */
		static final int PACKET_SAMPLE_SIZE = 160;
		
		public RecordPart(AudioStub parent, String strUrlRecord, String strUsername, String strPassword) {
			_parent = parent;
			_strUrlRecord = strUrlRecord;
			_strUsername = strUsername;
			_strPassword = strPassword;
			_bTryDigestAuth = false;
		}
		
		void setTryDigestAuth() {
			_bTryDigestAuth = true;
		}
		
		@Override
		public boolean recordSocketPlay() throws Exception {

			if (_recordNativeLib == null)
				_recordNativeLib = NativeLib.getNativeLib();

			// The socket is null both on the first call and after recordSocketStop(), so a stopped
			// socket reconnects here while the recorder is kept.
			if (_recordSocket == null) {
				// must init this first
				if (_record == null) {
					_recMinSize = AudioRecord.getMinBufferSize(
							8000,
							AudioFormat.CHANNEL_CONFIGURATION_MONO,
	                        AudioFormat.ENCODING_PCM_16BIT);
					
					// The buffer size is raised to at least 160, so the buffers below can always
					// hold one full packet.
					_recMinSize = Math.max(PACKET_SAMPLE_SIZE, _recMinSize); 
					
					_record_in_buf =
						AudioUtils.getRecordInputBuffer(_recMinSize);
					
					_record_out_buf =
						AudioUtils.getRecordOutputBuffer(_recMinSize);
					
					_record = new AudioRecord(
							MediaRecorder.AudioSource.MIC,
							8000,
							AudioFormat.CHANNEL_CONFIGURATION_MONO,
	                        AudioFormat.ENCODING_PCM_16BIT,
							_recMinSize);
					
			        // A recorder that failed to initialize is released and left null, so the next
			        // call tries again from scratch.
			        if (_record.getState() != AudioRecord.STATE_INITIALIZED) {
			        	_record.release();
			        	_record = null;
			        	return false;
			        }
					
					_record.startRecording();
					
					// The encoder state lives in a static NativeLib field and is reinitialized
					// each time a new recorder is built.
					NativeLib._gsm0610EncoderState =
							_recordNativeLib.gsm0610_init(NativeLib._gsm0610EncoderState, NativeLib.GSM0610_PACKING_VOIP);
				}
				
				URL url = new URL(_strUrlRecord);
				boolean isHttps = url.getProtocol().startsWith("https");
				String host = url.getHost();
				int port = url.getPort();
				if (port < 0)
					port = isHttps ? 443 : 80;
				
				String query = "";
				if (url.getQuery() != null)
					query = "?" + url.getQuery();
				String urlpart = url.getPath() + query;
				
				int connectPort = port;
				_recordSocket = WebCamUtils.createSocketAndConnect(host, connectPort, isHttps, WebCamUtils.CONN_TIMEOUT, 15000);
				_recordOutputStream = _recordSocket.getOutputStream();

				StringBuilder sb = new StringBuilder();
				sb.append("GET " + urlpart + " HTTP/1.1\r\n");
				sb.append("Connection: Keep-Alive\r\n");
				sb.append("Cache-Control: no-cache\r\n");

				String digestCache = DigestAuthUtils.getDigestCacheKeyMethod(_strUrlRecord, _strUsername, _strPassword, "GET");

				// A cached digest value wins; otherwise Basic is used, and no Authorization line
				// is added when getBasicAuthString returns null.
				digestCache = DigestAuthUtils.getDigestCache(digestCache);
				if (digestCache != null) {
					sb.append("Authorization: Digest " + digestCache + "\r\n");
				} else {
					String strAuth = WebCamUtils.getBasicAuthString(_strUsername, _strPassword);
					if (strAuth != null) {
						sb.append("Authorization: Basic " + strAuth + "\r\n");
					}
				}

				sb.append("\r\n");
				_recordOutputStream.write(sb.toString().getBytes());

				if (_bTryDigestAuth) {
					// on a 401 digest challenge, reconnect and resend the request with digest auth
					InputStream isSocket = _recordSocket.getInputStream();

					int statusCode = WebCamUtils.readStatusCode(isSocket, null);
					// Any non-401 status is left unhandled here, and packets are sent on the same
					// socket.
					if (statusCode == 401) {
						String strResponseHdrs = WebCamUtils.readResponseHeaders(isSocket);
						CloseUtils.close(_recordSocket);
						// The socket is closed before this check, so a 401 without a digest
						// challenge leaves nothing open.
						if (!StringUtils.contains(strResponseHdrs, "Digest realm")) {
							return false;
						}
						String digestInfo = DigestAuthUtils.storeDigestCacheForResponse(_strUrlRecord, _strUsername, _strPassword, "GET", strResponseHdrs);
						digestInfo = DigestAuthUtils.getDigestCache(digestInfo);
						String wwwAuthOrig = StringUtils.getValueBetween(sb.toString(), "Authorization: ", "\r\n");
						String wwwAuthReplace = "Digest " + digestInfo;
						// Swaps only the value of the existing Authorization line and keeps every
						// other header of the first request unchanged.
						String newRequest = sb.toString().replace(wwwAuthOrig, wwwAuthReplace);

						_recordSocket = WebCamUtils.createSocketAndConnect(host, connectPort, isHttps, WebCamUtils.CONN_TIMEOUT, 15000);
						_recordOutputStream = _recordSocket.getOutputStream();
						_recordOutputStream.write(newRequest.getBytes());
					}
				}
			}
	
			int bytesRead = AudioStub.audioRecordReadShort(_record, _parent, _record_in_buf, PACKET_SAMPLE_SIZE);
			if (bytesRead > 0) {
				// Encodes the samples that were read and sends exactly the number of bytes the
				// encoder reports.
				int iCount = _recordNativeLib.gsm0610_encode(NativeLib._gsm0610EncoderState, _record_out_buf, _record_in_buf, 0, bytesRead);
				_recordOutputStream.write(_record_out_buf, 0, iCount);
			}
	
			return true;
		}
		
		@Override
		public void recordSocketStop() {
			// Closes the stream and socket and nulls them, so a repeat call does nothing and the
			// next recordSocketPlay() reconnects.
			if ((_recordOutputStream != null) || (_recordSocket != null)) {
				CloseUtils.close(_recordOutputStream);
				_recordOutputStream = null;
				CloseUtils.close(_recordSocket);
				_recordSocket = null;
			}
		}

		@Override
		public void recordAudioInitialize(AudioStub parent) {
			// nothing
		}

		@Override
		public void recordAudioDispose() {
			// Stop and release errors are ignored; nulling _record makes the next setup build a
			// fresh recorder.
			if (_record != null) {
				try {
					_record.stop();
					_record.release();
				} catch (Exception e) {
				}
				_record = null;
			}
		}
	}

	RecordPart _recordPart;
	String _strUrlPlayback;
	String _strUrlRecord;
	String _strUsername;
	String _strPassword;

	short[] _playback_out_buf;
	byte[] _playback_in_buf;

	public AudioEdimaxGsm0610(String strUrlPlayback, String strUrlRecord, String strUsername, String strPassword) {
		_strUrlPlayback = strUrlPlayback;
		_strUrlRecord = strUrlRecord;
		_strUsername = strUsername;
		_strPassword = strPassword;

		_recordPart = new RecordPart(this, strUrlRecord, strUsername, strPassword);
	}

	@Override
	public void run() {
		if (_recordPart != null)
			_recordPart.recordAudioInitialize(this);
		
		Thread t = Thread.currentThread();

		AudioTrack at = null;
		
		// Starts true and is cleared once a playback response returns 200 or a record packet
		// succeeds; it decides both whether the outer loop repeats and which notifications are
		// sent.
		boolean isPlaybackFailure = true;
		int minbufsize = 0;

		// reconnect as long as a previous session worked and audio is still wanted
		do {
			InputStream isPlayback = null;
			WebCamUtils.CreateSocketResponse response = null;

			try {
				NativeLib nativeLib = NativeLib.getNativeLib();

				while (!t.isInterrupted())
				{
					// With recording on in half duplex, playback is skipped for the whole pass.
					if (_bIsRecordOn && !_bFullDuplex) {
		
					} else {
						// Here !_bFullDuplex implies recording is off, so a leftover record socket
						// is closed.
						if (!_bFullDuplex)
							_recordPart.recordSocketStop();
		
						if (_bIsPlaybackOn && (response == null)) {
							if (at == null) {
								minbufsize = AudioTrack.getMinBufferSize(
										SOURCE_SAMPLE_RATE,
										AudioFormat.CHANNEL_CONFIGURATION_MONO,
										AudioFormat.ENCODING_PCM_16BIT);
		
								// The track buffer is at least 8000 bytes even when the platform
								// minimum is smaller.
								at = new AudioTrack(
										AudioManager.STREAM_MUSIC,
										SOURCE_SAMPLE_RATE,
										AudioFormat.CHANNEL_CONFIGURATION_MONO,
										AudioFormat.ENCODING_PCM_16BIT,
										minbufsize > 8000 ? minbufsize : 8000,
										AudioTrack.MODE_STREAM);
		
								at.play();

								minbufsize = Math.max(minbufsize, 1024);
								// Rounds the buffer up to whole GSM frames. For example, a minimum
								// of 1024 gives (1024+159)/160 = 7 packets, so 1120 output samples
								// and 7*33 = 231 input bytes.
								int packets = (minbufsize + RecordPart.PACKET_SAMPLE_SIZE - 1) / RecordPart.PACKET_SAMPLE_SIZE;
								
								_playback_out_buf =
									AudioUtils.getMicrophoneOutputBuffer(packets * RecordPart.PACKET_SAMPLE_SIZE);

								// From here minbufsize means encoded bytes per read, no longer the
								// track size.
								minbufsize = packets * 33;
								_playback_in_buf =
										AudioUtils.getMicrophoneInputBuffer(minbufsize);

								NativeLib._gsm0610DecoderState =
									nativeLib.gsm0610_init(NativeLib._gsm0610DecoderState, NativeLib.GSM0610_PACKING_VOIP);
							}
		
							response = WebCamUtils.createSocketResponse(_strUrlPlayback, _strUsername, _strPassword, null, WebCamUtils.READ_TIMEOUT, (String) null, false);
							// A non-200 status ends the inner loop; if nothing had worked yet,
							// isPlaybackFailure stays true and the outer loop stops too.
							if (response.getStatusCode() != 200) {
								break;
							}
		
							isPlayback = response.getInputStream();
							isPlaybackFailure = false;
						}
		
						if (response != null) {
							int bytesRead = ResourceUtils.readIntoBuffer(isPlayback, _playback_in_buf, 0, minbufsize);
							// End of stream ends this pass, and the outer loop may reconnect.
							if (bytesRead < 0)
								break;
		
							// Without audio focus the bytes are still read and dropped, so the
							// stream keeps being consumed.
							if (_bAudioFocusGained) {
								int iCount = nativeLib.gsm0610_decode(NativeLib._gsm0610DecoderState, _playback_out_buf, _playback_in_buf, 0, bytesRead);
								at.write(_playback_out_buf, 0, iCount);
							}
						}
					}
		
					if (_bIsRecordOn) {
						// In half duplex the playback connection is closed before any record
						// packet is sent.
						if (!_bFullDuplex && (response != null)) {
							// kill before record
							CloseUtils.close(isPlayback);
							isPlayback = null;
							WebCamUtils.close(response);
							response = null;
						}
		
						// A failed record setup ends the pass like a playback error.
						if (!_recordPart.recordSocketPlay())
							break;
		
						if (isPlaybackFailure) {
							// recording works, so this is not a failure
							isPlaybackFailure = false;
						}
					}
				}
			} catch (Exception ex) {
				Log.e(TAG, "exception", ex);
			} finally {			
				CloseUtils.close(isPlayback);
				WebCamUtils.close(response);
				
				// The track is released on every pass, so a reconnect builds a new one and
				// reinitializes the decoder.
				if (at != null) {
					try {
						at.stop();
					} catch (Exception e) {
					}
					at.release();
					at = null;
				}
				
				try {
					// The flag is set only while the record side is torn down and is reset in
					// finally even if that teardown throws.
					WebCamUtils.setIgnoreThreadCancelled(true);
					_recordPart.recordSocketStop();	
					_recordPart.recordAudioDispose();
				}
				finally {
					WebCamUtils.setIgnoreThreadCancelled(false);
				}
			}
		} while (!isPlaybackFailure && (_bIsPlaybackOn || _bIsRecordOn) && !t.isInterrupted());

		// Failure is reported only when neither playback nor recording ever worked during the last
		// pass.
		if (isPlaybackFailure) {
			notifyPlaybackFailed();
			notifyRecordFailed();
		} else {
			notifyPlaybackStopped();
			notifyRecordStopped();
		}
	}
}
