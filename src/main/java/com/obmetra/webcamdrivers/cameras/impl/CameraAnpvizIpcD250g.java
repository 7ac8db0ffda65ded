/*
 * Builds frames for an IP camera that offers both an RTSP stream and an HTTP snapshot endpoint.
 * Foreground requests try RTSP through the superclass first and fall back to a snapshot, while
 * background requests always use snapshots. The outcome of the first foreground RTSP attempt is
 * remembered, so a camera without working RTSP stops being tried. The stream name comes from the
 * camera's channel field, and the RTSP port comes from the single port override.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraAnpvizIpcD250g extends CameraStubRtsp {
    public static final String CAMERA_ANPVIZ_IPCD250G = "Anpviz IPC-D250G";

    final static int CAPABILITIES = 4113;

    final static String URL_PATH_RTSP = "/%1$s?username=%2$s&password=%3$s";
    final static String URL_PATH_IMAGE = "/cgi-bin/snapshot.cgi?stream=1";
    final static String URL_PATH_IMAGE2 = "/cgi-bin/snapshot.cgi?stream=0";

    /**
     * Tri-state RTSP probe result: -1 means not yet known, 1 means the first foreground RTSP frame
     * arrived, and 0 means it did not, after which getBitmap goes straight to snapshots.
     */
    int _iHasRtsp = -1;

    public CameraAnpvizIpcD250g(CameraProviderInterface cpi,
                             String strUrlRoot,
                             String strUsername,
                             String strPassword)
    {
        super(cpi, strUrlRoot, strUsername, strPassword);
    }

    @Override
    protected String getRtspUrl(int iMaxWidth, int iMaxHeight, boolean bForeground) {
        // The port is read from the override named "RTSP", which is the one the provider declares;
        // a negative value turns RTSP off and makes this method return null.
        int iPortRtsp = StringUtils.toint(getPortOverrides().get("RTSP"), DEFAULT_PORT);

        if (iPortRtsp < 0)
            return null;

        String strStream = "h264cif";

        // Channel 1 selects the "h264" stream; any other number, or 2 when the field gives none,
        // keeps "h264cif".
        int iInstance = StringUtils.toint(m_strCamInstance, 2);

        if (iInstance - 1 == 0)
            strStream = "h264";

        // With channel 1 the path becomes /h264?username=...&password=..., and the credentials are
        // also passed to the RTSP conversion below.
        String strRtspUrl = m_strUrlRoot + String.format(URL_PATH_RTSP, strStream, getUsername(), getPassword());

        strRtspUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(strRtspUrl, iPortRtsp);
        strRtspUrl = convertHttpUrlToRtsp(strRtspUrl, getUsername(), getPassword(), true, false);

        return strRtspUrl;
    }

    public Bitmap getSnapshot(int iMaxWidth,
                              int iMaxHeight,
                              boolean bForeground)
    {
        int iScaleDown = getScaleState().getScaleDown(bForeground);
        // Foreground requests ask for stream=0 and background requests for stream=1; the
        // scale-down factor also depends on the foreground state.
        String strUrl = m_strUrlRoot + (bForeground ? URL_PATH_IMAGE2 : URL_PATH_IMAGE);
        return WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
    }

    @Override
    public Bitmap getBitmap(int iMaxWidth,
                            int iMaxHeight,
                            boolean bForeground)
    {
        if ( bForeground && (_iHasRtsp != 0) ) {
            Bitmap bmp;
            bmp = super.getBitmap(iMaxWidth, iMaxHeight, bForeground);
            // Only the first foreground attempt sets the flag, so a later null frame does not
            // disable RTSP.
            if (_iHasRtsp < 0) {
                _iHasRtsp = (bmp != null) ? 1 : 0;
            }
            // Falls back to a snapshot when RTSP returned nothing, unless the thread was
            // cancelled.
            if ( (bmp == null) && !WebCamUtils.isThreadCancelled() )
                bmp = getSnapshot(iMaxWidth, iMaxHeight, bForeground);
            return bmp;
        } else {
            return getSnapshot(iMaxWidth, iMaxHeight, bForeground);
        }
    }

    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String strMake, String strModel) {
            super(strMake, strModel, CAPABILITIES);
        }

        @Override
        public boolean isDvr()
        { return false; }

        @Override
        public String getComment() {
            return "Enter stream number in Ch.# field.";
        }

        @Override
        public int getPortOverrideCount()
        { return 1; }

        @Override
        public String getPortOverrideName(int index)
        { return "RTSP"; }
    }

}
