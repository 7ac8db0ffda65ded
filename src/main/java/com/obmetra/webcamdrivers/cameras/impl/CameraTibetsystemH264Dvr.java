/*
 * Fetches one still frame from a DVR over a custom two-socket TCP protocol. A binary handshake and
 * login happen on the control port, then a text login, subsession setup and real-time streaming
 * request happen on a data port. A fragment of the H.264 stream is written to a borrowed temp
 * file, converted natively to a BMP and decoded into a Bitmap. Device access is wrapped in
 * HostInfo's synchronized-access calls plus a lock on the HostInfo object, and every failure
 * yields null.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.h264.H264Utils;
import com.obmetra.h264.NativeLib;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.util.Arrays;

public class CameraTibetsystemH264Dvr extends CameraInterface.Stub
{
    /**
     * Control port used when the URL gives none; the data port defaults to this plus one, so 9092,
     * unless overridden.
     */
    static final int DEFAULT_PORT = 9091;
    static final int CAPABILITIES = 17;

    static final String TAG = CameraTibetsystemH264Dvr.class.getSimpleName();

    public static final String CAMERA_HR_DVR = "Tibetsystem H.264 DVR";
    public static final String CAMERA_SWANN_DVR16_8900 = "Swann DVR16-8900";
    public static final String CAMERA_EYEMAX_HX16 = "EYEMAX HX-16 DVR";
    public static final String CAMERA_LG_LE1004 = "LG LE1004";

    public static class CameraProvider extends CameraProviderInterface.ClassStub
    {
        public CameraProvider(String strCategory, String strModel)
        {
            super(strCategory, strModel, CAPABILITIES);
        }

        public String getComment() {
            return "The default Control Port is 9091.";
        }
        public int getDefaultPort() {
            return DEFAULT_PORT;
        }
        public String getPortLabel() { return "Control Port"; }
        /**
         * One override is exposed, and its name "Data" is the key getBitmap looks up in
         * getPortOverrides(), so the two must stay in step.
         */
        public int getPortOverrideCount() {
            return 1;
        }
        public String getPortOverrideName(int iIndex) {
            return "Data";
        }
        public PROTOCOL getProtocol() {
            return PROTOCOL.CUSTOM_PORT;
        }
    }

    /**
     * Set only in setCamInstance from CameraHr04Dvr2.getCamInstanceHex, and inserted after "v0x"
     * in the streaming_realtime channel flags, so setCamInstance must run before getBitmap.
     */
    String _hexCamInstance;

    public CameraTibetsystemH264Dvr(CameraProviderInterface cpi, String strUrl, String strUsername, String strPassword)
    {
        super(cpi, strUrl, strUsername, strPassword);
        getScaleState().setInitialScaleDown(1, 1);
    }

    public void setCamInstance(String strCamInstance) {
        super.setCamInstance(strCamInstance);
        _hexCamInstance = CameraHr04Dvr2.getCamInstanceHex(strCamInstance);
    }

    /**
     * Returns null on a short or wrong greeting, a failed reply, rejected credentials, a missing
     * frame, a failed native conversion or any exception; w and h are unused, and only bForeground
     * affects the decode scale.
     */
    public Bitmap getBitmap(int w, int h, boolean bForeground)
    {
        FileOutputStream fosWriteDst = null;
        Socket sock = null;
        Socket dataSock = null;

        // Once a temp name is borrowed, the outer finally returns it on every exit path, including
        // early returns.
        String strBorrowedFilenameNoExt = null;
        try {
            Ptr<String> phost = new Ptr<String>();
            Ptr<Integer> pport = new Ptr<Integer>();
            Ptr<Boolean> pbSecure = new Ptr<Boolean>();

            WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot, getProvider().getDefaultPort(), phost, pport, pbSecure);

            HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, getClass());
            // A null thread means access was not granted, and the fetch stops before any socket
            // opens; once granted, the inner finally always ends it.
            Thread threadSync = hi.startSynchronizedAccess();
            if (threadSync == null) {
                return null;
            }

            String strFH264Filename = null;
            try {
                synchronized (hi) {
                    sock = WebCamUtils.createSocketAndConnect(phost.get(), pport.get(), pbSecure.get(),
                            WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
                    InputStream is = sock.getInputStream();
                    OutputStream os = sock.getOutputStream();

                    byte[] rgbybuf = ResourceUtils.getReadBuf();

                    // verify this is the right endpoint and login
                    int iRead = is.read(rgbybuf);
                    // The device greets first on the control port, and fewer than 8 bytes is
                    // treated as the wrong endpoint.
                    if (iRead < 8) {
                        return null;
                    }
                    // The handshake is an 8-byte zeroed packet with byte 3 set to 2 and byte 6 set
                    // to 1.
                    Arrays.fill(rgbybuf, 0, 8, (byte) 0);
                    // send handshake
                    rgbybuf[3] = 2;
                    rgbybuf[6] = 1;
                    os.write(rgbybuf, 0, 8);
                    // send user/pass
                    Arrays.fill(rgbybuf, 0, 64, (byte) 0);
                    // Byte 0 holds the username length and the name starts at offset 4; the
                    // password length byte follows the name and the password starts 4 bytes later.
                    // For a 5-byte username the length byte is at 9, the password at 13, and 13
                    // plus the password length bytes are sent.
                    byte[] rgbyUser = getUsername().getBytes();
                    rgbybuf[0] = (byte)rgbyUser.length;
                    System.arraycopy(rgbyUser, 0, rgbybuf, 4, rgbyUser.length);
                    int iUsernameOffset = 4 + rgbyUser.length;
                    byte[] rgbyPass = getPassword().getBytes();
                    rgbybuf[iUsernameOffset] = (byte)rgbyPass.length;
                    System.arraycopy(rgbyPass, 0, rgbybuf, iUsernameOffset+4, rgbyPass.length);
                    os.write(rgbybuf, 0, iUsernameOffset+4+rgbyPass.length);
                    // acknowledge login
                    iRead = is.read(rgbybuf);
                    if (iRead <= 0) {
                        return null;
                    }
                    // A single zero byte acknowledges the login reply; the next read only drains
                    // whatever the device sends, and its count is ignored.
                    rgbybuf[0] = 0;
                    os.write(rgbybuf, 0, 1);
                    // swallow any immediate replies
                    iRead = is.read(rgbybuf);

                    // change to video streaming mode
                    int iDataPort = pport.get() + 1;
                    // The data port is the control port plus one unless the "Data" override parses
                    // as an integer, so control 9091 with no override gives 9092, which then goes
                    // through getRealPort with the secure flag.
                    String strDataPort = getPortOverrides().get("Data");
                    iDataPort = StringUtils.toint(strDataPort, iDataPort);
                    iDataPort = WebCamUtils.getRealPort(iDataPort, pbSecure);

                    dataSock = WebCamUtils.createSocketAndConnect(phost.get(), iDataPort, pbSecure.get(),
                            WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);

                    InputStream dataIs = dataSock.getInputStream();
                    OutputStream dataOs = dataSock.getOutputStream();

                    // data port greeting must start with 'N'
                    iRead = dataIs.read(rgbybuf);
                    // The data port greeting must be at least 8 bytes and begin with 'N'.
                    if (iRead < 8 || rgbybuf[0] != 'N') {
                        return null;
                    }

                    // login on the data port
                    Arrays.fill(rgbybuf, 0, 64, (byte) 0);
                    // Data port commands are newline-separated text ending in one zero byte, which
                    // is why length+1 bytes are written from the zero-filled buffer.
                    String str = "login\nid=" + getUsername() + "\npw=" + getPassword();
                    byte[] rgbyLogin = str.getBytes();
                    System.arraycopy(rgbyLogin, 0, rgbybuf, 0, rgbyLogin.length);
                    dataOs.write(rgbybuf, 0, rgbyLogin.length+1);
                    iRead = dataIs.read(rgbybuf);
                    // Byte 8 equal to '0' marks a successful data port reply; any other value ends
                    // the fetch with no frame file, so the result is null.
                    if (iRead > 0 && rgbybuf[8] == '0') {
                        // we got a reply
                        str = new String(rgbybuf, 0, iRead);
                        // The session key runs from offset 14 to the next newline; if no newline
                        // follows, substring throws and the outer catch returns null. A key of "0"
                        // is recorded as HTTP 401 in the last URL response.
                        int iLeftKey = 14;
                        int ixRightKey = str.indexOf('\n', iLeftKey);
                        String strKey = str.substring(iLeftKey, ixRightKey);
                        if (strKey.equals("0")) {
                            WebCamUtils.getLastUrlResponse().set(null, HttpURLConnection.HTTP_UNAUTHORIZED, -1, null);
                            return null;
                        }
                        Arrays.fill(rgbybuf, 0, 64, (byte) 0);
                        str = "subsession_setup\nkey=" + strKey;
                        System.arraycopy(str.getBytes(), 0, rgbybuf, 0, str.length());
                        dataOs.write(rgbybuf, 0, str.length()+1);

                        iRead = dataIs.read(rgbybuf);
                        if (iRead > 0 && rgbybuf[8] == '0') {
                            Arrays.fill(rgbybuf, 0, 64, (byte) 0);
                            StringUtils.toint(m_strCamInstance, 1);

                            // The chflags value embeds _hexCamInstance after "v0x"; its other
                            // fields are fixed.
                            str = "streaming_realtime\nchflags=v0x" + _hexCamInstance + ",a0x0,t0xffffffff,";

                            System.arraycopy(str.getBytes(), 0, rgbybuf, 0, str.length());
                            dataOs.write(rgbybuf, 0, str.length()+1);

                            iRead = dataIs.read(rgbybuf);
                            if (iRead > 0 && rgbybuf[8] == '0') {
                                // The borrowed base name gets ".raw" for the stream fragment and
                                // ".bmp" for the converted image.
                                strBorrowedFilenameNoExt = H264Utils.borrowTempCacheBitmapFilename();
                                strFH264Filename = strBorrowedFilenameNoExt + ".raw";
                                fosWriteDst = new FileOutputStream(strFH264Filename);
                                // The copy from the data stream into the raw file must succeed, or
                                // the fetch returns null.
                                if (!H264Utils.readAndWriteH264StillFragment(dataIs, fosWriteDst)) {
                                    return null;
                                }
                                // The raw file is closed before native code reads it.
                                CloseUtils.close(fosWriteDst);

                                // cleanup
                                Arrays.fill(rgbybuf, 0, 64, (byte) 0);
                                // streaming_stop is sent before the sockets close; the outer
                                // finally closes them again on every path.
                                str = "streaming_stop";
                                System.arraycopy(str.getBytes(), 0, rgbybuf, 0, str.length());
                                dataOs.write(rgbybuf, 0, str.length()+1);

                                // close data sock
                                CloseUtils.close(dataSock);
                                dataSock = null;
                                // close control sock
                                CloseUtils.close(sock);
                            }
                        }
                    }
                }
            }
            finally {
                hi.endSynchronizedAccessViaUrlRoot();
            }

            // Null here means a protocol step failed before the raw file was created.
            if (strFH264Filename == null) {
                return null;
            }

            String strBmp = strBorrowedFilenameNoExt + ".bmp";
            File fileBmp = new File(strBmp);
            // Removes a stale BMP from earlier use of the same borrowed name, so the exists()
            // check below sees only output from this conversion.
            fileBmp.delete();

            BitmapFactory.Options decodeOptions = WebCamUtils.getScaleDownOptions(getScaleState().getScaleDown(bForeground));
            // Native conversion runs under the WebCamUtils class lock; a return of 0 with the BMP
            // present counts as success, and the file is decoded at the foreground or background
            // scale-down.
            synchronized (WebCamUtils.class)
            {
                int iRet = NativeLib.getNativeLib().extractRawH264StillToBmp(strFH264Filename, strBmp, 0);
                if (iRet == 0 && fileBmp.exists()) {
                    Bitmap bmp = BitmapFactory.decodeFile(strBmp, decodeOptions);
                    return bmp;
                }
            }
            return null;
        }
        catch (OutOfMemoryError e)
        {
            // The bitmap cache is cleared and a GC requested so later fetches have room; execution
            // then falls through to return null.
            LastBitmapCache.clearCache();
            System.gc();
            Log.e(TAG, "OutOfMemoryError", e);
        }
        catch (Exception e)
        {
            Log.d(TAG, "failed to get tibetsystem dvr image", e);
        }
        finally
        {
            // Runs on every path; on success the control socket and file stream were already
            // closed once above.
            CloseUtils.close(sock);
            CloseUtils.close(dataSock);
            CloseUtils.close(fosWriteDst);

            if (strBorrowedFilenameNoExt != null) {
                H264Utils.returnTempCacheBitmapFilename(strBorrowedFilenameNoExt);
            }
        }
        return null;
    }

    public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpPortFromEditable)
    {
        // Probes the default control port, not the data port.
        return canConnectPort(tcpPortFromEditable, DEFAULT_PORT, false, false, true);
    }

    public boolean needsPossibleDeinterlace() {
        return true;
    }
}
