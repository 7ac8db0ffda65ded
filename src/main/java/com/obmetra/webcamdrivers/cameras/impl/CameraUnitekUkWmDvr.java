/*
 * Streams a DVR channel over one long-lived HTTP response. The first getBitmap call packs base64
 * credentials and a channel mask into the CGI URL and opens the connection. Each call then reads
 * packets from the shared _is until a video packet decodes to a bitmap, and pushes audio packets
 * to the AudioPushBlocks queue along the way. getDataPacket strips each packet's header and copies
 * its payload into the video buffer. A read failure calls lostFocus, which closes and clears _is
 * and _s so that the next getBitmap reconnects.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class CameraUnitekUkWmDvr extends CameraStubMpeg4 {

    public static final String CAMERA_UNITEK_UK_WM_DVR = "Unitek UK-WMHD";

    final static String TAG = CameraUnitekUkWmDvr.class.getSimpleName();

    static final int CAPABILITIES = 4113;


    static final String URL_PATH_H264 = "/cgi-bin/webapp.cgi?MODE=0&USER=%1$s&DATA=%2$s";

    /**
     * Fixed request template. getBitmap writes the channel mask into a copy of it, so this array
     * itself is never changed.
     */
    final static byte[] LOGIN_DATA = {8,1,16,1,0,3,24,0,32,0};

    public CameraUnitekUkWmDvr(CameraProviderInterface cameraProvider,
            String strUrlRoot, String strUsername, String strPassword) {
        super(cameraProvider, strUrlRoot, strUsername, strPassword);
        setCodec(0, 0);
    }

    /**
     * _is and _s are non-null only while a connection is open. getBitmap opens them when _is is
     * null, and lostFocus clears both.
     */
    InputStream _is;
    WebCamUtils.CreateSocketResponse _s;

    static final byte[] END_MARKER = "--Da".getBytes();
    byte[] endMarker;
    /**
     * Parse the rest of the packet header after the mjpeg header:
     *
     * buf[5] == frame type (3 == G.711 audio data)
     * buf[6]buf[7] = length of data (u16 little endian value)
     */
    int getDataPacket(InputStream is, byte[] buf, Ptr<Integer> pRtnFrameType) throws IOException{

        //skip http mjpeg header
        String a = WebCamUtils.readMjpegHeader(is);
        // Return codes are -1 when the part header or the 14 further header bytes are missing, -9
        // when the declared length exceeds buf, -10 when the stream ends mid-payload, and
        // otherwise the payload length. getBitmap closes the connection only on -1 and -10.
        if(a == null){
            return -1;
        }

        // 2nd half of 24 byte mjpeg header
        final int SECOND_HALF_HEADER_SIZE = 24 - 10;

        // read rest of header
        byte[] tmp = ResourceUtils.getReadBuf();
        // Header bytes go into a scratch buffer rather than buf, so the payload read later starts
        // at offset 0 of buf.
        int nRead = ResourceUtils.readIntoBuffer(is, tmp, 0, SECOND_HALF_HEADER_SIZE);
        if (nRead < SECOND_HALF_HEADER_SIZE) {
            return -1;
        }

        // The byte is signed, so a type byte above 0x7f would arrive as a negative number.
        int frameType = tmp[5];

        if (pRtnFrameType != null) {
            pRtnFrameType.set(frameType);
        }

        // extract size of frame
        int size = ByteUtils.convert2BytesLittleEndianToInt(tmp, 6);

        // copy data into outbuf for return
        if(size > buf.length) {
            return -9;
        }


        nRead = ResourceUtils.readIntoBuffer(is, buf, 0, size);
        if (nRead < size) {
            return -10;
        }

        return size;
    }

    @Override
    public Bitmap getBitmap(int nWidth, int nHeight, boolean bForeground) {

        // True only in the call that opens the connection, which limits the 0x61 packet skip below
        // to that first read loop.
        boolean bConnected = (_is == null);

        if (_is == null) {

            // create h264 connection
            byte[] userBytes = getUsername().getBytes();
            byte[] passBytes = getPassword().getBytes();
            int iLen = 2
                    + userBytes.length
                    + 1 // len for next byte
                    + 1 // field type
                    + passBytes.length;

            // Layout: tag 0x0a, user length, user bytes, tag 0x12, password length, password
            // bytes. User "admin" with password "1234" gives 2+5+1+1+4 = 13 bytes. Lengths are
            // cast to one byte and are the byte counts of getBytes().
            byte[] tmp = new byte[iLen];
            int offset = 0;
            tmp[offset++] = 0xa; // tag
            tmp[offset++] = (byte)userBytes.length; //len
            System.arraycopy(userBytes, 0, tmp, offset, userBytes.length);
            offset += userBytes.length;

            tmp[offset++] = 0x12; // tag
            tmp[offset++] = (byte)passBytes.length;
            System.arraycopy(passBytes, 0, tmp, offset, passBytes.length);
            offset += passBytes.length;

            String strUser = EncodingUtils.base64Encode(tmp);

            // create 10 byte http header
            int iCam = 1 << (StringUtils.toint(m_strCamInstance, 1) - 1);

            // The channel becomes a one-bit mask: Ch.# 1 gives 1, and Ch.# 3 gives 1 << 2 = 4. The
            // mask is written as two bytes at offset 3 of the LOGIN_DATA copy.
            tmp = new byte[LOGIN_DATA.length];
            System.arraycopy(LOGIN_DATA, 0, tmp, 0, LOGIN_DATA.length);
            ByteUtils.writeIntTo2BytesLittleEndian(iCam, tmp, 3);

            String strData = EncodingUtils.base64Encode(tmp);

            String str = m_strUrlRoot
                + String.format(URL_PATH_H264, EncodingUtils.urlEncode(strUser), EncodingUtils.urlEncode(strData));

            try {

                _s = WebCamUtils.createSocketResponse(str, null, null, null,
                        WebCamUtils.READ_TIMEOUT, (String) null, false);
                _is = _s.getInputStream();

                String strType = _s.getContentType();
                // An HTML reply means the stream was not started. The two-byte check only decides
                // whether to record a 401; in either case the connection is closed and null is
                // returned.
                if(StringUtils.equals(strType, "text/html")) {
                    int ch1 = _is.read();
                    int ch2 = _is.read();

                    // 0xfb 0xfb reply means the login was rejected
                    if( ((byte)ch1 == (byte)0xfb) && ((byte)ch2 == (byte)0xfb) ) {
                        WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
                    }

                    lostFocus();
                    return null;
                }

                endMarker = CameraUtils.getEndMarkerFromHeaders(_s.getResponseHeadersMap(), END_MARKER);

            }
            catch(Exception ex) {
                // If the connection could not be opened, _is stays null, this call returns null
                // and the next call tries again.
                Log.d(TAG, "create h264 connection failed", ex);
            }
        }

        Bitmap bmp = null;

        if (_is != null) {
            // get frames

            try {
                ByteBuffer bb = getVideoByteBuffer(153600);
                // array() exposes the ByteBuffer's backing array, so packets read into h264Buf are
                // what decodeVideoFrame sees through bb.
                byte[] h264Buf = bb.array();

                Ptr<Integer> pFrameType = new Ptr<>();

                // At most 20 counted packets are read per call. Audio, type 1 and type 5 packets
                // set i to 0, and the loop's i++ then makes it 1, so those packets do not use up
                // the limit.
                for(int i = 0; (i < 20) && !WebCamUtils.isThreadCancelled(); i++) {

                    int nRead = getDataPacket(_is, h264Buf, pFrameType);

                    // A result of -9, or a length from 0 to 3, ends this call but leaves the
                    // connection open.
                    if (nRead < 4) {
                        if (nRead == -1 || nRead == -10) {
                            lostFocus();
                        }
                        break;
                    }

                    // The last 4 payload bytes are excluded below. For example, a 1000-byte
                    // payload becomes 996, so video is decoded from offset 32 for 964 bytes and
                    // audio is taken from offset 36 for 960 bytes.
                    nRead -= 4;

                    int iFrameType = pFrameType.get().intValue();

                    if (iFrameType == 2) {
                        // on a new connection, skip a packet with 0x61 at offset 36 and restart the count
                        if(bConnected && h264Buf[36] == 0x61) {
                            i = 0;
                            continue;
                        }

                        // A null bitmap keeps the loop reading, so a later video packet can still
                        // produce a frame within the limit.
                        bmp = decodeVideoFrame(bb, 32, nRead - 32, nWidth, nHeight);
                        if(bmp != null) {
                            break;
                        }

                    }
                    // type 3 == audio data
                    else if(iFrameType == 3){

                        // send to audio queue
                        if (_audio != null) {
                            // _audio is checked again while holding _audioLock, so the block goes
                            // to the instance seen under the lock.
                            synchronized(_audioLock) {
                                if (_audio != null && _audio instanceof AudioPushBlocks) {
                                    AudioPushBlocks audio = (AudioPushBlocks)_audio;
                                    int offset = 36;
                                    int r = nRead - 36;
                                    audio.addPlaybackBlock(h264Buf, offset, r);
                                }
                            }
                        }
                        i = 0;
                    }
                    // types 1 and 5 restart the packet count
                    else if(iFrameType == 1 || iFrameType == 5) {
                        i = 0;
                    }

                }

            }
            catch(Exception e) {
                Log.d(TAG, "failed to get frame", e);
                lostFocus();
            }
        }

        return bmp;
    }


    @Override
    public void lostFocus() {
        // Closing and nulling both fields is what makes the next getBitmap reconnect.
        CloseUtils.close(_is);
        _is = null;
        WebCamUtils.close(_s);
        _s = null;
    }

    @Override
    public AudioStub createAudio() {
        // Receives the frame-type 3 G.711 blocks that getBitmap pushes, which only happens when
        // _audio is an AudioPushBlocks.
        AudioStub audio = new AudioPushBlocks(AudioPushBlocks.ENCODING.G711, 512);
        return audio;
    }

    public static class CameraProvider extends CameraProviderInterface.ClassStub {

        public CameraProvider(String strMake, String strModel) {
            super(strMake, strModel, CAPABILITIES);
        }
    }
}
