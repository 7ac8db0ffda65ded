/*
 * Pulls JPEG frames from the DVR over one raw socket. The first getBitmap call connects and sends
 * an 8-byte request whose first byte is the zero-based channel from setCamInstance. Later calls
 * keep reading frames from the same buffered stream, each ending at END_MARKER. An exception
 * closes the socket through lostFocus so that the next call reconnects. The provider presents the
 * connection as a custom port, with DEFAULT_PORT as its default.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

/**
 * Implements unknown DVR data protocol, binary port 54000
 */
public class CameraUnknown8204Dvr extends CameraInterface.Stub {

    final static String TAG = CameraUnknown8204Dvr.class.getSimpleName();

    public static final String CAMERA_UNKNOWN_8204 = "8204/S/V DVR";

    static final int DEFAULT_PORT = 54000;

    static final int CAPABILITIES = 17;


    public CameraUnknown8204Dvr(CameraProviderInterface cameraProvider,
                                String strUrlRoot, String strUsername, String strPassword) {
        super(cameraProvider, strUrlRoot, strUsername, strPassword);
    }

    int _iCamInstance;
    InputStream _is;
    Socket _socket;

    @Override
    public void setCamInstance(String strCamInstance) {
        super.setCamInstance(strCamInstance);
        // Stored zero-based, so Ch.# 3 becomes 2. getBitmap sends it as a single byte, so only its
        // low 8 bits reach the device.
        _iCamInstance = StringUtils.toint(strCamInstance, 1) - 1;
    }

    /**
     * FF D9 is the JPEG end-of-image marker, followed here by two zero bytes. Together they are
     * passed to the MJPEG reader as the frame end.
     */
    static final byte[] END_MARKER = {(byte)0xff, (byte)0xd9, 0, 0};

    @Override
    public Bitmap getBitmap(int nWidth, int nHeight, boolean bForeground) {
        Bitmap bmp = null;

        try {
            if (_socket == null) {
                _socket = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT,
                        WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);

                _is = _socket.getInputStream();
                // The stream is wrapped so the reader gets one that supports mark and reset.
                if (!_is.markSupported()) {
                    _is = new BufferedInputStream(_is, ResourceUtils.READBUF_SIZE);
                }


                OutputStream os = _socket.getOutputStream();

                byte[] buf = ResourceUtils.getReadBuf();
                // The scratch buffer is cleared first so bytes 1 to 7 of the request are always
                // zero.
                Arrays.fill(buf, 0, 8, (byte)0);
                buf[0] = (byte)_iCamInstance;
                os.write(buf, 0, 8);
            }

            if (_socket != null) {
                int iScale = getScaleState().getScaleDown(bForeground);
                // Frames are limited to MAX_IMAGE_SIZE bytes (2 MB).
                bmp = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScale, END_MARKER, null, WebCamUtils.MAX_IMAGE_SIZE);
            }

        }
        catch(Exception ex) {
            Log.d(TAG, "failed to get 8204 image", ex);
            // Dropping the socket here means the next call reconnects and sends the channel
            // request again.
            lostFocus();
        }

        return bmp;
    }

    @Override
    public void lostFocus() {
        CloseUtils.close(_is);
        _is = null;

        CloseUtils.close(_socket);
        _socket = null;
    }

    @Override
    public boolean canConnect(NetworkUtils.TcpPortProbeInfo pi) {
        // Reachability is judged by probing DEFAULT_PORT.
        return canConnectPort(pi, DEFAULT_PORT, false, false, true);
    }

    public static class CameraProvider extends CameraProviderInterface.ClassStub {

        public CameraProvider(String strMake, String strModel) {
            super(strMake, strModel, CAPABILITIES);
        }

        @Override
        public CameraProviderInterface.PROTOCOL getProtocol() {
            return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
        }

        @Override
        public String getComment() {
            return "The default Data Port is " + DEFAULT_PORT;
        }

        @Override
        public int getDefaultPort() {
            return DEFAULT_PORT;
        }

        @Override
        public String getPortLabel() {
            return "Data Port";
        }
    }
}
