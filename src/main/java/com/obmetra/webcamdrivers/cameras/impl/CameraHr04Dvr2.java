/*
 * Streams MJPEG frames from a DVR over two TCP connections. A control socket reads an 8-byte
 * greeting and sends a binary login. A data socket, on the control port plus one unless the "Data"
 * override is set, runs a text exchange: login, then subsession_setup with the returned key, then
 * streaming_realtime with a channel bitmask, and frames are then read from it. Both sockets and
 * the data stream are fields reused across calls, and a failure or a null frame makes lostFocus
 * close all of them so both handshakes run again. Access per host is serialized through HostInfo
 * around the whole exchange.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.HexUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

public class CameraHr04Dvr2 extends CameraInterface.Stub {
    
    static final String TAG = "CameraHr04Dvr2";
    
    static final int DEFAULT_PORT = 9091;
    
    public static final String CAMERA_IMOTION_DVR_2 = "imotion DVR v5.5.4+";
    public static final String CAMERA_EYEMAX_9000_2 = "EYEMAX 9000 v5.5.4+";

    public static final String CAMERA_HR04_DVR_2 = "HR04 DVR v5.5.4+";
    
    public static final String CAMERA_TIBETSYSTEM_MAGICRADAR54 = "Tibetsystem MagicRadar 5.4";
    
    static final int CAPABILITIES = 17;
    
    String _hexCamInstance;
    
    /**
     * Turns a 1-based instance into a single-bit mask written in hex without leading zeros.
     * Instance "1" gives mask 1 and "1"; instance "6" gives 1 << 5 = 32 and "20". A non-numeric
     * instance counts as 1.
     */
    static public String getCamInstanceHex(String strInstance) {
        int nCode = StringUtils.toint(strInstance, 1) - 1;
        int nMask = 1 << nCode;
        StringBuilder sb = new StringBuilder();
        HexUtils.appendHex(sb, (byte) (nMask >> 24));
        HexUtils.appendHex(sb, (byte) (nMask >> 16));
        HexUtils.appendHex(sb, (byte) (nMask >> 8));
        HexUtils.appendHex(sb, (byte) nMask);
        int i;
        for (i = 0; i < 8; i++)
            if (sb.charAt(i) != '0') break;
        
        return i < 8 ? sb.substring(i) : "1";
    }
    
    @Override
    public void setCamInstance(String strCamInstance) {
        super.setCamInstance(strCamInstance);
        // The cached mask is only read when the data socket handshakes, so a changed instance
        // applies after the next reconnect.
        _hexCamInstance = getCamInstanceHex(strCamInstance);
    }
    
    
    public CameraHr04Dvr2(CameraProviderInterface provider, String strUrl, String strUsername, String strPassword) {
        super(provider,strUrl, strUsername, strPassword);

        getScaleState().setInitialScaleDown(1, 1);
    }
    
    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String brand,String model) {
            super(brand,model,CAPABILITIES);
        }
        public PROTOCOL getProtocol() {
            return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
        }
        public String getPortLabel() {
            return "Control Port";
        }
        public String getComment() {
            return String.format("Default Control Port is %1$d.",DEFAULT_PORT);
        }
        public int getDefaultPort() {
            return DEFAULT_PORT;
        }
        public int getPortOverrideCount() {
            return 1;
        }
        public String getPortOverrideName(int index) {
            return "Data";
        }
    }

    /**
     * Null means the connection has not been made yet or was closed by lostFocus.
     */
    Socket _sControl;
    Socket _sData;
    InputStream _isData;

    @Override
    public Bitmap getBitmap(int width,int height,boolean bForeground) {
        Bitmap ret = null;

        HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot,getClass());
        // If host access cannot be obtained, no socket is touched and the call returns null.
        if (hi.startSynchronizedAccess() == null) return null;

        try {
            synchronized (hi) {
                try {
                    do {
                        Ptr<String> phost = new Ptr<String>();
                        Ptr<Integer> pport = new Ptr<Integer>();
                        Ptr<Boolean> pssl = new Ptr<Boolean>();

                        // Splits the URL root into host, port and SSL flag, with the provider's
                        // default control port 9091 used when the URL gives none.
                        WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot,getProvider().getDefaultPort(),phost,pport,pssl);

                        if (_sControl == null) {
                            _sControl = WebCamUtils.createSocketAndConnect(phost.get(),pport.get(),pssl.get(),WebCamUtils.CONN_TIMEOUT,WebCamUtils.READ_TIMEOUT);

                            // log into control port
                            {
                                InputStream is = _sControl.getInputStream();
                                OutputStream os = _sControl.getOutputStream();

                                byte[] readbuf = ResourceUtils.getReadBuf();

                                // read feature
                                {
                                    // The control greeting must be 8 bytes with byte 2 equal to 1.
                                    if (ResourceUtils.readIntoBuffer(is,readbuf,0,8) < 8 || readbuf[2] != 1) {
                                        lostFocus();
                                        break;
                                    }
                                }
                                // send login
                                {
                                    byte[] bname = getUsername().getBytes();
                                    byte[] bpwd = getPassword().getBytes();
                                    
                                    // Body layout: a one-byte name length padded to 4 bytes, the
                                    // name, then the same for the password. "admin" with "1234"
                                    // gives 4 + 5 + 4 + 4 = 17 bytes, sent after a fixed 8-byte
                                    // header.
                                    Arrays.fill(readbuf,0,48,(byte)0);
                                    
                                    int nIndex = 0;
                                    readbuf[nIndex] = (byte)bname.length;
                                    nIndex += 4;
                                    System.arraycopy(bname, 0, readbuf, nIndex, bname.length);
                                    nIndex += bname.length;
                                    readbuf[nIndex] = (byte)bpwd.length;
                                    nIndex += 4;
                                    System.arraycopy(bpwd, 0, readbuf, nIndex, bpwd.length);
                                    nIndex += bpwd.length;
                                    
                                    {
                                        byte[] header = new byte[] {0,0,0,2,0,0,1,0};
                                        os.write(header);
                                    }
                                    
                                    os.write(readbuf,0,nIndex);
                                    
                                    // read reply
                                    {
                                        // Only end of stream counts as failure; the reply bytes
                                        // themselves are not checked.
                                        int nLen = ResourceUtils.readIntoBuffer(is, readbuf, 0, 8);
                                        if (nLen < 0) {
                                            lostFocus();
                                            break;
                                        }
                                    }
                                }
                            }
                        }

                        if (_sData == null) {
                            // With the default control port the data port is 9092. A numeric
                            // "Data" override replaces it, and getRealPort then adjusts it using
                            // the SSL flag.
                            int nChannelPort = pport.get() + 1;
                            String strChannelPort = getPortOverrides().get("Data");
                            nChannelPort = StringUtils.toint(strChannelPort,nChannelPort);
                            nChannelPort = WebCamUtils.getRealPort(nChannelPort,pssl);

                            _sData = WebCamUtils.createSocketAndConnect(phost.get(), nChannelPort,pssl.get(),WebCamUtils.CONN_TIMEOUT,WebCamUtils.READ_TIMEOUT);
                            _isData = _sData.getInputStream();

                            // The wrapped stream is kept in _isData, so every later frame read
                            // goes through the same buffer and never bypasses it.
                            if (!_isData.markSupported()) {
                                _isData = new BufferedInputStream(_isData,ResourceUtils.READBUF_SIZE);
                            }

                            OutputStream os = _sData.getOutputStream();
                            byte[] readbuf = ResourceUtils.getReadBuf();

                            // send login
                            {
                                // read 8 byte header starting with "NS"
                                {
                                    if (ResourceUtils.readIntoBuffer(_isData,readbuf,0,8) < 8 || readbuf[0] != 'N' || readbuf[1] != 'S') {
                                        lostFocus();
                                        break;
                                    }
                                }
                                
                                // Commands are newline-separated text; the final newline is
                                // replaced by a 0 byte before sending.
                                byte[] data = ("login" + "\n" +
                                        "id=" + getUsername() + "\n" +
                                        "pw=" + getPassword() + "\n").getBytes();
                                
                                data[data.length - 1] = 0;
                                os.write(data);
                                
                                // Each reply is taken from a single read() into readbuf, and byte
                                // 8 must be the character '0'.
                                int nLen = _isData.read(readbuf);
                                
                                if (nLen <= 0 || readbuf[8] != (int)'0') {
                                    lostFocus();
                                    break;
                                }

                                String strReply = new String(readbuf, 0, nLen);

                                final String kKeyTag = "key=";

                                int nTagIndex = strReply.indexOf(kKeyTag);

                                if (nTagIndex < 0) {
                                    lostFocus();
                                    break;
                                }

                                // The key runs from just after "key=" to the next newline. If no
                                // newline follows, substring throws, the catch below logs it and
                                // the connections are closed. A key of "0" is rejected.
                                String strKey = strReply.substring(nTagIndex + kKeyTag.length(),strReply.indexOf('\n',nTagIndex + kKeyTag.length()));

                                if ("0".equals(strKey)) {
                                    lostFocus();
                                    break;
                                }

                                data = ("subsession_setup" + "\n" +
                                        "key=" + strKey + "\n").getBytes();
                                data[data.length - 1] = 0;
                                os.write(data);
                                
                                nLen = _isData.read(readbuf);

                                if (nLen <= 0  || readbuf[8] != (int)'0') {
                                    lostFocus();
                                    break;
                                }

                                // channel mask in hex, e.g. chflags=j0x1,t0x28ffac8ffffffff
                                data = ("streaming_realtime" + "\n" +
                                        "chflags=j0x" + _hexCamInstance + ",t0x28ffac8ffffffff" + "\n").getBytes();
                                data[data.length - 1] = 0;
                                os.write(data);

                                nLen = _isData.read(readbuf);
                                if (nLen <= 0 || readbuf[8] != (int)'0')  {
                                    lostFocus();
                                    break;
                                }
                            }
                        }

                        // Once the handshakes are done, each call reads just the next frame from
                        // the open data stream.
                        int nScaleDown = getScaleState().getScaleDown(bForeground);
                        ret = WebCamUtils.readBitmapFromInputStreamMjpeg(_isData,false,nScaleDown,
                                CameraInterface.END_MARKER_BINARY,null,0);
                    }
                    while (false);
                }
                catch (Exception e) {
                    Log.d(TAG,"failed to get hr04 (2)",e);
                }
                finally {
                    // keep the connections open only while frames arrive
                    if (ret == null) lostFocus();
                }
            }
        }
        finally {
            // Runs even when the work above throws, so host access is always released.
            hi.endSynchronizedAccessViaUrlRoot();
        }
        return ret;
    }

    /**
     * Only the sockets are nulled. _isData is replaced whenever the data socket is reopened, so a
     * closed stream is never read again.
     */
    public void lostFocus() {
        CloseUtils.close(_isData);
        CloseUtils.close(_sData);
        _sData = null;

        CloseUtils.close(_sControl);
        _sControl = null;
    }

    public boolean canConnect(NetworkUtils.TcpPortProbeInfo tppi) {
        return canConnectPort(tppi,-1,true,false,true);
    }
}
