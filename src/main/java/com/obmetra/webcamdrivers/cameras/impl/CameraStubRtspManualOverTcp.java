/*
 * Streams video, and optionally audio, from a camera over RTSP, with RTP packets interleaved on
 * the same TCP or TLS socket that carries the commands. connect runs connectRtsp, which sends
 * DESCRIBE (answering a Basic or Digest challenge), picks the video and audio streams from the
 * SDP, then runs doCmdSetup and doCmdPlay. The retry variant that works first is kept for later
 * connects. getBitmap connects on demand and reads interleaved packets into one buffer: audio
 * comes back through handleAudio and video is fed to the decoder until a frame comes out.
 * lostFocus sends TEARDOWN and closes the socket, and is also the cleanup after any failed connect
 * or frame read. Every command shares _rtspState and _strDigestResponseHeaders, so Digest
 * credentials found at DESCRIBE are reused by each later request.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.HexUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.common.Tuple;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.mpeg4.RtspUtils;
import com.obmetra.webcamdrivers.DigestAuthUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraCapability;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Implements the audio callback so that the packet reader in getBitmap can pass audio packets,
 * found among the interleaved video, to handleAudio on the same thread.
 */
public class CameraStubRtspManualOverTcp extends CameraStubMpeg4 implements RtspUtils.RtspAudioCallback
{
    public static final String CAMERA_GENERIC_RTSP_TCP_MANUAL = " Generic RTSP over TCP (w/SSL)";
    public static final int DEFAULT_PORT = 554;
    static final int CAPABILITIES = 4097;

    /**
     * Only STATE_PLAYING makes lostFocus send TEARDOWN; it is set after a successful PLAY and
     * reset to STATE_DISCONNECTED by every lostFocus.
     */
    public enum STATE
    {
        STATE_DISCONNECTED,
        STATE_PLAYING,
    }

    public CameraStubRtspManualOverTcp( CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword )
    {
        super( provider, strUrlRoot, strUsername, strPassword );
    }

    /**
     * When set, a failed socket open records the media port on this host info instead of on the
     * one looked up from the URL root and class.
     */
    public void setTrueHostInfo( HostInfo hostinfo )
    {
        _trueHostInfo = hostinfo;
    }

    /**
     * Size in KB of the packet buffer getBitmap asks for; getBitmap replaces it, from the size of
     * the first frame, each time a new connection yields its first bitmap.
     */
    public void setImageBufferKiloBytes( int iKiloBytes )
    {
        _iImageBufferKiloBytes = iKiloBytes;
    }

    public int getImageBufferKiloBytes()
    {
        return _iImageBufferKiloBytes;
    }

    public void setSupportsAudioBackChannel( boolean bSupportsAudioBackChannel )
    {
        _bSupportsAudioBackChannel = bSupportsAudioBackChannel;
    }

    /**
     * Upper bound on packets read in one getBitmap call before it gives up and returns null;
     * setAudioMode raises it to Integer.MAX_VALUE.
     */
    public void setPacketsBeforeGivingUpOnVideo( int i )
    {
        _iPacketsBeforeGivingUpOnVideo = i;
    }

    /**
     * Number of P-frames, per getBitmap call on an already open connection, that are decoded but
     * not returned; with 2, the first two P-frames are decoded and passed over and the third is
     * shown, while 0 shows the first.
     */
    public void setSkipPFrames( int i )
    {
        _iSkipPFrames = i;
    }

    /**
     * With bDelayAudioStart, doCmdSetup leaves the audio track out until an audio object exists;
     * getBitmap then drops the connection so the next connect sets audio up.
     */
    public void setAudioSettings( boolean bGetAudio, boolean bDelayAudioStart )
    {
        _bGetAudio = bGetAudio;
        _bDelayAudioStart = bDelayAudioStart;
    }

    /**
     * Switches getBitmap to audio mode: it keeps reading packets while audio plays or records,
     * with no packet limit, and decodes video only when bRetrieveVideo is true. Audio is set up on
     * the first connect rather than delayed, and connectRtsp fails if no usable audio stream is
     * found.
     */
    public void setAudioMode( boolean bRetrieveVideo )
    {
        _bAudioMode	 = true;
        _bAudioModeDecodeVideo = bRetrieveVideo;
        _iPacketsBeforeGivingUpOnVideo = Integer.MAX_VALUE;
        _bDelayAudioStart = false;
    }

    /**
     * Hook whose result is passed to storeDigestCacheForResponse as the forced HA2 path for a
     * command path; returns null here.
     */
    protected String getForceRtspCmdDigestPath( String strRtspCmdUrl )
    {
        return null;
    }

    /**
     * Hook applied to every Digest header value just before it goes into an Authorization header;
     * it returns the value unchanged here.
     */
    protected String filterDigestResponse( String strDigestResponse )
    {
        return strDigestResponse;
    }

    /**
     * Derives the RTSP URL from the URL root; the size and visibility arguments are not used here.
     * A null result makes connectRtsp fail without opening a socket.
     */
    protected String getRtspUrl( int iScreenWidth, int iScreenHeight, boolean bIsVisible )
    {
        String strUrl = getUrlRoot();
        strUrl = convertHttpUrlToRtspTcp( strUrl );
        return strUrl;
    }

    public static String convertHttpUrlToRtspTcp( String strHttpUrl )
    {
        String strUrl = strHttpUrl;
        strUrl = WebCamUtils.replaceDefaultPort( strUrl, -1 );
        strUrl = strUrl.replaceFirst( "https://", "rtsps://" );
        strUrl = strUrl.replaceFirst( "http://", "rtsp://" );
        return strUrl;
    }

    protected String getRtspOptionsPath( String strRtspHttpUrl )
    {
        String strRtspCmdPath = WebCamUtils.getUrlPathAndBeyond( strRtspHttpUrl );
        return strRtspCmdPath;
    }

    public void setForceDescribePath( String strForceDescribePath )
    {
        _strForceDescribePath = strForceDescribePath;
    }

    /**
     * DESCRIBE target: the forced path when setForceDescribePath gave one, otherwise the path and
     * anything after it taken from the URL.
     */
    protected String getRtspDescribePath( String strRtspHttpUrl )
    {
        return _strForceDescribePath != null ? _strForceDescribePath : WebCamUtils.getUrlPathAndBeyond( strRtspHttpUrl );
    }

    /**
     * The base is Content-Base when the server sent one, else the full URL or only its path. A
     * track control that is itself a URL replaces the base; a relative one is appended with a
     * slash. For example the base "/media.sdp" with the track "trackID=1" gives
     * "/media.sdp/trackID=1", and an empty track leaves the base as it is.
     */
    protected String getRtspSetupPath( String strRtspHttpUrl, boolean bFullRtspUrl, String strContentBase, String strTrackPath )
    {
        String strRtspCmdPath = strContentBase != null ? strContentBase : ( bFullRtspUrl ? strRtspHttpUrl : WebCamUtils.getUrlPathAndBeyond( strRtspHttpUrl ) );
        if ( !StringUtils.isEmpty( strTrackPath ) )
        {
            if ( strTrackPath.contains( "://" ) )
            {
                strRtspCmdPath = strTrackPath;
            }
            else
            {
                if ( !strRtspCmdPath.endsWith( "/" ) )
                {
                    strRtspCmdPath += "/";
                }
                strRtspCmdPath += strTrackPath;
            }
        }
        return strRtspCmdPath;
    }

