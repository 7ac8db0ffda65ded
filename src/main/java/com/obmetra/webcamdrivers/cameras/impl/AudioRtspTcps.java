/*
 * Runs a two-way audio session with a camera on one thread: run() may open an RTSP-over-TCP
 * playback connection through a camera driver, pulls bitmaps from it each pass, and hands all
 * microphone work to a RecordOnlyDelegate. RecordPart is such a delegate: it opens its own RTSP
 * socket, negotiates DESCRIBE, SETUP and PLAY with the ONVIF backchannel required, picks an
 * encoding from the SDP backchannel stream, then repeatedly reads 8 kHz mono PCM from the
 * microphone, encodes it and writes interleaved RTP packets. run() owns the loop and calls the
 * delegate in the order initialize, play or stop per pass, stop and dispose on teardown. The
 * playback and record flags inherited from AudioStub control when the loops end.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.obmetra.audio.AudioPlaybackListener;
import com.obmetra.audio.AudioStub;
import com.obmetra.audio.NativeLib;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.mpeg4.RtspUtils;
import com.obmetra.webcamdrivers.DigestAuthUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class AudioRtspTcps extends AudioStub implements AudioStub.RecordOnlyDelegate, AudioPlaybackListener {
	/**
	 * The log tag is the package name, not the class name.
	 */
	static final String TAG = AudioRtspTcps.class.getPackage().getName(); 
	/**
	 * Receives all record calls; while it is null the record methods do nothing and
	 * recordSocketPlay reports false.
	 */
	RecordOnlyDelegate _recordOnlyDelegate;
	/**
	 * Playback URL; while null, run() asks _callback for one before connecting.
	 */
	String _strPlayback;
	AudioFfmpeg.PlaybackUrlCallback _callback;
	String _strUsername;
	String _strPassword;
	/**
	 * Playback driver, created by run() on the first pass with playback on and set back to null
	 * whenever it is torn down.
	 */
	private CameraStubRtspManualOverTcp _rtspOverTcps;
	/**
	 * When true, a missing frame ends the session pass; it is also passed to the driver as its
	 * audio mode.
	 */
	boolean _bRetrieveVideo;
	/**
	 * True once getLastVideoFrame has handed out the current frame; run() sets it false each time
	 * it stores a new one.
	 */
	volatile boolean _bLastVideoFrameRetrieved;
	/**
	 * Volatile so a frame stored by the thread running run() is seen by callers of the getters.
	 */
	volatile Bitmap _lastVideoFrame;

	public AudioRtspTcps(String strPlayback, String strUsername, String strPassword) {
		_strPlayback = strPlayback;
		_callback = null;
		_strUsername = strUsername;
		_strPassword = strPassword;
		_rtspOverTcps = null;
		_bRetrieveVideo = false;
		_bLastVideoFrameRetrieved = false;
		_lastVideoFrame = null;
	}
	
	public AudioRtspTcps(AudioFfmpeg.PlaybackUrlCallback callback, String strUsername, String strPassword) {
		_strPlayback = null;
		_callback = callback;
		_strUsername = strUsername;
		_strPassword = strPassword;
		_rtspOverTcps = null;
		_bRetrieveVideo = false;
		_bLastVideoFrameRetrieved = false;
		_lastVideoFrame = null;
	}
	
	/**
	 * Only clears the URL when a callback exists, so a fixed URL from the first constructor
	 * survives; the next run() then asks the callback again.
	 */
	public void resetPaths() {
		if (_callback != null)
			_strPlayback = null;
	}
	
	public void setRetrieveVideo(boolean bVal) {
		_bRetrieveVideo = bVal;
	}
	
	public boolean getRetrieveVideo() {
		return _bRetrieveVideo;
	}
	
	/**
	 * Hands out each new frame at most once: a second call returns null until run() stores another
	 * frame.
	 */
	public Bitmap getLastVideoFrame() {
		if (_bLastVideoFrameRetrieved)
			return null;
		_bLastVideoFrameRetrieved = true;
		return _lastVideoFrame;
	}

	/**
	 * Returns the newest frame whether or not it was already handed out, or null before the first
	 * frame arrives.
	 */
	public Bitmap getLastGoodVideoFrame() {
		return _lastVideoFrame;
	}
	
	@Override
	public void run() {
		// The delegate gets this object as its parent before any other record call.
		recordAudioInitialize(this);
		Thread thisThread = Thread.currentThread();
		// Starts true and is only ever set false, so failure notices are sent only when no
		// playback or record step succeeded during the whole run.
		boolean bPlaybackFailed = true;
		do {
			try {
				do {
					try {
						// Playback runs when recording is off or in full duplex; in half duplex
						// the record socket is stopped first so only one direction is active at a
						// time.
						if (!_bIsRecordOn || _bFullDuplex) {
							if (!_bFullDuplex)
								recordSocketStop();
							if (_bIsPlaybackOn && _rtspOverTcps == null) {
								// If the callback also returns null, the break leaves the inner
								// loop with no driver and the session ends as failed on a first
								// pass.
								if (_strPlayback == null && _callback != null)
									_strPlayback = _callback.getRtspPlaybackUrl();
								if (_strPlayback == null)
									break; //while
								CameraProviderInterface provider = CameraFactory.getSingleton().getProvider(" Generic RTSP over TCP (w/SSL)");
								_rtspOverTcps = new CameraStubRtspManualOverTcp(provider, _strPlayback, _strUsername, _strPassword);
								_rtspOverTcps.setAudioMode(getRetrieveVideo());
								// On a failed connect the driver is fully released and cleared
								// here, so discardRealRtspDriver in the finally block has nothing
								// left to do.
								if (!_rtspOverTcps.connect(640, 480, true)) {
									CameraUtils.disconnect(_rtspOverTcps, true, true);
									CameraUtils.logout(_rtspOverTcps);
									CameraUtils.discard(_rtspOverTcps);
									_rtspOverTcps = null;
									break; //while
								}
								// Passes this object, whose playbackFailed clears _bIsPlaybackOn
								// and so lets the loops end.
								_rtspOverTcps.turnMicrophoneOn(this);
								bPlaybackFailed = false;
							}
							if (_rtspOverTcps != null) {
								// A null frame is tolerated only when video is not requested; with
								// video requested it ends the inner loop.
								Bitmap bitmap = _rtspOverTcps.getBitmap(640, 480, true);
								if (bitmap != null || !_bRetrieveVideo) {
									if (bitmap != null) {
										_lastVideoFrame = bitmap;
										_bLastVideoFrameRetrieved = false;
									}
								} else {
									break; //while
								}
							}
						}
						// Runs after the playback step in the same pass; a successful send alone
						// marks the session as working.
						if (_bIsRecordOn) {
							if (recordSocketPlay()) {
								bPlaybackFailed = false;
							} else {
								// With playback off a record failure ends the pass; with playback
								// on it is reported and playback continues.
								if (!_bIsPlaybackOn)
									break; //while
								notifyRecordFailed();
							}
						}
					} catch (Exception ex) {
						// Any exception ends the inner loop; if something already succeeded, the
						// outer loop cleans up and reconnects, for example when the camera drops
						// the socket mid-session.
						Log.e(TAG, "exception", ex);
						break; //while
					}
				} while (!bPlaybackFailed && (_bIsPlaybackOn || _bIsRecordOn) && !thisThread.isInterrupted());
			} finally {
				try {
					// Cleanup runs with the ignore-cancel flag set, and the nested finally always
					// clears it again even if a cleanup step throws.
					WebCamUtils.setIgnoreThreadCancelled(true);
					// Order: playback driver first, then the record socket, then the microphone,
					// so each outer pass starts from nothing.
					discardRealRtspDriver();
					recordSocketStop();
					recordAudioDispose();
				} finally {
					WebCamUtils.setIgnoreThreadCancelled(false);
				}
			}
			// reconnect while still running and not told to stop by another thread
		} while (!bPlaybackFailed && (_bIsPlaybackOn || _bIsRecordOn) && !thisThread.isInterrupted());
		// Because bPlaybackFailed never returns to true, failures after any success lead to
		// further passes rather than failure notices.
		if (bPlaybackFailed) {
			notifyPlaybackFailed();
			notifyRecordFailed();
		} else {
			//Stopped normally
			notifyPlaybackStopped();
			notifyRecordStopped();
		}
	}

	/**
	 * Unlike the connect-failure path in run(), this does not log out of the driver.
	 */
	void discardRealRtspDriver() {
		if (_rtspOverTcps != null) {
			CameraUtils.disconnect(_rtspOverTcps, true, true);
			CameraUtils.discard(_rtspOverTcps);
			_rtspOverTcps = null;
		}
	}

	
	/**
	 * Must be set before run() starts, because run() initializes the delegate only once at its
	 * start.
	 */
	public void setRecordOnlyDelegate(RecordOnlyDelegate val) { _recordOnlyDelegate = val; }
	
	public void recordAudioInitialize(AudioStub parent) {
		if (_recordOnlyDelegate != null)
			_recordOnlyDelegate.recordAudioInitialize(parent);
	}
	
	/**
	 * Without a delegate this returns false, so with recording on and playback off the inner loop
	 * breaks at once.
	 */
	public boolean recordSocketPlay() throws Exception {
		if (_recordOnlyDelegate != null)
			return _recordOnlyDelegate.recordSocketPlay();
		return false;
	}

	public void recordSocketStop() {
		if (_recordOnlyDelegate != null)
			_recordOnlyDelegate.recordSocketStop();
	}

	public void recordAudioDispose() {
		if (_recordOnlyDelegate != null)
			_recordOnlyDelegate.recordAudioDispose();
	}

	/**
	 * Clearing the flag ends the session loops unless recording is still on.
	 */
	@Override
	public void playbackFailed() {
		_bIsPlaybackOn = false;
	}

	/**
	 * A normal stop needs no action here; the loops continue until the flags are cleared or the
	 * thread is interrupted.
	 */
	@Override
	public void playbackStopped() {
	}

	/**
	 * Sends microphone audio to the camera over a dedicated RTSP connection using the ONVIF
	 * backchannel, with the RTP packets interleaved on the RTSP socket.
	 */
	public static class RecordPart implements RecordOnlyDelegate {
		/**
		 * Samples read per packet, and also the lower bound of the recorder buffer size.
		 */
		static final int PACKET_SIZE = 1448;
		String _strRtspUrl;
		String _strUsername;
		String _strPassword;
		AudioRecord _record;
		int _recMinSize;
		short[] _record_in_buf;
		byte[] _record_out_buf;
		NativeLib _recordNativeLib;
		Socket _sData;
		/**
		 * STATE_PLAYING only between a successful PLAY and disconnect(); TEARDOWN is sent only in
		 * that state.
		 */
		CameraStubRtspManualOverTcp.STATE _state; 
		String _strContentBase;
		int _iRetryType;
		/**
		 * Interleaved channel the RTP packets are written on; SETUP asks for 4 but the reply can
		 * override it.
		 */
		int _iAudioTransportId;
		RtspUtils.SdpResponse.Stream _audioSdp;
		AudioPushBlocks.ENCODING _audioFormat;
		RtspUtils.RtpHeader _rtpHeader;
		RtspUtils.RtspState _rtspState;
		/**
		 * Set once a Digest challenge arrives; from then on every request signs with Digest,
		 * otherwise Basic credentials are sent when available.
		 */
		String _strDigestResponseHeaders;
		/**
		 * Records whether retry type 0 opened a socket; if it did not, types 1 and 2 return at
		 * once instead of reconnecting to an unreachable host.
		 */
		boolean _bLastConnectOk;
		AudioStub _parent;
		String _strForceDescribePath;
		
		public RecordPart(String strRtspUrl, String strUsername, String strPassword) {
			_record = null;
			_strRtspUrl = strRtspUrl;
			_strUsername = strUsername;
			_strPassword = strPassword;
			// -1 makes the first connect() try every retry type in turn.
			_iRetryType = -1;
		}
		
		public void recordAudioInitialize(AudioStub parent) {
			_parent = parent;
		}

		public void setForceDescribePath(String val) {
			_strForceDescribePath = val;
		}

		/**
		 * Hooks for subclasses; by default the digest answer is used unchanged and no alternate
		 * digest URI is forced.
		 */
		protected String filterDigestResponse(String value) { return value; }
		
		protected String getForceRtspCmdDigestPath(String strPath) { return null; }
		
		/**
		 * A path set through setForceDescribePath wins over the one taken from the URL.
		 */
		protected String getRtspDescribePath(String strRtspUrl) {
			if (_strForceDescribePath != null)
				return _strForceDescribePath;
			return WebCamUtils.getUrlPathAndBeyond(strRtspUrl);  
		}
		
		/**
		 * Base is the Content-Base, else the full URL when forced, else its path part; a relative
		 * control is appended with one slash, so a path /stream1 with control trackID=2 gives
		 * /stream1/trackID=2, while a control containing :// replaces the base.
		 */
		protected String getRtspSetupPath(String strRtspUrl, boolean bForceAuth, String strContentBase, String strAudioFullUrl) {
			String strPath = strRtspUrl;
			if (strContentBase != null)
				strPath = strContentBase;
			else if (!bForceAuth)
				strPath = WebCamUtils.getUrlPathAndBeyond(strPath);
			if (!StringUtils.isEmpty(strAudioFullUrl)) {
				if (strAudioFullUrl.contains("://")) {
					strPath = strAudioFullUrl;
				} else {
					if (!strPath.endsWith("/"))
						strPath += "/";
					strPath += strAudioFullUrl;
				}
			}
			return strPath;
 		}

		protected String getRtspPlayPath(String strRtspUrl, boolean bForceAuth, String strContentBase) {
			String strPath = strRtspUrl;
			if (strContentBase != null)
				strPath = strContentBase;
			else if (!bForceAuth)
				strPath = WebCamUtils.getUrlPathAndBeyond(strPath);
			return strPath;
		}
		
		protected String getRtspTeardownPath(String strRtspUrl, boolean bForceAuth, String strContentBase) {
			String strPath = strRtspUrl;
			if (strContentBase != null)
				strPath = strContentBase;
			else if (!bForceAuth)
				strPath = WebCamUtils.getUrlPathAndBeyond(strPath);
			return strPath;
		}
		
		/**
		 * Drops parameters after the first ';', so 12345678;timeout=60 stores 12345678; a ';' at
		 * index 0 leaves the value whole.
		 */
		boolean extractSessionId(RtspUtils.RtspResponse rresponse, RtspUtils.RtspState rtspState) {
			String strSession = rresponse.getFirstResponseHeader("Session");
			if (strSession == null)
				return false;
			int sc = strSession.indexOf(';');
			if (sc > 0) {
				String strParms = strSession.substring(sc);
				strSession = strSession.substring(0, sc);
			}
			rtspState.setSessionId(strSession);
			return true;
		}

		int extractTransportId(RtspUtils.RtspResponse rresponse) {
			//Transport: interleaved=0-1;ssrc=00001A6B;mode="PLAY",RTP/AVP/TCP;unicast;interleaved=0-1;ssrc=00001A6B;mode="PLAY"
			int iTransportId = -1;
			String strTransport = rresponse.getFirstResponseHeader("Transport");
			// Appending ';' lets the last parameter be found; for interleaved=6-7 the value
			// between the markers is 6-7, cut at '-' to give channel 6.
			if (strTransport != null && !strTransport.endsWith(";"))
				strTransport += ";";
			String strValue = StringUtils.getValueBetween(strTransport, "interleaved=", ";");
			if (strValue != null) {
				int hi = strValue.indexOf('-');
				if (hi >= 0)
					strValue = strValue.substring(0, hi);
				iTransportId = StringUtils.toint(strValue, -1);
			}
			return iTransportId;
		}

		boolean doCmdSetup(String strPath) throws IOException {
			InputStream is = _sData.getInputStream();
			OutputStream os = _sData.getOutputStream();
			_iAudioTransportId = -1;
			// Without a backchannel stream no SETUP is sent and the result depends only on a
			// session id set earlier.
			if (_audioSdp != null) {
				//Request interleaved channel pair 4-5 for the backchannel
				_iAudioTransportId = 4;
				RtspUtils.RtspRequest rreq = new RtspUtils.RtspRequest("SETUP", strPath);
				String strTransport = "RTP/AVP/TCP;unicast;interleaved=" + _iAudioTransportId + "-" + (_iAudioTransportId+1); 
				rreq.addRequestHeader("Transport", strTransport);
				if (_strDigestResponseHeaders != null) {
					String strForceUri = getForceRtspCmdDigestPath(strPath);
					String strDigestResponse = DigestAuthUtils.getDigestCache(DigestAuthUtils.storeDigestCacheForResponse(strPath, _strUsername, _strPassword, "SETUP", _strDigestResponseHeaders, strForceUri));
					strDigestResponse = filterDigestResponse(strDigestResponse);
					rreq.addRequestHeader("Authorization", "Digest " + strDigestResponse);
				} else {
					String strAuth = WebCamUtils.getBasicAuthString(_strUsername, _strPassword);
					if (strAuth != null)
						rreq.addRequestHeader("Authorization", "Basic " + strAuth);
				}
				rreq.addRequestHeader("Require", "www.onvif.org/ver20/backchannel");
				os.write(rreq.getRequestAsString(_rtspState).getBytes());
				RtspUtils.RtspResponse rresponse = RtspUtils.RtspResponse.readResponse(is);
				// A non-200 reply fails; on 200 the session id and the server's chosen channel are
				// taken, and success still requires a session id.
				if (rresponse != null && rresponse.getStatusCode() == 200) {
					extractSessionId(rresponse, _rtspState);
					int iAlternateId = extractTransportId(rresponse);
					if (iAlternateId >= 0)
						_iAudioTransportId = iAlternateId;
				} else {
					return false;
				}
			}
			return _rtspState.getSessionId() != null;
		}

		boolean doCmdPlay(String strPath, RtspUtils.SdpResponse sresponse) throws IOException {
			InputStream is = _sData.getInputStream();
			OutputStream os = _sData.getOutputStream();
			RtspUtils.RtspRequest rreq = new RtspUtils.RtspRequest("PLAY", strPath);
			// The SDP Range attribute is forwarded so PLAY asks for the same range.
			String strRange = sresponse.getFirstAttribute("Range");
			if (strRange != null)
				rreq.addRequestHeader("Range", strRange);
			if (_strDigestResponseHeaders != null) {
				String strForceUri = getForceRtspCmdDigestPath(strPath);
				String strDigestResponse = DigestAuthUtils.getDigestCache(DigestAuthUtils.storeDigestCacheForResponse(strPath, _strUsername, _strPassword, "PLAY", _strDigestResponseHeaders, strForceUri));
				strDigestResponse = filterDigestResponse(strDigestResponse);
				rreq.addRequestHeader("Authorization", "Digest " + strDigestResponse);
			} else {
				String strAuth = WebCamUtils.getBasicAuthString(_strUsername, _strPassword);
				if (strAuth != null)
					rreq.addRequestHeader("Authorization", "Basic " + strAuth);
			}
			rreq.addRequestHeader("Require", "www.onvif.org/ver20/backchannel");
			os.write(rreq.getRequestAsString(_rtspState).getBytes());
			RtspUtils.RtspResponse rresponse  = RtspUtils.RtspResponse.readResponse(is);
			return rresponse != null && rresponse.getStatusCode() == 200;
		}


		/**
		 * Makes one attempt with the given retry type; any failure or exception reaches
		 * disconnect() in the finally block, so a false result always leaves _sData null.
		 */
		boolean connectRtsp(int iRetryType) {
			boolean bOk = false;
			Ptr<String> pstrHost = new Ptr<String>();
			Ptr<Integer> pport = new Ptr<Integer>();
			Ptr<Boolean> psecure = new Ptr<Boolean>();
			try {
				if (_sData == null) {
					if (iRetryType == 0)
						_bLastConnectOk = false;
					else if (_bLastConnectOk == false)
						return bOk;					
					WebCamUtils.getHostAndPortFromUrl(_strRtspUrl, -1, pstrHost, pport, psecure);
					// The 15000 passed after the connect timeout applies to this socket; all later
					// requests and RTP packets share it.
					_sData = WebCamUtils.createSocketAndConnect(pstrHost.get(), pport.get(), psecure.get(), WebCamUtils.CONN_TIMEOUT, 15000);
					InputStream is = _sData.getInputStream();
					OutputStream os = _sData.getOutputStream();
					_bLastConnectOk = true;
					String strRtspUrl2 = getRtspDescribePath(_strRtspUrl);
					int iForceAuth = 0;
					switch (iRetryType) {
						case 1: {
							strRtspUrl2 = _strRtspUrl.replaceFirst("rtsps://", "rtsp://");
							break;
						}
						case 2: {
							iForceAuth = 1;
							break;
						}
					}
	    		// A fresh RTSP state per attempt, so nothing from an earlier session carries over.
	    		_rtspState = new RtspUtils.RtspState();
	    		RtspUtils.RtspRequest rreq = new RtspUtils.RtspRequest("DESCRIBE", strRtspUrl2);
	    		rreq.addRequestHeader("Require", "www.onvif.org/ver20/backchannel");
					os.write(rreq.getRequestAsString(_rtspState).getBytes());
					RtspUtils.RtspResponse rresponse  = RtspUtils.RtspResponse.readResponse(is);
					// On 401 the request is repeated once, using Basic or Digest as the challenge
					// asks; any other scheme leaves the 401, which fails the check below.
					if (rresponse != null && rresponse.getStatusCode() == 401) {
						//Probably need auth - try again
						String strAuthenticateResponseHeader = rresponse.getFirstResponseHeader("WWW-Authenticate");
						if (strAuthenticateResponseHeader != null && strAuthenticateResponseHeader.startsWith("Basic ")) {
							rreq = new RtspUtils.RtspRequest("DESCRIBE", strRtspUrl2);
							String strAuth = WebCamUtils.getBasicAuthString(_strUsername, _strPassword);
							if (strAuth != null)
								rreq.addRequestHeader("Authorization", "Basic " + strAuth);
							rreq.addRequestHeader("Require", "www.onvif.org/ver20/backchannel");
							os.write(rreq.getRequestAsString(_rtspState).getBytes());
							rresponse = RtspUtils.RtspResponse.readResponse(is);
						} else if (strAuthenticateResponseHeader != null && strAuthenticateResponseHeader.startsWith("Digest ")) {
							_strDigestResponseHeaders = "WWW-Authenticate: " + strAuthenticateResponseHeader + "\r\n";
							rreq = new RtspUtils.RtspRequest("DESCRIBE", strRtspUrl2);
							String strForceUri = getForceRtspCmdDigestPath(strRtspUrl2);
							String strDigestResponse = DigestAuthUtils.getDigestCache(DigestAuthUtils.storeDigestCacheForResponse(strRtspUrl2, _strUsername, _strPassword, "DESCRIBE", _strDigestResponseHeaders, strForceUri, iForceAuth));
							strDigestResponse = filterDigestResponse(strDigestResponse);
							rreq.addRequestHeader("Authorization", "Digest " + strDigestResponse);
							rreq.addRequestHeader("Require", "www.onvif.org/ver20/backchannel");
							os.write(rreq.getRequestAsString(_rtspState).getBytes());
							rresponse = RtspUtils.RtspResponse.readResponse(is);
						}
					}
					
					// A usable answer needs status 200 and an SDP body.
					if (rresponse == null || 200 != rresponse.getStatusCode() || rresponse.getContent() == null) {
						return bOk;
					}
	    		_strContentBase = rresponse.getFirstResponseHeader("Content-Base");
					RtspUtils.SdpResponse sresponse = RtspUtils.SdpResponse.parseSdp(rresponse.getContent());
					if (sresponse != null) {
						String strAudioFullUrl = null;
						_audioSdp = null;
						_audioFormat = null;
						// Only the first audio backchannel stream is considered.
						int ibcIndex = sresponse.getFirstBackchannelStreamIndex(true/*bAudio*/, false/*bVideo*/); 
						if (ibcIndex >= 0) {
							RtspUtils.SdpResponse.Stream bcsdp = sresponse.getStreams().get(ibcIndex);
							int iPayloadType = bcsdp.getPayloadType();
							// Payload types 0 and 8 are fixed G.711 variants; types above 34 are
							// matched by the text of their rtpmap, and anything else leaves
							// _audioFormat null.
							switch (iPayloadType) {
								case 0:	{//mu-law
									_audioSdp = bcsdp;
									_audioFormat = AudioPushBlocks.ENCODING.G711;
									strAudioFullUrl = _audioSdp.getFirstAttribute("CONTROL");
									break;
								}
								case 8: {//A-law
									_audioSdp = bcsdp;
									_audioFormat = AudioPushBlocks.ENCODING.G711a;
									strAudioFullUrl = _audioSdp.getFirstAttribute("CONTROL");
									break;
								}
								default: {
									if (iPayloadType > 34) {
										String strRtpmap = bcsdp.getFirstAttribute("RTPMAP");
										if (StringUtils.contains(strRtpmap, "G726-24")) {
											_audioSdp = bcsdp;
											_audioFormat = AudioPushBlocks.ENCODING.G726_24K;
											strAudioFullUrl = _audioSdp.getFirstAttribute("CONTROL");
											// The encoder state is a static field on NativeLib,
											// shared by every user; _recordNativeLib is set in
											// recordSocketPlay before connect() runs.
											NativeLib._g726EncoderState = _recordNativeLib.g726_init(NativeLib._g726EncoderState, 24000, NativeLib.G726_ENCODING_LINEAR, NativeLib.G726_PACKING_RIGHT);
										} else if (StringUtils.contains(strRtpmap, "G726-32")) {
											_audioSdp = bcsdp;
											_audioFormat = AudioPushBlocks.ENCODING.G726_32K;
											strAudioFullUrl = _audioSdp.getFirstAttribute("CONTROL");
											NativeLib._g726EncoderState = _recordNativeLib.g726_init(NativeLib._g726EncoderState, 32000, NativeLib.G726_ENCODING_LINEAR, NativeLib.G726_PACKING_RIGHT);
										}
									}
								}
							}
						}
						// An unsupported codec sends no SETUP, so the attempt fails and the socket
						// is closed.
						if (_audioFormat != null) {
							boolean bForceAuth2 = false;
							String strRtspCmdUrl = getRtspSetupPath(_strRtspUrl, bForceAuth2, _strContentBase, strAudioFullUrl);
							// The path is built again with the force flag only for retry type 1,
							// which keeps the full URL.
							bForceAuth2 = iRetryType == 1;
							if (bForceAuth2) {
								strRtspCmdUrl = getRtspSetupPath(_strRtspUrl, bForceAuth2, _strContentBase, strAudioFullUrl);
							}
							if (!doCmdSetup(strRtspCmdUrl))
								return bOk;
							bForceAuth2 = false;
							strRtspCmdUrl = getRtspPlayPath(_strRtspUrl, bForceAuth2, _strContentBase);
							bForceAuth2 = iRetryType == 1;
							if (bForceAuth2) {
								strRtspCmdUrl = getRtspPlayPath(_strRtspUrl, bForceAuth2, _strContentBase);
							}
							if (!doCmdPlay(strRtspCmdUrl, sresponse))
								return bOk;
							_state = CameraStubRtspManualOverTcp.STATE.STATE_PLAYING; 
							// Remembered so reconnects and TEARDOWN use the retry type that
							// worked.
							_iRetryType = iRetryType;
							bOk = true;
						}
					}
				}
				if (bOk)
					return bOk;
			} catch (Exception ex) {
				Log.d(TAG, "connect failed", ex);
			} finally {
				if (!bOk)
					disconnect();
			}
			return bOk;
		}
		
		/**
		 * Does nothing while a socket is open; the result only says whether one is open now.
		 */
		public boolean connect() {
			if (_sData == null) {
				if (_iRetryType == -1) {
					for (int iRetryType = 0; iRetryType <= 2; iRetryType++) {
						if (connectRtsp(iRetryType))
							break;
					}
				} else {
					connectRtsp(_iRetryType);
				}
			}
			return _sData != null;
		}

		void disconnect() {
			// TEARDOWN is written without reading a reply and any error is ignored; the socket is
			// closed and the state reset in every case.
			if (_state == CameraStubRtspManualOverTcp.STATE.STATE_PLAYING && _sData != null) {
				try {
					WebCamUtils.setIgnoreThreadCancelled(true);
					String strRtspCmdUrl = getRtspTeardownPath(_strRtspUrl, false, _strContentBase);
					boolean bForceAuth = _iRetryType == 1;
					if (bForceAuth)
						strRtspCmdUrl = getRtspTeardownPath(_strRtspUrl, bForceAuth, _strContentBase);
			 		RtspUtils.RtspRequest rreq = new RtspUtils.RtspRequest("TEARDOWN", strRtspCmdUrl);
					if (_strDigestResponseHeaders != null) {
						String strForceUri = getForceRtspCmdDigestPath(strRtspCmdUrl);
						String strDigestResponse = DigestAuthUtils.getDigestCache(DigestAuthUtils.storeDigestCacheForResponse(strRtspCmdUrl, _strUsername, _strPassword, "TEARDOWN", _strDigestResponseHeaders, strForceUri));
						strDigestResponse = filterDigestResponse(strDigestResponse);
						rreq.addRequestHeader("Authorization", "Digest " + strDigestResponse);
					} else {
						String strAuth = WebCamUtils.getBasicAuthString(_strUsername, _strPassword);
						if (strAuth != null)
							rreq.addRequestHeader("Authorization", "Basic " + strAuth);
					}
					rreq.addRequestHeader("Require", "www.onvif.org/ver20/backchannel");
	 				String strReq = rreq.getRequestAsString(_rtspState);
	 				_sData.getOutputStream().write(strReq.getBytes());
				} catch (Exception ex) {
					
				} finally {
					WebCamUtils.setIgnoreThreadCancelled(false);
				}
			}
			CloseUtils.close(_sData);
			_sData = null;
			_state = CameraStubRtspManualOverTcp.STATE.STATE_DISCONNECTED;
 		}
		
		/**
		 * While no socket is open a call opens the microphone and connects; every call then sends
		 * at most one packet. False means the recorder or the connection failed.
		 */
		public boolean recordSocketPlay() throws Exception {
			if (_recordNativeLib == null)
				_recordNativeLib = NativeLib.getNativeLib();
			if (_sData == null) {
				if (_record == null) {
					// 8000 Hz mono 16-bit PCM, matching the 8000 Hz clock of the G.711 and G.726
					// payloads.
					_recMinSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
					_recMinSize = Math.max(PACKET_SIZE, _recMinSize);
					_record_in_buf = AudioUtils.getRecordInputBuffer(_recMinSize);
					// The output buffer is twice the size passed to the input buffer helper.
					_record_out_buf = AudioUtils.getRecordOutputBuffer(_recMinSize * 2);
					_record = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, _recMinSize); 
					if (_record.getState() != AudioRecord.STATE_INITIALIZED) {
						_record.release();
						_record = null;
						return false;
					}
					_record.startRecording();
				}
				if (!connect())
					return false;
				// G.711 needs no state; G.726 state is reset for the new stream; any other
				// encoding fails.
				switch (_audioFormat) {
					case G711:
					case G711a:
						break;
					case G726_24K: {
						NativeLib._g726EncoderState = _recordNativeLib.g726_init(NativeLib._g726EncoderState, 24000, NativeLib.G726_ENCODING_LINEAR, NativeLib.G726_PACKING_RIGHT);
						break;
					}
					case G726_32K: {
						NativeLib._g726EncoderState = _recordNativeLib.g726_init(NativeLib._g726EncoderState, 32000, NativeLib.G726_ENCODING_LINEAR, NativeLib.G726_PACKING_RIGHT);
						break;
					}
					default: {
						return false;
					}
				}

			}
			
			// Reads up to PACKET_SIZE samples through the parent's read helper.
			int iReadCount = audioRecordReadShort(_record, _parent, _record_in_buf, PACKET_SIZE);
			if (iReadCount > 0) {
				int iOutputCount = 0;
				switch (_audioFormat) {
					case G711: {
						_recordNativeLib.g711_linear2ulawBlock(_record_in_buf, 0, iReadCount, _record_out_buf);
						// G.711 yields one byte per sample, so 1448 samples become 1448 payload
						// bytes.
						iOutputCount = iReadCount;
						break;
					}
					case G711a: {
						_recordNativeLib.g711_linear2alawBlock(_record_in_buf, 0, iReadCount, _record_out_buf);
						iOutputCount = iReadCount;
						break;
					}
					case G726_24K: {
						// G.726 returns its own byte count, which is smaller than the sample
						// count.
						iOutputCount = _recordNativeLib.g726_encode(NativeLib._g726EncoderState, _record_out_buf, _record_in_buf, 0, iReadCount);
						break;
					}
					case G726_32K: {
						iOutputCount = _recordNativeLib.g726_encode(NativeLib._g726EncoderState, _record_out_buf, _record_in_buf, 0, iReadCount);
						break;
					}
				}
				if (iOutputCount > 0) {
					// Built once per RecordPart and kept across reconnects, so sequence and
					// timestamp continue where they left off.
					if (_rtpHeader == null) {
						_rtpHeader = new RtspUtils.RtpHeader();
						RtspUtils.RtpHeader rtpHeader = _rtpHeader;
						rtpHeader._version = 2;
						rtpHeader._padding = false;
						rtpHeader._extension = false;
						rtpHeader._contributingSourceIdCount = (byte)0;
						// Never cleared, so every packet carries the marker bit.
						rtpHeader._marker = true;
						rtpHeader._payloadType = (byte)_audioSdp.getPayloadType();
						rtpHeader._sequenceNumber = (short)0;
						rtpHeader._timestamp = 0;
						rtpHeader._sourceId = 0;
						rtpHeader._contributingSourceIdBytes = null;
						rtpHeader._rawExtensionHeader = null;
						rtpHeader._extensionProfileId = (short)0;
						rtpHeader._extensionDataCount = (short)0;
						rtpHeader._extensionDataBytes = null;
					}
					if (!RtspUtils.writeRtspOverTcpRtpPacket(_sData.getOutputStream(), (byte)_iAudioTransportId, _rtpHeader, _record_out_buf, 0, iOutputCount))
						return false;
					// The sequence number wraps as a short; the timestamp advances by the samples
					// sent, for example 1448 per full packet at 8000 Hz.
					_rtpHeader._sequenceNumber++;
					_rtpHeader._timestamp += iReadCount;
				}
			}
			return true;
		}

		/**
		 * Closes the connection only; the microphone stays open until recordAudioDispose.
		 */
		public void recordSocketStop() {
			if (_sData != null)
				disconnect();
		}

		/**
		 * Stop and release are guarded separately so a failing stop still lets release run.
		 */
		public void recordAudioDispose() {
			if (_record != null) {
				try {
					_record.stop();
				} catch (Exception ex2) {
					// ignore exceptions for stop
				}
				try {
					_record.release();
				} catch (Exception ex2) {
					// ignore exceptions for release
				}
				_record = null;
			}
		}

	}
}
