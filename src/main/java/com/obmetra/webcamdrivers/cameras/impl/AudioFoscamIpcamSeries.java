/*
 * Streams audio, and optionally video frames, from a camera over two sockets, and sends microphone
 * audio back as talk packets. run() logs in on a control socket with a fixed command sequence.
 * Each command is built in the shared _playback_in_buf and answered by a 23-byte header that
 * readResponse reads into that same buffer. It then opens a data socket whose frames
 * readVideoAudioResponse unpacks, again into _playback_in_buf. Audio is decoded to an AudioTrack,
 * the newest video frame is copied under the object lock for getLastVideoFrame, and microphone
 * samples are encoded behind TALK_HEADER.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder.AudioSource;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.audio.NativeLib;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

/**
 * The playback, record, full-duplex and audio-focus flags that run() reads belong to AudioStub;
 * run() ends with either the failed or the stopped notifications.
 */
public class AudioFoscamIpcamSeries extends AudioStub
{
	static final String TAG = AudioFoscamIpcamSeries.class.getPackage().getName();

	static final int MAX_VIDEO_FRAME_SIZE = 320*240;
	public static int SOURCE_SAMPLE_RATE = 8000;
	/**
	 * With 4 bits per encoded sample, 8/4 = 2 samples fit in one byte; run() rounds the playback
	 * buffer to a multiple of this.
	 */
	public static int SOURCE_DEC_BITS = 4;
	

    /**
     * Sent on the control socket together with STOP_TALK whenever a connection is torn down.
     */
    static final byte[] STOP_PLAYBACK = {0x4d, 0x4f, 0x5f, 0x4f, // MO_O
        0x0a, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, };

	
    /**
     * Written on the control socket each time talk starts, after the encoder state is reset.
     */
    static final byte[] START_TALK = {
    	    0x4d, 0x4f, 0x5f, 0x4f, // MO_O
    	    0x0b, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
    	    0x00, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00, 0x01,
    	    0x00, 0x00, 0x00, 0x01, };
    
    static final byte[] STOP_TALK = {
    	    0x4d, 0x4f, 0x5f, 0x4f, // MO_O
    	    0x0d, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
    	    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
    	    0x00, 0x00, 0x00, };
	
    /**
     * A 40-byte prefix for each outgoing talk packet on the data socket. In ADPCM mode run()
     * writes a timestamp into offsets 23..26; in A-law mode it sets offsets 36..37 to 0x40,0x01
     * (320 little-endian) in place of the 160 here.
     */
    static final byte[] TALK_HEADER = {
		0x4d, 0x4f, 0x5f, 0x56, 0x03, 0x00, 0x00, 0x00, // MO_V
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
		(byte)0xb1, 0x00, 0x00, 0x00, // 177
		(byte)0xb1, 0x00, 0x00, 0x00, // 177
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
		0x01, 0x00, 0x00, 0x00, 0x00, (byte)0xa0, 0x00, 0x00, 0x00, // a0=160
    };

    /**
     * Written on the control socket on every 2000th pass of the streaming loop.
     */
    static final byte[] KEEP_ALIVE = {
    	    0x4d, 0x4f, 0x5f, 0x4f, // MO_O
    	    (byte)0xFF, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
    	    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
    	    0x00, 0x00, 0x00, };


	String _strUrlRoot;
	String _strUsername;
	String _strPassword;

	/**
	 * Written at offset 6 of every command that run() builds.
	 */
	byte _bClientId = 0;
	boolean _bG711;
	/**
	 * True between START_TALK and STOP_TALK, so each is sent only once per talk session.
	 */
	protected boolean _bIsCameraRecordOn;

	boolean _bStartVideo;
	byte[] _playback_in_buf;
	short[] _record_in_buf;
	byte[] _record_out_buf;
	
	public AudioFoscamIpcamSeries(String strUrlRoot, String strUsername, String strPassword) {
		_strUrlRoot = strUrlRoot;
		_strUsername = strUsername;
		_strPassword = strPassword;
	}
	
	public void setG711() {
		_bG711 = true;
	}

	public void setClientId(byte bClientId) {
		_bClientId = bClientId;
	}

	public void setStartVideo(boolean bStartVideo) {
		_bStartVideo = bStartVideo;
	}
	
	byte[] _lastFrame;
	/**
	 * A value of 0 means no unread frame; the streaming loop sets it and getLastVideoFrame clears
	 * it.
	 */
	int _iLastFrameLength;