    /**
     * PLAY targets the whole session, so it uses the same base choice as getRtspSetupPath but
     * appends no track.
     */
    protected String getRtspPlayPath( String strRtspHttpUrl, boolean bFullRtspUrl, String strContentBase )
    {
        String strRtspCmdPath = strContentBase != null ? strContentBase : ( bFullRtspUrl ? strRtspHttpUrl : WebCamUtils.getUrlPathAndBeyond( strRtspHttpUrl ) );
        return strRtspCmdPath;
    }

    /**
     * TEARDOWN uses the same target as PLAY, chosen the same way from Content-Base, the full URL
     * or the path.
     */
    protected String getRtspTeardownPath( String strRtspHttpUrl, boolean bFullRtspUrl, String strContentBase )
    {
        String strRtspCmdPath = strContentBase != null ? strContentBase : ( bFullRtspUrl ? strRtspHttpUrl : WebCamUtils.getUrlPathAndBeyond( strRtspHttpUrl ) );
        return strRtspCmdPath;
    }

    /**
     * getBitmap calls this when a visible frame was got and more than _iKeepAliveMillis passed
     * since the last heartbeat; it does nothing here.
     */
    protected void sendKeepAlive() throws IOException
    {
    }

    public STATE getState()
    {
        return _state;
    }

    /**
     * Takes the Session header up to its first semicolon, so "1234ABCD;timeout=60" stores
     * "1234ABCD". A semicolon at index 0 is not cut, and without the header the state is left
     * unchanged and false is returned.
     */
    boolean extractSessionId( RtspUtils.RtspResponse rtspResponse, RtspUtils.RtspState rtspState )
    {
        boolean bRet = false;
        String strSession = rtspResponse.getFirstResponseHeader( "Session" );
        if ( strSession != null )
        {
            int iSemicolon = strSession.indexOf( ';' );
            if ( iSemicolon > 0 )
            {
                strSession = strSession.substring( 0, iSemicolon );
            }
            rtspState.setSessionId( strSession );
            bRet = true;
        }
        return bRet;
    }

    /**
     * Reads the first channel of the interleaved pair from the Transport header:
     * "RTP/AVP/TCP;unicast;interleaved=2-3" gets a ";" appended, yields "2-3", is cut to "2" and
     * returns 2. It returns -1 when no interleaved value is found or it does not parse.
     */
    int extractTransportId( RtspUtils.RtspResponse rtspResponse )
    {
        int iRet = -1;
        String strTransport = rtspResponse.getFirstResponseHeader( "Transport" );
        if ( strTransport != null && !strTransport.endsWith( ";" ) )
        {
            strTransport += ";";
        }
        String strInterleaved = StringUtils.getValueBetween( strTransport, "interleaved=", ";" );
        if ( strInterleaved != null )
        {
            int iTo = strInterleaved.indexOf( '-' );
            if ( iTo >= 0 )
            {
                strInterleaved = strInterleaved.substring( 0, iTo );
            }
            iRet = StringUtils.toint( strInterleaved, -1 );
        }
        return iRet;
    }

    /**
     * Sends SETUP for the video track, then for the audio track, on the command socket and reads
     * each reply in turn. Success means a session id was obtained; a failed audio SETUP only drops
     * audio.
     */
    boolean doCmdSetup( String strRtspQueryPathVideo, String strRtspQueryPathAudio ) throws IOException
    {
        InputStream isData = _sData.getInputStream();
        OutputStream osData = _sData.getOutputStream();

        // The video transport id stays -1 when there is no video track, which also tells the audio
        // step to start its channels at 0.
        _iVideoTransportId = -1;
        if ( _videoSdp != null )
        {
            _iVideoTransportId = 0;
            RtspUtils.RtspRequest rtspRequest = new RtspUtils.RtspRequest( "SETUP", strRtspQueryPathVideo );
            // Asks for video on interleaved channels 0-1; the channel given back by the server
            // overrides this below.
            rtspRequest.addRequestHeader( "Transport", "RTP/AVP/TCP;unicast;interleaved=" + ( _iVideoTransportId ) + "-" + ( _iVideoTransportId + 1 ) );
            // Once DESCRIBE met a Digest challenge, every later command computes a Digest value
            // for its own method and path; otherwise Basic credentials are sent when
            // getBasicAuthString yields any.
            if ( _strDigestResponseHeaders != null )
            {
                String strForceHa2Url = getForceRtspCmdDigestPath( strRtspQueryPathVideo );
                String strDigestCacheKey = DigestAuthUtils.storeDigestCacheForResponse( strRtspQueryPathVideo, getUsername(), getPassword(), "SETUP", _strDigestResponseHeaders, strForceHa2Url );
                String strDigestHeaderValue = DigestAuthUtils.getDigestCache( strDigestCacheKey );
                strDigestHeaderValue = filterDigestResponse( strDigestHeaderValue );
                rtspRequest.addRequestHeader( "Authorization", "Digest " + strDigestHeaderValue );
            }
            else
            {
                String strB64 = WebCamUtils.getBasicAuthString( getUsername(), getPassword() );
                if ( strB64 != null )
                {
                    rtspRequest.addRequestHeader( "Authorization", "Basic " + strB64 );
                }
            }
            rtspRequest.addRequestHeaders( _requestHeaders );
            String strRtspRequest = rtspRequest.getRequestAsString( _rtspState );
            osData.write( strRtspRequest.getBytes() );

            RtspUtils.RtspResponse rtspResponse = RtspUtils.RtspResponse.readResponse( isData );
            // A missing reply or any status other than 200 on the video SETUP aborts the whole
            // setup.
            if ( rtspResponse == null || rtspResponse.getStatusCode() != 200 )
            {
                return false;
            }
            extractSessionId( rtspResponse, _rtspState );
            int iTransportId = extractTransportId( rtspResponse );
            if ( iTransportId >= 0 )
            {
                _iVideoTransportId = iTransportId;
            }
        }

        _iAudioTransportId = -1;
        if ( _audioSdp != null )
        {
            // With delayed audio start and no audio object yet, the audio track is dropped for
            // this connection; _audioFormat is kept, which getBitmap later uses to force a
            // reconnect with audio.
            if ( _bDelayAudioStart && _audio == null )
            {
                _audioSdp = null;
            }
            else
            {
                // Audio takes the channel pair after video: with video on 4-5 it asks for 6-7, and
                // with no video it asks for 0-1.
                _iAudioTransportId = _iVideoTransportId < 0 ? 0 : _iVideoTransportId + 2;

                RtspUtils.RtspRequest rtspRequest = new RtspUtils.RtspRequest( "SETUP", strRtspQueryPathAudio );
                rtspRequest.addRequestHeader( "Transport", "RTP/AVP/TCP;unicast;interleaved=" + ( _iAudioTransportId ) + "-" + ( _iAudioTransportId + 1 ) );
                if ( _strDigestResponseHeaders != null )
                {
                    String strForceHa2Url = getForceRtspCmdDigestPath( strRtspQueryPathAudio );
                    String strDigestCacheKey = DigestAuthUtils.storeDigestCacheForResponse( strRtspQueryPathAudio, getUsername(), getPassword(), "SETUP", _strDigestResponseHeaders, strForceHa2Url );
                    String strDigestHeaderValue = DigestAuthUtils.getDigestCache( strDigestCacheKey );
                    strDigestHeaderValue = filterDigestResponse( strDigestHeaderValue );
                    rtspRequest.addRequestHeader( "Authorization", "Digest " + strDigestHeaderValue );
                }
                else
                {
                    String strB64 = WebCamUtils.getBasicAuthString( getUsername(), getPassword() );
                    if ( strB64 != null )
                    {
                        rtspRequest.addRequestHeader( "Authorization", "Basic " + strB64 );
                    }
                }

                rtspRequest.addRequestHeaders( _requestHeaders );
                String strRtspRequest = rtspRequest.getRequestAsString( _rtspState );
                osData.write( strRtspRequest.getBytes() );

                RtspUtils.RtspResponse rtspResponse = RtspUtils.RtspResponse.readResponse( isData );
                // Audio is optional here: its failure clears the audio stream and format, and the
                // result depends only on whether the video SETUP already gave a session id.
                if ( rtspResponse == null || rtspResponse.getStatusCode() != 200 )
                {
                    _audioSdp = null;
                    _audioFormat = null;
                    return _rtspState.getSessionId() != null;
                }

                // The session id from the video reply is kept; audio's reply only fills it in when
                // there was no video SETUP.
                if ( _rtspState.getSessionId() == null )
                {
                    extractSessionId( rtspResponse, _rtspState );
                }

                int iTransportId = extractTransportId( rtspResponse );
                if ( iTransportId >= 0 )
                {
                    _iAudioTransportId = iTransportId;
                }
            }
        }
        return _rtspState.getSessionId() != null;
    }

