/*
 * Plays a camera's audio by reading an MxPEG multipart stream over HTTP, taking the A-law bytes
 * that follow the last 0xFF 0xED marker in each block, converting them to 16-bit PCM and writing
 * them to an AudioTrack at 8000 Hz. Recording takes microphone PCM, converts it to A-law in
 * recordSocketPlay and writes it to a separate socket opened with a POST header. run drives both
 * directions; without full duplex, recording closes the stream response and playback closes the
 * record socket, so only one direction is active at a time. Each outer pass opens its resources
 * and its finally block releases them. Passes repeat while setup has succeeded at least once, a
 * direction is on and the thread is not interrupted, unless a block lacks the audio marker.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.audio.NativeLib;
import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.MjpegUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;

/**
 * <pre>
 * Playback: the audio is taken from the MxPEG stream.
 * 
 * Record:
 * 1. Open socket
 * 2. Send POST /control/ddspeaker HTTP/1.0\r\n with basic authorization as needed
 * 3. Send raw 8ksps 8bit A-law stream
 * </pre>
 */
public class AudioMobotix extends AudioStub implements AudioStub.RecordOnlyDelegate {
	static final String TAG = AudioMobotix.class.getPackage().getName();

	/**
	 * The two stream paths differ only in iframerefresh, 0 or 1; the second is used when video
	 * retrieval is on.
	 */
	final static String URL_PATH_AUDIO = "/control/faststream.jpg?stream=MxPEG&fps=1.00&needlength&iframerefresh=0";
	final static String URL_PATH_AUDIO_WITH_VIDEO = "/control/faststream.jpg?stream=MxPEG&fps=1.00&needlength&iframerefresh=1";
  
	/**
	 * Number of samples read from the microphone per recordSocketPlay call, and the lower bound of
	 * the record buffer size.
	 */
	final static int RECORD_BYTE_SIZE = 1430;
	// largest chunk of audio decoded and written at once
	final static int AUDIO_SIZE = 8000;

	/**
	 * Fetched on the first recordSocketPlay call, separately from the playback library obtained in
	 * run.
	 */
	NativeLib _recordNativeLib;
	int _recMinSize;
	short[] _playback_out_buf;
	byte[] _record_out_buf;
	short[] _record_in_buf;
	/**
	 * Set together with _recordOutputStream while a record connection is open; recordSocketStop
	 * closes and clears both.
	 */
	Socket _recordSocket = null;
	OutputStream _recordOutputStream = null;
	AudioRecord _record = null;
	
	String _strUrlRoot;
	String _strUsername;
	String _strPassword;
	
	boolean _bRetrieveVideo;
	/**
	 * Set by run only while null, so a frame stays until getLastVideoFrame takes it.
	 */
	Bitmap _lastBitmap;
	
	
	public AudioMobotix(String strUrlRoot, String strUsername, String strPassword) {
		_strUrlRoot = strUrlRoot;
		_strUsername = strUsername;
		_strPassword = strPassword;		
	}
	public void setRetrieveVideo(boolean bRetrieveVideo) {
		_bRetrieveVideo = bRetrieveVideo;
	}
	/**
	 * Returns each decoded frame at most once: the field is cleared, so later calls return null
	 * until run decodes another.
	 */
	public Bitmap getLastVideoFrame() {
		Bitmap ret = _lastBitmap;
		if (ret != null)
			_lastBitmap = null;
		return ret;
	}

