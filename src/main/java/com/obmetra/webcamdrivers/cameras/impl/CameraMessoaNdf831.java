/*
 * Gets images, audio and camera control from one camera over HTTP CGI requests, with RTSP as a
 * further video source. getBitmap picks a source on each call. If the Ch.# field is "2" (decided
 * once, on the first call), foreground frames come from the superclass's RTSP stream. Otherwise
 * foreground frames come from an MJPEG socket that stays open between calls, and other requests
 * fetch single JPEG snapshots. The MJPEG stream also carries audio/wav parts, which
 * CustomBitmapReader removes from the stream. The first such part fixes the playback encoding that
 * createAudio needs. Talk-back opens the microphone and a hand-built streaming POST on the first
 * recordSocketPlay call, and each later call sends one encoded block.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.audio.NativeLib;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;

public class CameraMessoaNdf831 extends CameraStubRtsp {
    public static final String CAMERA_MESSOA_NDF831 = "Messoa NDF831";
    public static final String CAMERA_AIRLIVE_POE_5010HD = "AirLive POE-5010HD";
    public static final String CAMERA_KTC_IP_CAMERA = "KT&C IP Camera";
    final static int CAPABILITIES = 54045;
    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String strMake, String strModel) {
        	super(strMake,strModel,CAPABILITIES);
        }
        @Override
    	public String getComment() {
    		return "Enter stream number in Ch.# field.";
    	}
        @Override
        public boolean isDvr() {
        	return false;
        }
    }
	public CameraMessoaNdf831(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword) {
		super(cameraProvider,strUrlRoot,strUsername,strPassword);
		getScaleState().setInitialScaleDown(2, 4);
		// One reader per camera is passed to every MJPEG read, so audio parts in the stream reach
		// this instance's audio object.
		_customBitmapReader = new CustomBitmapReader();
	}
	final static String URL_PATH_MJPEG = "/ipcam/mjpeg.cgi";
	final static String URL_PATH_IMAGE = "/ipcam/jpeg.cgi";
	final static ExtraButtons.EXTRA_LABEL g_extraLabels[] = {ExtraButtons.EXTRA_LABEL.FOCUS_DECR,ExtraButtons.EXTRA_LABEL.FOCUS_INCR};
	/**
	 * Boundary bytes for the current MJPEG connection, taken from its response headers with
	 * END_MARKER as fallback; refreshed on each reconnect.
	 */
	byte[] endMarker;
	CustomBitmapReader _customBitmapReader;
	@Override
	protected String getRtspUrl(int iBitmapWidth,int iBitmapHeight,boolean bForeground) {
		// The size and foreground arguments are not used; the URL is always the HTTP root plus
		// "/h264", converted to RTSP with the credentials.
		String strRtspUrl = m_strUrlRoot + "/h264";
		return convertHttpUrlToRtsp(strRtspUrl, getUsername(),getPassword(),false,true);
	}
	/**
	 * Cleared when opening the MJPEG connection fails or its first read yields no image; nothing
	 * in this class sets it back, so later foreground calls use snapshots.
	 */
	boolean m_bUseMjpeg = true;
	/**
	 * -1 means not yet decided, 0 means HTTP and 1 means RTSP. Because it is fixed on the first
	 * getBitmap, changing the channel afterwards has no effect. createAudio called before that
	 * sees -1 and does not take the RTSP audio path.
	 */
	int _iUseRtsp = -1;
	/**
	 * Open MJPEG connection and its stream, kept across foreground calls; both are null when
	 * closed, and lostFocus closes them.
	 */
	WebCamUtils.CreateSocketResponse _s;
	InputStream _is;
	public Bitmap getBitmap(int BitmapWidth,int BitmapHeight,boolean bForeground) {
		// stream 2 is only available through rtsp
		if (_iUseRtsp < 0) {
			if (StringUtils.equals("2", m_strCamInstance))
				_iUseRtsp = 1;
			else 
				_iUseRtsp = 0;
		}
		Bitmap bmp = null;
		if (bForeground && _iUseRtsp == 1) {
			bmp = super.getBitmap(BitmapWidth, BitmapHeight, bForeground);
		}
		else if (bForeground && m_bUseMjpeg) {
			// Records whether this call opened the socket. A failure on a fresh connection
			// disables MJPEG, while a failure on a reused one only closes it so the next call
			// reconnects.
			boolean bCreateConnection = _s == null; 
			if (_s == null) {
		        String strRequestUrl = m_strUrlRoot + URL_PATH_MJPEG;
				try {
					_s = WebCamUtils.createSocketResponse(strRequestUrl, getUsername(),getPassword(), null, WebCamUtils.READ_TIMEOUT, (String) null, true);
					_is = _s.getInputStream();
					endMarker = CameraUtils.getEndMarkerFromHeaders(_s.getResponseHeadersMap(), END_MARKER);
				}
				catch (Exception ex) {
					Log.d(TAG,"create mjpeg connection failed",ex);
					m_bUseMjpeg = false;
				}
			}
			if (_s != null) {
				int iScaleDown = getScaleState().getScaleDown(bForeground);
		        // Audio parts come back as the loading placeholder and are skipped. The loop ends
		        // at the first image, a read exception or an interruption, or after 100 parts that
		        // were not images.
		        for(int i=0;i<100;i++) {
		            try {
		                if (Thread.currentThread().isInterrupted()) {
		                    break;
		                }
		            	bmp = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, _customBitmapReader,0);
		            	if (bmp == LastBitmapCache.getBitmapLoading(null))
		            		continue;
		            	break;
		            }
		            catch (Exception ex) {
		            	break;
		            }
		        }
	            // Closing here makes the next foreground call open a new connection.
	            if (bmp == null || Thread.currentThread().isInterrupted()) {
	            	lostFocus();
	            }
	            
	            // Example: the first call opens the stream and the read fails, so the flag is
	            // cleared and the recursive call goes to the snapshot branch; recursion is one
	            // level deep because the flag is now false.
	            if (bCreateConnection && bmp == null) {
	            	m_bUseMjpeg = false;
					if (!Thread.currentThread().isInterrupted())
						bmp = getBitmap(BitmapWidth, BitmapHeight, bForeground);
	            }
			}
		}
		else {
			// Closes any open MJPEG stream, and through super.lostFocus the superclass's stream,
			// before the one-shot snapshot.
			lostFocus();
			String strRequestUrl = m_strUrlRoot + URL_PATH_IMAGE;
			int iScaleDown = getScaleState().getScaleDown(bForeground);
			bmp = WebCamUtils.loadWebCamBitmapManual(strRequestUrl, getUsername(), getPassword(), iScaleDown);
		}
		return bmp;
	}
	public void lostFocus() {
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
		// The superclass release runs after the MJPEG socket is closed, so one call stops every
		// stream source.
		super.lostFocus();
	}
	public boolean gotoPreset(int preset) {
		// Returns true whatever the camera replies.
		String strLoadUrl = m_strUrlRoot + String.format("/ptz_preset_sm.cgi?call_reason=21&set_name=&set_data1=%1$d",preset);
		WebCamUtils.loadWebCamTextManual(strLoadUrl, getUsername(), getPassword(), 15000);
		return true;
	}
	public boolean setPreset(int preset) {
		// The preset number is sent both as the preset name and as the slot.
		String strLoadUrl = m_strUrlRoot + String.format("/ptz_preset_sm.cgi?call_reason=1&set_name=%1$d&set_data1=%1$d&set_data2=5",preset);
		WebCamUtils.loadWebCamTextManual(strLoadUrl, getUsername(), getPassword(), 15000);
		return true;
	}
	public boolean panKeyDown(PanDirection direction) {
		boolean bResult = true;
		String strLoadUrl = null;
		switch(direction) {
		case Down:
			// Moves continue at speed 50 until panKeyUp sends "0%2C0" (%2C is an encoded comma
			// between pan and tilt). Directions outside these four return false without a request.
			strLoadUrl = m_strUrlRoot + "/ptz.cgi?continuouspantiltmove=0%2C-50";
			break;
		case Left:
			strLoadUrl = m_strUrlRoot + "/ptz.cgi?continuouspantiltmove=-50%2C0";
			break;
		case Right:
			strLoadUrl = m_strUrlRoot + "/ptz.cgi?continuouspantiltmove=50%2C0";
			break;
		case Up:
			strLoadUrl = m_strUrlRoot + "/ptz.cgi?continuouspantiltmove=0%2C50";
			break;
		}
		if (strLoadUrl != null)
			bResult = WebCamUtils.loadWebCamTextManual(strLoadUrl, getUsername(), getPassword(), 15000) != null;
		else
			bResult = false;
		return bResult;
	}
	public boolean panKeyUp(PanDirection direction) {
		// The same stop request is sent whatever the direction.
		String strLoadUrl = m_strUrlRoot + "/ptz.cgi?continuouspantiltmove=0%2C0";
		String strText = WebCamUtils.loadWebCamTextManual(strLoadUrl, getUsername(), getPassword(), 15000);
		return strText != null;
	}
	
	public boolean zoomKeyDown(CameraInterface.ZOOM zoom) {
		boolean bResult = true;
		String strLoadUrl = null;
		switch(zoom) {
		case IN:
			// On this camera, zooming in uses the negative speed and zooming out the positive one.
			strLoadUrl = m_strUrlRoot + "/ptz.cgi?continuouszoommove=-50";
			break;
		case OUT:
			strLoadUrl = m_strUrlRoot + "/ptz.cgi?continuouszoommove=50";
			break;
		}
		if (strLoadUrl != null)
			bResult = WebCamUtils.loadWebCamTextManual(strLoadUrl, getUsername(), getPassword(), 15000) != null;
		else
			bResult = false;
		return bResult;
	}
	public boolean zoomKeyUp(CameraInterface.ZOOM zoom) {
		String strLoadUrl = m_strUrlRoot + "/ptz.cgi?continuouszoommove=0";
		String strText = WebCamUtils.loadWebCamTextManual(strLoadUrl, getUsername(), getPassword(), 15000);
		return strText != null;
	}
	
	
	public boolean setRelay(int iRelayIndex,boolean on) {
		String strRequestUrl = m_strUrlRoot + "/man_alarm.cgi?action=2";
		String strText = WebCamUtils.loadWebCamTextManual(strRequestUrl, getUsername(), getPassword(), 15000);
		return strText != null;
	}

	String _strUrlRecord;
	NativeLib _recordNativeLib;
	
	AudioPushBlocks.ENCODING _audioEncoding;
	public AudioStub createAudio() {
		// recordSocketPlay reads this URL, so createAudio must run before talk-back starts.
		_strUrlRecord = m_strUrlRoot + "/ipcam/audio_transmit.cgi";
		if (_iUseRtsp == 1)
			return (AudioPushBlocks) super.createAudio();
		// The encoding is known only after CustomBitmapReader has met an audio part, so audio
		// stays unavailable until a foreground MJPEG read has passed one.
		if (_audioEncoding == null)
			return null;
		AudioPushBlocks audio = new AudioPushBlocks(_audioEncoding,2048);
		audio.setRecordOnlyDelegate(this);
		return audio;
	}
	
	// audio parts arrive inside the mjpeg stream
	public class CustomBitmapReader implements WebCamUtils.BitmapPreDecoder {
		public byte[] preDecode(byte[] data) {
			return data;
		}

		public Bitmap customReadBitmapFromInputStream(String strHeaders, int contentLength, InputStream is,
				boolean bCloseInputStream, int iScaleDown, byte[] bufEndMarker) throws IOException {
			// only handle wav files
			if (!strHeaders.contains("audio/wav"))
				return null;
			// Set once, from the first audio part. G.726 headers with "32000" give G726_32K, those
			// with "24000" give G726_24K, and other G.726 headers give G726_16K. Otherwise "A-LAW"
			// gives G711a and anything else G711.
			if (_audioEncoding == null)
				if (strHeaders.contains("G.726")) {
					if (strHeaders.contains("32000"))
						_audioEncoding = AudioPushBlocks.ENCODING.G726_32K;
					else
					if (strHeaders.contains("24000"))
						_audioEncoding = AudioPushBlocks.ENCODING.G726_24K;
					else
						_audioEncoding = AudioPushBlocks.ENCODING.G726_16K;
				}
				else
					if (strHeaders.contains("A-LAW"))
						_audioEncoding = AudioPushBlocks.ENCODING.G711a;
					else
						_audioEncoding = AudioPushBlocks.ENCODING.G711;
			// Without an AudioPushBlocks the body is skipped, so in both cases the stream moves
			// past this part to the next boundary.
			synchronized(_audioLock) {
				if (_audio != null && _audio instanceof AudioPushBlocks) {
					AudioPushBlocks audio = (AudioPushBlocks)_audio;
					byte[] in_buf = audio.getPlaybackInBuf();
					int iAudioLen = ResourceUtils.readIntoBuffer(is,in_buf,0,contentLength);
					// Data read while the microphone is off is dropped, but reading it keeps the
					// stream aligned.
					if (iAudioLen > 0 && isMicrophoneOn() && audio != null)
						audio.addPlaybackBlock(in_buf,0,iAudioLen);
				}
				else
					ResourceUtils.skipBytes(is,contentLength);
			}
			if (bCloseInputStream)
				CloseUtils.close(is);
			// The placeholder tells getBitmap's loop that this part was not an image, so it keeps
			// reading.
			return LastBitmapCache.getBitmapLoading(null);
		}
	
	}

	/**
	 * Talk-back state. A null socket means no POST is open. _record outlives recordSocketStop, so
	 * a reconnect reuses the running microphone.
	 */
	Socket _recordSocket = null;
	OutputStream _recordOutputStream = null;
	short _record_in_buf[];
	byte _record_out_buf[];
	int _recMinSize;
	public void recordAudioInitialize(AudioStub audio) {
	}
	AudioRecord _record = null;
	public boolean recordSocketPlay() throws Exception {
		if (_recordNativeLib == null)
			_recordNativeLib = NativeLib.getNativeLib();
		if (_recordSocket == null) {
			if (_record == null) {
				// Buffer size is PACKET_SIZE or the platform minimum for 8 kHz mono 16-bit,
				// whichever is larger; the output buffer is four times that.
				_recMinSize = Math.max(PACKET_SIZE, AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT));
				_record_in_buf = AudioUtils.getRecordInputBuffer(_recMinSize);
				_record_out_buf = AudioUtils.getRecordOutputBuffer(_recMinSize*4);
				_record = new AudioRecord(MediaRecorder.AudioSource.MIC,8000,AudioFormat.CHANNEL_CONFIGURATION_MONO,AudioFormat.ENCODING_PCM_16BIT,_recMinSize);
				// On failure the recorder is released and false returned before any socket is
				// opened, so the next call tries again from scratch.
				if (_record.getState() != AudioRecord.STATE_INITIALIZED) {
					_record.release();
					_record = null;
					return false;
				}
				_record.startRecording();
			}
			URL url = new URL(_strUrlRecord);
			boolean useSSL = url.getProtocol().startsWith("https");
			String host = url.getHost();
			int port = url.getPort();
			if (port < 0)
				port = useSSL ? 443 : 80;
			String query = url.getQuery() != null ? "?" + url.getQuery() : "";
			String path = url.getPath() + query;
			// A plain socket is used, and the request headers are written by hand below.
			_recordSocket = WebCamUtils.createSocketAndConnect(host, port, useSSL, WebCamUtils.CONN_TIMEOUT, 15000);
			_recordOutputStream = _recordSocket.getOutputStream();
			// open-ended POST, the audio is streamed as body
			StringBuilder sb = new StringBuilder();
			sb.append("POST " + path + " HTTP/1.1\r\n");
			sb.append("Content-Type: audio/basic\r\n");
			sb.append("Content-Length: 9995999\r\n");
			sb.append("User-Agent: KtncNcSDKt\r\n");
			sb.append("Host: " + host + "\r\n");
			sb.append("Connection: Keep-Alive\r\n");
			sb.append("Cache-Control: no-cache\r\n");
			String strBasicAuthData = WebCamUtils.getBasicAuthString(getUsername(), getPassword());
			// The Authorization header is added only when getBasicAuthString returns non-null.
			if (strBasicAuthData != null) {
				sb.append("Authorization: Basic ");
				sb.append(strBasicAuthData);
				sb.append("\r\n");
			}
			sb.append("\r\n");
			_recordOutputStream.write(sb.toString().getBytes());
		}
		
		// Each call reads one block from the microphone and sends it; it returns true even when
		// nothing was read.
		int iBytesRead = AudioStub.audioRecordReadShort(_record,_audio,_record_in_buf,_recMinSize );
		if (iBytesRead > 0) {
			// μ-law turns each 16-bit sample into one byte, so the same count of bytes is written.
			_recordNativeLib.g711_linear2ulawBlock(_record_in_buf,0,iBytesRead,_record_out_buf);
			_recordOutputStream.write(_record_out_buf,0,iBytesRead);
		}
		return true;
	}
	public void recordSocketStop() {
		// Only the socket closes here; the microphone keeps running until recordAudioDispose.
		if (_recordOutputStream != null || _recordSocket != null) {
			CloseUtils.close(_recordOutputStream);
			_recordOutputStream = null;
			CloseUtils.close(_recordSocket);
			_recordSocket = null;
		}
	}
	public void recordAudioDispose() {
		if (_record != null) {
			try {
				// Errors from stop or release are ignored, and _record is cleared either way.
				_record.stop();
				_record.release();
			}
			catch (Exception ex) {
			}
			_record = null;
		}
	}
	


	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels,iIndex);
	}

	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extraLabel) {
		boolean bResult = true;
		String strLoadUrl = null;
		switch(extraLabel) {
		case FOCUS_DECR:
			// Each recognised label returns true whether or not the request succeeds. FOCUS_DECR
			// sends +50 and FOCUS_INCR sends -50.
			strLoadUrl = m_strUrlRoot + "/ptz.cgi?continuousfocusmove=50";
			break;
		case FOCUS_INCR:
			strLoadUrl = m_strUrlRoot + "/ptz.cgi?continuousfocusmove=-50";
			break;
		}
		if (strLoadUrl != null)
			WebCamUtils.loadWebCamTextManual(strLoadUrl, getUsername(), getPassword(), 15000);
		else
			bResult = false;
		return bResult;
	}

	public boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL extraLabel) {
		boolean bResult = true;
		String strLoadUrl = null;
		switch(extraLabel) {
		case FOCUS_DECR:
		case FOCUS_INCR:
			// Both focus buttons stop with the same zero-speed request.
			strLoadUrl = m_strUrlRoot + "/ptz.cgi?continuousfocusmove=0";
			break;
		}
		if (strLoadUrl != null)
			WebCamUtils.loadWebCamTextManual(strLoadUrl, getUsername(), getPassword(), 15000);
		else
			bResult = false;
		return bResult;
	}
	
	
	/**
	 * Lower bound for the recorder buffer size in recordSocketPlay.
	 */
	final static int PACKET_SIZE = 1448;

}
