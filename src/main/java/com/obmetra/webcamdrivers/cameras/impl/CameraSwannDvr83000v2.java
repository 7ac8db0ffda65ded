/*
 * Pulls single frames from a recorder over a raw TCP connection and turns them into bitmaps with
 * the base class's video decoder. On the first call getBitmap opens the socket and sends a
 * fixed-size login packet that carries hex MD5 text of the username and password. It checks the
 * reply, then sends a channel-select packet, and after that reads framed packets through getPacket
 * until one decodes or 80 have passed. The socket is kept in _sData between calls, under the
 * HostInfo lock, and disconnect clears it. The two nested provider classes describe the port-based
 * settings.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class CameraSwannDvr83000v2 extends CameraStubMpeg4 {

    public static final String	CAMERA_REOLINK_RLC410	= "Reolink RLC-410";

    public static final String	CAMERA_SWANN_DVR8_4600	= "Swann DVR8-4600";
    public static final String	CAMERA_SWANN_NVR8_7300	= "Swann NVR8-7300";
    
    static final int		CAPABILITIES			= 17;

    /**
     * Used for the connection, for the reachability probe in canConnect and as the provider's
     * default port.
     */
    static final int		DEFAULT_PORT			= 9000;

    /**
     * Header only: it fills the first 16 bytes of the 1852-byte login packet, and getBitmap writes
     * the credentials and the remaining fixed bytes after it.
     */
    static final byte[]		DATA_LOGIN_PACKET_PREFIX= {(byte)0xf0, (byte)0xde, (byte)0xbc, (byte)0x0a, 0x01, 0x00, 0x00, 0x00,
    													   0x28,       0x07,       0x00,       0x00,       0x00, 0x00, 0x00, 0x00};
    /**
     * The complete channel-select packet; getBitmap overwrites byte 20 with the zero-based channel
     * and byte 28 with the sub-channel plus one before sending.
     */
    static final byte[]		DATA_SET_CHANNEL		= {(byte)0xf0, (byte)0xde, (byte)0xbc, (byte)0x0a, 0x03, 0x00, 0x00, 0x00,
    													   0x10, 0x00, 0x00, 0x00, 0x02, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
    													   0x02, 0x00, 0x00, 0x00, 0x60, 0x01, 0x06, 0x00, 0x01, 0x00, 0x00, 0x00,
    													   0x00, 0x00, 0x00, 0x00};
    
    /**
     * Marker searched for inside main-stream packets that are not key frames, to split one packet
     * into several frames.
     */
    static byte[]			g_arrFindPFrame			= {0x30, 0x31, 0x64, 0x63};

    /**
     * Reset to false on every new connection; when true, non-key packets are split at
     * g_arrFindPFrame before decoding.
     */
    boolean                 _bMainStream            = false;

    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
        return new CameraProviderInterface.CompatibleMakeModel[] {
        		new CameraProviderInterface.CompatibleMakeModel("Reolink",		"Reolink RLC-423 (media)",		CAMERA_REOLINK_RLC410),
        		new CameraProviderInterface.CompatibleMakeModel("Reolink",		"Reolink RLC-511 (media)",		CAMERA_REOLINK_RLC410),
        		new CameraProviderInterface.CompatibleMakeModel("Swann",		"Swann NVR8-7400",				CAMERA_SWANN_NVR8_7300),
        		new CameraProviderInterface.CompatibleMakeModel("Swann",		"Swann SWNVK-874004",			CAMERA_SWANN_NVR8_7300),
        		};
	}

    public CameraSwannDvr83000v2(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
        super(provider, strUrlRoot, strUsername, strPassword);
    }

    /**
     * Connection kept across getBitmap calls; null means the next call must connect and log in
     * again.
     */
    Socket _sData;

    /**
     * Reads one packet into arrData and returns its payload length, or a negative code: -1 for a
     * short or bad 20-byte header, -2 for a wrong type (iTypeExpect -1 accepts any type), -3/-4
     * for a short media header, -5 for a short continuation header, -9 when the payload will not
     * fit. The header holds a 4-byte magic value, a big-endian type at offset 4 and a
     * little-endian size at offset 8.
     */
    int getPacket(InputStream in, byte[] arrData, int iTypeExpect) throws IOException {

        // Shared scratch buffer used only for headers; the payload always goes into arrData.
        final byte[] arrTemp = ResourceUtils.getReadBuf();

        int iRead = ResourceUtils.readIntoBuffer(in, arrTemp, 0, 20);
        if (iRead < 20)
            return -1;

        if (arrTemp[0] != (byte)0xf0 || arrTemp[1] != (byte)0xde || arrTemp[2] != (byte)0xbc || arrTemp[3] != (byte)0x0a)
            return -1;

        int iType   = ByteUtils.convert4BytesBigEndianToInt(arrTemp, 4);

        if    (   iTypeExpect != -1
                && iType      != iTypeExpect
                ) {
            return -2;
        }

        int iSize   = ByteUtils.convert4BytesLittleEndianToInt(arrTemp, 8);

        // size of the first chunk to read, may differ from the total frame size
        int iTotalToRead  = iSize;

        // Packets of this type that are larger than 256 bytes carry a 24-byte media header, whose
        // bytes count against the packet size. When bytes 4-5 read "H2", iSize becomes the frame
        // size taken from that header, while iTotalToRead stays the bytes left in this packet, so
        // one frame can span several packets.
        if (   iType == 0x3000000
        	&& iSize > 256
        	) {

            iRead = ResourceUtils.readIntoBuffer(in, arrTemp, 0, 24);
            if (iRead < 24)
                return -3;

            iSize -= iRead;
            iTotalToRead = iSize;

            if    (   arrTemp[4] == 'H'
                    &&  arrTemp[5] == '2'
                    ) {

                int iFrameSize = ByteUtils.convert4BytesLittleEndianToInt(arrTemp, 8);

	            // When byte 1 is '0', eight more header bytes are skipped and taken off both the
	            // frame size and the bytes left in the packet.
	            if (arrTemp[1] == '0') {

		            iRead = ResourceUtils.readIntoBuffer(in, arrTemp, 0, 8);
		            if (iRead < 8)
		                return -4;
		
		            iFrameSize -= iRead;
		            iTotalToRead -= iRead;
	            }

	            iSize = iFrameSize;
            }
        }

        if (iSize > arrData.length)
        	return -9;

        int iTotalRead    = 0;

        // Reassembles a frame from chunks. Example: for a frame size of 5000 with 3000 bytes in
        // the first packet, iTotalRead becomes 3000 and 2000 remain, so the next 20-byte header is
        // read and its size field sets the next chunk's length; the loop ends once iTotalRead
        // reaches iSize.
        while (true) {

            // Rejects a negative or oversized chunk length taken from a continuation header before
            // it is used as a read length.
            if (iTotalToRead < 0 || iTotalToRead > arrData.length - iTotalRead)
                return -9;

            iRead = ResourceUtils.readIntoBuffer(in, arrData, iTotalRead, iTotalToRead);
            if (iRead < 0)
                return iRead;

            iTotalRead    += iRead;
            iTotalToRead   = iSize - iTotalRead;
            if (iTotalToRead > 0) {

                iRead   = ResourceUtils.readIntoBuffer(in, arrTemp, 0, 20);
                if (iRead < 20)
                    return -5;

                iTotalToRead = ByteUtils.convert4BytesLittleEndianToInt(arrTemp, 8);

            } else {

                break;
            }

            // On cancellation the partial byte count is returned as if the frame were complete.
            if (WebCamUtils.isThreadCancelled())
                break;
        }

        return iTotalRead;
    }

    /**
     * Returns null on any failure; on success it returns the first decodable frame among at most
     * 80 packets.
     */
    @Override
    public Bitmap getBitmap(int iDesiredWidth, int iDesiredHeight, boolean bForeground) {

        Bitmap bmp = null;

        final HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());

        // A null result means access was not granted, so the socket is not touched;
        // endSynchronizedAccessViaUrlRoot in the outer finally pairs with this call.
        if (null == hostInfo.startSynchronizedAccess())
            return null;

        try {

            synchronized (hostInfo) {

                boolean bIFrame     = false;
                // Remembers whether this call opened the socket, because the first frames on a
                // fresh connection are treated differently below.
                boolean bConnect    = _sData == null;

                try {

                    if (_sData == null) {

                        _sData = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);

                        final InputStream  in   = _sData.getInputStream();
                        final OutputStream out  = _sData.getOutputStream();
                        
                        final byte[] arrBuf = ResourceUtils.getArrayMinSize(10000);

                        int iOffset = 0;
                        // Length of the login packet; the buffer is zeroed first because
                        // getArrayMinSize hands back a shared buffer that may still hold old data.
                        int iBufSize = 1852;
                        
                        Arrays.fill(arrBuf, iOffset, iOffset + iBufSize, (byte)0);

                        System.arraycopy(DATA_LOGIN_PACKET_PREFIX, 0, arrBuf, iOffset, DATA_LOGIN_PACKET_PREFIX.length);
                        
                        // username
                        String strUser = getUsername();
                        if (!StringUtils.isEmpty(strUser)) {
                        	// The hex MD5 text of the username goes at offset 20, with its final
                        	// character left out; the password's goes at offset 52. An empty value
                        	// leaves its field zeroed.
                        	byte[] arrUserMD5 = EncodingUtils.md5EncodeHex(strUser).getBytes();
                        	System.arraycopy(arrUserMD5, 0, arrBuf, 20, arrUserMD5.length - 1);
                        }

                        // password
                        String strPass = getPassword();
                        if (!StringUtils.isEmpty(strPass)) {
                        	byte[] arrPassMD5 = EncodingUtils.md5EncodeHex(strPass).getBytes();
                        	System.arraycopy(arrPassMD5, 0, arrBuf, 52, arrPassMD5.length - 1);
                        }

                        arrBuf[84] = 1;
                        
                        arrBuf[1816] = (byte)0x80;
                        arrBuf[1817] = (byte)0x70;
                        arrBuf[1824] = (byte)0xdf;
                        arrBuf[1825] = (byte)0x07;
                        arrBuf[1828] = (byte)0x0a;
                        arrBuf[1832] = (byte)0x08;
                        arrBuf[1836] = (byte)0x01;

                        arrBuf[1840] = (byte)0x23;
                        arrBuf[1844] = (byte)0x19;
                        
                        out.write(arrBuf, iOffset, iBufSize);

                        // The login reply must have type 0x1000000. A reply of 256 bytes or less
                        // is taken as a rejected login and recorded as status 401 before
                        // returning.
                        int iTextSize = getPacket(in, arrBuf, 0x1000000);
                        if (iTextSize < 0)
                            return null;

                        if (iTextSize <= 256) {
                            WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
                            return null;
                        }

                        iBufSize = DATA_SET_CHANNEL.length;
                        
                        System.arraycopy(DATA_SET_CHANNEL, 0, arrBuf, iOffset, DATA_SET_CHANNEL.length);

                        // The camera instance is one-based and defaults to 1, so "3" selects
                        // channel index 2, which is written to byte 20.
                        final int iChannel      = StringUtils.toint(m_strCamInstance, 1) - 1;
                        final int iSubChannel   = 0;

                        _bMainStream = false;
                        
                        arrBuf[20] = (byte)iChannel;
                        arrBuf[28] = (byte)(1 + iSubChannel);

                        out.write(arrBuf, iOffset, iBufSize);

                        // The decoder is set up once, before the first frame is read.
                        if (!isCodecInited())
                            setCodec(0, 0);
                    }

                    final InputStream in = _sData != null ? _sData.getInputStream() : null;

                    if (in != null) {

                        // Frames larger than this 307200-byte buffer make getPacket fail with -9,
                        // which ends the call.
                        final ByteBuffer bb         = getVideoByteBuffer(307200);
                        final byte[]     arrImgBuf  = bb.array();

                        int	iFrameCount		= 0;
                        // Every packet read counts toward the limit, including skipped and
                        // undecodable ones.
                        int	iFrameLimit		= 80;

                        while (iFrameCount < iFrameLimit) {

                            if (WebCamUtils.isThreadCancelled())
                                break;

                            int iDataRead = getPacket(in, arrImgBuf, -1);
                            if (iDataRead < 0)
                                return null;

                            if (   arrImgBuf[0] == 0
                                && arrImgBuf[1] == 0
                                && arrImgBuf[2] == 0
                                && arrImgBuf[3] == 1
                                ) {

                                bIFrame = arrImgBuf[4] == 0x21 || arrImgBuf[4] == 0x41;

                                // on a fresh connection, frames starting with 0x21/0x41 are skipped
                                if (   !bConnect
                                    || !bIFrame
                                    ) {

                                	// Main-stream non-key packets may hold several frames; they
                                	// are cut at each marker, and every piece but the last goes to
                                	// processFrame.
                                	if (   _bMainStream
                                        && !bIFrame
                                        ) {

                                		int	iOffset			= 0;
                                		int	iChunkSize		= iDataRead;

                                		while (true) {

	                                		// With no further marker, the rest of the packet from
	                                		// iOffset is decoded as the last frame.
	                                		int iSectionEnd	= ResourceUtils.findBytes(arrImgBuf, iOffset, iChunkSize, g_arrFindPFrame);
	                                		if (iSectionEnd < 0) {

		                                		bmp	= decodeVideoFrame(bb, iOffset, iChunkSize, iDesiredWidth, iDesiredHeight);
		                                		break;
	                                		}

	                                		if (!processFrame(bb, iOffset, (iSectionEnd - iOffset), iDesiredWidth, iDesiredHeight)) {
	                                			break;
	                                		}

	                                		// Skips the 4-byte marker and the 20 bytes that follow
	                                		// it. The bound check below stops the split early:
	                                		// with iDataRead 10000 and a marker at 100, 9876 bytes
	                                		// remain, and 9876 + 256 >= 10000 ends the loop
	                                		// without decoding.
	                                		iChunkSize	= iChunkSize - iSectionEnd - 24;
	                                		iOffset		= iSectionEnd + 24;

	                                		if (iChunkSize + 256 >= iDataRead)
	                                			break;

	                                		// The next section must continue with a 00 00 00 01
	                                		// prefix, checked through its fourth byte.
	                                		if (arrImgBuf[iOffset + 3] != 1)
	                                			break;

                                            if (WebCamUtils.isThreadCancelled())
                                                break;
	                                	}

                                	} else {

                                		bmp	= decodeVideoFrame(bb, 0, iDataRead, iDesiredWidth, iDesiredHeight);
                                	}
                                }

                                if (null != bmp) {
                                    break;
                                }
                            }

                            iFrameCount++;
                        }

                    }

                } catch (Exception e) {

                    Log.d(TAG, "failed to get frame", e);

                } catch (OutOfMemoryError e) {

                    // Frees cached bitmaps and requests garbage collection so that later calls
                    // have memory.
                    LastBitmapCache.clearCache();
                    System.gc();

                    Log.e(TAG, "OutOfMemoryError", e);

                } finally {

                    // the connection is kept only when a frame was decoded and bForeground is set
                    if (bmp == null || !bForeground)
                        disconnect();
                }

            }

        } finally {

            hostInfo.endSynchronizedAccessViaUrlRoot();
        }

        return bmp;
    }

    @Override
    public boolean needsPossibleDeinterlace() {
        return true;
    }

    /**
     * Clearing _sData makes the next getBitmap connect and log in again.
     */
    void disconnect() {
        CloseUtils.close(_sData);
        _sData = null;
    }

    @Override
    public void lostFocus() {
        disconnect();
    }

    @Override
    public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpPortProbeInfo) {
        return canConnectPort(tcpPortProbeInfo, DEFAULT_PORT, false, false, true);
    }

    /**
     * Provider for the recorder variant; getComment combines the port label and the default port,
     * giving "The default Server Port is 9000."
     */
    public static class CameraProviderDvr extends CameraProviderInterface.ClassStub {
        
        public CameraProviderDvr(String strMake, String strModel) {
            super(strMake, strModel, CAPABILITIES);
        }
        
        @Override
        public String getComment() {
            return String.format("The default %1$s is %2$d.", getPortLabel(), getDefaultPort());
        }

        @Override
        public CameraProviderInterface.PROTOCOL getProtocol() {
            return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
        };
        
        @Override
        public int getDefaultPort() {
            return DEFAULT_PORT;
        }
        
        @Override
        public String getPortLabel() {
            return "Server Port";
        }
    }

    /**
     * Same port settings as CameraProviderDvr, but it reports itself as not a DVR.
     */
    public static class CameraProvider extends CameraProviderDvr {

        public CameraProvider(String strMake, String strModel) {
            super(strMake, strModel);
        }
    
        @Override
        public boolean isDvr() { return false; };
    }
    
}
