/*
 * Extends the Talos/INSTAR H.264 driver so that foreground video comes from RTSP while background
 * snapshots keep the parent's method. The RTSP side is a separate CameraStubRtspManualOverTcp held
 * in _rtspDriver, which getBitmap creates on first use. lostFocus, logout and discard pass to it
 * before the parent, and audio comes from it alone. discard is the only place that drops the inner
 * driver.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

public class CameraTalosIPCameraRtsp extends CameraTalosIPCameraH264 {
    public final static String CAMERA_INSTAR_9XXX_RTSP = "INSTAR 9xxx Series (RTSP)";
    static final String URL_PATH_RTSP = "/livestream/1%1$d";
    final static int CAPABILITIES = 119583;

    public static class CameraProvider extends CameraTalosIPCameraH264.CameraProvider {
        public CameraProvider(String strMake, String strModel) {
            super(strMake, strModel, CAPABILITIES);
        }

        /**
         * Exactly one port override, labelled RTSP, whose value getBitmap reads to choose the
         * stream port.
         */
        public int getPortOverrideCount() {
            return 1;
        }

        public String getPortOverrideName(int iIndex) {
            return "RTSP";
        }
    }

    /**
     * Null until the first foreground getBitmap, and null again after discard.
     */
    CameraStubRtspManualOverTcp _rtspDriver = null;

    public CameraTalosIPCameraRtsp(CameraProviderInterface cg, String strUrlRoot, String strUsername, String strPassword) {
        super(cg, strUrlRoot, strUsername, strPassword);
        _iPtzType = 3;
        _iSnapType = 3;
        getScaleState().setInitialScaleDown(1, 1);
        _iMjpegType = 0;
        _rtspDriver = null;
    }

    /**
     * Background uses the parent's snapshot path. Foreground uses an inner RTSP-over-TCP driver,
     * built on first use and reused until discard.
     */
    public Bitmap getBitmap(int iMinReqWidth, int iMinReqHeight, boolean bForeground) {
        Bitmap bitmap = null;
        if(bForeground == false)
            bitmap = super.getBitmap(iMinReqWidth, iMinReqHeight, bForeground);
        else {
            if(_rtspDriver == null) {
                // Ch.# falls back to 2 and is appended after a literal 1: Ch.# 1 gives
                // /livestream/11, and the fallback gives /livestream/12.
                int iCamNum = StringUtils.toint(m_strCamInstance, 2);
                String strUrl = m_strUrlRoot + String.format(URL_PATH_RTSP, iCamNum);
                // The port comes from the "RTSP" port override and falls back to 554 when that
                // value does not parse.
                strUrl = WebCamUtils.changePort(strUrl, StringUtils.toint(
                        getPortOverrides().get("RTSP"), 554));
                // Looks up the generic RTSP-over-TCP provider by its registered name, leading
                // space included; the inner driver then gets this camera's bit options and the
                // host info taken from m_strUrlRoot.
                CameraProviderInterface cg = CameraFactory.getSingleton().getProvider(" Generic RTSP over TCP (w/SSL)");
                _rtspDriver = new CameraStubRtspManualOverTcp(cg, strUrl, getUsername(), getPassword());
                _rtspDriver.setBitOptions(getBitOptions());
                _rtspDriver.setTrueHostInfo(HostInfo.getHostInfo(m_strUrlRoot, getClass()));
            }
            bitmap = _rtspDriver.getBitmap(iMinReqWidth, iMinReqHeight, bForeground);
        }
        return bitmap;
    }

    @Override
    public void lostFocus() {
        // Notifies the inner driver first, then the parent; the instance is kept for reuse by the
        // next foreground request.
        if(_rtspDriver != null)
            _rtspDriver.lostFocus();

        super.lostFocus();
    }
    @Override
    public void logout() {
        // logout keeps the inner driver instance; only discard clears it.
        if(_rtspDriver != null)
            _rtspDriver.logout();

        super.logout();
    }
    @Override
    public void discard() {
        if(_rtspDriver != null) {
            _rtspDriver.discard();
            // Cleared so the next foreground request builds a new driver.
            _rtspDriver = null;
        }
        super.discard();
    }
    @Override
    public AudioStub createAudio() {
        // Audio exists only after a foreground request has created the inner driver. Until then
        // this returns null.
        return _rtspDriver != null ? _rtspDriver.createAudio() : null;
    }

    public boolean isBackgroundForegroundBitmapMethodsDifferent() {
        return true;
    }
}