	@Override
	public void run() {
		
		recordAudioInitialize(this);
		
		final Thread thread = Thread.currentThread();
		// Turns false once the playback stream or a record chunk succeeds and is never reset, so
		// it picks failed or stopped notifications and allows reconnecting.
		boolean bFailed = true;
		AudioTrack playback = null;
		byte[] endMarkerBytes = null;
		
		do {
			boolean bNoAudioMarker = false;
			Exception ex;
			NativeLib nativeLib;
			ByteArrayOutputStream bs;
			WebCamUtils.CreateSocketResponse response = null;
			try {
				nativeLib = NativeLib.getNativeLib();
				
				// passes in a row without audio played or recorded
				int nAttempts = 0;
				// The counter is reset whenever a block's audio is played or a record chunk is
				// sent, so ten passes in a row without either end this loop.
				for (;;) {
					if (nAttempts++ >= 10)
						break;
					
					if (!_bIsPlaybackOn && !_bIsRecordOn)
						break;

					if (thread.isInterrupted())
						break;
					
					byte[] buf = null;
					// In half duplex the record socket is closed first, so the camera is not
					// receiving speaker audio while its stream is read.
					if (!_bIsRecordOn || _bFullDuplex) {
						if (!_bFullDuplex) {
							recordSocketStop();
						}
						// The stream is opened once and reused until closed; a status other than
						// 200 ends the pass.
						if (_bIsPlaybackOn && response == null) {
							String strPath = _bRetrieveVideo ? URL_PATH_AUDIO_WITH_VIDEO : URL_PATH_AUDIO;
							String strUrl = _strUrlRoot + strPath;					
							response = WebCamUtils.createSocketResponse(strUrl, _strUsername, _strPassword, null, 15000, null, true);				 
							int nStatusCode = response.getStatusCode();
							if (nStatusCode != 200)
								break;
							endMarkerBytes = CameraUtils.getEndMarkerFromHeaders(response.getResponseHeadersMap(), CameraInterface.END_MARKER);
							// The track buffer is at least 8000 bytes even when the platform
							// minimum is smaller; the same size sets _playback_out_buf.
							int nMinSize8k = Math.max(AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT), 8000);
							// A half-duplex record turn closes the response, so the stream and its
							// track can be recreated within one pass.
							if (playback != null) {
								playback.stop();
								playback.release();
							}
							playback = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, nMinSize8k, AudioTrack.MODE_STREAM);
							playback.play();
							_playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(nMinSize8k);
							bFailed = false;
						}

						if (response != null) {
							InputStream is = response.getInputStream();
							// Reads the next multipart block, capped at 2048 * 1024 = 2097152
							// bytes; null at end of stream ends the pass.
							bs = MjpegUtils.getNextBoundaryBlock(is,
									endMarkerBytes, 2048 * 1024, null);
							if (bs == null)
								break;
							buf = bs.toByteArray();
							if(_bRetrieveVideo && _lastBitmap == null && buf[26] == 0x4d && buf[27] == 0x31) {
								_lastBitmap = WebCamUtils.decodeBitmapFromBuf(buf, 1);
							}
							// a block ending with the JPEG end marker carries no audio
							if (buf[buf.length - 2] == (byte)0xff && buf[buf.length - 1] == (byte)0xd9)
								continue;
						}
					}
					
					if (buf != null) {
						// the audio follows the last 0xFF 0xED marker
						int nFoundIndex = -1;
						// Scanning starts at length - 2 so buf[i + 1] stays in range; a 100-byte
						// block starts at index 98.
						for(int i=buf.length - 2; i >= 0; i--) {
							if(buf[i] == (byte)0xff && buf[i + 1]==(byte)0xed) {
								nFoundIndex = i;
								break;
							}
						}
						// A block without the marker ends this loop, and bNoAudioMarker then stops
						// reconnection.
						if (nFoundIndex < 0) {
							bNoAudioMarker = true;
							break;
						}
						
						// Audio starts 16 bytes after the marker, with one A-law byte per sample;
						// a marker at index 40 in a 1000-byte block gives bytes 56 to 999, 944
						// samples written in one chunk.
						for (int i = nFoundIndex + 16; i < buf.length; ) {
							if (!_bIsPlaybackOn || thread.isInterrupted())
								break;

							int nRem = buf.length - i;
							int nBufSize = nRem > AUDIO_SIZE ? AUDIO_SIZE : nRem;

							// Without audio focus the bytes are still stepped over, so the stream
							// keeps moving while nothing is heard.
							if (_bAudioFocusGained) {
								nativeLib.g711_alaw2linearBlock(buf, i, nBufSize, _playback_out_buf);
								playback.write(_playback_out_buf, 0, nBufSize);
							}
							
							i += nBufSize;
						}
						nAttempts = 0;
					}
					
					if (!_bIsRecordOn)
						continue;
					// Half duplex closes the stream before sending, so the next playback turn
					// reopens it.
					if (!_bFullDuplex && response != null) {
						WebCamUtils.close(response);
						response = null;
					}
					// False means the AudioRecord could not be initialized, which ends the pass.
					if (recordSocketPlay()) {
						bFailed = false;
						nAttempts = 0;
					}
					else
						break;
				}
			} catch (Exception e) {
				ex = e;
				Log.e(TAG, "exception", ex);
			} finally {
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
				
				try {
					// Ignoring thread cancellation lets the record socket and recorder close even
					// when the thread was interrupted; the inner finally turns it off again.
					WebCamUtils.setIgnoreThreadCancelled(true);
					recordSocketStop();
					recordAudioDispose();
				}
				finally {
					WebCamUtils.setIgnoreThreadCancelled(false);
				}
			}
			
