/*
 * Fetches camera images over HTTP and sends PTZ commands over UDP. Frames come either from an
 * MJPEG stream or from a packet stream decoded with the inherited video decoder. The constructor
 * picks the path from the configured model, and the packet path can switch itself to MJPEG when a
 * packet flags it. Both paths share one connection in _s and _is, which stays open across
 * foreground calls and is torn down by lostFocus; lostFocus also drops the PTZ socket. Pan, zoom
 * and preset calls build short text commands, and sendPtz prefixes each with the camera number and
 * sends it as one datagram.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URL;
import java.nio.ByteBuffer;

public class CameraEcoDvr extends CameraStubMpeg4
{
    final static String TAG = CameraEcoDvr.class.getSimpleName();
    /**
     * Capability flags handed to the provider stub in CameraProvider.
     */
    final static int CAPABILITIES = 285;
    public final static String CAMERA_MAKE_MODEL = "Dedicated Micros Eco DVR";
    public final static String CAMERA_DM_DS2 = "Dedicated Micros DS2";
    public final static String CAMERA_DM_SDA_NVR = "Dedicated Micros SDA NVR";
    /**
     * The MP4 URL takes the camera instance and a resolution of hi or lo. The MJPEG URL uses only
     * the camera instance, so extra format arguments are ignored.
     */
    final static String URL_PATH_MP4 = "/display_pic.cgi?cam=%1$s&res=%2$s&format=mp4";
    final static String URL_PATH_MJPEG = "/display_pic.cgi?cam=%1$s&res=hi";
    
    /**
     * Set in the constructor and cleared by getBitmap when a packet has byte 7 equal to 1; after
     * that, every call takes the MJPEG path.
     */
    boolean _bUseMp4;
    /**
     * _s, _is and endMarker describe the one open image connection. A non-null _is is what both
     * fetch paths test to decide whether to reconnect, and lostFocus resets it to null.
     */
    WebCamUtils.CreateSocketResponse _s;
    InputStream _is;
    byte[] endMarker;
    
    /**
     * Returns one MJPEG frame, opening the stream on first use and taking the part end marker from
     * the response headers, with END_MARKER_BINARY as the fallback. width and height never reach
     * the request; the frame is only shrunk by the scale-down factor. Any exception, including a
     * null frame, leaves the result null.
     */
    public Bitmap getBitmapJpeg(int width, int height, boolean bForeground) {
        Bitmap bitmap = null;
        
        if (_is == null) {
            String url = m_strUrlRoot + String.format(URL_PATH_MJPEG, getCamInstance(), width, height);
            try {
                _s = WebCamUtils.createSocketResponse(url, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, (String) null, true);
                _is = _s.getInputStream();
                endMarker = CameraUtils.getEndMarkerFromHeaders(_s.getResponseHeadersMap(), END_MARKER_BINARY);
            } catch (Exception e) {
                Log.d(TAG, "create mjpeg connection failed", e);
            }
        }
        if (_is != null) {
            int scaleDown = getScaleState().getScaleDown(bForeground);
            
            try {
                bitmap = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, scaleDown, endMarker, null, 0);
                // A frame more than twice as wide as it is tall is squeezed to half width at the
                // same height, so 1408x288 becomes 704x288. The original is recycled because the
                // scaled copy replaces it.
                if (bitmap.getWidth() > 2 * bitmap.getHeight()) {
                    Bitmap bitmapCrop = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth()/2, bitmap.getHeight(), true);
                    try {
                    	bitmap.recycle();
                    } catch (Exception e) {
                    }
                    bitmap = bitmapCrop;
                }
            } catch (Exception e) {
            }
            
            // Background or failed reads drop the connection, so the next call reconnects.
            // Foreground reads keep the stream open between frames.
            if (!bForeground || bitmap == null || Thread.currentThread().isInterrupted()) {
                lostFocus();
            }
        }
        
        return bitmap;    
    }
    
    /**
     * Reads one packet: a six-byte header, then the stated number of payload bytes into buf from
     * index 0. Returns the payload length on success, -1 for a short header, -9 when the payload
     * would not fit in buf, and -10 when the stream ends early.
     */
    int getPacket(InputStream is, byte[]buf) throws IOException {
        int ret = 0;
        
        byte[] tb = ResourceUtils.getReadBuf();

        int iReadHeaderLen = 6;
        
        if (iReadHeaderLen == ResourceUtils.readIntoBuffer(is, tb, 0, iReadHeaderLen)) {
            // payload length is stored big endian after the first two header bytes
            ret = ByteUtils.convert4BytesBigEndianToInt(tb, 2);
            // For example, a length field of 00 00 01 00 gives 256, and the payload is read only
            // if buf has at least 256 bytes.
            if (ret <= buf.length) {
                boolean b = ResourceUtils.readIntoBuffer(is, buf, 0, ret) == ret;
                if (!b) {
                    ret = -10;
                }
            } else {
                ret = -9;
            }
        } else {
            ret = -1;
        }
        return ret;
    }
    
    public CameraEcoDvr(CameraProviderInterface cpi, String ipAddress, String username, String password) {
        super(cpi, ipAddress, username, password);
        String model = cpi.getCameraMakeModel();
        // Only the SDA NVR model starts on the packet path and uses PTZ type 1. Every other model
        // uses MJPEG and PTZ type 0.
        _bUseMp4 = CAMERA_DM_SDA_NVR.equals(model);
        _iPtzType = CAMERA_DM_SDA_NVR.equals(model) ? 1 : 0;
    }

    /**
     * Non-MP4 cameras go straight to getBitmapJpeg. Otherwise frames are decoded from the packet
     * stream, with a fallback to MJPEG when a packet asks for it.
     */
    @Override
    public Bitmap getBitmap(int width, int height, boolean bForeground) {
        Bitmap bitmap = null;
        
        if (!_bUseMp4) {
            bitmap = getBitmapJpeg(width, height, bForeground);
        } else {
            // Size requested for the inherited video buffer. A payload that does not fit the
            // returned buffer makes getPacket return -9, which ends the loop.
            int imageSize = 640*480; // XXX hardcoded
            
            if (_is == null) {
                // Foreground calls ask for hi resolution and background calls for lo. Only this
                // path sends the Firefox-style request header.
                String url = m_strUrlRoot + String.format(URL_PATH_MP4, getCamInstance(), bForeground ? "hi" : "lo");
                try {
                    _s = WebCamUtils.createSocketResponse(url, getUsername(), getPassword(), WebCamUtils.getFirefoxRequestHeader(), WebCamUtils.READ_TIMEOUT, (String) null, true);
                    _is = _s.getInputStream();
                    String contentType = WebCamUtils.getHeaderValue(_s.getResponseHeadersMap(), "Content-type");
                    // Only a video/adhbinary response is treated as the packet stream; any other
                    // content type ends the call with null.
                    boolean bValid = StringUtils.contains(contentType, "video/adhbinary");
                    if (!bValid) {
                        return null; // XXX re-login?
                    }
                    byte[] b = ResourceUtils.getReadBuf();
                    // The first packet after connecting is read and discarded. A negative result
                    // or a payload under six bytes ends the call with null.
                    int readLen  = getPacket(_is, b);
                    if (readLen < 6) {
                        return null;
                    }
                } catch (Exception e) {
                    Log.d(TAG, "create mp4 connection failed", e);
                }
            }
            if (_is != null) {
                try {
                    ByteBuffer byteBuffer = getVideoByteBuffer(imageSize);
                    byte[] buf = byteBuffer.array();
                    
                    bitmap = null;
                    // Reads at most 20 packets, looking for one that decodes to a bitmap. It stops
                    // early on a read error or on cancellation.
                    int tryCount = 20;
                    for (int i = 0; i < tryCount && !WebCamUtils.isThreadCancelled(); i++) {
                        int packetLen = getPacket(_is, buf);
                        if (packetLen < 0) {
                            break;
                        }
                        // Byte 9 is tested before byte 8, so a packet with both set to 1 uses
                        // setCodec(0, 0). The codec is set only once, on the first decodable
                        // packet, and decoding skips the first 6 payload bytes.
                        if (buf[9] == 1) { // frame type
                            if (!isCodecInited()) {
                                setCodec(0, 0);
                            }
                            bitmap = decodeVideoFrame(byteBuffer, 6, packetLen - 6, width, height);
                        } else if (buf[8] == 1) { // frame type
                            if (!isCodecInited()) {
                                setCodec(1, 0);
                            }
                            bitmap = decodeVideoFrame(byteBuffer, 6, packetLen - 6, width, height);
                        } else if (buf[7] == 1) {
                            _bUseMp4 = false;
                            break;
                        }
                        if (bitmap != null) {
                            break;
                        }
                    }
                } catch (Exception e) {
                }
                
                // A failed or interrupted read closes everything so the next call reconnects.
                // Unlike the MJPEG path, a successful background read keeps the stream open.
                if (bitmap == null || Thread.currentThread().isInterrupted()) {
                    lostFocus();
                }
                // After a switch to MJPEG, lostFocus has just cleared _is. This single nested call
                // therefore goes to getBitmapJpeg, which opens a fresh MJPEG connection.
                if (bitmap == null && !Thread.currentThread().isInterrupted()) {
                    if (!_bUseMp4) {
                        // fallthrough
                        return getBitmap(width, height, bForeground);
                    }
                }
            }
        }
        
        return bitmap;
    }
    
    /**
     * Closes and nulls the image stream, its connection and the PTZ datagram socket, so the next
     * fetch or PTZ call opens new ones.
     */
    @Override
    public void lostFocus() {
    	super.lostFocus();
        CloseUtils.close(_is); // close socket's input stream
        _is = null;
        WebCamUtils.close(_s);
        _s = null;
        CloseUtils.close(_sPtz);
        _sPtz = null;
    }
    
    /**
     * Created on the first send and dropped when a send fails or lostFocus runs.
     */
    DatagramSocket _sPtz;
    final static String PTZ_PREFIX = "*201~~";
    /**
     * Sends one datagram holding the prefix followed by the first len bytes of b, to port 1025 on
     * the host of m_strUrlRoot. With camera instance 7, the prefix becomes *207~~. Any failure
     * returns false and closes the socket, so the next call reconnects.
     */
    boolean sendPtz(byte[] b, int len) {
        boolean bRet = false;
        try {
            if (_sPtz == null) {
                URL url = new URL(m_strUrlRoot);
                InetAddress inetAddress = InetAddress.getByName(url.getHost());
                _sPtz = new DatagramSocket();
                _sPtz.setSoTimeout(15000);
                _sPtz.connect(inetAddress, 1025);
            }
            if (_sPtz != null) {
                byte[] b2 = new byte[len + PTZ_PREFIX.length()];
                System.arraycopy(PTZ_PREFIX.getBytes(),  0, b2, 0, PTZ_PREFIX.length());
                String sPanId = StringUtils.toStringMinPlaces(getCamInstance(), 2, '0');
                // camera number replaces the two digits at positions 2 and 3 of the prefix
                b2[2] = (byte)sPanId.charAt(0);
                b2[3] = (byte)sPanId.charAt(1);
                System.arraycopy(b,  0, b2, PTZ_PREFIX.length(), len);
                DatagramPacket p = new DatagramPacket(b2, b2.length);
                _sPtz.send(p);
                bRet = true;
            }
        } catch (Exception e) {
            CloseUtils.close(_sPtz);
            _sPtz = null;
        }
        return bRet;
    }
    
    /**
     * Preset 3 gives *903, sent as *207~~*903 for camera 7.
     */
    @Override
    public boolean gotoPreset(int iPreset) {
        String str = String.format("*90%1$d", iPreset);
        return sendPtz(str.getBytes(), str.length());            
    }

    /**
     * 0 selects the DS2 command set and 1 the SDA set; the value is set only in the constructor.
     */
    int _iPtzType; // XXX need to figure out how to differentiate between ds2 and sda
    
    // valid for DS2
    @Override
    public boolean panKeyDown(PanDirection pan) {
        // Both sets use digit 4 for left, 6 for right, 2 for up and 8 for down. Any other
        // direction, or another PTZ type, leaves str null, so nothing is sent and the result is
        // false.
        String str = null;
        if (_iPtzType == 0) {
            switch (pan) {
                case Left:
                    str = "#s4";
                    break;
                case Right:
                    str = "#s6";
                    break;
                case Up:
                    str = "#s2";
                    break;
                case Down:
                    str = "#s8";
                    break;
            }
        } else if (_iPtzType == 1) { // valid for SDA
            switch (pan) {
                case Left:
                    str = "u4~~";
                    break;
                case Right:
                    str = "u6~~";
                    break;
                case Up:
                    str = "R2~~";
                    break;
                case Down:
                    str = "R8~~";
                    break;
            }
        }
        boolean bRet = false;
        if (str != null) {
            bRet = sendPtz(str.getBytes(), str.length());
        }
        return bRet;
    }

    // valid for DS2
    @Override
    public boolean panKeyUp(PanDirection pan) {
        // Type 0 stops with ## whatever the direction. Type 1 sends B~~ after horizontal moves and
        // A~~ after vertical ones.
        String str = null;
        if (_iPtzType == 0) {
            str = "##";
        } else if (_iPtzType == 1) {
            switch (pan) {
                case Left:
                case Right:
                    str = "B~~";
                    break;
                case Up:
                case Down:
                    str = "A~~";
                    break;
            }
        }
        boolean bRet = false;
        if (str != null) {
            bRet = sendPtz(str.getBytes(), str.length());
        }
        return bRet;
    }
    
    /**
     * H1 zooms in and H3 zooms out. Type 1 appends the ~~ suffix that its other commands also
     * carry.
     */
    @Override
    public boolean zoomKeyDown(CameraInterface.ZOOM zoom) {
        String str = null;
        switch (zoom) {
            case IN:
                str = "H1";
                break;
            case OUT:
                str = "H3";
                break;
        }
        boolean bRet = false;
        if (str != null) {
            if (_iPtzType == 1) {
                str += "~~";
            }
            bRet = sendPtz(str.getBytes(), str.length());
        }
        return bRet;
    }
    
    /**
     * Sends C for either zoom direction, with the same type 1 suffix.
     */
    @Override
    public boolean zoomKeyUp(CameraInterface.ZOOM zoom) {
        String str = "C";
        if (_iPtzType == 1) {
            str += "~~";
        }
        return sendPtz(str.getBytes(), str.length());
    }
    
    /**
     * Registers this driver with CAPABILITIES; its user comment notes that PTZ uses UDP port 1025.
     */
    public static class CameraProvider extends CameraProviderInterface.ClassStub
    {
        public CameraProvider(String make, String model) {
            super(make, model, CAPABILITIES);
        }
        @Override
        public String getComment() {
            return "Use user account with Web Viewer access. PTZ sent via port 1025 UDP.";
        }
    }   
    
    /**
     * Lists the ECS108 under the Dedicated Micros make, mapped to the Eco DVR model name.
     */
    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
        return new CameraProviderInterface.CompatibleMakeModel[]{new CameraProviderInterface.CompatibleMakeModel("Dedicated Micros", "Dedicated Micros ECS108", CAMERA_MAKE_MODEL)};
    }
    
    /**
     * Always reports that frames may need deinterlacing.
     */
    @Override
    public boolean needsPossibleDeinterlace() {
        return true;
    }
}
