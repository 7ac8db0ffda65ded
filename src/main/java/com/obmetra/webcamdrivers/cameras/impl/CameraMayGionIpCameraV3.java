/*
 * Drives one network camera over HTTP and a small RTSP-style command channel. Frames come first
 * from the ffmpeg audio/video pipeline created by createAudio, then from an MJPEG stream, and
 * lastly from single JPEG snapshots. Presets and two-way talk use raw sockets that send
 * SET_PARAMETER requests. Pan, motion, IR light and reboot use plain HTTP requests whose text
 * reply is checked. getBitmap resolves and caches _strRealUrlRoot, which the preset, pan,
 * extra-button, playback and talk-back paths then build on, so it is expected to have run before
 * them.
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
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class CameraMayGionIpCameraV3 extends CameraInterface.Stub implements AudioFfmpeg.PlaybackUrlCallback
{
	/**
	 * Registers this driver under a make and model with the fixed capability mask, and shows a
	 * setup hint to the user.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel, CAPABILITIES);
		}
		
		@Override
		public String getComment() {
			return "Enter stream number in Ch.# field. Lower resolution/fps if audio stutters.";
		}
	}
		
	public static final String CAMERA_MAYGION_IPCAM = "MayGion IP Camera V3";
	public static final String CAMERA_ACROMEDIA_IN010 = "Acromedia IN-010";
	public static final String CAMERA_EZCAM_PT_V2 = "EZCam Pan/Tilt v2";
	public static final String CAMERA_DERICAM_H503 = "Dericam H503";
	public static final String CAMERA_DERICAM_H502 = "Dericam H502";
	public static final String CAMERA_DERICAM_H216 = "Dericam H216";
	public static final String CAMERA_WANSVIEW_NCB521W = "Wansview NCB521W";
	public static final String CAMERA_EASYSE_M2 = "EasySE M2";

	/**
	 * Both paths take the credential query string from m_strUrlPostfix after a "?".
	 */
	static final String URL_PATH_IMAGE = "/snap.jpg";
	static final String URL_PATH_MJPEG = "/videostream.cgi";
	/**
	 * The four slots repeat the username and password so that either parameter spelling the camera
	 * reads gets the credentials.
	 */
	static final String URL_POSTFIX = "usr=%1$s&pwd=%2$s&user=%3$s&password=%4$s";
	static final int CAPABILITIES = 53277;
	
	/**
	 * Starts true and is only cleared after the first MJPEG attempt yields no frame, so one
	 * failure switches this instance to snapshots for good.
	 */
	boolean _bUseMjpeg = true;
	/**
	 * Tri-state cache for getRtspPlaybackUrl: -1 not yet decided, 0 use the HTTP stream, 1 use
	 * RTSP.
	 */
	int _iUseRtsp = -1;
	/**
	 * Open MJPEG response and its stream, kept between getBitmap calls so each call reads only the
	 * next frame; lostFocus closes and clears both.
	 */
	WebCamUtils.CreateSocketResponse _s;
	InputStream _is;
	/**
	 * Frame boundary taken from the MJPEG response headers, falling back to END_MARKER when they
	 * give none.
	 */
	byte[] endMarker;
	
	/**
	 * Sends credentials three ways at once: as the user and password passed to every request, as
	 * query parameters in m_strUrlPostfix, and as a Cookie header in _headers that many requests
	 * reuse.
	 */
	public CameraMayGionIpCameraV3(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword) {
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
		
		// With no username the postfix is empty, but the Cookie header below is still built from
		// whatever getUsername and getPassword return.
		if (strUsername != null && strUsername.length() > 0)
			m_strUrlPostfix = String.format(URL_POSTFIX, this.getUsernameUrlEncoded(), this.getPasswordUrlEncoded(), this.getUsernameUrlEncoded(), this.getPasswordUrlEncoded());
		else
			m_strUrlPostfix = "";

		_headers = new ArrayList<Header>();
		_headers.add(new Header("Cookie", String.format("user=%1$s; password=%2$s; usr=%3$s; pwd=%4$s", getUsername(), getPassword(), getUsername(), getPassword())));
	}
	static final byte[] END_MARKER = "--ww".getBytes(); // default end marker
	
	/**
	 * Takes the first source that works: a frame already decoded by the ffmpeg pipeline, the open
	 * MJPEG stream when in the foreground, or one snapshot otherwise. A failed read or a cancelled
	 * thread closes the stream, so the next call reconnects.
	 */
	public Bitmap getBitmap(int width, int height, boolean bForeground) {
		Bitmap bitmap = getLastFrameFromAudioFfmpeg();
		if (bitmap != null) return bitmap;
		
		// The redirect lookup runs only until it yields a root; while it returns null every call
		// retries it and returns no frame.
		if (_strRealUrlRoot == null)
			_strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
		if (_strRealUrlRoot == null) return null;

		// try to use mjpeg
		if (bForeground && _bUseMjpeg) {
			// try to set resolution to 640x480, do it once
			if (m_bSetResolution != null && m_bSetResolution) {
				// Cleared before the request so the resolution change is sent at most once, even
				// if that request fails.
				m_bSetResolution = false;
				String strUrl = _strRealUrlRoot + "/setvideosize.xml?x=640&y=480";
				WebCamUtils.loadWebCamTextManual(strUrl + "&" + m_strUrlPostfix, getUsername(), getPassword(), _headers, 15000, null);
			}
			
			// open mjpeg connection
			boolean bFirstTime = _s == null;
			// A null stream means this call has to connect, and bFirstTime records that; a read
			// failure on that fresh connection is what turns MJPEG off.
			if (_s == null) {
				String strUrlMjpeg = _strRealUrlRoot + URL_PATH_MJPEG + "?" + m_strUrlPostfix;
				try {
					_s = WebCamUtils.createSocketResponse(strUrlMjpeg, this.getUsername(), this.getPassword(), _headers, WebCamUtils.READ_TIMEOUT, (String)null, true);
					_is = _s.getInputStream();
					endMarker = CameraUtils.getEndMarkerFromHeaders(_s.getResponseHeadersMap(), END_MARKER);
				} catch (Exception e) {
					Log.d(TAG, "create mjpeg connection failed", e);
				}
			}
			// read mjpeg
			if (_s != null) {
				bitmap = null;
				// The scale-down factor comes from the scale state for foreground use and is
				// passed to the decoder, which shrinks the image while decoding.
				int scaleDown = this.getScaleState().getScaleDown(bForeground);
				try {
					bitmap = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, scaleDown, endMarker, null, 0);
				} catch (Exception e) {
				}
				// Closing here makes the next call open a new MJPEG connection instead of reading
				// from a stream left in an unknown position.
				if (bitmap == null || Thread.currentThread().isInterrupted()) { // if cancelled
					lostFocus();
				}
				
				// if problem connecting, use low-res jpg
				if (bFirstTime && bitmap == null) {
					// With _bUseMjpeg now false, the recursive call takes the snapshot branch, so
					// it recurses only once.
					_bUseMjpeg = false;
					if (WebCamUtils.isThreadCancelled() == false) 
						return getBitmap(width, height, bForeground);
				}
			}
			
			// decide once whether the resolution should be set
			if (m_bSetResolution == null) {
				// Decided from the first frame only: a 320-pixel-wide frame with
				// PREFER_QUALITY_OVER_SPEED set gives true, and the next call sends setvideosize
				// once. A null frame or any other case fixes it to false.
				if (bitmap != null && bitmap.getWidth() < 640 && this.isOptionSet(PerCameraBitOptions.PREFER_QUALITY_OVER_SPEED) ) {
					m_bSetResolution = true;
				}
				else
					m_bSetResolution = false;
			}
		} 
		else {
			// try low-res jpg
			lostFocus(); // close any open mjpeg channel
			// Background callers and cameras without MJPEG each pay for a full HTTP request per
			// frame here.
			String strUrlSnapshot = _strRealUrlRoot + URL_PATH_IMAGE + "?" + m_strUrlPostfix;
			int scaleDown = this.getScaleState().getScaleDown(bForeground);
			bitmap = WebCamUtils.loadWebCamBitmapManual(strUrlSnapshot, this.getUsername(), this.getPassword(), scaleDown, null, _headers, null);
		}
		
		return bitmap;
	}

	@Override
	public void lostFocus() {
		// Both fields are nulled so getBitmap treats the stream as closed and reconnects on its
		// next foreground call.
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}
	
	/**
	 * Frames a parameter body as an RTSP SET_PARAMETER request with a fixed CSeq of 2.
	 * Content-Length counts the characters of strParams, so "cmd=startspeak\r\n" gives
	 * "Content-Length: 16".
	 */
	static String getCmdSetParameter(String strParams) {
		String strPrefix = "SET_PARAMETER RTSP/1.0\r\nCSeq: 2\r\nUser-Agent: Master 1.0\r\n";
		String strContentLength = "Content-Length: " + strParams.length() + "\r\n";
		String strPostfix = "Content-Type: text/parameters\r\n\r\n";
		String strFinal = strPrefix 
			+ strContentLength
			+ strPostfix 
			+ strParams;
		return strFinal;
	}
	
	static Socket createCmdSocketConnectInitialize(String strUrlRoot, String strUsername, String strPassword) throws IOException 
	{
		// Connects a raw socket to the camera host with a 15000 ms timeout. On success the caller
		// owns the returned socket and has to close it.
		Socket socket = WebCamUtils.createSocketAndConnect(strUrlRoot, -1, WebCamUtils.CONN_TIMEOUT, 15000);
		boolean bOk = false;
		try {
		InputStream is = socket.getInputStream();
		OutputStream os = socket.getOutputStream();
		
		// These values only fill the URL of the DESCRIBE line; the socket itself is already
		// connected to the host from strUrlRoot.
		String strIp = "1.1.1.1";
		String strPort = "80";

		// setup things
		String strSend = String.format("DESCRIBE rtsp://%1$s:%2$s@%3$s:%4$s/vga.sdp RTSP/1.0\r\n", strUsername, strPassword, strIp, strPort);
		strSend += "CSeq: 1\r\n";
		strSend += "User-Agent: Master 1.0\r\n";
		strSend += "\r\n";
		byte[] buf = ResourceUtils.getReadBuf();

		// initial DESCRIBE handshake, response is read and discarded
		os.write(strSend.getBytes());
		// A single read drains what the camera sends back so later commands start on a fresh
		// exchange; the content is not checked.
		is.read(buf);
		
		bOk = true;
		return socket;
		} finally {
			// Any exception before bOk is set closes the socket here and then propagates to the
			// caller.
			if (!bOk)
				CloseUtils.close(socket);
		}
	}
	
	/**
	 * Opens a fresh command socket for every call and sends the same preset command twice, once
	 * with the key "id" and once with "idx". Success only means both writes went through, since no
	 * reply is read, and any exception gives false.
	 */
	@Override
	public boolean gotoPreset(int presetId) {
		boolean bSuccess = false;
		Socket socket = null;
		try {
			socket = createCmdSocketConnectInitialize(_strRealUrlRoot, getUsername(), getPassword());
			OutputStream os = socket.getOutputStream();
	
			StringBuilder sb = new StringBuilder();
			sb.append("cmd=gotoptzpreset\r\n");
			sb.append("id=" + presetId + "\r\n");
			String strSnd = getCmdSetParameter(sb.toString());
			os.write(strSnd.getBytes());
	
			sb.setLength(0);
			sb.append("cmd=gotoptzpreset\r\n");
			sb.append("idx=" + presetId + "\r\n");
			strSnd = getCmdSetParameter(sb.toString());
			os.write(strSnd.getBytes());
			bSuccess = true;
		} catch (Exception e) {
		} finally {
			CloseUtils.close(socket);
		}
		return bSuccess;
	}
	
	@Override
	public boolean setPreset(int presetId) {
		boolean bSuccess = false;
		// The preset number is used both as the index and as the name. Credentials go only through
		// the request arguments and headers, not through m_strUrlPostfix.
		String strUrl = _strRealUrlRoot + "/setptzpreset.xml"
			+ String.format("?presetIdx=%1$d&name=%2$d", presetId, presetId);
		String strText = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), _headers, 15000);
		// Success needs the reply text to contain "Success>1"; a null reply or any other text
		// gives false.
		if (strText != null && strText.contains("Success>1"))
			bSuccess = true;
		return bSuccess;
	}
	
	/**
	 * Starts continuous movement in one of four directions, wrapped in downCmdStart and downCmdEnd
	 * with the outcome. Any other direction sends nothing and returns false.
	 */
	@Override
	public boolean panKeyDown(PanDirection direction) {
		String strUrl = null;
		switch (direction) {
		case Left:
			strUrl = _strRealUrlRoot + "/moveptz.xml?dir=left";
			break;
		case Right:
			strUrl = _strRealUrlRoot + "/moveptz.xml?dir=right";
			break;
		case Up:
			strUrl = _strRealUrlRoot + "/moveptz.xml?dir=up";
			break;
		case Down:
			strUrl = _strRealUrlRoot + "/moveptz.xml?dir=down";
			break;
		default:
			break;
		}
		
		boolean bSuccess = false;
		if (strUrl != null) {
			downCmdStart();
			bSuccess = WebCamUtils.loadWebCamTextManual(strUrl + "&" + m_strUrlPostfix, getUsername(), getPassword(), _headers, 15000, null) != null;
			downCmdEnd(bSuccess);
		}
		return bSuccess;
	}
	
	/**
	 * Sends the same stop request whatever the direction, and reports success whenever any reply
	 * text came back.
	 */
	@Override
	public boolean panKeyUp(PanDirection direction) {
		String strUrl = _strRealUrlRoot + "/moveptz.xml?dir=stop&" + m_strUrlPostfix;
		return WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), _headers, 15000, null) != null;
	}
	
	/**
	 * Lists other models that use this driver, each mapped to the CAMERA_MAYGION_IPCAM profile.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		CameraProviderInterface.CompatibleMakeModel[] items = {
			new CameraProviderInterface.CompatibleMakeModel("DBPOWER", "DBPOWER IP1030W", CAMERA_MAYGION_IPCAM),
			new CameraProviderInterface.CompatibleMakeModel(" Unknown Brand", "CAM0330", CAMERA_MAYGION_IPCAM),
			new CameraProviderInterface.CompatibleMakeModel(" Unknown Brand", "CAM0542", CAMERA_MAYGION_IPCAM),
			new CameraProviderInterface.CompatibleMakeModel("Cybernova", "Cybernova CN-WIP604MW", CAMERA_MAYGION_IPCAM),
			new CameraProviderInterface.CompatibleMakeModel(" Unknown Brand", "NIP-04", CAMERA_MAYGION_IPCAM),
			new CameraProviderInterface.CompatibleMakeModel("Eye Sight", "Eye Sight ES-IP902W", CAMERA_MAYGION_IPCAM),
			new CameraProviderInterface.CompatibleMakeModel("SkyCam", "SkyCam H264", CAMERA_MAYGION_IPCAM),
			new CameraProviderInterface.CompatibleMakeModel(" Unknown Brand", "ES-IP607WX", CAMERA_MAYGION_IPCAM),
			new CameraProviderInterface.CompatibleMakeModel("DealExtreme", "DealExtreme IP-609mw", CAMERA_MAYGION_IPCAM),
			new CameraProviderInterface.CompatibleMakeModel("KaiCong", "KaiCong Sip1016", CAMERA_MAYGION_IPCAM)
			, new CameraProviderInterface.CompatibleMakeModel("Kasan", "Kasan IP Camera", CAMERA_MAYGION_IPCAM)
		};
		
		return items;
	}
	
	@Override
	public AudioStub createAudio() {
		// Passes this camera as the playback URL callback, so the pipeline can get its stream
		// address from getRtspPlaybackUrl.
		AudioFfmpeg audio = new AudioFfmpeg(this, getUsername(), getPassword());

		// retrieve video through ffmpeg too unless PREFER_QUALITY_OVER_SPEED is set
		if (isOptionSet(PerCameraBitOptions.PREFER_QUALITY_OVER_SPEED) == false) {
			// With video retrieval on, getBitmap returns frames from this pipeline first and skips
			// the MJPEG and snapshot paths.
			audio.setRetrieveVideo(true);
		}
		// The talk-back part copies _strRealUrlRoot as it stands now, so it stays null if
		// getBitmap had not resolved the root before this call.
		audio.setRecordOnlyDelegate(new RecordPart(audio, _strRealUrlRoot, getUsername(), getPassword()));
		
		return audio;
	}

	String _strRealUrlRoot;
	String m_strUrlPostfix;
	/**
	 * Null means not yet decided, true means send the 640x480 request on the next foreground
	 * frame, and false means done or not wanted.
	 */
	Boolean m_bSetResolution;
	ArrayList<Header> _headers;
	
	/**
	 * Sends microphone audio to the camera. recordSocketPlay is called again and again: the first
	 * call sets up the recorder, socket and speak-on command, and each call sends one packet.
	 * recordSocketStop and recordAudioDispose tear down the socket and the recorder separately.
	 */
	public static class RecordPart implements AudioStub.RecordOnlyDelegate 
	{
		Socket _recordSocket = null;
		OutputStream _recordOutputStream = null;
		AudioRecord _record = null;
		NativeLib _recordNativeLib;
		byte[] _record_out_buf;
		AudioStub _parent;
		String _strUrlRoot;
		String _strUsername;
		String _strPassword;
		
		/**
		 * Recorder buffer size in bytes, also used to size both conversion buffers.
		 */
		int _recMinSize;
		short _record_in_buf[];
		
		public RecordPart(AudioStub parent, String strUrlRoot, String strUsername, String strPassword) {
			_parent = parent;
			_strUrlRoot = strUrlRoot;
			_strUsername = strUsername;
			_strPassword = strPassword;
		}
		
		@Override
		public void recordAudioInitialize(AudioStub parent) 
		{
		}
	
		/**
		 * Written verbatim before each packet of audio bytes on the command socket.
		 */
		static final byte[] AUDIO_PREFIX = {0x24, 0x00, 0x01, 0x4c};
		static final int PACKET_SIZE = 332;
		
		/**
		 * Returns false only when the microphone recorder fails to initialize. Otherwise it
		 * returns true, whether or not any samples were read, and socket errors propagate as
		 * exceptions.
		 */
		@Override
		public boolean recordSocketPlay() throws Exception
		{
			// Fetched once and reused for the µ-law conversion in every later call.
			if (_recordNativeLib == null)
				_recordNativeLib = NativeLib.getNativeLib();
		
			if (_recordSocket == null)
			{
				String strCmd;
				
				// The recorder outlives the socket: after recordSocketStop only the socket is
				// rebuilt, and a new recorder is made only after recordAudioDispose.
				if (_record == null) {
					// The nested assignment leaves _recMinSize at the larger of PACKET_SIZE and
					// the platform minimum for 8000 Hz mono 16-bit, so a minimum of 640 stays 640
					// and a minimum of 256 becomes 332.
					_record_in_buf = AudioUtils.getRecordInputBuffer(_recMinSize = Math.max(PACKET_SIZE, _recMinSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT)));
					_record_out_buf = AudioUtils.getRecordOutputBuffer(_recMinSize*2);
					_record = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, _recMinSize );
						
					// test if success
					int state = _record.getState();
					// A recorder that did not initialize is released at once, so the next call
					// starts setup again from scratch.
					if (state != AudioRecord.STATE_INITIALIZED) {
						_record.release();
						_record = null;
						return false;
					}
					_record.startRecording();
				}
	
				// Each talk session runs on its own command socket, which stays open across calls
				// until recordSocketStop.
				_recordSocket = createCmdSocketConnectInitialize(_strUrlRoot, _strUsername, _strPassword);
				_recordOutputStream = _recordSocket.getOutputStream();
				
				// send speak on command
				strCmd = CameraMayGionIpCameraV3.getCmdSetParameter("cmd=startspeak\r\n");
				// The reply to the speak-on command is read once and dropped before any audio is
				// sent.
				_recordOutputStream.write(strCmd.getBytes());
				InputStream is = _recordSocket.getInputStream();
				byte[] buf = new byte[1024];
				is.read(buf);
			}	
			
			// Reads up to PACKET_SIZE samples. A count of zero or less sends nothing, but the call
			// still returns true.
			int read = AudioStub.audioRecordReadShort(_record, _parent, _record_in_buf, PACKET_SIZE);
			if (read > 0) {
				// translate data into ulaw/packetize
				_recordNativeLib.g711_linear2ulawBlock(_record_in_buf, 0, read, _record_out_buf); // translate into ulaw
				
				// send out data
				_recordOutputStream.write(AUDIO_PREFIX);
				// µ-law uses one byte per sample, so the packet holds exactly read bytes after the
				// prefix.
				_recordOutputStream.write(_record_out_buf, 0, read);
			}
			
			return true;
		}
		
		/**
		 * Releases only the microphone; the command socket is handled by recordSocketStop.
		 */
		@Override
		public void recordAudioDispose() 
		{
			// stop recording
			if (_record != null) {
				try {
					_record.stop();
					_record.release();
				} catch (Exception e) {}
				_record = null;
			}
		}
		
		/**
		 * Safe to call when nothing is open. It sends the speak-off command if a stream exists,
		 * then closes and nulls both the stream and the socket so the next recordSocketPlay
		 * reconnects.
		 */
		@Override
		public void recordSocketStop()
		{
			String strCmd;
			if (_recordOutputStream != null || _recordSocket != null)
			{
				// send speak off command
				if (_recordOutputStream != null) {
					try {
						// Ignoring thread cancellation lets the speak-off command and its reply go
						// through even when a cancelled thread is stopping the session. The
						// finally block turns the flag back off, and errors are swallowed so the
						// sockets still close.
						WebCamUtils.setIgnoreThreadCancelled(true);
						strCmd = CameraMayGionIpCameraV3.getCmdSetParameter("cmd=stopspeak\r\n");
						_recordOutputStream.write(strCmd.getBytes());
						InputStream is = _recordSocket.getInputStream();
						byte[] buf = new byte[1024];
						is.read(buf);
					} catch (Exception e) {
					} finally {
						WebCamUtils.setIgnoreThreadCancelled(false);
					}
				}
				CloseUtils.close(_recordOutputStream);
				_recordOutputStream = null;
				CloseUtils.close(_recordSocket);
				_recordSocket = null;
			}
		}
		
	}

	/**
	 * Decides once per instance between the HTTP stream and RTSP and caches the choice in
	 * _iUseRtsp. For example, a camera instance of "2" selects RTSP without any probe.
	 */
	@Override
	public String getRtspPlaybackUrl() {
		if (_iUseRtsp < 0) {
			// a positive stream number in the instance field selects RTSP
			int camId = StringUtils.toint(this.m_strCamInstance, -1);
			if (camId > 0) {
				_iUseRtsp = 1;
			}
		}

		// This HTTP stream URL is returned as is unless RTSP gets chosen.
		String strUrl = _strRealUrlRoot
			+ "/videostream.asf?" + m_strUrlPostfix + "&rate=1"
			;

		// detect if uses RTSP, if RTSP not already detected above
		if (_iUseRtsp < 0) {
			_iUseRtsp = 0;
			
			// if the request fails or the server sends back text,
			// the stream is not usable over http and RTSP is used instead
			boolean bTextContent = false;
			int statusCode;
			Ptr<List<Header>> ppHeaders = new Ptr<List<Header>>(); 
			// Probes the stream with a request that reads only the status code and headers, not
			// the media body.
			statusCode = WebCamUtils.getStatusAndHeadersOnly(strUrl, getUsername(), getPassword(), null, ppHeaders, null);
			
			String strContentTypeHeader;
			if (ppHeaders.get() == null)
				strContentTypeHeader = null;
			else
				strContentTypeHeader = WebCamUtils.getHeaderValue(ppHeaders.get(), "Content-Type");
			// A status of 404, or a 200 whose Content-Type starts with "text", selects RTSP. A 200
			// with no Content-Type header keeps the HTTP stream.
			if (statusCode != 200 || (strContentTypeHeader != null && strContentTypeHeader.startsWith("text")))
				bTextContent = true;
			
			if (bTextContent)
				_iUseRtsp = 1;
		}
		
		// create rtsp connect url
		if (_iUseRtsp == 1) {
			// stream number N maps to rtsp path /N-1, so stream 1 is /0
			int camNumber = StringUtils.toint(this.m_strCamInstance, 1) - 1;
			// Built from the configured m_strUrlRoot, not from the redirect-resolved root, and
			// with port 80 passed to replaceDefaultPort for the RTSP form.
			strUrl = CameraStubRtsp.convertHttpUrlToRtsp(WebCamUtils.replaceDefaultPort(m_strUrlRoot + String.format("/%1$d", camNumber), 80), getUsername(), getPassword(), false, false);
		}

		return strUrl;
	}

	/**
	 * Top-level extra buttons; each one opens the submenu that getExtraButtonList returns for its
	 * label.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[] {
		ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS, 
		ExtraButtons.EXTRA_LABEL.MORE_OPTIONS, 
		ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS,
	};
	
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabelsMore = new ExtraButtons.EXTRA_LABEL[] {
		ExtraButtons.EXTRA_LABEL.REBOOT, 
	};
	
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabelsLight = new ExtraButtons.EXTRA_LABEL[] {
		ExtraButtons.EXTRA_LABEL.LIGHT_OFF, 
		ExtraButtons.EXTRA_LABEL.LIGHT_ON, 
		ExtraButtons.EXTRA_LABEL.LIGHT_AUTO, 
	};

	
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int id) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, id);
	}
	
	/**
	 * Matches labels by text; any label outside the three menus gets null.
	 */
	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String label) {
		if (ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS.getLabel().equals(label))
			return ExtraButtons.g_extraLabelsMotion;
		else if (ExtraButtons.EXTRA_LABEL.MORE_OPTIONS.getLabel().equals(label))
			return g_extraLabelsMore;
		else if (ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(label))
			return g_extraLabelsLight;
		else return null;
	}
	
	/**
	 * Sends one setting change and returns whether the reply contains "<Success>1". Labels with no
	 * case here, and a motion toggle whose current settings could not be read, return false
	 * without sending anything.
	 */
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL label) 
	{
		String strUrl = null;
		switch(label) {
		case MOTION_ON:
		case MOTION_OFF:
			int nEnable = 0;
			if (label == ExtraButtons.EXTRA_LABEL.MOTION_ON ) {
				nEnable = 1;
			}
			// Reads the current motion settings first because the set request has to resend them
			// all, not only the enable flag.
			String strXml = WebCamUtils.loadWebCamTextManual(_strRealUrlRoot + "/md.xml", getUsername(), getPassword(), 15000);
			if (strXml != null) {
				int oldEnable = StringUtils.toint(StringUtils.getValueBetween(strXml, "<Enable>", "<"));
				// Returns true without writing when the camera is already in the requested state.
				if (oldEnable == nEnable)
					return true;
				
				// copy the current motion settings, only the enable flag changes
				String strFtpAlarm = StringUtils.getValueBetween(strXml, "<FtpAlarm>", "<");
				String strEmailAlarm = StringUtils.getValueBetween(strXml, "<EmailAlarm>", "<");
				StringUtils.getValueBetween(strXml, "<EmailAlarmInterval>", "<");
				String strHttpAlarm = StringUtils.getValueBetween(strXml, "<HttpAlarm>", "<");
				String strSensitivity = StringUtils.getValueBetween(strXml, "<Sensitivity>", "<");
				String strDuration = StringUtils.getValueBetween(strXml, "<Duration>", "<");
				String strWeekHourCfg = StringUtils.getValueBetween(strXml, "<WeekHourCfg>", "<");
				String strMask0 = StringUtils.getValueBetween(strXml, "<Mask0>", "<");
				String strMask1 = StringUtils.getValueBetween(strXml, "<Mask1>", "<");
				String strMask2 = StringUtils.getValueBetween(strXml, "<Mask2>", "<");

				// Every copied value goes into the query string exactly as found in the XML,
				// without any further encoding.
				strUrl = _strRealUrlRoot + String.format("/setmd.xml?enable=%1$d&EmailAlarm=%2$s&FtpAlarm=%3$s&HttpAlarm=%4$s&Sensitivity=%5$s&Duration=%6$s&Mask0=%7$s&Mask1=%8$s&Mask2=%9$s&WeekHourCfg=%10$s"
						, nEnable, strEmailAlarm, strFtpAlarm, strHttpAlarm, strSensitivity, strDuration, strMask0, strMask1, strMask2, strWeekHourCfg
					);
			}
			break;
		// Each light option sets automode and open together: off is 0/0, on is 0/1, and auto is
		// 1/1.
		case LIGHT_OFF:
			strUrl = _strRealUrlRoot + "/setirled.xml?automode=0&open=0";
			break;
		case LIGHT_ON:
			strUrl = _strRealUrlRoot + "/setirled.xml?automode=0&open=1";
			break;
		case LIGHT_AUTO:
			strUrl = _strRealUrlRoot + "/setirled.xml?automode=1&open=1";
			break;
		case REBOOT:
			strUrl = _strRealUrlRoot + "/reboot.xml";
			break;
		}
			
		// the camera answers with "<Success>1" on success
		if (strUrl != null) {
			String strResult = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			return StringUtils.contains(strResult, "<Success>1");
		} else
			return false;
	}
}
