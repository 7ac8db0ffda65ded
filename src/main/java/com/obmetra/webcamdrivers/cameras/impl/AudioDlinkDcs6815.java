/*
 * Streams two-way audio with a camera over HTTP. run() requests audio blocks on a keep-alive
 * playback connection, decodes mu-law or G.726 to 16-bit PCM and writes it to an AudioTrack. When
 * recording is on, it takes a speak token, then sends microphone PCM encoded as G.726 after a
 * copied AUDIO_RECORD_HEADER on a raw POST socket. Unless _bFullDuplex is set, opening one
 * connection closes the other. RecordPart does the talk half alone; it shares giveUpSpeakToken,
 * the header template and the static NativeLib._g726EncoderState with run().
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
import com.obmetra.webcamdrivers.DigestAuthUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;

/**
 * Runs as a thread body. It reads the inherited _bIsPlaybackOn, _bIsRecordOn, _bFullDuplex and
 * _bAudioFocusGained flags on every pass, so they can change while it streams.
 */
public class AudioDlinkDcs6815 extends AudioStub {

	final static String TAG = AudioDlinkDcs6815.class.getPackage().getName();
	String _strUrl;
	String _strUrlRecord;
	String _strUsername;
	String _strPassword;
	/**
	 * Request line and auth headers are written again before every block read, not only once per
	 * connection.
	 */
	byte[] _bytesGet;
	byte[] _bytesAuth;
	
	/**
	 * _in_buf holds the last block read; _out_buf holds decoded PCM and is sized only once the
	 * stream format is known.
	 */
	byte _in_buf[];
	short _out_buf[];

	/**
	 * Per-connection copy of AUDIO_RECORD_HEADER that holds the token, block size and running
	 * sequence number.
	 */
	byte[] _bufHeader;
	int _iSequence;
	short[] _record_in_buf;
	byte[] _record_out_buf;
	/**
	 * -1 means no speak token is held, and giveUpSpeakToken then does nothing.
	 */
	int _iToken = -1;
	/**
	 * Block size written into header bytes 8-9; microphone reads ask for twice this count.
	 */
	int _iDataBytes;

	public static int SOURCE_SAMPLE_RATE = 8000;
	/**
	 * The G.726 decoder is set up with SOURCE_SAMPLE_RATE*SOURCE_DEC_BITS, 8000*4 = 32000.
	 */
	public static int SOURCE_DEC_BITS = 4;
	
	public AudioDlinkDcs6815(String strServer, String strAudioRequest, String strUrlRecord, String strUsername, String strPassword) {
		_strUrl = strServer + strAudioRequest;
		_strUrlRecord = strUrlRecord;
		_strUsername = strUsername;
		_strPassword = strPassword;
		// Holds only the path, because the request goes over a connection already opened to the
		// server.
		_bytesGet = ("GET " + strAudioRequest + " HTTP/1.0\r\n").getBytes();
		_iDataBytes = 1000;
	}
	
