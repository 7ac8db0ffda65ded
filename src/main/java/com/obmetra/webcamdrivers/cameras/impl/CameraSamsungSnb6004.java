/*
 * Drives Samsung-family cameras, and the other models named below, by RTSP tunnelled over HTTP. In
 * the background it takes JPEG snapshots over HTTP; in the foreground it uses the parent's stream
 * path. The stream URL comes from Ch.#, and the OPTIONS, DESCRIBE and PLAY paths are all rewritten
 * into one rtsp URL on port 554. It removes the MD5 algorithm parameter from digest text through
 * the parent's filter hook.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraSamsungSnb6004 extends CameraStubRtspManualOverHttp {
    public final static String TAG = CameraSamsungSnb6004.class.getSimpleName();
    public final static String CAMERA_SAMSUNG_SNB6004 = "Samsung SNB-6004";
    public final static String CAMERA_SAMSUNG2_RTSP = "Samsung Camera (2 RTSP)";
    public final static String CAMERA_SAMSUNG_SNH_E6440BN = "Samsung SNH-E6440BN";
    public final static String CAMERA_GOLDFUNK_GOLDCAM1 = "GOLDfunk GOLDcam 1.01";
    public final static String CAMERA_HANWHA_QNO_6012R = "Hanwha QNO-6012R";

    static final String URL_PATH_RTSP = "/Profile%1$d/media.smp";
    static final String URL_PATH_IMAGE = "/cgi-bin/video.cgi?msubmenu=jpg";
    final static int CAPABILITIES = 4113;

    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String strMake, String strModel) {
            super(strMake, strModel, CAPABILITIES);
        }

        public boolean isDvr() {
            return false;
        }

        public String getComment() {
            return "Lower resolution/framerate if video/audio stutters. Enter stream number in Ch.# field.";
        }
    }

    /**
     * Adds one more make and model, Samsung SPE-100, under the CAMERA_SAMSUNG2_RTSP name.
     */
    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {return new CameraProviderInterface.CompatibleMakeModel[]{
            new CameraProviderInterface.CompatibleMakeModel("Samsung", "Samsung SPE-100", CAMERA_SAMSUNG2_RTSP),
    };
    }

    public CameraSamsungSnb6004(CameraProviderInterface cg, String strUrlRoot, String strUsername, String strPassword) {
        super(cg, strUrlRoot, strUsername, strPassword);
        setSkipPFrames(3);
        _bSendHost = false;
    }

    @Override
    protected String filterDigestResponse(String strSrc) {
        String strTmp0 = "algorithm=MD5,";
        // replaceFirst takes a regex, but neither pattern has special characters, so each matches
        // literally; only the first unquoted and the first quoted form are removed, e.g.
        // 'realm="x", algorithm=MD5, nonce="n"' becomes 'realm="x",  nonce="n"'.
        String strResult = strSrc.replaceFirst(strTmp0, "");
        strTmp0 = "algorithm=\"MD5\",";
        strResult = strResult.replaceFirst(strTmp0, "");
        return strResult;
    }

    @Override
    protected String getRtspHttpUrl(int iDesiredWidth, int iDesiredHeight, boolean bForeground) {
        // Ch.# falls back to 2 when it does not parse; Ch.# 1 gives m_strUrlRoot +
        // "/Profile1/media.smp".
        int iCamNum = StringUtils.toint(m_strCamInstance, 2);
        String strUrl = m_strUrlRoot + String.format(URL_PATH_RTSP, iCamNum);
        return strUrl;
    }

    @Override
    protected String getRtspOptionsPath(String strSrc) {
        String strUrl = strSrc;
        // The HTTP-form source goes through WebCamUtils.replaceDefaultPort with 554, then gets the
        // rtsp scheme; DESCRIBE and PLAY reuse this exact conversion.
        strUrl = WebCamUtils.replaceDefaultPort(strUrl, 554);
        strUrl = WebCamUtils.replaceUrlScheme(strUrl, "rtsp");
        return strUrl;
    }

    @Override
    protected String getRtspDescribePath(String strSrc) {
        return getRtspOptionsPath(strSrc);
    }

    @Override
    protected String getRtspPlayPath(String strSrc, boolean bSend, String strSession) {
        return getRtspOptionsPath(strSrc);
    }

    @Override
    public Bitmap getBitmap(int iMinReqWidth, int iMinReqHeight, boolean bForeground) {
        Bitmap bitmap = null;
        // Background takes a JPEG snapshot over HTTP. Foreground skips it and goes straight to the
        // RTSP stream in super.
        if(bForeground == false) {
            // The scale-down factor comes from the shared scale state for background use and is
            // passed to the JPEG loader.
            int iScaleDown = getScaleState().getScaleDown(bForeground);
            String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
            bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
        }
        // A null snapshot falls back to the parent's stream path unless the thread was cancelled,
        // in which case null is returned with no second try; in foreground bitmap is still null
        // here, so the parent is used unless cancelled.
        return bitmap != null || WebCamUtils.isThreadCancelled() == true
                ? bitmap
                : super.getBitmap(iMinReqWidth, iMinReqHeight, bForeground);
    }

    @Override
    protected String getForceRtspCmdDigestPath(String strSrc) {
        // Forced-command digest paths keep the source unchanged, unlike the rtsp-converted paths
        // used for OPTIONS, DESCRIBE and PLAY.
        return strSrc;
    }

    @Override
    public boolean isBackgroundForegroundBitmapMethodsDifferent() {
        // True because getBitmap takes background and foreground frames from different sources.
        return true;
    }
}
