/*
 * Drives a pan-tilt camera that streams either RTSP or MJPEG, chosen from the camera instance text
 * on the first getBitmap call. When the instance is not a positive number, frames, lifecycle calls
 * and audio go through a CameraStubMjpeg helper that is created on first use and given this object
 * as its PathProvider. Otherwise the RTSP base class handles them. Pan, zoom, preset and patrol
 * commands are POSTed to ptctl.cgi with a TOKEN header. That header joins a per-instance random
 * number with a 32-character value rebuilt from four base64 tokens read from home_data.asp. Relay,
 * day/night, IR light and motion settings are plain authenticated GETs, and success everywhere
 * means only that a response came back.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.ExtraButtons.EXTRA_LABEL;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.util.ArrayList;

public class CameraDLinkDcs960 extends CameraStubRtsp implements CameraStubMjpeg.PathProvider {
    /////////////////////////////
    // camera consts
    public static final String CAMERA_DLINK_DCS960 = "DLink DCS-960";

    /////////////////////////////
    // constants
    final static int CAPABILITIES = 54047;

    /////////////////////////////
    // paths
    static final String URL_PATH_MJPEG = "/cgi/mjpg/mjpg.cgi";
    /**
     * %1$s receives the camera instance text as it is, without parsing, so an instance of "2"
     * yields /play2.sdp.
     */
    static final String URL_PATH_RTSP = "/play%1$s.sdp";
    static final String URL_PATH_IMAGE = "/cgi/jpg/image.cgi";

    /////////////////////////////
    // states
    int _iUseRtsp = -1;
    /**
     * Holds a whole number from 1 to 200 as text, fixed for the object's life. getToken sends it
     * as the query of home_data.asp and sendPtzCmd puts it before the @ in the TOKEN header, so
     * both requests carry the same value.
     */
    String _strGlobalToken = "" + (int) (Math.random() * 200.0 + 1.0);

    /////////////////////////////
    // farm out to MJpeg when not using rtsp
    CameraStubMjpeg _videoDriver;

    //////////////////////////////////
    public CameraDLinkDcs960(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
        super(provider, strUrlRoot, strUsername, strPassword);
    }

    /**
     * Only used when getBitmap has chosen RTSP, that is when the instance parses to a positive
     * number.
     */
    @Override
    protected String getRtspUrl(int iWidth, int iHeight, boolean bForeground) {
        //	rtsp://192.168.1.105:554/play2.sdp
        String url = m_strUrlRoot + String.format(URL_PATH_RTSP, m_strCamInstance);
        return convertHttpUrlToRtsp(url, getUsername(), getPassword(),
                false, true);
    }

    /////////////////////////////'
    @Override
    public String getJpegUrl(int iWidth, int iHeight, boolean bForeground) {
        return m_strUrlRoot + URL_PATH_IMAGE;
    }

    /**
     * This and getJpegUrl ignore size and foreground, and they are the methods this class offers
     * through the PathProvider interface it hands to the MJPEG helper.
     */
    @Override
    public String getMjpegUrl(int iWidth, int iHeight, boolean bForeground) {
        return m_strUrlRoot + URL_PATH_MJPEG;
    }
    /////////////////////////////'

    /////////////////////////////'
    @Override
    public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground) {

        // Decided once: a positive integer instance such as "2" sets 1 (RTSP), while empty, "0" or
        // non-numeric text (parsed as -1) sets 0 (MJPEG). Later calls keep that choice.
        if(_iUseRtsp < 0)
            _iUseRtsp = (StringUtils.toint(m_strCamInstance, -1) > 0)? 1 : 0;

        if(_iUseRtsp == 0) {
            // The helper is built on first MJPEG use with the same root and credentials, and this
            // object is registered as its PathProvider.
            if (_videoDriver == null)
            {
                _videoDriver = new CameraStubMjpeg(getProvider(), m_strUrlRoot, getUsername(), getPassword());
                _videoDriver.setPathProvider(this);
            }
            return _videoDriver.getBitmap(iWidth, iHeight, bForeground);
        }

        return super.getBitmap(iWidth, iHeight, bForeground);
    }

    /////////////////////////////'
    @Override
    public void lostFocus() {
        // The helper is told before the base class. It is null when RTSP was chosen or no frame
        // has been fetched yet, and logout and discard follow the same order.
        if (_videoDriver != null)
            _videoDriver.lostFocus();

        super.lostFocus();
    }

    @Override
    public void logout() {
        if (_videoDriver != null)
            _videoDriver.logout();

        super.logout();
    }

    @Override
    public void discard() {
        if (_videoDriver != null)
            _videoDriver.discard();

        super.discard();
    }

    /////////////////////////////'
    // keeps every fourth of the first 32 bytes, starting at phase
    String jmd5(byte[] bytes, int phase)
    {
        // bytes needs at least 32 entries or indexing throws, and the result is always 8
        // characters. Each byte is widened to char, so negative bytes become values from 0xFF80 to
        // 0xFFFF.
        StringBuilder sb = new StringBuilder();

        for(int b = 0; b < 32; b++)
        {
            if(b % 4 == phase)
                sb.append((char)bytes[b]);
        }

        return sb.toString();
    }

    String getToken()
    {
        String buffer = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/home_data.asp?" + _strGlobalToken, getUsername(), getPassword(), 15000);

        ArrayList<String> tokenHilo = new ArrayList<String>();

        String val;
        // Each TokenN value is base64-decoded and reduced by jmd5 with phase N-1, so part k holds
        // bytes k, k+4, up to k+28 of Token(k+1).
        val = StringUtils.getValueBetween(buffer, "Token1=decodeBase64(\"", "\"");
        if(val != null)
        {
            byte[] preToken = EncodingUtils.base64Decode(val);
            tokenHilo.add(jmd5(preToken, 0));
        }
        val = StringUtils.getValueBetween(buffer, "Token2=decodeBase64(\"", "\"");
        if(val != null)
        {
            byte[] preToken = EncodingUtils.base64Decode(val);
            tokenHilo.add(jmd5(preToken, 1));
        }
        val = StringUtils.getValueBetween(buffer, "Token3=decodeBase64(\"", "\"");
        if(val != null)
        {
            byte[] preToken = EncodingUtils.base64Decode(val);
            tokenHilo.add(jmd5(preToken, 2));
        }
        val = StringUtils.getValueBetween(buffer, "Token4=decodeBase64(\"", "\"");
        if(val != null)
        {
            byte[] preToken = EncodingUtils.base64Decode(val);
            tokenHilo.add(jmd5(preToken, 3));
        }

        String token = null;

        // interleave the four parts into the 32 character token
        if(tokenHilo.size() == 4 && tokenHilo.get(0) != null && tokenHilo.get(1) != null && tokenHilo.get(2) != null && tokenHilo.get(3) != null)
        {
            StringBuilder sb = new StringBuilder();

            // Character b comes from part b%4 at index b/4, which is byte b of Token(b%4+1). For
            // example, b=5 takes part 1 character 1, which is byte 5 of Token2. A missing token
            // leaves fewer than four parts, and null is returned.
            for(int b = 0; b < 32; b++)
            {
                sb.append(tokenHilo.get(b % 4).charAt(b / 4));
            }

            token = sb.toString();
        }

        return token;
    }

    ///////////////////////////////
    /// account:
    /// needs to be either "users" or "admin" depending upon the login
