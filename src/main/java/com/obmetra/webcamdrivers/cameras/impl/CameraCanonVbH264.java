/*
 * Plays Canon VB video as an H.264 stream. The constructor sets _bUseFfmpeg so foreground frames
 * go through the base class, which obtains its URL from getRtspUrl, while background frames still
 * come from snapshots. getRtspUrl asks getH264StreamNumber to choose a stream from info.cgi,
 * either by a stream number given as the camera instance or by the closest resolution.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraCanonVbH264 extends CameraCanonVbC60Series {
    public static final String CANON_VB_CAMERA_H264 = "Canon VB Camera (H264)";

    static final int CAPABILITIES = 21279;
    /**
     * %1$d takes the stream index from getH264StreamNumber, so index 2 gives video.cgi?w=2.
     */
    static final String URL_PATH_VIDEO = "/-wvhttp-01-/video.cgi?w=%1$d";

    static public class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String strMake, String strModel) {
            super(strMake, strModel, CAPABILITIES);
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

    public CameraCanonVbH264(CameraProviderInterface provider, String strUrlRoot,
            String strUsername, String strPassword) {
        super(provider, strUrlRoot, strUsername, strPassword);
        // Setting this makes the inherited getBitmap hand foreground frames to the base class.
        _bUseFfmpeg = true;
    }

    /**
     * Scans info.cgi entries w.1 to w.19 and considers only those whose status is enabled and
     * whose type equals strType. It returns an entry index, or -1 when nothing qualifies.
     */
    static public int getH264StreamNumber(String strRoot, String strUsername, String strPassword, int iDesiredWidth, int iDesiredHeight, String strType, String strCamInstance) {
        // See if ch.# jibes with stream number. -1 for non-numeric means that wide/high match compared against stream settings will be performed in that case.
        int iStreamNumber = StringUtils.toint(strCamInstance, -1);
        // ch.# is considered one-based so using zero-based stream number requires subtracting one.
        iStreamNumber = (iStreamNumber > 0) ? (iStreamNumber - 1) : iStreamNumber;

        // Lower bounds for video resolution.
        int iLowerWidth = (int)(iDesiredWidth - iDesiredWidth * 0.5);
        int iLowerHeight = (int)(iDesiredHeight - iDesiredHeight * 0.5);

        String strUrl = strRoot + "/-wvhttp-01-/info.cgi";
        String strInfo = WebCamUtils.loadWebCamTextManual(strUrl, strUsername, strPassword, 15000);

        // Best resolution match found so far.
        int iBestIndex = -1;
        int iBestWidth = 0;
        int iBestHeight = 0;

        for (int i=1;i<20;i++) {
            String strKeyBase = "w." + i;

            String strStatus = StringUtils.getValueBetween(strInfo, strKeyBase + ".status:=", "\n");

            if (strStatus == null) {
                continue;
            }

            if (!StringUtils.equals(strStatus, "enabled")) {
                continue;
            }

            String strValue = StringUtils.getValueBetween(strInfo, strKeyBase + ".type:=", "\n");

            if (!StringUtils.equals(strValue, strType)) {
                continue;
            }

            // No stream number given, so pick the stream by resolution.
            if (iStreamNumber < 0) {

                // w.1.size:=480x360
                String strResolution = StringUtils.getValueBetween(strInfo, strKeyBase + ".size:=", "\n");
                String strWidth = StringUtils.getValueBetween(strResolution, null, "x");
                String strHeight = StringUtils.getValueBetween(strResolution, "x", null);

                int iWidth = StringUtils.toint(strWidth);
                int iHeight = StringUtils.toint(strHeight);

                // Remember this stream if:
                // - First stream.
                // - Width/height larger than lower bound.
                // - Width/height closer than already remembered value.

                if (iBestIndex < 0) {
                    iBestIndex = i;
                    iBestWidth = iWidth;
                    iBestHeight = iHeight;
                } else {

                    // With a desired 640x480, the bounds are 320x240. If 1920x1080 is remembered
                    // and 640x360 follows, 640x360 passes the bounds and is closer on both axes (0
                    // < 1280 and 120 < 600), so it replaces 1920x1080.
                    if ((iWidth >= iLowerWidth) && (iHeight >= iLowerHeight)) {
                        if ((Math.abs(iWidth - iDesiredWidth) < Math.abs(iBestWidth - iDesiredWidth))
                                && (Math.abs(iHeight - iDesiredHeight) < Math.abs(iBestHeight - iDesiredHeight))) {

                            iBestIndex = i;
                            iBestWidth = iWidth;
                            iBestHeight = iHeight;
                        }
                    }
                }
            } else if (iStreamNumber == 0) {
                return i;
            } else {
                iStreamNumber--;
            }
        }

        // In numbered mode this stays -1 when fewer qualifying entries exist than requested,
        // because iBestIndex is only set in resolution mode.
        return iBestIndex;
    }

    @Override
    protected String getRtspUrl(int iDesiredWidth, int iDesiredHeight, boolean bForeground) {
        int iStreamNumber = getH264StreamNumber(m_strUrlRoot, getUsername(), getPassword(), iDesiredWidth, iDesiredHeight, "h264", m_strCamInstance);

        // Only a positive index produces a URL, built from video.cgi with credentials added by
        // addAuthToHttpUrl; -1 gives null.
        return (iStreamNumber > 0) ? addAuthToHttpUrl(m_strUrlRoot + String.format(URL_PATH_VIDEO, iStreamNumber), getUsername(),
                getPassword()) : null;
    }


    @Override
    public AudioStub createAudio() {
        String strAudioRecordUrl = m_strUrlRoot + "/-wvaudio-01-/recv?t=win-a-300&l=100";

        // The parent already attaches a RecordPart. A second RecordPart on the same receive URL is
        // then passed to setRecordOnlyDelegate through a cast to AudioPushBlocks.
        AudioStub audioStub = super.createAudio();

        AudioCanonVbc60.RecordPart recordingPart = new AudioCanonVbc60.RecordPart(audioStub, strAudioRecordUrl, getUsername(), getPassword());
        ((AudioPushBlocks)audioStub).setRecordOnlyDelegate(recordingPart);

        return audioStub;
    }

    @Override
    public boolean isBackgroundForegroundBitmapMethodsDifferent() {
        return true;
    }
}
