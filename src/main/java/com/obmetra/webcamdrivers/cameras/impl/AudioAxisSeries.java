/*
 * Streams two-way audio between the device and a camera over HTTP. Playback opens a GET stream and
 * picks a decoder from its Content-Type: raw PCM, mu-law, G.726 at 32 or 24 kbit/s, or AAC through
 * the ffmpeg wrapper. It then writes 8000 Hz mono 16-bit samples to an AudioTrack. Recording reads
 * microphone blocks, encodes them as G.726-32 or mu-law, and writes them as the body of a
 * hand-built POST on a raw socket, after a digest pre-fetch that picks Digest or Basic
 * authorization. run() drives both directions from AudioStub's on/off and duplex flags, and
 * RecordPart performs the record side one block per call. The G.726 codec state lives in static
 * fields of the audio NativeLib class, so every user of that class shares it.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadLocalVariables;
import com.obmetra.libffmpeg.NativeLib;
import com.obmetra.mpeg4.RtspUtils;
import com.obmetra.webcamdrivers.DigestAuthUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;

/**
 * Playback and recording both run on the thread that calls run(); the inherited flags
 * _bIsPlaybackOn, _bIsRecordOn, _bFullDuplex and _bAudioFocusGained are read on every pass of its
 * loop.
 */
public class AudioAxisSeries extends AudioStub
{
	final static String TAG = AudioAxisSeries.class.getPackage().getName();
	
	/**
	 * Codec ids for playback and record.
	 */
	static final int MIME_TYPE_UNKNOWN = 0;
	static final int MIME_TYPE_PCM	  = 1;
	static final int MIME_TYPE_BASIC	  = 2;
	static final int MIME_TYPE_32KADPCM = 3;
	/**
	 * Used for the 24 kbit/s G.726 content types, which are decoded with g726_init at 24000.
	 */
	static final int MIME_TYPE_G723	  = 4;
	/**
	 * Chosen only when the AAC parameters in the Content-Type yield a positive sample rate and
	 * bitrate.
	 */
	static final int MIME_TYPE_AAC	  = 5;

	/**
	 * Record-only helper with its own recorder, socket and buffers, independent of run(); a caller
	 * invokes recordSocketPlay() repeatedly, and each call sends at most one encoded block.
	 */
	public static class RecordPart implements RecordOnlyDelegate {
		byte []	  _record_out_buf  = null;
		com.obmetra.audio.NativeLib _recordNativeLib = null;
		short []  _record_in_buf  = null;
		
		int		  _iRecordMimeType	 = AudioAxisSeries.MIME_TYPE_32KADPCM;
		/**
		 * Block size in samples: 240 samples of G.726-32 at 4 bits each encode to 120 bytes, and
		 * 240 samples of mu-law encode to 240 bytes.
		 */
		int		  _iRecordSampleSize = 120 * 2;
	
		AudioRecord _record = null;
	
		String _strUrlRecord;
		String _strUsername;
		String _strPassword;
		/**
		 * Null means the POST headers have not been sent yet; while non-null, only audio body
		 * bytes are written.
		 */
		Socket _recordSocket = null;
		OutputStream _recordOutputStream = null;
		
		/**
		 * Passed to AudioStub.audioRecordReadShort on every block read.
		 */
		AudioStub _parent;
	
		public RecordPart(String strUrlRecord, 
				String strUsername, 
				String strPassword, 
				AudioStub parent)
		{
			_strUrlRecord = strUrlRecord;
			_strUsername = strUsername;
			_strPassword = strPassword;
			_parent = parent;
		}
		
		/**
		 * Swallows stop/release errors and clears the field so the next recordSocketPlay()
		 * rebuilds the recorder; the socket is left open, since recordSocketStop() owns it.
		 */
		public void recordAudioDispose() {
			if (_record != null) {
				try {
					_record.stop();
					_record.release();
				}
				catch(Exception e) {
				}
				_record = null;
			}
		}	
		public void recordAudioInitialize(AudioStub parent)
		{
		}
	
		/**
		 * Asked for the record URL and type only when one of them is still missing at connect
		 * time.
		 */
		SetupRecordCallback  _setupRecordCallback;
		public void	 setSetupRecordCallback(SetupRecordCallback setupRecordCallback)
		{
			_setupRecordCallback = setupRecordCallback;
		}	

		
		/**
		 * Values take effect at the next connection setup; an already open socket keeps its
		 * headers and type.
		 */
		public void	 initializeRecord(final String urlRecord, final int iMimeType, final int iSampleSize)
		{
			_strUrlRecord = urlRecord;
			_iRecordMimeType = iMimeType;
			_iRecordSampleSize = iSampleSize;
		}
		