	/**
	 * Decodes the stored frame and zeroes its length, so each received frame yields a Bitmap at
	 * most once and later calls return null until a new frame arrives. The lock pairs with the
	 * copy in run().
	 */
	public Bitmap getLastVideoFrame() {
		synchronized (this)
		{
			Bitmap bm = null;
			if (_lastFrame != null && _iLastFrameLength > 0) {
				bm = WebCamUtils.decodeBitmapFromBuf(_lastFrame, 1);
				_iLastFrameLength = 0;
			}
			return bm;
		}
	}
	
    short[] _playback_out_buf;

    /**
     * Reads one 23-byte control header, then reads its content into _playback_in_buf starting at
     * offset 0, overwriting the header. It returns the content length, or -1 if the content is too
     * large for the buffer or if byte 4 is not bType.
     */
    int readResponse(InputStream is, byte bType) throws IOException {
    	int iResponseLen = 23;
		
    	int iActualResponseLen = ResourceUtils.readIntoBuffer(is, _playback_in_buf, 0, iResponseLen);
		if (iActualResponseLen < iResponseLen)
    		throw new IOException("control connection closed");
		
		int iResponseCode = _playback_in_buf[4];
		// The length is little-endian in bytes 15..18; for example 0x1a,0,0,0 gives 26.
		int iContentLen = 
				(_playback_in_buf[18] << 24 & 0xff000000)
				| (_playback_in_buf[17] << 16 & 0x00ff0000)
				| (_playback_in_buf[16] << 8 & 0x0000ff00)
				| (_playback_in_buf[15] & 0x000000ff);

		// Returns here before reading the content, so those bytes are left on the stream.
		if (iContentLen > _playback_in_buf.length)
			return -1;

		if (iContentLen > 0) {
			int iRead = 0;
	    	while (iRead < iContentLen) {
		    	iActualResponseLen = ResourceUtils.readIntoBuffer(is, _playback_in_buf, iRead, iContentLen - iRead);
				if (iActualResponseLen < 0)
		    		throw new IOException("control connection closed");
				iRead += iActualResponseLen;
	    	}
    	}
    	
    	// The content is already consumed, so a caller waiting for one type can loop past other
    	// messages.
    	if (iResponseCode != bType)
    		return -1;
    	
		return iContentLen;
    }

	
	/**
	 * Unlike readResponse, a short read returns -1 rather than throwing. The payload type (byte 4)
	 * is handed back through pPayloadType, and the body lands at offset 0 of _playback_in_buf.
	 */
	int readVideoAudioResponse(InputStream is, Ptr<Byte> pPayloadType) throws IOException {
    	int iResponseLen = 23;
		
    	int iActualResponseLen = ResourceUtils.readIntoBuffer(is, _playback_in_buf, 0, iResponseLen);
		if (iActualResponseLen < iResponseLen)
    		return -1;
		
		byte bPayloadType = _playback_in_buf[4];
		pPayloadType.set(bPayloadType);
		int iContentLen = 
			(_playback_in_buf[18] << 24 & 0xff000000)
			| (_playback_in_buf[17] << 16 & 0x00ff0000)
			| (_playback_in_buf[16] << 8 & 0x0000ff00)
			| (_playback_in_buf[15] & 0x000000ff);

		// skip the extra payload header: 13 bytes for video (1), 17 bytes for audio (2)
		int iSkip = 0;
		if (bPayloadType == 1)
			iSkip = 13;
		else if (bPayloadType == 2)
			iSkip = 17;
		
		// For example, an audio header with length 177 gives 177 - 17 = 160 body bytes.
		if (iSkip > 0) {
			if (ResourceUtils.skipBytes(is, iSkip) < iSkip)
				return -1;
			iContentLen -= iSkip;
		}

		// A negative value means the length was smaller than the skipped sub-header.
		if (iContentLen < 0 || iContentLen > _playback_in_buf.length)
			return -1;
		
		int iActualContentLen = ResourceUtils.readIntoBuffer(is, _playback_in_buf, 0, iContentLen);
		if (iActualContentLen < iContentLen)
    		return -1;
		
		return iActualContentLen;
	}

