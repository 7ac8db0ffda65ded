/*
 * Fetches single video frames from a networked recorder over a custom binary TCP protocol.
 * getBitmap runs under per-host synchronized access and checks the shared socket _sData. If there
 * is none, it connects to DEFAULT_PORT, reads a 64-byte greeting, sends a 144-byte login message,
 * then sends a 60-byte start-video request carrying the channel bits from setCamInstance. It then
 * pulls packets through getVideoPacket, collects frame payload in the inherited video buffer and
 * decodes it once a frame is complete. The socket is kept between calls only when a bitmap is
 * returned with bForeground set; otherwise lostFocus closes it.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.mpeg4.Mpeg4Utils;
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

/**
 * Relies on inherited codec, buffer and decode helpers (isCodecInited, setCodec,
 * getVideoByteBuffer, decodeVideoFrame) and on lostFocus from the supertype.
 */
public class CameraQseeQt426v2 extends CameraStubMpeg4
{
    static final String TAG = CameraQseeQt426v2.class.getSimpleName();    
    
    /**
     * Reports a custom-port protocol with DEFAULT_PORT as default, so getComment yields "The
     * default Server Port is 6036".
     */
    public static class CameraProvider extends CameraProviderInterface.ClassStub
    {
        public CameraProvider(String make, String model)
        {
        	super(make, model, CAPABILITIES);
        }

        public CameraProviderInterface.PROTOCOL getProtocol()
        {
        	return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
        }

        public int getDefaultPort()
        {
        	return DEFAULT_PORT;
        }
 
        public String getPortLabel()
        {
        	return "Server Port";
        }
        
        public String getComment()
        {
        	return "The default " + getPortLabel() + " is " + getDefaultPort();
        }
     }
    
    /**
     * Make/model strings; only CAMERA_ZOSI_16QK00 changes behaviour, through the constructor check
     * on the provider's make/model.
     */
    public static final String CAMERA_QSEE_QT4516 = "Q-See QT4516";
    public static final String CAMERA_TV25HE = "TV25HE";
    public static final String CAMERA_ZOSI_16QK00 = "Zosi 16QK00";
    public static final String CAMERA_CCTVFACTORY_HDR04RT = "CCTVFACTORY HDR-04RT, 8308RT, 8016RT";

    static final int CAPABILITIES = 17;
    static final int DEFAULT_PORT = 6036;
    
    /**
     * Supplies the first 32 bytes of the 144-byte login message; getBitmap fills in the rest at
     * the offsets listed below and then overwrites bytes 0-3 with m_bMarkerByte.
     */
    static final byte LOGIN_BLOCK_START[] =
    {
    	// header stuff
    	49, 49, 49, 49, -120, 0, 0, 0, 1, 1, 0, 0, 120, 1, 13, 2, 0, 0, 0, 0, 120, 0, 0, 0, 3, 0, 0, 0, 0, 0, 0, 0,
    	// username at offset 32
    	// password at offset 68
    	// 114 at offset 104
    };
    
    /**
     * Copied to offset 128 of the login message, so its 16 bytes end the message at exactly 144
     * bytes.
     */
    static final byte LOGIN_BLOCK_END[] =
    {
    	0,0,0,0,0,12,41,40,-23,31,0,0,4,0,0,0
    };

    /**
     * Only the first 16 bytes of the 60-byte start-video request; getBitmap zero-fills the rest
     * and writes the offsets noted here.
     */
    static final byte START_VIDEO_START[] =
    {
        // header stuff
        49, 49, 49, 49, 52, 0, 0, 0, 1, 2, 0, 0, 0, 0, 0, 0,

        // 36 at offset 20
        // offset 32-35 filled with zeros
        
        
        // channel selector bits at offset 36-39 (first two repeated at 52-53)
        
        // then padded zeros to total 60 bytes
    };

    
    /**
     * Must appear in bytes 0 and 1 of every received packet header and is written to bytes 0-3 of
     * every sent message; 65 for the Zosi model.
     */
    byte m_bMarkerByte = 49;
    /**
     * ORed into byte 9 of both sent messages; the default zero leaves the template byte as is.
     */
    byte m_bCmdOrBits = 0;
    /**
     * The four bytes of the channel bitmask, lowest byte first, written into the start-video
     * request.
     */
    byte m_iCamInstance1;
    byte m_iCamInstance2;
    byte m_iCamInstance3;
    byte m_iCamInstance4;
    /**
     * Non-null means login and the start-video request have already succeeded, so getBitmap goes
     * straight to reading video.
     */
    Socket _sData = null;

    boolean _bIFrame;
    /**
     * Bytes of the current frame still expected; set when a frame-start packet arrives and reduced
     * by each continuation packet.
     */
    int _iFrameLeft;
            