    /**
     * Sends PLAY for the whole session, copying the Range attribute from the SDP when present, and
     * reports success only for a 200 reply.
     */
    boolean doCmdPlay( String strRtspQueryPath, RtspUtils.SdpResponse sdpResponse ) throws IOException
    {
        InputStream isData = _sData.getInputStream();
        OutputStream osData = _sData.getOutputStream();

        RtspUtils.RtspRequest rtspRequest = new RtspUtils.RtspRequest( "PLAY", strRtspQueryPath );

        String strRange = sdpResponse.getFirstAttribute( "Range" );
        if ( strRange != null )
        {
            rtspRequest.addRequestHeader( "Range", strRange );
        }
        if ( _strDigestResponseHeaders != null )
        {
            String strForceHa2Url = getForceRtspCmdDigestPath( strRtspQueryPath );
            String strDigestCacheKey = DigestAuthUtils.storeDigestCacheForResponse( strRtspQueryPath, getUsername(), getPassword(), "PLAY", _strDigestResponseHeaders, strForceHa2Url );
            String strDigestHeaderValue = DigestAuthUtils.getDigestCache( strDigestCacheKey );
            strDigestHeaderValue = filterDigestResponse( strDigestHeaderValue );
            rtspRequest.addRequestHeader( "Authorization", "Digest " + strDigestHeaderValue );
        }
        else
        {
            String strB64 = WebCamUtils.getBasicAuthString( getUsername(), getPassword() );
            if ( strB64 != null )
            {
                rtspRequest.addRequestHeader( "Authorization", "Basic " + strB64 );
            }
        }
        rtspRequest.addRequestHeaders( _requestHeaders );

        String strRtspRequest = rtspRequest.getRequestAsString( _rtspState );
        osData.write( strRtspRequest.getBytes() );

        RtspUtils.RtspResponse rtspResponse = RtspUtils.RtspResponse.readResponse( isData );
        if ( rtspResponse == null || rtspResponse.getStatusCode() != 200 )
        {
            return false;
        }
        return true;
    }