/////////////////////////////
///
    public boolean sendPtzCmd(String account, String cmd)
    {
        // A null token means home_data.asp did not yield all four values, and then no POST is
        // made.
        String token = getToken();
        if(token == null)
            return false;

        ArrayList<Header> headers = new ArrayList();
        // The header value is the random number, an @, then the 32-character token, for example
        // 57@ followed by the token.
        headers.add(new Header("TOKEN", _strGlobalToken + "@" + token));
        String urlPath = String.format("/%1$s/ptctl.cgi", account);
        // cmd is sent as the POST body, and any non-null reply counts as success.
        String errorPage = WebCamUtils.postWebCamTextManual(m_strUrlRoot + urlPath, getUsername(), getPassword(), headers, 15000, cmd);
        return (errorPage != null);
    }

    /**
     * This form always uses the users account; only extraButtonKeyDown passes admin when the
     * username is admin.
     */
    public boolean sendPtzCmd(String cmd)
    {
        return sendPtzCmd("users", cmd);
    }

    ///////////////////////////////
    @Override
    public boolean gotoHomePosition() {
        return sendPtzCmd("move=h");
    }

    ///////////////////////////////
    @Override
    public boolean gotoPreset(int iPresetNumber) {
        // preset numbers start at 1, the camera counts from 0
        iPresetNumber--;
        return sendPtzCmd("move=p" + iPresetNumber);
    }

    ///////////////////////////////
    @Override
    public boolean setPreset(int iPresetNumber) {
        iPresetNumber--;
        // For preset 3 this sends position=2&positionname=3: the position is zero-based while the
        // name keeps the user's number.
        return sendPtzCmd("position=" + iPresetNumber + "&positionname=" + (iPresetNumber + 1));
    }

    ///////////////////////////////
    @Override
    public boolean panKeyDown(PanDirection direction) {
        String dir = null;

        // Directions other than these four leave dir null, so no request is sent and false is
        // returned.
        switch(direction) {
            case Left:
                dir ="move=left";
                break;

            case Right:
                dir ="move=right";
                break;

            case Up:
                dir ="move=up";
                break;

            case Down:
                dir ="move=down";
                break;
        }

        boolean result = false;

        if(dir != null)
        {
            result = sendPtzCmd(dir);
        }

        return result;
    }

    ///////////////////////////////
    @Override
    public boolean zoomKeyDown(CameraInterface.ZOOM zoom) {
        String zvar = null;

        // IN sends Zoom=1 and OUT sends Zoom=0; any other value returns false without a request.
        switch(zoom) {
            case IN:
                zvar = "Zoom=1";
                break;
            case OUT:
                zvar = "Zoom=0";
                break;
        }

        boolean result = false;
        if(zvar != null)
        {
            String cmd = zvar;
            result = sendPtzCmd(cmd);
        }

        return result;
    }

    ///////////////////////////////
    @Override
    public boolean setRelay(int iIndex, boolean bOnOrOff) {
        // admin is chosen only when the username is exactly admin. alarm is 1 for on and 0 for
        // off, and a non-null page means success.
        String account = "users";
        boolean isAdmin = StringUtils.equals(getUsername(), "admin");
        if(isAdmin)
            account = "admin";
        String urlPath = String.format("/%1$s/trigger.cgi?alarm=%2$d", account, bOnOrOff? 1 : 0);
        String result = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + urlPath, getUsername(), getPassword(), 15000);
        return (result != null);
    }

    ///////////////
    @Override
    public AudioStub createAudio() {
        if(_iUseRtsp == 0)
            return new AudioTrendNet422Series(m_strUrlRoot, getUsername(), getPassword());
        else
            return super.createAudio();
    }

    ////////////
    static final EXTRA_LABEL[] g_extraLabels = new EXTRA_LABEL[] {
            // patrol stop
            EXTRA_LABEL.PATROL, EXTRA_LABEL.STOP,
            // ac freq
            EXTRA_LABEL.AC_MODE_OPTIONS,
            // ir light
            EXTRA_LABEL.LIGHT_OPTIONS,
            // motion detect
            EXTRA_LABEL.MOTION_OPTIONS
    };

    static final EXTRA_LABEL[] g_extraLabelsAcMode = new EXTRA_LABEL[] {
            EXTRA_LABEL.DAY_MODE,
            EXTRA_LABEL.NIGHT_MODE
    };

    /**
     * g_extraLabels lists the buttons in the order PATROL, STOP, AC mode options, light options,
     * motion options.
     */
    @Override
    public EXTRA_LABEL getExtraButtonLabel(int iIndex) {
       return ExtraButtons.getExtraButtonLabel(g_extraLabels, iIndex);
    }

    @Override
    public EXTRA_LABEL[] getExtraButtonList(String label)
    {
        // Returns the sub-list for each of the three option groups; any other label gets null.
        return EXTRA_LABEL.AC_MODE_OPTIONS.getLabel().equals(label) ? g_extraLabelsAcMode
                : EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(label) ? ExtraButtons.g_extraLabelsLight
                : EXTRA_LABEL.MOTION_OPTIONS.getLabel().equals(label) ? ExtraButtons.g_extraLabelsMotion
                : null;
    }

    @Override
    public boolean extraButtonKeyDown(EXTRA_LABEL label)
    {
        // The account follows the same username rule as setRelay. It shapes the patrol, stop and
        // day/night requests, while the light URL is always under /admin and motion under /config.
        String account = "users";
        boolean isAdmin = StringUtils.equals(getUsername(), "admin");
        if(isAdmin)
            account = "admin";

        String urlPath = null;

        boolean rc = false;

        switch(label)
        {
            // Patrol and stop return the PTZ result at once and skip the GET at the end.
            case PATROL:
                return sendPtzCmd(account, "move=patrol");

            case STOP:
                return sendPtzCmd(account, "move=stop");

            case DAY_MODE:
            case NIGHT_MODE:
            {
                // NIGHT_MODE sends night=1 and DAY_MODE sends night=0.
                boolean nightMode = label == EXTRA_LABEL.NIGHT_MODE;
                String onOff = (nightMode)? "1" : "0";
                urlPath = "/" + account + "/trigger.cgi?night=" + onOff;
            }

                break;

            case LIGHT_ON:
            case LIGHT_OFF:
            {
                // LIGHT_ON maps to irled=0 and LIGHT_OFF to irled=1, both with a schedule from
                // 00:01 to 23:59.
                int onOff = (label == EXTRA_LABEL.LIGHT_ON)? 0 : 1;
                urlPath = String.format("/admin/system.cgi?irled=%d&start_hr=00&start_min=01&end_hr=23&end_min=59", onOff);
            }
                break;

            case MOTION_ON:
            case MOTION_OFF:
            {
                // MOTION_ON sends enable=yes and MOTION_OFF sends enable=no.
                urlPath = String.format("/config/motion.cgi?enable=%1$s", (label == EXTRA_LABEL.MOTION_ON)? "yes" : "no");
            }
                break;
        }

        // Labels not handled above leave urlPath null and return false.
        if(urlPath != null)
        {
            String result = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + urlPath, getUsername(), getPassword(), 15000);
            rc = (result != null);
        }

        return rc;
    }

    /////////////////////////////////////////////////
    public static class CameraProvider extends CameraProviderInterface.ClassStub
    {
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
}