	@Override
	public void run() {
		StringBuilder sb = new StringBuilder();
		Thread thread = Thread.currentThread();

	    WebCamUtils.CreateSocketResponse r = null;
		AudioRecord ar = null;
		AudioTrack at = null;
	    int iResponseCode = 1;

		while (true) {
			Socket recordSocket = null;
			OutputStream recordOs = null;
			try {
				int iPlaybackMinSize = AudioTrack.getMinBufferSize(AudioDlinkDcs6815.SOURCE_SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
				// The buffer is never smaller than 8000 bytes, even when the platform minimum is
				// lower.
				at = new AudioTrack(AudioManager.STREAM_MUSIC, AudioDlinkDcs6815.SOURCE_SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, iPlaybackMinSize>8000?iPlaybackMinSize:8000, AudioTrack.MODE_STREAM);
				at.play();
				
		    	NativeLib nativelib = NativeLib.getNativeLib();

				if (AudioUtils.hasRecordCapabilityAndPermission()) {
	    			int iMinSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
	    	    	// Example: a platform minimum of 640 gives max(2000, 640) = 2000 for input and
	    	    	// 1000 for the encoded output buffer.
	    	    	iMinSize = Math.max(_iDataBytes*2, iMinSize);
	    	    	_record_in_buf = AudioUtils.getRecordInputBuffer(iMinSize);
	    	    	_record_out_buf = AudioUtils.getRecordOutputBuffer(iMinSize/2);
	    	    	ar = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, iMinSize);
	        		ar.startRecording();
	        		// This break leaves the outer loop directly, after finally releases resources,
	        		// so the stop check below is skipped.
	        		if (ar.getState() != AudioRecord.STATE_INITIALIZED)
	        			break;
	        		// Same encoder state field that RecordPart initializes, so the last
	        		// initializer's state is the one in use.
	        		NativeLib._g726EncoderState = nativelib.g726_init(NativeLib._g726EncoderState, 2000*16, NativeLib.G726_ENCODING_LINEAR, NativeLib.G726_PACKING_RIGHT);
				}

				iResponseCode = 1;
				int iFormat = -1;		// -1 = not known yet, 0 = mu-law, 1 = G.726
				while (!thread.isInterrupted()) {
					// The listening half runs only when not talking, or on every pass in full
					// duplex.
					if (!_bIsRecordOn || _bFullDuplex) {
						// not full duplex: drop the talk connection while listening
						if (recordSocket != null && !_bFullDuplex) {
							CloseUtils.close(recordOs);
							recordOs = null;
							CloseUtils.close(recordSocket);
							recordSocket = null;
							// The token is given back only after the talk socket is closed;
							// _iToken becomes -1.
							_iToken = giveUpSpeakToken(_iToken, _strUrlRecord, _strUsername, _strPassword);
						}

						if (_bIsPlaybackOn && r == null) {
							r = WebCamUtils.createSocketResponse(_strUrl, _strUsername, _strPassword, null, WebCamUtils.READ_TIMEOUT, null, false);
							// A non-2xx status breaks the inner loop while iResponseCode is still
							// 1, so the outer check ends the thread as failed.
							if (r.getStatusCode() < 200 || r.getStatusCode() >299)
								break;
							
					    	StringBuilder sbAuth = new StringBuilder();
					    	// A digest cached from the exchange above is preferred; otherwise
					    	// Basic is used, and with neither only the Connection header is sent.
					    	String strDigest = DigestAuthUtils.getDigestCache(DigestAuthUtils.getDigestCacheKeyMethod(_strUrl, _strUsername, _strPassword, "GET"));
					    	if (strDigest != null) {
					    		sbAuth.append("Authorization: Digest ");
					    		sbAuth.append(strDigest);
					    		sbAuth.append("\r\n");
					    	} else {
						    	strDigest = WebCamUtils.getBasicAuthString(_strUsername, _strPassword);
						    	if (strDigest != null) {
						    		sbAuth.append("Authorization: Basic ");
						    		sbAuth.append(strDigest);
						    		sbAuth.append("\r\n");
						    	}
					    	}
					    	// The blank line ends the header block.
					    	sbAuth.append("Connection: Keep-Alive\r\n\r\n");
					    	_bytesAuth = sbAuth.toString().getBytes();
					    	
							r.getInputStream();
							OutputStream os = r.getOutputStream();
							os.write(_bytesGet);
							os.write(_bytesAuth);
							// Marks that a request went out, which lets the outer loop retry after
							// a later error.
							iResponseCode = 0;
						}

						if (r != null) {
							// request and read the next audio block
							InputStream is = r.getInputStream();
							OutputStream os = r.getOutputStream();
							os.write(_bytesGet);
							os.write(_bytesAuth);
							
							Ptr<Integer> pLen = ThreadLocalVariables.getPtrInteger();
							// Reads one multipart block, with its length in pLen and its part
							// headers in sb; null ends the inner loop and triggers a reconnect
							// pass.
							_in_buf = AudioUtils.getNextBoundaryBlock(is, 0, pLen, sb);
							if (_in_buf == null)
								break;

							if (_out_buf == null || iFormat == -1) {
								// The format is chosen once per connection from the part headers:
								// "x-mulaw" means mu-law, anything else is treated as G.726.
								iFormat = sb.toString().contains("x-mulaw") ? 0 : 1;
								if (iFormat != 1) {
									_out_buf = AudioUtils.getMicrophoneOutputBuffer(iPlaybackMinSize);
								} else {
									// At 4 bits per sample one input byte yields two samples, so
									// the G.726 buffer is twice the mu-law size.
									_out_buf = AudioUtils.getMicrophoneOutputBuffer(iPlaybackMinSize*2);
									NativeLib._g726DecoderState = nativelib.g726_init(NativeLib._g726DecoderState, AudioDlinkDcs6815.SOURCE_SAMPLE_RATE*AudioDlinkDcs6815.SOURCE_DEC_BITS, NativeLib.G726_ENCODING_LINEAR, NativeLib.G726_PACKING_RIGHT);
								}
							}

							if (_bIsPlaybackOn) {
								if (iFormat != 1) {
									// Without audio focus the block is still read and dropped, so
									// the stream keeps pace with the camera.
									if (_bAudioFocusGained) {		// mu-law
										// Mu-law gives one sample per byte, so pLen samples are
										// written.
										nativelib.g711_ulaw2linearBlock(_in_buf, 0, pLen.get(), _out_buf);
										at.write(_out_buf, 0, pLen.get());
									}
								} else
									if (_bAudioFocusGained)  {		// G.726
										int iBytesDecoded = nativelib.g726_decode(NativeLib._g726DecoderState, _out_buf, _in_buf, 0, pLen.get());
										at.write(_out_buf, 0, iBytesDecoded);
									}
							}
						}
					}

					// Skips the talk half when not talking or when no recorder could be made.
					if (!_bIsRecordOn || ar == null)
						continue;

					// not full duplex: drop the listening connection while talking
					if (r != null && !_bFullDuplex) {
						// Nulling r makes the listening half reconnect once talking stops.
						WebCamUtils.close(r);
						r = null;
					}

					if (recordSocket == null) {
			    		String strUrl = WebCamUtils.replaceUrlPath(_strUrlRecord, "/vb.htm?getspeaktoken");
			    		String str = WebCamUtils.loadWebCamTextManual(strUrl, _strUsername, _strPassword, 15000);
			    		// The token is the text between "getspeaktoken=" and the newline; a
			    		// missing or non-numeric value gives -1.
			    		_iToken = StringUtils.toint(StringUtils.getValueBetween(str, "getspeaktoken=", "\n"), -1);
			    		String strDigest = DigestAuthUtils.getDigestCache(DigestAuthUtils.getDigestCacheKeyMethod(strUrl, _strUsername, _strPassword, "GET"));
						if (strDigest != null) {
				    		// The digest from the token GET is stored as a POST response, so the
				    		// POST below can take Digest auth from the cache.
				    		String strAuth = "WWW-Authenticate: Digest " + strDigest + "\r\n\r\n";
							DigestAuthUtils.storeDigestCacheForResponse(_strUrlRecord, _strUsername, _strPassword, "POST", strAuth);
						}
			    		_bufHeader = new byte[AUDIO_RECORD_HEADER.length];		// copy, the token goes into bytes 0-3
						System.arraycopy(AUDIO_RECORD_HEADER, 0, _bufHeader, 0, AUDIO_RECORD_HEADER.length);
						// Example: 1000 is written as bytes 0xE8, 0x03 at offsets 8 and 9.
						ByteUtils.writeIntTo2BytesLittleEndian(_iDataBytes, _bufHeader, 8);
						// With no token, bytes 0-3 keep the template values.
						if (_iToken >= 0)
							ByteUtils.writeIntTo4BytesLittleEndian(_iToken, _bufHeader, 0);

						URL urlObj = new URL(_strUrlRecord);
			    		boolean isHttps = urlObj.getProtocol().startsWith("https");
			    		String host = urlObj.getHost();
			    		int port = urlObj.getPort();
			    		if (port < 0) {
				    		// getPort returns -1.. default to 80 or 443
				    		port = isHttps ? 443 : 80; 
			    		}
			    		String strUrlRecordPath = urlObj.getPath();
			    		// The POST is written by hand on a raw socket with Content-Length: 0, and
			    		// the audio blocks then follow on the same stream with no further HTTP
			    		// framing.
			    		recordSocket = WebCamUtils.createSocketAndConnect(host, port, isHttps, WebCamUtils.CONN_TIMEOUT, 15000);
			    		recordOs = recordSocket.getOutputStream();
						StringBuilder sbPost = new StringBuilder();
						sbPost.append("POST " + strUrlRecordPath + " HTTP/1.1\r\n");
						sbPost.append("User-Agent: InetURL/1.0\r\n");
						// The port is always written into Host, even when it was defaulted.
						sbPost.append("Host: " + host + ":" + port + "\r\n");
						sbPost.append("Content-Length: 0\r\n");
						sbPost.append("Connection: Keep-Alive\r\n");
						sbPost.append("Cache-Control: no-cache\r\n");
				    	strDigest = DigestAuthUtils.getDigestCache(DigestAuthUtils.getDigestCacheKeyMethod(_strUrlRecord, _strUsername, _strPassword, "POST"));
				    	if (strDigest != null) {
				    		sbPost.append("Authorization: Digest ");
				    		sbPost.append(strDigest);
				    		sbPost.append("\r\n");
				    	} else {
					    	strDigest = WebCamUtils.getBasicAuthString(_strUsername, _strPassword);
					    	if (strDigest != null) {
					    		sbPost.append("Authorization: Basic ");
					    		sbPost.append(strDigest);
					    		sbPost.append("\r\n");
					    	}
				    	}
						sbPost.append("\r\n");
						recordOs.write(sbPost.toString().getBytes());
						iResponseCode = 0;
					}

					// With no socket, this pass does nothing more and the loop tries again.
					if (recordSocket == null)
						continue;

			    	int iDataBytes = _iDataBytes*2;
			    	// Only a full block is sent; a short read ends the inner loop.
			    	if (audioRecordReadShort(ar, this, _record_in_buf, iDataBytes) != iDataBytes)
			    		break;
					try {
						int iCnt = nativelib.g726_encode(NativeLib._g726EncoderState, _record_out_buf, _record_in_buf, 0, _iDataBytes*2);
						// Pre-increment numbers the first block 1; _iSequence is never reset, so
						// numbering continues across reconnections.
						ByteUtils.writeIntTo4BytesLittleEndian(++_iSequence, _bufHeader, 20);
						recordOs.write(_bufHeader);
						recordOs.write(_record_out_buf, 0, iCnt);
					} catch (Exception e) {
						// An encode or write failure only notifies, and the loop keeps running on
						// the same socket.
						notifyRecordFailed();
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "exception", e);
			} finally {
				// Every pass ends by closing both connections, releasing both audio devices and
				// giving back any token.
				WebCamUtils.close(r);
				if (at != null) {
					try {	at.stop();	} catch (Exception e) {} finally {	at.release();	}
					at = null;
				}
				if (ar != null) {
					try {	ar.stop();	} catch (Exception e) {} finally {	ar.release();	}
					ar = null;
				}
				CloseUtils.close(recordOs);
				CloseUtils.close(recordSocket);
				_iToken = giveUpSpeakToken(_iToken, _strUrlRecord, _strUsername, _strPassword);
			}

			// The outer loop stops when no request was sent this pass, when playback and recording
			// are both off, or when the thread is interrupted.
			if (iResponseCode != 0 || !_bIsPlaybackOn && !_bIsRecordOn || thread.isInterrupted())
				break;
			// r was already closed in finally; clearing it makes the next pass reopen the playback
			// connection.
			r = null;
		}

		// iResponseCode tells whether the last pass ended before any request was sent.
		if (iResponseCode != 0) {
			notifyPlaybackFailed();
			notifyRecordFailed();
		} else {
			notifyPlaybackStopped();
			notifyRecordStopped();
		}
	}

	/**
	 * Gives a talk token back to the camera and returns -1, the "no token" value; a token below 0
	 * is returned as it is. Cancellation is ignored only for this request and is always restored,
	 * even if the request throws.
	 */
	static int giveUpSpeakToken(int iToken, String strUrlRecord, String strUsername, String strPassword) {
		if (iToken < 0)
			return iToken;
		try {
			WebCamUtils.setIgnoreThreadCancelled(true);
			String strUrl = WebCamUtils.replaceUrlPath(strUrlRecord, "/vb.htm?giveupspeaktoken=" + iToken);
			WebCamUtils.loadWebCamTextManual(strUrl, strUsername, strPassword, 15000);
			return -1;
		} finally {
			WebCamUtils.setIgnoreThreadCancelled(false);
		}
	}
	
	/**
	 * Sends the talk audio on its own. Each recordSocketPlay call sends one block and opens the
	 * token, socket and recorder first if needed. recordSocketStop closes the socket and gives the
	 * token back, and recordAudioDispose releases the recorder.
	 */
	public static class RecordPart implements RecordOnlyDelegate {
		NativeLib _recordNativeLib;
		int _iDataBytes;
		int _iToken;
	    byte[] _record_out_buf;
	    short[] _record_in_buf;
	    int _iSequence;
		Socket _recordSocket = null;
		OutputStream _recordOutputStream = null;
	    String _strUrlRecord;
	    String _strUsername;
	    String _strPassword;
	    byte[] _bufHeader;
	    AudioStub _parent;
	    AudioRecord _record = null;
	    /**
	     * Starts with no token and a block size of 1000.
	     */
	    public RecordPart(String strUrlRecord, String strUsername, String strPassword, AudioStub parent) {
			_strUrlRecord = strUrlRecord;
			_strUsername = strUsername;
			_strPassword = strPassword;
			_iToken = -1;
			_parent = parent;
			_iDataBytes = 1000;
		}
	    /**
	     * Takes effect for the header and buffers only when the next socket is opened.
	     */
	    void setDataBytes(int iDataBytes) {
	    	_iDataBytes = iDataBytes;
	    }
		@Override
		public boolean recordSocketPlay() throws Exception {
			
			if (_recordNativeLib == null)
				_recordNativeLib = NativeLib.getNativeLib();
			
	    	if (_recordSocket == null) {
	    		// before initiating audio, we must send "getspeaktoken" on this url, and this method is expected to return us
	    		// a number we can pass later in the same URL with additional param to "giveupspeaktoken".
	    		{
		    		String strUrl = WebCamUtils.replaceUrlPath(_strUrlRecord, "/vb.htm?getspeaktoken");
		    		String str = WebCamUtils.loadWebCamTextManual(strUrl, _strUsername, _strPassword, 15000);
		    		String whatwewant = StringUtils.getValueBetween(str, "getspeaktoken=", "\n");
		    		_iToken = StringUtils.toint(whatwewant , -1);
		    		// reuse the digest of the token request for the POST
		    		String strDigest = DigestAuthUtils.getDigestCache(DigestAuthUtils.getDigestCacheKeyMethod(strUrl, _strUsername, _strPassword, "GET"));
					if (strDigest != null) {
			    		String strAuth = "WWW-Authenticate: Digest " + strDigest + "\r\n\r\n";
						DigestAuthUtils.storeDigestCacheForResponse(_strUrlRecord, _strUsername, _strPassword, "POST", strAuth);
					}
	    		}
	    		_bufHeader = new byte[AUDIO_RECORD_HEADER.length];		// dup cuz must write token to bytes 0-3
				System.arraycopy(AUDIO_RECORD_HEADER, 0, _bufHeader, 0, AUDIO_RECORD_HEADER.length);
				ByteUtils.writeIntTo2BytesLittleEndian(_iDataBytes, _bufHeader, 8);
				
				if (_iToken >= 0)
					ByteUtils.writeIntTo4BytesLittleEndian(_iToken, _bufHeader, 0);
				
	    		// The recorder outlives recordSocketStop, so reconnects reuse it and only the
	    		// socket and header are rebuilt.
	    		if (_record == null) {
	    			int iMinSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
	    	    	iMinSize = Math.max(_iDataBytes*2, iMinSize);
	    	    	_record_in_buf = AudioUtils.getRecordInputBuffer(iMinSize);
	    	    	_record_out_buf = AudioUtils.getRecordOutputBuffer(iMinSize/2);
	    	    	_record = new AudioRecord (MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, iMinSize);
	        		if (_record.getState() != AudioRecord.STATE_INITIALIZED) {
	        			_record.release();
	        			_record = null;
	        			// On failure the token just taken is given back before returning false.
	        			_iToken = giveUpSpeakToken(_iToken, _strUrlRecord, _strUsername, _strPassword);
	        			return false;
	        		}
	        		_record.startRecording();
	        		// Writes the same static encoder state that run() uses.
	        		NativeLib._g726EncoderState = _recordNativeLib.g726_init(NativeLib._g726EncoderState, 2000*16, NativeLib.G726_ENCODING_LINEAR, NativeLib.G726_PACKING_RIGHT);
	    		}
				URL urlObj = new URL(_strUrlRecord);
	    		boolean isHttps = urlObj.getProtocol().startsWith("https");
	    		String host = urlObj.getHost();
	    		int port = urlObj.getPort();
	    		if (port < 0) {
		    		// getPort returns -1.. default to 80 or 443
		    		port = isHttps ? 443 : 80; 
	    		}
	    		String strUrlRecordPath = urlObj.getPath();
	    		_recordSocket = WebCamUtils.createSocketAndConnect(host, port, isHttps, WebCamUtils.CONN_TIMEOUT, 15000);
	    		_recordOutputStream = _recordSocket.getOutputStream();
				StringBuilder sb = new StringBuilder();
				sb.append("POST " + strUrlRecordPath + " HTTP/1.1\r\n");
				sb.append("User-Agent: InetURL/1.0\r\n");
				sb.append("Host: " + host + ":" + port + "\r\n");
				sb.append("Content-Length: 0\r\n");
				sb.append("Connection: Keep-Alive\r\n");
				sb.append("Cache-Control: no-cache\r\n");
		    	String strDigest = DigestAuthUtils.getDigestCache(DigestAuthUtils.getDigestCacheKeyMethod(_strUrlRecord, _strUsername, _strPassword, "POST"));
		    	if (strDigest != null) {
		    		sb.append("Authorization: Digest ");
		    		sb.append(strDigest);
		    		sb.append("\r\n");
		    	} else {
			    	strDigest = WebCamUtils.getBasicAuthString(_strUsername, _strPassword);
			    	if (strDigest != null) {
			    		sb.append("Authorization: Basic ");
			    		sb.append(strDigest);
			    		sb.append("\r\n");
			    	}
		    	}
				sb.append("\r\n");
				_recordOutputStream.write(sb.toString().getBytes());
	    	}

	    	int iDataBytes = _iDataBytes*2;
	    	// A short read returns false with the socket still open; recordSocketStop closes it.
	    	if (audioRecordReadShort(_record, _parent, _record_in_buf, iDataBytes) != iDataBytes)
	    		return false;
			int iCnt = _recordNativeLib.g726_encode(NativeLib._g726EncoderState, _record_out_buf, _record_in_buf, 0, _iDataBytes*2);
			// Numbering continues across reconnects, because _iSequence is never reset.
			ByteUtils.writeIntTo4BytesLittleEndian(++_iSequence, _bufHeader, 20);
			_recordOutputStream.write(_bufHeader);
			_recordOutputStream.write(_record_out_buf, 0, iCnt);
			return true;
		}

		@Override
		public void recordSocketStop() {
			// Acts only while something is open, so repeated calls give the token back at most
			// once.
			if (_recordOutputStream != null || _recordSocket != null) {
				CloseUtils.close(_recordOutputStream);
				_recordOutputStream = null;
				CloseUtils.close(_recordSocket);
				_recordSocket = null;
				_iToken = giveUpSpeakToken(_iToken, _strUrlRecord, _strUsername, _strPassword);
			}
		}
		
		@Override
		public void recordAudioInitialize(AudioStub audioStub) {
		}

		@Override
		public void recordAudioDispose() {
			if (_record != null) {
				try {	_record.stop();	_record.release();	} catch (Exception e) {}
				_record = null;
			}
		}
	}

	
	// header sent ahead of each encoded audio block: bytes 0-3 take the speak token,
	// bytes 8-9 the block size and bytes 20-23 the sequence number.
	static final byte[] AUDIO_RECORD_HEADER =  new byte[] {(byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x00,
		(byte) 0x02,  (byte) 0x01,  (byte) 0x40, (byte) 0x1f,
		(byte) 0xe8,  (byte) 0x03,  (byte) 0x10, (byte) 0x00,
		(byte) 0x00,  (byte) 0x00,  (byte) 0x00, (byte) 0x00,
		(byte) 0x00,  (byte) 0x00,  (byte) 0x00, (byte) 0x00,
		(byte) 0x01,  (byte) 0x00,  (byte) 0x00, (byte) 0x00,
		(byte) 0x00,  (byte) 0x00,  (byte) 0x00, (byte) 0x00};
	
}
