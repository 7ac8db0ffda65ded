/*
 * Pulls single frames from a DVR channel over RTSP, with RTP interleaved on one TCP socket. When
 * no socket is held, getBitmap runs the handshake: DESCRIBE, an optional second DESCRIBE carrying
 * credentials, SETUP with TCP transport, then PLAY. It then reads RTP packets, decoding payload
 * type 98 until one yields a bitmap or 50 packets pass. The socket and RtspState stay in fields
 * between calls, so a foreground caller that got a frame reuses the open stream. On failure or in
 * the background, lostFocus sends TEARDOWN if a session exists and closes the socket, so the next
 * call handshakes again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.mpeg4.RtspUtils;
import com.obmetra.mpeg4.RtspUtils.RtpHeader;
import com.obmetra.mpeg4.RtspUtils.RtspRequest;
import com.obmetra.mpeg4.RtspUtils.RtspResponse;
import com.obmetra.mpeg4.RtspUtils.RtspState;
import com.obmetra.mpeg4.RtspUtils.SdpResponse;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;

public class CameraGeDigia4 extends CameraStubMpeg4
{
    public static final String CAMERA_GE_DIGIA_4 = "GE Digia 4 DVR";

    static final int CAPABILITIES = 17;

    static final int DEFAULT_PORT = 554;
    static final String URL_PATH_RTSP = "%1$s/ch%2$s";
    static final int VIDEO_SIZE = 153600;

    /**
     * Open RTSP socket; null means the next getBitmap must run the full handshake, and lostFocus
     * resets it to null.
     */
    Socket _s = null;
    /**
     * Per-connection RTSP state that holds the session id from SETUP; a fresh one is made on each
     * handshake.
     */
    RtspState _rtspState;

    public CameraGeDigia4(CameraProviderInterface provider, String urlRoot, String strUsername, String strPassword)
    {
        super(provider, urlRoot, strUsername, strPassword);
    }

    @Override
    public Bitmap getBitmap(int width, int height, boolean bForeground)
    {
        Bitmap bmp = null;
        try
        {
            InputStream in = null;
            OutputStream out = null;

            if (_s == null)
            {
                // The socket is created only here; every early return below still runs the finally
                // block, whose lostFocus closes it again.
                _s = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, 15 * 1000);

                in = _s.getInputStream();
                out = _s.getOutputStream();

                _rtspState = new RtspState();

                String strSend = m_strUrlRoot + String.format(URL_PATH_RTSP, "", getCamInstance());
                strSend = strSend.replaceAll("http://", "rtsp://");

                // Plain DESCRIBE first; when a username is set, a second DESCRIBE passes the credentials in an If-Match header.
                {
                    RtspRequest requestDescribe = new RtspRequest("DESCRIBE", strSend);
                    requestDescribe.addRequestHeader("Accept", "application/sdp");
                    requestDescribe.sendRequest(_rtspState, out);

                    // A null response aborts at once; a non-200 or empty reply falls to the else
                    // branch below.
                    RtspResponse res = RtspResponse.readResponse(in);
                    if (res == null) return null;

                    if (res.getStatusCode() == 200 && res.getContent() != null)
                    {
                        String strDescribe = res.getContent();

                        if (!StringUtils.isEmpty(getUsername()))
                        {
                            String strURLFormat2 = m_strUrlRoot + String.format(URL_PATH_RTSP, "/" + getUsername(), getCamInstance());
                            strURLFormat2 = strURLFormat2.replaceAll("http://", "rtsp://");

                            RtspRequest requestDescribe2 = new RtspRequest("DESCRIBE", strURLFormat2);
                            requestDescribe2.addRequestHeader("Accept", "application/sdp");
                            // The credentials go in as a quoted user::password pair, e.g.
                            // "admin::secret".
                            requestDescribe2.addRequestHeader("If-Match", "\"" + getUsername() + "::" + getPassword() + "\"");
                            requestDescribe2.sendRequest(_rtspState, out);

                            res = RtspResponse.readResponse(in);
                            if (res == null || (res.getStatusCode() != 200 || res.getContent() == null))
                            {
                                // A 401 is recorded in the shared last-URL response so an
                                // authentication failure can be told apart from other errors.
                                if (res != null && res.getStatusCode() == 401) WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
                                return null;
                            }

                            strDescribe = res.getContent();
                        }

                        // Parses the second DESCRIBE body when credentials were sent, otherwise
                        // the first.
                        SdpResponse sdp = SdpResponse.parseSdp(strDescribe);
                        if (sdp == null) return null;

                        int iIndexSdpStream = sdp.getFirstStreamIndex(false, true);
                        // A negative index means the SDP offers no matching stream, so there is
                        // nothing to set up.
                        if (iIndexSdpStream < 0) return null;

                        SdpResponse.Stream sdpStream = sdp.getStreams().get(iIndexSdpStream);

                        String strControl = sdpStream.getFirstAttribute("CONTROL");
                        if (strControl == null) return null;

                        strSend = m_strUrlRoot + String.format(URL_PATH_RTSP, "", getCamInstance());
                        strSend += "/" + strControl;    // Don't do URLEncode here.
                        strSend = strSend.replaceAll("http://", "rtsp://");

                        RtspRequest requestSetup = new RtspRequest("SETUP", strSend);
                        // TCP transport makes RTP data arrive interleaved on this same socket,
                        // which is why the frame loop reads packets from the RTSP input stream.
                        requestSetup.addRequestHeader("Transport", "RTP/AVP/TCP;unicast");
                        requestSetup.sendRequest(_rtspState, out);

                        res = RtspResponse.readResponse(in);
                        if (res == null) return null;
                        if (res.getStatusCode() != 200) return null;

                        String strSession = res.getFirstResponseHeader("SESSION");
                        if (strSession == null) return null;
                        // Kept in the state so lostFocus knows a session is open and sends
                        // TEARDOWN.
                        _rtspState.setSessionId(strSession);

                        strSend = m_strUrlRoot + String.format(URL_PATH_RTSP, "", getCamInstance());
                        strSend = strSend.replaceAll("http://", "rtsp://");

                        RtspRequest requestPlay = new RtspRequest("PLAY", strSend);
                        requestPlay.sendRequest(_rtspState, out);

                        res = RtspResponse.readResponse(in);
                        if (res == null) return null;
                        if (res.getStatusCode() != 200) return null;

                        byte[] abReadBuf = ResourceUtils.getReadBuf();
                        // One interleaved packet is read into the shared buffer right after PLAY
                        // and dropped; a negative result aborts.
                        if (RtspUtils.getRtspOverTcpDataPacket(in, abReadBuf, abReadBuf.length, null) < 0) return null;

                        // The codec is chosen once per instance and stays set across reconnects;
                        // only SDP payload type 98 is accepted, any other type gives no frame.
                        if (!isCodecInited())
                        {
                            if (sdpStream.getPayloadType() == 98)
                            {
                                setCodec(1, 0);
                            }
                            else
                            {
                                return null;
                            }
                        }
                    }
                    else
                    {
                        return null;
                    }
                }
            }

            // Later calls arrive here directly, reusing the socket from an earlier handshake.
            if (_s == null) return null;

            in = _s.getInputStream();

            // Upper bound on RTP packets read per call; the same value is also handed to the
            // packet reader.
            final int DEFAULT_LAODONG_MAX_FRAMES = 50;

            byte[] abVideo = null;
            int iCount = 0;
            Ptr<RtpHeader> ptrRtpHeader = new Ptr<RtpHeader>(new RtpHeader());

            // Packets are read straight into the buffer's backing array, so decodeVideoFrame sees
            // the bytes without a copy.
            ByteBuffer byteVideo = getVideoByteBuffer(VIDEO_SIZE);
            abVideo = byteVideo.array();

            while (bmp == null && iCount < DEFAULT_LAODONG_MAX_FRAMES)
            {
                if (WebCamUtils.isThreadCancelled()) break;

                // Each packet overwrites the buffer from offset 0, and its header is placed in
                // ptrRtpHeader; the returned length is what decodeVideoFrame is given.
                int iRtpLen = RtspUtils.getRtspOverTcpRtpPacket(in, abVideo, 0, abVideo.length, DEFAULT_LAODONG_MAX_FRAMES, (byte)0, 6, true, null, ptrRtpHeader);
                // A negative length ends the loop with no bitmap, so the finally block closes the
                // connection.
                if (iRtpLen < 0) break;

                RtpHeader header = ptrRtpHeader.get();
                // Packets of other payload types count toward the limit but are not decoded.
                if (header._payloadType == 98)
                {
                    bmp = decodeVideoFrame(byteVideo, 0, iRtpLen, width, height);
                }

                if (bmp != null) break;

                iCount++;
            }
        }
        catch (OutOfMemoryError e)
        {
            // Clears cached bitmaps and requests garbage collection to recover memory before the
            // next attempt.
            LastBitmapCache.clearCache();
            System.gc();
            Log.e(TAG, "OutOfMemoryError", e);
        }
        catch (Exception e)
        {
            Log.d(TAG, "failed to get frame", e);
        }
        finally
        {
            // The stream is kept open only for a foreground caller that got a frame; otherwise the
            // connection is dropped and the next call reconnects.
            if (bmp == null || !bForeground) lostFocus();
        }

        return bmp;
    }

    @Override
    public void lostFocus()
    {
        // TEARDOWN is attempted only when SETUP stored a session id.
        if (_s != null)
        {
            if (_rtspState != null && _rtspState.getSessionId() != null)
            {
                try
                {
                    // Errors while sending TEARDOWN are swallowed because the socket is closed
                    // below regardless.
                    OutputStream out = _s.getOutputStream();

                    String strSend = m_strUrlRoot + String.format(URL_PATH_RTSP, "", getCamInstance());
                    strSend = strSend.replaceAll("http://", "rtsp://");

                    RtspRequest requestTeardown = new RtspRequest("TEARDOWN", strSend);
                    requestTeardown.sendRequest(_rtspState, out);
                }
                catch (Exception e)
                {
                }

                _rtspState = null;
            }
        }

        // Runs even when _s is null, leaving the instance ready for a fresh handshake.
        CloseUtils.close(_s);
        _s = null;
    }

    /**
     * Registers this driver with the shared capability value and port 554 as the default, shown
     * with the label RTSP Port.
     */
    public static class CameraProvider extends CameraProviderInterface.ClassStub
    {
        public CameraProvider(String strBrand, String strModel)
        {
            super(strBrand, strModel, CAPABILITIES);
        }

        @Override
        public CameraProviderInterface.PROTOCOL getProtocol() { return CameraProviderInterface.PROTOCOL.CUSTOM_PORT; }
        @Override
        public int getDefaultPort() { return DEFAULT_PORT; }
        @Override
        public String getPortLabel()
        {
            return "RTSP Port";
        }
    }
}