    /**
     * One connection attempt. iRetryType 0 uses the plain paths, 1 uses full URLs (with rtsps
     * turned into rtsp for DESCRIBE), and 2 passes Digest option bit 1. Types 1 and 2 run only
     * when the previous attempt managed to open its socket. On success the type is stored in
     * _iRetryType; on any failure the finally block calls lostFocus, which closes the socket so
     * the next attempt opens a fresh one.
     */
    boolean connectRtsp( int iRetryType, int iScreenWidth, int iScreenHeight, boolean bIsVisible )
    {
        boolean bRet = false;
        final Ptr<String> pHost = new Ptr<String>();
        final Ptr<Integer> pPort = new Ptr<Integer>();
        final Ptr<Boolean> pSsl = new Ptr<Boolean>();
        try
        {
            // An open socket means a session already exists, so this attempt does nothing.
            if ( _sData != null )
            {
                return false;
            }
            // Type 0 resets the flag; later types give up at once when the socket could not even
            // be opened, as a different path would not help.
            if ( iRetryType == 0 )
            {
                _bLastConnectOk = false;
            }
            else if ( !_bLastConnectOk )
            {
                return false;
            }

            _strRtspUrl = getRtspUrl( iScreenWidth, iScreenHeight, bIsVisible );
            if ( _strRtspUrl == null )
            {
                return false;
            }
            WebCamUtils.getHostAndPortFromUrl( _strRtspUrl, -1, pHost, pPort, pSsl );
            _sData = WebCamUtils.createSocketAndConnect( pHost.get(), pPort.get(), pSsl.get(), WebCamUtils.CONN_TIMEOUT, 15000 );

            InputStream isData = _sData.getInputStream();
            OutputStream osData = _sData.getOutputStream();
            // The socket opened, so retries with other paths are worthwhile from here on even if a
            // command below fails.
            _bLastConnectOk = true;

            // get sdp

            String strRtspQueryPath = getRtspDescribePath( _strRtspUrl );
            int iDigestBitOptions = 0;
            // Type 1 sends DESCRIBE to the full URL instead of its path; type 2 only changes how
            // the Digest value is built.
            switch ( iRetryType )
            {
            case 1:
                strRtspQueryPath = _strRtspUrl.replaceFirst( "rtsps://", "rtsp://" );
                break;
            case 2:
                iDigestBitOptions |= 1;
                break;
            }

            // A fresh RTSP state per attempt, so no session id from an earlier connection is sent.
            _rtspState = new RtspUtils.RtspState();
            RtspUtils.RtspRequest rtspRequest = new RtspUtils.RtspRequest( "DESCRIBE", strRtspQueryPath );
            rtspRequest.addRequestHeaders( _requestHeaders );
            osData.write( rtspRequest.getRequestAsString( _rtspState ).getBytes() );

            RtspUtils.RtspResponse rtspResponse = RtspUtils.RtspResponse.readResponse( isData );
            // On 401 the DESCRIBE is sent once more with credentials matching the challenge
            // scheme; a second 401, or any other scheme, then fails the check below.
            if ( rtspResponse != null && rtspResponse.getStatusCode() == 401 )
            {
                String strWwwAuth = rtspResponse.getFirstResponseHeader( "WWW-Authenticate" );
                if ( strWwwAuth != null && strWwwAuth.startsWith( "Basic " ) )
                {
                    rtspRequest = new RtspUtils.RtspRequest( "DESCRIBE", strRtspQueryPath );
                    String strB64 = WebCamUtils.getBasicAuthString( getUsername(), getPassword() );
                    if ( strB64 != null )
                    {
                        rtspRequest.addRequestHeader( "Authorization", "Basic " + strB64 );
                    }
                    rtspRequest.addRequestHeaders( _requestHeaders );
                    osData.write( rtspRequest.getRequestAsString( _rtspState ).getBytes() );
                    rtspResponse = RtspUtils.RtspResponse.readResponse( isData );
                }
                else if ( strWwwAuth != null && strWwwAuth.startsWith( "Digest " ) )
                {
                    // Stored as a raw header line so every later command can compute its own
                    // Digest value from the same challenge.
                    _strDigestResponseHeaders = "WWW-Authenticate: " + strWwwAuth + "\r\n";
                    rtspRequest = new RtspUtils.RtspRequest( "DESCRIBE", strRtspQueryPath );
                    String strForceHa2Url = getForceRtspCmdDigestPath( strRtspQueryPath );
                    String strDigestCacheKey = DigestAuthUtils.storeDigestCacheForResponse( strRtspQueryPath, getUsername(), getPassword(), "DESCRIBE", _strDigestResponseHeaders, strForceHa2Url, iDigestBitOptions );
                    String strDigestHeaderValue = DigestAuthUtils.getDigestCache( strDigestCacheKey );
                    strDigestHeaderValue = filterDigestResponse( strDigestHeaderValue );
                    rtspRequest.addRequestHeader( "Authorization", "Digest " + strDigestHeaderValue );
                    rtspRequest.addRequestHeaders( _requestHeaders );
                    osData.write( rtspRequest.getRequestAsString( _rtspState ).getBytes() );
                    rtspResponse = RtspUtils.RtspResponse.readResponse( isData );
                }
            }

            // DESCRIBE must return 200 with a body, which is parsed as SDP.
            if ( rtspResponse == null || rtspResponse.getStatusCode() != 200 || rtspResponse.getContent() == null )
            {
                return false;
            }

            // Content-Base, when present, replaces the URL as the base for SETUP, PLAY and
            // TEARDOWN targets.
            _strContentBase = rtspResponse.getFirstResponseHeader( "Content-Base" );

            RtspUtils.SdpResponse sdp = RtspUtils.SdpResponse.parseSdp( rtspResponse.getContent() );
            if ( sdp == null )
            {
                return false;
            }

            String strVideoControlPath = null;
            String strAudioControlPath = null;

            // Video is chosen unless in audio mode without video decoding.
            if ( !_bAudioMode || ( _bAudioMode && _bAudioModeDecodeVideo ) )
            {
                int iVideoStream = sdp.getFirstStreamIndex( false, true );
                if ( iVideoStream >= 0 )
                {
                    _videoSdp = sdp.getStreams().get( iVideoStream );
                    strVideoControlPath = _videoSdp.getFirstAttribute( "CONTROL" );

                    int iVideoPayloadType = _videoSdp.getPayloadType();
                    // Static RTP payload type 26 is JPEG; payload types above 34 are identified by
                    // the codec name in their rtpmap attribute.
                    if ( iVideoPayloadType == 26 )
                    {
                        _videoFormat = RtspUtils.VIDEO_FORMAT.VIDEO_JPEG;
                    }
                    else if ( iVideoPayloadType > 34 )
                    {
                        String strRtpMap = _videoSdp.getFirstAttribute( "RTPMAP" );
                        if ( StringUtils.contains( strRtpMap, "H264" ) )
                        {
                            _videoFormat = RtspUtils.VIDEO_FORMAT.VIDEO_H264;
                            if ( !isCodecInited() )
                            {
                                // The decoder is initialised only once per camera object, so
                                // reconnects keep the existing codec.
                                setCodec( 0, 0 );
                            }
                        }
                        else if ( StringUtils.contains( strRtpMap, "MP4V-ES" ) )
                        {
                            _videoFormat = RtspUtils.VIDEO_FORMAT.VIDEO_MPEG4;
                        }
                        else if ( StringUtils.contains( strRtpMap, "H265" ) )
                        {
                            _videoFormat = RtspUtils.VIDEO_FORMAT.VIDEO_H265;
                            if ( !isCodecInited() )
                            {
                                setCodec( 4, 0 );
                            }
                        }
                    }

                    // A video stream whose format is not recognised fails the connect rather than
                    // playing audio alone.
                    if ( _videoFormat == null )
                    {
                        return false;
                    }
                }
            }

            // Audio is chosen afresh on every connect, and only for a visible camera with audio
            // enabled and a microphone capability.
            _audioSdp = null;
            _audioFormat = null;
            if ( bIsVisible && _bGetAudio && hasCapability( CameraCapability.HAS_MICROPHONE ) )
            {
                int iAudioStream = sdp.getFirstStreamIndex( true, false );
                if ( iAudioStream >= 0 )
                {
                    RtspUtils.SdpResponse.Stream soundStream = sdp.getStreams().get( iAudioStream );

                    String strFmtp = soundStream.getFirstAttribute( "FMTP" );
                    int iAudioPayloadType = soundStream.getPayloadType();
                    // Static payload type 0 is G.711 mu-law and 8 is G.711 A-law; other codecs are
                    // matched by their rtpmap name.
                    if ( iAudioPayloadType == 0 )
                    {
                        _audioSdp = soundStream;;
                        _audioFormat = AudioPushBlocks.ENCODING.G711;
                        strAudioControlPath = _audioSdp.getFirstAttribute( "CONTROL" );
                    }
                    else if ( iAudioPayloadType == 8 )
                    {
                        _audioSdp = soundStream;;
                        _audioFormat = AudioPushBlocks.ENCODING.G711a;
                        strAudioControlPath = _audioSdp.getFirstAttribute( "CONTROL" );
                    }
                    else if ( iAudioPayloadType > 34 )
                    {
                        String strRtpMap = soundStream.getFirstAttribute( "RTPMAP" );
                        if ( StringUtils.contains( strRtpMap, "G726-24" ) )
                        {
                            _audioSdp = soundStream;;
                            _audioFormat = AudioPushBlocks.ENCODING.G726_24K;
                            strAudioControlPath = _audioSdp.getFirstAttribute( "CONTROL" );
                        }
                        else if ( StringUtils.contains( strRtpMap, "G726-32" ) )
                        {
                            _audioSdp = soundStream;;
                            _audioFormat = AudioPushBlocks.ENCODING.G726_32K;
                            strAudioControlPath = _audioSdp.getFirstAttribute( "CONTROL" );
                        }
                        else if ( StringUtils.contains( strRtpMap, "AMR/" ) )
                        {
                            _audioSdp = soundStream;;
                            _audioFormat = AudioPushBlocks.ENCODING.AMR_NB;
                            // The sample rate is taken after "AMR/": "AMR/8000/1" gives 8000, and
                            // "AMR/8000" first gets a trailing "/" so it also gives 8000.
                            String strAmrRateInfo = strRtpMap;
                            if ( !strAmrRateInfo.endsWith( "/" ) )
                            {
                                strAmrRateInfo += "/";
                            }
                            _iSampleRate = StringUtils.toint( StringUtils.getValueBetween( strAmrRateInfo, "AMR/", "/" ) );
                            strAudioControlPath = _audioSdp.getFirstAttribute( "CONTROL" );
                        }
                        else if ( strRtpMap != null && StringUtils.contains( strRtpMap.toLowerCase(), "mpeg4-generic/" ) )
                        {
                            // Only AAC in AAC-hbr mode is taken; the fmtp config string yields the
                            // decoder's extra data, channel count and sample rate.
                            if ( StringUtils.contains( strFmtp, "mode=AAC-hbr" ) )
                            {
                                _audioSdp = soundStream;;
                                _audioFormat = AudioPushBlocks.ENCODING.AAC;
                                String strContent = strFmtp;
                                if ( !strContent.endsWith( ";" ) )
                                {
                                    strContent += ";";
                                }
                                String strConfig = StringUtils.getValueBetween( strContent, "config=", ";" );
                                final Ptr<Integer> pChannels = new Ptr<Integer>();
                                final Ptr<Integer> pSampleRate = new Ptr<Integer>();
                                _extraData = RtspUtils.getAacConfigInfo( strConfig, pChannels, pSampleRate, null );
                                // An unreadable AAC config fails the whole connect, not only
                                // audio.
                                if ( _extraData == null )
                                {
                                    return false;
                                }
                                _iChannels = pChannels.get();
                                _iSampleRate = pSampleRate.get();
                                // Bits per sample come from the fmtp bitrate: bitrate=64000 at
                                // 16000 Hz gives 4; with either value missing or zero the field
                                // keeps its previous value.
                                int iBitRate = StringUtils.toint( StringUtils.getValueBetween( strContent, "bitrate=", ";" ) );
                                if ( _iSampleRate > 0 && iBitRate > 0 )
                                {
                                    _iBitsPerSample = iBitRate / _iSampleRate;
                                }
                                strAudioControlPath = _audioSdp.getFirstAttribute( "CONTROL" );
                            }
                        }
                    }
                }
            }
            // In audio mode a stream without usable audio is a failure.
            if ( _audioFormat == null && _bAudioMode )
            {
                return false;
            }

            // The setup paths use the URL path by default and the full URL for retry type 1,
            // matching the DESCRIBE target choice.
            String strRtspQueryPathVideo = getRtspSetupPath( _strRtspUrl, false, _strContentBase, strVideoControlPath );
            String strRtspQueryPathAudio = getRtspSetupPath( _strRtspUrl, false, _strContentBase, strAudioControlPath );
            switch ( iRetryType )
            {
            case 1:
                strRtspQueryPathVideo = getRtspSetupPath( _strRtspUrl, true, _strContentBase, strVideoControlPath );
                strRtspQueryPathAudio = getRtspSetupPath( _strRtspUrl, true, _strContentBase, strAudioControlPath );
                break;
            }
            if ( !doCmdSetup( strRtspQueryPathVideo, strRtspQueryPathAudio ) )
            {
                return false;
            }

            String strRtspPlayPath = getRtspPlayPath( _strRtspUrl, false, _strContentBase );
            switch ( iRetryType )
            {
            case 1:
                strRtspPlayPath = getRtspPlayPath( _strRtspUrl, true, _strContentBase );
                break;
            }
            // PLAY success marks the session playing, starts the keep-alive clock and remembers
            // which retry type worked.
            if ( doCmdPlay( strRtspPlayPath, sdp ) )
            {
                _state = STATE.STATE_PLAYING;
                _lastHeartBeat = System.currentTimeMillis();
                _iRetryType = iRetryType;
                bRet = true;
                return true;
            }
        }
        catch ( Exception e )
        {
            Log.d( TAG, "connect failed", e );
            // A null socket here means the failure happened before or while opening it, as opposed
            // to a failure in a later RTSP command.
            if ( _sData == null )
            {
                // Only when the socket itself could not be opened is CUSTOM_HTTP_STATUS_CODE_RTSP_PORT_NOT_AVAILABLE recorded and the port
                // stored on the host info.
                WebCamUtils.getLastUrlResponse().set( null, WebCamUtils.CUSTOM_HTTP_STATUS_CODE_RTSP_PORT_NOT_AVAILABLE, null );
                HostInfo hostInfo = _trueHostInfo != null ? _trueHostInfo : HostInfo.getHostInfo( m_strUrlRoot, getClass() );
                hostInfo._iMediaPort = pPort != null ? pPort.get() : -1;
            }
        }
        finally
        {
            // Any failed attempt tears down through lostFocus, which closes a half-open socket and
            // resets the state.
            if ( !bRet )
            {
                lostFocus();
            }
        }
        return false;
    }

