/*
 * Picks an ONVIF profile for the NVR channel and stream given in m_strCamInstance, and points the
 * stream URL at a resolved host address. getProfileIndex reads the channel and optional stream
 * from each profile token and keeps the matching profile whose size is closest to the request. It
 * caches that choice in _iSelectedProfileIndex, so later calls return it without searching.
 * getRtspUrl takes the base class URL, swaps its host and stores the result in _strStreamUrl. The
 * nested RTSP driver skips ONVIF and builds its URL from URL_PATH_RTSP.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

import java.net.UnknownHostException;

public class CameraUniviewNvr304 extends CameraOnvif {

    public static final String CAMERA_UNIVIEW_NVR304 = "Uniview NVR304";

    final static String TAG = CameraUniviewNvr304.class.getSimpleName();

    public CameraUniviewNvr304(CameraProviderInterface cameraProvider,
                               String strUrlRoot, String strUsername, String strPassword) {
        super(cameraProvider, strUrlRoot, strUsername, strPassword);
    }

    static final String URL_PATH_RTSP = "/unicast/c%1$d/s%2$d/live";


    static final int CAPABILITIES = 37663;


    @Override
    int getProfileIndex(int w, int h, boolean bMjpegAllowed) {
        Ptr<Integer> pChannel = new Ptr<>();
        int iChannel = CameraUtils.getChannelAndStream(m_strCamInstance, pChannel, 1, -1);
        // pChannel receives the stream number. A positive value is made zero-based (2 becomes 1)
        // so it can be compared with the number after "/s" in tokens. A value of -1 leaves
        // profiles unfiltered by stream.
        int iStream = pChannel.get().intValue();

        if (iStream > 0) {
            // input is 1=stream 1, 2=stream 2
            iStream = iStream - 1;
        }

        // The search runs only when nothing is cached and there are at least two profiles;
        // otherwise the cached or negative index is returned as it is.
        if ((_iSelectedProfileIndex < 0) && (_arrProfiles != null) && (_arrProfiles.size() > 1)) {
            Profile p = null;

            // onvif index zero is special profile (zero based index)
            int iStartCount = 1;

            // width, height must be at least 50% of w,h (otherwise picks super small thumbnail stream)
            int iMinW = (int)(w - ((double)w) * 0.5);
            // For a 1280x720 request the minimum is 640x360.
            int iMinH = (int)(h - ((double)h) * 0.5);

            int iW = 0, iH = 0;
            int iProfileIndex = _iSelectedProfileIndex;
            for (int i = iStartCount; i < _arrProfiles.size(); i++) {

                p = _arrProfiles.get(i);

                if (StringUtils.isEmpty(p._strToken)) {
                    continue;
                }

                // first "/" in the token
                int iChStartIndex = StringUtils.indexOf(p._strToken, "/", 0, true);
                if (iChStartIndex < 0) {
                    continue;
                }

                // start of the channel number part
                int iStartIndex = StringUtils.indexOf(p._strToken, "/", iChStartIndex, true);
                if (iStartIndex < 0) {
                    continue;
                }

                int iEndIndex = StringUtils.indexOf(p._strToken, "/", iStartIndex, false);
                if (iEndIndex < 0) {
                    continue;
                }

                String strVal = p._strToken.substring(iStartIndex, iEndIndex);
                // Non-numeric text here parses to -1, so such a token only matches a requested
                // channel of -1.
                int iTmpChannel = StringUtils.toint(strVal, -1);
                if(iTmpChannel != iChannel) {
                    continue;
                }

                // if a stream is selected, the token's stream (when given) must match
                if (iStream > -1) {
                    // A token without a numeric "/s" value gives -1 and is kept, so only tokens
                    // that name a different stream are dropped.
                    int iTmp = StringUtils.toint(StringUtils.getValueBetween(p._strToken, "/s", null), -1);
                    if(iTmp >= 0) {
                        if (iTmp != iStream) {
                            continue;
                        }
                    }
                }

                // first matching profile is the starting choice
                if (iW == 0) {
                    // The first matching profile is taken whatever its size or encoding; the JPEG
                    // check applies only to later replacements.
                    iW = p._iWidth;
                    iH = p._iHeight;
                    iProfileIndex = i;
                }
                else {
                    // if got w and h and
                    // not undef (0, 0) and
                    // not too small (must be at least 50% of requested size)
                    // x or y is closer to desired
                    if( (p._iWidth > 0) && (p._iHeight > 0) &&
                            (p._iWidth >= iMinW) && (p._iHeight >= iMinH) &&
                            ( Math.abs(p._iWidth - w) < Math.abs(iW - w)) &&
                            ( Math.abs(p._iHeight - h) < Math.abs(iH - h))) {
                        // A replacement must be closer in both width and height. For 1280x720, a
                        // first match of 1920x1080 (off by 640 and 360) is replaced by 1280x720
                        // (off by 0 and 0). A 640x360 profile is not taken, because it is not
                        // closer than the current choice in either direction.
                        if (!bMjpegAllowed && "JPEG".equalsIgnoreCase(p._strVideoEncoding)) {
                            continue;
                        }

                        iW = p._iWidth;
                        iH = p._iHeight;
                        iProfileIndex = i;
                    }
                }
            }

            // If no profile matched, iProfileIndex still holds the negative cached value, so the
            // search runs again on the next call.
            _iSelectedProfileIndex = iProfileIndex;
        }

        return _iSelectedProfileIndex;
    }

    @Override
    protected String getRtspUrl(int nWidth, int nHeight, boolean bForeground) {

        String strUrl = super.getRtspUrl(nWidth, nHeight, bForeground);
        if(strUrl != null) {
            Ptr<String> pHost = new Ptr<>();
            String str = null;
            WebCamUtils.getHostAndPortFromUrl(strUrl, -1, pHost, null, null);

            try {
                str = NetworkUtils.resolveIpAddressIfNeeded(pHost.get(), true);
            } catch (UnknownHostException e) {
            }

            strUrl = WebCamUtils.changeHost(strUrl, str);
            _strStreamUrl = strUrl;
        }

        // When the base URL is null, this returns whatever _strStreamUrl already holds, which may
        // be a URL from an earlier call.
        return _strStreamUrl;
    }

    public static class CameraUniviewNvr304Rtsp extends CameraStubRtsp {
        public static final String CAMERA_QSEE_PRESIDIO_KNOX_RTSP = "Q-See Presidio Knox (RTSP)";

        static final int CAPABILITIES = 4113;

        public CameraUniviewNvr304Rtsp(CameraProviderInterface cameraProvider,
                                String strUrlRoot, String strUsername, String strPassword) {
            super(cameraProvider, strUrlRoot, strUsername, strPassword);
        }

        @Override
        protected String getRtspUrl(int nWidth, int nHeight, boolean bForeground) {
            Ptr<Integer> pChannel = new Ptr<>();
            int iChannel = CameraUtils.getChannelAndStream(m_strCamInstance, pChannel, 1, 1);
            // For example, channel 3 with stream 2 gives the path /unicast/c3/s1/live. That path
            // is appended to m_strUrlRoot and converted to an rtsp URL that carries the
            // credentials.
            int iStream = pChannel.get().intValue() - 1;        // camera wants stream 0-based

            String str = String.format(URL_PATH_RTSP, iChannel, iStream);
            str = m_strUrlRoot + str;
            str = convertHttpUrlToRtsp(str, getUsername(), getPassword(), true, false);

            return str;
        }

        public static class CameraProvider extends CameraStubRtsp.CameraProvider {

            public CameraProvider(String strMake, String strModel) {
                super(strMake, strModel, CAPABILITIES);
            }

            @Override
            public String getComment() {
                return "Enter 3,2 in Ch.# field for ch.3 and stream 2.";
            }
        }
    }

    public static class CameraProvider extends CameraOnvif.CameraProvider {

        public CameraProvider(String strMake, String strModel) {
            super(strMake, strModel, CAPABILITIES);
        }

        @Override
        public String getComment() {
            return "Enter 3,2 in Ch.# field for ch.3 and stream 2.";
        }
    }
}
