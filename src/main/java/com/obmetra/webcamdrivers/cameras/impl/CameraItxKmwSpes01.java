/*
 * Reads video from a camera's web interface in one of two ways and remembers which one worked.
 * getBitmap first tries the camera's MJPEG CGI stream and records the outcome in _iHasSnapshot.
 * When that stream works, createAudio switches to an AudioFfmpeg instance that also retrieves
 * video, and later getBitmap calls try its frame before reading the socket. When MJPEG fails,
 * frames come from the inherited RTSP implementation. getRtspUrl builds the RTSP URL from the port
 * the camera reports through action.fcgi and the stream id taken from its live-view page. Zoom is
 * sent as absolute positions based on a cached zoom value.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

import java.util.List;

public class CameraItxKmwSpes01 extends CameraStubRtsp implements AudioFfmpeg.PlaybackUrlCallback {
    public final static String CAMERA_ITX_KMW_SPES01 = "KMW SPES-01";
    public final static String CAMERA_GANZ_PIXELPRO = "GANZ PixelPro Series";
    public final static String CAMERA_ITX_NCNMNSNP = "ITX NCx/NMx/NSx/NPx Series";
    public final static String CAMERA_ITX_NMD2003P = "ITX NMD-2003P";

    final static String URL_PATH_MJPEG = "/cgi-bin/jpg.fcgi";
    final static String URL_PATH_RTSP_1 = "/%1$s/main";
    final static String URL_PATH_RTSP_2 = "/%1$s/second";

    final static int CAPABILITIES = 4369;

    public CameraItxKmwSpes01(CameraProviderInterface provider, String url, String user, String password) {
        super(provider, url, user, password);
    }

    public static class CameraProvider extends CameraStubRtsp.CameraProvider {
        public CameraProvider(String make, String model) {
            super(make, model, CAPABILITIES);
        }

        @Override
        public PROTOCOL getProtocol() {
            return PROTOCOL.WEB_HOST_PORT;
        }

        @Override
        public boolean isDvr() {
            return false;
        }

        @Override
        public String getComment() {
            return "Enter stream number in Ch.# field. Slow down framerate if video is delayed.";
        }

        @Override
        public int getDefaultPort() {
            return 80;
        }

        /**
         * One port override, labelled RTSP, lets the user replace the RTSP port the camera
         * reports; getRtspUrl looks it up by that label.
         */
        @Override
        public int getPortOverrideCount() {
            return 1;
        }

        @Override
        public String getPortOverrideName(int index) {
            return "RTSP";
        }
    }

    @Override
    protected String getRtspUrl(int width, int height, boolean bForeground) {
        String rtspUrl = null;

        int rtspPort = -1;

        {
            // The reply is form-encoded, so the port is the text between rtsp_port= and the next
            // ampersand; rtspPort stays -1 if that text is absent or not a number.
            String szUrl = m_strUrlRoot + "/cgi-bin/action.fcgi";
            String szReq = "action=get_live&menu=view";
            String postData = WebCamUtils.postWebCamTextManual(szUrl, getUsername(), getPassword(), 15000, szReq);
            String szRtspPort = StringUtils.getValueBetween(postData, "rtsp_port=", "&");
            rtspPort = StringUtils.toint(szRtspPort, rtspPort);
        }

        {
            // A positive RTSP override wins over the reported port; a zero, negative or
            // unparseable override is ignored.
            String portOverride = getPortOverrides().get("RTSP");
            int iRtspPort = StringUtils.toint(portOverride, -1);
            if (iRtspPort > 0)
                rtspPort = iRtspPort;
        }

        // Without a positive port no URL can be built, so null is returned and no RTSP stream is
        // available.
        if (rtspPort <= 0)
            return rtspUrl;

        String szRtspPath = URL_PATH_RTSP_1;
        String szRtspStreamId = "live";

        {
            // The live-view page embeds the stream id in a script expression ending in /main; if
            // that text is not found, the id stays live.
            String szUrl = m_strUrlRoot + "/html/live_view.htm";
            String szPageInfo = WebCamUtils.loadWebCamTextManual(szUrl, getUsername(), getPassword(), 15000);

            String szData = StringUtils.getValueBetween(szPageInfo, "location.hostname + \"/", "/main");
            if (!StringUtils.isEmpty(szData))
                szRtspStreamId = szData;
        }

        {
            // Ch.# 1 selects the main stream; any other number, or text that does not parse
            // (default 2), selects the second stream.
            int iCamInstance = StringUtils.toint(m_strCamInstance, 2);
            if (iCamInstance == 1)
                szRtspPath = URL_PATH_RTSP_1;
            else
                szRtspPath = URL_PATH_RTSP_2;
        }

        {
            // Example: stream id live, Ch.# 2 and port 554 give the path /live/second, which is
            // moved to port 554 and turned into an rtsp URL together with the credentials.
            String szFinalRtspPath = String.format(szRtspPath, szRtspStreamId);
            String szFinalRtspUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(m_strUrlRoot + szFinalRtspPath, rtspPort);
            rtspUrl = convertHttpUrlToRtsp(szFinalRtspUrl, getUsername(), getPassword(), true, false);
        }

        return rtspUrl;
    }

    /**
     * Open MJPEG socket shared across getBitmap calls; only lostFocus closes it and sets it back
     * to null.
     */
    WebCamUtils.CreateSocketResponse _s;

    /**
     * Frame boundary taken from the stream's response headers, falling back to the inherited
     * END_MARKER; it is recomputed each time _s is reopened.
     */
    byte[] endMarker;
    /**
     * -1 until the first MJPEG attempt finishes, then 1 if that attempt produced a frame or 0 if
     * it did not; 0 sends getBitmap straight to the inherited implementation and keeps createAudio
     * on its inherited path.
     */
    int _iHasSnapshot = -1;

    @Override
    public Bitmap getBitmap(int width, int height, boolean bForeground) {
        // Only an unknown or proven MJPEG source enters this block.
        if (_iHasSnapshot < 0 || _iHasSnapshot == 1) { {
                if (_iHasSnapshot == 1) { {
                        // When _iHasSnapshot is 1, createAudio builds an AudioFfmpeg that
                        // retrieves video, so a frame from it is tried before the socket.
                        Bitmap retBitmap = getLastFrameFromAudioFfmpeg();
                        if (retBitmap != null)
                            return retBitmap;
                    }
                }

                Bitmap retBitmap = null;

                try {
                    if (_s == null) { {
                            String szUrl = m_strUrlRoot + URL_PATH_MJPEG;

                            // The foreground request adds count=-1 and its socket is kept open for
                            // later frames; the background request omits it, and its socket is
                            // closed below after one frame.
                            if (bForeground) {
                                szUrl += "?count=-1";
                            }

                            String szReq = null;

                            _s = WebCamUtils.createSocketResponse(szUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, szReq, true);

                            List<Header> acollHeader = _s.getResponseHeadersMap();

                            // An HTML reply is not a stream; closing here leaves _s null, so no
                            // frame is read and, on a first try, the camera is marked as having no
                            // MJPEG.
                            if (StringUtils.equals(_s.getContentType(), "text/html")) {
                                lostFocus();
                            }

                            endMarker = CameraUtils.getEndMarkerFromHeaders(acollHeader, END_MARKER);
                        }
                    }

                    if (_s != null) { {
                            int scaleDown = getScaleState().getScaleDown(bForeground);
                            retBitmap = WebCamUtils.readBitmapFromInputStreamMjpeg(_s.getInputStream(), false, scaleDown, endMarker, null, 0);
                        }

                    }
                } catch (Exception e) {
                    // Any exception closes the socket, marks MJPEG unusable if its state was still
                    // unknown, and serves the frame from the inherited implementation instead.
                    lostFocus();
                    if (_iHasSnapshot < 0)
                        _iHasSnapshot = 0;
                    return super.getBitmap(width, height, bForeground);
                } catch (Throwable e) {
                    // Errors are not recovered from: the socket is closed and the state recorded,
                    // then the Throwable propagates.
                    lostFocus();
                    if (_iHasSnapshot < 0)
                        _iHasSnapshot = 0;
                    throw e;
                }

                // A foreground stream is kept for the next call unless this read returned nothing
                // or the thread was interrupted.
                if (bForeground) { {
                        if (retBitmap == null || Thread.currentThread().isInterrupted()) {
                            lostFocus();
                        }
                    }
                } else
                    lostFocus();

                // The first completed attempt fixes the mode for the life of this object, because
                // nothing sets _iHasSnapshot back to -1.
                if (_iHasSnapshot < 0) { {
                        int hasSnapshot = 0;

                        if (retBitmap != null)
                            hasSnapshot = 1;

                        _iHasSnapshot = hasSnapshot;
                    }
                }

                // A null frame here, for example after an HTML reply, falls through to the
                // inherited implementation.
                if (retBitmap != null)
                    return retBitmap;
            }
        }

        return super.getBitmap(width, height, bForeground);
    }

    /**
     * Closes the MJPEG socket before the inherited cleanup so that the next getBitmap reconnects.
     */
    @Override
    public void lostFocus() {
        WebCamUtils.close(_s);
        _s = null;

        super.lostFocus();
    }

    /**
     * Last zoom position read or sent; -1 means it has not yet been read from the camera.
     */
    int _iCurrZoom = -1;

    @Override
    public boolean zoomKeyDown(CameraInterface.ZOOM zoom) {
        {
            String szUrl = m_strUrlRoot + "/cgi-bin/action.fcgi";
            String szReq;

            // The position is read only once, from the video.af setup; if it cannot be parsed, the
            // call fails without sending anything.
            if (_iCurrZoom < 0) { {
                    szReq = "action=get_setup&menu=video.af";
                    String postData = WebCamUtils.postWebCamTextManual(szUrl, getUsername(), getPassword(), 15000, szReq);
                    String szZoom = StringUtils.getValueBetween(postData, "zoom=", "&");
                    _iCurrZoom = StringUtils.toint(szZoom, -1);

                    if (_iCurrZoom < 0)
                        return false;
                }
            }

            switch (zoom) {
            case IN:

                // Each press moves 100 steps and the result is clamped to 0..525; for example, 480
                // plus 100 is 580, which is sent as 525.
                _iCurrZoom += 100;
                _iCurrZoom = Math.max(0, _iCurrZoom);
                _iCurrZoom = Math.min(525, _iCurrZoom);
                szReq = "action=set_setup&menu=video.af&af_cmd=zoom&af_value=" + _iCurrZoom;
                break;

            case OUT:

                // Example: at 50, zooming out gives -50, which is clamped and sent as 0.
                _iCurrZoom -= 100;
                _iCurrZoom = Math.max(0, _iCurrZoom);
                _iCurrZoom = Math.min(525, _iCurrZoom);
                szReq = "action=set_setup&menu=video.af&af_cmd=zoom&af_value=" + _iCurrZoom;
                break;

            default:
                return false;
            }

            // Any non-null reply counts as success; the cached position has already been updated
            // before sending, whether or not the request succeeds.
            String postData = WebCamUtils.postWebCamTextManual(szUrl, getUsername(), getPassword(), 15000, szReq);
            if (postData != null)
                return true;
        }

        return false;
    }

    /**
     * Callback for AudioFfmpeg, which plays the same URL that getRtspUrl builds, called with size
     * 0x0 in background mode.
     */
    @Override
    public String getRtspPlaybackUrl() {
        String szUrl = getRtspUrl(0, 0, false);
        return szUrl;
    }

    /**
     * AudioFfmpeg with video retrieval is used only after the MJPEG stream has been seen to work;
     * before the first getBitmap or after a failure, the inherited audio is used.
     */
    @Override
    public AudioStub createAudio() {
        if (_iHasSnapshot == 1) {
            AudioFfmpeg audioFfmpeg = new AudioFfmpeg(this, getUsername(), getPassword());
            audioFfmpeg.setRetrieveVideo(true);
            return audioFfmpeg;
        } else
            return super.createAudio();
    }

}