			// A missing marker stops reconnection even after playback has worked.
			if (bNoAudioMarker)
				break;
		} while (!bFailed && (_bIsPlaybackOn || _bIsRecordOn) && !thread.isInterrupted());

		if (bFailed) {
			notifyPlaybackFailed();
			notifyRecordFailed();
		}
		else {
			notifyPlaybackStopped();
			notifyRecordStopped();
		}
	}
	
	
	@Override
	public boolean recordSocketPlay() throws Exception {
		// The first call per connection sets up the recorder (kept across connections until
		// recordAudioDispose) and the socket, then every call sends one chunk; false is returned
		// only when the recorder fails to initialize.
		if(_recordNativeLib == null) {
			_recordNativeLib = NativeLib.getNativeLib();
		}		
		if(_recordSocket == null) {
			if (_record == null) {					
				// The larger of 1430 and the platform minimum record buffer size in bytes.
				_recMinSize = Math.max(RECORD_BYTE_SIZE, AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT));
				_record_in_buf = AudioUtils.getRecordInputBuffer(_recMinSize);
				_record_out_buf = AudioUtils.getRecordOutputBuffer(_recMinSize);
				_record = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, _recMinSize);
				if(_record.getState() != AudioRecord.STATE_INITIALIZED) {
					//failed to initialize
					_record.release();
					_record = null;
					return false;
				}
				_record.startRecording();
			}
		
			URL url = new URL(_strUrlRoot);
			// A URL without a port uses 443 for https and 80 otherwise.
			boolean bSecure = url.getProtocol().startsWith("https");
			String strHost = url.getHost();
			int nPort = url.getPort();
			if(nPort < 0) {
				nPort = bSecure ? 443 : 80;
			}
			String strQuery = url.getQuery();
			if(strQuery != null) {
				strQuery = "?" + strQuery;
			} else
				strQuery = "";
			
			String strPath = url.getPath();
			_recordSocket = WebCamUtils.createSocketAndConnect(strHost, nPort, bSecure, WebCamUtils.CONN_TIMEOUT, 15000);
			InputStream is = _recordSocket.getInputStream();
			_recordOutputStream = _recordSocket.getOutputStream();
			
			StringBuilder buf = new StringBuilder();
			// The path is fixed whatever the URL's path; after this header the body is raw A-law
			// with no length.
			buf.append("POST /control/ddspeaker HTTP/1.0\r\n");
			String strBasicAuth = WebCamUtils.getBasicAuthString(_strUsername, _strPassword);
			// The Authorization header is sent only when getBasicAuthString returns non-null.
			if(strBasicAuth != null) {
				buf.append("Authorization: Basic ").append(strBasicAuth).append("\r\n");
			}
			buf.append("Accept: multipart/x-mixed-replace,*/*\r\n");
			buf.append("User-Agent: MxPEG-ActiveX\r\n");
			buf.append("Host: " + strHost + ":" + nPort + "\r\n");
			buf.append("\r\n");
			
			_recordOutputStream.write(buf.toString().getBytes());
		}
		
		// Up to 1430 samples per call, about 179 ms at 8000 per second; A-law uses one byte per
		// sample, so nReadSize also counts output bytes.
		int nReadSize = AudioStub.audioRecordReadShort(_record, this, _record_in_buf, RECORD_BYTE_SIZE);
		if(nReadSize > 0) {
			_recordNativeLib.g711_linear2alawBlock(_record_in_buf, 0, nReadSize, _record_out_buf);
			_recordOutputStream.write(_record_out_buf, 0, nReadSize);
		}

		
		return true;
	}
	@Override
	public void recordSocketStop() {
		// Does nothing when no connection is open, so run can call it on every half-duplex
		// playback turn.
		if(_recordOutputStream != null || _recordSocket != null) {
			CloseUtils.close(_recordOutputStream);
			_recordOutputStream = null;
			CloseUtils.close(_recordSocket);
			_recordSocket = null;
		}		
	}
	@Override
	public void recordAudioInitialize(AudioStub audioStub) {
	}
	@Override
	public void recordAudioDispose() {
		// Errors while stopping are ignored; the field is cleared so the next recordSocketPlay
		// creates a fresh recorder.
		if (_record != null) {
			try {
				_record.stop();
				_record.release();
			} catch (Exception e) {
				//
			}
			_record = null;
		}
	}
}
