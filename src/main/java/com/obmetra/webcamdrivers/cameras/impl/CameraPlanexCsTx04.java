/*
 * Fetches frames from a camera that offers a binary TCP video session, with a fallback to HTTP
 * JPEG snapshots, and drives pan, zoom and presets through ptz.cgi. getBitmap logs on over a
 * socket whose port comes from camera_right.asp or a "Video" override, requests a frame and
 * decodes it as MJPEG. The socket and its stream stay open only across successful foreground
 * calls, and lostFocus closes them. When a socket frame request yields no image, m_bUseMjpeg is
 * cleared and nothing in this class sets it again, so later calls use snapshots. Preset names are
 * fetched once and cached for gotoPreset.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

public class CameraPlanexCsTx04 extends CameraInterface.Stub
{
    public static final String CAMERA_PLANEX_CS_TX04 = "Planex CS-TX04";
    public static final String CAMERA_GEMBIRD_CAM78IP = "Gembird CAM78IP";
    public static final String CAMERA_LEVELONE_FCS1020 = "LevelOne FCS-1020";
    public static final String CAMERA_EMINENT_EM4484 = "Eminent EM4484";

    /**
     * Exposes one port override, read by getBitmap under the name "Video"; every index returns
     * that name.
     */
    public static class CameraProvider extends CameraProviderInterface.ClassStub 
    {
        public CameraProvider(String strMake, String strModel)
        {
            super(strMake, strModel, CAPABILITIES);
        }

        @Override
        public int getPortOverrideCount()
        {
            return 1;
        }

        @Override
        public String getPortOverrideName(int nIdx)
        {
            return "Video";
        }
    }

    final static int CAPABILITIES = 269;
    final static String URL_PATH_IMAGE = "/snapshot.jpg";

    /**
     * _controlSocket and _is form one session: _is is the socket's stream, possibly wrapped in a
     * buffer, and lostFocus clears both.
     */
    Socket _controlSocket;
    InputStream _is;
    /**
     * Zero until the port has been found; once it is non-zero, neither the page lookup nor the
     * override is consulted again.
     */
    int _iPort;
    /**
     * Stays null after a failed fetch, so gotoPreset tries again on its next call.
     */
    String[] _presetNames;  // cached preset names
    /**
     * Starts in socket mode; getBitmap switches to snapshot mode after the first failed frame
     * request on an open socket.
     */
    boolean m_bUseMjpeg = true;

    public CameraPlanexCsTx04(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
    {
        super(provider, strUrlRoot, strUsername, strPassword);
    }

    @Override
    public Bitmap getBitmap(int nExpectedWidth, int nExpectedHeight, boolean bForeground) {
        Bitmap bmp = null;

        // Snapshot mode closes any leftover session and loads one JPEG over HTTP, scaled by the
        // sample size from the scale state.
        if (m_bUseMjpeg == false) {
            lostFocus();
            String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
            int nSampleSize = getScaleState().getScaleDown(bForeground);
            bmp = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), nSampleSize);
            return bmp;
        }

        if (_controlSocket == null) {

            // The port is the text from the `port = "` match up to the next quote in
            // camera_right.asp, or 4321 if that does not parse, and a Video override replaces
            // either. A failed page load or missing marker returns null without reaching the
            // snapshot fallback.
            if (_iPort == 0) {
                String strUrl = m_strUrlRoot + "/camera_right.asp";
                String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
                if (text == null)
                    return null;
                int nIdx = StringUtils.indexOf(text, "port = \"", 0, true);
                if (nIdx < 0)
                    return null;
                String strPort = text.substring(nIdx, text.indexOf("\"", nIdx));
                _iPort = StringUtils.toint(strPort, 4321);
                _iPort = StringUtils.toint(getPortOverrides().get("Video"), _iPort);
            }

            try 
            {
                _controlSocket = WebCamUtils.createSocketAndConnect(
                        WebCamUtils.changeToOptionalHttpAndPort(m_strUrlRoot, _iPort), _iPort, WebCamUtils.CONN_TIMEOUT, 15000);
                _is = _controlSocket.getInputStream();
                // Wrapping ensures the stream handed to the MJPEG reader supports mark and reset.
                if (_is.markSupported() == false) {
                    _is = new BufferedInputStream(_is, ResourceUtils.READBUF_SIZE);
                }
                OutputStream os = _controlSocket.getOutputStream();
                byte[] buf = ResourceUtils.getReadBuf();
                // The logon packet is 120 bytes: byte 3 is 1, the username starts at offset 4, one
                // zero byte follows, then the password; with the user "admin" the password starts
                // at offset 10.
                int stringLength = 120;
                Arrays.fill(buf, 0, stringLength, (byte)0);
                buf[3] = 1; // logon
                byte[] data = getUsername().getBytes();
                System.arraycopy(data, 0, buf, 4, data.length);
                int nOffset = 4 + data.length;
                ++nOffset;  // skip zero separator
                data = getPassword().getBytes();
                System.arraycopy(data, 0, buf, nOffset, data.length);
                // remaining bytes are zero
                os.write(buf, 0, stringLength);

                // response
                int bytesRead = _is.read(buf);
                // Logon succeeds only if a single read returns at least 4 bytes and bit 0x08 of
                // byte 3 is set; otherwise the session is closed and null returned without the
                // snapshot fallback.
                if (bytesRead < 4 || (buf[3] & 8) == 0) {
                    lostFocus();
                    return null;
                }
            }
            catch (Exception e) {
                lostFocus();
                return null;
            }
        }

        if (_controlSocket != null) {
            int nSampleSize = getScaleState().getScaleDown(bForeground);

            try {
                OutputStream os = _controlSocket.getOutputStream();
                byte[] buf = ResourceUtils.getReadBuf();
                int stringLength = 120;
                // Each frame is requested with a 120-byte packet of zeros except byte 3 = 0x0e,
                // then one MJPEG image is read up to END_MARKER_BINARY; any exception leaves bmp
                // null.
                Arrays.fill(buf, 0, stringLength, (byte)0);
                buf[3] = 0xe; // video request
                os.write(buf, 0, stringLength);
                bmp = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, nSampleSize, END_MARKER_BINARY, null, 0);
            } catch (Exception e) {

            }

            // The socket is kept only for an uninterrupted foreground stream that just
            // produced a frame.
            if (bmp == null || bForeground == false || Thread.currentThread().isInterrupted()) {
                lostFocus();
            }
        }

        // After a failed socket frame the driver switches to snapshots and retries once; the
        // recursion cannot repeat because the flag is now false and the snapshot branch returns
        // directly.
        if (bmp == null && m_bUseMjpeg) {
            m_bUseMjpeg = false;
            if (Thread.currentThread().isInterrupted() == false) {
                return getBitmap(nExpectedWidth, nExpectedHeight, bForeground);
            }
        }

        return bmp;
    }

    /**
     * Closes the buffered stream before the socket; getBitmap also calls it to reset after a
     * failure or a background request.
     */
    @Override
    public void lostFocus() {
        CloseUtils.close(_is);
        _is = null;

        CloseUtils.close(_controlSocket);
        _controlSocket = null;
    }

    /**
     * Posts gotoserverpresetname with the cached name at the one-based index, or the index itself
     * when that name is null or empty; index 3 without a name sends gotoserverpresetname=3. Any
     * non-null response counts as success.
     */
    @Override
    public boolean gotoPreset(int nOneBasedIndex) {
        if (_presetNames == null) {
            _presetNames = CameraUtils.getPresetNames(m_strUrlRoot, getUsername(), getPassword(), CameraUtils.PRESETNAMES_TYPE.CAMERA_LEFT_ASP);
        }

        String preset = _presetNames == null ? null : _presetNames[nOneBasedIndex - 1];
        if (preset == null || preset.length() == 0) {
            preset = Integer.toString(nOneBasedIndex);
        }

        String strUrl = m_strUrlRoot + "/camera-cgi/com/ptz.cgi";
        String postThis = "gotoserverpresetname=" + preset;

        String text = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), 15000, postThis);
        if (text == null)
            return false;

        return true;
    }

    /**
     * Each of the four directions sends a GET to ptz.cgi with move set and ptspeed=30; any other
     * direction sends nothing and returns false, as does a null response.
     */
    @Override
    public boolean panKeyDown(PanDirection direction) {
        String strUrl = null;

        switch(direction) {
        case Up:
            strUrl = m_strUrlRoot + "/camera-cgi/com/ptz.cgi?move=up&ptspeed=30";
            break;
        case Down:
            strUrl = m_strUrlRoot + "/camera-cgi/com/ptz.cgi?move=down&ptspeed=30";
            break;
        case Left:
            strUrl = m_strUrlRoot + "/camera-cgi/com/ptz.cgi?move=left&ptspeed=30";
            break;
        case Right:
            strUrl = m_strUrlRoot + "/camera-cgi/com/ptz.cgi?move=right&ptspeed=30";
            break;
        }

        if (strUrl != null) {
            String result = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
            if (result == null)
                return false;
            return true;
        }

        return false;
    }

    /**
     * Zoom in maps to zoom=2 and zoom out to zoom=1; the result reports only whether the request
     * returned text.
     */
    @Override
    public boolean zoomKeyDown(CameraInterface.ZOOM zoom) {
        String strUrl = null;

        switch(zoom) {
        case IN:
            strUrl = m_strUrlRoot + "/camera-cgi/com/ptz.cgi?zoom=2";
            break;
        case OUT:
            strUrl = m_strUrlRoot + "/camera-cgi/com/ptz.cgi?zoom=1";
            break;
        }

        if (strUrl != null) {
            String result = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
            if (result == null)
                return false;
            return true;
        }

        return false;
    }
}