		/**
		 * Returns false when no URL or type is available after the callback, or when the recorder
		 * fails to initialize. Network errors propagate as exceptions. Otherwise it returns true,
		 * including when the read came up short and nothing was sent.
		 */
		public boolean recordSocketPlay() throws Exception {
			
			if (_recordNativeLib == null) {
				_recordNativeLib = com.obmetra.audio.NativeLib.getNativeLib();
			}

			if (_recordSocket == null) 
			{
				// The callback gets one chance to fill in the URL and type before this call gives
				// up.
				if (_strUrlRecord == null || _iRecordMimeType == MIME_TYPE_UNKNOWN) {
					if (_setupRecordCallback != null) {
						_setupRecordCallback.setupRecordAudioAxis();
					}
					if (_strUrlRecord == null || _iRecordMimeType == MIME_TYPE_UNKNOWN) {
						return false;
					}
				}
			
				// The recorder is kept across reconnects: if the socket setup below throws, the
				// next call skips straight to the socket.
				if (_record == null) {
					int iSampleSize = AudioRecord.getMinBufferSize(8000, 
							AudioFormat.CHANNEL_CONFIGURATION_MONO, 
							AudioFormat.ENCODING_PCM_16BIT);
					// For example, a platform minimum of 1280 is used as is, while a minimum below
					// the block size is raised to 240.
					iSampleSize = Math.max(iSampleSize,  _iRecordSampleSize);
					
					_record_in_buf = AudioUtils.getRecordInputBuffer(iSampleSize);
					_record = new AudioRecord(MediaRecorder.AudioSource.MIC, 
						 					          8000, 
						 					  	      AudioFormat.CHANNEL_CONFIGURATION_MONO, 
						 					  	      AudioFormat.ENCODING_PCM_16BIT, iSampleSize);
					// The state is checked before startRecording. On failure, _record is released
					// and cleared, so later calls retry this setup.
					if (_record.getState() != AudioRecord.STATE_INITIALIZED) {
						_record.release();
						_record = null;
						return false;
					}
					_record.startRecording();
					
	
					// Only G.726-32 and mu-law get an output buffer; G.726-32 also resets the
					// encoder.
					switch(_iRecordMimeType) {
					case MIME_TYPE_32KADPCM:
						_record_out_buf = AudioUtils.getRecordOutputBuffer(iSampleSize);			 
						// The previous state is handed to g726_init and the returned state
						// replaces it in the static field shared with run().
						com.obmetra.audio.NativeLib._g726EncoderState = _recordNativeLib.g726_init(com.obmetra.audio.NativeLib._g726EncoderState, 32000, com.obmetra.audio.NativeLib.G726_ENCODING_LINEAR, com.obmetra.audio.NativeLib.G726_PACKING_RIGHT);
						break;
					case MIME_TYPE_BASIC:
						_record_out_buf = AudioUtils.getRecordOutputBuffer(iSampleSize);			 
						break;
					}
				}
						
				// Asks the camera's parameter page with GET on the same host so a digest challenge
				// for these credentials is cached before the POST is built.
				String strUrlRecord = WebCamUtils.replaceUrlPath(_strUrlRecord, "/axis-cgi/view/param.cgi?camera=1&usergroup=anonymous&action=list&group=Audio,AudioSource,Properties.Audio");
				String strCacheKey = DigestAuthUtils.getDigestCacheKeyMethod(strUrlRecord, _strUsername,  _strPassword,"GET");
				
				String strCachedDigest = DigestAuthUtils.getDigestCache(strCacheKey);
				if (strCachedDigest == null) {
					WebCamUtils.loadWebCamTextManual(strUrlRecord, _strUsername, _strPassword, 15000);
				}
				// Looked up again because the load above may have filled the cache.
				strCachedDigest = DigestAuthUtils.getDigestCache(strCacheKey);
				
				if (strCachedDigest != null) {
					// The cached digest is wrapped as a challenge header block and stored under
					// the POST key for the record URL, so the lookup below finds it.
					String strResponse = "WWW-Authenticate: Digest " + strCachedDigest + "\r\n\r\n";
					DigestAuthUtils.storeDigestCacheForResponse(_strUrlRecord, _strUsername,  _strPassword, "POST", strResponse);
				}
				
				URL url = new URL(_strUrlRecord);
				boolean bSSL = url.getProtocol().startsWith("https");
				String strHost = url.getHost();
				int iPort = url.getPort();
				// No explicit port gives 443 for https and 80 otherwise.
				if (iPort < 0) {
					if (bSSL) {
						iPort = 443;
					}
					else {
						iPort = 80;
					}
				}
				String strPath = url.getPath();
				// A raw socket is used because the request body is written block by block after
				// the headers.
				_recordSocket = WebCamUtils.createSocketAndConnect(strHost, iPort, bSSL, WebCamUtils.CONN_TIMEOUT, 15000);
				_recordOutputStream = _recordSocket.getOutputStream();
						
				StringBuilder sbHeaders = new StringBuilder();
				// getPath() excludes the query string, so only the path of the record URL appears
				// in the request line.
				sbHeaders.append(
						"POST " + strPath + " HTTP/1.1\r\n"
					);
				sbHeaders.append("Host: ");
				sbHeaders.append(strHost);
				// The port is always included, e.g. "Host: camera:80".
				sbHeaders.append(":");				
				sbHeaders.append(iPort);
				sbHeaders.append("\r\n");
				sbHeaders.append("User-Agent: Audio client\r\n");
				// The body is never terminated by this code; encoded blocks are appended for as
				// long as the socket stays open.
				sbHeaders.append("Content-Length: 9995999\r\n");
				sbHeaders.append("Connection: Keep-Alive\r\n");
				sbHeaders.append("Cache-Control: no-cache\r\n");
				
				// For G.726-32, the type is "audio/G726-32" unless the path contains
				// "toserver.cgi", in which case it is "audio/32KADPCM".
				switch(_iRecordMimeType) {
				case MIME_TYPE_32KADPCM:
					String strType = null;
					
					sbHeaders.append("Content-Type: ");
					strType = "audio/G726-32";
					if (strPath.contains("toserver.cgi")) {
						strType = "audio/32KADPCM";
					}
					sbHeaders.append(strType);
					sbHeaders.append("\r\n");
					break;
				case MIME_TYPE_BASIC:
					strType = null;
				
					// Mu-law gets "audio/basic" only for a path containing "toserverd.cgi"; any
					// other path sends no Content-Type.
					if (strPath.contains("toserverd.cgi")) {
						strType = "audio/basic";
					}
						
					if (strType != null) {
						sbHeaders.append("Content-Type: ");
						sbHeaders.append(strType);
						sbHeaders.append("\r\n");
					}
				break;
				}
				
				// Digest is used when the pre-fetch stored a value for this POST key; otherwise
				// Basic, if getBasicAuthString returns one.
				strCacheKey = DigestAuthUtils.getDigestCacheKeyMethod(_strUrlRecord, _strUsername,  _strPassword, "POST");
				String strDigestCache = DigestAuthUtils.getDigestCache(strCacheKey);
				if (strDigestCache != null) {
					sbHeaders.append("Authorization: Digest ");
					sbHeaders.append(strDigestCache);
					sbHeaders.append("\r\n");
				}
				else {
					String strBasicAuth = WebCamUtils.getBasicAuthString(_strUsername, _strPassword);
					if (strBasicAuth != null) {
						sbHeaders.append("Authorization: Basic ");
						sbHeaders.append(strBasicAuth);
						sbHeaders.append("\r\n");
					}
				}
				// The blank line ends the headers; every later write on this stream is encoded
				// audio.
				sbHeaders.append("\r\n");
				_recordOutputStream.write(sbHeaders.toString().getBytes());
			}
			
			// Only a full block is encoded; a short read sends nothing on this call.
			int iCount = AudioStub.audioRecordReadShort(_record, _parent, _record_in_buf, _iRecordSampleSize);
			if (iCount == _iRecordSampleSize) {
				int iOutLength = 0;
				
				switch(_iRecordMimeType) {
				case MIME_TYPE_32KADPCM:
					// The encoder returns its byte count, e.g. 240 samples give 120 bytes.
					iOutLength = _recordNativeLib.g726_encode(com.obmetra.audio.NativeLib._g726EncoderState, _record_out_buf, _record_in_buf, 0, iCount);
					break;
				case MIME_TYPE_BASIC:
					_recordNativeLib.g711_linear2ulawBlock(_record_in_buf, 0, iCount, _record_out_buf);
					// Mu-law is one byte per sample, so the output length equals the sample count.
					iOutLength = iCount;
					break;
				}
				_recordOutputStream.write(_record_out_buf, 0,iOutLength);
			}
		
			return true;
		}
		
