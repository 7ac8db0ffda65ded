/*
 * Runs a two-way audio session with a network camera on one thread, using the playback, record,
 * full-duplex and audio-focus flags inherited from AudioStub. Each pass of the outer loop sets up
 * an AudioTrack with a G.726 decoder. When recording is allowed, it also sets up an AudioRecord, a
 * G.726 encoder and a prebuilt HTTP POST header. The inner loop then pulls boundary blocks from
 * the playback URL into the speaker and posts encoded microphone blocks to the record URL, and
 * outside full duplex it switches the camera's audio input on and off with start and stop
 * commands. The finally block releases the audio devices, and the run ends by reporting either
 * failure or a normal stop.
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
import com.obmetra.common.Ptr;
import com.obmetra.common.ThreadLocalVariables;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;

public class AudioPanasonicWvBlSeries extends AudioStub {
	/**
	 * Log tag is the package name, used by every log call in this class.
	 */
	static final String TAG = AudioPanasonicWvBlSeries.class.getPackage().getName();

	// URL for reading bytes from the microphone
	String _strUrlPlayback;
	// URL for streaming audio TO the camera
	String _strUrlRecord;
	String _strUsername;
	String _strPassword;
	int _iRecordBytes;// desired number of audio bytes to read during each
					// iteration of streaming audio from soundplayer
	int _iSkipBytes;
	/**
	 * Source audio data sample rate
	 */
	public static int SOURCE_SAMPLE_RATE = 8000;
	/**
	 * Source audio data decoded bits
	 */
	public static int SOURCE_DEC_BITS = 4;
	/**
	 * Buffer used when reading samples from the AudioRecord
	 */
	short[] _record_in_buf;
	/**
	 * Buffer used when writing samples/packets to the connection.
	 */
	byte[] _record_out_buf;
	/**
	 * Byte buffer used when reading samples from the connection
	 */
	byte[] _playback_in_buf;
	/**
	 * Short buffer used when writing samples to the AudioTrack
	 */
	short[] _playback_out_buf;

	/**
	 * Stores connection settings only; nothing is opened until run(). The record size defaults to
	 * 640 bytes per send.
	 */
	public AudioPanasonicWvBlSeries(final String urlPlayback,
			final String urlRecord, final String username,
			final String password, final int skipBytes) {
		this._strUrlPlayback = urlPlayback;
		this._strUrlRecord = urlRecord;
		this._strUsername = username;
		this._strPassword = password;
		this._iSkipBytes = skipBytes;
		this._iRecordBytes = 640;
	}

	/**
	 * Buffers and the POST header take this value only when an outer-loop pass starts, while the
	 * sample count at the record step rereads it on every send.
	 */
	void setRecordBytes(final int recordBytes) {
		this._iRecordBytes = recordBytes;// allows adjusting this number dynamically
	}

	/**
	 * The do-while repeats the whole setup only after some connection has succeeded and cleared
	 * bError, while playback or record is still on and the thread is not interrupted.
	 */
	@Override
	public void run() {
		WebCamUtils.CreateSocketResponse loadPlaybackResponse = null;
		AudioTrack oAt = null;
		Ptr<Integer> dataSize = null;
		InputStream loadStreamIn = null;
		AudioRecord oAr = null;
		Socket socket = null;
		OutputStream outputStream = null;
		final Thread thread = Thread.currentThread();
		// stays set until a connection to the camera succeeds
		boolean bError = true;
		int minSize = 0;
		String basicAuth = null;
		int packetsRead = 0;
		boolean recordSecure = false;
		boolean isSoundTransmitStarted = false;
		String recordHost = null;
		int recordPort = 0;
		String recordHeader = null;

		do {
			try {
				// ---start--- playback (stream audio bytes from jpeg loader
				// and send to phone speaker)
				minSize = AudioTrack.getMinBufferSize(SOURCE_SAMPLE_RATE,
						AudioFormat.CHANNEL_CONFIGURATION_MONO,
						AudioFormat.ENCODING_PCM_16BIT);

				// The track buffer is at least 8000 bytes, which at 8000 Hz mono 16-bit PCM holds
				// half a second of audio.
				oAt = new AudioTrack(AudioManager.STREAM_MUSIC,
						SOURCE_SAMPLE_RATE,
						AudioFormat.CHANNEL_CONFIGURATION_MONO,
						AudioFormat.ENCODING_PCM_16BIT,
						minSize > 8000 ? minSize : 8000,
						AudioTrack.MODE_STREAM);
				oAt.play();

				_playback_out_buf = AudioUtils
						.getMicrophoneOutputBuffer((Math.max(minSize,
								1024) * 2));
				final NativeLib nativeLib = NativeLib.getNativeLib();
				// Decoder bit rate is 8000 × 4 = 32000 bits per second, the same 32000 given to
				// the encoder and named by the g.726-32k content type of the POST.
				NativeLib._g726DecoderState = nativeLib.g726_init(
						NativeLib._g726DecoderState, SOURCE_SAMPLE_RATE *  SOURCE_DEC_BITS,  NativeLib.G726_ENCODING_LINEAR, NativeLib.G726_PACKING_LEFT);
				// ---end--- playback

				// ---start--- record (read mic samples and send to camera
				// speaker)
				if (AudioUtils.hasRecordCapabilityAndPermission()) {
					final int recordMinSize = AudioRecord.getMinBufferSize(
							8000,
							android.media.AudioFormat.CHANNEL_CONFIGURATION_MONO,
							android.media.AudioFormat.ENCODING_PCM_16BIT);
					// minSize is reused for recording and now holds the larger of the recorder
					// minimum and twice _iRecordBytes; with the default 640 and a smaller recorder
					// minimum this is 1280, giving a 640-byte output buffer and a 2560-byte
					// AudioRecord buffer.
					minSize = Math.max(
							recordMinSize,
							(_iRecordBytes * 2));

					// 2 bytes per sample
					_record_in_buf = AudioUtils
							.getRecordInputBuffer(minSize);
					_record_out_buf = AudioUtils
							.getRecordOutputBuffer((minSize / 2));
					oAr = new AudioRecord(
							MediaRecorder.AudioSource.MIC,
							8000,
							android.media.AudioFormat.CHANNEL_CONFIGURATION_MONO,
							android.media.AudioFormat.ENCODING_PCM_16BIT,
							minSize * 2);

					oAr.startRecording();
					// A recorder that failed to initialize leaves the outer loop, not just the
					// inner one, and the finally block still releases the track.
					if (oAr.getState() != AudioRecord.STATE_INITIALIZED) {
						break;// stop the audio thread
					}

					NativeLib._g726EncoderState = nativeLib.g726_init(
							NativeLib._g726EncoderState,
							32000, NativeLib.G726_ENCODING_LINEAR, NativeLib.G726_PACKING_LEFT);

					final URL urlIn = new URL(_strUrlRecord);
					recordSecure = urlIn.getProtocol().startsWith("https");
					recordHost = urlIn.getHost();
					// URL.getPort returns -1 when the URL names no port, hence the scheme default.
					recordPort = urlIn.getPort();
					if (recordPort < 0) {
						recordPort = recordSecure ? 443 : 80;
					}
					String wp = urlIn.getPath();
					if (wp.length() == 0) {
						wp = "/";
					}
					// The path is written straight into the request line, where a space would
					// split it.
					wp = wp.replaceAll(" ", "+");
					final String query = urlIn.getQuery();
					if (query != null && query.length() > 0) {
						wp += "?" + query;
					}

					final StringBuilder builder = new StringBuilder();
					builder.append("POST " + wp + " HTTP/1.1\r\n");
					builder.append("Content-Type: audio/g.726-32k\r\n");
					builder.append("User-Agent: Streaming-Sdk\r\n");
					builder.append("Host: " + recordHost + ":" + recordPort
							+ "\r\n");
					// Content-Length counts one leading zero byte plus _iRecordBytes of encoded
					// audio, the body written to each record socket below.
					builder.append("Content-Length: " + (_iRecordBytes + 1)
							+ "\r\n");
					builder.append("Cache-Control: no-cache\r\n");
					basicAuth = WebCamUtils.getBasicAuthString(_strUsername,
							_strPassword);
					if (basicAuth != null) {
						builder.append("Authorization: Basic "
								+ basicAuth + "\r\n");
					}
					builder.append("\r\n");
					// Built once per outer pass and resent on every new record socket.
					recordHeader = builder.toString();
				}
				// ---end--- record

				dataSize = ThreadLocalVariables.getPtrInteger();

				// Each inner pass handles at most one playback block and one record send; any
				// break ends the outer pass and runs the cleanup in finally.
				while (true) {
					if (thread.isInterrupted()) {
						break;
					}

					if (_bIsPlaybackOn || _bFullDuplex) {
						// Playback resumed in half duplex after a record phase, so the camera is
						// first told to stop receiving audio.
						if (isSoundTransmitStarted && !_bFullDuplex) {
							isSoundTransmitStarted = false;
							String relUrl = null;
							relUrl = WebCamUtils
									.replaceUrlPath(
											_strUrlRecord,
											"/cgi-bin/audio?connect=stop&protocol=http&mode=out&UID=3834&Language=0");
							String url = relUrl;
							WebCamUtils.loadWebCamTextManual(url, _strUsername, _strPassword,
									15000);
						}

						// read from playback stream and send bytes to audiotrack
						if (_bIsPlaybackOn && loadPlaybackResponse == null) {
							loadPlaybackResponse = WebCamUtils
									.createSocketResponse(
											_strUrlPlayback,
											_strUsername,
											_strPassword,
											null,
											WebCamUtils.READ_TIMEOUT, (String) null,
											false);
							final int statusCode = loadPlaybackResponse.getStatusCode();
							// A non-2xx status from the playback URL ends the pass; if nothing has
							// connected yet, bError stays set and the run reports failure.
							if (statusCode < 200 || statusCode > 299) {
								break;
							}
							bError = false;// assume we got connected
						}

						if (loadPlaybackResponse != null) {
							loadStreamIn = loadPlaybackResponse
									.getInputStream();
							loadPlaybackResponse.getOutputStream();

							// dataSize receives the byte count of the block just read; zero or
							// less ends the pass.
							_playback_in_buf = AudioUtils
									.getNextBoundaryBlock(loadStreamIn,
											_iSkipBytes, dataSize, null);
							packetsRead = dataSize.get().intValue();
							if (packetsRead <= 0) {
								break;
							}

							// Decoded samples reach the track only when playback is on, audio
							// focus is held, and either recording is off or full duplex is set.
							if (_bIsPlaybackOn
									&& (!_bIsRecordOn || _bFullDuplex)) {
								if (_playback_out_buf == null) {
									_playback_out_buf = AudioUtils
											.getMicrophoneOutputBuffer((packetsRead * 2));
								}

								if (_bIsPlaybackOn && _bAudioFocusGained) {
									// The decoder's result is used as the number of 16-bit samples
									// written to the track.
									packetsRead = nativeLib.g726_decode(
											NativeLib._g726DecoderState, _playback_out_buf,
											_playback_in_buf, 0, packetsRead);
									oAt.write(_playback_out_buf, 0, packetsRead);
								}
							}
						}
					}

					// process record stream
					if (_bIsRecordOn && oAr != null) {
						// Outside full duplex the playback connection is dropped before sending,
						// so only one direction is active at a time.
						if (loadPlaybackResponse != null && !_bFullDuplex) {
							WebCamUtils.close(loadPlaybackResponse);
							loadPlaybackResponse = null;
						}

						// The start command is sent once per record phase; a reply without "200
						// OK" ends the pass.
						if (!isSoundTransmitStarted) {
							isSoundTransmitStarted = true;
							String relUrl = null;
							relUrl = WebCamUtils
									.replaceUrlPath(
											_strUrlRecord,
											"/cgi-bin/audio?connect=start&protocol=http&mode=out&UID=3834&Language=0");
							String url = relUrl;
							String res = WebCamUtils.loadWebCamTextManual(url, _strUsername, _strPassword,
									15000);
							if (res == null || !res.contains("200 OK")) {
								break;
							}
						}

						try {
							// A fresh socket is opened for every block: header, then body, then
							// the response headers are read and the socket closed.
							socket = WebCamUtils.createSocketAndConnect(recordHost,
									recordPort, recordSecure,
									WebCamUtils.CONN_TIMEOUT, 15000);
							outputStream = socket.getOutputStream();

							outputStream.write(recordHeader.getBytes());
							bError = false;
							// Two samples per record byte: the default 640 reads 1280 samples,
							// which at 4 bits each encode to 640 bytes, the payload size the
							// Content-Length expects after the zero byte.
							final int recordShorts = (_iRecordBytes * 2);
							packetsRead = AudioStub.audioRecordReadShort(oAr, this, _record_in_buf,
									recordShorts);
							if (packetsRead == recordShorts) {
								// network send using G.726 encoding
								packetsRead = nativeLib.g726_encode(
										NativeLib._g726EncoderState, _record_out_buf,
										_record_in_buf, 0, packetsRead);
								// A single zero byte precedes the payload, matching the +1 in
								// Content-Length.
								outputStream.write((byte) 0);
								outputStream.write(_record_out_buf, 0, packetsRead);
							} else {
								// A short read closes the socket and nulls it, so the finally
								// block skips reading a response.
								Log.e(TAG, "no audiorecord samples!");
								CloseUtils.close(socket);
								socket = null;
							}
						} finally {
							if (socket != null) {
								try {
									WebCamUtils.readResponseHeaders(socket
											.getInputStream());
								} finally {
									CloseUtils.close(socket);
								}
							}
							socket = null;
						}
					}
				}
			} catch (final Exception e) {
				// Any exception ends this pass; the do-while condition then decides whether to set
				// everything up again.
				Log.e(TAG, "exception", e);
			} finally {
				WebCamUtils.close(loadPlaybackResponse);
				loadPlaybackResponse = null;
				if (oAt != null) {
					try {
						// stop() can throw on a track that is not playing; ignoring it lets
						// release() still run.
						oAt.stop();
					} catch (final Exception ignore) {
					}
					oAt.release();
					oAt = null;
				}
				if (oAr != null) {
					try {
						oAr.stop();
					} catch (final Exception eignore) {
					}
					oAr.release();
					oAr = null;
				}
				// If a record phase was active, the camera gets the stop command with the
				// thread-cancelled check turned off, restored in the inner finally even if the
				// request throws.
				if (isSoundTransmitStarted) {
					isSoundTransmitStarted = false;
					try {
						WebCamUtils.setIgnoreThreadCancelled(true);
						String relUrl = null;
						relUrl = WebCamUtils
								.replaceUrlPath(
										_strUrlRecord,
										"/cgi-bin/audio?connect=stop&protocol=http&mode=out&UID=3834&Language=0");
						String url = relUrl;
						WebCamUtils.loadWebCamTextManual(url, _strUsername, _strPassword,
								15000);
					} finally {
						WebCamUtils.setIgnoreThreadCancelled(false);
					}
				}
			}
		} while (!bError && (_bIsPlaybackOn || _bIsRecordOn) && !thread.isInterrupted());

		// bError is still set only if no playback connection and no record header write ever
		// succeeded, so the failure callbacks fire; otherwise both directions report a normal
		// stop.
		if (bError) {
			notifyPlaybackFailed();
			notifyRecordFailed();
		} else {
			notifyPlaybackStopped();
			notifyRecordStopped();
		}
	}

}
