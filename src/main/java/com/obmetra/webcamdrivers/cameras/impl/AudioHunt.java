/*
 * Streams two-way audio between the device and a network camera on one worker thread. run() first
 * learns the camera's codec from GetMultimedia.cgi, or falls back to the default. It then loops.
 * While playback is on, it reads framed packets from the GetStream.cgi stream through getPacket,
 * decodes G.711 μ-law or G.726, and writes PCM to an AudioTrack. While recording is on, it encodes
 * microphone PCM to μ-law and sends it to Chatting.cgi over a raw socket in 1280-byte chunks. The
 * on/off and duplex flags inherited from AudioStub are re-read on every pass, and in half duplex
 * the two connections are never open together.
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
import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadLocalVariables;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;

public class AudioHunt extends AudioStub
{
	public static final int MIME_TYPE_UNKNOWN = 0;
	public static final int MIME_TYPE_G711_ULAW = 2;
	public static final int MIME_TYPE_G726_24K = 7;
	public static final int MIME_TYPE_G726_32K = 8;

	static final String TAG = AudioHunt.class.getPackage().getName();

	/**
	 * The start header is written once, right after the record socket's HTTP request; the audio
	 * header comes before every 1280-byte μ-law chunk.
	 */
	final static byte[] RECORD_START_HEADER = { 0x33, 0x32, 0x39, 0x37, 0x14, 0x0b, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x06, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x02, 0x41, 0x00 };
	final static byte[] RECORD_AUDIO_HEADER = { 0x33, 0x32, 0x39, 0x37, 0x14, 0x05, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x0a, 0x00, 0x00, 0x00, 0x00, 0x02, 0x00 };

	/**
	 * Stays set across reconnects, so the codec lookup runs only while it is still unknown.
	 */
	int mimeType = MIME_TYPE_UNKNOWN;
	/**
	 * Only read when mimeType is still unknown, so setDefaultMimeType has an effect only if it is
	 * called before that lookup.
	 */
	int _mimeTypeDefault = MIME_TYPE_G711_ULAW;

	String _strUrlRoot;
	String _strUrlPlayback;
	String _strUrlRecord;
	String _strUsername;
	String _strPassword;
	byte[] _playback_in_buf;
	short _playback_out_buf[];
	short[] _record_in_buf;
	byte[] _record_out_buf;

	public AudioHunt(String strUrlRoot, String strUsername, String strPassword)
	{
		_strUrlRoot = strUrlRoot;
		_strUrlPlayback = _strUrlRoot + "/GetStream.cgi?Audio=0";
		_strUrlRecord = _strUrlRoot + "/Chatting.cgi?Chatting=1";

		_strUsername = strUsername;
		_strPassword = strPassword;
	}

	public void setDefaultMimeType(int value)
	{
		_mimeTypeDefault = value;
	}

	/**
	 * Reads one framed packet: a 20-byte header, then a payload whose length comes from the
	 * header. Returns the payload length, -1 for a short or unrecognised header, -9 if the payload
	 * would not fit in audiobuf, and -10 if the stream ends inside the payload. For example, a
	 * field value of 2560 at offset 12 gives 2560 >> 1 = 1280 payload bytes. packetType, if given,
	 * receives header byte 5, and is left untouched when the header check fails.
	 */
	int getPacket(InputStream is, byte[] audiobuf, Ptr<Integer> packetType) throws IOException
	{
		byte[] header = ResourceUtils.getReadBuf();
		int nread = ResourceUtils.readIntoBuffer(is, header, 0, 20);
		if (nread < 20)
			return -1;

		if (header[0] != 0x33 || header[1] != 0x32)
			return -1;

		if (packetType != null)
			packetType.set((int) header[5]);

		// payload length is kept in bits 1..24 of the little endian int at offset 12
		int remaining = (ByteUtils.convert4BytesLittleEndianToInt(header, 12) >> 1) & 0xffffff;
		// On -9 the payload is left unread, so the stream is no longer positioned at a header.
		if (remaining > audiobuf.length)
			return -9;

		nread = ResourceUtils.readIntoBuffer(is, audiobuf, 0, remaining);
		if (nread < remaining)
			return -10;

		return remaining;
	}

	/**
	 * Any break from the inner loop leads to the finally block, which frees the AudioTrack, the
	 * AudioRecord and both connections. The outer loop then reconnects only if a connection had
	 * worked, some direction is still on, and the thread is not interrupted. On exit it reports
	 * either failure or a normal stop for both directions.
	 */
	@Override
	public void run()
	{
		boolean bFailed = true;
		InputStream stmIn = null;
		AudioRecord recorder = null;
		AudioTrack audioTrack = null;
		Thread myThread = Thread.currentThread();
		while (true)
		{
			Socket socket = null;
			OutputStream stmOut = null;
			WebCamUtils.CreateSocketResponse sockResp = null;
			try
			{
				NativeLib nativeLib = NativeLib.getNativeLib();

				if (mimeType == MIME_TYPE_UNKNOWN)
				{
					String strMultimedia = null;
					mimeType = _mimeTypeDefault;

					int loadAttempts = 1;
					for (int i = 0; i < loadAttempts; i++)
					{
						strMultimedia = WebCamUtils.loadWebCamTextManual(_strUrlRoot + "/GetMultimedia.cgi", _strUsername, _strPassword, 15000);
						if (strMultimedia != null)
						{
							// Audio_Type=8
							int start = StringUtils.indexOf(strMultimedia, "Audio_Type=", 0, true);
							// indexOf with true is used as the position just after the key, so
							// "Audio_Type=8<" yields the substring "8".
							if (start > 0)
							{
								int end = strMultimedia.indexOf("<", start);
								String strMimeType = strMultimedia.substring(start, end);
								// A value that does not parse gives MIME_TYPE_UNKNOWN, and the
								// thread then ends as failed.
								mimeType = StringUtils.toint(strMimeType, MIME_TYPE_UNKNOWN);
								break;
							}
						}
					}
				}

				if (mimeType == MIME_TYPE_UNKNOWN)
					break;

				Ptr<Integer> packetType = ThreadLocalVariables.getPtrInteger();
				int recordBufferSize = 0;
				// μ-law bytes gathered for the next 1280-byte chunk, kept at _record_out_buf[1280..2560)
				int recordPending = 0;
				while (true)
				{
					if (myThread.isInterrupted())
						break;

					// in half duplex mode recording takes over and playback is skipped
					if (!_bIsRecordOn || _bFullDuplex)
					{
						// In half duplex the record socket is closed before playback is reopened.
						if (socket != null && !_bFullDuplex)
						{
							CloseUtils.close(stmOut);
							stmOut = null;
							CloseUtils.close(socket);
							socket = null;
						}

						if (_bIsPlaybackOn && sockResp == null)
						{
							if (audioTrack == null)
							{
								// Each branch sizes buffers for its codec. μ-law is one byte per
								// sample, so input and output sizes match. G.726 packs 3 bits per
								// sample at 24 kbit/s and 4 bits at 32 kbit/s, so its input buffer
								// is a third or a half of the output size. The track's own buffer
								// is never below 8000.
								switch (mimeType)
								{
									case MIME_TYPE_G711_ULAW:
									{
										int minPlaybackBufferSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
										audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, minPlaybackBufferSize > 8000 ? minPlaybackBufferSize : 8000,
												AudioTrack.MODE_STREAM);
										audioTrack.play();
										int playbackBufferSize = Math.max(minPlaybackBufferSize, 2048);

										_playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(playbackBufferSize);
										_playback_in_buf = AudioUtils.getMicrophoneInputBuffer(playbackBufferSize);
										break;
									}
									case MIME_TYPE_G726_24K:
									{
										int minPlaybackBufferSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
										audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, minPlaybackBufferSize > 8000 ? minPlaybackBufferSize : 8000,
												AudioTrack.MODE_STREAM);
										audioTrack.play();
										// Rounds up to a multiple of 8 samples, which fill exactly
										// 3 bytes at 3 bits each. For example, a minimum of 1500
										// gives 1504, which is then raised to 2048, with a
										// 682-element input buffer.
										int playbackBufferSize = 8 * ((minPlaybackBufferSize + 7) / 8);
										playbackBufferSize = Math.max(playbackBufferSize, 2048);

										_playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(playbackBufferSize);
										_playback_in_buf = AudioUtils.getMicrophoneInputBuffer(playbackBufferSize / 3);

										int bitrate = 24000;
										NativeLib._g726DecoderState = nativeLib.g726_init(NativeLib._g726DecoderState, bitrate, NativeLib.G726_ENCODING_LINEAR, NativeLib.G726_PACKING_RIGHT);
										break;
									}
									case MIME_TYPE_G726_32K:
									{
										int minPlaybackBufferSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
										audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, minPlaybackBufferSize > 8000 ? minPlaybackBufferSize : 8000,
												AudioTrack.MODE_STREAM);
										audioTrack.play();
										// Rounds up to an even count, since two 4-bit samples
										// share one byte.
										int playbackBufferSize = 2 * ((minPlaybackBufferSize + 1) / 2);
										playbackBufferSize = Math.max(playbackBufferSize, 2048);

										_playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(playbackBufferSize);
										_playback_in_buf = AudioUtils.getMicrophoneInputBuffer(playbackBufferSize / 2);

										int bitrate = 32000;
										NativeLib._g726DecoderState = nativeLib.g726_init(NativeLib._g726DecoderState, bitrate, NativeLib.G726_ENCODING_LINEAR, NativeLib.G726_PACKING_RIGHT);

										break;
									}
									default:
										break;
								}

								// unsupported mime type
								if (audioTrack == null)
									break;
							}
							// The first packet after connecting is only a check and is not played.
							// Fewer than 21 payload bytes ends the pass before bFailed is cleared.
							sockResp = WebCamUtils.createSocketResponse(_strUrlPlayback, _strUsername, _strPassword, null, WebCamUtils.READ_TIMEOUT, (String) null, false);
							stmIn = sockResp.getInputStream();
							int nrawBytes = getPacket(stmIn, _playback_in_buf, null);
							if (nrawBytes < 21)
								break;

							bFailed = false;
						}

						if (sockResp != null)
						{
							// Up to two packets are read to find one of type 5. Other packet types
							// are skipped, and two non-audio packets in a row end the connection.
							final int MAX_ATTEMPTS_TO_SYNC = 2;
							Ptr<Integer> refPacketType = new Ptr<Integer>();
							int nrawBytes = -1;
							for (int i = 0; i < MAX_ATTEMPTS_TO_SYNC; i++)
							{
								nrawBytes = getPacket(stmIn, _playback_in_buf, refPacketType);
								if (nrawBytes < 0 || refPacketType.get() == 5)
									break;
								nrawBytes = -1;
							}
							if (nrawBytes < 0)
								break;

							// only audio packets are played
							if (refPacketType.get() != 5)
								break;

							switch (mimeType)
							{
								case MIME_TYPE_G711_ULAW:
									// Without audio focus the packet is still read and then
									// dropped, so the stream keeps being drained.
									if (_bAudioFocusGained)
									{
										nativeLib.g711_ulaw2linearBlock(_playback_in_buf, 0, nrawBytes, _playback_out_buf);
										audioTrack.write(_playback_out_buf, 0, nrawBytes);
									}
									break;

								case MIME_TYPE_G726_24K:
								{
									if (_bAudioFocusGained)
									{
										int nshorts = nativeLib.g726_decode(NativeLib._g726DecoderState, _playback_out_buf, _playback_in_buf, 0, nrawBytes);
										audioTrack.write(_playback_out_buf, 0, nshorts);
									}
									break;
								}
								case MIME_TYPE_G726_32K:
								{
									if (_bAudioFocusGained)
									{
										int nshorts = nativeLib.g726_decode(NativeLib._g726DecoderState, _playback_out_buf, _playback_in_buf, 0, nrawBytes);
										audioTrack.write(_playback_out_buf, 0, nshorts);
									}
									break;
								}
								default:
									break;
							}
						}
					}

					if (_bIsRecordOn)
					{
						// In half duplex the playback stream is closed before the record socket is
						// opened.
						if (!_bFullDuplex && sockResp != null)
						{
							CloseUtils.close(stmIn);
							stmIn = null;
							WebCamUtils.close(sockResp);
							sockResp = null;
						}

						if (socket == null)
						{
							if (recorder == null)
							{
								// 1600 / 5 * 4 is 1280 in integer arithmetic, so the size is 1280
								// unless the platform minimum is larger.
								recordBufferSize = Math.max(1280, 1600 / 5 * 4);
								recordBufferSize = Math.max(recordBufferSize, AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT));

								_record_in_buf = AudioUtils.getRecordInputBuffer(recordBufferSize);
								// Four times the input size, so the staging area at offsets
								// 1280..2560 fits.
								_record_out_buf = AudioUtils.getRecordOutputBuffer(recordBufferSize * 4);

								recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, recordBufferSize);
								recorder.startRecording();

								// If the recorder did not initialise, the pass ends with bFailed
								// unchanged.
								if (recorder.getState() != AudioRecord.STATE_INITIALIZED)
									break;
							}

							// The record channel is a hand-built HTTP GET on a raw socket, so the
							// μ-law stream can be written to the same connection after the
							// request. The port defaults to 443 for https and to 80 otherwise.
							URL url = new URL(_strUrlRecord);
							boolean bIsHttps = false;
							String strProtocol = url.getProtocol();

							if (strProtocol.startsWith("https"))
								bIsHttps = true;
							String strHost = url.getHost();
							int port = url.getPort();
							if (port < 0)
								port = bIsHttps ? 443 : 80;
							String strQuery = url.getQuery() == null ? "" : "?" + url.getQuery();
							String strGetPath = url.getPath() + strQuery;

							socket = WebCamUtils.createSocketAndConnect(strHost, port, bIsHttps, WebCamUtils.CONN_TIMEOUT, 15000);

							final InputStream localStmIn = socket.getInputStream();
							stmOut = socket.getOutputStream();
							StringBuilder sb = new StringBuilder();
							sb.append("GET " + strGetPath + " HTTP/1.1\r\n");

							String strBasicAuth = WebCamUtils.getBasicAuthString(_strUsername, _strPassword);
							if (strBasicAuth != null)
								sb.append("Authorization: Basic " + strBasicAuth + "\r\n");

							sb.append("\r\n");
							stmOut.write(sb.toString().getBytes());
							// skip the http response
							localStmIn.read(ResourceUtils.getReadBuf());

							// recordPending restarts at zero, so a new connection never begins
							// with a partial chunk left from the previous one.
							stmOut.write(RECORD_START_HEADER);
							recordPending = 0;
							bFailed = false;
						}

						// Asks for at most 1280 - recordPending samples, so recordPending never
						// exceeds 1280. For example, reads of 800 and then 480 samples fill the
						// chunk; the second read triggers a send and resets the count.
						int nbytes = AudioStub.audioRecordReadShort(recorder, this, _record_in_buf, 1280 - recordPending);
						if (nbytes > 0)
						{
							nativeLib.g711_linear2ulawBlock(_record_in_buf, 0, nbytes, _record_out_buf);
							// Each μ-law block is encoded at the front of _record_out_buf and then
							// appended to the staging area, because the next encode overwrites the
							// front.
							System.arraycopy(_record_out_buf, 0, _record_out_buf, 1280 + recordPending, nbytes);
							recordPending += nbytes;
							if (recordPending >= 1280)
							{
								stmOut.write(RECORD_AUDIO_HEADER);
								stmOut.write(_record_out_buf, 1280, 1280);
								recordPending = 0;
							}
						}
					}
				}
			}
			catch (Exception ex)
			{
				Log.e(TAG, "exception", ex);
			}
			finally
			{
				// Both devices are released on every pass and created again after reconnecting.
				// Failures of stop() are ignored so that release() still runs.
				CloseUtils.close(stmIn);
				WebCamUtils.close(sockResp);
				if (audioTrack != null)
				{
					try
					{
						audioTrack.stop();
					}
					catch (Exception ex)
					{
					}
					audioTrack.release();
					audioTrack = null;
				}

				if (recorder != null)
				{
					try
					{
						recorder.stop();
					}
					catch (Exception ex)
					{
					}
					recorder.release();
				}
				recorder = null;
				CloseUtils.close(stmOut);
				CloseUtils.close(socket);
			}

			// reconnect only after a working connection dropped
			if (bFailed || (!_bIsPlaybackOn && !_bIsRecordOn) || myThread.isInterrupted())
				break;
			// stmIn is declared outside the outer loop, so it is cleared here to keep the next
			// pass from reusing a stream already passed to close.
			stmIn = null;
		}
		// bFailed becomes false once any connection works and is never set back, so a session that
		// later drops still ends with the stopped notifications.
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
}