		/**
		 * Closing both and nulling them makes the next recordSocketPlay() reconnect and resend
		 * headers, while the recorder stays running.
		 */
		public void recordSocketStop() {
			if (_recordOutputStream != null || _recordSocket != null) {
				CloseUtils.close(_recordOutputStream);
				_recordOutputStream = null;
	
				CloseUtils.close(_recordSocket);
				_recordSocket = null;
			}
		}	
	}
	
	String _strUrlPlayback;
	String _strUrlRecord;
	String _strUsername;
	String _strPassword;
	
	public AudioAxisSeries(String strUrlPlayback, 
				String strUrlRecord,
				String strUsername, 
				String strPassword) {
		_strUrlPlayback = strUrlPlayback;
		_strUrlRecord = strUrlRecord;
		_strUsername = strUsername;
		_strPassword = strPassword;
	}
	
    /**
     * Raw bytes read from the playback stream; replaced by a larger array when an AAC frame
     * exceeds it.
     */
    byte []		   _playback_in_buf   = null;
     
	/**
	 * Implemented by callers that can supply the record URL and type on demand.
	 */
	public static interface SetupRecordCallback {
		public void setupRecordAudioAxis();
	}
	
	SetupRecordCallback  _setupRecordCallback;
	public void	 setSetupRecordCallback(SetupRecordCallback setupRecordCallback)
	{
		_setupRecordCallback = setupRecordCallback;
	}

	/**
	 * Record settings used by run(); they are separate from RecordPart's copies.
	 */
	int		  _iRecordMimeType	 = MIME_TYPE_32KADPCM;
	byte []	  _record_out_buf = null;
	int		  _iRecordSampleSize = 120 * 2;
	short []  _record_in_buf = null;
	
	public void	 initializeRecord(final String urlRecord, final int iMimeType, final int iSampleSize)
	{
		_strUrlRecord = urlRecord;
		_iRecordMimeType = iMimeType;
		_iRecordSampleSize = iSampleSize;
	}
	
