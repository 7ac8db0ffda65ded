/*
 * Fetches one still frame from a DVR over two TCP connections, a command socket on the configured
 * port and a media socket on a second port. getBitmap reads a greeting from the media socket and
 * builds a 146-byte start request in the shared read buffer from a fixed template, the channel,
 * the username, the password and one greeting byte. It sends the request on the command socket,
 * waits for a reply, skips a media header and decodes the extracted H.264 fragment into a Bitmap.
 * setCamInstance sets the channel that getBitmap writes, and the nested provider exposes port 5050
 * and one "Media" port override.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.h264.H264Utils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

public class CameraEverfocusEdvsEdvr extends CameraStubMpeg4
{
    final static String TAG = CameraEverfocusEdvsEdvr.class.getSimpleName();
    public static final String CAMERA_VONNIC = "Vonnic DK4264B";
    public static final String CAMERA_EDVS_EDVR = "Everfocus EDVS/EDVR";
    public static final String CAMERA_FALCO = "Falco EDVS/EDVR DVR";

    public static final String CAMERA_COPUK_INSPIRE_BLUE = "COP Security Inspire Blue DVR";
    public static final String CAMERA_SUPERCIRCUITS_DMR81U = "SuperCircuits DMR81U";
    public static final String CAMERA_GLOBETECK_GT8CH = "GlobeTeck GT-8CH";
    public static final String CAMERA_TELCA_K_DVR = "TELCA K-Series";
    public static final String CAMERA_ZMODO_9118_CMD = "Zmodo DVR-H9118V";


    final static int CAPABILITIES = 17;

    /**
     * Lists extra make/model pairs this driver serves, each mapped to one of the model-name
     * constants above.
     */
    static public CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
    {
        return new CameraProviderInterface.CompatibleMakeModel[]
        {
            new CameraProviderInterface.CompatibleMakeModel("Android", "Meye Pro", CAMERA_VONNIC),
            new CameraProviderInterface.CompatibleMakeModel("Revez", "Revez Z Series DVR", CAMERA_FALCO),
            new CameraProviderInterface.CompatibleMakeModel("Zmodo", "Zmodo ZMD-DC-SBN6", CAMERA_ZMODO_9118_CMD),
        };
    }

    public CameraEverfocusEdvsEdvr(CameraProviderInterface providerInterface, String strHostname,
                                   String strUsername, String strPassword)
    {
        super(providerInterface, strHostname, strUsername, strPassword);
        setCodec(0, 0);
    }

    @Override
    public void setCamInstance(String strInstanceData)
    {
        super.setCamInstance(strInstanceData);

        // Converts the one-based channel from the instance data to zero-based, so "3" gives 2;
        // null or empty input keeps the current value, which starts at 0.
        if (strInstanceData != null && strInstanceData.length() > 0)
            m_iChannel = StringUtils.toint(strInstanceData) - 1;
    }

    static final int DEFAULT_PORT = 5050;
    static final byte[] START_VIDEO_PACKET = {
        (byte)0x00,(byte)0x05,(byte)0x8E,(byte)0x00,(byte)0x00,(byte)0xA2,(byte)0x17,(byte)0x00,
        (byte)0x00,(byte)0x01,(byte)0x00,(byte)0x00,(byte)0x38,(byte)0x35,(byte)0x2E,(byte)0x35,
        (byte)0x33,(byte)0x2E,(byte)0x37,(byte)0x34,(byte)0x2E,(byte)0x32,(byte)0x33,(byte)0x37,
        (byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00
    };

    int m_iChannel;

    @Override
    public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground)
    {
        Bitmap bitmap = null;
        Socket sockCmd = null,  sockMedia = null;
        try       {
            byte[] buf = ResourceUtils.getReadBuf();

            // connect to command port
            Ptr<String> hostout = new Ptr<String>();
            Ptr<Integer> portout = new Ptr<Integer>();
            Ptr<Boolean> secure = new Ptr<Boolean>();
            int defaultPort = getProvider().getDefaultPort();
            WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot, defaultPort, hostout, portout, secure);
            sockCmd = WebCamUtils.createSocketAndConnect(hostout.get(), portout.get(),
                                secure.get(), WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
            InputStream isCmd = sockCmd.getInputStream();
            OutputStream osCmd = sockCmd.getOutputStream();

            // connect to media port (defaults to command port + 1000)
            String mediaPortOverride = getPortOverrides().get("Media");
            // Without a Media override the media port is the command port plus 1000, so 5050 gives
            // 6050.
            int mediaPort = WebCamUtils.getRealPort(StringUtils.toint(mediaPortOverride, portout.get() + 1000), secure);

            sockMedia = WebCamUtils.createSocketAndConnect(hostout.get(), mediaPort,
                                secure.get(), WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
            InputStream isMedia = sockMedia.getInputStream();


            // read media port greeting; byte 8 is echoed back in the start packet
            byte mysteryByte;
            // A short greeting returns null, and the finally block still closes both sockets.
            if(ResourceUtils.readIntoBuffer(isMedia, buf, 0, 12) < 12)
                return (null);
            mysteryByte = buf[8];

            // The shared buffer may hold earlier data, so the 146 request bytes are zeroed first;
            // the bytes after the username and the password then stay zero.
            Arrays.fill(buf, 0, 146, (byte)0);
            System.arraycopy(START_VIDEO_PACKET, 0, buf, 0, START_VIDEO_PACKET.length);
            // Puts the zero-based channel into byte 4 of the copied template.
            buf[4] = (byte)m_iChannel;

            byte[] authBuf = getUsername().getBytes();
            // The username starts at offset 42 (0x2A) and the password at offset 92 (0x5C), both
            // copied without a length field.
            System.arraycopy(authBuf, 0, buf, 0x2A, authBuf.length);
            authBuf = getPassword().getBytes();
            System.arraycopy(authBuf, 0, buf, 0x5C, authBuf.length);

            buf[142] = mysteryByte;

            // The request goes out on the command socket, although the byte placed at offset 142
            // came from the media socket.
            osCmd.write(buf, 0, 146);

            // Only the length of the 11-byte command reply is checked, and its content is ignored.
            if(ResourceUtils.readIntoBuffer(isCmd, buf, 0, 11) < 11)
                return (null);

            // Discards 48 bytes from the media stream ahead of the video data, and the count read
            // is not checked.
            ResourceUtils.readIntoBuffer(isMedia, buf, 0, 0x30);

            ByteArrayOutputStream baosH264Full = ResourceUtils.getBaBuf();

            // A false result from the helper, which copies the frame fragment into the reusable
            // byte buffer, makes the method return null.
            if(!H264Utils.readAndWriteH264StillFragment(isMedia, baosH264Full, 10000, 0x67, (byte)0x00, (byte)0x00, (byte)0x01, (byte)0xff, 12))
            {
                return (null);
            }

            byte[] b = baosH264Full.toByteArray();
            // With an offset of 0, decodeVideoFrame receives the whole collected fragment.
            int iAdjust = 0;
            bitmap = decodeVideoFrame(b, iAdjust, b.length-iAdjust, iWidth, iHeight);
        } catch (OutOfMemoryError e) {
            LastBitmapCache.clearCache();
            System.gc();
            Log.e(TAG, "OutOfMemoryError", e);
        } catch (Exception e) {
            Log.d(TAG, "failed to get everfocus edvs/edvr image", e);
        } finally {
            // Runs on every exit path, early null returns included, closing the media socket
            // before the command socket.
            CloseUtils.close(sockMedia);
            CloseUtils.close(sockCmd);
        }

        return (bitmap);
    }

    @Override
    public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpPortProbeInfo) {
        // Probes the fixed default command port 5050, not a configured or overridden port.
        return canConnectPort(tcpPortProbeInfo, DEFAULT_PORT, false, false, true);
    }

    /**
     * Describes the driver to the provider list: custom-port protocol, default port 5050 labelled
     * as the command port, and one port override.
     */
    static public class CameraProvider extends CameraProviderInterface.ClassStub
    {
        public CameraProvider(String strMake, String strModel)
        {
            super(strMake, strModel, CAPABILITIES);
        }

        @Override
        public CameraProviderInterface.PROTOCOL getProtocol() {
            return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
        }

        @Override
        public String getComment() {
            return "Default Command Port is 5050. Assumes Media Port is Command Port + 1000.";
        }

        @Override
        public int getDefaultPort() {
            return DEFAULT_PORT;
        }

        @Override
        public String getPortLabel() {
            return "Command Port";
        }

        @Override
        public int getPortOverrideCount() {
            return 1;
        }

        /**
         * Returns "Media" for any index, the key getBitmap reads from the port overrides.
         */
        @Override
        public String getPortOverrideName(int i) {
            return "Media";
        }

    }

}