	@Override
	public void run()
	{
		// Cleared only once the data socket is set up, so a failure before that ends run() with
		// the failed notifications.
		boolean bFailed = true;
		AudioRecord audioRecord = null;

		AudioTrack audioTrack = null;
		try {
	        int iTrackBuf = AudioTrack.getMinBufferSize(SOURCE_SAMPLE_RATE,
	        		AudioFormat.CHANNEL_CONFIGURATION_MONO,
	        		AudioFormat.ENCODING_PCM_16BIT);
			
	        // Plays 16-bit mono at SOURCE_SAMPLE_RATE, with a stream buffer of at least 8000
	        // bytes.
	        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SOURCE_SAMPLE_RATE,
	        		AudioFormat.CHANNEL_CONFIGURATION_MONO,
	        		AudioFormat.ENCODING_PCM_16BIT, Math.max(iTrackBuf, 8000),
	        		AudioTrack.MODE_STREAM);
			audioTrack.play();


	        // Rounded up to a multiple of 2 samples: 2049 becomes (2049+1)/2*2 = 2050.
	        int iPlaybackBufferSamples = Math.max(iTrackBuf, 2048);
	        // round up to a multiple of the samples per encoded byte
	        int iPlaybackAdjustedBufferSamples = (8/SOURCE_DEC_BITS);
	        iPlaybackBufferSamples += iPlaybackAdjustedBufferSamples - 1;
	        iPlaybackBufferSamples /= iPlaybackAdjustedBufferSamples;
	        iPlaybackBufferSamples *= iPlaybackAdjustedBufferSamples;
	        
	        _playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(iPlaybackBufferSamples);
	        // Sized for a full frame in video mode; otherwise it holds one encoded byte per 2
	        // samples.
	        _playback_in_buf = AudioUtils.getMicrophoneInputBuffer(
	        		_bStartVideo ? MAX_VIDEO_FRAME_SIZE : (iPlaybackBufferSamples / iPlaybackAdjustedBufferSamples));
			if (_bStartVideo)
				_lastFrame = new byte[MAX_VIDEO_FRAME_SIZE];

			NativeLib natlib = NativeLib.getNativeLib();

			// Without permission audioRecord stays null, and the talk branch in the loop never
			// runs.
			if (AudioUtils.hasRecordCapabilityAndPermission()) {
	        int iRecordBuf = AudioRecord.getMinBufferSize(
	        		8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);

	        _record_in_buf = AudioUtils.getRecordInputBuffer(iRecordBuf);

			int lEncHdr = TALK_HEADER.length;
			// The header is copied once here; the ADPCM encoder writes after it, so the header
			// stays in place.
			_record_out_buf = AudioUtils.getRecordOutputBuffer(lEncHdr + iRecordBuf/2);
			System.arraycopy(TALK_HEADER, 0, _record_out_buf, 0, lEncHdr);
			
			audioRecord = new AudioRecord(AudioSource.MIC, 8000, 
					AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT, iRecordBuf);
			audioRecord.startRecording();
			// Startup fails if the recorder did not initialize, and the outer catch logs it.
			if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED)
				throw new Exception("audio record failed to initialize");
			}