	 /**
	  * Created on the first AAC setup and kept for the object's lifetime.
	  */
	 NativeLib 		ffmpegLib = null;
	 /**
	  * Zero means no decoder is allocated; any live context is freed before a new one is built and
	  * once run() finishes.
	  */
	 long 			_lAudioDecoderCtx=0;
	 short []       _playback_out_buf = null;

	/**
	 * Runs until interrupted or until both directions are off. Each outer pass opens fresh
	 * connections and audio objects and releases them in finally. A pass is retried only if an
	 * earlier setup succeeded, so a first failed connect ends the thread and reports failure.
	 */
	public void					run()
	{
		Thread currentThread = Thread.currentThread();
		// Recreated on each outer pass, because finally releases them and sets them to null.
		AudioTrack track_playback = null;
		AudioRecord record = null;
		
		// cleared once playback or record has been set up successfully
		boolean bFailed = true;
		// A new pass starts when the inner loop ends normally or by exception, for example when
		// the playback stream ends, as long as bFailed is false.
		do {
			InputStream playbackInputStream    = null;
			
			Socket socket_record = null;
			OutputStream recordOutputStream   = null;
			WebCamUtils.CreateSocketResponse response_playback = null;
			
			try {
				com.obmetra.audio.NativeLib audioNativeLib = com.obmetra.audio.NativeLib.getNativeLib();
				ThreadLocalVariables.getPtrInteger();
				
				int iMimeType = MIME_TYPE_UNKNOWN;
				// number of bytes read from the playback stream per chunk
				int iPlaybackSize = 0;
				String strContentType = null;
				// The inner loop does one playback chunk, one record block, or both per iteration.
				mainLoop:
				do {
					if (currentThread.isInterrupted() ) {
						break;
					}
					
					// In half duplex, record takes precedence: while it is on, playback is skipped
					// and its stream is closed further down.
					if (!_bIsRecordOn || _bFullDuplex) {
						if (socket_record != null && !_bFullDuplex) { // then close record socket if open
							CloseUtils.close(recordOutputStream);
							recordOutputStream = null;
							CloseUtils.close(socket_record);
							socket_record = null;
						}
						
						if (_bIsPlaybackOn && response_playback == null) {	// open socket if not open 
							response_playback = WebCamUtils.createSocketResponse(_strUrlPlayback, _strUsername, _strPassword, null, WebCamUtils.READ_TIMEOUT, (String)null, false);
							playbackInputStream = response_playback.getInputStream();
							// The Content-Type alone selects the decoder; the comparisons are
							// case-insensitive except for the G726-32 and G726-24 names.
							strContentType = WebCamUtils.getHeaderValue(response_playback.getResponseHeadersMap(),"Content-Type");
							
							Ptr<Integer> profile = new Ptr<Integer>();
							Ptr<Integer> sampleRate = new Ptr<Integer>();
							int bitrate = 0;
							byte []aacConfig = null;
	
							if ("audio/raw".equalsIgnoreCase(strContentType)) {
								iMimeType = MIME_TYPE_PCM;
							}
							else if ("audio/basic".equalsIgnoreCase(strContentType) ||
									 "audio/PCMU".equalsIgnoreCase(strContentType)) {
								iMimeType = MIME_TYPE_BASIC;
							}
							else if ("audio/32KADPCM".equalsIgnoreCase(strContentType) ||
									 "audio/G726-32".equals(strContentType)) {
								iMimeType = MIME_TYPE_32KADPCM;
							}
							else if ("audio/G723".equalsIgnoreCase(strContentType) ||
									 "audio/G726-24".equals(strContentType) ||
									 "audio/24kadpcm".equalsIgnoreCase(strContentType)) {
								iMimeType = MIME_TYPE_G723;
							}
							// AAC: config and bitrate are parameters of the content type
							else if (StringUtils.contains(strContentType, "mode=AAC-hbr")
							){
								// Appending ";" lets the last parameter be found, e.g.
								// "...;bitrate=32000" becomes "...;bitrate=32000;" so its value
								// can be extracted.
								if (!strContentType.endsWith(";")) {
									strContentType += ";";
								}
								
								String strConfig = StringUtils.getValueBetween(strContentType, "config=", ";");
								
								// Fills profile and sampleRate from the config value and returns
								// the config bytes for the decoder.
								aacConfig = RtspUtils.getAacConfigInfo(strConfig, profile, sampleRate, null);
								bitrate   = StringUtils.toint(StringUtils.getValueBetween(strContentType, "bitrate=", ";"));
								// AAC is chosen only when both the sample rate and bitrate are
								// positive. The decoder setup divides bitrate by the sample rate, so
								// this test also keeps that division away from zero.
								if (sampleRate.get() > 0 && bitrate > 0 ) {
									iMimeType = MIME_TYPE_AAC;
								}
							}
							
							// Setup runs only while no track exists; a stream reopened after a
							// record phase in the same pass keeps the existing track and buffers.
							if (track_playback == null) {							
								switch(iMimeType) {
								case MIME_TYPE_PCM:
								{
									int iMinBufferSize = AudioTrack.getMinBufferSize(8000, 
											AudioFormat.CHANNEL_CONFIGURATION_MONO, 
											AudioFormat.ENCODING_PCM_16BIT) ;
									
									// The track buffer is at least 8000 bytes, or the platform
									// minimum if larger.
									int iBufferSize_playback = 8000 > iMinBufferSize ? 8000 : iMinBufferSize;
		
									track_playback = new AudioTrack(AudioManager.STREAM_MUSIC, 8000,
											 AudioFormat.CHANNEL_CONFIGURATION_MONO,
											 AudioFormat.ENCODING_PCM_16BIT,
											iBufferSize_playback  ,
											AudioTrack.MODE_STREAM) ;
									track_playback.play();
	
									// PCM chunks are at least 2048 bytes and are written to the
									// track as they are.
									iPlaybackSize = Math.max(iMinBufferSize, 2 * 1024);
									
									_playback_in_buf = AudioUtils.getMicrophoneInputBuffer(iPlaybackSize);
								}
								break;
								case MIME_TYPE_BASIC:
								{
									int iMinBufferSize = AudioTrack.getMinBufferSize(8000, 
											AudioFormat.CHANNEL_CONFIGURATION_MONO, 
											AudioFormat.ENCODING_PCM_16BIT) ;
									
									int iBufferSize_playback = 8000 > iMinBufferSize ? 8000 : iMinBufferSize;
		
									track_playback = new AudioTrack(AudioManager.STREAM_MUSIC, 8000,
											 AudioFormat.CHANNEL_CONFIGURATION_MONO,
											 AudioFormat.ENCODING_PCM_16BIT,
											iBufferSize_playback  ,
											AudioTrack.MODE_STREAM) ;
									track_playback.play();
	
									// For mu-law, input bytes and output samples are one to one,
									// so the same count sizes both buffers.
									iPlaybackSize = Math.max(iMinBufferSize, 2 * 512);
									
									_playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(iPlaybackSize);
									_playback_in_buf  = AudioUtils.getMicrophoneInputBuffer(iPlaybackSize);
								}
									break;
								case MIME_TYPE_AAC:
								{
									int iMinBufferSize = AudioTrack.getMinBufferSize(8000, 
											AudioFormat.CHANNEL_CONFIGURATION_MONO, 
											AudioFormat.ENCODING_PCM_16BIT) ;
									
									int iBufferSize_playback = 8000 > iMinBufferSize ? 8000 : iMinBufferSize;
		
									track_playback = new AudioTrack(AudioManager.STREAM_MUSIC, 8000,
											 AudioFormat.CHANNEL_CONFIGURATION_MONO,
											 AudioFormat.ENCODING_PCM_16BIT,
											iBufferSize_playback  ,
											AudioTrack.MODE_STREAM) ;
									track_playback.play();
	
									// Rounded up to a multiple of 8: a minimum of 4100 gives 4104
									// output samples and 513 input bytes; a minimum at or below
									// 4096 gives 4096 and 512.
									int iOutSize = ((Math.max(iMinBufferSize, 4 * 1024) + 7) / 8) * 8;
		
									_playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(iOutSize);
									iPlaybackSize = iOutSize / 8;
									_playback_in_buf = AudioUtils.getMicrophoneInputBuffer(iPlaybackSize);
									
									if (ffmpegLib == null) {
										ffmpegLib = new NativeLib();
									}
									if (_lAudioDecoderCtx != 0) {
										ffmpegLib.deallocAudioDecoder(_lAudioDecoderCtx);
										_lAudioDecoderCtx = 0;
									}
									// The second decoder argument is bitrate divided by sample
									// rate, e.g. 32000 / 16000 = 2.
									_lAudioDecoderCtx = ffmpegLib.initAudioDecoder(0, 0, sampleRate.get(), bitrate/sampleRate.get(), profile.get(), false, aacConfig);
								}
									break;
								case MIME_TYPE_32KADPCM:
								{
									int iMinBufferSize = AudioTrack.getMinBufferSize(8000, 
											AudioFormat.CHANNEL_CONFIGURATION_MONO, 
											AudioFormat.ENCODING_PCM_16BIT) ;
									
									int iBufferSize_playback = 8000 > iMinBufferSize ? 8000 : iMinBufferSize;
		
									track_playback = new AudioTrack(AudioManager.STREAM_MUSIC, 8000,
											 AudioFormat.CHANNEL_CONFIGURATION_MONO,
											 AudioFormat.ENCODING_PCM_16BIT,
											iBufferSize_playback  ,
											AudioTrack.MODE_STREAM) ;
									track_playback.play();
	
									// Rounded up to even; with a minimum of 1024, 512 input bytes
									// at 4 bits per sample decode to 1024 samples.
									int iOutSize = ((Math.max(iMinBufferSize, 2 * 512) + 1) / 2) * 2;
									
									_playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(iOutSize);
									iPlaybackSize = iOutSize / 2;
									_playback_in_buf = AudioUtils.getMicrophoneInputBuffer(iPlaybackSize);
									
									com.obmetra.audio.NativeLib._g726DecoderState = audioNativeLib.g726_init(com.obmetra.audio.NativeLib._g726DecoderState, 32000, com.obmetra.audio.NativeLib.G726_ENCODING_LINEAR, com.obmetra.audio.NativeLib.G726_PACKING_RIGHT);
								}
								break;
								case MIME_TYPE_G723:
								{
									int iMinBufferSize = AudioTrack.getMinBufferSize(8000, 
											AudioFormat.CHANNEL_CONFIGURATION_MONO, 
											AudioFormat.ENCODING_PCM_16BIT) ;
									
									int iBufferSize_playback = 8000 > iMinBufferSize ? 8000 : iMinBufferSize;
		
									track_playback = new AudioTrack(AudioManager.STREAM_MUSIC, 8000,
											 AudioFormat.CHANNEL_CONFIGURATION_MONO,
											 AudioFormat.ENCODING_PCM_16BIT,
											iBufferSize_playback  ,
											AudioTrack.MODE_STREAM) ;
									track_playback.play();
	
									int iOutSize = ((Math.max(iMinBufferSize, 2 * 512) + 7) / 8) * 8;
									
									_playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(iOutSize);
									// At 3 bits per sample, 1024 output samples give 1024 / 3 =
									// 341 input bytes per chunk.
									iPlaybackSize = iOutSize / 3;
									_playback_in_buf = AudioUtils.getMicrophoneInputBuffer(iPlaybackSize);
									
									com.obmetra.audio.NativeLib._g726DecoderState = audioNativeLib.g726_init(com.obmetra.audio.NativeLib._g726DecoderState, 24000, com.obmetra.audio.NativeLib.G726_ENCODING_LINEAR, com.obmetra.audio.NativeLib.G726_PACKING_RIGHT);
								}
								break;
								default:
									// An unrecognized type ends the inner loop before bFailed is
									// cleared, so on the first pass the thread stops and reports
									// failure.
									Log.e(TAG, "audio format " + strContentType + " not supported yet.");
									break mainLoop;
								}
							}
							// Marks that a connection has been made, which allows the outer loop
							// to retry later.
							bFailed = false;
						}
						
						if (response_playback != null) {
							// Non-AAC chunks are filled completely before decoding, over as many
							// reads as needed.
							if (iMimeType != MIME_TYPE_AAC) {
								int iCount = 0;
								while (iCount < iPlaybackSize) {
									int iCount2 = ResourceUtils.readIntoBuffer(playbackInputStream,_playback_in_buf,iCount, iPlaybackSize-iCount);
									if (iCount2 <= 0) {
										break;
									}
									if (currentThread.isInterrupted() ) {
										break;
									}
									iCount += iCount2;
								}
								// A partial chunk means the stream ended or the thread was
								// interrupted; ending the inner loop leads to a reconnect when
								// bFailed is false.
								if (iCount < iPlaybackSize) {
									break mainLoop;
								}
							}
							
							switch(iMimeType) {
							case MIME_TYPE_PCM:
							{
								// Without audio focus the chunk is still read, keeping the stream
								// drained, but it is not played; the same holds for each codec
								// below.
								if (!_bAudioFocusGained) {
									break;
								}
								track_playback.write(_playback_in_buf, 0, iPlaybackSize);
							}
								break;
							case MIME_TYPE_AAC:
							{
								
								// Each AAC frame starts with a 16-bit big-endian header-section
								// length that must be 0x10, meaning one 16-bit header follows.
								if (ResourceUtils.readIntoBuffer(playbackInputStream, _playback_in_buf	, 0, 2) < 2) {
									break mainLoop;
								}
									
								if (currentThread.isInterrupted() ) {
									break mainLoop;
								}
							
								if (ByteUtils.convert2BytesBigEndianToInt(_playback_in_buf, 0) != 0x10) {
									break mainLoop;
								}
			
								if (ResourceUtils.readIntoBuffer(playbackInputStream, _playback_in_buf	, 0, 2) < 2) {
									break mainLoop;
								}
								
								if (currentThread.isInterrupted() ) {
									break mainLoop;
								}
								
								// The top 13 bits hold the frame size, e.g. bytes 0x01 0x58 give
								// 344 >> 3 = 43 bytes.
								int iLength = ByteUtils.convert2BytesBigEndianToInt(_playback_in_buf, 0) >> 3;
								if (iLength < 0) {
									break mainLoop;
								}
								if (iLength > _playback_in_buf.length) {
									_playback_in_buf = new byte[iLength];
								}
								// The frame body is read with a single call, and anything shorter
								// than the size ends the loop.
								iPlaybackSize = ResourceUtils.readIntoBuffer(playbackInputStream, _playback_in_buf	, 0, iLength);
								if (iPlaybackSize < iLength) {
									break mainLoop;
								}

								if (!_bAudioFocusGained) {
									break;
								}
								
								int iRead = iPlaybackSize;
								int iTotalWritten = 0;
								// The decoder may consume the frame in several pieces; each
								// piece's resampled samples are written before the offset advances
								// by the bytes consumed.
								do {
									int iFrameSize = ffmpegLib.decodeAudio(_lAudioDecoderCtx, 
											               _playback_in_buf, 
											               iTotalWritten, 
											               iRead, 
											               _playback_out_buf, 
											               0,		   
											               _playback_out_buf.length * 2);
									if (iFrameSize <= 0) {
										break;
									}
									int iShortCount = ffmpegLib.getResampledShortSize(_lAudioDecoderCtx);
									if (iShortCount > 0) {
										track_playback.write(_playback_out_buf, 0, iShortCount);
									}
									iTotalWritten += iFrameSize;
									iRead -= iFrameSize;
								} while(iRead > 0);
							
							}
							break;
							case MIME_TYPE_BASIC:
							{
								if (!_bAudioFocusGained) {
									break;
								}
								audioNativeLib.g711_ulaw2linearBlock(_playback_in_buf, 0, iPlaybackSize, _playback_out_buf);
								track_playback.write(_playback_out_buf, 0, iPlaybackSize);
							}
							break;
							case MIME_TYPE_32KADPCM:
							{
								if (!_bAudioFocusGained) {
									break;
								}
								// The decoder returns the number of samples produced, e.g. 1024
								// for a 512-byte chunk.
								int iCount = audioNativeLib.g726_decode(com.obmetra.audio.NativeLib._g726DecoderState, _playback_out_buf, _playback_in_buf, 0, iPlaybackSize);
								track_playback.write(_playback_out_buf, 0, iCount);
							}
							break;
							case MIME_TYPE_G723:
							{
								if (!_bAudioFocusGained) {
									break;
								}
								int iCount = audioNativeLib.g726_decode(com.obmetra.audio.NativeLib._g726DecoderState, _playback_out_buf, _playback_in_buf, 0, iPlaybackSize);
								track_playback.write(_playback_out_buf, 0, iCount);
							}
							break;
							default:
								break;
							}
						}
					}
					
					// With record off, the iteration ends here, so the loop keeps cycling on
					// playback alone.
					if (!_bIsRecordOn) {
						continue;
					}
					
					if (!_bFullDuplex && response_playback != null) { // then close playback socket if open
						CloseUtils.close(playbackInputStream);
						playbackInputStream = null;
						WebCamUtils.close(response_playback);
						response_playback = null;
						playbackInputStream = null;
					}
					
					if (socket_record == null)
					{
						// The callback gets one chance
						// to supply the URL and type; if they are still missing, the main loop
						// ends.
						if (_strUrlRecord == null || _iRecordMimeType == MIME_TYPE_UNKNOWN) {
							if (_setupRecordCallback != null) {
								_setupRecordCallback.setupRecordAudioAxis();
							}
							if (_strUrlRecord == null || _iRecordMimeType == MIME_TYPE_UNKNOWN) {
								break;
							}
						}
						
						// Same digest pre-fetch and header construction as
						// RecordPart.recordSocketPlay(); here only G.726-32 gets a Content-Type.
						String strUrlRecord = WebCamUtils.replaceUrlPath(_strUrlRecord, "/axis-cgi/view/param.cgi?camera=1&usergroup=anonymous&action=list&group=Audio,AudioSource,Properties.Audio");
						String strCacheKey = DigestAuthUtils.getDigestCacheKeyMethod(strUrlRecord, _strUsername,  _strPassword,"GET");
						
						String strCachedDigest = DigestAuthUtils.getDigestCache(strCacheKey);
						if (strCachedDigest == null) {
							WebCamUtils.loadWebCamTextManual(strUrlRecord, _strUsername, _strPassword, 15000);
						}
						strCachedDigest = DigestAuthUtils.getDigestCache(strCacheKey);
						
						if (strCachedDigest != null) {
							String strResponse = "WWW-Authenticate: Digest " + strCachedDigest + "\r\n\r\n";
							DigestAuthUtils.storeDigestCacheForResponse(_strUrlRecord, _strUsername,  _strPassword, "POST", strResponse);
						}
						
						URL url = new URL(_strUrlRecord);
						boolean bSSL = url.getProtocol().startsWith("https");
						String strHost = url.getHost();
						int iPort = url.getPort();
						if (iPort < 0) {
							if (bSSL) {
								iPort = 443;
							}
							else {
								iPort = 80;
							}
						}
						String strPath = url.getPath();
						socket_record = WebCamUtils.createSocketAndConnect(strHost, iPort, bSSL, WebCamUtils.CONN_TIMEOUT, 15000);
						recordOutputStream = socket_record.getOutputStream();
								
						StringBuilder sbHeaders = new StringBuilder();
						sbHeaders.append(
								"POST " + strPath + " HTTP/1.1\r\n"
							);
						sbHeaders.append("Host: ");
						sbHeaders.append(strHost);
						sbHeaders.append(":");				
						sbHeaders.append(iPort);
						sbHeaders.append("\r\n");
						sbHeaders.append("User-Agent: Audio client\r\n");
						sbHeaders.append("Content-Length: 9995999\r\n");
						sbHeaders.append("Connection: Keep-Alive\r\n");
						sbHeaders.append("Cache-Control: no-cache\r\n");
						
						switch(_iRecordMimeType) {
						case MIME_TYPE_32KADPCM:
							String strType = null;
							
							sbHeaders.append("Content-Type: ");
							strType = "audio/G726-32";
							if (strPath.contains("toserver.cgi")) {
								strType = "audio/32KADPCM";
							}
							sbHeaders.append(strType);
							sbHeaders.append("\r\n");
							break;
						}
						
						strCacheKey = DigestAuthUtils.getDigestCacheKeyMethod(_strUrlRecord, _strUsername,  _strPassword, "POST");
						String strDigestCache = DigestAuthUtils.getDigestCache(strCacheKey);
						if (strDigestCache != null) {
							sbHeaders.append("Authorization: Digest ");
							sbHeaders.append(strDigestCache);
							sbHeaders.append("\r\n");
						}
						else {
							String strBasicAuth = WebCamUtils.getBasicAuthString(_strUsername, _strPassword);
							if (strBasicAuth != null) {
								sbHeaders.append("Authorization: Basic ");
								sbHeaders.append(strBasicAuth);
								sbHeaders.append("\r\n");
							}
						}
						sbHeaders.append("\r\n");
						recordOutputStream.write(sbHeaders.toString().getBytes());
															
						// The recorder is created once per outer pass, after the POST headers have
						// been sent.
						if (record == null) 
						{
							int iSampleSize = AudioRecord.getMinBufferSize(8000, 
									AudioFormat.CHANNEL_CONFIGURATION_MONO, 
									AudioFormat.ENCODING_PCM_16BIT);
	
							// Here the buffer is sized from the platform minimum alone.
							_record_in_buf = AudioUtils.getRecordInputBuffer(iSampleSize);
							
							record = new AudioRecord(MediaRecorder.AudioSource.MIC, 
								 					          8000, 
								 					  	      AudioFormat.CHANNEL_CONFIGURATION_MONO, 
								 					  	      AudioFormat.ENCODING_PCM_16BIT, iSampleSize);
							
							record.startRecording();
							// A recorder that is not initialized ends the inner loop, and finally
							// cleans up.
							if (record.getState() != AudioRecord.STATE_INITIALIZED) {
								break;
							}
							
							
							// Only G.726-32 and mu-law can be recorded; any other type ends the
							// inner loop.
							switch(_iRecordMimeType) {
							case MIME_TYPE_32KADPCM:
								_record_out_buf = AudioUtils.getRecordOutputBuffer(iSampleSize);			 
								
								com.obmetra.audio.NativeLib._g726EncoderState = audioNativeLib.g726_init(com.obmetra.audio.NativeLib._g726EncoderState, 32000, com.obmetra.audio.NativeLib.G726_ENCODING_LINEAR, com.obmetra.audio.NativeLib.G726_PACKING_RIGHT);
	
								break;
							case MIME_TYPE_BASIC:
								_record_out_buf = AudioUtils.getRecordOutputBuffer(iSampleSize);			 
								break;
							default:
								break mainLoop;
							}
						}
						// Clears bFailed once the record connection is up, which lets the outer
						// loop reconnect later.
						bFailed = false;
					}
					
					// Passes this as the parent; the result must equal the block size for anything
					// to be sent.
					int iCount = AudioStub.audioRecordReadShort(record, this, _record_in_buf, _iRecordSampleSize);
					if (iCount == _iRecordSampleSize) {
						switch(_iRecordMimeType) {
						case MIME_TYPE_32KADPCM:
							iCount = audioNativeLib.g726_encode(com.obmetra.audio.NativeLib._g726EncoderState, _record_out_buf, _record_in_buf, 0, iCount);
							break;
						case MIME_TYPE_BASIC:
							audioNativeLib.g711_linear2ulawBlock(_record_in_buf, 0, iCount, _record_out_buf);
							break;
						default:
							// Unknown types send zero bytes.
							iCount = 0;
							break;
						}
						recordOutputStream.write(_record_out_buf, 0,iCount);
					}
					else {
						Log.e(TAG, "no audiorecord samples!");
					}
				}
				while (!currentThread.isInterrupted());						
			}
			catch(Exception e) {
				Log.e(TAG, "exception", e);
			}
			finally {
				CloseUtils.close(playbackInputStream);
				WebCamUtils.close(response_playback);
				if (track_playback != null) {
					try {
						track_playback.stop();
					}
					catch(Exception e) {
					}
					track_playback.release();
				}
				track_playback = null;
				if (record != null) {
					try {
						record.stop();
					}
					catch(Exception e) {
					}
					record.release();
				}
				record = null;
				
				CloseUtils.close(recordOutputStream);
				CloseUtils.close(socket_record);
			}
		}
		while(!bFailed && (_bIsPlaybackOn || _bIsRecordOn) && !currentThread.isInterrupted());

		// The AAC decoder survives reconnects and is freed only once the outer loop ends.
		if (_lAudioDecoderCtx != 0) {
			ffmpegLib.deallocAudioDecoder(_lAudioDecoderCtx);
			_lAudioDecoderCtx = 0;
		}
		
		// Both directions are reported together: failed if no setup ever succeeded, stopped
		// otherwise.
		if (bFailed) {
			notifyPlaybackFailed();
			notifyRecordFailed();
		}
		else {
			notifyPlaybackStopped();
			notifyRecordStopped();
		}
	}
}