    public CameraQseeQt426v2(CameraProviderInterface providerInterface, String p_strUrlRoot, String username, String password)
    {
        super(providerInterface, p_strUrlRoot, username, password);
        getScaleState().setInitialScaleDown(1, 1);
        
        if(CAMERA_ZOSI_16QK00.equals(getProvider().getCameraMakeModel()))
        {
            m_bMarkerByte = 65;
            m_bCmdOrBits = (byte)0x10;
        }
     }

    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
    {
        return new CameraProviderInterface.CompatibleMakeModel[]
            {
                new CameraProviderInterface.CompatibleMakeModel("Q-See", "Q-See QT5024/5516", CAMERA_QSEE_QT4516),
                new CameraProviderInterface.CompatibleMakeModel("TecVoz", "TECVOZ TV-TD23/24/25 v2", CAMERA_TV25HE),
                new CameraProviderInterface.CompatibleMakeModel("HDView", "HDView HD-AHD", CAMERA_QSEE_QT4516)
            };
    }

    public void setCamInstance(String v)
    {
        super.setCamInstance(v);
    
        // Treats the instance as a 1-based channel number, passing 1 as the fallback to
        // StringUtils.toint. Channel 3 gives bits 1<<2 = 4 (bytes 4,0,0,0), and channel 10 gives
        // 512 (bytes 0,2,0,0). The & ~0 keeps every bit, so the byte cast does the truncation.
        int ipower = StringUtils.toint(v, 1);
        int bits = 1 << ipower-1;

        m_iCamInstance1 = (byte)((bits >> 0) & ~0);
        m_iCamInstance2 = (byte)((bits >> 8) & ~0);
        m_iCamInstance3 = (byte)((bits >> 16) & ~0);
        m_iCamInstance4 = (byte)((bits >> 24) & ~0);
    }
    
    /**
     * Reads an 8-byte header and checks the marker in bytes 0-1. It takes the body length
     * little-endian from bytes 4-5 (0x2C,0x01 gives 300) and reads the body into buf from offset
     * 0. It returns the count read, -9 if the body would not fit, or -1 on a short header or wrong
     * marker.
     */
    int getPacket(InputStream is, byte buf[]) throws IOException
    {
        final byte readbuf[] = ResourceUtils.getReadBuf();

        int iReallyRead = ResourceUtils.readIntoBuffer(is, readbuf, 0, 8);
        if(iReallyRead >= 8 &&
           readbuf[0] == m_bMarkerByte &&
           readbuf[1] == m_bMarkerByte)
        {
            int iPacketLen = (readbuf[4] & 0xff) | ((readbuf[5] & 0xff) << 8);

            if(iPacketLen > buf.length)
                return -9;
            
            int iRead = ResourceUtils.readIntoBuffer(is, buf, 0, iPacketLen);
            
            return iRead;
        }
                
        return -1;
    }
        
