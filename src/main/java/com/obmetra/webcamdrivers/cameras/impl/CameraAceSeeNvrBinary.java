/*
 * Fetches single video frames from a DVR over its own binary socket protocol and decodes them
 * through the MPEG-4 base class. getBitmap resolves the media port with getRtspPort, then connects
 * and sends DATA_WELCOME patched with the channel index. It reads the reply with getControlPacket
 * and skips ahead to the first frame marker. It then assembles marker-delimited chunks into one
 * frame buffer. The socket lives in _s only for one request, because the finally block calls
 * lostFocus, which closes it and clears _s.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.mpeg4.Mpeg4Utils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;

public class CameraAceSeeNvrBinary extends CameraStubMpeg4
{
	Socket _s = null;
	
	static final byte[] DATA_WELCOME = { 0x0,0x0,0x1,0x1,0x2,0x1,0x0,0x0,
		(byte)0xdc,0x0,0x0,0x0,0x4,0x0,0x0,0x0,
		0x1,0x0,0x0,0x0,0x0,0x0,0x0,0x0,
		0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,
		0x1,0x1,0x0,0x0 };
	
	public static final String CAMERA_AHD_DVR = "AHD DVR";

	static final int CAPABILITIES = 17;
	
	
	

	public CameraAceSeeNvrBinary(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
		
		setCodec(0,0);
	}
	
	
	
	
	/**
	 * Uses the port cached in HostInfo; otherwise parses the ini.htm text between
	 * ">rtspserverport=" and "<", and caches only a positive result so later calls skip the HTTP
	 * fetch. Returns -1 or less when no port is found.
	 */
	int getRtspPort()
	{
		HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot,CameraAceSeeNvrBinary.this.getClass());
		int iPort = hi._iMediaPort;
		if (iPort<=0)
		{

			String str = WebCamUtils.loadWebCamTextManual((m_strUrlRoot+"/ini.htm"),getUsername(),getPassword(),15000);
			
			iPort = StringUtils.toint(StringUtils.getValueBetween(str, ">rtspserverport=", "<"), -1);
			if (iPort>0)
				hi._iMediaPort = iPort;
		}
		
		return iPort;
	}
	
	
	
	

	/**
	 * read and consume from socket.
	 * 
	 * @param is
	 * @param buf
	 * @return # read or error code.
	 * @throws IOException 
	 */
	int getControlPacket(InputStream is, byte[] buf) throws IOException
	{
		// Header is 32 bytes and must begin with the magic 0,0,1,1, or the reply is rejected with
		// -1.
		if (ResourceUtils.readIntoBuffer(is, buf, 0, 32)<32)
			return -1;
		
		if (buf[0]!=0 ||
			buf[1]!=0 ||
			buf[2]!=1 ||
			buf[3]!=1)
			return -1;
		
		// The packet length sits little-endian at offset 12, and the following iTotalPacket bytes
		// are read over the header at offset 0.
		int iTotalPacket = ByteUtils.convert4BytesLittleEndianToInt(buf, 12);
		if (iTotalPacket>buf.length)
			return -9;

		int iGot = ResourceUtils.readIntoBuffer(is, buf, 0, iTotalPacket);
		if (iGot<iTotalPacket)
			return -10;
		
		return iGot;
	}
	

	
	
	@Override
	public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground)
	{
		Bitmap bm = null;

		try
		{
			// Records whether this call opened the connection; only then are gray frames retried.
			boolean bNeedCmd = (_s==null);
			if (_s==null)
			{
				int iPort = getRtspPort();
				if (iPort<=0)
					return null;
				
				_s = WebCamUtils.createSocketAndConnect(WebCamUtils.changeToOptionalHttpAndPort(m_strUrlRoot,iPort),iPort,WebCamUtils.CONN_TIMEOUT,15000);
				InputStream is = _s.getInputStream();
				OutputStream os = _s.getOutputStream();

				byte[] buf = ResourceUtils.getReadBuf();
				// Copies the template into the shared read buffer so the channel byte at 0x20 can
				// be patched without touching the static array; for example, Ch.# "3" gives byte
				// 2, and an unparsable value defaults to 1, giving 0.
				System.arraycopy(DATA_WELCOME, 0, buf, 0, DATA_WELCOME.length);
				// channel index is zero based
				buf[0x20] = (byte) (StringUtils.toint(m_strCamInstance, 1)-1);
				
				os.write(buf, 0, DATA_WELCOME.length);
				
				if (getControlPacket(is,buf)<0)
					return null;
				
				// Discards up to 256 bytes until the 1,0,91,0 marker, leaving the stream at the
				// first frame chunk.
				if (!ResourceUtils.skipUntilMarker(is, 256, (byte) 1, (byte) 0, (byte) 91, (byte) 0))
					return null;
			}
			
			if (_s==null)
				return null;
			
			InputStream is = _s.getInputStream();
			ByteBuffer bbFrame = getVideoByteBuffer(153600);
			final byte[] byFrameBuf = bbFrame.array();

			for (int iFrameTry=0; iFrameTry<5 && !WebCamUtils.isThreadCancelled(); iFrameTry++)
			{
				int iOutputSize = 0;
				
				// Each frame is built from three chunks: a 28-byte header is skipped, then data up
				// to the next marker is appended at iOutputSize. The check reads the buffer start,
				// so the assembled data must begin with 0,0,0,1.
				for (int i=0; i<3 && !WebCamUtils.isThreadCancelled(); i++)
				{
					ResourceUtils.skipBytes(is, 28);
					
					int iSize = ResourceUtils.readIntoBufferUntilBytes(is, byFrameBuf, iOutputSize, (byte) 1, (byte) 0, (byte) 91, (byte) 0);
					
					if (iSize<0 ||
						byFrameBuf[0]!=0 ||
						byFrameBuf[1]!=0 ||
						byFrameBuf[2]!=0 ||
						byFrameBuf[3]!=1)
					{
						return null;
					}
					
					iOutputSize += iSize;
				}
				
				bm = decodeVideoFrame(bbFrame,0,iOutputSize,iWidth,iHeight);
				// Stops when decoding fails or the connection was reused; otherwise up to five
				// frames are tried while the decoder yields a gray image.
				if (bm==null || !bNeedCmd)
					break;
				
				if (!Mpeg4Utils.isFfmpegGray(bm))
					break;			
			}
		}
		catch (OutOfMemoryError oe)
		{
			// Frees cached bitmaps so the next request has memory to decode into.
			LastBitmapCache.clearCache();
			System.gc();
			Log.e(TAG, "OutOfMemoryError",oe);
		}
		catch (Exception e)
		{
			Log.d(TAG, "failed to get frame",e);
		}
		finally
		{
			if (bm==null || !bForeground)
				lostFocus();
			// connection is always dropped after each request
			lostFocus();
		}

		
		return bm;
	}


	
	
	@Override
	public void lostFocus()
	{
		// Clearing _s makes the next getBitmap reconnect and resend the welcome packet.
		CloseUtils.close(_s);
		_s = null;
		
		super.lostFocus();
	}
	
	
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strMake, String strModel)
		{
			super(strMake, strModel, CAPABILITIES);
		}
	}
}
