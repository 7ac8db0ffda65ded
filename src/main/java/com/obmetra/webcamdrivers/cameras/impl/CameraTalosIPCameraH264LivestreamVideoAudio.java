/*
 * Streams video and audio from a camera over one raw HTTP socket and turns the interleaved packets
 * into bitmaps and playback audio. getBitmap resolves the redirected root once and opens the
 * stream on the first foreground call. It then reads packets: video chunks are assembled by
 * timestamp into frames for decodeVideoFrame, and audio payloads are batched into blocks for the
 * AudioPushBlocks player. The open socket and any partial frame stay in fields between foreground
 * calls, while background calls, failures and lostFocus close them. createAudio depends on
 * getBitmap having already seen an audio packet.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.ByteBufferUtils;
import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;

public class CameraTalosIPCameraH264LivestreamVideoAudio extends
		CameraTalosIPCameraH264 {

	/**
	 * Passed to the parent provider as this model's capability value.
	 */
	static final int CAPABILITIES = 53535;

	/**
	 * The %1$d follows a literal 1, so camera index 2 yields
	 * /livestream/12?action=play&media=video_audio.
	 */
	static final String URL_PATH_VIDEO = "/livestream/1%1$d?action=play&media=video_audio";

	/**
	 * Capacity of the buffer that reassembles one video frame, 153600 bytes.
	 */
	static final int VIDEO_SIZE = 640 * 480 / 2;
	/**
	 * Audio block size: buffered audio goes to playback once it passes 682 bytes (two thirds of
	 * this), and AudioPushBlocks is created with this size.
	 */
	static final int AUDIO_SIZE = 1024;

	/**
	 * Stream state kept between foreground calls, so a connection and a partly assembled frame
	 * carry over from one getBitmap to the next; it is reset only when a new socket is opened.
	 */
	Socket _s = null;

	ByteBuffer _bufAudio;
	/**
	 * Counts the bytes of the current frame held in the video buffer; _iLastTimestamp is the RTP
	 * timestamp those bytes share.
	 */
	int _bufVideoOffset;
	int _iLastTimestamp;
	int _bufAudioOffset;
	/**
	 * Set from the first audio packet's type and read by createAudio, which returns null while
	 * this is unset.
	 */
	AudioPushBlocks.ENCODING _audioEncoding;
	boolean _bSkipPFramesIfAudioOn;

	public static class CameraProvider extends CameraTalosIPCameraH264.CameraProvider {
		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel, CAPABILITIES);
		}
	};

	public CameraTalosIPCameraH264LivestreamVideoAudio(
			CameraProviderInterface cameraProvider, String strUrlRoot,
			String strUsername, String strPassword) {
		super(cameraProvider, strUrlRoot, strUsername, strPassword);

		getScaleState().setInitialScaleDown(1, 1);
	}

	@Override
	public Bitmap getBitmap(int width, int height, boolean bForeground) {
		// The redirect target is resolved once and cached; while it stays null, every call retries
		// and returns null.
		if (_strRealUrlRoot == null) {
			_strRealUrlRoot = RedirectUtils
					.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
			if (_strRealUrlRoot != null) {
				_strRealUrlRoot = WebCamUtils.replaceDefaultPort(
						_strRealUrlRoot, -1);
			}
		}
		if (_strRealUrlRoot == null) {
			return null;
		}
		// Background requests close any open stream and go through the parent's frame method
		// instead.
		if (!bForeground) {
			lostFocus();

			Bitmap ret = super.getBitmap(width, height, bForeground);
			return ret;
		}
		Bitmap ret = null;
		try {
			// A new connection resets all per-stream state, so bytes from an earlier stream are
			// never mixed into the new one.
			if (_s == null) {
				if (_bufAudio == null) {
					_bufAudio = ByteBufferUtils
							.allocateDirectWithArrayAccessIfPossible(AUDIO_SIZE);
				}
				if (!isCodecInited()) {
					setCodec(0, 0);
				}
				_bufVideoOffset = 0;
				_iLastTimestamp = 0;
				_bufAudioOffset = 0;
				_audioEncoding = null;
				_bSkipPFramesIfAudioOn = (!isOptionSet(PerCameraBitOptions.PREFER_QUALITY_OVER_SPEED));
				String strUrlRoot = _strRealUrlRoot;

				int index = StringUtils.toint(m_strCamInstance, 2);
				String strPath = String.format(URL_PATH_VIDEO, index);
				String strAuthorization = getUsername() + " " + getPassword();
				InputStream in;
				_s = WebCamUtils.createSocketAndConnect(_strRealUrlRoot, -1,
						WebCamUtils.CONN_TIMEOUT,
						15000);
				in = _s.getInputStream();
				OutputStream out = _s.getOutputStream();
				// The request is written by hand over the raw socket; the lines after the blank
				// line carry the sequence number and the interleaved TCP transport.
				out.write((
						"GET "
								+ strUrlRoot
								+ strPath
						                        + " HTTP/1.1\r\n"
						                        + "User-Agent: HiIpcam/V100R003 VodClient/1.0.0\r\n"
						                        + "Connection: Keep-Alive\r\n"
						                        + "Cache-Control: no-cache\r\n"
						                        + "Authorization: "
						                        + strAuthorization
						                        + "\r\n"
						                    + "Content-Length: 57\r\n\r\n" 

						                        + "Cseq: 1\r\n"
						                        + "Transport: RTP/AVP/TCP;unicast;interleaved=0-1\r\n"
						                        ).getBytes());

				// A non-200 status or a missing header block closes the socket and returns null;
				// on success, if no codec is set yet, the codec is H265 when the headers mention
				// it and the default otherwise.
				int code=WebCamUtils.readStatusCode(in, null);
				if (code==200) {
					if (WebCamUtils.readResponseHeaders(in) != null) {
						String strResponseHeaders=WebCamUtils.readResponseHeaders(in);
						if (strResponseHeaders != null) {
							if (!isCodecInited()) {
								if (StringUtils.contains(strResponseHeaders, "H265")) {
									setCodec(4, 0);
								} else {
									setCodec(0, 0);
								}
							}
						} else {
							disconnect();
							return null;
						}
					} else {
						disconnect();
						return null;
					}
				} else {
					disconnect();
					return null;
				}
			}
			if (_s != null) {
				InputStream in = _s.getInputStream();

				int iVideoSize = VIDEO_SIZE;
				ByteBuffer bufVideo = getVideoByteBuffer(iVideoSize);
				byte bufVideoAr[] = bufVideo.array();
				byte buf[] = ResourceUtils.getReadBuf();
				byte bufAudioAr[] = _bufAudio.array();

				boolean bGotFrame = false;
				int tries = 0;
				// Reads at most 1000 packets per call. Each packet has an 8-byte framing header
				// whose first two bytes must be 0x24 and 0x00 and whose bytes 4 to 7 hold the
				// big-endian length, followed by a 12-byte RTP header.
				while (tries++ < 1000) {
					if (Thread.currentThread().isInterrupted()) {
						break;
					}
					int got = ResourceUtils.readIntoBuffer(in, buf, 0, 8);
					if (got < 8 || buf[0] != (byte) 0x24 || buf[1] != 0x00) {
						break;
					}
					int dataLeft = ByteUtils.convert4BytesBigEndianToInt(buf, 4);
					if (dataLeft < 12) {
						break;
					}
					// The length includes the 12-byte RTP header, so a value of 512 leaves 500
					// payload bytes; lengths under 12 end the loop.
					dataLeft -= 12;
					ResourceUtils.readIntoBuffer(in, buf, 0, 12);
					// Clearing the top bit removes the marker flag and leaves the payload type;
					// the timestamp is bytes 4 to 7.
					byte payloadType = (byte) (buf[1] & (~0x80));
					int timestamp = ByteUtils.convert4BytesBigEndianToInt(buf,
							4);

					// Chunks of one video frame share a timestamp, so the first video packet with
					// a new timestamp means the previous frame is complete; that frame is decoded
					// before the new chunk is written at offset 0.
					if (_bufVideoOffset > 0
							&& (payloadType == (byte) 96 || payloadType == (byte) 49)) {
						if (_iLastTimestamp != timestamp) {
							// With this option set and the microphone on, frames whose byte 4 is
							// 0x61 or 0x02 are dropped; tries is reset so a run of dropped frames
							// does not use up the 1000-packet limit.
							if (_bSkipPFramesIfAudioOn
									&& ((bufVideoAr[4]) == (byte) 0x61 || (bufVideoAr[4]) == (byte) 0x02)
									&& isMicrophoneOn()) {
								// skipped frames don't count as tries
								bGotFrame = false;
								tries = 0;
							} else {
								ret = decodeVideoFrame(bufVideo, 0,
										_bufVideoOffset, width, height);
								bGotFrame = ret != null;
							}
							_bufVideoOffset = 0;
						}
					}

					if (payloadType == (byte) 97 || payloadType == (byte) 8) {
						if (_audioEncoding == null) {
							if (payloadType == (byte) 97) {
								_audioEncoding = AudioPushBlocks.ENCODING.G726_16K_LEFT;
							} else if (payloadType == (byte) 8) {
								_audioEncoding = AudioPushBlocks.ENCODING.G711a;
							}
						}

						// Audio payloads start with 4 extra bytes, which are skipped and
						// subtracted from the remaining length.
						int avail = 4;
						int skipped = ResourceUtils.skipBytes(in, avail);
						dataLeft -= skipped;
						if (skipped < avail) {
							break;
						}
						if (dataLeft < 0
								|| dataLeft > bufAudioAr.length - _bufAudioOffset) {
							break;
						}
						int read = ResourceUtils.readIntoBuffer(in, bufAudioAr,
								_bufAudioOffset, dataLeft);
						if (read < dataLeft) {
							break;
						}
						_bufAudioOffset += read;
						// For example, after three 240-byte payloads the offset is 720, which is
						// above 682, so all 720 bytes go to playback and the buffer restarts at 0;
						// _audio is checked again under _audioLock before the block is handed
						// over.
						if (_bufAudioOffset > AUDIO_SIZE * 2 / 3) {
							if (_audio != null) {
								synchronized (_audioLock) {
									if (_audio != null) {
										((AudioPushBlocks) _audio).addPlaybackBlock(bufAudioAr, 0,
												_bufAudioOffset);
									}
								}
							}
							_bufAudioOffset = 0;
						}
					} else if (payloadType == (byte) 96
							|| payloadType == (byte) 49) {

						// A chunk that would overflow the 153600-byte frame buffer ends the loop
						// without decoding.
						if (dataLeft > bufVideoAr.length - _bufVideoOffset) {
							break;
						}
						int read = ResourceUtils
								.readIntoBuffer(in, bufVideoAr, _bufVideoOffset,
										dataLeft);
						if (read < dataLeft) {
							return null;
						}
						_bufVideoOffset += read;
						_iLastTimestamp = timestamp;
					} else {
						// Other payload types are skipped by their length so the stream stays
						// aligned on the next packet header.
						ResourceUtils.skipBytes(in, dataLeft);
					}
					if (bGotFrame) {
						break;
					}
				}
			}
		} catch (OutOfMemoryError e) {
			LastBitmapCache.clearCache();
			System.gc();
			Log.e(TAG, "OutOfMemoryError", e);
		} catch (Exception e) {
			Log.d(TAG, "failed to get frame", e);
		} finally {
			// The socket stays open only after a foreground call that produced a frame, so the
			// next foreground call keeps reading the same stream.
			if (ret == null || !bForeground) {
				disconnect();
			}
		}
		return ret;
	}

	/**
	 * Closes the stream; the next foreground getBitmap reconnects and resets the stream state.
	 */
	void disconnect() {
		CloseUtils.close(_s);
		_s = null;
	}

	@Override
	public void lostFocus() {
		disconnect();
	}

	@Override
	public AudioStub createAudio() {
		AudioPushBlocks ret = null;

		if (_audioEncoding != null) {
			ret = new AudioPushBlocks(_audioEncoding, AUDIO_SIZE);
			ret.setRecordOnlyDelegate(new RecordPart(_strRealUrlRoot,
					getUsername(), getPassword(), ret));
		}
		return ret;
	}

	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		return true;
	};

}
