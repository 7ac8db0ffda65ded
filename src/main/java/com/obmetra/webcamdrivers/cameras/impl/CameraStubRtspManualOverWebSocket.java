/*
 * Streams a camera's RTSP session carried inside a binary WebSocket, turning the RTP video into
 * bitmaps and passing the audio to an audio object. connect() drives connectRtsp(), which opens
 * the socket and sends DESCRIBE, SETUP and PLAY as text messages. Each reply is read through one
 * shared WebSocketInputStream, and any Digest challenge from the first DESCRIBE is reused to sign
 * every later command. getBitmap() connects on demand, then reads interleaved packets until a
 * decodable H.264, MPEG-4 or JPEG frame appears, while audio packets met along the way go to
 * handleAudio(). lostFocus() sends TEARDOWN, closes the socket and resets state; it runs after any
 * failed connect and whenever getBitmap() does not keep the link.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.HexUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.common.Tuple;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.mpeg4.RtspUtils;
import com.obmetra.webcamdrivers.DigestAuthUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.WebSocketUtils;
import com.obmetra.webcamdrivers.cameras.CameraCapability;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Implements RtspAudioCallback so that getBitmap() can pass this object to the packet reader,
 * which hands interleaved audio packets to handleAudio().
 */
public class CameraStubRtspManualOverWebSocket extends CameraStubMpeg4 implements RtspUtils.RtspAudioCallback {
    public static final String TAG = CameraStubRtspManualOverWebSocket.class.getSimpleName();

    /**
     * Capability flags handed to each CameraProvider below through the ClassStub constructor.
     */
    static final int CAPABILITIES=4097;