    /**
     * Appends one packet's frame payload to buf at iOffset and returns its length. It returns 0
     * with validPacket set to null for skipped packets, and a negative code on errors: -1 header,
     * -2 short sub-header, -9 overflow, -10 short payload. _iFrameLeft carries frame progress
     * across calls.
     */
    int getVideoPacket(InputStream is, byte buf[], int iOffset, Ptr<Boolean> validPacket, Ptr<Boolean> frameComplete) throws IOException
    {
        final byte readbuf[] = ResourceUtils.getReadBuf();

        int iReallyRead = ResourceUtils.readIntoBuffer(is, readbuf, 0, 8);
        if(iReallyRead >= 8 &&
           readbuf[0] == m_bMarkerByte &&
           readbuf[1] == m_bMarkerByte)
        {
            int iPacketLen = (readbuf[4] & 0xff) | ((readbuf[5] & 0xff) << 8);

            if(iPacketLen < 36)
            {
                // too short for a video packet, skip it
                validPacket.set(null);
                ResourceUtils.skipBytes(is, iPacketLen);
                return 0;
            }
            
            // Reuses readbuf for the 28-byte sub-header, overwriting the parsed header;
            // iPayloadDataLen is what remains of the packet after these 28 bytes.
            iReallyRead = ResourceUtils.readIntoBuffer(is, readbuf, 0, 28);
            if(iReallyRead < 28)
            {
                return -2;
            }

            int iPayloadDataLen = iPacketLen - iReallyRead;            
            int iSkipLen;
            int iFrameLen;
            
            // Offset 0 means no frame is in progress, so only a frame start or the other
            // recognized type is accepted; at a non-zero offset only continuation packets are.
            if(iOffset == 0)
            {
                if(readbuf[0] == 80 && // 'P'
                   readbuf[1] == 65)   // 'A'
                {
                    // new frame starting
                    
                    validPacket.set(true);

                    // Frame length is little-endian in sub-header bytes 12-13. Example: frame
                    // length 5000 and packet length 1500 give a payload of 1472, so _iFrameLeft
                    // becomes 3528 and the frame is incomplete.
                    iFrameLen = ((readbuf[12] & 0xff) | ((readbuf[13] & 0xff) << 8));

                    _iFrameLeft = iFrameLen - iPayloadDataLen;
                    if(_iFrameLeft > 0)
                        frameComplete.set(false);
                    else
                        frameComplete.set(true);

                    // Drops the first 76 payload bytes of a frame-start packet before copying,
                    // though they were already counted against _iFrameLeft.
                    iSkipLen = 76;
                }
                else if(readbuf[0] == 1 && readbuf[3] == 0xa)
                {
                    validPacket.set(false);
                    frameComplete.set(true);
                    iSkipLen = 48;
                }
                else {
                    // unrecognized packet
                    validPacket.set(null);
                    ResourceUtils.skipBytes(is, iPayloadDataLen);
                    return 0;
                }
            }
            else
            {
                if(readbuf[0] == 80 && // 'P'
                   readbuf[1] == 65)   // 'A'
                {
                    // continuation of the current frame
                    
                    iSkipLen = 0;
                }
                else
                {
                    validPacket.set(null);
                    ResourceUtils.skipBytes(is, iPayloadDataLen);
                    return 0;
                }

                    
                
                // Continuation packets skip nothing, so their whole payload counts against the
                // frame.
                _iFrameLeft -= iPayloadDataLen;
                
                validPacket.set(true);

                if(_iFrameLeft > 0)
                    frameComplete.set(false);
                else
                    frameComplete.set(true);
            }
            
            // The skip happens before the overflow check, so a -9 return leaves the stream already
            // partly consumed.
            ResourceUtils.skipBytes(is, iSkipLen);
            
            iPayloadDataLen -= iSkipLen;
            
            if(iOffset + iPayloadDataLen > buf.length)
                return -9;
            
            iReallyRead = ResourceUtils.readIntoBuffer(is, buf, iOffset, iPayloadDataLen);
            if(iReallyRead < iPayloadDataLen)
                return -10;

            return iPayloadDataLen;
        }
                
        return -1;
    }
        

    public Bitmap getBitmap(final int targetWidth, final int targetHeight,
                            final boolean bForeground)
    {
        // If HostInfo does not grant access (null thread), the method returns without touching the
        // socket.
        final HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, this.getClass());
        final Thread thread = hostInfo.startSynchronizedAccess();
        if(thread == null)
            return null;
        
