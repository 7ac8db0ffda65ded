/*
 * Streams camera audio into an AudioTrack and, when recording is on, sends microphone audio back
 * to the camera over HTTP. run() opens the playback URL, parses length-prefixed packets, learns
 * the format from the first packet and then picks a record delegate: the nested RecordPart for
 * format 16, the AudioDlinkDcs6815 one for format 1. Each pass of the read loop either plays one
 * packet or asks the delegate to send one, and in half-duplex the two connections are never open
 * together. The outer loop reconnects after an error only if something worked before, and the
 * final notify calls report failed or stopped for both directions.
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
import com.obmetra.webcamdrivers.DigestAuthUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;

public class AudioDlinkAcasSeries extends AudioStub {
	static final String TAG = AudioDlinkAcasSeries.class.getPackage().getName();
	
	/**
	 * Rate of the AudioTrack; 16 kHz PCM streams are reduced to it before writing.
	 */
	public static int SOURCE_SAMPLE_RATE = 8000;
	public static int SOURCE_DEC_BITS = 16;
	
	String _strUrlPlayback;
	String _strUrlRecord;
	String _strUrlRecordAlternate;
	String _strUsername;
	String _strPassword;
	
	short[] _playback_out_buf;
	byte[] _playback_in_buf;

	int _iSampleRate;
	/**
	 * -1 until the first packet header is parsed, then 0 for format 16 (written as PCM) or 1 for
	 * format 1 (decoded with g711_ulaw2linearBlock); while -1 the playback stream is opened even
	 * if playback is off, so the format can be learned.
	 */
	int _bG711u = -1;
	
	/**
	 * Created lazily from the first packet's format, then released and cleared at the end of
	 * run().
	 */
	RecordOnlyDelegate _recordPart;
	
	
	public AudioDlinkAcasSeries(
			String strUrlPlayback, 
			String strUrlRecord, 
			String strUrlRecordAlternate, 
			String strUsername, String strPassword) {
		_strUrlPlayback = strUrlPlayback;
		_strUrlRecord = strUrlRecord;
		_strUrlRecordAlternate = strUrlRecordAlternate;
		_strUsername = strUsername;
		_strPassword = strPassword;
	}

	
	@Override
	public void run() {
		// Only a delegate already set when run() starts is initialized here; one created later
		// from the stream header skips this call.
		if (_recordPart != null)
			_recordPart.recordAudioInitialize(this);
		
		final Thread thisThread = Thread.currentThread();
		// Cleared once the playback connection opens or one record packet is sent, and never set
		// again, so later errors lead to a reconnect instead of a failure report.
		boolean bPlaybackFailed = true;
		
		InputStream inputStream = null;
		AudioTrack audioTrack = null;
		
		do {
			WebCamUtils.CreateSocketResponse response = null;
			try {
				int minAudioPlackbackBufferSize = AudioTrack.getMinBufferSize(SOURCE_SAMPLE_RATE, 
						AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
	
				// At least 8000 bytes and at least the platform minimum.
				int bufferSizeInBytes = 8000;
				if (bufferSizeInBytes < minAudioPlackbackBufferSize) 
					bufferSizeInBytes = minAudioPlackbackBufferSize;
				audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 
						SOURCE_SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO, 
						AudioFormat.ENCODING_PCM_16BIT,
						bufferSizeInBytes, AudioTrack.MODE_STREAM);
	
				audioTrack.play();
					
				int audioBufferSize = Math.max(2048, minAudioPlackbackBufferSize);
				_playback_in_buf = AudioUtils.getMicrophoneInputBuffer(audioBufferSize);
				_playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(audioBufferSize);

				NativeLib nativeLib = NativeLib.getNativeLib();

				
				boolean bGotHeaderToo = false;
				readLoop:
				while (!thisThread.isInterrupted() ) {
					// The playback branch runs when recording is off, in full-duplex, or while the
					// format is still unknown.
					if (!_bIsRecordOn || _bFullDuplex || _bG711u == -1) {
						// playback side; in half-duplex the record socket is shut down first
						if (_recordPart != null && !_bFullDuplex)
							_recordPart.recordSocketStop();
						// The response stays open across passes; it is created only when missing,
						// that is at start or after the record branch closed it in half-duplex.
						if ((_bIsPlaybackOn || _bG711u == -1) && response == null) {
							response = WebCamUtils.createSocketResponse(_strUrlPlayback, 
									_strUsername, _strPassword, null, 
									WebCamUtils.READ_TIMEOUT, (String) null, false);
							
							inputStream = response.getInputStream();
							
							if (_strUrlRecord != null) {
								// reuse the playback digest auth for the record urls

								String strDigestAuthCacheForGet = DigestAuthUtils.getDigestCache(
										DigestAuthUtils.getDigestCacheKeyMethod(_strUrlPlayback, _strUsername, _strPassword, "GET"));
								
								// The digest data cached for the playback GET is wrapped as a
								// WWW-Authenticate header and stored under the POST key of both
								// record URLs, so RecordPart can find digest data for its POST
								// instead of falling back to Basic.
								if (strDigestAuthCacheForGet != null) {
									strDigestAuthCacheForGet = "WWW-Authenticate: Digest " + strDigestAuthCacheForGet + "\r\n\r\n";
									
									DigestAuthUtils.storeDigestCacheForResponse(
											_strUrlRecord, _strUsername, _strPassword, 
											"POST", 
											strDigestAuthCacheForGet);
									DigestAuthUtils.storeDigestCacheForResponse(
											_strUrlRecordAlternate, _strUsername, _strPassword, 
											"POST", 
											strDigestAuthCacheForGet);
								}
							}
								
							bPlaybackFailed = false;
						}

						if (response != null) {
							// Each packet starts with 8 bytes: four type bytes and a little-endian
							// total length that includes those 8 bytes.
							if (ResourceUtils.readIntoBuffer(inputStream, _playback_in_buf, 0, 8) < 8) 
								break;
								
							// Bytes are signed, so 0xF6 reads as -10, which equals the int
							// 0xFFFFFFF6; the check needs type bytes 00 00 01 F6, the same as the
							// first four of AUDIO_RECORD_HEADER.
							if (_playback_in_buf[0] != 0 ||
									_playback_in_buf[1] != 0 ||
									_playback_in_buf[2] != 1 ||
									_playback_in_buf[3] != 0xFFFFFFF6) 
								break;
								
							// packet length, little-endian
							int iLength = 
								(_playback_in_buf[4] & 0x000000FF) |
								((_playback_in_buf[5] << 8) & 0x0000FF00) |
								((_playback_in_buf[6] << 16) & 0x00FF0000) |
								((_playback_in_buf[7] << 24) & 0xFF000000);
							
							// Example: length bytes 28 00 00 00 give 40, leaving 32 bytes to read
							// after the 8 already read.
							iLength -= 8;	// removed type and lenght above
							
							if (iLength < 0 || iLength > _playback_in_buf.length)
								break;
							
							if (ResourceUtils.readIntoBuffer(inputStream, _playback_in_buf, 0, iLength) < iLength) 
								break;
							
							// The first 4 bytes of that block hold the little-endian size of the
							// audio payload that follows it.
							iLength = (_playback_in_buf[0] & 0x000000FF) |
									((_playback_in_buf[1] << 8) & 0x0000FF00) |
									((_playback_in_buf[2] << 16) & 0x00FF0000) |
									((_playback_in_buf[3] << 24) & 0xFF000000);
							
							if (iLength < 0 || iLength > _playback_in_buf.length)
								break;
							
							int iBufferPos = 4;
							
							// Format, channel count and sample rate are read only from the first
							// packet, at offsets 20, 22 and 24, each a 16-bit little-endian value.
							if (!bGotHeaderToo) {
								int iAudioFormat = 
										(_playback_in_buf[iBufferPos + 16] & 0x000000FF) |
										((_playback_in_buf[iBufferPos + 17] << 8) & 0x0000FF00);
								
								switch (iAudioFormat) {
								case 16:
									_bG711u = 0;
									if (_recordPart == null) 
										_recordPart = new RecordPart(this, _strUrlRecord, _strUsername, _strPassword);
									
									break;
								case 1:
									_bG711u = 1;
									if (_recordPart == null) 
										_recordPart = new AudioDlinkDcs6815.RecordPart(_strUrlRecordAlternate, _strUsername, _strPassword, this);
									break;
									
								default:
									// Any other format ends the read loop and the connection.
									break readLoop;
								}
								
								int iNumCh = 
									(_playback_in_buf[iBufferPos + 18] & 0x000000FF) |
									((_playback_in_buf[iBufferPos + 19] << 8) & 0x0000FF00);
		
								// Only mono is accepted; any other channel count stops the read
								// loop.
								if (iNumCh != 1) 
									break;
								
								_iSampleRate = 
									(_playback_in_buf[iBufferPos + 20] & 0x000000FF) |
									((_playback_in_buf[iBufferPos + 21] << 8) & 0x0000FF00);
							}
			
							
							int iWholeLength = iLength;
							// The payload overwrites the block from index 0, since the header
							// fields are not needed after the first packet.
							iBufferPos = 0;
							
							// Reads until the whole payload is in; a negative return ends it early
							// and the size check below then stops the read loop.
							while (iLength > 0) {
								int iOneRead = ResourceUtils.readIntoBuffer(inputStream, _playback_in_buf, iBufferPos, iLength);
								if (iOneRead < 0) 
									break;
								
								iLength -= iOneRead;
								iBufferPos += iOneRead;
							}
							if (iBufferPos < iWholeLength) {
								break;
							}
			
							// The payload is always consumed so the next packet header lines up;
							// it is written only when playback is on and audio focus is held.
							if (_bIsPlaybackOn) {
								if(_bG711u == 0) {
									if (_bAudioFocusGained) {
										// PCM at 16000 Hz is reduced by the helper, which returns
										// the new byte count, before it goes to the 8000 Hz track.
										if (_iSampleRate == 16000) {
											iWholeLength = AudioUtils.subsamplePcmStereoToMono(_playback_in_buf, 0, iWholeLength);
										}
										audioTrack.write(_playback_in_buf, 0, iWholeLength);
									}
								} else {
									if (_bAudioFocusGained) {
										// Each mu-law byte becomes one 16-bit sample, so
										// iWholeLength shorts are written.
										nativeLib.g711_ulaw2linearBlock(_playback_in_buf, 0, iWholeLength, _playback_out_buf);
										audioTrack.write(_playback_out_buf, 0, iWholeLength);
									}
								}
							}
							
							bGotHeaderToo = true;
						}
					}
					
					// Without recording, or before a delegate exists, the loop goes straight back
					// to the playback branch.
					if (!_bIsRecordOn || _recordPart == null)
						continue;
					
					// half-duplex: the playback stream is dropped while sending
					if (response != null && !_bFullDuplex) {
						WebCamUtils.close(response);
						response = null;
					}
					
					// Each call sends at most one packet; false means the microphone could not be
					// set up, which ends the read loop.
					if (!_recordPart.recordSocketPlay())
						break;
					
					bPlaybackFailed = false;
				}
			} catch (Exception ex) {
				Log.e(TAG, "exception", ex);
			} finally {
				// Runs after every pass of the outer loop, so each reconnect starts with a new
				// connection and a new AudioTrack.
				WebCamUtils.close(response);
				response = null;
	
				if (audioTrack != null) {
					try {
						audioTrack.stop();
					}
					catch (Exception ex) {}
					audioTrack.release();
				}
				audioTrack = null;
				
		    	if (_recordPart != null)
		    		try {
		    			// The flag is set only around the stop call and reset in finally, even if
		    			// the stop throws.
		    			WebCamUtils.setIgnoreThreadCancelled(true);
		    			_recordPart.recordSocketStop();
		    		}
		    		finally {
		    			WebCamUtils.setIgnoreThreadCancelled(false);
		    		}
			}
		}
		// Retries only when something succeeded before, a direction is still on and the thread was
		// not interrupted.
		while (!bPlaybackFailed && 
				(_bIsPlaybackOn || _bIsRecordOn) &&
				!thisThread.isInterrupted());
		
		if (_recordPart != null ) {
			_recordPart.recordAudioDispose();
			_recordPart = null;
		}

		if (bPlaybackFailed) {
			notifyPlaybackFailed();
			notifyRecordFailed();
		} else {
			notifyPlaybackStopped();
			notifyRecordStopped();
		}
	}
	
    /**
     * Fixed 40-byte block copied once in front of every 1024-byte microphone packet; its last four
     * bytes also form the 4-byte body of the POST request.
     */
    final static byte[] AUDIO_RECORD_HEADER = new byte[] {
    	0x00, 00, 01, (byte)0xF6, // type
    	40, 0, 0, 0,		// len
    	00, 4, 00, 00,			// pad?
    	
    	(byte)0x1F, (byte)000, (byte)000, (byte)000,		// timestamp
    	(byte)0x58, (byte)0x00, (byte)0x4B, (byte)0x4D,	// KMx
    	0x78, 0x63, (byte)0x01, (byte)0x00,	// xc
    	
    	(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,		// num_samples
    	(byte)0x10, (byte)0x00, (byte)0x01, (byte)0x00,		// dec bits + ch
    	
    	
    	(byte)0x40, (byte)0x1F, (byte)0x10, (byte)0x00,	// sample rate
    	(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
    };

	
	/**
	 * Sends 8 kHz mono 16-bit microphone audio to the record URL over a raw socket POST. The
	 * AudioRecord outlives socket reconnects: recordSocketStop only closes the connection, while
	 * recordAudioDispose releases the microphone.
	 */
	public static class RecordPart implements RecordOnlyDelegate {
		static final int PACKET_SIZE = 1024;
		
		int _recMinSize;
		byte[] _record_out_buf;
		NativeLib _recordNativeLib;

		String _strUrlRecord;
		String _strUsername;
		String _strPassword;

		Socket _recordSocket = null;
		OutputStream _recordOutputStream = null;
		AudioRecord _record = null;

		AudioStub _parent;
		
		
    	public RecordPart(
    			AudioStub parent,
    			String strUrlRecord, 
    			String strUsername, String strPassword) {
    		_parent = parent;
    		_strUrlRecord = strUrlRecord;
    		_strUsername = strUsername;
    		_strPassword = strPassword;
    	}
    	

		@Override
		public void recordAudioInitialize(AudioStub parent) {
		}
		
		@Override
		public boolean recordSocketPlay() throws Exception {
			if (_recordNativeLib == null)
				_recordNativeLib = NativeLib.getNativeLib();
			
			// The socket and, on first use, the microphone are set up here; later calls only read
			// and send.
			if (_recordSocket == null) {
				if (_record == null) {
					_recMinSize = AudioRecord.getMinBufferSize(8000, 
							AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
					
					_record_out_buf = AudioUtils.getRecordOutputBuffer(
							AUDIO_RECORD_HEADER.length + PACKET_SIZE);
					System.arraycopy(
							AUDIO_RECORD_HEADER, 0, 
							_record_out_buf, 0, 
							AUDIO_RECORD_HEADER.length);
					
					_record = new AudioRecord(
							MediaRecorder.AudioSource.MIC, 
							8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, 
							AudioFormat.ENCODING_PCM_16BIT, _recMinSize);

					// A microphone that fails to initialize is released and cleared so the next
					// call can try again.
					if (_record.getState() != AudioRecord.STATE_INITIALIZED) {
						_record.release();
						_record = null;
						return false;
					}
					_record.startRecording();
					
					// After recording starts the minimum is doubled and used as the cap per read
					// below; for example a 320-byte minimum allows 640-byte reads, so a packet
					// takes reads of 640 and 384 bytes.
					_recMinSize *= 2;
				}

				URL url = new URL(_strUrlRecord);

				boolean bUseSsl = url.getProtocol().startsWith("https");

				String strUriHost = url.getHost();
				
				int iPort = url.getPort();
				// URL.getPort returns -1 when the URL has no port, so the scheme default 443 or 80
				// is used.
				if (iPort < 0) {
					iPort = bUseSsl ? 443 : 80;
				}
				
				String strQuery = url.getQuery();
				if (strQuery != null)
					strQuery = "?" + strQuery;
				else
					strQuery = "";
				
				String strRequest = url.getPath() + strQuery;
				
				_recordSocket = WebCamUtils.createSocketAndConnect(
						strUriHost, iPort, bUseSsl, 
						WebCamUtils.CONN_TIMEOUT, 15000);
	        	
				_recordOutputStream = _recordSocket.getOutputStream();
				StringBuilder sbRequestHeader = new StringBuilder();
					
				sbRequestHeader.append("POST " + strRequest + " HTTP/1.1\r\n");
				sbRequestHeader.append("Accept: */*\r\n");
				sbRequestHeader.append("Host: " + strUriHost + ":" + iPort + "\r\n");
				sbRequestHeader.append("User-Agent: IP Camera Viewer\r\n");
				sbRequestHeader.append("Content-Type: audio/ACAS\r\n");
				// Content-Length matches the 4 body bytes written right after the header.
				sbRequestHeader.append("Content-Length:4\r\n");
				sbRequestHeader.append("Connection: Keep-Alive\r\n");

				String strDigestAuthCache = DigestAuthUtils.getDigestCache(
						DigestAuthUtils.getDigestCacheKeyMethod(_strUrlRecord, _strUsername, _strPassword, "POST"));
				// Cached digest data for this URL's POST is preferred; otherwise Basic is sent
				// only if getBasicAuthString returns a value.
				if (strDigestAuthCache != null) {
					sbRequestHeader.append("Authorization: Digest ");
					sbRequestHeader.append(strDigestAuthCache);
					sbRequestHeader.append("\r\n");
				} else {
					String strBasicAuth = WebCamUtils.getBasicAuthString(_strUsername, _strPassword);
					if (strBasicAuth != null) {
						sbRequestHeader.append("Authorization: Basic ");
						sbRequestHeader.append(strBasicAuth);
						sbRequestHeader.append("\r\n");
					}
				}
					
				sbRequestHeader.append("\r\n");
				
				_recordOutputStream.write(sbRequestHeader.toString().getBytes());
				
				// Sends the last four bytes of AUDIO_RECORD_HEADER as the request body; audio
				// packets then follow on the same stream.
				_recordOutputStream.write(AUDIO_RECORD_HEADER, AUDIO_RECORD_HEADER.length - 4, 4);
				_recordOutputStream.flush();
			}

			int iReadPos = 0;
			int iReadAmt;
			int iRequestAmt;
			
			do {
				// Fills exactly PACKET_SIZE bytes after the header, each read limited to the
				// doubled minimum.
				iRequestAmt = Math.min(PACKET_SIZE - iReadPos, _recMinSize);
						
	    		iReadAmt = _record.read(_record_out_buf, AUDIO_RECORD_HEADER.length + iReadPos, iRequestAmt);
	    		
	    		if (iReadAmt < 0) {
	    			Log.e(TAG, "not enough audiorecord bytes!");
		    		break;
	    		}
	    		
	    		iReadPos += iReadAmt;
			}
			while (iReadPos < PACKET_SIZE && (_parent.isPlaybackOn() || _parent.isRecordOn()));

			// Only a full packet is sent; a short one, from a read error or both directions being
			// turned off, is dropped and true is still returned.
			if (iReadPos == PACKET_SIZE) {
				_recordOutputStream.write(_record_out_buf, 0, AUDIO_RECORD_HEADER.length + PACKET_SIZE);
			}
			return true;
		}

		@Override
		public void recordSocketStop() {
			// Clears both fields so the next recordSocketPlay opens a new connection while reusing
			// the AudioRecord.
			if (_recordOutputStream != null || _recordSocket != null) {
				CloseUtils.close(_recordOutputStream);
				_recordOutputStream = null;
				CloseUtils.close(_recordSocket);
				_recordSocket = null;
			}
		}
		
		@Override
		public void recordAudioDispose() {
			if (_record != null) {
				try {
					// Errors from stop or release are ignored and the field is cleared either way.
					_record.stop();
					_record.release();
				} catch (Exception ex) {	}
				_record = null;
			}
		}
	}	


}
