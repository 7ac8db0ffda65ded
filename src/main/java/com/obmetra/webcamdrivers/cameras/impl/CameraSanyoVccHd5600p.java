/*
 * Adapts the Sanyo VCC series driver to the VCC-HD5600P by replacing its pan and zoom commands
 * with a different opecmd.cgi command set and starting from a larger scale-down. Image fetching,
 * cookie login, presets and audio come unchanged from CameraSanyoVccSeries. Each key-down sends
 * one move request, bracketed by downCmdStart and downCmdEnd, and each key-up sends one stop
 * request after upCmdStart(200). All requests reuse the parent's m_headers cookie list, which
 * stays null until the parent's getBitmap obtains a cookie.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraSanyoVccHd5600p extends CameraSanyoVccSeries {
    public static final String CAMERA_VDC_HD5600P = "Sanyo VCC-HD5600P";

    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String make, String model) {
            // CAPABILITIES resolves to the value inherited from CameraSanyoVccSeries, because this
            // class declares none of its own.
            super(make, model, CAPABILITIES);
        }

        public String getComment() {
            return "For audio, select g726 32kbps or g711 u-law. Enter stream number in the Ch.# field.";
        }
    }

    public CameraSanyoVccHd5600p(CameraProviderInterface cameraProvider, String strIpAddress, String strLoginName, String strPassword) {
        super(cameraProvider, strIpAddress, strLoginName, strPassword);
        // This runs after the parent constructor's setInitialScaleDown(2, 4), so this model starts
        // from (4, 8).
        getScaleState().setInitialScaleDown(4, 8);
    }

    public boolean panKeyDown(PanDirection panDirection) {
        boolean rc = false;
        String strUrl = null;
        // Left and right send cmd 4 and 5 with only p_speed set, and up and down send cmd 2 and 7
        // with only t_speed set. Any other direction leaves strUrl null, so no request is made and
        // the method returns false.
        switch (panDirection) {
            case Left:
                strUrl = m_strUrlRoot + "/cgi-bin/opecmd.cgi?ope=51&cmd=4&p_speed=2&t_speed=0";
                break;
            case Right:
                strUrl = m_strUrlRoot + "/cgi-bin/opecmd.cgi?ope=51&cmd=5&p_speed=2&t_speed=0";
                break;
            case Up:
                strUrl = m_strUrlRoot + "/cgi-bin/opecmd.cgi?ope=51&cmd=2&p_speed=0&t_speed=2";
                break;
            case Down:
                strUrl = m_strUrlRoot + "/cgi-bin/opecmd.cgi?ope=51&cmd=7&p_speed=0&t_speed=2";
                break;
        }
        if (strUrl != null) {
            downCmdStart();
            String res = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), m_headers, 15000);
            // downCmdEnd receives whether the camera answered, so it is called on a failed request
            // as well as a successful one.
            downCmdEnd(res != null);
            rc = res != null;
        }
        return rc;
    }

    public boolean panKeyUp(PanDirection panDirection) {
        boolean rc;
        // The same stop request (cmd=12) goes out for every direction, because panDirection is not
        // consulted.
        upCmdStart(200);
        rc = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/cgi-bin/opecmd.cgi?ope=51&cmd=12", getUsername(), getPassword(), m_headers, 15000) != null;
        return rc;
    }

    public boolean zoomKeyDown(CameraInterface.ZOOM zoom) {
        boolean rc = false;
        String strUrl = null;
        // IN sends cmd=9 and OUT sends cmd=10; any other value returns false without a request.
        switch (zoom) {
            case IN:
                strUrl = m_strUrlRoot + "/cgi-bin/opecmd.cgi?ope=51&cmd=9";
                break;
            case OUT:
                strUrl = m_strUrlRoot + "/cgi-bin/opecmd.cgi?ope=51&cmd=10";
                break;
        }
        if (strUrl != null) {
            downCmdStart();
            String res = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), m_headers, 15000);
            downCmdEnd(res != null);
            rc = res != null;
        }
        return rc;
    }

    public boolean zoomKeyUp(CameraInterface.ZOOM zoom) {
        boolean rc;
        // The single stop request (cmd=11) ends both zoom directions, so the zoom argument is
        // ignored.
        upCmdStart(200);
        rc = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/cgi-bin/opecmd.cgi?ope=51&cmd=11", getUsername(), getPassword(), m_headers, 15000) != null;
        return rc;
    }


}
