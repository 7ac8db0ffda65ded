/*
 * Drives a camera whose RTSP and control ports must be found before use, then streams over RTSP
 * and sends pan, zoom and preset commands as XML messages over a raw TCP control socket. getPorts
 * finds both ports in one of two ways: by logging into the web pages with cookies, or, when the
 * index page returns 404, by asking a CGI for the control port and then querying the camera over
 * that socket. Found ports are cached per URL root in HostInfo. createControlIfNeeded opens and
 * authenticates the shared socket, and each control request goes through the length-prefixed
 * framing of sendReceiveServerPort. getBitmap chooses between the RTSP stream and a JPEG snapshot
 * and remembers in _iForceSnapshot which one worked, and that choice also selects the audio
 * source.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class CameraUnknownIpq1658X extends CameraStubRtsp implements AudioFfmpeg.PlaybackUrlCallback
{
    public static final String CAMERA_UNKNOWN_IPQ1658X = "IPQ1658X";
    final static String TAG = CameraUnknownIpq1658X.class.getSimpleName();

    static final int CAPABILITIES = 37151;
    
    public static class CameraProvider extends CameraProviderInterface.ClassStub
    {
        public CameraProvider(String make, String model)
        {
            super(make, model, CAPABILITIES);
        }

        @Override
        public String getComment()
        {
            return "Enter stream number in Ch.# field. Use stream 3 if rtsp has issues.";
        }
        
        @Override
        public int getPortOverrideCount()
        {
            return 2;
        }
        @Override
        public String getPortOverrideName(int portOverrideIdx)
        {
            // Two overrides, indexes 0 and 1; the names returned here are the keys getPorts reads
            // from getPortOverrides, so they must stay in step.
            switch (portOverrideIdx)
            {
            case 0:
                return "RTSP";
            case 1:
                return "SERVER";
            }
            return null;
        }
    }

    static public CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
    {
        return new CameraProviderInterface.CompatibleMakeModel[] {
            new CameraProviderInterface.CompatibleMakeModel("SaferGuard", "SaferGuard SG-8150", CAMERA_UNKNOWN_IPQ1658X),
            new CameraProviderInterface.CompatibleMakeModel("AOTE", "AOTE W6409G-B", CAMERA_UNKNOWN_IPQ1658X),
        };
    }
    /**
     * %1$s is empty for stream 1 and "cif" for any other stream, giving /mpeg4 or /mpeg4cif.
     */
    final static String URL_PATH_RTSP = "/mpeg4%1$s";
    /**
     * -1 means not yet found; getPorts fills both from HostInfo, the web pages, the control socket
     * or the user overrides.
     */
    int _iRtspPort = -1;
    int _iServerPort = -1;
    /**
     * Encoded snapshot path; getSnapshot decodes it with EncodingUtils.decodeVar before appending
     * it to the URL root.
     */
    static final String URL_PATH_IMAGE = "_.-*kpknNNRBMMB2MsAh5EHSAvGwMDATpgCBcCUX8=";

    public CameraUnknownIpq1658X(CameraProviderInterface delegate, String urlRoot, String username, String password)
    {
        super(delegate, urlRoot, username, password);
    }
    
    /**
     * Tri-state: -1 unknown, 1 use snapshots (and FFmpeg audio), 0 use the RTSP stream; getBitmap
     * settles it from the first attempts.
     */
    int _iForceSnapshot = -1;
    @Override
    public void setCamInstance(String instance)
    {
        super.setCamInstance(instance);
        // Stream 3 is the one the provider comment suggests when RTSP has issues, and it forces
        // snapshot mode from the start.
        if ("3".equals(instance))
            _iForceSnapshot = 1;
    }

    /**
     * Returns true once a port is known, including when only the server port is known, so callers
     * check _iRtspPort or _iServerPort again themselves.
     */
    boolean getPorts()
    {
        // Reuses ports cached in HostInfo by an earlier call for the same URL root; the server
        // port is stored as text in _miscString.
        if (_iRtspPort < 0)
        {
            HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
            if (hostInfo._iMediaPort > 0)
            {
                _iRtspPort = hostInfo._iMediaPort;
                _iServerPort = StringUtils.toint(hostInfo._miscString, -1);
            }
        }
        if (_iRtspPort > 0)
            return true;
        // Returning here on a known server port also ends the recursion when the 404 branch below
        // calls createControlIfNeeded, which calls getPorts again.
        if (_iServerPort > 0)
            return true;
        try
        {
            // Redirects are off so the Set-Cookie header of the index page itself is captured; the
            // finally block turns them back on for every exit path.
            WebCamUtils.setAllowRedirect(false);
            String url = m_strUrlRoot + "/index.asp";
            List<Header> headers = new ArrayList<Header>();
            String sResult = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), null, 15000, headers);
            if (sResult != null)
            {            
                String cookie = WebCamUtils.getCookie(headers);
                // Without a session cookie the login flow cannot go on, so discovery fails.
                if (StringUtils.isEmpty(cookie))
                    return false;
                url = m_strUrlRoot + "/html/login.asp?lang=en_us";
                String postData = String.format("checkname=d&user=%1$s&password=%2$s&sub=Login", 
                    getUsernameUrlEncoded(), getPasswordUrlEncoded());
                headers = new ArrayList<Header>();
                headers.add(new Header("Cookie", cookie));
                List<Header> responseHeaders = new ArrayList<Header>();
                String content = WebCamUtils.postWebCamTextManual(url, getUsername(), getPassword(), headers, 15000, postData, responseHeaders);
                String cookie2 = WebCamUtils.getCookie(responseHeaders);
                // A second cookie from the login POST marks success; without it, a "Wrong
                // Password" page is recorded as HTTP 401 so callers see an authentication failure.
                if (StringUtils.isEmpty(cookie2))
                {
                    if (StringUtils.contains(content, "Wrong Password"))
                        WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
                    return false;
                }
                url = m_strUrlRoot + "/html/vlcplayer.asp?lang=en_us";
                headers.clear();
                // The player page needs both cookies joined with "; ".
                headers.add(new Header("Cookie", cookie + "; " + cookie2));
                sResult = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), headers, 15000, null);
                int sn;
                // Ports parsed from the page are replaced by user overrides when those are
                // positive; a missing or unparsable value becomes -1.
                _iRtspPort = StringUtils.toint(StringUtils.getValueBetween(sResult, "portmsg=\"", "\""), -1);
                sn = StringUtils.toint(getPortOverrides().get("RTSP"), -1);
                if (sn > 0)
                    _iRtspPort = sn;
                _iServerPort = StringUtils.toint(StringUtils.getValueBetween(sResult, "ServerPort\" VALUE=\"", "\""), -1);
                sn = StringUtils.toint(getPortOverrides().get("SERVER"), -1);
                if (sn > 0)
                    _iServerPort = sn;
            }
            else if (WebCamUtils.getLastUrlResponse().getStatusCode() == 404)
            {
                // A 404 on index.asp selects the second discovery path: this CGI returns the
                // control port as plain text, and its query parameter is sent as-is.
                _iServerPort = StringUtils.toint(WebCamUtils.loadWebCamTextManual(
                    m_strUrlRoot + "/cgi-bin/getptzport.cgi?t=1415274598621",
                    getUsername(), getPassword(), 15000), -1);
                int sn = StringUtils.toint(getPortOverrides().get("SERVER"), -1);
                if (sn > 0)
                    _iServerPort = sn;
                if (_iServerPort > 0)
                {
                    if (createControlIfNeeded())
                    {
                        String request = "<?xml version=\"1.0\" encoding=\"GB2312\" ?><XML_TOPSEE><MESSAGE_HEADER Msg_type=\"SYSTEM_CONFIG_GET_MESSAGE\" Msg_code=\"600\" Msg_flag=\"0\"/><MESSAGE_BODY/></XML_TOPSEE>";
                        // Asks for the system config over the control socket up to three times,
                        // stopping once VideoPort or an override gives a positive RTSP port.
                        for (int i = 0; i < 3; i++)
                        {
                            String response = sendReceiveServerPort(request);
                            _iRtspPort = StringUtils.toint(StringUtils.getValueBetween(response, "VideoPort=\"", "\""), -1);
                            sn = StringUtils.toint(getPortOverrides().get("RTSP"), -1);
                            if (sn > 0)
                                _iRtspPort = sn;
                            if (_iRtspPort > 0)
                                break;
                        }
                    }
                }
            }
            else
            {
                // Any other failed page load takes the port of the URL root itself as the RTSP
                // port and reports success.
                Ptr<Integer> pPort = new Ptr<Integer>();
                WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot, -1, null, pPort, null);
                _iRtspPort = pPort.get();
                return true;
            }
        }
        finally
        {
            WebCamUtils.setAllowRedirect(true);
            // Only a positive RTSP port is cached, together with the server port (possibly -1), so
            // the next call returns early at the top.
            if (_iRtspPort > 0)
            {
                HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
                hostInfo._iMediaPort = _iRtspPort;
                hostInfo._miscString = Integer.toString(_iServerPort);
            }
        }
        return _iRtspPort > 0;
    }
    
    @Override
    protected String getRtspUrl(int width, int height, boolean bForeground)
    {
        boolean fValid = getPorts();
        // getPorts may succeed with only the server port, leaving _iRtspPort at -1, so the port is
        // checked again here.
        if (fValid)
            fValid = _iRtspPort >= 0;
        if (!fValid)
            return null;
        String url = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(m_strUrlRoot, _iRtspPort);
        // Example: instance "1" appends /mpeg4; instance "2" appends /mpeg4cif.
        url += String.format(URL_PATH_RTSP, StringUtils.equals(m_strCamInstance, "1") ? "" : "cif");
        return convertHttpUrlToRtsp(url, getUsername(), getPassword(), true, false);
    }

    /**
     * Shared control connection, opened and authenticated by createControlIfNeeded and dropped by
     * closeControl on framing or I/O errors and in lostFocus.
     */
    Socket _sControl;

    /**
     * Four-byte header that starts each control frame in both directions; replies are checked
     * against its first two bytes only.
     */
    static final byte[] PTZ_PACKET_PREFIX = new byte[] {0x58, (byte)0x91, 0x58, 0x51, };
    void closeControl()
    {
        if (_sControl != null)
        {
            CloseUtils.close(_sControl);
            _sControl = null;
        }
    }
    /**
     * A frame is an 8-byte header (the prefix plus a little-endian payload length at offset 4)
     * followed by the payload. Returns null when there is no socket or no request, on a short
     * read, or on a bad header.
     */
    String sendReceiveServerPort(String request)
    {
        String ret = null;
        if (_sControl != null && request != null)
        {
            try
            {
                InputStream is = _sControl.getInputStream();
                OutputStream os = _sControl.getOutputStream();
                byte[] buffer = new byte[1024];
                System.arraycopy(PTZ_PACKET_PREFIX, 0, buffer, 0, PTZ_PACKET_PREFIX.length);
                // The request must encode to at most 1016 bytes to fit after the header in the
                // 1024-byte buffer; a longer one throws, and the catch closes the socket.
                byte[] data = request.getBytes();
                ByteUtils.writeIntTo4BytesLittleEndian(data.length, buffer, 4);
                System.arraycopy(data, 0, buffer, 8, data.length);
                os.write(buffer, 0, 8 + data.length);
                // The reply header is read into the same buffer, overwriting the sent frame.
                int nRead = ResourceUtils.readIntoBuffer(is, buffer, 0, 8);
                if (nRead < 8)
                    return null;
                if (buffer[0] != PTZ_PACKET_PREFIX[0] || buffer[1] != PTZ_PACKET_PREFIX[1])
                    return null;
                int chunkSize = ByteUtils.convert4BytesLittleEndianToInt(buffer, 4);
                // Example: a length field of 2000 exceeds the 1024-byte buffer, so the reply
                // cannot be read in full and the socket is closed.
                if (chunkSize < 0 || chunkSize > buffer.length)
                {
                    closeControl();
                    return null;
                }
                nRead = ResourceUtils.readIntoBuffer(is, buffer, 0, chunkSize);
                // A short payload read returns null but, unlike an oversize length, keeps the
                // socket open.
                if (nRead < chunkSize)
                    return null;
                ret = new String(buffer, 0, chunkSize);
            }
            catch (Exception e)
            {
                closeControl();
            }
        }
        return ret;
    }
    /**
     * Returns true at once when a socket is open; otherwise it needs a server port from getPorts,
     * then connects and authenticates.
     */
    boolean createControlIfNeeded()
    {
        boolean fValid = _sControl != null;
        if (!fValid)
        {
            fValid = getPorts();
            if (fValid)
                fValid = _iServerPort >= 0;
            if (fValid)
            {
                try
                {
                    String url = WebCamUtils.changeToOptionalHttpAndPort(m_strUrlRoot, _iServerPort);
                    _sControl = WebCamUtils.createSocketAndConnect(url, _iServerPort, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
                    // Credentials are XML-escaped so that quotes or angle brackets cannot break
                    // the attributes.
                    String request = String.format(
                                "<?xml version=\"1.0\" encoding=\"GB2312\" ?>" +
                                "<XML_TOPSEE><MESSAGE_HEADER " +
                                "Msg_type=\"USER_AUTH_MESSAGE\" " +
                                "Msg_code=\"CMD_USER_AUTH\" " +
                                "Msg_flag=\"0\"/>" +
                                "<MESSAGE_BODY>" +
                                "<USER_AUTH_PARAM " +
                                "Username=\"%1$s\" " +
                                "Password=\"%2$s\"/>" +
                                "</MESSAGE_BODY>" +
                                "</XML_TOPSEE>", EncodingUtils.xmlEscape(getUsername(), true), EncodingUtils.xmlEscape(getPassword(), true));
                    for (int i = 0; i < 3; i++)
                    {
                        String response = sendReceiveServerPort(request);
                        // Authentication succeeds when the reply carries a Sessionid attribute.
                        // There are up to three tries, and once an error has closed the socket,
                        // each later try gets null.
                        fValid = StringUtils.getValueBetween(response, "Sessionid=\"", "\"") != null;
                        if (fValid)
                            break;
                    }
                }
                catch (Exception e)
                {
                    // connection failed; the socket is closed below
                    fValid = false;
                }
                finally
                {
                    // A failure leaves no half-open socket, so the next call starts over.
                    if (!fValid)
                        closeControl();
                }
            }
        }
        return fValid;
    }
    
    Bitmap getSnapshot(int maxWidth, int maxHeight, boolean bForeground)
    {
        // The scale factor comes from the shared scale state and is passed to the bitmap loader;
        // maxWidth and maxHeight are not used.
        int inSampleSize = getScaleState().getScaleDown(bForeground);
        String url = m_strUrlRoot + EncodingUtils.decodeVar(URL_PATH_IMAGE);
        return WebCamUtils.loadWebCamBitmapManual(url, getUsername(), getPassword(), inSampleSize);
    }
    
    @Override
    public Bitmap getBitmap(int maxWidth, int maxHeight, boolean bForeground)
    {
        // Goes to the stream first when in the foreground or when stream mode is settled, unless
        // snapshot mode is settled. Example: a background call with state -1 tries a snapshot; a
        // hit sets 1 and returns it, a miss sets 0 and falls through to the stream.
        if ((bForeground || _iForceSnapshot == 0) && _iForceSnapshot != 1)
        {
            // fall through
        }
        else 
        {
            Bitmap ret = getSnapshot(maxWidth, maxHeight, bForeground);
            // In the foreground this branch is reached only when the state is already 1, so only
            // background calls settle the state here.
            if (!bForeground && _iForceSnapshot < 0)
                _iForceSnapshot = ret != null ? 1 : 0;
            // In snapshot mode a null is returned as is, without trying the stream.
            if (ret != null || _iForceSnapshot == 1)
                return ret;
        }
        Bitmap ret = super.getBitmap(maxWidth, maxHeight, bForeground);
        // A working stream settles stream mode. A failed stream falls back to a snapshot unless
        // stream mode is already settled, and the snapshot result settles the state if it is still
        // unknown.
        if (ret != null && _iForceSnapshot < 0)
            _iForceSnapshot = 0;
        else if (ret == null && _iForceSnapshot != 0)
        {
            ret = getSnapshot(maxWidth, maxHeight, bForeground);
            if (_iForceSnapshot < 0)
                _iForceSnapshot = ret != null ? 1 : 0;
        }
        return ret;
    }

    @Override
    public void lostFocus()
    {
        super.lostFocus();
        closeControl();
        // Resetting a server-only discovery to 0 skips the early return in getPorts, so the ports
        // are looked up again on the next use.
        if (_iRtspPort <= 0 && _iServerPort > 0)
            _iServerPort = 0;
    }

    /**
     * Sends one PTZ_CMD with the same speed for pan and tilt, opening the control socket if
     * needed; success means any reply frame arrived, and its content is not checked.
     */
    boolean sendPtzCommand(String action, int speed)
    {
        boolean fOk = createControlIfNeeded();
        if (fOk)
        {
            String request = String.format(
                "<?xml version=\"1.0\" encoding=\"GB2312\" ?>" +
                "<XML_TOPSEE>" +
                "<MESSAGE_HEADER " +
                "Msg_type=\"PTZ_CONTROL_MESSAGE\" " +
                "Msg_code=\"PTZ_CMD\" " +
                "Msg_flag=\"0\"/>" +
                "<MESSAGE_BODY>" +
                "<xml>" +
                "<cmd>%1$s</cmd>" +
                "<panspeed>%2$d</panspeed>" +
                "<tiltspeed>%2$d</tiltspeed>" +
                "</xml>" +
                "</MESSAGE_BODY>" +
                "</XML_TOPSEE>", action, speed);
            String response = sendReceiveServerPort(request);
            fOk = response != null;
        }
        return fOk;
    }

    @Override
    public boolean setPreset(int preset)
    {
        boolean fOk = createControlIfNeeded();
        if (fOk)
        {
            // Stores the current position under the given preset number with flag 1; gotoPreset
            // sends the same message with callpreset.
            String request = String.format(
                "<?xml version=\"1.0\" encoding=\"GB2312\" ?>" +
                "<XML_TOPSEE>" +
                "<MESSAGE_HEADER " +
                "Msg_type=\"PTZ_CONTROL_MESSAGE\" " +
                "Msg_code=\"PTZ_CMD\" " +
                "Msg_flag=\"0\"/>" +
                "<MESSAGE_BODY>" +
                "<xml>" +
                "<cmd>setpreset</cmd>" +
                "<preset>%1$d</preset>" +
                "<flag>1</flag>" +
                "</xml>" +
                "</MESSAGE_BODY>" +
                "</XML_TOPSEE>", preset);
            String response = sendReceiveServerPort(request);
            fOk = response != null;
        }
        return fOk;
    }

    @Override
    public boolean gotoPreset(int preset)
    {
        boolean fOk = createControlIfNeeded();
        if (fOk)
        {
            String request = String.format(
                "<?xml version=\"1.0\" encoding=\"GB2312\" ?>" +
                "<XML_TOPSEE>" +
                "<MESSAGE_HEADER " +
                "Msg_type=\"PTZ_CONTROL_MESSAGE\" " +
                "Msg_code=\"PTZ_CMD\" " +
                "Msg_flag=\"0\"/>" +
                "<MESSAGE_BODY>" +
                "<xml>" +
                "<cmd>callpreset</cmd>" +
                "<preset>%1$d</preset>" +
                "<flag>1</flag>" +
                "</xml>" +
                "</MESSAGE_BODY>" +
                "</XML_TOPSEE>", preset);
            String response = sendReceiveServerPort(request);
            fOk = response != null;
        }
        return fOk;
    }
    
    @Override
    public boolean gotoHomePosition()
    {
        // Home uses the "back" command at speed 5.
        return sendPtzCommand("back", 5);
    }
    @Override
    public boolean panKeyDown(PanDirection direction)
    {
        boolean fOk = false;
        String command;
        // Directions other than the four arrows send nothing and return false.
        switch (direction)
        {
        case Left:
            command = "left";
            break;
        case Right:
            command = "right";
            break;
        case Up:
            command = "up";
            break;
        case Down:
            command = "down";
            break;
        default:
            command = null;
            break;
        }
        if (command != null)
            fOk = sendPtzCommand(command, 5);
        return fOk;
    }
    @Override
    public boolean panKeyUp(PanDirection direction)
    {
        // Releasing any arrow sends "stop" at the same speed 5, whatever the direction.
        return sendPtzCommand("stop", 5);
    }
    @Override
    public boolean zoomKeyDown(CameraInterface.ZOOM dir)
    {
        boolean fOk = false;
        String command;
        switch (dir)
        {
        case IN:
            command = "zoomtele";
            break;
        case OUT:
            command = "zoomwide";
            break;
        default:
            command = null;
            break;
        }
        // Zoom runs at speed 3, and zoomKeyUp stops it with "stop" at the same speed.
        if (command != null)
            fOk = sendPtzCommand(command, 3);
        return fOk;
    }
    @Override
    public boolean zoomKeyUp(CameraInterface.ZOOM dir)
    {
        return sendPtzCommand("stop", 3);
    }
    
    @Override
    public String getRtspPlaybackUrl()
    {
        boolean fValid = getPorts();
        if (fValid)
            fValid = _iRtspPort >= 0;
        if (!fValid)
            return null;
        String url = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(m_strUrlRoot, _iRtspPort);
        // Unlike getRtspUrl, this always uses the cif stream, whatever the instance.
        url += String.format(URL_PATH_RTSP, "cif");
        return convertHttpUrlToRtsp(url, getUsername(), getPassword(), true, false);
    }
    @Override
    public AudioStub createAudio()
    {
        AudioStub ret;
        // In snapshot mode getBitmap never reads the stream, so audio comes from AudioFfmpeg with
        // this class as its playback URL callback; otherwise the parent's audio is used.
        if (_iForceSnapshot != 1)
            ret = super.createAudio();
        else
            ret = new AudioFfmpeg(this, getUsername(), getPassword());
        return ret;
    }
}