	    try {
            Bitmap bm = null;
            
        	synchronized (hostInfo) {
        		try {
                	// Snapshot taken before connecting; later it enables the gray-frame retry only
                	// on a fresh connection.
                	boolean loggedIn = ((_sData != null));
                	if(!loggedIn )
                	{
                		_sData = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
                        
                		InputStream is = _sData.getInputStream();
                		OutputStream os = _sData.getOutputStream();

                		
                		byte readbuf_[] = ResourceUtils.getReadBuf();                   		
                		
                		
                		// The greeting must be at least 64 bytes and start with the two bytes
                		// checked below; otherwise null is returned and the finally block closes
                		// the new socket.
                		int iRead = ResourceUtils.readIntoBuffer(is, readbuf_, 0, 64);
                		if(iRead < 64)
                			return null;

                		if((readbuf_[0] != 104) ||
                		   (readbuf_[1] != 101)) {
                		    // not the expected initial "he" response
                		    return null;
                		}
                		
                		// Zeroes all 144 bytes (128+8+8) so the gaps between user, password and
                		// the trailing block are zero.
                		Arrays.fill(readbuf_, 0, 128+8+8, (byte)0);
                		
                    	System.arraycopy(LOGIN_BLOCK_START, 0, readbuf_, 0, LOGIN_BLOCK_START.length);
                    	
                		byte userBytes[] = getUsername().getBytes();
                		System.arraycopy(userBytes, 0, readbuf_, 32, userBytes.length);

                		byte passwordBytes[] = getPassword().getBytes();
                		System.arraycopy(passwordBytes, 0, readbuf_, 68, passwordBytes.length);
                		
                		readbuf_[104] = 0x72;
                		
                		System.arraycopy(LOGIN_BLOCK_END, 0, readbuf_, 128, LOGIN_BLOCK_END.length);
                    	
                		// Written after the template copy so the marker replaces its first four
                		// bytes; byte 9 then gets the command bits.
                		readbuf_[0] = readbuf_[1] = readbuf_[2] = readbuf_[3] = m_bMarkerByte;
                		readbuf_[9] |= m_bCmdOrBits;
                		
                		os.write(readbuf_, 0, 144);
                		
                		
                		
                		// A login reply with fewer than 32 body bytes counts as failure.
                		int iResult = getPacket(is, readbuf_);

                		if(iResult < 32)
                			return null;
                		
                		// Builds the 60-byte request: zero, copy template, byte 20 = 36, channel
                		// bitmask at 36-39 with its low two bytes repeated at 52-53.
                		Arrays.fill(readbuf_, 0, 60, (byte)0);

                		System.arraycopy(START_VIDEO_START, 0, readbuf_, 0, START_VIDEO_START.length);
                		
                		readbuf_[20] = 36;

                		readbuf_[36] = readbuf_[52] = m_iCamInstance1;
                		readbuf_[37] = readbuf_[53] = m_iCamInstance2;
                		readbuf_[38] = m_iCamInstance3;
                		readbuf_[39] = m_iCamInstance4;
                                		
                		readbuf_[0] = readbuf_[1] = readbuf_[2] = readbuf_[3] = m_bMarkerByte;
                		readbuf_[9] |= m_bCmdOrBits;
                		
                		os.write(readbuf_, 0, 60);
                		
                		// Only a negative result (bad header or oversized reply) aborts; the reply
                		// body is not checked.
                		iResult = getPacket(is, readbuf_);
                		
                		if(iResult < 0)
                			return null;
                		
                	}

                                    
                    if(_sData != null)
                    {
                        InputStream is = _sData.getInputStream();

                        // Frames are collected in a 153600-byte buffer; once iCurrentPos reaches
                        // its size, the loop stops without decoding.
                        ByteBuffer bb = this.getVideoByteBuffer(153600);
                        byte[] dataBuf = bb.array();
                        
                        if(!isCodecInited())
                            setCodec(0, 0);

                        final Ptr<Boolean> validPacket = new Ptr<Boolean>();
                        final Ptr<Boolean> frameComplete = new Ptr<Boolean>();
                        
                        int iCurrentPos = 0;
                        
                        // At most 200 packets are read per call, including skipped ones; a gray
                        // frame resets the budget to 199.
                        int triesleft = 200;

                        while(triesleft-- > 0 &&
                              !WebCamUtils.isThreadCancelled())
                        {
                            if(iCurrentPos >= dataBuf.length)
                                break;

                            int iRead = getVideoPacket(is, dataBuf, iCurrentPos, validPacket, frameComplete);
                            if(iRead < 0)
                                break;
                            
                            if(validPacket.get() != null)
                            {
                                iCurrentPos += iRead;
                                
                                // A zero-length or still incomplete packet only advances the
                                // position; decoding waits for the frame's last packet.
                                if(iRead == 0 ||
                                   !frameComplete.get())
                                    continue;
    
                                // Decodes everything collected from offset 0, i.e. one whole
                                // frame.
                                bm = decodeVideoFrame(bb, 0, iCurrentPos, targetWidth, targetHeight);
                                if(bm == null)
                                {
                                    // decoder not ready yet, start over with the next frame
                                    iCurrentPos = 0;
                                    
                                    continue;
                                }
                                
                                if(!loggedIn && Mpeg4Utils.isFfmpegGray(bm))
                                {
                                    // hmm.. sometimes a frame will seemingly "decode", yet come back all gray
                                    iCurrentPos = 0;
                                    triesleft = 199;
                                    continue;
                                }
                                
                                break;  // got our bitmap
                            }
                        }
                    }
                    
                	
            		return bm;
        		} catch (OutOfMemoryError e) {
        		    LastBitmapCache.clearCache();
        		    System.gc();

        		    Log.e(TAG, "OutOfMemoryError", e);
        		} catch (Exception e) {
         			Log.d(TAG, "failed to get dahua dvr image", e);
        		} finally {
        		    // disconnect unless a bitmap is returned with bForeground set
        		    if(!bForeground || (bm == null))
        		        lostFocus();
        		}
     			
     			return bm;

        	} // synchronized
	    } finally { 
	        // release access to this host
	        hostInfo.endSynchronizedAccessViaUrlRoot();
	    }
    }
    @Override
    public void lostFocus()
    {
    	// Nulling the field makes the next getBitmap reconnect and repeat login and the
    	// start-video request.
    	CloseUtils.close(_sData);
    	_sData = null;

    	super.lostFocus();
    }

    
    @Override
    public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpPortProbeInfo)
    {
    	// Probes DEFAULT_PORT rather than sending any request.
    	return canConnectPort(tcpPortProbeInfo, DEFAULT_PORT, false, false, true);
    }    
    
    /**
     * Connection tests for this camera send no request.
     */
    @Override    
    public WebCamUtils.TEST_CAMERA_TYPE getTestCameraType() { return WebCamUtils.TEST_CAMERA_TYPE.SEND_NO_REQUEST; }
}
