/*
 * Runs two-way audio with a camera that speaks RTSP tunnelled over HTTP or HTTPS. The worker loop
 * in run handles playback: it builds a CameraStubRtspManualOverHttp from a fixed URL or one
 * fetched from a callback, connects it, and keeps pulling bitmaps, storing the newest as a video
 * frame. Recording goes to a RecordOnlyDelegate such as the nested RecordPart. RecordPart opens a
 * GET data socket and a POST control socket that share an x-sessioncookie, runs OPTIONS, DESCRIBE,
 * SETUP and PLAY with the ONVIF backchannel Require header, then writes encoded microphone audio
 * as interleaved RTP on the GET socket. run drives the delegate in a fixed order:
 * recordAudioInitialize once, recordSocketPlay repeatedly, then recordSocketStop and
 * recordAudioDispose on every pass.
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
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.mpeg4.RtspUtils;
import com.obmetra.webcamdrivers.DigestAuthUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.SecureRandom;

public class AudioRtspHttps extends AudioStub 
								implements 	AudioStub.RecordOnlyDelegate,
											AudioPlaybackListener
{

	/**
	 * Log tag shared by the outer class and RecordPart; it is the package name, not the class
	 * name.
	 */
	final static String TAG = AudioRtspHttps.class.getPackage().getName();

	/**
	 * Fixed-URL form: _callback stays null, so resetPaths never clears _strPlayback and every
	 * reconnect reuses this URL.
	 */
	public AudioRtspHttps(String strRtspHttpUrl,
						  String strUsername,
						  String strPassword)
	{
		_strPlayback = strRtspHttpUrl;
		_callback = null;
		_strUsername = strUsername;
		_strPassword = strPassword;
		_rtspOverHttps = null;
		_bRetrieveVideo = false;
		_bLastVideoFrameRetrieved = false;
		_lastVideoFrame = null;
	}

	/**
	 * Callback form: _strPlayback starts null, so run asks the callback for the URL whenever it
	 * needs to build a playback driver.
	 */
	public AudioRtspHttps(final AudioFfmpeg.PlaybackUrlCallback callback,
						  String strUsername,
						  String strPassword)
	{
		_strPlayback = null;
		_callback = callback;
		_strUsername = strUsername;
		_strPassword = strPassword;
		_rtspOverHttps = null;
		_bRetrieveVideo = false;
		_bLastVideoFrameRetrieved = false;
		_lastVideoFrame = null;
	}

	/**
	 * Clears the URL only when a callback can supply a new one, so the next playback connect in
	 * run fetches a fresh URL. With the fixed-URL constructor it does nothing, because nothing
	 * could fill the field again.
	 */
	public void resetPaths()
	{
		if (_callback != null)
		{
			_strPlayback = null;
		}
	}

	/**
	 * Read by run when it creates the driver (setAudioMode) and on each bitmap fetch, so a change
	 * only affects setAudioMode on the next connection. It also makes a null bitmap end the
	 * current pass.
	 */
	public void setRetrieveVideo(final boolean val)
	{
		_bRetrieveVideo = val;
	}

	public boolean getRetrieveVideo()
	{
		return _bRetrieveVideo;
	}

	/**
	 * Hands out each new frame at most once: run clears _bLastVideoFrameRetrieved whenever it
	 * stores a new bitmap, and this call sets it again. A second call with no new frame in between
	 * returns null, as does any call before the first frame.
	 */
	public Bitmap getLastVideoFrame()
	{
		if (_bLastVideoFrameRetrieved)																			// already retrieved
		{
			return null;
		}

		_bLastVideoFrameRetrieved = true;
		return _lastVideoFrame;
	}

	/**
	 * Unlike getLastVideoFrame, this ignores the retrieved flag and returns the newest frame on
	 * every call; it is null until run has stored one.
	 */
	public Bitmap getLastGoodVideoFrame()
	{
		return _lastVideoFrame;
	}

	/**
	 * The inner loop does one round of playback and recording per iteration and breaks out on any
	 * failure. The finally block tears down both sides, and the outer do-while starts a new pass
	 * only if something once started, a side is still enabled and the thread is not interrupted.
	 * For example, if playback connected and getBitmap later returns null with video requested,
	 * the pass ends, cleanup runs, and a new driver is built. If the first connect fails instead,
	 * bFailed is still true, so the loop exits and reports failure.
	 */
	@Override
	public void run()
	{
		// Called once per run, while recordAudioDispose runs after every pass. RecordPart
		// re-creates its AudioRecord lazily inside recordSocketPlay, so later passes work without
		// initialising again.
		recordAudioInitialize(this);

		// Cleared by the first successful playback connect or recorded packet and never set back
		// to true. Once either side has started, later breakdowns lead to restarts and "stopped"
		// notifications rather than "failed" ones.
		boolean bFailed = true;

		Thread thisThread = Thread.currentThread();

		do
		{
			try
			{
				while (true)
				{
					// In half duplex playback the record socket is stopped first, so the two
					// directions never run at the same time; in full duplex both branches run in
					// the same iteration.
					if ((!_bIsRecordOn) || (_bFullDuplex))																// playback (always half duplex) or full duplex
					{
						if (!_bFullDuplex)
						{
							recordSocketStop();
						}


						// A driver is built only when none exists, so after connecting, later
						// iterations skip straight to fetching bitmaps.
						if ((_bIsPlaybackOn) && (_rtspOverHttps == null))
						{
							// The callback is asked only while no URL is cached; resetPaths is
							// what forces a new request.
							if (_strPlayback == null)
							{
								if (_callback != null)
								{
									_strPlayback = _callback.getRtspPlaybackUrl();
								}
							}

							if (_strPlayback == null)
							{
								// No URL means nothing to connect to; bFailed is left unchanged,
								// so on a first pass this ends in failure notifications.
								break;
							}


							CameraProviderInterface provider = CameraFactory.getSingleton().getProvider(" Generic RTSP over HTTPS");
							_rtspOverHttps = new CameraStubRtspManualOverHttp(provider, _strPlayback, _strUsername, _strPassword);
							_rtspOverHttps.setAudioMode(getRetrieveVideo());
							// On a failed connect the driver is logged out and discarded here and
							// the field is nulled, so the finally block's discardRealRtspDriver
							// finds nothing to repeat.
							if (!_rtspOverHttps.connect(640, 480, true))
							{
								CameraUtils.disconnect(_rtspOverHttps, true, true);
								CameraUtils.logout(_rtspOverHttps);
								CameraUtils.discard(_rtspOverHttps);
								_rtspOverHttps = null;

								break;
							}


							// Registers this object as the AudioPlaybackListener; a later
							// playbackFailed callback clears _bIsPlaybackOn, which ends the loop
							// at the "both sides turned off" check unless recording is on.
							_rtspOverHttps.turnMicrophoneOn(this);
							bFailed = false;
						}


						if (_rtspOverHttps != null)
						{
							// A null bitmap ends the pass only when video was requested; otherwise
							// it is ignored and the previous frame is kept.
							Bitmap bmp = _rtspOverHttps.getBitmap(640, 480, true);
							if ((bmp == null) && (_bRetrieveVideo))
							{
								break;
							}
							else if (bmp != null)
							{
								// Resetting the flag makes getLastVideoFrame return this new frame
								// once.
								_lastVideoFrame = bmp;
								_bLastVideoFrameRetrieved = false;
							}
						}
					}


					if (_bIsRecordOn)																					// record (always half duplex)
					{
						// Each call sends at most one packet, so recording advances one packet per
						// loop iteration; success also counts as the session having started.
						if (recordSocketPlay())
						{
							if (bFailed)
							{
								bFailed = false;
							}
						}
						else if (_bIsPlaybackOn)																		// record failed
						{
							// With playback still running, a record failure is only reported and
							// the loop goes on serving playback.
							notifyRecordFailed();
						}
						else
						{
							break;																						// in case this was a record only operation
						}
					}


					if ((bFailed) || (!_bIsPlaybackOn && !_bIsRecordOn))											// failed to start, or both sides turned off
					{
						break;
					}


					// Interruption is checked once per iteration, after both sides have had their
					// turn, and again in the outer loop condition.
					if (thisThread.isInterrupted())
					{
						break;
					}
				}
			}
			catch (Exception e)
			{
				// The exception is only logged; cleanup still runs, and the outer condition
				// decides whether to start over based on bFailed and the flags.
				Log.e(TAG, "exception", e);
			}
			finally
			{
				try
				{
					// Cleanup runs between setIgnoreThreadCancelled(true) and (false); the inner
					// finally restores the flag even if a cleanup step throws.
					WebCamUtils.setIgnoreThreadCancelled(true);
					// Playback driver first, then the record connection, then the recorder, so the
					// socket is closed before the AudioRecord it feeds from is released.
					discardRealRtspDriver();
					recordSocketStop();
					recordAudioDispose();
				}
				finally
				{
					WebCamUtils.setIgnoreThreadCancelled(false);
				}
			}

		} while ((!bFailed) && (_bIsPlaybackOn || _bIsRecordOn) && (!thisThread.isInterrupted()));		// started fine, still enabled: start over

		if (bFailed)																								// failed to start initial record/playback side
		{
			// Both failure callbacks fire even if only one side was requested.
			notifyPlaybackFailed();
			notifyRecordFailed();
		}
		else 
		{
			// Reached after at least one side started; both sides are reported stopped, whichever
			// actually ran.
			notifyPlaybackStopped();
			notifyRecordStopped();
		}
	}

	/**
	 * Disconnects and discards the playback driver and nulls the field, so the next pass of run
	 * builds a new one. It does nothing when no driver exists.
	 */
	void discardRealRtspDriver()
	{
		if (_rtspOverHttps != null)
		{
			CameraUtils.disconnect(_rtspOverHttps, true, true);
			CameraUtils.discard(_rtspOverHttps);
			_rtspOverHttps = null;
		}
	}

	/**
	 * Driver-side failure: clearing _bIsPlaybackOn ends the current pass, and the outer loop only
	 * restarts if recording is still enabled.
	 */
	@Override
	public void playbackFailed()
	{
		_bIsPlaybackOn = false;
	}

	/**
	 * Intentionally leaves state alone; run decides when to stop purely from the on/off flags and
	 * bFailed.
	 */
	@Override
	public void playbackStopped() 
	{
	}

	/////////////////////
	// RECORD COMPONENTS
	/////////////////////

	public void setRecordOnlyDelegate(RecordOnlyDelegate delegate)
	{
		// Set this before run starts, because recordAudioInitialize is forwarded only once, at the
		// beginning of run.
		_recordOnlyDelegate = delegate;
	}

	/**
	 * Null means no recording: the forwarding methods below do nothing and recordSocketPlay
	 * reports failure.
	 */
	RecordOnlyDelegate			_recordOnlyDelegate;

	/**
	 * run passes this object as parent, so the delegate reads microphone data through the outer
	 * AudioStub.
	 */
	@Override
	public void recordAudioInitialize(AudioStub parent)
	{
		if (_recordOnlyDelegate != null)
		{
			_recordOnlyDelegate.recordAudioInitialize(parent);
		}
	}

	/**
	 * Returning false without a delegate makes a record-only session end its pass at the "record
	 * only operation" branch in run.
	 */
	@Override
	public boolean recordSocketPlay() throws Exception
	{
		if (_recordOnlyDelegate != null)
		{
			return _recordOnlyDelegate.recordSocketPlay();
		}

		return false;
	}

	@Override public void recordSocketStop()
	{
		if (_recordOnlyDelegate != null)
		{
			_recordOnlyDelegate.recordSocketStop();
		}
	}

	@Override public void recordAudioDispose()
	{
		if (_recordOnlyDelegate != null)
		{
			_recordOnlyDelegate.recordAudioDispose();
		}
	}

	/**
	 * Keeps its connection state across calls, including both sockets, RTSP state, the Digest
	 * challenge and the retry type. After the first successful connect, reconnects reuse the retry
	 * type that worked instead of probing again.
	 */
	public static class RecordPart implements RecordOnlyDelegate
	{
		/*
		 * Sends ONVIF backchannel audio over RTSP tunnelled in HTTP:
		 * RTSP commands are POSTed Base64 encoded, replies are read from
		 * and RTP audio is written to the GET connection.
		 */

		// Audio related parts
		AudioStub					_parent;
		/**
		 * Created lazily in recordSocketPlay and kept across reconnects; only recordAudioDispose
		 * stops and releases it.
		 */
		AudioRecord                 _record;
		NativeLib                   _recordNativeLib;
		/**
		 * Chosen from the SDP during connectRtsp; it decides the encoder used for each packet and
		 * is null while no supported stream was found.
		 */
		AudioPushBlocks.ENCODING 	_audioFormat;
		short[]                     _record_in_buf;
		byte[]                      _record_out_buf;
		/**
		 * Recorder buffer size: at least 1448, or the platform minimum for 8 kHz mono 16-bit PCM
		 * if that is larger.
		 */
		int                         _recMinSize;

		String 						_strRtspHttpUrl;
		String 						_strUsername;
		String 						_strPassword;
		/**
		 * Once set, every later request authenticates with Digest against this challenge instead
		 * of Basic; it survives disconnects, so reconnects start with Digest.
		 */
		String 						_strDigestResponseHeaders;
		/**
		 * _sControl carries the POSTed Base64 RTSP commands. _sData is the GET connection from
		 * which replies are read and on which RTP is written. A non-null _sData is the "connected"
		 * test used by connect, recordSocketPlay and recordSocketStop.
		 */
		Socket 						_sControl;
		Socket 						_sData;
		/**
		 * True only for retry type 2, where every command, TEARDOWN included, gets its own new
		 * POST connection with its own headers.
		 */
		boolean 					_bNewPostPerCmd;

		/**
		 * Only STATE_PLAYING lets disconnect send TEARDOWN; disconnect always leaves
		 * STATE_DISCONNECTED.
		 */
		CameraStubRtspManualOverHttp.STATE _state;
		RtspUtils.SdpResponse.Stream _audioSdp;
		RtspUtils.RtspState 		_rtspState;
		RtspUtils.RtpHeader 		_rtpHeader;
		String 						_strContentBase;
		/**
		 * Ties the GET and POST connections together on the server side. It is created once and
		 * kept across attempts, except that retry type 2 discards it and draws a new one.
		 */
		String 						_strXSessionCookie;
		/**
		 * Interleaved channel written in front of each RTP packet; it is 4 unless the SETUP reply
		 * names another.
		 */
		int  						_iAudioTransportId;
		int 						_iRetryType;
		/**
		 * Set when an attempt throws before the data socket exists, so connect stops trying the
		 * remaining retry types.
		 */
		boolean 					_bLastConnectFailed;

		public RecordPart(String strRtspHttpUrl, 
						  String strUsername,
						  String strPassword)
		{
			_record = null;
			_iRetryType = -1;					// no working retry type known yet

			_strRtspHttpUrl = strRtspHttpUrl;
			_strUsername = strUsername;
			_strPassword = strPassword;
		}

		@Override
		public void recordAudioInitialize(AudioStub parent)
		{
			_parent = parent;
		}

		/**
		 * Overridable path hooks; by default OPTIONS and DESCRIBE use the path part of the URL as
		 * returned by getUrlPathAndBeyond.
		 */
		protected String getRtspOptionsPath(String strRtspHttpUrl)
		{
			return WebCamUtils.getUrlPathAndBeyond(strRtspHttpUrl);
		}

		protected String getRtspDescribePath(String strRtspHttpUrl)
		{
			return WebCamUtils.getUrlPathAndBeyond(strRtspHttpUrl);
		}

		/**
		 * Identity by default; each Digest value passes through here before it is put into an RTSP
		 * Authorization header (not the HTTP ones).
		 */
		protected String filterDigestResponse(String strDigestResponse)
		{
			return strDigestResponse;
		}

		/**
		 * Null by default; the result is passed as the last argument of
		 * storeDigestCacheForResponse for each RTSP command.
		 */
		protected String getForceRtspCmdDigestPath(String strRtspCmdUrl)
		{
			return null;
		}

		protected String getRtspSetupPath(String strRtspHttpUrl, boolean bAbsolute, String strContentBase, String strControl)
		{
			String str = strRtspHttpUrl;

			if (strContentBase != null)
			{
				str = strContentBase;
			}
			else if (!bAbsolute)
			{
				str = WebCamUtils.getUrlPathAndBeyond(strRtspHttpUrl);
			}

			if (!StringUtils.isEmpty(strControl))
			{
				String str2 = strControl;

				if (str2.contains("://") == false)
				{
					if (str.endsWith("/") == false)
					{
						str += "/";
					}

					str2 = str + str2;
				}

				str = str2;
			}

			return str;
		}

		/**
		 * Same base choice as getRtspSetupPath, but without appending a stream control.
		 */
		protected String getRtspPlayPath(String strRtspHttpUrl, boolean bAbsolute, String strContentBase)
		{
			String str = strRtspHttpUrl;

			if (strContentBase != null)
			{
				str = strContentBase;
			}
			else if (!bAbsolute)
			{
				str = WebCamUtils.getUrlPathAndBeyond(strRtspHttpUrl);
			}

			return str;
		}

		/**
		 * Same base choice as PLAY, so TEARDOWN targets the same resource that was played.
		 */
		protected String getRtspTeardownPath(String strRtspHttpUrl, boolean bAbsolute, String strContentBase)
		{
			String str = strRtspHttpUrl;

			if (strContentBase != null)
			{
				str = strContentBase;
			}
			else if (!bAbsolute)
			{
				str = WebCamUtils.getUrlPathAndBeyond(strRtspHttpUrl);
			}

			return str;
		}

		/**
		 * Keeps only the session id before any parameters, e.g. "12345678;timeout=60" becomes
		 * "12345678". A semicolon at index 0 is not stripped. The caller ignores the return value;
		 * the PLAY step checks getSessionId for null instead.
		 */
		boolean extractSessionId(RtspUtils.RtspResponse response, RtspUtils.RtspState state)
		{
			String strSessionHeader = response.getFirstResponseHeader("Session");
			if (strSessionHeader == null)
			{
				return false;
			}

			int iSemicolon = strSessionHeader.indexOf(';');
			if (iSemicolon > 0)
			{
				String strRemainderAfterSemicolon = strSessionHeader.substring(iSemicolon);
				strSessionHeader = strSessionHeader.substring(0, iSemicolon);
			}

			state.setSessionId(strSessionHeader);
			return true;
		}

		/**
		 * Appends ";" so the last attribute is terminated for getValueBetween, then takes the
		 * first number of a range, e.g. "interleaved=6-7" gives 6. A missing or non-numeric value
		 * gives -1, and the caller then keeps the channel it asked for.
		 */
		int extractTransportId(RtspUtils.RtspResponse response)
		{
			int iTransportId = -1;
			String strTransportHeader = response.getFirstResponseHeader("Transport");
			if ((strTransportHeader != null) &&
				(strTransportHeader.endsWith(";") == false))
			{
				strTransportHeader += ";";
			}

			String strInterleavedAttr = StringUtils.getValueBetween(strTransportHeader, "interleaved=", ";");
			if (strInterleavedAttr != null)
			{
				int iDash = strInterleavedAttr.indexOf('-');
				if (iDash >= 0)
				{
					strInterleavedAttr = strInterleavedAttr.substring(0, iDash);
				}

				iTransportId = StringUtils.toint(strInterleavedAttr, -1);
			}

			return iTransportId;
		}

		/**
		 * Builds the header block of a tunnelling POST whose body is Base64 RTSP text. The
		 * x-sessioncookie must match the GET so the server pairs them. Authorization is Digest for
		 * method "POST" when a challenge is stored, otherwise Basic if getBasicAuthString gives a
		 * value. The final blank line ends the headers, so the body follows directly.
		 */
		void appendPostRequest(StringBuilder sb, 
							   String strHost, int iPort, 
							   String strUrlPathAndBeyond, int iContentLength)
		{
			sb.append("POST ");
			sb.append(strUrlPathAndBeyond);
			sb.append(" HTTP/1.1\r\n");
			sb.append("User-Agent: Lavf54.6.100\r\n");
			sb.append("Accept: */*\r\n");
			sb.append("Connection: close\r\n");

			sb.append("x-sessioncookie: "); sb.append(_strXSessionCookie); sb.append("\r\n");
			sb.append("Content-Type: application/x-rtsp-tunnelled\r\n");
			sb.append("Pragma: no-cache\r\n");
			sb.append("Cache-Control: no-cache\r\n");
			sb.append(String.format("Content-Length: %d\r\n", iContentLength));
			sb.append("Expires: Sun, 9 Jan 1972 00:00:00 GMT\r\n");

			if (_strDigestResponseHeaders != null)
			{
				String strHa2 = "POST";

				String strId = DigestAuthUtils.storeDigestCacheForResponse(_strRtspHttpUrl, _strUsername, _strPassword, strHa2, _strDigestResponseHeaders);
				String strDigestResponse = DigestAuthUtils.getDigestCache(strId);

				sb.append("Authorization: Digest ");
				sb.append(strDigestResponse);
				sb.append("\r\n");
			}
			else
			{ 
				String strBasicAuth = WebCamUtils.getBasicAuthString(_strUsername, _strPassword);
				if (strBasicAuth != null)
				{
					sb.append("Authorization: Basic ");
					sb.append(strBasicAuth);
					sb.append("\r\n");
				}
			}

			sb.append("\r\n");
		}

		// iRetryType: 0 = relative paths, 1 = absolute DESCRIBE/SETUP/PLAY paths, 2 = new POST connection per RTSP command
		boolean connectRtsp(int iRetryType)
		{
			// Out-parameters filled by getHostAndPortFromUrl; every socket opened below reuses
			// them.
			Ptr<String> strHost = new Ptr<String>();
			Ptr<Integer> iPort = new Ptr<Integer>();
			Ptr<Boolean> bSecurePtr = new Ptr<Boolean>();
			boolean bConnected = false;
			boolean bAuthRequired = false;

			try
			{
				InputStream is;
				OutputStream os;
				String strCmd;
				RtspUtils.RtspResponse response;

				// connect calls this only when no data socket is open.
				if (_sData == null)
				{
					int iStatusCode;

					// Retry type 2 switches to one POST per command and drops the old cookie so
					// this attempt gets a new one.
					_bNewPostPerCmd = false;
					if (iRetryType == 2)
					{
						_bNewPostPerCmd = true;
						_strXSessionCookie = null;
					}


					WebCamUtils.getHostAndPortFromUrl(_strRtspHttpUrl, -1, strHost, iPort, bSecurePtr);
					
					
					// Runs once: every break skips the remaining steps with bConnected false, and
					// the finally block then disconnects.
					do
					{
						// ---------------------
						// start up HTTP session
						// ---------------------

						if (_strXSessionCookie == null)
						{
							_strXSessionCookie = Long.toString(Math.abs(new SecureRandom().nextLong()));
						}

						StringBuilder sb = new StringBuilder();
						String strUrlPathAndBeyond = WebCamUtils.getUrlPathAndBeyond(_strRtspHttpUrl);

						sb.append("GET ");
						sb.append(strUrlPathAndBeyond);
						sb.append(" HTTP/1.1\r\n");
						sb.append("User-Agent: Lavf54.6.100\r\n");
						sb.append("Range: bytes=0-\r\n");
						sb.append("Connection: close\r\n");

						sb.append("x-sessioncookie: "); sb.append(_strXSessionCookie); sb.append("\r\n");
						sb.append("Accept: application/x-rtsp-tunnelled\r\n");
						sb.append("Pragma: no-cache\r\n");
						sb.append("Cache-Control: no-cache\r\n");

						// Snapshot taken before any Authorization header, so the Digest retry
						// after a 401 can rebuild the same GET with new credentials.
						String strRequest1 = sb.toString();

						if (_strDigestResponseHeaders != null)
						{
							String strHa2 = "GET";

							String strId = DigestAuthUtils.storeDigestCacheForResponse(_strRtspHttpUrl, _strUsername, _strPassword, strHa2, _strDigestResponseHeaders);
							String strDigestResponse = DigestAuthUtils.getDigestCache(strId);

							sb.append("Authorization: Digest ");
							sb.append(strDigestResponse);
							sb.append("\r\n");
						}
						else
						{ 
							String strBasicAuth = WebCamUtils.getBasicAuthString(_strUsername, _strPassword);
							if (strBasicAuth != null)
							{
								sb.append("Authorization: Basic ");
								sb.append(strBasicAuth);
								sb.append("\r\n");
							}
						}

						sb.append("\r\n");


						// This GET connection stays open for the whole session; its input stream
						// is where every RTSP reply below is read from.
						_sData = WebCamUtils.createSocketAndConnect(strHost.get(), iPort.get(), bSecurePtr.get(), WebCamUtils.CONN_TIMEOUT, 15000);
						is = _sData.getInputStream();
						os = _sData.getOutputStream();
						strCmd = sb.toString();
						os.write(strCmd.getBytes());				
						iStatusCode = WebCamUtils.readStatusCode(is, null);

						String strResponseHeader = WebCamUtils.readResponseHeaders(is);

						// A 401 with a Digest challenge, when none was stored yet, is retried once
						// on a new socket. Any other 401, or a second one, ends the attempt.
						// Status codes other than 401 are not treated as failures here.
						if (iStatusCode == 401)
						{
							if ((_strDigestResponseHeaders == null) &&
								(StringUtils.contains(strResponseHeader, "WWW-Authenticate: Digest")))
							{
								_strDigestResponseHeaders = strResponseHeader;
								CloseUtils.close(_sData);
								_sData = null;

								// log back in
								sb.setLength(0);
								sb.append(strRequest1);

								String strHa2 = "GET";

								String strId = DigestAuthUtils.storeDigestCacheForResponse(_strRtspHttpUrl, _strUsername, _strPassword, strHa2, _strDigestResponseHeaders);
								String strDigestResponse = DigestAuthUtils.getDigestCache(strId);

								sb.append("Authorization: Digest ");
								sb.append(strDigestResponse);
								sb.append("\r\n");
								sb.append("\r\n");

								_sData = WebCamUtils.createSocketAndConnect(strHost.get(), iPort.get(), bSecurePtr.get(), WebCamUtils.CONN_TIMEOUT, 15000);
								is = _sData.getInputStream();
								os = _sData.getOutputStream();
								strCmd = sb.toString();
								os.write(strCmd.getBytes());				
								iStatusCode = WebCamUtils.readStatusCode(is, null);
								WebCamUtils.readResponseHeaders(is);
							}


							if (iStatusCode == 401)
							{
								// Records the 401 in the shared last-response holder before giving
								// up.
								WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
								break;
							}
						}


						sb.setLength(0);
						
						
						// ---------------------
						// STEP 1: send OPTIONS request
						// ---------------------

						_rtspState = new RtspUtils.RtspState();
						// A new RtspState per attempt is passed to every getRequestAsString below
						// and receives the session id from SETUP. In shared mode, later commands
						// are written to this same POST connection without new headers and rely on
						// the Content-Length declared here.
						appendPostRequest(sb, strHost.get(), iPort.get(), strUrlPathAndBeyond, 32767);
						String strRtspControlHandshakeOptionsRequest;
						strRtspControlHandshakeOptionsRequest = getRtspOptionsPath(_strRtspHttpUrl);
						RtspUtils.RtspRequest rtspControlHandshakeOptionsRequest = new RtspUtils.RtspRequest("OPTIONS", strRtspControlHandshakeOptionsRequest);
						String strRtspCmd = rtspControlHandshakeOptionsRequest.getRequestAsString(_rtspState);
						String strBase64RtspCmd = EncodingUtils.base64Encode(strRtspCmd.getBytes());
						sb.append(strBase64RtspCmd);								


						// Commands go out on this POST socket, but their replies are read from the
						// GET stream is.
						_sControl = WebCamUtils.createSocketAndConnect(strHost.get(), iPort.get(), bSecurePtr.get(), WebCamUtils.CONN_TIMEOUT, 15000);
						os = _sControl.getOutputStream();					
						strCmd = sb.toString();
						os.write(strCmd.getBytes());
						bAuthRequired = false;
						response = RtspUtils.RtspResponse.readResponse(is);
						if ((response != null) &&
							(response.getStatusCode() == 401))
						{
							// An RTSP-level Digest challenge replaces any stored HTTP-level one,
							// and all later commands sign against it.
							String strAuthenticate = response.getFirstResponseHeader("WWW-Authenticate");
							if ((strAuthenticate != null) &&
								(strAuthenticate.startsWith("Digest ")))
							{
								_strDigestResponseHeaders = "WWW-Authenticate: " + strAuthenticate + "\r\n";

								RtspUtils.RtspRequest digestOptionsRequest = new RtspUtils.RtspRequest("OPTIONS", strRtspControlHandshakeOptionsRequest);

								String strHa2 = "OPTIONS";

								String strForceDigest = getForceRtspCmdDigestPath(strRtspControlHandshakeOptionsRequest);
								String strId = DigestAuthUtils.storeDigestCacheForResponse(strRtspControlHandshakeOptionsRequest, _strUsername, _strPassword, strHa2, _strDigestResponseHeaders, strForceDigest);
								String strDigestResponse = DigestAuthUtils.getDigestCache(strId);

								strDigestResponse = filterDigestResponse(strDigestResponse);
								digestOptionsRequest.addRequestHeader("Authorization", "Digest " + strDigestResponse);

								String strRtspDigestCmd = digestOptionsRequest.getRequestAsString(_rtspState);
								String strBase64RtspDigestCmd = EncodingUtils.base64Encode(strRtspDigestCmd.getBytes());

								// In per-command mode the retry cannot reuse the first POST, so a
								// new control connection with its own headers carries it.
								if (_bNewPostPerCmd)
								{
									sb.setLength(0);
									appendPostRequest(sb, strHost.get(), iPort.get(), strUrlPathAndBeyond, strBase64RtspDigestCmd.length());
									CloseUtils.close(_sControl);
									_sControl = WebCamUtils.createSocketAndConnect(strHost.get(), iPort.get(), bSecurePtr.get(), WebCamUtils.CONN_TIMEOUT, 15000);
									os = _sControl.getOutputStream();
									os.write(sb.toString().getBytes());
								}

								os.write(strBase64RtspDigestCmd.getBytes());
								response = RtspUtils.RtspResponse.readResponse(is);
							}
							else
							{ 
								// Without a Digest challenge, a Basic retry is sent only if
								// getBasicAuthString gives a value; otherwise response still holds
								// the 401 and the check below ends the attempt.
								RtspUtils.RtspRequest basicOptionsRequest = new RtspUtils.RtspRequest("OPTIONS", strRtspControlHandshakeOptionsRequest);
								String strBasicAuth = WebCamUtils.getBasicAuthString(_strUsername, _strPassword);
								if (strBasicAuth != null)
								{
									basicOptionsRequest.addRequestHeader("Authorization", "Basic " + strBasicAuth);

									String strRtspDigestCmd = basicOptionsRequest.getRequestAsString(_rtspState);
									String strBase64RtspDigestCmd = EncodingUtils.base64Encode(strRtspDigestCmd.getBytes());

									if (_bNewPostPerCmd)
									{
										sb.setLength(0);
										appendPostRequest(sb, strHost.get(), iPort.get(), strUrlPathAndBeyond, strBase64RtspDigestCmd.length());
										CloseUtils.close(_sControl);
										_sControl = WebCamUtils.createSocketAndConnect(strHost.get(), iPort.get(), bSecurePtr.get(), WebCamUtils.CONN_TIMEOUT, 15000);
										os = _sControl.getOutputStream();
										os.write(sb.toString().getBytes());
									}

									os.write(strBase64RtspDigestCmd.getBytes());
									response = RtspUtils.RtspResponse.readResponse(is);
								}
							}

							// Once any 401 was seen, DESCRIBE, SETUP and PLAY carry Authorization
							// from the start.
							bAuthRequired = true;
						}

						// Anything but 200, including a second 401, ends the attempt.
						if ((response == null) ||
							(response.getStatusCode() != 200))
						{
							break;
						}
						
						
						
						// -----------------------
						// STEP 2: send DESCRIBE
						// -----------------------

						strRtspControlHandshakeOptionsRequest = getRtspDescribePath(_strRtspHttpUrl);

						String strUrlDescribe = strRtspControlHandshakeOptionsRequest;
						if (iRetryType == 1)
						{
							strUrlDescribe = _strRtspHttpUrl.replaceFirst("rtsps://", "rtsp://");
						}
						RtspUtils.RtspRequest rtspDescribeRequest = new RtspUtils.RtspRequest("DESCRIBE", strUrlDescribe);					
						rtspDescribeRequest.addRequestHeader("Accept", "application/sdp");
						
						if (bAuthRequired)
						{
							if (_strDigestResponseHeaders != null)
							{
								String strHa2 = "DESCRIBE";
								String strForceDigest = getForceRtspCmdDigestPath(strUrlDescribe);
								String strId = DigestAuthUtils.storeDigestCacheForResponse(strUrlDescribe, _strUsername, _strPassword, strHa2, _strDigestResponseHeaders, strForceDigest);
								String strDigestResponse = DigestAuthUtils.getDigestCache(strId);

								strDigestResponse = filterDigestResponse(strDigestResponse);
								rtspDescribeRequest.addRequestHeader("Authorization", "Digest " + strDigestResponse);
							}
							else
							{
								String strBasicAuth = WebCamUtils.getBasicAuthString(_strUsername, _strPassword);
								if (strBasicAuth != null)
								{
									rtspDescribeRequest.addRequestHeader("Authorization", "Basic " + strBasicAuth);
								}
							}
						}

						// Asks the server to include ONVIF backchannel streams in the SDP; SETUP
						// and PLAY send the same requirement.
						rtspDescribeRequest.addRequestHeader("Require", "www.onvif.org/ver20/backchannel");

						String strRtspDescribeCmd = rtspDescribeRequest.getRequestAsString(_rtspState);
						String strBase64RtspDescribeCmd = EncodingUtils.base64Encode(strRtspDescribeCmd.getBytes());

						if (_bNewPostPerCmd)
						{
							sb.setLength(0);
							appendPostRequest(sb, strHost.get(), iPort.get(), strUrlPathAndBeyond, strBase64RtspDescribeCmd.length());
							CloseUtils.close(_sControl);
							_sControl = WebCamUtils.createSocketAndConnect(strHost.get(), iPort.get(), bSecurePtr.get(), WebCamUtils.CONN_TIMEOUT, 15000);
							os = _sControl.getOutputStream();
							os.write(sb.toString().getBytes());
						}

						os.write(strBase64RtspDescribeCmd.getBytes());								
						response = RtspUtils.RtspResponse.readResponse(is);
						// DESCRIBE can be challenged even after OPTIONS passed; the request is
						// rebuilt from scratch with only the new Digest header and sent once more.
						if ((response != null) &&
							(response.getStatusCode() == 401))
						{
							String strAuthenticate = response.getFirstResponseHeader("WWW-Authenticate");
							if ((strAuthenticate != null) &&
								(strAuthenticate.startsWith("Digest ")))
							{
								_strDigestResponseHeaders = "WWW-Authenticate: " + strAuthenticate + "\r\n";

								rtspDescribeRequest = new RtspUtils.RtspRequest("DESCRIBE", strUrlDescribe);
								rtspDescribeRequest.addRequestHeader("Accept", "application/sdp");

								{
									String strHa2 = "DESCRIBE";
									String strForceDigest = getForceRtspCmdDigestPath(strUrlDescribe);
									String strId = DigestAuthUtils.storeDigestCacheForResponse(strUrlDescribe, _strUsername, _strPassword, strHa2, _strDigestResponseHeaders, strForceDigest);
									String strDigestResponse = DigestAuthUtils.getDigestCache(strId);

									strDigestResponse = filterDigestResponse(strDigestResponse);
									rtspDescribeRequest.addRequestHeader("Authorization", "Digest " + strDigestResponse);
								}

								rtspDescribeRequest.addRequestHeader("Require", "www.onvif.org/ver20/backchannel");

								strRtspDescribeCmd = rtspDescribeRequest.getRequestAsString(_rtspState);
								strBase64RtspDescribeCmd = EncodingUtils.base64Encode(strRtspDescribeCmd.getBytes());

								if (_bNewPostPerCmd)
								{
									sb.setLength(0);
									appendPostRequest(sb, strHost.get(), iPort.get(), strUrlPathAndBeyond, strBase64RtspDescribeCmd.length());
									CloseUtils.close(_sControl);
									_sControl = WebCamUtils.createSocketAndConnect(strHost.get(), iPort.get(), bSecurePtr.get(), WebCamUtils.CONN_TIMEOUT, 15000);
									os = _sControl.getOutputStream();
									os.write(sb.toString().getBytes());
								}

								os.write(strBase64RtspDescribeCmd.getBytes());
								response = RtspUtils.RtspResponse.readResponse(is);
							}

							bAuthRequired = true;
						}

						// A DESCRIBE without a body gives no SDP to pick a stream from, so the
						// attempt ends.
						if ((response == null) ||
							(response.getStatusCode() != 200) ||
							(response.getContent() == null))
						{
							break;
						}
						


						// --------------------
						// STEP 3: send SETUP
						// --------------------

						_strContentBase = response.getFirstResponseHeader("Content-Base");						
						// Content-Base, stored just above, steers the SETUP, PLAY and TEARDOWN
						// paths.
						RtspUtils.SdpResponse sdpResponse = RtspUtils.SdpResponse.parseSdp(response.getContent());
						if (sdpResponse == null)
						{
							break;
						}

						_audioSdp = null;
						_audioFormat = null;

						String strControlAudio = null;

						// Only the first backchannel stream is considered; if its codec is not
						// supported, the attempt fails without looking at others.
						int iStreamIndex = sdpResponse.getFirstBackchannelStreamIndex(true, false);
						if (iStreamIndex >= 0)
						{
							RtspUtils.SdpResponse.Stream audioStream = sdpResponse.getStreams().get(iStreamIndex);

							int iPayloadType = audioStream.getPayloadType();

							if (iPayloadType == 0)							// G.711 u-law
							{
								_audioSdp = audioStream;
								_audioFormat = AudioPushBlocks.ENCODING.G711;
								strControlAudio = _audioSdp.getFirstAttribute("CONTROL");
							}
							else if (iPayloadType == 8)						// G.711 a-law
							{
								_audioSdp = audioStream;
								_audioFormat = AudioPushBlocks.ENCODING.G711a;
								strControlAudio = _audioSdp.getFirstAttribute("CONTROL");
							}
							else if (iPayloadType > 34)						// dynamic payload type
							{
								// Dynamic payload types are matched by the rtpmap text, and the
								// G.726 bitrate, 24000 or 32000, is taken from it for encoder
								// setup.
								String strRtpmap = audioStream.getFirstAttribute("RTPMAP");
								if (StringUtils.contains(strRtpmap, "G726-24"))
								{
									_audioSdp = audioStream;
									_audioFormat = AudioPushBlocks.ENCODING.G726_24K;
									strControlAudio = _audioSdp.getFirstAttribute("CONTROL");

									// _recordNativeLib is already set here because
									// recordSocketPlay fetches it before calling connect.
									NativeLib._g726EncoderState = _recordNativeLib.g726_init(NativeLib._g726EncoderState, 24000, NativeLib.G726_ENCODING_LINEAR, NativeLib.G726_PACKING_RIGHT);
								}
								else if (StringUtils.contains(strRtpmap, "G726-32"))
								{
									_audioSdp = audioStream;
									_audioFormat = AudioPushBlocks.ENCODING.G726_32K;
									strControlAudio = _audioSdp.getFirstAttribute("CONTROL");

									NativeLib._g726EncoderState = _recordNativeLib.g726_init(NativeLib._g726EncoderState, 32000, NativeLib.G726_ENCODING_LINEAR, NativeLib.G726_PACKING_RIGHT);
								}
							}
						}

						// An unmatched dynamic type or other static type leaves _audioFormat null.
						if (_audioFormat == null)
						{
							break;			// no supported backchannel audio format
						}

						// Retry types 0 and 2 use a relative path and type 1 an absolute one; a
						// Content-Base overrides both.
						String strRtspCmdUrl = getRtspSetupPath(_strRtspHttpUrl, false, _strContentBase, strControlAudio);
						if (iRetryType == 1)
						{
							strRtspCmdUrl = getRtspSetupPath(_strRtspHttpUrl, true, _strContentBase, strControlAudio);
						}

						_iAudioTransportId = -1;

						if (_audioSdp != null)
						{
							// Requests channels 4 and 5 (sent as "interleaved=4-5"); the reply may
							// name others, and extractTransportId picks them up.
							_iAudioTransportId = 4;									
							RtspUtils.RtspRequest rtspSetupRequest = new RtspUtils.RtspRequest("SETUP", strRtspCmdUrl);
							rtspSetupRequest.addRequestHeader("Transport", "RTP/AVP/TCP;unicast;interleaved=" + _iAudioTransportId + "-" + (_iAudioTransportId + 1));

							if (bAuthRequired)
							{
								if (_strDigestResponseHeaders != null)
								{											
									String strHa2 = "SETUP";
									String strForceDigest = getForceRtspCmdDigestPath(strRtspCmdUrl);
									String strId = DigestAuthUtils.storeDigestCacheForResponse(strRtspCmdUrl, _strUsername, _strPassword, strHa2, _strDigestResponseHeaders, strForceDigest);
									String strDigestResponse = DigestAuthUtils.getDigestCache(strId);

									strDigestResponse = filterDigestResponse(strDigestResponse);
									rtspSetupRequest.addRequestHeader("Authorization", "Digest " + strDigestResponse);
								}
								else
								{ 
									String strBasicAuth = WebCamUtils.getBasicAuthString(_strUsername, _strPassword);
									if (strBasicAuth != null)
									{
										rtspSetupRequest.addRequestHeader("Authorization", "Basic " + strBasicAuth);
									}
								}
							}

							rtspSetupRequest.addRequestHeader("Require", "www.onvif.org/ver20/backchannel");

							String strRtspSetupCmd = rtspSetupRequest.getRequestAsString(_rtspState);
							String strBase64RtspSetupCmd = EncodingUtils.base64Encode(strRtspSetupCmd.getBytes());

							if (_bNewPostPerCmd)
							{
								sb.setLength(0);
								appendPostRequest(sb, strHost.get(), iPort.get(), strUrlPathAndBeyond, strBase64RtspSetupCmd.length());
								CloseUtils.close(_sControl);
								_sControl = WebCamUtils.createSocketAndConnect(strHost.get(), iPort.get(), bSecurePtr.get(), WebCamUtils.CONN_TIMEOUT, 15000);
								os = _sControl.getOutputStream();
								os.write(sb.toString().getBytes());
							}

							os.write(strBase64RtspSetupCmd.getBytes());								
							response = RtspUtils.RtspResponse.readResponse(is);

							if ((response == null) ||
								(response.getStatusCode() != 200))
							{
								break;
							}

							// The session id goes into _rtspState, which every later request is
							// built from.
							extractSessionId(response, _rtspState);
							int iTransportId = extractTransportId(response);
							if (iTransportId >= 0)
							{
								// Only a valid channel from the reply replaces the requested one.
								_iAudioTransportId = iTransportId;
							}
						}
						


						// --------------------
						// STEP 4: send PLAY
						// --------------------

						if (_rtspState.getSessionId() == null)
						{
							// Without a session id from SETUP the attempt ends before PLAY.
							break;
						}

						strRtspCmdUrl = getRtspPlayPath(_strRtspHttpUrl, false, _strContentBase);
						if (iRetryType == 1)
						{
							strRtspCmdUrl = getRtspPlayPath(_strRtspHttpUrl, true, _strContentBase);
						}

						RtspUtils.RtspRequest rtspPlayRequest = new RtspUtils.RtspRequest("PLAY", strRtspCmdUrl);
						// A session-level Range from the SDP is forwarded to PLAY when present.
						String strRange = sdpResponse.getFirstAttribute("Range");
						if (strRange != null)
						{
							rtspPlayRequest.addRequestHeader("Range", strRange);
						}

						if (bAuthRequired)
						{
							if (_strDigestResponseHeaders != null)
							{
								String strHa2 = "PLAY";
								String strForceDigest = getForceRtspCmdDigestPath(strRtspCmdUrl);
								String strId = DigestAuthUtils.storeDigestCacheForResponse(strRtspCmdUrl, _strUsername, _strPassword, strHa2, _strDigestResponseHeaders, strForceDigest);
								String strDigestResponse = DigestAuthUtils.getDigestCache(strId);

								strDigestResponse = filterDigestResponse(strDigestResponse);
								rtspPlayRequest.addRequestHeader("Authorization", "Digest " + strDigestResponse);
							}
							else
							{ 
								String strBasicAuth = WebCamUtils.getBasicAuthString(_strUsername, _strPassword);
								if (strBasicAuth != null)
								{
									rtspPlayRequest.addRequestHeader("Authorization", "Basic " + strBasicAuth);
								}
							}
						}

						rtspPlayRequest.addRequestHeader("Require", "www.onvif.org/ver20/backchannel");

						String strRtspPlayCmd = rtspPlayRequest.getRequestAsString(_rtspState);
						String strBase64RtspPlayCmd = EncodingUtils.base64Encode(strRtspPlayCmd.getBytes());

						if (_bNewPostPerCmd)
						{
							sb.setLength(0);
							appendPostRequest(sb, strHost.get(), iPort.get(), strUrlPathAndBeyond, strBase64RtspPlayCmd.length());
							CloseUtils.close(_sControl);
							_sControl = WebCamUtils.createSocketAndConnect(strHost.get(), iPort.get(), bSecurePtr.get(), WebCamUtils.CONN_TIMEOUT, 15000);
							os = _sControl.getOutputStream();
							os.write(sb.toString().getBytes());
						}

						os.write(strBase64RtspPlayCmd.getBytes());								
						response = RtspUtils.RtspResponse.readResponse(is);

						if ((response == null) ||
							(response.getStatusCode() != 200))
						{
							break;
						}
							
						// Remembering the retry type makes later reconnects use it directly, and
						// STATE_PLAYING lets disconnect send TEARDOWN.
						_state = CameraStubRtspManualOverHttp.STATE.STATE_PLAYING;
						_iRetryType = iRetryType;
						bConnected = true;

						break;

					} while (true);		// dummy loop
				}
			}
			catch (Exception e)
			{
				Log.d(TAG, "connect failed", e);

				// data connection never opened, other retry types won't help
				if (_sData == null)
				{
					_bLastConnectFailed = true;
				}
			}
			finally
			{
				if (!bConnected)
				{
					// Closes anything a failed attempt left open. _state is not STATE_PLAYING
					// here, so no TEARDOWN is sent.
					disconnect();
				}
			}

			return bConnected;
		}

		/**
		 * On the first connect it probes retry types 0, 1 and 2 in order and stops at the first
		 * success or at an attempt that could not open the data socket. For example, if type 0's
		 * DESCRIBE returns 404 and type 1 succeeds, _iRetryType becomes 1 and type 2 is never
		 * tried. Once a type is known, only that one is retried, with no fallback. Failed attempts
		 * always null _sData, so the return value equals success.
		 */
		public boolean connect()
		{
			if (_sData == null)
			{
				if (_iRetryType == -1)
				{
					boolean bConnected = false;
					_bLastConnectFailed = false;

					for (int iRetry = 0;
						 (iRetry <= 2) &&
						 (bConnected == false) &&
						 (_bLastConnectFailed == false);
						++iRetry)
					{
						bConnected = connectRtsp(iRetry);
					}
				}
				else
				{
					connectRtsp(_iRetryType);
				}
			}

			return (_sData != null);
		}

		/**
		 * Can be called in any state and any number of times. TEARDOWN is tried only for a playing
		 * session and its errors are swallowed. Both sockets are then always closed and the state
		 * reset, while the recorder, Digest challenge and retry type are kept.
		 */
		void disconnect()
		{
			if ((_state == CameraStubRtspManualOverHttp.STATE.STATE_PLAYING) &&
				(_sControl != null))
			{
				try
				{
					WebCamUtils.setIgnoreThreadCancelled(true);

					String strRtspTeardownRequest = getRtspTeardownPath(_strRtspHttpUrl, false, _strContentBase);
					if (_iRetryType == 1)
					{
						strRtspTeardownRequest = getRtspTeardownPath(_strRtspHttpUrl, true, _strContentBase);
					}

					RtspUtils.RtspRequest rtspTeardownRequest = new RtspUtils.RtspRequest("TEARDOWN", strRtspTeardownRequest);		

					if (_strDigestResponseHeaders != null)
					{
						String strHa2 = "TEARDOWN";
						String strForceDigest = getForceRtspCmdDigestPath(strRtspTeardownRequest);
						String strId = DigestAuthUtils.storeDigestCacheForResponse(strRtspTeardownRequest, _strUsername, _strPassword, strHa2, _strDigestResponseHeaders, strForceDigest);
						String strDigestResponse = DigestAuthUtils.getDigestCache(strId);

						strDigestResponse = filterDigestResponse(strDigestResponse);
						rtspTeardownRequest.addRequestHeader("Authorization", "Digest " + strDigestResponse);
					}
					else
					{ 
						String strBasicAuth = WebCamUtils.getBasicAuthString(_strUsername, _strPassword);
						if (strBasicAuth != null)
						{
							rtspTeardownRequest.addRequestHeader("Authorization", "Basic " + strBasicAuth);
						}
					}

					String strRtspTeardownCmd = rtspTeardownRequest.getRequestAsString(_rtspState);
					String strBase64RtspTeardownCmd = EncodingUtils.base64Encode(strRtspTeardownCmd.getBytes());

					OutputStream os = _sControl.getOutputStream();
					// Per-command mode needs a new POST for TEARDOWN, and host and port are looked
					// up again because they are not kept in fields.
					if (_bNewPostPerCmd)
					{
						CloseUtils.close(_sControl);

						Ptr<String> strHost = new Ptr<String>();
						Ptr<Integer> iPort = new Ptr<Integer>();
						Ptr<Boolean> bSecurePtr = new Ptr<Boolean>();

						WebCamUtils.getHostAndPortFromUrl(_strRtspHttpUrl, -1, strHost, iPort, bSecurePtr);
						String strUrlPathAndBeyond = WebCamUtils.getUrlPathAndBeyond(_strRtspHttpUrl);

						StringBuilder sb = new StringBuilder();
						appendPostRequest(sb, strHost.get(), iPort.get(), strUrlPathAndBeyond, strBase64RtspTeardownCmd.length());

						_sControl = WebCamUtils.createSocketAndConnect(strHost.get(), iPort.get(), bSecurePtr.get(), WebCamUtils.CONN_TIMEOUT, 15000);
						os = _sControl.getOutputStream();
						os.write(sb.toString().getBytes());
					}

					os.write(strBase64RtspTeardownCmd.getBytes());

					if (_sData != null)
					{
						InputStream is = _sData.getInputStream();
						// One reply is read from the GET socket before both sockets are closed;
						// its content is not checked.
						RtspUtils.RtspResponse.readResponse(is);
					}
				}
				catch (Exception e)
				{
				}
				finally
				{
					WebCamUtils.setIgnoreThreadCancelled(false);
				}
			}

			CloseUtils.close(_sData);
			_sData = null;

			CloseUtils.close(_sControl);
			_sControl = null;

			_state = CameraStubRtspManualOverHttp.STATE.STATE_DISCONNECTED;
		}

		@Override
		public boolean recordSocketPlay() throws Exception
		{
			// Fetched before connect, because SDP negotiation may already initialise the G.726
			// encoder through it.
			if (_recordNativeLib == null)
			{
				_recordNativeLib = NativeLib.getNativeLib();
			}

			// Setup happens only while disconnected, so each reconnect also resets the G.726
			// encoder state below.
			if (_sData == null)
			{
				if (_record == null)
				{
					_recMinSize = 1448;
					_recMinSize = Math.max(_recMinSize, AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT));

					_record_in_buf = AudioUtils.getRecordInputBuffer(_recMinSize);
					// The output buffer is twice the recorder size.
					_record_out_buf = AudioUtils.getRecordOutputBuffer(_recMinSize * 2);

					_record = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, _recMinSize);

					// A recorder that fails to initialise is released right away; returning false
					// makes run report a record failure or end a record-only pass.
					if (_record.getState() != AudioRecord.STATE_INITIALIZED)
					{
						_record.release();
						_record = null;
						return false;
					}

					_record.startRecording();
				}


				// A failed connect leaves the recorder running, and the next call tries connecting
				// again.
				if (!connect())
				{
					return false;
				}


				// G.726 encoder requires us to reset state for new connections
				switch (_audioFormat)
				{
				case G711:
				case G711a:
					// no other initialization needed for G.711
					break;

				case G726_24K:
					NativeLib._g726EncoderState = _recordNativeLib.g726_init(NativeLib._g726EncoderState, 24000, NativeLib.G726_ENCODING_LINEAR, NativeLib.G726_PACKING_RIGHT);
					break;

				case G726_32K:
					NativeLib._g726EncoderState = _recordNativeLib.g726_init(NativeLib._g726EncoderState, 32000, NativeLib.G726_ENCODING_LINEAR, NativeLib.G726_PACKING_RIGHT);
					break;

				default:	// unknown format, fail
					return false;
				}
			}


			// Reads up to PACKET_SIZE samples through the parent set by recordAudioInitialize.
			// iSamples keeps this count for the RTP timestamp, because the G.726 branch replaces
			// iReadBytes with the encoded length, while G.711 keeps one byte per sample.
			int iReadBytes = audioRecordReadShort(_record, _parent, _record_in_buf, PACKET_SIZE);
			int iSamples = iReadBytes;
			if (iReadBytes > 0)
			{
				// ----------- record encoder
				switch (_audioFormat)
				{
				case G711:
					_recordNativeLib.g711_linear2ulawBlock(_record_in_buf, 0, iReadBytes, _record_out_buf);
					break;

				case G711a:
					_recordNativeLib.g711_linear2alawBlock(_record_in_buf, 0, iReadBytes, _record_out_buf);
					break;

				case G726_24K:
					// A result of zero or less skips sending, and the call still returns true.
					iReadBytes = _recordNativeLib.g726_encode(NativeLib._g726EncoderState, _record_out_buf, _record_in_buf, 0, iReadBytes);
					break;

				case G726_32K:
					iReadBytes = _recordNativeLib.g726_encode(NativeLib._g726EncoderState, _record_out_buf, _record_in_buf, 0, iReadBytes);
					break;

				default:	// unknown format, fail
					iReadBytes = 0;
					break;
				}

				if (iReadBytes > 0)
				{
					// Built once, on the first packet: sequence and timestamp start at 0, the
					// marker is set, and the payload type comes from the chosen SDP stream.
					if (_rtpHeader == null)
					{
						_rtpHeader = new RtspUtils.RtpHeader();

						_rtpHeader._version = 2;
						_rtpHeader._padding = false;
						_rtpHeader._extension = false;
						_rtpHeader._contributingSourceIdCount = 0;
						_rtpHeader._marker = true;
						_rtpHeader._payloadType = (byte)_audioSdp.getPayloadType();
						_rtpHeader._sequenceNumber = 0;
						_rtpHeader._timestamp = 0;
						_rtpHeader._sourceId = 0;
						_rtpHeader._contributingSourceIdBytes = null;
						_rtpHeader._rawExtensionHeader = null;
						_rtpHeader._extensionProfileId = 0;
						_rtpHeader._extensionDataCount = 0;
						_rtpHeader._extensionDataBytes = null;
					}

					// A failed write disconnects, which nulls _sData, so the next call reconnects
					// and resets the encoder.
					if (!RtspUtils.writeRtspOverTcpRtpPacket(_sData.getOutputStream(), (byte)_iAudioTransportId, _rtpHeader, _record_out_buf, 0, iReadBytes))
					{
						disconnect();
						return false;
					}

					// For example, two packets of 320 samples give sequence numbers 0 and 1 and
					// timestamps 0 and 320, with the next packet at 640.
					_rtpHeader._sequenceNumber++;
					// The timestamp advances by the number of samples in the packet.
					_rtpHeader._timestamp += iSamples;
				}
			}

			// An empty read still returns true, so it is not counted as a record failure.
			return true;
		}

		@Override
		public void recordSocketStop()
		{
			// Closes only the network side; the AudioRecord keeps running until
			// recordAudioDispose.
			if (_sData != null)
			{
				disconnect();
			}
		}

		@Override
		public void recordAudioDispose()
		{
			// Errors from stop or release are swallowed so the field is always cleared, and the
			// next recordSocketPlay builds a new recorder.
			if (_record != null)
			{
				try
				{
					_record.stop();
					_record.release();
				}
				catch (Exception e)
				{
				}

				_record = null;
			}
		}

		/**
		 * Largest number of samples read and sent in one RTP packet.
		 */
		static final int PACKET_SIZE = 1448;
	}

	/**
	 * Playback driver: created in run, and nulled on a failed connect or by discardRealRtspDriver.
	 */
	private CameraStubRtspManualOverHttp _rtspOverHttps;
	boolean						_bRetrieveVideo;
	AudioFfmpeg.PlaybackUrlCallback _callback;
	/**
	 * Playback URL: fixed by the first constructor or cached from the callback until resetPaths
	 * clears it.
	 */
	String                      _strPlayback;
	String						_strUsername;
	String						_strPassword;
	/**
	 * Volatile because run writes these fields on its worker thread while the frame getters may be
	 * called from other threads.
	 */
	volatile boolean			_bLastVideoFrameRetrieved;
	volatile Bitmap				_lastVideoFrame;
	
}
