/*
 * Fetches one frame from a networked DVR channel over a raw TCP protocol and returns it as a
 * bitmap. getBitmap keeps a persistent socket in _sData, logs in with a 128-byte GET_VIDEO_OPEN
 * request, then reads framed packets through getVideoPacket and hands start-code-prefixed payloads
 * to a decoder kept in _decoder, with _bufSrc as the shared packet buffer. When
 * H264Utils.g_bUseNewerQseeCode is off or the quality option is set, it takes getBitmapOld
 * instead, which opens a fresh socket, saves one still fragment to a temp file and converts that
 * file with the native library. All camera I/O runs between HostInfo.startSynchronizedAccess and
 * endSynchronizedAccessViaUrlRoot inside a lock on the HostInfo object, and lostFocus closes the
 * persistent socket so the next call reconnects and logs in again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.obmetra.common.ByteBufferUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.h264.H264Utils;
import com.obmetra.h264.NativeLib;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.mpeg4.Mpeg4Utils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class CameraAvermediaSebDvr extends CameraAvermediaEbEhSeries
{
	final static String TAG = CameraAvermediaSebDvr.class.getSimpleName();

	public final static String CAMERA_AVERMEDIA_SEB_DVR = "Avermedia SEB DVR";

	//////////////////////////////////////////////////////////////////////////////////////
	// begin CameraProvider
	//////////////////////////////////////////////////////////////////////////////////////
    static final int CAPABILITIES = 17;
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
    {
        public CameraProvider(String strMake, String strModel)
        {
            super(strMake, strModel, CAPABILITIES);
        }
    }
    
	/**
	 * Both listed models map to the same CAMERA_AVERMEDIA_SEB_DVR name, so they share this driver.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
    {
	    return new CameraProviderInterface.CompatibleMakeModel[] {
	            new CameraProviderInterface.CompatibleMakeModel("Avermedia", "Avermedia EB3004NET", CAMERA_AVERMEDIA_SEB_DVR),
	            new CameraProviderInterface.CompatibleMakeModel("Avermedia", "Avermedia EB1004", CAMERA_AVERMEDIA_SEB_DVR)
          };
    }
	//////////////////////////////////////////////////////////////////////////////////////
	// end CameraProvider
	//////////////////////////////////////////////////////////////////////////////////////
	
    Socket _sData;
    /**
     * Created on the first start-code packet, with first argument 0 after a four-byte prefix or 1
     * after a three-byte one, and reused on later calls whatever prefix those packets carry.
     */
    Mpeg4Utils.VideoDecoderWrapper _decoder;
    /**
     * Allocated once at 100 KiB; its backing array receives packet payloads and the same buffer is
     * passed to the decoder, so both see the same bytes; larger packets make getVideoPacket return
     * -9.
     */
    ByteBuffer _bufSrc;
	
	public CameraAvermediaSebDvr(CameraProviderInterface cpi, String urlRoot, String strUsername, String strPassword)
	{
		super(cpi, urlRoot, strUsername, strPassword);
	}

	/**
	 * Zero-based channel index: instance "1" gives 0 and "4" gives 3; it picks the flag byte at
	 * offset 64 of the open request and filters three-byte start-code packets; it stays 0 until an
	 * instance is set.
	 */
	int m_iChannel;
    @Override
    public void setCamInstance(String camInstance)
    {
        super.setCamInstance(camInstance);
        if (camInstance != null && camInstance.length() > 0)
        {
            m_iChannel = StringUtils.toint(camInstance, 1)-1;
        }
    }
	
	// fetches one H.264 still fragment and converts it to a bitmap via the native library
	Bitmap getBitmapOld(int width, int height, boolean bForeground)
	{
        Bitmap bitmap = null;

        // Declared outside the try so the outer finally can close whatever is still open and
        // return the borrowed temp name on every path, including exceptions.
        Socket sock = null;
        OutputStream fos = null;
        String strTempName = null;
        try
        {
            HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
            // With a null thread the method returns before connecting; the outer finally then has
            // nothing to close.
            Thread thr = hostInfo.startSynchronizedAccess();
            if (thr == null)
                return null;

            String strRawName = null;
            // ACCESSING CAMERA --- start synchronized block
            synchronized (hostInfo)
            {
                String encryptedPw;
                try
                {
                    sock = WebCamUtils.createSocketAndConnect(m_strUrlRoot, -1, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
                    {
                        InputStream is = sock.getInputStream();
                        OutputStream os = sock.getOutputStream();
                        
                        // Connect to server
                        encryptedPw = EncodingUtils.base64Encode(getPassword().getBytes());
                        // strip up to two ='s
                        while ((encryptedPw.length() > 0) && (encryptedPw.charAt(encryptedPw.length()-1)=='='))
                        {
                            // Every trailing '=' is removed, e.g. base64 "YWJjZA==" becomes
                            // "YWJjZA".
                            encryptedPw = encryptedPw.substring(0, encryptedPw.length()-1);
                        }
                        
                        byte[] readBuf = ResourceUtils.getReadBuf();
                        // The request is 128 bytes, all zero except the command text at the start
                        // and a 1 at offset 64+m_iChannel; channel 2 sets byte 66.
                        Arrays.fill(readBuf, 0, 128, (byte)0);
                        String strCmd = "GET_VIDEO_OPEN " + getUsername() + " " + encryptedPw;
                        System.arraycopy(strCmd.getBytes(), 0, readBuf, 0, strCmd.getBytes().length);
                        readBuf[64+m_iChannel] = (byte) 1;
                        os.write(readBuf, 0, 128);
                        
                        // The reply counts as accepted when at least 2 bytes arrive and the second
                        // is 'K'; otherwise no file is written and null is returned.
                        if ((ResourceUtils.readIntoBuffer(is, readBuf, 0, 5)>=2) && (readBuf[1]=='K'))
                        {
                            strTempName = H264Utils.borrowTempCacheBitmapFilename();
                            String strRaw = strTempName + ".raw";
                            fos = new FileOutputStream(strRaw);
                            // Only after a complete fragment are fos and sock closed and nulled
                            // here, so the outer finally skips them, and strRawName is set, so the
                            // conversion below runs only for a complete fragment.
                            if (H264Utils.readAndWriteH264StillFragment(is, fos))
                            {
                                CloseUtils.close(fos);
                                fos = null;
                                CloseUtils.close(sock);
                                sock = null;
                                strRawName = strRaw;
                            }
                        }
                    }
                }
                finally
                {
                    // Host access ends here, before the slower file conversion, so other callers
                    // can reach the host while this frame is decoded.
                    hostInfo.endSynchronizedAccessViaUrlRoot();
                }
            }
            // ACCESSING CAMERA --- end synchronized block

            if (strRawName != null)
            {
                String bmpName = strRawName;
                // Swaps the ".raw" suffix for ".bmp", e.g. "x.raw" becomes "x.bmp".
                bmpName = bmpName.substring(0, bmpName.length()-4) + ".bmp";

                File fDest = new File(bmpName);
                // Deleting first means the exists check below only passes for a file this native
                // call just wrote, not one left from an earlier use of the same temp name.
                fDest.delete();
                
                BitmapFactory.Options bfo = WebCamUtils.getScaleDownOptions(getScaleState().getScaleDown(bForeground));

                // Native conversion is serialized on WebCamUtils.class; the bitmap is decoded only
                // when the call returns 0 and the output file exists.
                synchronized (WebCamUtils.class)
                {
                    if ((NativeLib.getNativeLib().extractRawH264StillToBmp(strRawName, bmpName, 0)==0)
                        && (fDest.exists()))
                    {
                        bitmap = BitmapFactory.decodeFile(bmpName, bfo);
                    }
                }

                // Frames 480 rows or taller go through removeBottomHalfOfFrame; shorter frames are
                // returned as decoded.
                if ((bitmap != null) && (bitmap.getHeight() >= 480))
                {
                    bitmap = WebCamUtils.removeBottomHalfOfFrame(bitmap, true);
                }
            }
        }
        catch (OutOfMemoryError e)
        {
            // On OutOfMemoryError the bitmap cache is cleared and a collection requested, and null
            // is returned.
            LastBitmapCache.clearCache();
            System.gc();
            Log.e(TAG, "OutOfMemoryError", e);
        }
        catch(Exception e)
        {
            Log.d(TAG, "failed to get avermedia seb image", e);
        }
        finally
        {
            CloseUtils.close(sock);
            CloseUtils.close(fos);
            if (strTempName != null)
            {
                H264Utils.returnTempCacheBitmapFilename(strTempName);
            }
        }
        
        return bitmap;
	}
	
	/**
	 * Reads one packet: the 132-byte header must begin with "DA", and the six characters from
	 * offset 4 give the total length including the header, so "  5132" means 5000 payload bytes
	 * read into buf. It returns the payload length, -1 for a short header or wrong tag, -2 for an
	 * unparsable length, and -9 when the payload exceeds buf.
	 */
	int getVideoPacket(InputStream is, byte[] buf, Ptr<Integer> pChannel)
	throws IOException
	{
	    int iRet = -1;
	    byte[] readBuf = ResourceUtils.getReadBuf();
	    // 132 byte header: "DA", ASCII total length at offset 4, channel at offset 16

	    if ((ResourceUtils.readIntoBuffer(is, readBuf, 0, 132)>=132) && (readBuf[0]=='D') && (readBuf[1]=='A'))
	    {
	        int iLen = StringUtils.toint(new String(readBuf, 4, 6).trim(), -1);
	        if (iLen<0)
	        {
	            return -2;
	        }
            iLen -= 132;
	        pChannel.set((int)readBuf[16]);
	        
	        if (iLen > buf.length)
	        {
	            return -9;
	        }
	        ResourceUtils.readIntoBuffer(is, buf, 0, iLen);
	        iRet = iLen;
	    }

	    return iRet;
	}
	
    /**
     * Streaming path: reuses the open connection when possible and reads packets until one decodes
     * to a frame, the try limit is reached, the thread is cancelled or a read fails.
     */
    @Override
    public Bitmap getBitmap(int width, int height, boolean bForeground)
    {
	    // PREFER_QUALITY_OVER_SPEED forces the older still-image path
	    if (!H264Utils.g_bUseNewerQseeCode || isOptionSet(PerCameraBitOptions.PREFER_QUALITY_OVER_SPEED))
	    {
	        return getBitmapOld(width, height, bForeground);
	    }
        
        Bitmap bitmap = null;
        HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
        Thread thr = hostInfo.startSynchronizedAccess();
        if (thr == null)
            return null;
        try
        {
            // ACCESSING CAMERA --- start synchronized block
            synchronized (hostInfo)
            {
                String encryptedPw;
                boolean bNeedFullInit = false;
                try
                {
                    // _strLastChannel lives on the shared HostInfo, so a connection opened for a
                    // different instance on the same host is closed here and the login below
                    // selects this channel.
                    if ((_sData != null) && (!StringUtils.equals(hostInfo._strLastChannel, m_strCamInstance)))
                    {
                        lostFocus();
                    }
                    
                    if (_sData == null)
                    {
                        // A fresh connection raises the try limit from 20 to 50 and drops the
                        // first 5 decoded frames.
                        bNeedFullInit = true;
                    }

                    if (_sData == null)
                    {
                        hostInfo._strLastChannel = m_strCamInstance;
                        _sData = WebCamUtils.createSocketAndConnect(m_strUrlRoot, -1, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
                        InputStream is = _sData.getInputStream();
                        OutputStream os = _sData.getOutputStream();
                        
                        // Connect to server
                        encryptedPw = EncodingUtils.base64Encode(getPassword().getBytes());
                        // strip up to two ='s
                        while ((encryptedPw.length() > 0) && (encryptedPw.charAt(encryptedPw.length()-1)=='='))
                        {
                            encryptedPw = encryptedPw.substring(0, encryptedPw.length()-1);
                        }
                        
                        byte[] readBuf = ResourceUtils.getReadBuf();
                        Arrays.fill(readBuf, 0, 128, (byte)0);
                        String strCmd = "GET_VIDEO_OPEN " + getUsername() + " " + encryptedPw;
                        System.arraycopy(strCmd.getBytes(), 0, readBuf, 0, strCmd.getBytes().length);
                        readBuf[64+m_iChannel] = (byte)1;
                        os.write(readBuf, 0, 128);
                        
                        // Unlike getBitmapOld, which reads 5 bytes, this path needs a full
                        // 128-byte reply with 'K' at offset 1.
                        if ((ResourceUtils.readIntoBuffer(is, readBuf, 0, 128)<128) || (readBuf[1]!='K'))
                        {
                            // the finally block drops the connection
                            return null;
                        }
                    }
                    
                    if (_sData != null)
                    {
                        InputStream is = _sData.getInputStream();
                        OutputStream os = _sData.getOutputStream();
                        if (_bufSrc == null)
                        {
                            _bufSrc = ByteBufferUtils.allocateDirectWithArrayAccessIfPossible(100*1024);
                        }
                        byte[] buf = _bufSrc.array();
                        Ptr<Integer> pChannel = new Ptr<Integer>();
                        int iNumSkip = 0;
                        if (bNeedFullInit)
                        {
                            iNumSkip = 5;
                        }
                        
                        // Each try consumes one packet, including packets from other channels or
                        // without a start code, so with 5 frames skipped a new connection has 50
                        // packets to yield its sixth decoded frame.
                        int iNumTries = bNeedFullInit ? 50 : 20;
                        for (int i=0; i<iNumTries; i++)
                        {
                            if (WebCamUtils.isThreadCancelled())
                                break;

                            int len = getVideoPacket(is, buf, pChannel);
                            // Any negative code from getVideoPacket ends the loop; bitmap then
                            // stays null and the finally closes the connection.
                            if (len<0)
                                break;
                            
                            // Packets with a four-byte start code are decoded without checking the
                            // channel byte.
                            if ((buf[0]==0) && (buf[1]==0) && (buf[2]==0) && (buf[3]==1))
                            {
                                // 4-byte start code
                                if (_decoder == null)
                                {
                                    _decoder = new Mpeg4Utils.VideoDecoderWrapper(0, 0);
                                }
                                bitmap = _decoder.decodeVideoFrame(_bufSrc, 0, len, width, height);
                            }
                            else if ((buf[0]==0) && (buf[1]==0) && (buf[2]==1))
                            {
                                // 3-byte start code, only for the selected channel
                                if (pChannel.get().intValue()!=m_iChannel)
                                    continue;
                                
                                if (_decoder == null)
                                {
                                    _decoder = new Mpeg4Utils.VideoDecoderWrapper(1, 0);
                                }
                                bitmap = _decoder.decodeVideoFrame(_bufSrc, 0, len, width, height);
                            }
                            
                            // The post-decrement drops frames while the counter is positive:
                            // starting at 5, frames one to five are discarded and the sixth is
                            // returned; on a reused connection the counter is 0, so the first
                            // frame is returned.
                            if (bitmap != null)
                            {
                                // skip the first frames after connecting
                                if ((iNumSkip--) > 0)
                                {
                                    continue;
                                }
                            }
                            
                            if (bitmap != null)
                            {
                                if (bitmap.getHeight()>=480)
                                {
                                    bitmap = WebCamUtils.removeBottomHalfOfFrame(bitmap, true);
                                }
                                break;
                            }
                        }
                    }
                }
                catch(Exception e)
                {
                    Log.d(TAG, "failed to get frame", e);
                }
                finally
                {
                    // The connection stays open only when a frame was obtained, the call is in the
                    // foreground and the thread is not interrupted; otherwise lostFocus closes it
                    // so the next call logs in again.
                    if ((bitmap==null) || (!bForeground) || (Thread.currentThread().isInterrupted()))
                    {
                        lostFocus();
                    }
                }
            }
            // ACCESSING CAMERA --- end synchronized block
        }
        finally
        {
            // Ending access in this outer finally releases it on every exit, including the null
            // return after a rejected login.
            hostInfo.endSynchronizedAccessViaUrlRoot();
        }
        
        return bitmap;
    }
	
    /**
     * Closes and clears the persistent socket before the base class handling; getBitmap also calls
     * this while holding the HostInfo lock.
     */
    @Override
    public void lostFocus()
    {
        CloseUtils.close(_sData);
        _sData = null;
        super.lostFocus();
    }
	
    /**
     * Releases the decoder if one was created, then runs the base class cleanup.
     */
    @Override
    public void discard()
    {
        if (_decoder != null)
        {
            _decoder.discard();
        }
        super.discard();
    }
}