    /**
     * Before any success, tries retry types 0, 1 and 2 in order until one connects; after that,
     * only the remembered type is tried. The result is whether a socket is open.
     */
    public boolean connect( int iScreenWidth, int iScreenHeight, boolean bIsVisible )
    {
        boolean bRet = false;
        if ( _sData == null )
        {
            if ( _iRetryType == -1 )
            {
                for ( int i = 0; i <= 2 && !bRet; i++ )
                {
                    bRet = connectRtsp( i, iScreenWidth, iScreenHeight, bIsVisible );
                }
            }
            else
            {
                connectRtsp( _iRetryType, iScreenWidth, iScreenHeight, bIsVisible );
            }
        }

        return _sData != null;
    }

    /**
     * Returns one decoded frame, connecting first if needed. It reads interleaved packets into one
     * buffer, adds parameter sets to the first keyframe of a new connection, and hands packets to
     * the decoder until a bitmap comes out or the packet limit runs out. Whenever no visible
     * bitmap results, the connection is torn down.
     */
    @Override
    public Bitmap getBitmap( int iScreenWidth, int iScreenHeight, boolean bIsVisible )
    {

        Bitmap bitmap = null;

        try
        {
            // A new connection needs a keyframe before anything can be shown, which changes how
            // P-frames and keyframes are handled below.
            boolean bNewConn = _sData == null;
            if ( _sData == null )
            {
                boolean bOK = connect( iScreenWidth, iScreenHeight, bIsVisible );
                if ( !bOK )
                {
                    return bitmap;
                }
            }

            if ( _sData != null )
            {
                InputStream isData = _sData.getInputStream();

                ByteBuffer bb = getVideoByteBuffer( _iImageBufferKiloBytes * 1024 );
                byte[] buf = bb.array();
                int iRead = 0;
                int iPtr = 0;
                int iSkip = _iSkipPFrames;
                // Each pass reads one packet at offset iPtr; iRead and iPtr grow only while
                // parameter sets are gathered, and are reset to 0 once a packet has been used or
                // dropped.
                for ( int iTries = 0; iTries < _iPacketsBeforeGivingUpOnVideo && !WebCamUtils.isThreadCancelled(); ++iTries )
                {
                    // In audio mode, stops once audio neither plays nor records, and yields when
                    // fewer than 512 bytes are waiting.
                    if ( _bAudioMode )
                    {
                        if ( _audio != null && !_audio.isPlaybackOn() && !_audio.isRecordOn() )
                        {
                            break;
                        }

                        if ( isData.available() < 512 )
                        {
                            Thread.yield();
                        }
                    }

                    // Reads the next interleaved packet for the video channel into the buffer;
                    // packets on the audio channel go to handleAudio through this object. A
                    // missing stream passes channel and payload type as -1 and 255.
                    int iIncrement = RtspUtils.getRtspOverTcpRtpPacketVideo( isData, buf, iPtr, buf.length, 100, (byte)_iVideoTransportId, (byte)( _videoSdp != null ? _videoSdp.getPayloadType() : 255 ), _videoFormat, (byte)_iAudioTransportId, (byte)( _audioSdp != null ? _audioSdp.getPayloadType() : 255 ), this );
                    if ( iIncrement < 0 )
                    {
                        break; // invalid packet
                    }
                    iRead += iIncrement;

                    // The byte after the four-byte start code is the H.264 NAL header, whose low
                    // five bits give the type: 1 is a non-IDR slice, 5 an IDR slice, 6 SEI, 7 SPS
                    // and 8 PPS.
                    if ( _videoFormat == RtspUtils.VIDEO_FORMAT.VIDEO_H264 )
                    {
                        byte bVideoPacketType = (byte)( buf[ iPtr + 4 ] & 0x1f );

                        // on a new connection, drop p-frames until a keyframe arrives
                        if ( bNewConn && bVideoPacketType == 1 )
                        {
                            iRead = 0;
                            iPtr = 0;
                            continue;
                        }
                        if ( !bNewConn && bVideoPacketType == 1 )
                        {
                            if ( iSkip-- > 0 )
                            {
                                // decode but don't display this p-frame
                                processFrame( bb, 0, iRead, iScreenWidth, iScreenHeight );
                                iRead = 0;
                                iPtr = 0;
                                continue;
                            }
                        }

                        // SPS, PPS and SEI units are kept in the buffer so the following keyframe
                        // lands behind them, as long as under 200 bytes have been gathered.
                        if ( ( bVideoPacketType == 7 || bVideoPacketType == 8 || bVideoPacketType == 6 ) && iRead < 200 ) // needs the keyframe
                        {
                            iPtr += iIncrement;
                            continue;
                        }

                        // keyframe without sps/pps in front: insert them from the sdp
                        if ( bNewConn && bVideoPacketType == 5 && ( buf[ 4 ] & 0x1f ) != 7 )
                        {
                            String strData = _videoSdp.getFirstAttribute( "FMTP" );
                            strData = StringUtils.getValueBetween( strData, "sprop-parameter-sets=", null );
                            if ( strData != null && strData.endsWith( ";" ) )
                            {
                                strData = strData.substring( 0, strData.length() - 1 );
                            }
                            String[] arrParts = strData != null ? strData.split( "," ) : null;
                            if ( arrParts == null || arrParts.length != 2 )
                            {
                                return null;
                            }
                            byte[] bufSps = EncodingUtils.base64Decode( arrParts[ 0 ] );
                            byte[] bufPps = EncodingUtils.base64Decode( arrParts[ 1 ] );
                            int iMoveFwd = 4 + bufSps.length + 4 + bufPps.length;
                            if ( iRead < 0 || iMoveFwd > buf.length - iRead )
                            {
                                return null;
                            }
                            System.arraycopy( buf, 0, buf, iMoveFwd, iRead );
                            iRead += iMoveFwd;

                            int i = 0;
                            buf[ i++ ] = 0;
                            buf[ i++ ] = 0;
                            buf[ i++ ] = 0;
                            buf[ i++ ] = 1;
                            System.arraycopy( bufSps, 0, buf, i, bufSps.length );
                            i += bufSps.length;

                            buf[ i++ ] = 0;
                            buf[ i++ ] = 0;
                            buf[ i++ ] = 0;
                            buf[ i++ ] = 1;
                            System.arraycopy( bufPps, 0, buf, i, bufPps.length );
                        }

                        // Only SPS-led, IDR and non-IDR units are decoded; others are dropped when
                        // the buffer is reset.
                        if ( bVideoPacketType == 7 || bVideoPacketType == 5 || bVideoPacketType == 1 )
                        {
                            boolean bGrabFrame = processFrame( bb, 0, iRead, iScreenWidth, iScreenHeight );
                            // A frame the decoder produced while the video is stale is discarded
                            // and reading goes on.
                            if ( bGrabFrame && isVideoStale() )
                            {
                                iRead = 0;
                                iPtr = 0;
                                continue;
                            }
                            bitmap = grabCurrentFrame();
                        }
                    }
                    else if ( _videoFormat == RtspUtils.VIDEO_FORMAT.VIDEO_MPEG4 )
                    {
                        // MPEG-4 data must begin with a 0,0,1 start code, otherwise the packet is
                        // dropped.
                        if ( buf[ 0 ] != 0 || buf[ 1 ] != 0 || buf[ 2 ] != 1 ) // invalid?
                        {
                            iRead = 0;
                            iPtr = 0;
                            continue;
                        }
                        byte bVideoPacketType = buf[ iPtr + 3 ];
                        // The top two bits after the 0xB6 VOP start code give the coding type; 0
                        // is an intra frame and others are predicted.
                        byte bTransform = (byte) ( ( buf[ iPtr + 4 ] >> 6 ) & 0x3 );
                        if ( !bNewConn && bVideoPacketType == (byte)0xb6 && bTransform != 0 )
                        {
                            if ( iSkip-- > 0 )
                            {
                                // decode but don't display this p-frame
                                processFrame( bb, 0, iRead, iScreenWidth, iScreenHeight );
                                iRead = 0;
                                iPtr = 0;
                                continue;
                            }
                        }
                        // The hex config from the fmtp attribute is put in front of the first
                        // intra frame of a new connection so the decoder gets its headers.
                        if ( bNewConn && bVideoPacketType == (byte)0xb6 && bTransform == 0 ) // keyframe
                        {
                            // prepend the config header from the sdp
                            String strData = _videoSdp.getFirstAttribute( "FMTP" );
                            String strConfig = StringUtils.getValueBetween( strData, "config=", null );
                            byte[] bufHeader = HexUtils.hexStrToBytes( strConfig );
                            int iMoveFwd = bufHeader.length;
                            if ( iRead < 0 || iMoveFwd > buf.length - iRead )
                            {
                                return null;
                            }
                            System.arraycopy( buf, 0, buf, iMoveFwd, iRead );
                            iRead += iMoveFwd;
                            System.arraycopy( bufHeader, 0, buf, 0, bufHeader.length );
                        }
                        boolean bGrabFrame = processFrame( bb, 0, iRead, iScreenWidth, iScreenHeight );
                        if ( bGrabFrame && isVideoStale() )
                        {
                            iRead = 0;
                            iPtr = 0;
                            continue;
                        }
                        bitmap = grabCurrentFrame();
                    }
                    else if ( _videoFormat == RtspUtils.VIDEO_FORMAT.VIDEO_JPEG )
                    {
                        // JPEG frames are decoded straight to a bitmap from the JPEG start marker,
                        // found within the first 256 bytes, at the scale the scale state gives.
                        int iStartPtr = ResourceUtils.findBytes( buf, 0, 256, CameraInterface.JPEG_START );
                        if ( iStartPtr < 0 )
                        {
                            return null;
                        }
                        int iPower = getScaleState().getScaleDown( bIsVisible );
                        bitmap = WebCamUtils.decodeBitmapFromBuf( buf, iStartPtr, iPower );
                    }
                    else if ( _videoFormat == RtspUtils.VIDEO_FORMAT.VIDEO_H265 )
                    {
                        // The H.265 NAL type is bits 1 to 6 of the byte after the start code: 1 is
                        // a trailing picture, 19 an IDR picture, 32 VPS, 33 SPS, 34 PPS and 39
                        // prefix SEI.
                        byte bVideoPacketType = (byte)( ( buf[ iPtr + 4 ] >> 1 ) & 0x3f );

                        // on a new connection, drop p-frames until a keyframe arrives
                        if ( bNewConn && bVideoPacketType == 1 )
                        {
                            iRead = 0;
                            iPtr = 0;
                            continue;
                        }
                        if ( !bNewConn && bVideoPacketType == 1 )
                        {
                            if ( iSkip-- > 0 )
                            {
                                // decode but don't display this p-frame
                                processFrame( bb, 0, iRead, iScreenWidth, iScreenHeight );
                                iRead = 0;
                                iPtr = 0;
                                continue;
                            }
                        }

                        // Parameter sets and SEI are gathered in front of the keyframe while under
                        // 500 bytes have been read.
                        if ( ( bVideoPacketType == 32 || bVideoPacketType == 33 || bVideoPacketType == 34 || bVideoPacketType == 39 ) && iRead < 500 ) // needs the keyframe
                        {
                            iPtr += iIncrement;
                            continue;
                        }

                        // An IDR picture without a VPS at the buffer start gets whichever of VPS,
                        // SPS, PPS and SEI the fmtp attribute carries. A 24-byte VPS, 40-byte SPS
                        // and 8-byte PPS with no SEI shift the frame by 28 plus 44 plus 12, so 84
                        // bytes.
                        if ( bNewConn && bVideoPacketType == 19 && ( ( buf[ 4 ] >> 1 ) & 0x3f ) != 32 )
                        {
                            String strData = _videoSdp.getFirstAttribute( "FMTP" );
                            int iMoveFwd = 0;
                            byte[] bufVps = null; // sprop-vps=QAEMAf//AWAAAAMAgAAAAwAAAwA/ugJA;
                            String strVps = StringUtils.getValueBetween( strData, "sprop-vps=", null );
                            if ( strVps != null && strVps.endsWith( ";" ) )
                            {
                                strVps = strVps.substring( 0, strVps.length() - 1 );
                            }
                            if ( strVps != null )
                            {
                                bufVps = EncodingUtils.base64Decode( strVps );
                                iMoveFwd += 4 + bufVps.length;
                            }
                            byte[] bufSps = null; // sprop-sps=QgEBAWAAAAMAgAAAAwAAAwA/4AeAhBZZWkskyL+wEEAAAPpAAF1TCAUAQ6Vlei5MAWAQE=;
                            String strSps = StringUtils.getValueBetween( strData, "sprop-sps=", null );
                            if ( strSps != null && strSps.endsWith( ";" ) )
                            {
                                strSps = strSps.substring( 0, strSps.length() - 1 );
                            }
                            if ( strSps != null )
                            {
                                bufSps = EncodingUtils.base64Decode( strSps );
                                iMoveFwd += 4 + bufSps.length;
                            }
                            byte[] bufPps = null; // sprop-pps=RAHA8rAkYA==;
                            String strPps = StringUtils.getValueBetween( strData, "sprop-pps=", null );
                            if ( strPps != null && strPps.endsWith( ";" ) )
                            {
                                strPps = strPps.substring( 0, strPps.length() - 1 );
                            }
                            if ( strPps != null )
                            {
                                bufPps = EncodingUtils.base64Decode( strPps );
                                iMoveFwd += 4 + bufPps.length;
                            }
                            byte[] bufSei = null; // sprop-sei=TgEF3////3EL6bfRtpfDe9joIz5Ca07knW4gsWUwMjM5ICgxNjY5MzQpALzLOTEg;
                            String strSei = StringUtils.getValueBetween( strData, "sprop-sei=", null );
                            if ( strSei != null && strSei.endsWith( ";" ) )
                            {
                                strSei = strSei.substring( 0, strSei.length() - 1 );
                            }
                            if ( strSei != null )
                            {
                                bufSei = EncodingUtils.base64Decode( strSei );
                                iMoveFwd += 4 + bufSei.length;
                            }

                            // Nothing is inserted when the fmtp attribute carries none of the four
                            // sets; the frame is then decoded as it is.
                            if ( bufVps != null || bufSps != null || bufPps != null || bufSei != null )
                            {
                                if ( iRead < 0 || iMoveFwd > buf.length - iRead )
                                {
                                    return null;
                                }
                                System.arraycopy( buf, 0, buf, iMoveFwd, iRead );
                                iRead += iMoveFwd;

                                int i = 0;

                                if ( bufVps != null )
                                {
                                    buf[ i++ ] = 0;
                                    buf[ i++ ] = 0;
                                    buf[ i++ ] = 0;
                                    buf[ i++ ] = 1;
                                    System.arraycopy( bufVps, 0, buf, i, bufVps.length );
                                    i = 4 + bufVps.length;
                                }

                                if ( bufSps != null )
                                {
                                    buf[ i++ ] = 0;
                                    buf[ i++ ] = 0;
                                    buf[ i++ ] = 0;
                                    buf[ i++ ] = 1;
                                    System.arraycopy( bufSps, 0, buf, i, bufSps.length );
                                    i += bufSps.length;
                                }

                                if ( bufPps != null )
                                {
                                    buf[ i++ ] = 0;
                                    buf[ i++ ] = 0;
                                    buf[ i++ ] = 0;
                                    buf[ i++ ] = 1;
                                    System.arraycopy( bufPps, 0, buf, i, bufPps.length );
                                    i += bufPps.length;
                                }

                                if ( bufSei != null )
                                {
                                    buf[ i++ ] = 0;
                                    buf[ i++ ] = 0;
                                    buf[ i++ ] = 0;
                                    buf[ i++ ] = 1;
                                    System.arraycopy( bufSei, 0, buf, i, bufSei.length );
                                    i += bufSei.length;
                                }
                            }
                        }

                        // VPS-led, IDR and trailing pictures go to the decoder; other types are
                        // dropped when the buffer is reset.
                        if ( bVideoPacketType == 32 ||
                         bVideoPacketType == 19 ||
                         bVideoPacketType == 1 )
                        {
                            boolean bGrabFrame = processFrame( bb, 0, iRead, iScreenWidth, iScreenHeight );
                            if ( bGrabFrame && isVideoStale() )
                            {
                                iRead = 0;
                                iPtr = 0;
                                continue;
                            }
                            bitmap = grabCurrentFrame();
                        }
                    }
                    else
                    {

                    }
                    if ( bitmap != null )
                    {
                        // The first frame of a new connection sets the buffer size for later
                        // calls: a 150 KB frame passes 150 to getVideoPacketAllocKiloLength.
                        if ( bNewConn )
                        {
                            // size the buffer for later frames from this frame
                            _iImageBufferKiloBytes = RtspUtils.getVideoPacketAllocKiloLength( iRead / 1024 );
                        }
                        break;
                    }
                    iRead = 0;
                    iPtr = 0;
                }

                // The keep-alive runs only after a visible frame was got, and at most once per
                // _iKeepAliveMillis.
                if ( bitmap != null && bIsVisible )
                {
                    if ( _sData != null && ( System.currentTimeMillis() - _lastHeartBeat ) > _iKeepAliveMillis )
                    {
                        sendKeepAlive();
                        _lastHeartBeat = System.currentTimeMillis();
                    }
                }
            }
        }
        catch ( Exception e )
        {
            Log.d( TAG, "get frame failed", e );
        }
        finally
        {
            // The connection stays open after a visible frame, or in audio mode without video
            // decoding; otherwise it is torn down. An audio object with a known format but no
            // audio track, left out by the delayed audio start, also forces a teardown so the next
            // connect sets audio up.
            if ( bitmap != null && bIsVisible || ( _bAudioMode && ( !_bAudioMode || !_bAudioModeDecodeVideo ) ) )
            {
                if ( bitmap != null && _audio != null && _audioFormat != null && _audioSdp == null )
                {
                    lostFocus();
                }
            }
            else
            {
                lostFocus();
            }
        }

        return bitmap;
    }