	        Thread thisThread = Thread.currentThread();
			while (true) {
		        Socket baseSocket = null;
		        Socket playbackSocket = null;

	            try
	            {
					// The decoder state is reset on every connection attempt.
					NativeLib._voxDecoderState = natlib.vox_init(NativeLib._voxDecoderState);
		
			        // login command at offset 0, second login command at offset 100
			        int lTimeoutMs = 15000;
			        // Login command at offset 0; its response must hold at most 100 content bytes,
			        // or it would overwrite the second command prepared at offset 100.
			        _playback_in_buf = AudioUtils.getMicrophoneInputBuffer(2048);
			    	Arrays.fill(_playback_in_buf, 0, 49, (byte)0);
			        _playback_in_buf[0] = (byte)0x4d;
			    	_playback_in_buf[1] = (byte)0x4f;
			    	_playback_in_buf[2] = (byte)0x5f;
			    	_playback_in_buf[3] = (byte)0x4f;
			    	_playback_in_buf[4] = (byte)0x00;
			    	_playback_in_buf[6] = _bClientId;

			    	Arrays.fill(_playback_in_buf, 100, 149, (byte)0);
			    	_playback_in_buf[100] = (byte)0x4d;
			    	_playback_in_buf[101] = (byte)0x4f;
			    	_playback_in_buf[102] = (byte)0x5f;
			    	_playback_in_buf[103] = (byte)0x4f;
			    	// Byte 115 = 0x1a gives a length of 26, and 23 + 26 = 49 bytes are sent. The
			    	// username starts at 123 (100+23) and the password at 136.
			    	_playback_in_buf[104] = (byte)0x02;
			    	_playback_in_buf[106] = _bClientId;
			    	_playback_in_buf[119] = 0x1a;
			    	_playback_in_buf[115] = 0x1a;
			    	
			    	byte[] username = _strUsername.getBytes();
			    	System.arraycopy(username, 0, _playback_in_buf, 123, username.length);
			    	byte[] password = _strPassword.getBytes();
			    	System.arraycopy(password, 0, _playback_in_buf, 136, password.length);

	                baseSocket = WebCamUtils.createSocketAndConnect(_strUrlRoot, -1, WebCamUtils.CONN_TIMEOUT, lTimeoutMs);
	        		InputStream baseIs = baseSocket.getInputStream();
	        		OutputStream baseOs = baseSocket.getOutputStream();
	
	        		// Sends the first 23 bytes: a header with no content.
	        		baseOs.write(_playback_in_buf, 0, 11+12);

	        		// get response
	        		int iContentLen;
	        		// Each reply type here is the request type plus one: 0 to 1, 2 to 3, 4 to 5, 8
	        		// to 9.
	        		iContentLen = readResponse(baseIs, (byte)1);
	        		// A break here leaves the reconnect loop entirely, after the finally block has
	        		// run.
	        		if (iContentLen < 0)
	        			break;

	    			// The first content byte must be zero for the login to go on.
	    			if (_playback_in_buf[0] != 0)
	    				break;
	    			
	    			// send second login command
	        		baseOs.write(_playback_in_buf, 100, 49);

	        		iContentLen = readResponse(baseIs, (byte)3);
	        		if (iContentLen < 0)
	        			break;

	    			if (_playback_in_buf[0] != 0)
	    				break;
	
					// Length byte 15 = 1 plus 23 header bytes gives the 24 bytes written.
					if (_bStartVideo) {
						// send init video command
			    		Arrays.fill(_playback_in_buf, 0, 24, (byte)0);
				    	_playback_in_buf[0] = (byte)0x4d;
				    	_playback_in_buf[1] = (byte)0x4f;
				    	_playback_in_buf[2] = (byte)0x5f;
				    	_playback_in_buf[3] = (byte)0x4f;
				    	_playback_in_buf[4] = (byte)0x04;
				    	_playback_in_buf[6] = _bClientId;
				    	_playback_in_buf[15] = 0x01;
				    	_playback_in_buf[19] = 0x01;
				    	_playback_in_buf[23] = 0x02;
				    	baseOs.write(_playback_in_buf, 0, 24);

	
	    				// Skips replies until one of type 5 with content arrives, or the thread is
	    				// interrupted.
	    				while (!thisThread.isInterrupted()) {
	
	    		    		iContentLen = readResponse(baseIs, (byte)5);
	    	        		if (iContentLen > 0)
	    	        			break;
	    				}
	            	}
	
    				// start stream command
    				Arrays.fill(_playback_in_buf, 0, 24, (byte)0);
			    	_playback_in_buf[0] = (byte)0x4d;
			    	_playback_in_buf[1] = (byte)0x4f;
			    	_playback_in_buf[2] = (byte)0x5f;
			    	_playback_in_buf[3] = (byte)0x4f;
			    	_playback_in_buf[4] = (byte)0x08;
			    	_playback_in_buf[6] = _bClientId;
			    	_playback_in_buf[15] = 0x01;
			    	_playback_in_buf[19] = 0x01;
			    	_playback_in_buf[23] = 0x02;
			    	baseOs.write(_playback_in_buf, 0, 24);

    				while (!thisThread.isInterrupted()) {

    		    		// The content of this type-9 reply stays in the buffer; bytes 2..5 are
    		    		// used below.
    		    		iContentLen = readResponse(baseIs, (byte)9);
    	        		if (iContentLen > 0)
    	        			break;
    				}

					if (thisThread.isInterrupted())
	            		break;
				
	        		// request data stream socket
	    	        playbackSocket = WebCamUtils.createSocketAndConnect(-1, _strUrlRoot, -1, WebCamUtils.CONN_TIMEOUT, lTimeoutMs, false);
	
	        		InputStream is = playbackSocket.getInputStream();
	        		OutputStream os = playbackSocket.getOutputStream();
	
	            	// the 4 bytes after the response code are sent after the MO_V header
					_playback_in_buf[0 + 23] = _playback_in_buf[0 + 2];
					_playback_in_buf[1 + 23] = _playback_in_buf[1 + 2];
					_playback_in_buf[2 + 23] = _playback_in_buf[2 + 2];
					_playback_in_buf[3 + 23] = _playback_in_buf[3 + 2];
	        	
					_playback_in_buf[0] = (byte)'M';
					_playback_in_buf[1] = (byte)'O';
					_playback_in_buf[2] = (byte)'_';
					_playback_in_buf[3] = (byte)'V';
					_playback_in_buf[4] = (byte)0x00;
					_playback_in_buf[5] = (byte)0x00;
					_playback_in_buf[6] = _bClientId;
					_playback_in_buf[7] = (byte)0x00;
					_playback_in_buf[8] = (byte)0x00;
					_playback_in_buf[9] = (byte)0x00;
					_playback_in_buf[10] = (byte)0x00;
					_playback_in_buf[11] = (byte)0x00;
					_playback_in_buf[12] = (byte)0x00;
					_playback_in_buf[13] = (byte)0x00;
					_playback_in_buf[14] = (byte)0x00;
					_playback_in_buf[15] = (byte)0x04;
					_playback_in_buf[16] = (byte)0x00;
					_playback_in_buf[17] = (byte)0x00;
					_playback_in_buf[18] = (byte)0x00;
					_playback_in_buf[19] = (byte)0x04;
					_playback_in_buf[20] = (byte)0x00;
					_playback_in_buf[21] = (byte)0x00;
					_playback_in_buf[22] = (byte)0x00;

	            	// Sends 23 header bytes plus the 4 copied bytes, matching the length 4 at
	            	// offset 15.
	            	os.write(_playback_in_buf, 0, 23+4);

	            	bFailed = false;
            		Ptr<Byte> pPayloadType = new Ptr<Byte>();
	                // Counts passes that reach the talk step; payloads other than video and audio
	                // skip it.
	                int iPlaybackRepositionCount = 0;
		    		while (_bIsPlaybackOn || _bIsRecordOn) {
	
			    		if (thisThread.isInterrupted())
			    			break;
		        		
		        		// While talking in half-duplex, the socket is read only on passes 0..2,
		        		// every 20th pass, or when more than 200 bytes are waiting. For example,
		        		// at count 41 it reads only if available() > 200.
		        		if (!_bIsRecordOn || _bFullDuplex || iPlaybackRepositionCount <= 2 || iPlaybackRepositionCount%20 == 0 || is.available() > 200) {
			    		    iContentLen = readVideoAudioResponse(is, pPayloadType);
				    		if (iContentLen < 0)
				    			break;
			    		
				    		if (_bStartVideo && pPayloadType.get() == 0x01) {
				    			// Frames larger than _lastFrame are dropped, which leaves the
				    			// previous frame in place.
				    			if (iContentLen <= _lastFrame.length) {
						    		synchronized (this) {
						    			System.arraycopy(_playback_in_buf, 0, _lastFrame, 0, iContentLen);
						    			_iLastFrameLength = iContentLen;
						    		}
				    			}
				    		}
				    		else {
				    			// other payloads don't advance the record/keep-alive counter
				    			if (pPayloadType.get() != 0x02)
				    				continue;

						    	// playback audio if playback is enabled or talk is not enabled
					    		if (_bIsPlaybackOn && (!_bIsRecordOn || _bFullDuplex) && _bAudioFocusGained) {
							    	// ADPCM: the decoder returns the sample count that is written
							    	// to the track.
							    	if (!_bG711) {
							    		int iMpDec = natlib.vox_adpcm2linearOrig(NativeLib._voxDecoderState, _playback_in_buf, 0, iContentLen, _playback_out_buf);
							    		audioTrack.write(_playback_out_buf, 0, iMpDec);
							    	}
							    	else {
							    		// A-law decodes one sample per byte, so iContentLen
							    		// samples are written.
							    		natlib.g711_alaw2linearBlock(_playback_in_buf, 0, iContentLen, _playback_out_buf);
							    		audioTrack.write(_playback_out_buf, 0, iContentLen);
							    	}
					    		}
				    		}
				    	}
						
					    // Talk starts only from the third counted pass, and only with a recorder.
					    if (++iPlaybackRepositionCount > 2 && _bIsRecordOn && audioRecord != null) {
						    if (!_bIsCameraRecordOn) {
						    	NativeLib._voxEncoderState = natlib.vox_init(NativeLib._voxEncoderState);
								baseOs.write(START_TALK);
								_bIsCameraRecordOn = true;
						    }
		
						    int iRead = AudioStub.audioRecordReadShort(audioRecord, this, _record_in_buf, 320);
							// A short read ends the streaming loop; since bFailed is false, the
							// outer loop may reconnect.
							if (iRead == 320) {
								if (!_bG711) {
        			    		    int iAdpcm = natlib.vox_linear2adpcm(NativeLib._voxEncoderState, _record_in_buf, 0, iRead, _record_out_buf,
        			    		    		TALK_HEADER.length);

        			    		    // timestamp
        			    		    long ltm = System.currentTimeMillis();
        			    		    // Stores the low 32 bits of the current milliseconds,
        			    		    // little-endian, at header offsets 23..26.
        			    		    _record_out_buf[0x17] = ((byte)((ltm >> 0) & 0xff));
        			    		    _record_out_buf[0x18] = ((byte)((ltm >> 8) & 0xff));
        			    		    _record_out_buf[0x19] = ((byte)((ltm >> 16) & 0xff));
        			    		    _record_out_buf[0x1a] = ((byte)((ltm >> 24) & 0xff));

        			    		    iAdpcm += TALK_HEADER.length;
	        			    	    os.write(_record_out_buf, 0, iAdpcm);
	        			    	}
	        			    	else {
	    	    					// The header is copied again for every packet, because the
	    	    					// A-law encoder below writes its output from offset 0 and
	    	    					// overwrites it.
	    	    					System.arraycopy(TALK_HEADER, 0, _record_out_buf, 0, TALK_HEADER.length);
								    _record_out_buf[36] = 0x40;
								    _record_out_buf[37] = 0x01;
				    	    		os.write(_record_out_buf, 0, TALK_HEADER.length);
	        			    		natlib.g711_linear2alawBlock(_record_in_buf, 0, iRead, _record_out_buf);
	        			    		os.write(_record_out_buf, 0, iRead);
	        			    	}
							}
							else {
								Log.e(TAG, "insufficient audiorecord samples!");
								break;
							}
				    	}
				    	else {
						    // When talk turns off, STOP_TALK is sent once and the flag is reset,
						    // so a later talk sends START_TALK again.
						    if (_bIsCameraRecordOn) {
								baseOs.write(STOP_TALK);
								_bIsCameraRecordOn = false;
						    }
				    	}
		
					    if (iPlaybackRepositionCount % 2000 == 0) {
					        baseOs.write(KEEP_ALIVE);
					    }
	                }
				}
	            catch (Exception e)
	            {
	                Log.e(TAG, "exception", e);
	            }
            
	            finally
	            {
	            	try {
	            		// The flag is set only around the stop writes, and the inner finally
	            		// always clears it.
	            		WebCamUtils.setIgnoreThreadCancelled(true);
		                if (baseSocket != null) {
		                    try {
		                    	OutputStream stopOs = baseSocket.getOutputStream();
			                    stopOs.write(STOP_PLAYBACK);
			                    stopOs.write(STOP_TALK);
			                    stopOs.flush();
							}
							catch (Exception e) {}
		                }
	            	}
	            	finally {
	            		WebCamUtils.setIgnoreThreadCancelled(false);
	            	}

	            	// Both sockets are closed on every exit path, including breaks and exceptions.
	            	CloseUtils.close(baseSocket);
	            	CloseUtils.close(playbackSocket);
				}

	            // reconnect only after streaming has started and while still active
	            if (bFailed || (!_bIsPlaybackOn && !_bIsRecordOn) || thisThread.isInterrupted())
	            	break;
			}
		}
		catch (Exception e) {
            Log.e(TAG, "exception", e);
		}
		finally {
			// The audio objects live across all reconnections and are released only here.
			CloseUtils.close(audioTrack);
			CloseUtils.close(audioRecord);
		}

		// bFailed is never set back to true, so after one streamed connection, later endings
		// report stopped.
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