    /**
     * Provider for the generic URL protocol: the user enters the complete WebSocket URL, as the
     * text from getComment() asks.
     */
    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String strCategory, String strModel) {
            super(strCategory,strModel,CAPABILITIES);
        }
        public CameraProviderInterface.PROTOCOL getProtocol() { return CameraProviderInterface.PROTOCOL.GENERIC_URL; }
        public String getComment() {
            return "Enter the full RTSP over WebSocket URL (eg. http://x.com:80/path). " +
                    "Lower resolution/framerate if video/audio stutters.";
        }
    }

    /**
     * _state becomes STATE_PLAYING only after PLAY succeeds, and lostFocus() sets it back to
     * STATE_DISCONNECTED; TEARDOWN is sent only while it is STATE_PLAYING.
     */
    public static enum STATE {
        STATE_DISCONNECTED,
        STATE_PLAYING
    };

    /**
     * The buffer size is in kilobytes and is multiplied by 1024 in getBitmap(), which also resizes
     * it after the first frame of a new connection. The packet limit bounds one getBitmap() read
     * loop. The P-frame skip count is copied into a local on each call, so it applies per call.
     */
    int _iImageBufferKiloBytes =300,
            _iPacketsBeforeGivingUpOnVideo=75,
            _iSkipPFrames=0;
    /**
     * When set, this host info, not the one looked up from the URL root, receives the media port
     * after a failed socket connect.
     */
    HostInfo _trueHostInfo;
    boolean _bKeepConnectionUntilLogout;
    /**
     * When _bDelayAudioStart is on, doCmdSetup() skips the audio SETUP until an audio object
     * exists, and getBitmap() then reconnects to add it.
     */
    boolean _bGetAudio=true,
            _bDelayAudioStart=true,
            _bAudioMode, _bAudioModeDecodeVideo;
    /**
     * When non-null, this path replaces the one derived from the URL in the DESCRIBE request.
     */
    String _strForceDescribePath;

    /**
     * Audio parameters passed to AudioPushBlocks by createAudio(); AMR and AAC negotiation
     * overwrite the sample rate, and AAC also sets the channels, bits per sample and decoder extra
     * data.
     */
    int _iChannels=1,
            _iSampleRate=8000,
            _iBitsPerSample=0;
    byte[] _extraData=null;

    /**
     * Extra headers appended to every RTSP request this class sends, after any Authorization
     * header.
     */
    ArrayList<Tuple<String, String>> _requestHeaders = RtspUtils.createRtspHeaders();
    /**
     * Time of the last keep-alive or successful PLAY, compared with _iKeepAliveMillis in
     * getBitmap().
     */
    long _lastHeartBeat;
    int _iKeepAliveMillis=30000;

    public CameraStubRtspManualOverWebSocket(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
        super(provider,strUrlRoot,strUsername, strPassword);
    }

    public void setTrueHostInfo(HostInfo hostInfo) { _trueHostInfo=hostInfo; }

    public void setImageBufferKiloBytes(int iKiloBytes) { _iImageBufferKiloBytes=iKiloBytes; }
    public void setPacketsBeforeGivingUpOnVideo(int value) { _iPacketsBeforeGivingUpOnVideo=value; }
    public void setSkipPFrames(int iSkip) { _iSkipPFrames=iSkip; }

    public void setAudioSettings(boolean bGetAudio, boolean bDelayAudioStart) {
        _bGetAudio=bGetAudio;
        _bDelayAudioStart=bDelayAudioStart;
    }

    /**
     * Integer.MAX_VALUE removes the packet limit, so the read loop ends only on a frame, a read
     * error, thread cancellation, or audio that is neither playing nor recording.
     */
    public void setAudioMode(boolean bRetrieveVideo) {
        _bAudioMode=true;
        _bAudioModeDecodeVideo =bRetrieveVideo;
        _iPacketsBeforeGivingUpOnVideo=Integer.MAX_VALUE;
        _bDelayAudioStart =false;
    }

    /**
     * Subclass hooks for digest signing. The first result is passed as the forced HA2 URL to each
     * digest computation and is null here. The second may rewrite the computed header value before
     * "Digest " is prepended; here it returns it unchanged.
     */
    protected String getForceRtspCmdDigestPath(String strRtspCmdUrl) { return null; }
    protected String filterDigestResponse(String strDigestResponse) { return strDigestResponse; }

    /**
     * Returns the URL root unchanged. The screen size and visibility are ignored here but are
     * passed in so overrides can choose a stream. A null result makes connectRtsp() fail.
     */
    protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        String strUrl=getUrlRoot();
        return strUrl;
    }

    /**
     * Returns only the path part that WebCamUtils.getUrlPathAndBeyond extracts from the URL.
     */
    protected String getRtspOptionsPath(String strRtspHttpUrl) {
        String strRtspCmdPath= WebCamUtils.getUrlPathAndBeyond(strRtspHttpUrl);
        return strRtspCmdPath;
    }

    public void setForceDescribePath(String strForceDescribePath) { _strForceDescribePath=strForceDescribePath; }

    /**
     * The forced path, when set, is used as is and is not re-derived from the URL.
     */
    protected String getRtspDescribePath(String strRtspHttpUrl) {
        return (_strForceDescribePath != null) ? _strForceDescribePath : WebCamUtils.getUrlPathAndBeyond(strRtspHttpUrl);
    }

    protected String getRtspSetupPath(String strRtspHttpUrl, boolean bFullRtspUrl, String strContentBase, String strTrackPath) {
        String strRtspCmdPath;
        if (strContentBase != null) {
            strRtspCmdPath = strContentBase;
        } else {
            if (bFullRtspUrl) {
                strRtspCmdPath = strRtspHttpUrl;
            } else {
                strRtspCmdPath = WebCamUtils.getUrlPathAndBeyond(strRtspHttpUrl);
            }
        }

        // Video and audio both call this, so when a stream has no control attribute it is set up
        // on the bare base path.
        if (!StringUtils.isEmpty(strTrackPath)) {
            if (strTrackPath.contains("://")) {
                strRtspCmdPath = strTrackPath;
            } else {
                if (!strRtspCmdPath.endsWith("/")) strRtspCmdPath += "/";
                strRtspCmdPath += strTrackPath;
            }
        }

        return strRtspCmdPath;
    }

    /**
     * Same base choice as the SETUP path, but with no track appended, because PLAY addresses the
     * whole session.
     */
    protected String getRtspPlayPath(String strRtspHttpUrl, boolean bFullRtspUrl, String strContentBase) {
        String strRtspCmdPath;
        if (strContentBase != null) {
            strRtspCmdPath = strContentBase;
        } else {
            if (bFullRtspUrl) {
                strRtspCmdPath = strRtspHttpUrl;
            } else {
                strRtspCmdPath = WebCamUtils.getUrlPathAndBeyond(strRtspHttpUrl);
            }
        }

        return strRtspCmdPath;
    }

    /**
     * Same base choice as the PLAY path; lostFocus() uses this path, chosen by the stored retry
     * type.
     */
    protected String getRtspTeardownPath(String strRtspHttpUrl, boolean bFullRtspUrl, String strContentBase) {
        String strRtspCmdPath;
        if (strContentBase != null) {
            strRtspCmdPath = strContentBase;
        } else {
            if (bFullRtspUrl) {
                strRtspCmdPath = strRtspHttpUrl;
            } else {
                strRtspCmdPath = WebCamUtils.getUrlPathAndBeyond(strRtspHttpUrl);
            }
        }

        return strRtspCmdPath;
    }

    /**
     * Hook called from getBitmap() once the keep-alive interval has passed while visible; it does
     * nothing here.
     */
    protected void sendKeepAlive() throws IOException {
    }

    /**
     * Session values from the last connectRtsp(). _ws and _wsIs are non-null only while connected,
     * and every method uses _ws == null as the "not connected" test.
     */
    String _strRtspUrl, _strContentBase;
    AudioPushBlocks.ENCODING _audioFormat;
    RtspUtils.VIDEO_FORMAT _videoFormat;
    RtspUtils.SdpResponse.Stream _videoSdp, _audioSdp;
    WebSocketUtils.WebSocketConn _ws;
    RtspUtils.RtspState _rtspState;
    WebSocketUtils.WebSocketInputStream _wsIs;

    STATE _state;

    /**
     * Holds the server's Digest challenge as a complete "WWW-Authenticate: ...\r\n" header line.
     * When it is non-null, SETUP, PLAY and TEARDOWN are signed with Digest; otherwise they use
     * Basic auth.
     */
    String _strDigestResponseHeaders;

    public STATE getState() { return _state; }

    /**
     * Stores the session token from the Session header in rtspState and returns true if one was
     * present. For "102D74984;timeout=120" it stores "102D74984". A semicolon at index 0 is not
     * cut, so the whole value is kept.
     */
    boolean extractSessionId(RtspUtils.RtspResponse rtspResponse, RtspUtils.RtspState rtspState) {
        boolean bOutput=false;

        // Session: 102D74984;timeout=120
        String rtspSession = rtspResponse.getFirstResponseHeader("Session");
        if (rtspSession != null) {
            int iSemicolon = rtspSession.indexOf(';');
            if (iSemicolon > 0) {
                rtspSession = rtspSession.substring(0, iSemicolon);
            }
            rtspState.setSessionId(rtspSession);
            bOutput=true;
        }
        return bOutput;
    }

    /**
     * Returns the first interleaved channel from the Transport header, or -1 if there is none. For
     * "RTP/AVP/TCP;unicast;interleaved=0-1" a ';' is appended, "0-1" is taken, cut at '-' to "0",
     * and parsed as 0. A value that does not parse also yields -1.
     */
    int extractTransportId(RtspUtils.RtspResponse rtspResponse) {
        int output=-1;

        // Transport: RTP/AVP/TCP;unicast;interleaved=0-1
        String rtspTransport=rtspResponse.getFirstResponseHeader("Transport");
        // The trailing ';' lets getValueBetween find an end marker when interleaved is the last
        // parameter.
        if ((rtspTransport != null) && (!rtspTransport.endsWith(";"))) rtspTransport += ";";
        String strInterleaved= StringUtils.getValueBetween(rtspTransport, "interleaved=", ";");
        if (strInterleaved != null) {
            int iTo = strInterleaved.indexOf('-');
            if (iTo >= 0) {
                strInterleaved = strInterleaved.substring(0, iTo);
            }

            output = StringUtils.toint(strInterleaved, -1);
        }

       return output;
    }

    /**
     * Interleaved channel ids for the session, or -1 when a stream is not set up. getBitmap()
     * casts them to bytes to match incoming packets.
     */
    int _iVideoTransportId, _iAudioTransportId;
    /**
     * Sends SETUP for video and then audio. It returns true only if a session id was obtained. A
     * failed video SETUP fails the whole call, while a failed audio SETUP just drops audio.
     */
    boolean doCmdSetup(String strRtspQueryPathVideo, String strRtspQueryPathAudio) throws IOException {
        _iVideoTransportId=-1;
        if (_videoSdp != null) {
            // Video asks for channels 0-1. The server's Transport reply can replace this id.
            _iVideoTransportId=0;
            RtspUtils.RtspRequest rtspRequest = new RtspUtils.RtspRequest("SETUP", strRtspQueryPathVideo);
            rtspRequest.addRequestHeader("Transport", "RTP/AVP/TCP;unicast;interleaved=" + _iVideoTransportId + "-" + (_iVideoTransportId + 1));
            if (_strDigestResponseHeaders != null) {
                String strForceHa2Url = getForceRtspCmdDigestPath(strRtspQueryPathVideo);
                String strDigestCacheKey = DigestAuthUtils.storeDigestCacheForResponse(strRtspQueryPathVideo, getUsername(), getPassword(), "SETUP", _strDigestResponseHeaders, strForceHa2Url);
                String strDigestHeaderValue = DigestAuthUtils.getDigestCache(strDigestCacheKey);
                strDigestHeaderValue = filterDigestResponse(strDigestHeaderValue);
                rtspRequest.addRequestHeader("Authorization", "Digest " + strDigestHeaderValue);
            } else {
                String encoding = WebCamUtils.getBasicAuthString(getUsername(), getPassword());
                if (encoding != null) {
                    rtspRequest.addRequestHeader("Authorization", "Basic " + encoding);
                }
            }

            rtspRequest.addRequestHeaders(_requestHeaders);
            String strRtspRequest = rtspRequest.getRequestAsString(_rtspState);
            _ws.sendMessageString(strRtspRequest);

            RtspUtils.RtspResponse rtspResponse = RtspUtils.RtspResponse.readResponse(_wsIs);
            if ((rtspResponse == null) || (rtspResponse.getStatusCode() != HttpURLConnection.HTTP_OK)) {
                return false;
            }

            // The video reply is the first SETUP, so its Session header sets the session id that
            // every later request carries through _rtspState.
            extractSessionId(rtspResponse, _rtspState);
            int iTransportId=extractTransportId(rtspResponse);
            if (iTransportId >= 0) _iVideoTransportId=iTransportId;
        }

        _iAudioTransportId=-1;
        if (_audioSdp != null) {
            // Delayed start: with no audio object yet, audio is left out of this session by
            // clearing _audioSdp while keeping _audioFormat. getBitmap() later reconnects once
            // _audio exists.
            if (_bDelayAudioStart && (_audio==null)) {
                _audioSdp=null;
            } else {
                // Audio takes the channel pair after video (video 0 gives audio 2-3), or 0-1 when
                // there is no video.
                _iAudioTransportId=(_iVideoTransportId<0) ? 0 : (_iVideoTransportId + 2);
                RtspUtils.RtspRequest rtspRequest = new RtspUtils.RtspRequest("SETUP", strRtspQueryPathAudio);
                rtspRequest.addRequestHeader("Transport", "RTP/AVP/TCP;unicast;interleaved=" + _iAudioTransportId + "-" + (_iAudioTransportId + 1));
                if (_strDigestResponseHeaders != null) {
                    String strForceHa2Url = getForceRtspCmdDigestPath(strRtspQueryPathAudio);
                    String strDigestCacheKey = DigestAuthUtils.storeDigestCacheForResponse(strRtspQueryPathAudio, getUsername(), getPassword(), "SETUP", _strDigestResponseHeaders, strForceHa2Url);
                    String strDigestHeaderValue = DigestAuthUtils.getDigestCache(strDigestCacheKey);
                    strDigestHeaderValue = filterDigestResponse(strDigestHeaderValue);
                    rtspRequest.addRequestHeader("Authorization", "Digest " + strDigestHeaderValue);
                } else {
                    String encoding = WebCamUtils.getBasicAuthString(getUsername(), getPassword());
                    if (encoding != null) {
                        rtspRequest.addRequestHeader("Authorization", "Basic " + encoding);
                    }
                }

                rtspRequest.addRequestHeaders(_requestHeaders);
                String strRtspRequest = rtspRequest.getRequestAsString(_rtspState);
                _ws.sendMessageString(strRtspRequest);

                RtspUtils.RtspResponse rtspResponse = RtspUtils.RtspResponse.readResponse(_wsIs);
                // A failed audio SETUP is not fatal: both audio fields are cleared, so
                // createAudio() returns null and packets on the audio channel are not matched.
                if ((rtspResponse == null) || (rtspResponse.getStatusCode() != HttpURLConnection.HTTP_OK)) {
                    _audioSdp=null;
                    _audioFormat=null;
                } else {
                    // Takes the session id from the audio reply only when video did not supply
                    // one, as in audio-only sessions.
                    if (_rtspState.getSessionId() == null) extractSessionId(rtspResponse, _rtspState);
                    int iTransportId=extractTransportId(rtspResponse);
                    if (iTransportId >= 0) _iAudioTransportId=iTransportId;
                }
            }
        }

        return (_rtspState.getSessionId() != null);
    }

    /**
     * Sends PLAY, copying the SDP Range attribute when present, and returns true only on status
     * 200.
     */
    boolean doCmdPlay(String strRtspQueryPath, RtspUtils.SdpResponse sdp) throws IOException {
        RtspUtils.RtspRequest rtspRequest = new RtspUtils.RtspRequest("PLAY", strRtspQueryPath);
        String strRange=sdp.getFirstAttribute("Range");
        if (strRange != null) rtspRequest.addRequestHeader("Range", strRange);
        if (_strDigestResponseHeaders != null) {
            String strForceHa2Url = getForceRtspCmdDigestPath(strRtspQueryPath);
            String strDigestCacheKey = DigestAuthUtils.storeDigestCacheForResponse(strRtspQueryPath, getUsername(), getPassword(), "PLAY", _strDigestResponseHeaders, strForceHa2Url);
            String strDigestHeaderValue = DigestAuthUtils.getDigestCache(strDigestCacheKey);
            strDigestHeaderValue = filterDigestResponse(strDigestHeaderValue);
            rtspRequest.addRequestHeader("Authorization", "Digest " + strDigestHeaderValue);
        } else {
            String encoding = WebCamUtils.getBasicAuthString(getUsername(), getPassword());
            if (encoding != null) {
                rtspRequest.addRequestHeader("Authorization", "Basic " + encoding);
            }
        }

        rtspRequest.addRequestHeaders(_requestHeaders);
        String strRtspRequest = rtspRequest.getRequestAsString(_rtspState);
        _ws.sendMessageString(strRtspRequest);

        RtspUtils.RtspResponse rtspResponse = RtspUtils.RtspResponse.readResponse(_wsIs);
        if ((rtspResponse == null) || (rtspResponse.getStatusCode() != HttpURLConnection.HTTP_OK)) {
            return false;
        }

        return true;
    }

    /**
     * _bLastConnectOk records whether the WebSocket itself opened in the last attempt with retry
     * type 0. _iRetryType holds the retry type of the last full success and stays -1 until one
     * occurs.
     */
    boolean _bLastConnectOk;
    int _iRetryType=-1;

    boolean connectRtsp(int iRetryType, int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
           boolean output = false;
           WebSocketUtils.WebSocketConn ws = null;

           try {
               // Already connected: returns false without touching the open session.
               if (_ws != null) {
                   return output;
               }

               // Only type 0 resets the flag, and types 1 and 2 run only if type 0 managed to open
               // the socket. An unreachable host therefore ends the retries after the first
               // attempt.
               if (iRetryType == 0) {
                   _bLastConnectOk = false;
               } else {
                   if (!_bLastConnectOk) return false;
               }

               _strRtspUrl = getRtspUrl(iScreenWidth, iScreenHeight, bIsVisible);
               if (_strRtspUrl == null) {
                   return false;
               }

               // The socket is stored in _ws right away, so the finally block's lostFocus() closes
               // it if any later step fails.
               ws=_ws= WebSocketUtils.connect(_strRtspUrl, getUsername(), getPassword(), "binary");
               if (ws == null) {
                   Ptr<Integer> pPort=new Ptr<>();
                   WebCamUtils.getHostAndPortFromUrl(_strRtspUrl,-1,null,pPort,null);
                   // Records a custom status meaning the media port could not be reached, and
                   // stores the URL's port on the host info for the caller.
                   WebCamUtils.getLastUrlResponse().set(null, WebCamUtils.CUSTOM_HTTP_STATUS_CODE_RTSP_PORT_NOT_AVAILABLE, null);
                   HostInfo hostInfo;
                   if (_trueHostInfo != null) {
                       hostInfo=_trueHostInfo;
                   } else {
                       hostInfo=HostInfo.getHostInfo(m_strUrlRoot,getClass());
                   }
                   hostInfo._iMediaPort= (pPort != null) ? pPort.get() : -1;
                   return false;
               }

               _wsIs = new WebSocketUtils.WebSocketInputStream(ws);
               _bLastConnectOk = true;

               String strRtspQueryPath = getRtspDescribePath(_strRtspUrl);
               int iDigestBitOptions = 0;

               switch (iRetryType) {
                   case 1:
                       strRtspQueryPath = _strRtspUrl.replaceFirst("http://", "rtsp://").replaceFirst("https://", "rtsp://");
                       break;
                   case 2:
                       iDigestBitOptions |= 1;
                       break;
               }

               // A fresh RtspState for each attempt, shared by every request built on this
               // connection through getRequestAsString().
               _rtspState = new RtspUtils.RtspState();
               RtspUtils.RtspRequest rtspRequest = new RtspUtils.RtspRequest("DESCRIBE", strRtspQueryPath);
               rtspRequest.addRequestHeaders(_requestHeaders);
               String strRtspRequest = rtspRequest.getRequestAsString(_rtspState);
               ws.sendMessageString(strRtspRequest);

               RtspUtils.RtspResponse rtspResponse = RtspUtils.RtspResponse.readResponse(_wsIs);
               // The first DESCRIBE is sent without credentials. On 401 it is resent once, using
               // the scheme the server asked for. Any other challenge leaves the 401 response,
               // which then fails the check below.
               if ((rtspResponse != null) && (rtspResponse.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED)) {
                   String strAuthRequest = rtspResponse.getFirstResponseHeader("WWW-Authenticate");
                   if ((strAuthRequest != null) && strAuthRequest.startsWith("Basic ")) {
                       rtspRequest = new RtspUtils.RtspRequest("DESCRIBE", strRtspQueryPath);
                       String encoding = WebCamUtils.getBasicAuthString(getUsername(), getPassword());
                       if (encoding != null) {
                           rtspRequest.addRequestHeader("Authorization", "Basic " + encoding);
                       }

                       rtspRequest.addRequestHeaders(_requestHeaders);
                       strRtspRequest = rtspRequest.getRequestAsString(_rtspState);
                       ws.sendMessageString(strRtspRequest);

                       rtspResponse = RtspUtils.RtspResponse.readResponse(_wsIs);
                   } else if ((strAuthRequest != null) && strAuthRequest.startsWith("Digest ")) {
                       // The challenge is kept as a header line so SETUP, PLAY and TEARDOWN can
                       // compute their own digests from it.
                       _strDigestResponseHeaders = "WWW-Authenticate: " + strAuthRequest + "\r\n";
                       rtspRequest = new RtspUtils.RtspRequest("DESCRIBE", strRtspQueryPath);
                       String strForceHa2Url = getForceRtspCmdDigestPath(strRtspQueryPath);
                       String strDigestCacheKey = DigestAuthUtils.storeDigestCacheForResponse(strRtspQueryPath, getUsername(), getPassword(), "DESCRIBE", _strDigestResponseHeaders, strForceHa2Url, iDigestBitOptions);
                       String strDigestHeaderValue = DigestAuthUtils.getDigestCache(strDigestCacheKey);
                       strDigestHeaderValue = filterDigestResponse(strDigestHeaderValue);
                       rtspRequest.addRequestHeader("Authorization", "Digest " + strDigestHeaderValue);

                       rtspRequest.addRequestHeaders(_requestHeaders);
                       strRtspRequest = rtspRequest.getRequestAsString(_rtspState);
                       ws.sendMessageString(strRtspRequest);

                       rtspResponse = RtspUtils.RtspResponse.readResponse(_wsIs);
                   }
               }

               // A usable DESCRIBE needs status 200 and a body, which is parsed as SDP below.
               if ((rtspResponse == null) || (rtspResponse.getStatusCode() != HttpURLConnection.HTTP_OK) || (rtspResponse.getContent() == null)) {
                   return false;
               }

               // The Content-Base header, when the server sends one, becomes the base for all
               // later command paths.
               _strContentBase =rtspResponse.getFirstResponseHeader("Content-Base");
               RtspUtils.SdpResponse sdp = RtspUtils.SdpResponse.parseSdp(rtspResponse.getContent());
               if (sdp == null) {
                   return false;
               }

               String strVideoControlPath=null, strAudioControlPath=null;

               // Video is negotiated unless audio mode is on without video decoding.
               if ((!_bAudioMode) || (_bAudioMode && _bAudioModeDecodeVideo)) {
                   int iVideoStream = sdp.getFirstStreamIndex(false, true);
                   if (iVideoStream >= 0) {
                       _videoSdp = sdp.getStreams().get(iVideoStream);
                       strVideoControlPath=_videoSdp.getFirstAttribute("CONTROL");
                       int iVideoPayloadType = _videoSdp.getPayloadType();
                       // RTP static payload type 26 is JPEG. Dynamic types are told apart by the
                       // rtpmap codec name, and a video stream with no recognised format fails the
                       // connect.
                       if (iVideoPayloadType == 26) {
                           _videoFormat = RtspUtils.VIDEO_FORMAT.VIDEO_JPEG;
                       } else if (iVideoPayloadType > 34) {
                           String strRtpMap = _videoSdp.getFirstAttribute("RTPMAP");
                           if (StringUtils.contains(strRtpMap, "H264")) {
                               _videoFormat = RtspUtils.VIDEO_FORMAT.VIDEO_H264;
                               // H.264 needs the decoder set up before frames arrive; MPEG-4 and
                               // JPEG take no step here.
                               if (!isCodecInited()) setCodec(0, 0);
                           } else if (StringUtils.contains(strRtpMap, "MP4V-ES")) {
                               _videoFormat = RtspUtils.VIDEO_FORMAT.VIDEO_MPEG4;
                           }
                       }

                       if (_videoFormat == null) {
                           return false;
                       }
                   }
               }

               // Audio fields are cleared on each attempt so that a retry never keeps a format
               // from an earlier SDP.
               _audioSdp = null;
               _audioFormat = null;

               // Audio is negotiated only when visible, when audio is enabled, and when
               // HAS_MICROPHONE is present.
               if (bIsVisible && _bGetAudio && hasCapability(CameraCapability.HAS_MICROPHONE)) {
                   int iAudioStream = sdp.getFirstStreamIndex(true, false);
                   if (iAudioStream >= 0) {
                       RtspUtils.SdpResponse.Stream audioSdp = sdp.getStreams().get(iAudioStream);
                       String strFmtp = audioSdp.getFirstAttribute("FMTP");
                       int iAudioPayloadType = audioSdp.getPayloadType();
                       // Static payload types 0 and 8 are G.711 u-law and A-law; other dynamic
                       // types are matched by rtpmap name, and unmatched ones leave audio off.
                       if (iAudioPayloadType == 0) {
                           _audioSdp = audioSdp;
                           _audioFormat = AudioPushBlocks.ENCODING.G711;
                           strAudioControlPath=_audioSdp.getFirstAttribute("CONTROL");
                       } else if (iAudioPayloadType == 8) {
                           _audioSdp = audioSdp;
                           _audioFormat = AudioPushBlocks.ENCODING.G711a;
                           strAudioControlPath=_audioSdp.getFirstAttribute("CONTROL");
                       } else if (iAudioPayloadType > 34) {
                           String strRtpMap = audioSdp.getFirstAttribute("RTPMAP");
                           if (StringUtils.contains(strRtpMap, "G726-24")) {
                               _audioSdp = audioSdp;
                               _audioFormat = AudioPushBlocks.ENCODING.G726_24K;
                               strAudioControlPath=_audioSdp.getFirstAttribute("CONTROL");
                           } else if (StringUtils.contains(strRtpMap, "G726-32")) {
                               _audioSdp = audioSdp;
                               _audioFormat = AudioPushBlocks.ENCODING.G726_32K;
                               strAudioControlPath=_audioSdp.getFirstAttribute("CONTROL");
                           } else if (StringUtils.contains(strRtpMap, "AMR/")) {
                               _audioSdp = audioSdp;
                               _audioFormat = AudioPushBlocks.ENCODING.AMR_NB;
                               // Adds a closing '/' so the rate can be cut out. "AMR/8000/1"
                               // becomes "AMR/8000/1/" and gives 8000, and "AMR/8000" becomes
                               // "AMR/8000/" and also gives 8000.
                               if (!strRtpMap.endsWith("/")) strRtpMap = strRtpMap + "/";
                               _iSampleRate = StringUtils.toint(StringUtils.getValueBetween(strRtpMap, "AMR/", "/"));
                               strAudioControlPath=_audioSdp.getFirstAttribute("CONTROL");
                           } else if ((strRtpMap != null) && StringUtils.contains(strRtpMap.toLowerCase(), "mpeg4-generic/") && StringUtils.contains(strFmtp, "mode=AAC-hbr")) {
                               //a=fmtp:97 streamtype=5;profile-level-id=15;mode=AAC-hbr;config=1408;sizelength=13;indexlength=3;indexdeltalength=3;profile=1;bitrate=48000;
                               _audioSdp = audioSdp;
                               _audioFormat = AudioPushBlocks.ENCODING.AAC;

                               // Same end-marker trick for fmtp. The config value goes to
                               // getAacConfigInfo for the decoder extra data, channels and sample
                               // rate, and a config it rejects fails the whole connect.
                               if (!strFmtp.endsWith(";")) strFmtp += ";";
                               String strConfig = StringUtils.getValueBetween(strFmtp, "config=", ";");
                               Ptr<Integer> pChannels = new Ptr<Integer>();
                               Ptr<Integer> pSampleRate = new Ptr<Integer>();
                               _extraData = RtspUtils.getAacConfigInfo(strConfig, pChannels, pSampleRate, null);
                               if (_extraData == null) return false;
                               _iChannels = pChannels.get();
                               _iSampleRate = pSampleRate.get();
                               int iBitRate = StringUtils.toint(StringUtils.getValueBetween(strFmtp, "bitrate=", ";"));
                               // Bits per sample is derived only when both values are positive: a
                               // bitrate of 48000 with a 16000 Hz sample rate gives 48000 / 16000
                               // = 3.
                               if ((_iSampleRate > 0) && (iBitRate > 0)) {
                                   _iBitsPerSample = iBitRate / _iSampleRate;
                               }
                               strAudioControlPath=_audioSdp.getFirstAttribute("CONTROL");
                           }
                       }
                   }
               }

               // Audio mode without a usable audio stream has nothing to deliver, so the connect
               // fails.
               if ((_audioFormat==null) && _bAudioMode) {
                   return false;
               }

               // Send SETUP commands here
               String strRtspQueryPathVideo=getRtspSetupPath(_strRtspUrl,false, _strContentBase,strVideoControlPath);
               // Control paths are null when a stream was not chosen. doCmdSetup() does not send a
               // SETUP for a stream whose SDP field is null.
               String strRtspQueryPathAudio=getRtspSetupPath(_strRtspUrl,false, _strContentBase,strAudioControlPath);

               // Retry type 1 rebuilds the SETUP paths from the full URL instead of its path part.
               switch (iRetryType) {
                   case 1:
                       strRtspQueryPathVideo = getRtspSetupPath(_strRtspUrl,true, _strContentBase,strVideoControlPath);
                       strRtspQueryPathAudio = getRtspSetupPath(_strRtspUrl,true, _strContentBase,strAudioControlPath);
                       break;
               }

               if (!doCmdSetup(strRtspQueryPathVideo,strRtspQueryPathAudio)) return false;

               // Send PLAY commands here
               strRtspQueryPath = getRtspPlayPath(_strRtspUrl,false, _strContentBase);

               switch (iRetryType) {
                   case 1:
                       strRtspQueryPath = getRtspPlayPath(_strRtspUrl,true, _strContentBase);
                       break;
               }

               if (!doCmdPlay(strRtspQueryPath,sdp)) return false;

               // Finished
               _state = STATE.STATE_PLAYING;
               // Resets the keep-alive clock and remembers the variant that worked, so later
               // connects use only that one.
               _lastHeartBeat=System.currentTimeMillis();
               _iRetryType=iRetryType;
               output=true;
           } catch (Exception e) {
               Log.d(TAG,"connection error",e);
           } finally {
               // Any early return or exception ends here, so a half-built session is torn down and
               // the socket closed.
               if (!output) lostFocus();
           }

           return output;
   }

    /**
     * The first time, it tries retry types 0, 1 and 2 in order until one succeeds. Once a type has
     * worked, only that type is retried. The result reflects whether a socket is now open.
     */
    public boolean connect(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        boolean output=false;

        if (_ws == null) {
            if (_iRetryType == -1) {
                for (int i = 0; i <= 2; i++) {
                    if (output) break;
                    output = connectRtsp(i, iScreenWidth, iScreenHeight, bIsVisible);
                }
            } else {
                connectRtsp(_iRetryType, iScreenWidth, iScreenHeight, bIsVisible);
            }
        }

        return (_ws != null);
    }

    /**
     * Returns one decoded frame, connecting first if needed, or null. Packets are appended into
     * one reusable buffer, and iOffset marks where the next packet goes. The buffer is cleared
     * after every packet unless SPS, PPS or SEI data is being kept to prefix the next frame.
     */
    @Override
    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        Bitmap output=null;
        // Marks a connection made in this call. Until a frame is returned, H.264 P slices are
        // dropped, and parameter headers from the SDP are inserted before the first key frame when
        // the stream lacks them.
        boolean bNewConn=false;

        try {
            if (_ws == null) {
                bNewConn=true;
            }

            if (_ws == null) {
                boolean bOK=connect(iScreenWidth,iScreenHeight,bIsVisible);
                if (!bOK) return null;
            }

            if (_ws != null) {
                int iOffset = 0, iLength = 0, iSkipPFrames = _iSkipPFrames, iTries = 0;
                ByteBuffer bbSrc = getVideoByteBuffer(_iImageBufferKiloBytes * 1024);
                byte[] buf = bbSrc.array();

                while ((iTries < _iPacketsBeforeGivingUpOnVideo) && !WebCamUtils.isThreadCancelled()) {
                    // In audio mode, reading stops as soon as the audio object exists but is
                    // neither playing nor recording.
                    if (_bAudioMode && (_audio != null) && !_audio.isPlaybackOn() && !_audio.isRecordOn()) return null;

                    // Reads the next video packet at iOffset. Packets on the audio channel are
                    // passed to handleAudio() through the callback argument. Channel -1 and a
                    // missing payload type become byte 0xFF, which tells the reader there is no
                    // such stream. A negative result is a read error and gives up.
                    int iRead = RtspUtils.getRtspOverTcpRtpPacketVideo(_wsIs, buf, iOffset, buf.length, 100, (byte) _iVideoTransportId, (byte) ((_videoSdp != null) ? _videoSdp.getPayloadType() : 255), _videoFormat, (byte) _iAudioTransportId, (byte) ((_audioSdp != null) ? _audioSdp.getPayloadType() : 255), this);
                    if (iRead < 0) return null;

                    iLength += iRead;

                    if (_videoFormat == RtspUtils.VIDEO_FORMAT.VIDEO_H264) {
                        // The low five bits of the byte four past the packet start are taken as
                        // the H.264 NAL unit type: 1 is a non-IDR slice, 5 an IDR slice, 6 SEI, 7
                        // SPS and 8 PPS.
                        byte bNal = (byte) (buf[iOffset + 4] & 0x1f);

                        // On a new connection every P slice is thrown away, because it cannot be
                        // decoded without a preceding key frame.
                        if (bNewConn && (bNal==1)) { // discard all but the first frame which is guaranteed to be an I-Frame
                            iLength=iOffset=0;
                            iTries++;
                            continue;
                        }

                        // Skipped P frames are still fed to the decoder to keep its reference
                        // state, but are never grabbed; each one uses up one of the skip count.
                        if (!bNewConn && bNal == 1 && iSkipPFrames-- > 0) {
                            processFrame(bbSrc, 0, iLength, iScreenWidth, iScreenHeight);
                            iOffset = iLength = 0;
                            iTries++;
                            continue;
                        }

                        // Small SPS, PPS and SEI packets stay in the buffer: moving iOffset makes
                        // the next packet append after them, so the parameter sets reach the
                        // decoder with the following frame.
                        if ((bNal == 7 || bNal == 8 || bNal==6) && (iLength < 200)) {  // 6 is supplementary enhancement information, skip it
                            iOffset += iRead;
                            iTries++;
                            continue;
                        }

                        // An IDR slice on a new connection not preceded by an SPS means the stream
                        // began mid-way. The SPS and PPS are then taken from the SDP
                        // sprop-parameter-sets and put in front.
                        if (bNewConn && (bNal==5) && ((buf[4] & 0x1f) /* this should be the SPS header */ != 7)) { // stream is starting mid-transmission
                            String strEncoded=_videoSdp.getFirstAttribute("FMTP");
                            strEncoded= StringUtils.getValueBetween(strEncoded, "sprop-parameter-sets=", null);
                            if ((strEncoded != null) && strEncoded.endsWith(";")) strEncoded=strEncoded.substring(0,strEncoded.length()-1);
                            String[] arrParts=null;
                            if (strEncoded != null) arrParts=strEncoded.split(",");
                            // Exactly two comma-separated base64 parts, SPS then PPS, are
                            // required; anything else gives up on this call.
                            if ((arrParts == null) || (arrParts.length != 2)) return null;

                            byte[] bufSps=EncodingUtils.base64Decode(arrParts[0]);
                            byte[] bufPps=EncodingUtils.base64Decode(arrParts[1]);
                            if ((bufSps == null) || (bufPps == null)) return null;

                            // Room for two four-byte start codes plus both parameter sets. For a
                            // 10-byte SPS and a 4-byte PPS, 4+10+4+4 = 22, so a 1000-byte frame
                            // moves to index 22 and the length becomes 1022. The check also
                            // refuses the insert if it would overflow the buffer.
                            int iAddLength=(4+bufSps.length+4+bufPps.length);
                            if ((iLength < 0) || (iAddLength > buf.length - iLength)) return null;
                            // System.arraycopy copies overlapping ranges as if through a temporary
                            // copy, so the frame can be shifted right in place before the header
                            // is written at the front.
                            System.arraycopy(buf,0,buf,iAddLength,iLength);
                            iLength+=iAddLength;

                            int iIndex=0;
                            buf[iIndex++]=0;
                            buf[iIndex++]=0;
                            buf[iIndex++]=0;
                            buf[iIndex++]=1;
                            System.arraycopy(bufSps,0,buf,iIndex,bufSps.length);
                            iIndex+=bufSps.length;
                            buf[iIndex++]=0;
                            buf[iIndex++]=0;
                            buf[iIndex++]=0;
                            buf[iIndex++]=1;
                            System.arraycopy(bufPps,0,buf,iIndex,bufPps.length);
                        }

                        // SPS, IDR and P units are decoded. When processFrame() reports a frame
                        // but the video is stale, the buffer is cleared and reading goes on
                        // instead of returning an old picture.
                        if ((bNal == 7) || (bNal == 5) || (bNal == 1)) {
                            boolean bGrabFrame=processFrame(bbSrc, 0, iLength, iScreenWidth,iScreenHeight);
                            if (bGrabFrame && isVideoStale()) {
                                iOffset=iLength=0;
                                iTries++;
                                continue;
                            }
                            output = grabCurrentFrame();
                        }
                    } else if (_videoFormat == RtspUtils.VIDEO_FORMAT.VIDEO_MPEG4) {
                        // MPEG-4 packets must begin with the 00 00 01 start-code prefix; anything
                        // else is dropped and counts as one try.
                        if ((buf[0] != 0) || (buf[1] != 0) || (buf[2] != 1)) {
                            // missing start code, drop the packet
                            iLength=iOffset=0;
                            iTries++;
                            continue;
                        }
                        // 0xB6 is the VOP start code, and the top two bits of the next byte are
                        // the VOP coding type, where 0 is an intra-coded VOP.
                        byte bType = buf[iOffset + 3];
                        byte bVopType=(byte)((buf[iOffset+4] >> 6) & 0x03);

                        // Non-intra VOPs are decoded but not grabbed while skips remain, as in the
                        // H.264 branch.
                        if (!bNewConn && (bType == (byte)0xB6) && (bVopType != 0) && (iSkipPFrames-- > 0)) {
                            processFrame(bbSrc, 0, iLength, iScreenWidth,iScreenHeight);
                            iOffset = iLength = 0;
                            iTries++;
                            continue;
                        }

                        // An intra VOP on a new connection gets the SDP fmtp config header (hex)
                        // put in front, so the decoder has the stream headers when joining
                        // mid-stream.
                        if (bNewConn && (bType == (byte)0xB6) && (bVopType == 0)) { // stream is starting mid-transmission
                            String strEncoded=_videoSdp.getFirstAttribute("FMTP");
                            byte[] bufHeader= HexUtils.hexStrToBytes(StringUtils.getValueBetween(strEncoded, "config=", null));
                            if (bufHeader == null) return null;

                            int iAddLength=bufHeader.length;
                            // Same overflow guard and in-place right shift as the H.264 insert,
                            // with the header length as the shift.
                            if ((iLength < 0) || (iAddLength > buf.length - iLength)) return null;
                            System.arraycopy(buf,0,buf,iAddLength,iLength);
                            iLength+=iAddLength;

                            System.arraycopy(bufHeader,0,buf,0,bufHeader.length);
                        }

                        boolean bGrabFrame=processFrame(bbSrc, 0, iLength, iScreenWidth,iScreenHeight);
                        if (bGrabFrame && isVideoStale()) {
                            iOffset=iLength=0;
                            iTries++;
                            continue;
                        }
                        output = grabCurrentFrame();
                    } else if (_videoFormat == RtspUtils.VIDEO_FORMAT.VIDEO_JPEG) {
                        // JPEG frames are decoded straight to a bitmap from the JPEG start marker,
                        // which must lie in the first 256 bytes. The scale-down depends on
                        // visibility.
                        int iStart=ResourceUtils.findBytes(buf, 0, 256, CameraInterface.JPEG_START);
                        if (iStart < 0) return null;
                        int iScaleDown = getScaleState().getScaleDown(bIsVisible);
                        output=WebCamUtils.decodeBitmapFromBuf(buf, iStart, iScaleDown);
                    }

                    // On the first frame of a new connection, the buffer size for later calls is
                    // derived from this frame's size in kilobytes, for example 150000 bytes gives
                    // 146.
                    if (output != null) {
                        if (bNewConn) {
                            _iImageBufferKiloBytes=RtspUtils.getVideoPacketAllocKiloLength(iLength / 1024);
                        }
                        break;
                    }
                    // A packet that yielded no frame is discarded before the next read and counts
                    // as one try.
                    iOffset=iLength=0;
                    iTries++;
                }

                // Keep-alives are sent only after a frame was returned while visible, at most once
                // per _iKeepAliveMillis.
                if (output!=null) {
                    long lastHeartBeat = System.currentTimeMillis() - _lastHeartBeat;
                    if (bIsVisible && (_ws != null) && (lastHeartBeat > _iKeepAliveMillis)) {
                        sendKeepAlive();
                        _lastHeartBeat=System.currentTimeMillis();
                    }
                }
            }
        } catch (Exception e) {
            Log.d(TAG,"get frame failed",e);
        } finally {
            // The connection is kept when a frame was returned while visible, or in audio mode
            // without video decoding, since that condition reduces to _bAudioMode &&
            // !_bAudioModeDecodeVideo. In every other case it is torn down.
            if ((output!=null && bIsVisible) || (_bAudioMode && (!_bAudioMode || !_bAudioModeDecodeVideo))) {
                // A format was negotiated but its SETUP was delayed and an audio object now
                // exists, so the session is closed and the next call reconnects with audio set up.
                if ((output != null) && (_audio != null) && (_audioFormat != null) && (_audioSdp==null)) {
                    // For simplicity, just close the connection here and reopen it on the next call to getBitmap()
                    lostFocus();
                }
            } else {
                lostFocus();
            }
        }

        return output;
    }

    /**
     * Safe to call when not connected: TEARDOWN is sent only while playing on an open socket, and
     * the close and reset always run.
     */
    @Override
    public void lostFocus() {
        // Issue a TEARDOWN to release the session on the camera; thread cancellation is ignored while sending it.
        if ((_state == STATE.STATE_PLAYING) && (_ws != null)) {
            try {
                // Thread cancellation is ignored while TEARDOWN is sent, so a cancelled thread
                // still releases the camera session. Any send error is swallowed, and the flag is
                // always restored in finally.
                WebCamUtils.setIgnoreThreadCancelled(true);
                String strRtspQueryPath = getRtspTeardownPath(_strRtspUrl,false, _strContentBase);

                // Uses the same path form as the variant that connected, so the full URL is used
                // after retry type 1.
                switch (_iRetryType) {
                    case 1:
                        strRtspQueryPath = getRtspTeardownPath(_strRtspUrl,true, _strContentBase);
                        break;
                }

                RtspUtils.RtspRequest rtspRequest = new RtspUtils.RtspRequest("TEARDOWN", strRtspQueryPath);
                if (_strDigestResponseHeaders != null) {
                    String strForceHa2Url = getForceRtspCmdDigestPath(strRtspQueryPath);
                    String strDigestCacheKey = DigestAuthUtils.storeDigestCacheForResponse(strRtspQueryPath, getUsername(), getPassword(), "TEARDOWN", _strDigestResponseHeaders, strForceHa2Url);
                    String strDigestHeaderValue = DigestAuthUtils.getDigestCache(strDigestCacheKey);
                    strDigestHeaderValue = filterDigestResponse(strDigestHeaderValue);
                    rtspRequest.addRequestHeader("Authorization", "Digest " + strDigestHeaderValue);
                } else {
                    String encoding = WebCamUtils.getBasicAuthString(getUsername(), getPassword());
                    if (encoding != null) {
                        rtspRequest.addRequestHeader("Authorization", "Basic " + encoding);
                    }
                }

                rtspRequest.addRequestHeaders(_requestHeaders);
                String strRtspRequest = rtspRequest.getRequestAsString(_rtspState);
                _ws.sendMessageString(strRtspRequest);
           } catch (Exception e) {

           } finally {
                WebCamUtils.setIgnoreThreadCancelled(false);
           }
        }
        // Clearing _ws and _wsIs marks the class as disconnected; connect() and getBitmap() check
        // _ws for this.
        WebSocketUtils.close(_ws);
        _ws = null;
        _wsIs=null;

        _state=STATE.STATE_DISCONNECTED;

        super.lostFocus();
    }

    /**
     * Passed to each AudioPushBlocks made by createAudio().
     */
    AudioStub.RecordOnlyDelegate _recordOnlyDelegate;

    public AudioStub.RecordOnlyDelegate getRecordOnlyDelegate() { return _recordOnlyDelegate; }
    public void setRecordOnlyDelegate(AudioStub.RecordOnlyDelegate recordOnlyDelegate) {
        _recordOnlyDelegate=recordOnlyDelegate;
    }

    /**
     * Returns null when no audio format was negotiated. Otherwise it builds a block player from
     * the negotiated format, rate, bits per sample, channels and AAC extra data.
     */
    @Override
    public AudioStub createAudio() {
        AudioPushBlocks output=null;
        if (_audioFormat != null) {
            output=new AudioPushBlocks(_audioFormat,_iSampleRate,_iBitsPerSample,_iChannels,2048,_extraData);
            output.setRecordOnlyDelegate(_recordOnlyDelegate);
        }
        return output;
    }

    /**
     * Called for packets on the audio channel. Blocks are queued only while playback is on and
     * recording is off, and are dropped otherwise.
     */
    @Override
    public void handleAudio(byte[] buf, int iBufOffset, int iLength, byte bReceivedTransportId, byte bReceivedPayloadType) {
        if ((iLength > 0) & (buf != null)) {
            if (_audio != null && _audio.isPlaybackOn() && !_audio.isRecordOn()) {
                // AAC packets have four bytes in front of the audio data: the 16-bit
                // AU-headers-length field of RFC 3640 and one 16-bit AU header (13-bit size plus
                // 3-bit index). These are stepped over here.
                if (_audioFormat == AudioPushBlocks.ENCODING.AAC) {
                    iBufOffset += 4;
                    iLength -= 4;
                }

                // The check for _audio is repeated under _audioLock, so a block is only added to
                // the audio object present at that moment, and only if it is an AudioPushBlocks.
                synchronized (_audioLock) {
                    if ((_audio != null) && (_audio instanceof AudioPushBlocks)) {
                        AudioPushBlocks audioPushBlocks = (AudioPushBlocks) _audio;
                        audioPushBlocks.addPlaybackBlock(buf, iBufOffset, iLength);
                    }
                }
            }
        }
    }
}