    /**
     * Sends TEARDOWN when a session is playing, without reading a reply and ignoring any error,
     * then closes the socket and resets state in every case. Thread cancellation is ignored during
     * the write so that the teardown is still sent from a cancelled thread.
     */
    @Override
    public void lostFocus()
    {
        if ( _state == STATE.STATE_PLAYING && _sData != null )
        {
            try
            {
                WebCamUtils.setIgnoreThreadCancelled( true );
                String strRtspQueryPath = getRtspTeardownPath( _strRtspUrl, false, _strContentBase );
                switch ( _iRetryType )
                {
                case 1:
                    strRtspQueryPath = getRtspTeardownPath( _strRtspUrl, true, _strContentBase );
                    break;
                }
                RtspUtils.RtspRequest rtspRequest = new RtspUtils.RtspRequest( "TEARDOWN", strRtspQueryPath );
                if ( _strDigestResponseHeaders != null )
                {
                    String strForceHa2Url = getForceRtspCmdDigestPath( strRtspQueryPath );
                    String strDigestCacheKey = DigestAuthUtils.storeDigestCacheForResponse( strRtspQueryPath, getUsername(), getPassword(), "TEARDOWN", _strDigestResponseHeaders, strForceHa2Url );
                    String strDigestHeaderValue = DigestAuthUtils.getDigestCache( strDigestCacheKey );
                    strDigestHeaderValue = filterDigestResponse( strDigestHeaderValue );
                    rtspRequest.addRequestHeader( "Authorization", "Digest " + strDigestHeaderValue );
                }
                else
                {
                    String strB64 = WebCamUtils.getBasicAuthString( getUsername(), getPassword() );
                    if ( strB64 != null )
                    {
                        rtspRequest.addRequestHeader( "Authorization", "Basic " + strB64 );
                    }
                }
                rtspRequest.addRequestHeaders( _requestHeaders );

                String strRtspRequest = rtspRequest.getRequestAsString( _rtspState );
                OutputStream osData = _sData.getOutputStream();
                osData.write( strRtspRequest.getBytes() );
            }
            catch ( Exception e )
            {
            }
            finally
            {
                WebCamUtils.setIgnoreThreadCancelled( false );
            }
        }
        // The socket is closed and cleared whether or not TEARDOWN was sent, which is what lets
        // connect open a new session afterwards.
        CloseUtils.close( _sData );
        _sData = null;
        _state = STATE.STATE_DISCONNECTED;
        super.lostFocus();
    }

