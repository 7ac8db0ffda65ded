/*
 * Streams video, and optionally audio, from a camera by tunnelling RTSP inside two HTTP
 * connections: a GET whose response carries RTSP replies and interleaved RTP packets, and a POST
 * whose body carries base64-encoded RTSP commands, both tagged with the same x-sessioncookie.
 * connect tries up to three retry styles through connectRtsp, which runs OPTIONS, DESCRIBE, SETUP
 * and PLAY and remembers the style that worked. getBitmap then reads packets from the GET socket
 * and feeds video to the inherited decoder. Audio packets come back into handleAudio through the
 * RtspAudioCallback. lostFocus sends TEARDOWN and closes both sockets; getBitmap calls it whenever
 * it will not keep the stream open, so the next call reconnects.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.HexUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.mpeg4.RtspUtils;
import com.obmetra.webcamdrivers.DigestAuthUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraCapability;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Random;

/**
 * connectRtsp fills in the sockets, the SDP-derived formats and the transport ids below.
 * getBitmap, handleAudio, createAudio and lostFocus read them, together with the decoder and audio
 * state inherited from CameraStubMpeg4.
 */
public class CameraStubRtspManualOverHttp extends CameraStubMpeg4
	implements RtspUtils.RtspAudioCallback
{
	/**
	 * Registers this stub under a category and model with fixed capabilities; the user supplies
	 * the whole URL, so the protocol is GENERIC_URL.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override public CameraProviderInterface.PROTOCOL getProtocol()
		{
			return CameraProviderInterface.PROTOCOL.GENERIC_URL;
		}

		@Override public String getComment()
		{
			return "Enter the full RTSP over HTTPS URL (eg. https://x.com:80/media.sdp). Lower resolution/framerate if video/audio stutters.";
		}
	}

	static final int CAPABILITIES = 4097;
	public static final String TAG = CameraStubRtspManualOverHttp.class.getSimpleName();
	public static final String CAMERA_GENERIC_RTSP_HTTP_MANUAL = " Generic RTSP over HTTPS";
	/**
	 * Size in KB of the video buffer requested from getVideoByteBuffer; after the first frame on a
	 * new connection, getBitmap replaces it with a size derived from that frame's length.
	 */
	int _iImageBufferKiloBytes = 300;
	boolean _bKeepConnectionUntilLogout;
	boolean _bSupportsAudioBackChannel;
	/**
	 * Upper bound on loop passes in one getBitmap call, each pass reading one unit from
	 * getRtspOverTcpRtpPacketVideo; setAudioMode lifts it to Integer.MAX_VALUE.
	 */
	int _iPacketsBeforeGivingUpOnVideo = 75;
	//number of P frames to decode without returning a bitmap
	int _iSkipPFrames = 0;
	boolean _bGetAudio = true;
	/**
	 * When true, connectRtsp skips the audio SETUP while _audio is still null; getBitmap's finally
	 * block later forces a reconnect once audio exists.
	 */
	boolean _bDelayAudioStart = true;
	boolean _bAudioMode;
	boolean _bAudioModeDecodeVideo;
	/**
	 * Becomes STATE_PLAYING only after PLAY returns 200 and goes back to STATE_DISCONNECTED in
	 * lostFocus, which sends TEARDOWN only in the playing state.
	 */
	STATE _state;
	/**
	 * Stays -1 until a connect succeeds, then holds the retry style (0, 1 or 2) that worked;
	 * connect reuses it, and lostFocus uses it to choose the TEARDOWN path.
	 */
	int _iRetryType = -1;
	/**
	 * Set by connectRtsp's catch block when the failure left no data socket open, which stops
	 * connect from trying further retry styles.
	 */
	boolean _bLastConnectFailed;
	/**
	 * Controls whether both the GET and the POST carry a Host header; port 80 is left out of that
	 * header.
	 */
	boolean _bSendHost = true;
	/**
	 * True only in retry style 2: every RTSP command is then sent on a freshly opened control
	 * socket with its own POST header sized to that command.
	 */
	boolean _bNewPostPerCmd;

	/**
	 * Hook whose result is passed to DigestAuthUtils as an override path for RTSP command digests;
	 * this default returns null, so no override is supplied.
	 */
	protected String getForceRtspCmdDigestPath(String strRtspCmdUrl)
	{
		return null;
	}

	//lets subclasses adjust the digest value sent with rtsp commands
	protected String filterDigestResponse(String strDigestResponse)
	{
		return strDigestResponse;
	}

	/**
	 * Builds the tunnel URL from the camera root; subclasses may use screen size and visibility,
	 * which this default ignores. A null result makes connectRtsp fail. The rtsp or rtsps URL
	 * supplies host, port and TLS choice, and its path becomes the HTTP request path.
	 */
	protected String getRtspHttpUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		String strRtspHttpUrl;
		String strUrl = getUrlRoot();
		strRtspHttpUrl = convertHttpUrlToRtspHttp(strUrl);
		return strRtspHttpUrl;
	}

	public static String convertHttpUrlToRtspHttp(String strHttpUrl)
	{
		String output = strHttpUrl;
		output = WebCamUtils.replaceDefaultPort(output, -1);
		output = output.replaceFirst("https://", "rtsps://");
		output = output.replaceFirst("http://", "rtsp://");
		return output;
	}

	protected String getRtspOptionsPath(String strRtspHttpUrl)
	{
		String strRtspCmdPath = WebCamUtils.getUrlPathAndBeyond(strRtspHttpUrl);
		return strRtspCmdPath;
	}

	protected String getRtspDescribePath(String strRtspHttpUrl)
	{
		String strRtspCmdPath = WebCamUtils.getUrlPathAndBeyond(strRtspHttpUrl);
		return strRtspCmdPath;
	}

	protected String getRtspSetupPath(String strRtspHttpUrl, boolean bFullRtspUrl,
		String strContentBase, String strTrackPath)
	{
		String strRtspCmdPath;
		if (strContentBase != null)
			strRtspCmdPath = strContentBase;
		else if (bFullRtspUrl)
			strRtspCmdPath = strRtspHttpUrl;
		else
			strRtspCmdPath = WebCamUtils.getUrlPathAndBeyond(strRtspHttpUrl);
		if (!StringUtils.isEmpty(strTrackPath))
		{
			if (strTrackPath.contains("://"))
				strRtspCmdPath = strTrackPath;
			else
			{
				if (!strRtspCmdPath.endsWith("/"))
					strRtspCmdPath += "/";
				strRtspCmdPath += strTrackPath;
			}
		}
		return strRtspCmdPath;
	}

	/**
	 * Same base selection as SETUP but with no track appended, so PLAY addresses the whole
	 * presentation.
	 */
	protected String getRtspPlayPath(String strRtspHttpUrl, boolean bFullRtspUrl,
		String strContentBase)
	{
		String strRtspCmdPath;
		if (strContentBase != null)
			strRtspCmdPath = strContentBase;
		else if (bFullRtspUrl)
			strRtspCmdPath = strRtspHttpUrl;
		else
			strRtspCmdPath = WebCamUtils.getUrlPathAndBeyond(strRtspHttpUrl);
		return strRtspCmdPath;
	}

	/**
	 * Same base selection as PLAY; lostFocus passes true for the full URL only when the stored
	 * retry style is 1.
	 */
	protected String getRtspTeardownPath(String strRtspHttpUrl, boolean bFullRtspUrl,
		String strContentBase)
	{
		String strRtspCmdPath;
		if (strContentBase != null)
			strRtspCmdPath = strContentBase;
		else if (bFullRtspUrl)
			strRtspCmdPath = strRtspHttpUrl;
		else
			strRtspCmdPath = WebCamUtils.getUrlPathAndBeyond(strRtspHttpUrl);
		return strRtspCmdPath;
	}

	/**
	 * getBitmap calls this at most once every 50 seconds while a visible stream keeps delivering
	 * frames; this default sends nothing.
	 */
	protected void sendKeepAlive(String strRtspHttpUrl)
	{}

	public enum STATE
	{
		STATE_DISCONNECTED,
		STATE_PLAYING,
	}

	public STATE getState()
	{
		return _state;
	}

	public CameraStubRtspManualOverHttp(CameraProviderInterface provider, String strUrlRoot,
		String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	/**
	 * When set, connectRtsp records the media port in this host record after a failed connect,
	 * instead of in the one looked up from m_strUrlRoot.
	 */
	HostInfo _trueHostInfo;

	public void setTrueHostInfo(HostInfo hostInfo)
	{
		_trueHostInfo = hostInfo;
	}

	public void setImageBufferKiloBytes(int iKiloBytes)
	{
		_iImageBufferKiloBytes = iKiloBytes;
	}

	public int getImageBufferKiloBytes()
	{
		return _iImageBufferKiloBytes;
	}

	public void setSupportsAudioBackChannel(boolean bSupportsAudioBackChannel)
	{
		_bSupportsAudioBackChannel = bSupportsAudioBackChannel;
	}

	public void setPacketsBeforeGivingUpOnVideo(int value)
	{
		_iPacketsBeforeGivingUpOnVideo = value;
	}

	public void setSkipPFrames(int iSkip)
	{
		_iSkipPFrames = iSkip;
	}

	public void setAudioSettings(boolean bGetAudio, boolean bDelayAudioStart)
	{
		_bGetAudio = bGetAudio;
		_bDelayAudioStart = bDelayAudioStart;
	}

	/**
	 * Switches to audio-first operation. connectRtsp then fails without a usable audio stream and
	 * sets up video only if bRetrieveVideo is true. getBitmap loops until audio playback and
	 * recording both stop or the thread is cancelled, and audio SETUP is never postponed.
	 */
	public void setAudioMode(boolean bRetrieveVideo)
	{
		_bAudioMode = true;
		_bAudioModeDecodeVideo = bRetrieveVideo;
		_iPacketsBeforeGivingUpOnVideo = Integer.MAX_VALUE;
		_bDelayAudioStart = false;
	}

	/**
	 * _sControl carries the POST body of base64 RTSP commands; _sData holds the GET whose response
	 * stream delivers RTSP replies and interleaved RTP. A non-null _sData is what connect and
	 * getBitmap treat as connected.
	 */
	Socket _sControl;
	Socket _sData;
	/**
	 * Passed to every request's serialization; SETUP replies store the session id here, and PLAY
	 * is sent only once one is known.
	 */
	RtspUtils.RtspState _rtspState;
	long _lastHeartBeat;
	/**
	 * SDP sections of the negotiated streams; getBitmap reads their payload types and fmtp
	 * parameter sets, and a null _audioSdp means no audio SETUP was done.
	 */
	RtspUtils.SdpResponse.Stream _videoSdp, _audioSdp;
	RtspUtils.VIDEO_FORMAT _videoFormat;
	/**
	 * AAC configuration decoded from the fmtp config parameter, handed to AudioPushBlocks by
	 * createAudio.
	 */
	byte[] _extraData = null;
	/**
	 * Interleaved channel numbers for video and audio RTP; -1 means the stream was not set up, and
	 * the value is cast to a byte for the packet reader.
	 */
	int _iVideoTransportId, _iAudioTransportId;
	String _strContentBase;
	/**
	 * The last digest challenge, kept as header text so DigestAuthUtils can compute Authorization
	 * values for the GET, each POST and each RTSP command; while it is null, Basic credentials are
	 * sent instead.
	 */
	String _strDigestResponseHeaders;
	/**
	 * Random number that ties the GET and POST halves of the tunnel together; it is kept across
	 * retries unless retry style 2 clears it.
	 */
	String _strXSessionCookie;
	String _strRtspHttpUrl;
	/**
	 * Audio parameters for createAudio. The defaults are one channel at 8000 Hz, replaced by the
	 * AMR rate or the AAC config. _iBitsPerSample stays 0 unless AAC gives both a bitrate and a
	 * sample rate.
	 */
	int _iChannels = 1, _iSampleRate = 8000;
	int _iBitsPerSample = 0;
	AudioPushBlocks.ENCODING _audioFormat;

	/**
	 * Stores the Session header value with everything from the first semicolon dropped, e.g.
	 * 4F2A9C;timeout=60 becomes 4F2A9C, and returns whether a Session header was present. A
	 * semicolon at index 0 is not cut.
	 */
	boolean extractSessionId(RtspUtils.RtspResponse rtspResponse, RtspUtils.RtspState rtspState)
	{
		boolean output = false;
		String rtspSession = rtspResponse.getFirstResponseHeader("Session");
		if (rtspSession != null)
		{
			int iSemicolon = rtspSession.indexOf(';');
			if (iSemicolon > 0)
				rtspSession = rtspSession.substring(0, iSemicolon);
			rtspState.setSessionId(rtspSession);
			output = true;
		}
		return output;
	}

	/**
	 * Reads the first channel of the interleaved pair the server granted. Example:
	 * RTP/AVP/TCP;unicast;interleaved=2-3 gains a trailing semicolon, yields 2-3, is cut at the
	 * dash to 2, and 2 is returned. If getValueBetween returns null or the number does not parse,
	 * the result is -1, so callers keep the channel they asked for.
	 */
	int extractTransportId(RtspUtils.RtspResponse rtspResponse)
	{
		int output = -1;
		String rtspTransport = rtspResponse.getFirstResponseHeader("Transport");
		if (rtspTransport != null && !rtspTransport.endsWith(";"))
			rtspTransport += ";";
		String strInterleaved = StringUtils.getValueBetween(rtspTransport, "interleaved=", ";");
		if (strInterleaved != null)
		{
			int iTo = strInterleaved.indexOf('-');
			if (iTo >= 0)
				strInterleaved = strInterleaved.substring(0, iTo);
			output = StringUtils.toint(strInterleaved, -1);
		}
		return output;
	}

	/**
	 * Writes the HTTP headers that open a POST on the control socket, ending with the blank line,
	 * so the caller appends only the base64 body. iContentLength must cover everything later
	 * written on that socket. Authorization is Digest computed for method POST when a challenge is
	 * stored, otherwise Basic when getBasicAuthString returns a value.
	 */
	void appendPostRequest(StringBuilder buf, String strIp, int iPort, String strHttpQueryPath,
		int iContentLength)
	{
		buf.append("POST ").append(strHttpQueryPath).append(" HTTP/1.1\r\n");
		buf.append("User-Agent: Lavf54.6.100\r\n");
		buf.append("Accept: */*\r\n");
		buf.append("Connection: close\r\n");
		if (_bSendHost)
			buf.append("Host: ").append(strIp).append((iPort == 80) ? "" : ":" + iPort).
				append("\r\n");
		buf.append("x-sessioncookie: ").append(_strXSessionCookie).
			append("\r\n");
		buf.append("Content-Type: application/x-rtsp-tunnelled\r\n");
		buf.append("Pragma: no-cache\r\n");
		buf.append("Cache-Control: no-cache\r\n");
		buf.append(String.format("Content-Length: %d\r\n", iContentLength));
		buf.append("Expires: Sun, 9 Jan 1972 00:00:00 GMT\r\n");
		if (_strDigestResponseHeaders != null)
		{
			String strDigestCacheKey = DigestAuthUtils.storeDigestCacheForResponse(_strRtspHttpUrl,
				getUsername(), getPassword(), "POST", _strDigestResponseHeaders);
			String strDigestHeaderValue = DigestAuthUtils.getDigestCache(strDigestCacheKey);
			buf.append("Authorization: Digest ").
				append(strDigestHeaderValue).append("\r\n");
		}
		else
		{
			String encoding = WebCamUtils.getBasicAuthString(getUsername(), getPassword());
			if (encoding != null)
				buf.append("Authorization: Basic ").append(encoding).append("\r\n");
		}
		buf.append("\r\n");
	}

	boolean connectRtsp(int iRetryType, int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		boolean output = false;
		Ptr<String> pHost = new Ptr<String>();
		Ptr<Integer> pPort = new Ptr<Integer>();
		Ptr<Boolean> pSsl = new Ptr<Boolean>();
		try
		{
			if (_sData != null)
				return output;
			_bNewPostPerCmd = false;
			// Style 2 forces a new POST per command and, by clearing the cookie here, a newly
			// generated cookie below.
			if (iRetryType == 2)
			{
				_bNewPostPerCmd = true;
				_strXSessionCookie = null;
			}
			_strRtspHttpUrl = getRtspHttpUrl(iScreenWidth, iScreenHeight, bIsVisible);
			if (_strRtspHttpUrl == null)
				return false;
			WebCamUtils.getHostAndPortFromUrl(_strRtspHttpUrl, -1, pHost, pPort, pSsl);
			// Generated only when absent, so styles 0 and 1 reuse one cookie for the GET and every
			// POST.
			if (_strXSessionCookie == null)
				_strXSessionCookie =
					Long.toString(Math.abs(new Random().nextLong()));
			StringBuilder buf = new StringBuilder();
			String strHttpQueryPath = WebCamUtils.getUrlPathAndBeyond(_strRtspHttpUrl);
			String strWithoutAuth;
			InputStream isData;
			OutputStream osData;
			//GET opens the tunnel's data channel
			{
				buf.setLength(0);
				buf.append("GET ").append(strHttpQueryPath).append(" HTTP/1.1\r\n");
				buf.append("User-Agent: Lavf54.6.100\r\n");
				buf.append("Range: bytes=0-\r\n");
				buf.append("Connection: close\r\n");
				if (_bSendHost)
					buf.append("Host: ").append(pHost.get()).
						append((pPort.get() == 80) ? "" : ":" + pPort.get()).
						append("\r\n");
				buf.append("x-sessioncookie: ").append(_strXSessionCookie).
					append("\r\n");
				buf.append("Accept: application/x-rtsp-tunnelled\r\n");
				buf.append("Pragma: no-cache\r\n");
				buf.append("Cache-Control: no-cache\r\n");
				// The headers so far are kept without Authorization so that a digest retry can
				// rebuild the request from them.
				strWithoutAuth = buf.toString();
				if (_strDigestResponseHeaders != null)
				{
					String strDigestCacheKey = DigestAuthUtils.storeDigestCacheForResponse(
						_strRtspHttpUrl, getUsername(), getPassword(), "GET",
						_strDigestResponseHeaders);
					String strDigestHeaderValue = DigestAuthUtils.getDigestCache(strDigestCacheKey);
					buf.append("Authorization: Digest ").append(strDigestHeaderValue).append("\r\n");
				}
				else
				{
					String encoding = WebCamUtils.getBasicAuthString(getUsername(), getPassword());
					if (encoding != null)
						buf.append("Authorization: Basic ").append(encoding).append("\r\n");
				}
				buf.append("\r\n");
				_sData = WebCamUtils.createSocketAndConnect(pHost.get(), pPort.get(), pSsl.get(),
					WebCamUtils.CONN_TIMEOUT, 15000);
				isData = _sData.getInputStream();
				osData = _sData.getOutputStream();
				osData.write(buf.toString().getBytes());
				// Status and headers are consumed here, leaving isData positioned at the first
				// tunnelled RTSP reply for the readResponse calls below.
				int iStatusCode = WebCamUtils.readStatusCode(isData);
				String strResponseHeaders = WebCamUtils.readResponseHeaders(isData);
				// A 401 that carries a digest challenge, arriving while none is stored, is retried
				// once on a new socket with a Digest header computed for GET. Any 401 still
				// standing after that records 401 as the last URL response and fails the attempt.
				if (iStatusCode == 401)
				{
					if (_strDigestResponseHeaders == null &&
						StringUtils.contains(strResponseHeaders, "WWW-Authenticate: Digest"))
					{
						_strDigestResponseHeaders = strResponseHeaders;
						CloseUtils.close(_sData);
						_sData = null;
						buf.setLength(0);
						buf.append(strWithoutAuth);
						String strDigestCacheKey = DigestAuthUtils.storeDigestCacheForResponse(
							_strRtspHttpUrl, getUsername(), getPassword(), "GET",
							_strDigestResponseHeaders);
						String strDigestHeaderValue = DigestAuthUtils.getDigestCache(strDigestCacheKey);
						buf.append("Authorization: Digest ").append(strDigestHeaderValue).
							append("\r\n");
						buf.append("\r\n");
						_sData = WebCamUtils.createSocketAndConnect(pHost.get(), pPort.get(), pSsl.get(),
							WebCamUtils.CONN_TIMEOUT, 15000);
						isData = _sData.getInputStream();
						osData = _sData.getOutputStream();
						osData.write(buf.toString().getBytes());
						iStatusCode = WebCamUtils.readStatusCode(isData);
						WebCamUtils.readResponseHeaders(isData);
					}
					if (iStatusCode == 401)
					{
						WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
						return false;
					}
				}
			}
			buf.setLength(0);
			// A fresh RtspState per attempt, so a session id from an earlier attempt is not
			// carried over.
			_rtspState = new RtspUtils.RtspState();
			// The POST declares 32767 bytes so the server keeps reading later commands from this
			// same body; in style 2 it is still sent before the first OPTIONS, and later commands
			// replace it.
			appendPostRequest(buf, pHost.get(), pPort.get(), strHttpQueryPath, 32767);
			//OPTIONS
			OutputStream osControl;
			String strRtspQueryPath = getRtspOptionsPath(_strRtspHttpUrl);
			RtspUtils.RtspRequest rtspRequest =
				new RtspUtils.RtspRequest("OPTIONS", strRtspQueryPath);
			// RTSP commands travel base64-encoded in the POST body, while replies come back as
			// plain RTSP on the GET stream.
			String strRtspRequest =
				EncodingUtils.base64Encode(rtspRequest.getRequestAsString(_rtspState).getBytes());
			buf.append(strRtspRequest);
			_sControl = WebCamUtils.createSocketAndConnect(pHost.get(), pPort.get(), pSsl.get(),
				WebCamUtils.CONN_TIMEOUT, 15000);
			osControl = _sControl.getOutputStream();
			// The POST header and the first OPTIONS go out in a single write.
			osControl.write(buf.toString().getBytes());
			RtspUtils.RtspResponse rtspResponse =
				RtspUtils.RtspResponse.readResponse(isData);
			boolean bRtspCmdsRequireAuth = false;
			// A 401 to OPTIONS marks every later command as needing credentials. A digest
			// challenge is stored as a header line and OPTIONS is resent with a Digest value for
			// its path, shaped by getForceRtspCmdDigestPath and filterDigestResponse. Otherwise
			// Basic is tried if credentials exist; with none, the 401 stands and the check below
			// fails.
			if (rtspResponse != null && rtspResponse.getStatusCode() == 401)//UNAUTHORIZED
			{
				bRtspCmdsRequireAuth = true;
				String strAuthRequest = rtspResponse.getFirstResponseHeader("WWW-Authenticate");
				if (strAuthRequest != null && strAuthRequest.startsWith("Digest "))
				{
					_strDigestResponseHeaders = "WWW-Authenticate: "+strAuthRequest+"\r\n";
					rtspRequest = new RtspUtils.RtspRequest("OPTIONS", strRtspQueryPath);
					String strForceHa2Url = getForceRtspCmdDigestPath(strRtspQueryPath);
					String strDigestCacheKey = DigestAuthUtils.storeDigestCacheForResponse(
						strRtspQueryPath, getUsername(), getPassword(), "OPTIONS",
						_strDigestResponseHeaders, strForceHa2Url);
					String strDigestHeaderValue = DigestAuthUtils.getDigestCache(strDigestCacheKey);
					strDigestHeaderValue = filterDigestResponse(strDigestHeaderValue);
					rtspRequest.addRequestHeader("Authorization",
						"Digest " + strDigestHeaderValue);
					strRtspRequest = EncodingUtils.base64Encode(rtspRequest.getRequestAsString(_rtspState).getBytes());
					// In style 2 the control socket is replaced and given its own POST header
					// sized exactly to this command before the body is written.
					if (_bNewPostPerCmd)
					{
						buf.setLength(0);
						appendPostRequest(buf, pHost.get(), pPort.get(), strHttpQueryPath,
							strRtspRequest.length());
						CloseUtils.close(_sControl);
						_sControl = WebCamUtils.createSocketAndConnect(pHost.get(), pPort.get(), pSsl.get(),
							WebCamUtils.CONN_TIMEOUT, 15000);
						osControl = _sControl.getOutputStream();
						osControl.write(buf.toString().getBytes());
					}
					osControl.write(strRtspRequest.getBytes());
					rtspResponse =
						RtspUtils.RtspResponse.readResponse(isData);
				}
				else
				{
					rtspRequest = new RtspUtils.RtspRequest("OPTIONS", strRtspQueryPath);
					String encoding = WebCamUtils.getBasicAuthString(getUsername(), getPassword());
					if (encoding != null)
					{
						rtspRequest.addRequestHeader("Authorization",
							"Basic " + encoding);
						strRtspRequest = EncodingUtils.base64Encode(rtspRequest.getRequestAsString(_rtspState).getBytes());
						if (_bNewPostPerCmd)
						{
							buf.setLength(0);
							appendPostRequest(buf, pHost.get(), pPort.get(), strHttpQueryPath,
								strRtspRequest.length());
							CloseUtils.close(_sControl);
							_sControl = WebCamUtils.createSocketAndConnect(pHost.get(), pPort.get(), pSsl.get(),
								WebCamUtils.CONN_TIMEOUT, 15000);
							osControl = _sControl.getOutputStream();
							osControl.write(buf.toString().getBytes());
						}
						osControl.write(strRtspRequest.getBytes());
						rtspResponse =
							RtspUtils.RtspResponse.readResponse(isData);
					}
				}
			}
			// No reply, or any reply other than 200 to OPTIONS, ends the attempt, and the finally
			// block tears down.
			if (rtspResponse == null ||
				rtspResponse.getStatusCode() != HttpURLConnection.HTTP_OK)
				return false;
			//DESCRIBE
			strRtspQueryPath = getRtspDescribePath(_strRtspHttpUrl);
			switch (iRetryType)
			{
				case 1:
					strRtspQueryPath = _strRtspHttpUrl.replaceFirst("rtsps://", "rtsp://");
					break;
			}
			rtspRequest = new RtspUtils.RtspRequest("DESCRIBE", strRtspQueryPath);
			rtspRequest.addRequestHeader("Accept", "application/sdp");
			// Credentials are added up front only if OPTIONS already needed them; otherwise a 401
			// to DESCRIBE triggers the single digest retry below.
			if (bRtspCmdsRequireAuth)
			{
				if (_strDigestResponseHeaders != null)
				{
					String strForceHa2Url = getForceRtspCmdDigestPath(strRtspQueryPath);
					String strDigestCacheKey = DigestAuthUtils.storeDigestCacheForResponse(
						strRtspQueryPath, getUsername(), getPassword(), "DESCRIBE",
						_strDigestResponseHeaders, strForceHa2Url);
					String strDigestHeaderValue = DigestAuthUtils.getDigestCache(strDigestCacheKey);
					strDigestHeaderValue = filterDigestResponse(strDigestHeaderValue);
					rtspRequest.addRequestHeader("Authorization",
						"Digest " + strDigestHeaderValue);
				}
				else
				{
					String encoding = WebCamUtils.getBasicAuthString(getUsername(), getPassword());
					if (encoding != null)
						rtspRequest.addRequestHeader("Authorization",
							"Basic " + encoding);
				}
			}
			strRtspRequest = EncodingUtils.base64Encode(rtspRequest.getRequestAsString(_rtspState).getBytes());
			if (_bNewPostPerCmd)
			{
				buf.setLength(0);
				appendPostRequest(buf, pHost.get(), pPort.get(), strHttpQueryPath,
					strRtspRequest.length());
				CloseUtils.close(_sControl);
				_sControl = WebCamUtils.createSocketAndConnect(pHost.get(), pPort.get(), pSsl.get(),
					WebCamUtils.CONN_TIMEOUT, 15000);
				osControl = _sControl.getOutputStream();
				osControl.write(buf.toString().getBytes());
			}
			osControl.write(strRtspRequest.getBytes());
			rtspResponse =
				RtspUtils.RtspResponse.readResponse(isData);
			// Only a digest challenge is retried here; a 401 without one is left for the check
			// below to fail.
			if (rtspResponse != null && rtspResponse.getStatusCode() == 401)//UNAUTHORIZED
			{
				bRtspCmdsRequireAuth = true;
				String strAuthRequest = rtspResponse.getFirstResponseHeader("WWW-Authenticate");
				if (strAuthRequest != null && strAuthRequest.startsWith("Digest "))
				{
					_strDigestResponseHeaders = "WWW-Authenticate: "+strAuthRequest+"\r\n";
					rtspRequest = new RtspUtils.RtspRequest("DESCRIBE", strRtspQueryPath);
					rtspRequest.addRequestHeader("Accept", "application/sdp");
					String strForceHa2Url = getForceRtspCmdDigestPath(strRtspQueryPath);
					String strDigestCacheKey = DigestAuthUtils.storeDigestCacheForResponse(
						strRtspQueryPath, getUsername(), getPassword(), "DESCRIBE",
						_strDigestResponseHeaders, strForceHa2Url);
					String strDigestHeaderValue = DigestAuthUtils.getDigestCache(strDigestCacheKey);
					strDigestHeaderValue = filterDigestResponse(strDigestHeaderValue);
					rtspRequest.addRequestHeader("Authorization",
						"Digest " + strDigestHeaderValue);
					strRtspRequest = EncodingUtils.base64Encode(rtspRequest.getRequestAsString(_rtspState).getBytes());
					if (_bNewPostPerCmd)
					{
						buf.setLength(0);
						appendPostRequest(buf, pHost.get(), pPort.get(), strHttpQueryPath,
							strRtspRequest.length());
						CloseUtils.close(_sControl);
						_sControl = WebCamUtils.createSocketAndConnect(pHost.get(), pPort.get(), pSsl.get(),
							WebCamUtils.CONN_TIMEOUT, 15000);
						osControl = _sControl.getOutputStream();
						osControl.write(buf.toString().getBytes());
					}
					osControl.write(strRtspRequest.getBytes());
					rtspResponse =
						RtspUtils.RtspResponse.readResponse(isData);
				}
			}
			// DESCRIBE must return 200 with a body, which is then parsed as SDP.
			if (rtspResponse == null ||
				rtspResponse.getStatusCode() != HttpURLConnection.HTTP_OK ||
				rtspResponse.getContent() == null)
				return false;
			// Content-Base, when present, becomes the base for the SETUP, PLAY and TEARDOWN paths.
			_strContentBase = rtspResponse.getFirstResponseHeader("Content-Base");
			RtspUtils.SdpResponse sdp =
				RtspUtils.SdpResponse.parseSdp(rtspResponse.getContent());
			if (sdp == null)
				return false;
			String strVideoControlPath = null;
			// Video is skipped only in audio mode without video decoding.
			if (!_bAudioMode ||
				(_bAudioMode && _bAudioModeDecodeVideo))
			{
				int iVideoStream =
					sdp.getFirstStreamIndex(false, true);
				if (iVideoStream >= 0)
				{
					_videoSdp =
						sdp.getStreams().get(iVideoStream);
					strVideoControlPath = _videoSdp.getFirstAttribute("CONTROL");
					int iVideoPayloadType =
						_videoSdp.getPayloadType();
					// Static payload type 26 is JPEG; types above 34 are told apart by the codec
					// name in rtpmap, and H.264 and H.265 also initialise the inherited decoder if
					// it is not ready. If _videoFormat is still null after this, the attempt
					// fails.
					if (iVideoPayloadType == 26)
						_videoFormat = RtspUtils.VIDEO_FORMAT.VIDEO_JPEG;
					else if (iVideoPayloadType > 34)
					{
						String strRtpMap = _videoSdp.getFirstAttribute("RTPMAP");
						if (StringUtils.contains(strRtpMap, "H264"))
						{
							_videoFormat = RtspUtils.VIDEO_FORMAT.VIDEO_H264;
							if (!isCodecInited())
								setCodec(0, 0);
						}
						else if (StringUtils.contains(strRtpMap, "MP4V-ES"))
							_videoFormat = RtspUtils.VIDEO_FORMAT.VIDEO_MPEG4;
						else if (StringUtils.contains(strRtpMap, "H265"))
						{
							_videoFormat = RtspUtils.VIDEO_FORMAT.VIDEO_H265;
							if (!isCodecInited())
								setCodec(4, 0);
						}
					}
					if (_videoFormat == null)
						return false;
				}
			}
			// Audio choices are reset on each attempt so that a stream not negotiated now is not
			// reused from an earlier connection.
			_audioSdp = null;
			_audioFormat = null;
			String strAudioControlPath = null;
			// Audio is negotiated only for a visible camera with audio enabled and the microphone
			// capability.
			if (bIsVisible &&
				_bGetAudio &&
				hasCapability(CameraCapability.HAS_MICROPHONE))
			{
				int iAudioStream =
					sdp.getFirstStreamIndex(true, false);
				if (iAudioStream >= 0)
				{
					RtspUtils.SdpResponse.Stream audioSdp =
						sdp.getStreams().get(iAudioStream);
					String strFmtp = audioSdp.getFirstAttribute("FMTP");
					int iAudioPayloadType =
						audioSdp.getPayloadType();
					// Payload types 0 and 8 map to the two G.711 variants; dynamic types are
					// matched by rtpmap name, and an unmatched codec leaves _audioSdp null so no
					// audio is set up.
					if (iAudioPayloadType == 0)
					{
						_audioSdp = audioSdp;
						_audioFormat = AudioPushBlocks.ENCODING.G711;
						strAudioControlPath = _audioSdp.getFirstAttribute("CONTROL");
					}
					else if (iAudioPayloadType == 8)
					{
						_audioSdp = audioSdp;
						_audioFormat = AudioPushBlocks.ENCODING.G711a;
						strAudioControlPath = _audioSdp.getFirstAttribute("CONTROL");
					}
					else if (iAudioPayloadType > 34)
					{
						String strRtpMap = audioSdp.getFirstAttribute("RTPMAP");
						if (StringUtils.contains(strRtpMap, "G726-24"))
						{
							_audioSdp = audioSdp;
							_audioFormat = AudioPushBlocks.ENCODING.G726_24K;
							strAudioControlPath = _audioSdp.getFirstAttribute("CONTROL");
						}
						else if (StringUtils.contains(strRtpMap, "G726-32"))
						{
							_audioSdp = audioSdp;
							_audioFormat = AudioPushBlocks.ENCODING.G726_32K;
							strAudioControlPath = _audioSdp.getFirstAttribute("CONTROL");
						}
						else if (StringUtils.contains(strRtpMap, "AMR/"))
						{
							_audioSdp = audioSdp;
							_audioFormat = AudioPushBlocks.ENCODING.AMR_NB;
							// The AMR sample rate comes from the rtpmap text: AMR/8000/1 gives
							// 8000, and AMR/8000 first gets a trailing slash so it also gives
							// 8000.
							String strContent = strRtpMap;
							if (!strContent.endsWith("/"))
								strContent += "/";
							_iSampleRate = StringUtils.toint(StringUtils.getValueBetween(
								strContent, "AMR/", "/"));
							strAudioControlPath = _audioSdp.getFirstAttribute("CONTROL");
						}
						else if (strRtpMap != null && StringUtils.contains(strRtpMap.toLowerCase(), "mpeg4-generic/") &&
							StringUtils.contains(strFmtp, "mode=AAC-hbr"))
						{
							// AAC is accepted only for mpeg4-generic in AAC-hbr mode. The hex
							// config parameter supplies channels, sample rate and extra data, and
							// without decodable config the whole attempt fails. Bits per sample is
							// bitrate divided by sample rate, e.g. bitrate=32000 at 16000 Hz gives
							// 2.
							_audioSdp = audioSdp;
							_audioFormat = AudioPushBlocks.ENCODING.AAC;
							String strContent = strFmtp;
							if (!strContent.endsWith(";"))
								strContent += ";";
							String strConfig = StringUtils.getValueBetween(
								strContent, "config=", ";");
							Ptr<Integer> pChannels = new Ptr<Integer>();
							Ptr<Integer> pSampleRate = new Ptr<Integer>();
							_extraData = RtspUtils.getAacConfigInfo(strConfig,
								pChannels, pSampleRate, null);
							if (_extraData == null)
								return false;
							_iChannels = pChannels.get();
							_iSampleRate = pSampleRate.get();
							int iBitRate = StringUtils.toint(StringUtils.getValueBetween(
								strContent, "bitrate=", ";"));
							if (_iSampleRate > 0 && iBitRate > 0)
								_iBitsPerSample = iBitRate / _iSampleRate;
							strAudioControlPath = _audioSdp.getFirstAttribute("CONTROL");
						}
					}
				}
			}
			// Audio mode cannot continue without a recognised audio stream.
			if (_audioFormat == null && _bAudioMode)
				return false;
			//SETUP
			strRtspQueryPath = getRtspSetupPath(_strRtspHttpUrl, false,
				_strContentBase, strVideoControlPath);
			// Style 1 uses the full URL as the SETUP base when Content-Base is absent.
			switch (iRetryType)
			{
				case 1:
					strRtspQueryPath =
						getRtspSetupPath(_strRtspHttpUrl, true, _strContentBase, strVideoControlPath);
					break;
			}
			_iVideoTransportId = -1;
			if (_videoSdp != null)
			{
				// Video asks for channels 0-1; if the server's Transport reply names another pair,
				// its first channel is used instead.
				_iVideoTransportId = 0;
				rtspRequest = new RtspUtils.RtspRequest("SETUP", strRtspQueryPath);
				rtspRequest.addRequestHeader("Transport",
					"RTP/AVP/TCP;unicast;interleaved=" + _iVideoTransportId + "-" + (_iVideoTransportId + 1));
				if (bRtspCmdsRequireAuth)
				{
					if (_strDigestResponseHeaders != null)
					{
						String strForceHa2Url = getForceRtspCmdDigestPath(strRtspQueryPath);
						String strDigestCacheKey = DigestAuthUtils.storeDigestCacheForResponse(
							strRtspQueryPath, getUsername(), getPassword(), "SETUP",
							_strDigestResponseHeaders, strForceHa2Url);
						String strDigestHeaderValue = DigestAuthUtils.getDigestCache(strDigestCacheKey);
						strDigestHeaderValue = filterDigestResponse(strDigestHeaderValue);
						rtspRequest.addRequestHeader("Authorization",
							"Digest " + strDigestHeaderValue);
					}
					else
					{
						String encoding = WebCamUtils.getBasicAuthString(getUsername(), getPassword());
						if (encoding != null)
							rtspRequest.addRequestHeader("Authorization",
								"Basic " + encoding);
					}
				}
				strRtspRequest = EncodingUtils.base64Encode(rtspRequest.getRequestAsString(_rtspState).getBytes());
				if (_bNewPostPerCmd)
				{
					buf.setLength(0);
					appendPostRequest(buf, pHost.get(), pPort.get(), strHttpQueryPath,
						strRtspRequest.length());
					CloseUtils.close(_sControl);
					_sControl = WebCamUtils.createSocketAndConnect(pHost.get(), pPort.get(), pSsl.get(),
						WebCamUtils.CONN_TIMEOUT, 15000);
					osControl = _sControl.getOutputStream();
					osControl.write(buf.toString().getBytes());
				}
				osControl.write(strRtspRequest.getBytes());
				rtspResponse =
					RtspUtils.RtspResponse.readResponse(isData);
				if (rtspResponse == null ||
					rtspResponse.getStatusCode() != HttpURLConnection.HTTP_OK)
					return false;
				// The first SETUP reply supplies the session id, which is stored in _rtspState for
				// the later requests.
				extractSessionId(rtspResponse, _rtspState);
				int iTransportId = extractTransportId(rtspResponse);
				if (iTransportId >= 0)
					_iVideoTransportId = iTransportId;
			}
			strRtspQueryPath = getRtspSetupPath(_strRtspHttpUrl, false,
				_strContentBase, strAudioControlPath);
			switch (iRetryType)
			{
				case 1:
					strRtspQueryPath =
						getRtspSetupPath(_strRtspHttpUrl, true, _strContentBase, strAudioControlPath);
					break;
			}
			_iAudioTransportId = -1;
			if (_audioSdp != null)
			{
				// With delayed audio start and no audio object yet, audio SETUP is skipped but
				// _audioFormat stays set, so createAudio can still build the player and
				// getBitmap's finally block can reconnect to add audio.
				if (_bDelayAudioStart &&
					_audio == null)
					_audioSdp = null;
				else
				{
					// Audio takes the pair after video, e.g. video on channel 0 gives audio 2-3,
					// or 0-1 when there is no video.
					_iAudioTransportId = (_iVideoTransportId < 0) ?
						0 : _iVideoTransportId + 2;
					rtspRequest = new RtspUtils.RtspRequest("SETUP", strRtspQueryPath);
					rtspRequest.addRequestHeader("Transport",
						"RTP/AVP/TCP;unicast;interleaved=" + _iAudioTransportId + "-" + (_iAudioTransportId + 1));
					if (bRtspCmdsRequireAuth)
					{
						if (_strDigestResponseHeaders != null)
						{
							String strForceHa2Url = getForceRtspCmdDigestPath(strRtspQueryPath);
							String strDigestCacheKey = DigestAuthUtils.storeDigestCacheForResponse(
								strRtspQueryPath, getUsername(), getPassword(), "SETUP",
								_strDigestResponseHeaders, strForceHa2Url);
							String strDigestHeaderValue = DigestAuthUtils.getDigestCache(strDigestCacheKey);
							strDigestHeaderValue = filterDigestResponse(strDigestHeaderValue);
							rtspRequest.addRequestHeader("Authorization",
								"Digest " + strDigestHeaderValue);
						}
						else
						{
							String encoding = WebCamUtils.getBasicAuthString(getUsername(), getPassword());
							if (encoding != null)
								rtspRequest.addRequestHeader("Authorization",
									"Basic " + encoding);
						}
					}
					strRtspRequest = EncodingUtils.base64Encode(rtspRequest.getRequestAsString(_rtspState).getBytes());
					if (_bNewPostPerCmd)
					{
						buf.setLength(0);
						appendPostRequest(buf, pHost.get(), pPort.get(), strHttpQueryPath,
							strRtspRequest.length());
						CloseUtils.close(_sControl);
						_sControl = WebCamUtils.createSocketAndConnect(pHost.get(), pPort.get(), pSsl.get(),
							WebCamUtils.CONN_TIMEOUT, 15000);
						osControl = _sControl.getOutputStream();
						osControl.write(buf.toString().getBytes());
					}
					osControl.write(strRtspRequest.getBytes());
					rtspResponse =
						RtspUtils.RtspResponse.readResponse(isData);
					// A failed audio SETUP only drops audio; the video session continues.
					if (rtspResponse == null ||
						rtspResponse.getStatusCode() != HttpURLConnection.HTTP_OK)
					{
						_audioSdp = null;
						_audioFormat = null;
					}
					else
					{
						// In an audio-only session the session id comes from this reply.
						if (_rtspState.getSessionId() == null)
							extractSessionId(rtspResponse, _rtspState);
						int iTransportId = extractTransportId(rtspResponse);
						if (iTransportId >= 0)
							_iAudioTransportId = iTransportId;
					}
				}
			}
			// PLAY needs a session id, so an attempt in which no SETUP returned one fails here.
			if (_rtspState.getSessionId() == null)
				return false;
			//PLAY
			strRtspQueryPath = getRtspPlayPath(_strRtspHttpUrl, false, _strContentBase);
			switch (iRetryType)
			{
				case 1:
					strRtspQueryPath = getRtspPlayPath(_strRtspHttpUrl, true, _strContentBase);
					break;
			}
			rtspRequest = new RtspUtils.RtspRequest("PLAY", strRtspQueryPath);
			// The SDP Range attribute, if any, is echoed in PLAY.
			String strRange = sdp.getFirstAttribute("Range");
			if (strRange != null)
				rtspRequest.addRequestHeader("Range", strRange);
			if (bRtspCmdsRequireAuth)
			{
				if (_strDigestResponseHeaders != null)
				{
					String strForceHa2Url = getForceRtspCmdDigestPath(strRtspQueryPath);
					String strDigestCacheKey = DigestAuthUtils.storeDigestCacheForResponse(
						strRtspQueryPath, getUsername(), getPassword(), "PLAY",
						_strDigestResponseHeaders, strForceHa2Url);
					String strDigestHeaderValue = DigestAuthUtils.getDigestCache(strDigestCacheKey);
					strDigestHeaderValue = filterDigestResponse(strDigestHeaderValue);
					rtspRequest.addRequestHeader("Authorization",
						"Digest " + strDigestHeaderValue);
				}
				else
				{
					String encoding = WebCamUtils.getBasicAuthString(getUsername(), getPassword());
					if (encoding != null)
						rtspRequest.addRequestHeader("Authorization",
							"Basic " + encoding);
				}
			}
			strRtspRequest = EncodingUtils.base64Encode(rtspRequest.getRequestAsString(_rtspState).getBytes());
			if (_bNewPostPerCmd)
			{
				buf.setLength(0);
				appendPostRequest(buf, pHost.get(), pPort.get(), strHttpQueryPath,
					strRtspRequest.length());
				CloseUtils.close(_sControl);
				_sControl = WebCamUtils.createSocketAndConnect(pHost.get(), pPort.get(), pSsl.get(),
					WebCamUtils.CONN_TIMEOUT, 15000);
				osControl = _sControl.getOutputStream();
				osControl.write(buf.toString().getBytes());
			}
			osControl.write(strRtspRequest.getBytes());
			rtspResponse =
				RtspUtils.RtspResponse.readResponse(isData);
			if (rtspResponse != null && rtspResponse.getStatusCode() ==
				HttpURLConnection.HTTP_OK)
			{
				// On success the retry style is remembered so that later connects skip the other
				// styles, and the heartbeat clock starts.
				_state = STATE.STATE_PLAYING;
				_lastHeartBeat = System.currentTimeMillis();
				_iRetryType = iRetryType;
				output = true;
				return output;
			}
		}
		catch (Exception e)
		{
			Log.d(TAG, "connect failed", e);
			// If no data socket is open, the media port is recorded as not available and
			// _bLastConnectFailed stops connect from trying more styles.
			if (_sData == null)
			{
				WebCamUtils.getLastUrlResponse().set(null, WebCamUtils.CUSTOM_HTTP_STATUS_CODE_RTSP_PORT_NOT_AVAILABLE, null);
				HostInfo hostInfo;
				// An explicitly set host record takes precedence over one looked up by URL and
				// class.
				if (_trueHostInfo != null)
					hostInfo = _trueHostInfo;
				else
					hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
				hostInfo._iMediaPort = (pPort != null) ? pPort.get() : -1;
				_bLastConnectFailed = true;
			}
		}
		finally
		{
			// Every unsuccessful path, exceptions included, closes both sockets through lostFocus.
			if (!output)
				lostFocus();
		}
		return false;
	}

	/**
	 * With no retry style known yet, tries styles 0, 1 and 2 in order, stopping at the first
	 * success or once a style fails with no data socket left open; afterwards only the remembered
	 * style is tried. The result reports whether a data socket is open, not what connectRtsp
	 * returned.
	 */
	public boolean connect(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		boolean output = false;
		if (_sData == null)
		{
			if (_iRetryType == -1)
			{
				_bLastConnectFailed = false;
				for (int i = 0; i <= 2; ++i)
				{
					if (output ||
						_bLastConnectFailed)
						break;
					output = connectRtsp(i, iScreenWidth, iScreenHeight, bIsVisible);
				}
			}
			else
				connectRtsp(_iRetryType, iScreenWidth, iScreenHeight, bIsVisible);
		}
		return (_sData != null);
	}

	/**
	 * Connects if needed, then reads packets until a frame is decoded, the packet budget runs out,
	 * the reader returns a negative count, or the thread is cancelled. bNewConn makes the first
	 * frame of a fresh connection start at a key frame and fills in parameter sets from the SDP if
	 * the stream lacks them. Returns null when no frame was produced.
	 */
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight,
		boolean bIsVisible)
	{
		Bitmap output = null;
		boolean bNewConn = false;
		try
		{
			if (_sData == null)
				bNewConn = true;
			if (_sData == null)
			{
				boolean bOK = connect(iScreenWidth, iScreenHeight, bIsVisible);
				if (!bOK)
					return null;
			}
			if (_sData != null)
			{
				InputStream isData = _sData.getInputStream();
				ByteBuffer bbSrc = getVideoByteBuffer(_iImageBufferKiloBytes * 1024);
				byte[] buf = bbSrc.array();
				int iOffset = 0;
				int iSkipPFrames = _iSkipPFrames;
				// iOffset marks where the next packet is written; it advances only while small
				// parameter-set packets are being gathered in front of a frame, and otherwise
				// every pass starts again at 0.
				for (int iTry = 0, iMaxTries = _iPacketsBeforeGivingUpOnVideo, iLength = 0;
					iTry < iMaxTries && !WebCamUtils.isThreadCancelled();
					++iTry)
				{
					// In audio mode the loop ends as soon as audio playback and recording are both
					// off.
					if (_bAudioMode &&
						_audio != null &&
						!_audio.isPlaybackOn() &&
						!_audio.isRecordOn()
						)
						break;
					if (_bAudioMode && isData.available() < 512)
						Thread.yield();
					// Reads the next video unit into buf at iOffset, while audio found on the
					// audio channel is passed to handleAudio through this callback; a payload type
					// of 255 is passed for a stream that was not set up.
					int iRead = RtspUtils.getRtspOverTcpRtpPacketVideo(
						isData, buf, iOffset, buf.length, 100,
						(byte)_iVideoTransportId,
						(byte) (_videoSdp != null ? _videoSdp.getPayloadType() : 255),
						_videoFormat,
						(byte)_iAudioTransportId,
						(byte) (_audioSdp != null ? _audioSdp.getPayloadType() : 255),
						this);
					if (iRead < 0)
						break;
					iLength += iRead;
					if (_videoFormat == RtspUtils.VIDEO_FORMAT.VIDEO_H264)
					{
						// The H.264 NAL type sits after a 4-byte start code: 1 is a non-IDR slice,
						// 5 an IDR slice, 6 SEI, 7 SPS and 8 PPS.
						byte bNal = (byte)(buf[iOffset + 4] & 0x1F);
						// A fresh connection discards non-IDR slices until a key frame arrives,
						// since they cannot be decoded without one.
						if (bNewConn && bNal == 1)
						{
							iOffset = 0;
							iLength = 0;
							continue;
						}
						// P frames being skipped are still passed to processFrame so the decoder
						// sees every reference, but no bitmap is grabbed for them.
						if (!bNewConn && bNal == 1 && iSkipPFrames > 0)
						{
							--iSkipPFrames;
							processFrame(bbSrc, 0, iLength, iScreenWidth, iScreenHeight);
							iOffset = 0;
							iLength = 0;
							continue;
						}
						// Small SEI, SPS or PPS units (under 200 bytes in total) are kept, and the
						// next packet is appended after them so they reach the decoder with the
						// following slice.
						if ((bNal == 7 || bNal == 8 || bNal == 6) && iLength < 200)
						{
							iOffset += iRead;
							continue;
						}
						//prepend SPS/PPS from the SDP when the key frame arrives without them
						if (bNewConn && bNal == 5 &&
							(buf[4] & 0x1F) != 7)
						{
							// The fmtp sprop-parameter-sets value must hold exactly two
							// comma-separated base64 units, SPS then PPS; otherwise the loop ends
							// without a frame. Example: a 10-byte SPS and 4-byte PPS give
							// iAddLength 4+10+4+4 = 22, the frame shifts right by 22, and each
							// unit is written behind a 00 00 00 01 start code.
							String strEncoded = _videoSdp.getFirstAttribute("FMTP");
							strEncoded = StringUtils.getValueBetween(strEncoded,
								"sprop-parameter-sets=", null);
							if (strEncoded != null && strEncoded.endsWith(";"))
								strEncoded =
									strEncoded.substring(0, strEncoded.length() - 1);
							String[] arrParts;
							if (strEncoded != null)
								arrParts = strEncoded.split(",");
							else
								arrParts = null;
							if (arrParts == null || arrParts.length != 2)
								break;
							byte[] bufSps = EncodingUtils.base64Decode(arrParts[0]);
							byte[] bufPps = EncodingUtils.base64Decode(arrParts[1]);
							int iAddLength = 4 + bufSps.length + 4 + bufPps.length;
							if (iAddLength + iLength > buf.length)
								break;
							System.arraycopy(buf, 0, buf, iAddLength, iLength);
							iLength += iAddLength;
							int iAddIndex = 0;
							buf[iAddIndex++] = 0;
							buf[iAddIndex++] = 0;
							buf[iAddIndex++] = 0;
							buf[iAddIndex++] = 1;
							System.arraycopy(bufSps, 0, buf, iAddIndex, bufSps.length);
							iAddIndex += bufSps.length;
							buf[iAddIndex++] = 0;
							buf[iAddIndex++] = 0;
							buf[iAddIndex++] = 0;
							buf[iAddIndex++] = 1;
							System.arraycopy(bufPps, 0, buf, iAddIndex, bufPps.length);
						}
						// Only SPS, IDR or non-IDR units trigger decoding; when processFrame
						// reports a grab but isVideoStale is true, the frame is dropped and
						// reading continues.
						if (bNal == 7 ||
							bNal == 5 ||
							bNal == 1)
						{
							boolean bGrabFrame = processFrame(bbSrc, 0, iLength, iScreenWidth, iScreenHeight);
							if (bGrabFrame && isVideoStale())
							{
								iOffset = 0;
								iLength = 0;
								continue;
							}
							output = grabCurrentFrame();
						}
					}
					else if (_videoFormat == RtspUtils.VIDEO_FORMAT.VIDEO_MPEG4)
					{
						// MPEG-4 units must begin with the 00 00 01 start code prefix, or they are
						// dropped. Start code value 0xB6 (-74 as a signed byte) marks a VOP, and
						// the top two bits of the next byte give its coding type, 0 meaning an
						// intra VOP.
						if (buf[0] != 0 || buf[1] != 0 || buf[2] != 1)
						{
							iOffset = 0;
							iLength = 0;
							continue;
						}
						final byte bType = buf[iOffset + 3];
						final byte bVopType = (byte) ((buf[iOffset + 4] >> 6) & 3);
						if (!bNewConn && bType == -74 &&
							bVopType != 0 && iSkipPFrames > 0)
						{
							--iSkipPFrames;
							processFrame(bbSrc, 0, iLength, iScreenWidth, iScreenHeight);
							iOffset = 0;
							iLength = 0;
							continue;
						}
						// On a fresh connection the hex config from fmtp is placed in front of the
						// first intra VOP; a missing config or too little room ends the loop.
						if (bNewConn && bType == -74 && bVopType == 0)
						{
							String strEncoded = _videoSdp.getFirstAttribute("FMTP");
							byte[] bufHeader = HexUtils.hexStrToBytes(
								StringUtils.getValueBetween(strEncoded, "config=", null));
							if (bufHeader == null || bufHeader.length + iLength > buf.length)
								break;
							int iAddLength = bufHeader.length;
							System.arraycopy(buf, 0, buf, iAddLength, iLength);
							iLength += iAddLength;
							System.arraycopy(bufHeader, 0, buf, 0, bufHeader.length);
						}
						boolean bGrabFrame = processFrame(bbSrc, 0, iLength, iScreenWidth, iScreenHeight);
						if (bGrabFrame && isVideoStale())
						{
							iOffset = 0;
							iLength = 0;
							continue;
						}
						output = grabCurrentFrame();
					}
					else if (_videoFormat == RtspUtils.VIDEO_FORMAT.VIDEO_JPEG)
					{
						// JPEG frames are decoded directly once the JPEG start marker is found
						// within the first 256 bytes, scaled down as the scale state asks for the
						// current visibility.
						int iStart = ResourceUtils.findBytes(buf, 0, 256, CameraInterface.JPEG_START);
						if (iStart < 0)
							break;
						int iScaleDown = getScaleState().getScaleDown(bIsVisible);
						output = WebCamUtils.decodeBitmapFromBuf(buf,
							iStart, iScaleDown);
					}
					else if (_videoFormat == RtspUtils.VIDEO_FORMAT.VIDEO_H265 )
					{
						// The H.265 NAL type is bits 1 to 6 of the first header byte: 1 is a
						// trailing slice, 19 an IDR slice, 32 VPS, 33 SPS, 34 PPS and 39 a prefix
						// SEI. The same skip and gather rules as for H.264 apply, with a 500-byte
						// limit for gathered parameter sets.
						byte bNal = (byte)((buf[iOffset + 4] >> 1) & 0x3F);
						if (bNewConn && bNal == 1)
						{
							iOffset = 0;
							iLength = 0;
							continue;
						}
						if (!bNewConn && bNal == 1 && iSkipPFrames > 0)
						{
							--iSkipPFrames;
							processFrame(bbSrc, 0, iLength, iScreenWidth, iScreenHeight);
							iOffset = 0;
							iLength = 0;
							continue;
						}
						if ((bNal == 32 || bNal == 33 || bNal == 34 || bNal == 39) && iLength < 500)
						{
							iOffset += iRead;
							continue;
						}

						//prepend VPS/SPS/PPS/SEI from the SDP when the key frame arrives without them
						if (bNewConn && bNal == 19 &&
								(buf[4] >> 1 & 0x3F) != 32)
						{
							String strEncoded;
							// Each of sprop-vps, sprop-sps, sprop-pps and sprop-sei is optional;
							// each one present adds its length plus 4 for a start code, and they
							// are written in that order in front of the IDR frame.
							String strFmtp = _videoSdp.getFirstAttribute("FMTP");
							byte[] bufVps = null;
							int iAddLength = 0;
							strEncoded = StringUtils.getValueBetween(strFmtp, "sprop-vps=", null);
							if (strEncoded != null && strEncoded.endsWith(";"))
								strEncoded = strEncoded.substring(0, strEncoded.length() - 1);
							if (strEncoded != null) {
								bufVps = EncodingUtils.base64Decode(strEncoded);
								iAddLength += bufVps.length + 4;
							}
							byte[] bufSps = null;
							strEncoded = StringUtils.getValueBetween(strFmtp, "sprop-sps=", null);
							if (strEncoded != null && strEncoded.endsWith(";"))
								strEncoded = strEncoded.substring(0, strEncoded.length() - 1);
							if (strEncoded != null) {
								bufSps = EncodingUtils.base64Decode(strEncoded);
								iAddLength += bufSps.length + 4;
							}
							byte[] bufPps = null;
							strEncoded = StringUtils.getValueBetween(strFmtp, "sprop-pps=", null);
							if (strEncoded != null && strEncoded.endsWith(";"))
								strEncoded = strEncoded.substring(0, strEncoded.length() - 1);
							if (strEncoded != null) {
								bufPps = EncodingUtils.base64Decode(strEncoded);
								iAddLength += bufPps.length + 4;
							}
							byte[] bufSei = null;
							strEncoded = StringUtils.getValueBetween(strFmtp, "sprop-sei=", null);
							if (strEncoded != null && strEncoded.endsWith(";"))
								strEncoded = strEncoded.substring(0, strEncoded.length() - 1);
							if (strEncoded != null) {
								bufSei = EncodingUtils.base64Decode(strEncoded);
								iAddLength += bufSei.length + 4;
							}
							if (bufVps != null || bufSps != null || bufPps != null || bufSei != null) {
								if (iAddLength + iLength > buf.length)
									break;
								System.arraycopy(buf, 0, buf, iAddLength, iLength);
								iLength += iAddLength;

								int iAddIndex = 0;
								if (bufVps != null) {
									buf[iAddIndex++] = 0;
									buf[iAddIndex++] = 0;
									buf[iAddIndex++] = 0;
									buf[iAddIndex++] = 1;
									System.arraycopy(bufVps, 0, buf, iAddIndex, bufVps.length);
									iAddIndex += bufVps.length;
								}
								if (bufSps != null) {
									buf[iAddIndex++] = 0;
									buf[iAddIndex++] = 0;
									buf[iAddIndex++] = 0;
									buf[iAddIndex++] = 1;
									System.arraycopy(bufSps, 0, buf, iAddIndex, bufSps.length);
									iAddIndex += bufSps.length;
								}
								if (bufPps != null) {
									buf[iAddIndex++] = 0;
									buf[iAddIndex++] = 0;
									buf[iAddIndex++] = 0;
									buf[iAddIndex++] = 1;
									System.arraycopy(bufPps, 0, buf, iAddIndex, bufPps.length);
									iAddIndex += bufPps.length;
								}
								if (bufSei != null) {
									buf[iAddIndex++] = 0;
									buf[iAddIndex++] = 0;
									buf[iAddIndex++] = 0;
									buf[iAddIndex++] = 1;
									System.arraycopy(bufSei, 0, buf, iAddIndex, bufSei.length);
									iAddIndex += bufSei.length;
								}
							}
						}
						// Decoding is triggered by a VPS, an IDR slice or a trailing slice.
						if (bNal == 32 || bNal == 19 || bNal == 1) {
							boolean bGrabFrame = processFrame(bbSrc, 0, iLength, iScreenWidth, iScreenHeight);
							if (bGrabFrame && isVideoStale()) {
								iOffset = 0;
								iLength = 0;
								continue;
							}
							output = grabCurrentFrame();
						}
					}

					// After the first frame of a new connection the buffer size is recomputed from
					// that frame's length in KB, e.g. 150000 bytes passes 146 to
					// getVideoPacketAllocKiloLength.
					if (output != null)
					{
						if (bNewConn)
							_iImageBufferKiloBytes =
								RtspUtils.getVideoPacketAllocKiloLength(iLength / 1024);
						break;
					}
					iOffset = 0;
					iLength = 0;
				}
				// While a visible stream keeps producing frames, sendKeepAlive runs once more than
				// 50 seconds have passed since the previous keep-alive or since PLAY.
				if (output != null && bIsVisible && _sData != null)
				{
					if (System.currentTimeMillis() - _lastHeartBeat > 50000)
					{
						sendKeepAlive(_strRtspHttpUrl);
						_lastHeartBeat = System.currentTimeMillis();
					}
				}
			}
		}
		catch (Exception e)
		{
			Log.d(TAG, "get frame failed", e);
		}
		finally
		{
			// The stream stays open after a frame for a visible camera, or in audio mode without
			// video decoding; every other outcome disconnects so the next call reconnects. If
			// audio now exists but its SETUP was postponed, disconnecting lets the next connect
			// include audio.
			if ((output != null && bIsVisible) ||
				(_bAudioMode && !_bAudioModeDecodeVideo))
			{
				//reconnect so the audio stream gets set up
				if (output != null && _audio != null &&
					_audioFormat != null && _audioSdp == null)
					lostFocus();
			}
			else
				lostFocus();
		}
		return output;
	}

	/**
	 * When playing, sends TEARDOWN through the tunnel with thread cancellation ignored for the
	 * duration and any error swallowed, then reads one reply from the data stream. It always
	 * closes both sockets, marks the state disconnected and calls the base class.
	 */
	@Override public void lostFocus()
	{
		if (_state == STATE.STATE_PLAYING && _sControl != null)
		{
			try
			{
				WebCamUtils.setIgnoreThreadCancelled(true);
				//TEARDOWN
				String strRtspQueryPath = getRtspTeardownPath(_strRtspHttpUrl, false, _strContentBase);
				// The path follows the retry style that connected, matching the form used for
				// PLAY.
				switch (_iRetryType)
				{
					case 1:
						strRtspQueryPath = getRtspTeardownPath(_strRtspHttpUrl, true, _strContentBase);
						break;
				}
				RtspUtils.RtspRequest rtspRequest =
					new RtspUtils.RtspRequest("TEARDOWN", strRtspQueryPath);
				// Credentials are sent whenever a digest challenge is stored, or Basic when
				// available, whether or not the RTSP commands demanded them during connect.
				if (_strDigestResponseHeaders != null)
				{
					String strForceHa2Url = getForceRtspCmdDigestPath(strRtspQueryPath);
					String strDigestCacheKey = DigestAuthUtils.storeDigestCacheForResponse(
						strRtspQueryPath, getUsername(), getPassword(), "TEARDOWN",
						_strDigestResponseHeaders, strForceHa2Url);
					String strDigestHeaderValue = DigestAuthUtils.getDigestCache(strDigestCacheKey);
					strDigestHeaderValue = filterDigestResponse(strDigestHeaderValue);
					rtspRequest.addRequestHeader("Authorization",
						"Digest " + strDigestHeaderValue);
				}
				else
				{
					String encoding = WebCamUtils.getBasicAuthString(getUsername(), getPassword());
					if (encoding != null)
						rtspRequest.addRequestHeader("Authorization", "Basic " + encoding);
				}
				String strRtspRequest =
					EncodingUtils.base64Encode(rtspRequest.getRequestAsString(_rtspState).getBytes());
				OutputStream osControl = _sControl.getOutputStream();
				// In style 2 the TEARDOWN needs its own POST, so host and port are parsed again
				// from the stored URL.
				if (_bNewPostPerCmd)
				{
					CloseUtils.close(_sControl);
					Ptr<String> pHost = new Ptr<String>();
					Ptr<Integer> pPort = new Ptr<Integer>();
					Ptr<Boolean> pSsl = new Ptr<Boolean>();
					WebCamUtils.getHostAndPortFromUrl(_strRtspHttpUrl, -1, pHost, pPort, pSsl);
					String strHttpQueryPath = WebCamUtils.getUrlPathAndBeyond(_strRtspHttpUrl);
					StringBuilder buf = new StringBuilder();
					appendPostRequest(buf, pHost.get(), pPort.get(), strHttpQueryPath,
						strRtspRequest.length());
					_sControl = WebCamUtils.createSocketAndConnect(pHost.get(), pPort.get(), pSsl.get(),
						WebCamUtils.CONN_TIMEOUT, 15000);
					osControl = _sControl.getOutputStream();
					osControl.write(buf.toString().getBytes());
				}
				osControl.write(strRtspRequest.getBytes());
				if (_sData != null)
					RtspUtils.RtspResponse.readResponse(_sData.getInputStream());
			}
			catch (Exception e)
			{}
			finally
			{
				WebCamUtils.setIgnoreThreadCancelled(false);
			}
		}
		CloseUtils.close(_sData);
		_sData = null;
		CloseUtils.close(_sControl);
		_sControl = null;
		_state = STATE.STATE_DISCONNECTED;
		super.lostFocus();
	}

	/**
	 * The delegate is handed to each AudioPushBlocks when createAudio builds it; setting a new one
	 * later does not reach a player already created.
	 */
	public AudioStub.RecordOnlyDelegate getRecordOnlyDelegate()
	{
		return _recordOnlyDelegate;
	}

	public void setRecordOnlyDelegate(AudioStub.RecordOnlyDelegate delegate)
	{
		_recordOnlyDelegate = delegate;
	}

	AudioStub.RecordOnlyDelegate _recordOnlyDelegate;

	/**
	 * Builds an AudioPushBlocks player from the format chosen during DESCRIBE, or returns null
	 * when no audio codec was recognised. It can succeed even when audio SETUP was postponed,
	 * which is what later triggers the reconnect in getBitmap.
	 */
	@Override
	public AudioStub createAudio()
	{
		AudioStub output = null;
		if (_audioFormat != null)
		{
			AudioPushBlocks audioPushBlocks = new AudioPushBlocks(
				_audioFormat, _iSampleRate, _iBitsPerSample, _iChannels, 2048, _extraData);
			audioPushBlocks.setRecordOnlyDelegate(_recordOnlyDelegate);
			output = audioPushBlocks;
		}
		return output;
	}

	/**
	 * Called by the packet reader for audio packets; blocks are queued only while playback is on
	 * and recording is off. For AAC the first four bytes are skipped, since in AAC-hbr RTP
	 * payloads they hold the AU header section for a single access unit. _audio is checked again
	 * under _audioLock because it can change between the first check and taking the lock.
	 */
	@Override
	public void handleAudio(byte[] buf, int iBufOffset, int iLength,
		byte bReceivedTransportId, byte bReceivedPayloadType)
	{
		if ((iLength > 0) & (buf != null) &&
			_audio != null &&
			_audio.isPlaybackOn() &&
			!_audio.isRecordOn()
			)
		{
			if (_audioFormat == AudioPushBlocks.ENCODING.AAC)
			{
				iBufOffset += 4;
				iLength -= 4;
			}
			synchronized (_audioLock)
			{
				if (_audio != null && _audio instanceof AudioPushBlocks)
				{
					AudioPushBlocks audioPushBlocks = (AudioPushBlocks) _audio;
					audioPushBlocks.addPlaybackBlock(buf, iBufOffset,
						iLength);
				}
			}
		}
	}
}