    public AudioStub.RecordOnlyDelegate getRecordOnlyDelegate()
    {
        return _recordOnlyDelegate;
    }

    public void setRecordOnlyDelegate( AudioStub.RecordOnlyDelegate delegate )
    {
        _recordOnlyDelegate = delegate;
    }

    /**
     * Builds the audio player from the format, sample rate, bits per sample, channels and AAC
     * extra data found by the last connect; with no audio format it returns null.
     */
    @Override
    public AudioStub createAudio()
    {
        AudioPushBlocks audio = null;
        if ( _audioFormat != null )
        {
            audio = new AudioPushBlocks( _audioFormat, _iSampleRate, _iBitsPerSample, _iChannels, 2048, _extraData );
            audio.setRecordOnlyDelegate( _recordOnlyDelegate );
        }
        return audio;
    }

    /**
     * Called from the packet reader in getBitmap for each audio packet. Audio is queued only while
     * playback is on and recording is off; other packets are dropped.
     */
    @Override
    public void handleAudio( byte[] buf, int iBufOffset, int iLength, byte bReceivedTransportId, byte bReceivedPayloadType )
    {
        if ( ( buf != null & iLength > 0 ) )
        {
            if ( _audio != null && _audio.isPlaybackOn() && !_audio.isRecordOn() )
            {
                // AAC payloads start with four header bytes before the audio data, so they are
                // skipped before queueing.
                if ( _audioFormat == AudioPushBlocks.ENCODING.AAC )
                {
                    iBufOffset += 4;
                    iLength -= 4;
                }
                // The lock guards against _audio being swapped while a block is added; the type is
                // checked again inside it.
                synchronized ( _audioLock )
                {
                    if ( _audio != null && _audio instanceof AudioPushBlocks )
                    {
                        final AudioPushBlocks audioBlocks = (AudioPushBlocks)_audio;
                        audioBlocks.addPlaybackBlock( buf, iBufOffset, iLength );
                    }
                }
            }
        }
    }

    /**
     * Registers this camera type as a generic URL camera with the default RTSP port 554 and the
     * user hint below.
     */
    public static class CameraProvider extends CameraProviderInterface.ClassStub
    {
        public CameraProvider( String strCategory, String strModel )
        {
            super( strCategory, strModel, CAPABILITIES );
        }

        @Override
        public CameraProviderInterface.PROTOCOL getProtocol()
        {
            return CameraProviderInterface.PROTOCOL.GENERIC_URL;
        }

        @Override
        public int getDefaultPort()
        {
            return DEFAULT_PORT;
        }

        @Override
        public String getComment()
        {
            return "Enter the full RTSP over TCP URL (eg. rtsps://x.com:554/media.sdp). Lower resolution/framerate if video/audio stutters.";
       }
    }

    /**
     * The command and media socket; non-null means a session exists, and both connect and
     * connectRtsp use this to skip connecting.
     */
    Socket _sData;
    /**
     * Whether the last type-0 attempt opened its socket; retry types 1 and 2 run only when it is
     * true.
     */
    boolean _bLastConnectOk;

    public static final String TAG = CameraStubRtspManualOverTcp.class.getSimpleName();
    STATE _state;
    /**
     * Time of the last PLAY or keep-alive, compared with _iKeepAliveMillis in getBitmap.
     */
    long _lastHeartBeat;
    /**
     * Per-connection RTSP state holding the session id; every request is rendered through it.
     */
    RtspUtils.RtspState _rtspState;
    /**
     * Streams chosen from the SDP; a null audio stream means no audio SETUP and no audio channel
     * filter when reading packets.
     */
    RtspUtils.SdpResponse.Stream _videoSdp;
    RtspUtils.SdpResponse.Stream _audioSdp;
    AudioPushBlocks.ENCODING _audioFormat;
    RtspUtils.VIDEO_FORMAT _videoFormat;
    String _strForceDescribePath;
    String _strContentBase;
    String _strRtspUrl;
    /**
     * Interleaved channel numbers agreed at SETUP; -1 when the stream is not set up.
     */
    int _iVideoTransportId;
    int _iAudioTransportId;
    int _iImageBufferKiloBytes = 300;
    int _iPacketsBeforeGivingUpOnVideo = 75;
    int _iSkipPFrames = 0;
    boolean _bAudioMode;
    boolean _bAudioModeDecodeVideo;
    boolean _bGetAudio = true;
    boolean _bDelayAudioStart = true;
    /**
     * Retry type that last connected; -1 until one succeeds, making connect try all three.
     */
    int _iRetryType = -1;
    /**
     * AAC decoder config from the fmtp attribute, passed to the audio player in createAudio.
     */
    byte[] _extraData = null;
    int _iChannels = 1;
    int _iSampleRate = 8000;
    int _iBitsPerSample = 0;
    AudioStub.RecordOnlyDelegate _recordOnlyDelegate;
    HostInfo _trueHostInfo;
    /**
     * Extra headers added to every RTSP request after the authorization header.
     */
    ArrayList<Tuple<String,String>> _requestHeaders = RtspUtils.createRtspHeaders();
    /**
     * Digest challenge header line from DESCRIBE; when non-null, all later commands use Digest
     * instead of Basic credentials.
     */
    String _strDigestResponseHeaders;
    int _iKeepAliveMillis = 30000;
    boolean _bKeepConnectionUntilLogout;
    boolean _bSupportsAudioBackChannel;
}
