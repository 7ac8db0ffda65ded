/*
 * Drives a DVR over a raw TCP socket on port 5000. It logs in, selects one channel and starts the
 * stream, then collects video packets into one buffer and hands each completed frame to the
 * inherited video decoder. getPacket reads one framed packet at a time and serves both the
 * handshake replies and the video data. The open socket is kept in _sData between getBitmap calls,
 * so the handshake runs only while it is null, and disconnect clears it so the next call logs in
 * again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;

public class CameraUnknownDn9104HfDvr extends CameraStubMpeg4
{
	public final static String CAMERA_UNKNOWN_DN9104HF = "DN9104HF DVR";
	static final int CAPABILITIES = 17;

	static final int DEFAULT_PORT = 5000;

	/**
	 * Login request: getBitmap copies it into a scratch buffer, writes the user name from offset
	 * 12 and the password from offset 20, then sends its 28 bytes.
	 */
	static final byte[] LOGIN_PACKET = new byte[] {0x54,0x71,2,0,0,0,0,0x14,
					0x9,0,0,0x1, // username follows
					0,0,0,0,0,0,0,0,0,0,0,0	,0,0,0,0};	// contains passwd immed after user
	/**
	 * Channel request: getBitmap overwrites bytes 10 and 11 with the channel bit mask before
	 * sending it.
	 */
	static final byte[] SET_CHANNEL = new byte[] {0x54,0x71,3,1,0,0,0,12,
					0,0,0,15	,0,0,0,0	,0x11,2,0,1};
	/**
	 * Sent unchanged after the channel reply, to start the stream.
	 */
	static final byte[] START_VIDEO = new byte[] {0x54,0x71,0x61,1,0,0,0,12,		0,0,0,0		,	0,0,0,0		,0,0,0,1};

	// packet types:
	// 97:start video.
	// 98:video frame
	Socket _sData;

	/**
	 * Other makes and models that this same driver name serves.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		return new CameraProviderInterface.CompatibleMakeModel[]
		{
			new CameraProviderInterface.CompatibleMakeModel("ASENWARE","ASENWARE AW-DN9104HF","DN9104HF DVR"),
			new CameraProviderInterface.CompatibleMakeModel("Inesun","Inesun INS-24DVR02","DN9104HF DVR"),
		};
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strMfr, String strModel)
		{
			super(strMfr, strModel, CAPABILITIES);
		}
		
		/**
		 * With the values below, this yields "The default Client Port is 5000."
		 */
		public String getComment() { return String.format("The default %1$s is %2$d.", getPortLabel(), getDefaultPort()); }

		public CameraProviderInterface.PROTOCOL getProtocol() { return CameraProviderInterface.PROTOCOL.CUSTOM_PORT; }

		public int getDefaultPort() { return DEFAULT_PORT; }

		public String getPortLabel() { return "Client Port"; }
	}

	public CameraUnknownDn9104HfDvr(CameraProviderInterface cp,
			String strUrlRoot, String strUsername, String strPassword)
	{
		super(cp, strUrlRoot, strUsername, strPassword);
	}

	/**
	 * Reads one packet into byteBuf at nOfs and returns its payload byte count, or -1 for a short
	 * or foreign header, -8 for a bad length or a failed skip, and -9 when the payload would not
	 * fit. Bytes 4 to 7 hold the whole length including the 8-byte header, and type 98 packets
	 * carry 12 more header bytes. Example: a 1460-byte video packet leaves 1460-8-12 = 1440 bytes,
	 * or 1340 when byte 5 of the extra header is 0 and 100 bytes are skipped.
	 */
	int getPacket(InputStream is,byte[] byteBuf,int nOfs,Ptr<Integer> ptrType,Ptr<Boolean> bPtrInterlaced) throws IOException
	{
		byte[] byteReadBuf=ResourceUtils.getReadBuf();
		int nNumRead=ResourceUtils.readIntoBuffer(is,byteReadBuf,0,8);
		// The first two bytes must match the lead bytes that every request in this class starts
		// with.
		if (nNumRead<8 || byteReadBuf[0]!=0x54 || byteReadBuf[1]!=0x71)
			return -1;

		int chType=byteReadBuf[2];
		// The type is reported before any length check, so callers see it even when an error code
		// is returned.
		if (ptrType!=null)
			ptrType.set(chType);
		int nPacketLen=ByteUtils.convert4BytesBigEndianToInt(byteReadBuf,4);
		
		int nLenRem=nPacketLen-8;
		if (nLenRem<0)
			return -8;

		int nSkip=0;
		if (chType==98)
		{
			nNumRead=ResourceUtils.readIntoBuffer(is,byteReadBuf,0,12);
			nLenRem-=12;
			boolean bInterlaced=false;
			// A zero at byte 5 drops 100 leading bytes, and such a packet is never taken as a
			// frame end; otherwise a packet shorter than 1450 bytes marks the end of a frame.
			if (byteReadBuf[5]==0)
				nSkip=100;
			else if (nPacketLen<1450) // a short packet ends the frame
				bInterlaced=true;
			if (bPtrInterlaced!=null)
				bPtrInterlaced.set(bInterlaced);
		}

		if (nSkip>0)
		{
			int nSkipped=ResourceUtils.skipBytes(is,nSkip);
			if (nSkipped<nSkip)
				return -8;
			nLenRem-=nSkip;
		}

		// Checked before reading, so accumulated fragments cannot run past the caller's buffer.
		if (nOfs+nLenRem>byteBuf.length)
			return -9;

		nNumRead=ResourceUtils.readIntoBuffer(is,byteBuf,nOfs,nLenRem);

		return nNumRead;
	}

	/**
	 * Stores video packets at growing offsets in one buffer until a frame-end packet arrives, then
	 * decodes bytes 0..nOfs. At most 50 packets are read per call, and a failed decode restarts
	 * from offset 0.
	 */
	public Bitmap getBitmap(int nWidth, int nHeight, boolean bForeground)
	{
		Bitmap bm = null;
		int nFrameCount=0;
		try
		{
			if (_sData==null)
			{
				_sData = WebCamUtils.createSocketAndConnect(m_strUrlRoot,DEFAULT_PORT,WebCamUtils.CONN_TIMEOUT,WebCamUtils.READ_TIMEOUT);
				InputStream is = _sData.getInputStream();
				OutputStream os = _sData.getOutputStream();
				// login
				byte[] byteBuf=ResourceUtils.getReadBuf();
				System.arraycopy(LOGIN_PACKET,0,byteBuf,0,LOGIN_PACKET.length);
				byte[] byteUser = getUsername().getBytes();
				System.arraycopy(byteUser,0,byteBuf,12,byteUser.length);
				byte[] bytePass = getPassword().getBytes();
				System.arraycopy(bytePass,0,byteBuf,20,bytePass.length);
				os.write(byteBuf,0,LOGIN_PACKET.length);
				Ptr<Integer> ptrType=new Ptr<Integer>();
				int nNumRead=getPacket(is,byteBuf,0,ptrType,null);
				// The login reply must be type 2 with at least 77 payload bytes; a set bit under
				// mask 0x50 in its first byte is recorded as a 401 in the last URL response.
				if (nNumRead<69+8 || ptrType.get()!=2)
					return null;
				if ((byteBuf[0]&0x50)>0)
				{
					WebCamUtils.getLastUrlResponse().set(null,401,-1,null);
					return null;
				}
				System.arraycopy(SET_CHANNEL,0,byteBuf,0,SET_CHANNEL.length);


				// Channel number N from m_strCamInstance (default 1) becomes bit N-1: channel 3
				// gives 1<<2 = 4, written big-endian into bytes 10 and 11.
				int nChan=1<<(StringUtils.toint(m_strCamInstance,1)-1);
				ByteUtils.writeIntTo2BytesBigEndian(nChan,byteBuf,10);
				os.write(byteBuf,0,SET_CHANNEL.length);
				// The replies to the channel and start requests are read and discarded without
				// checks.
				getPacket(is,byteBuf,0,null,null);
				os.write(START_VIDEO,0,START_VIDEO.length);
				getPacket(is,byteBuf,0,null,null);

				// Codec setup runs only when it is not already done, so a reconnect reuses it.
				if (!isCodecInited())
					setCodec(/*width*/0,/*height*/0);
			}

			// get frame:
			if (_sData!=null)
			{
				InputStream is = _sData.getInputStream();
				// 320*240*2 = 153600 bytes; a frame larger than this ends the call through
				// getPacket's -9.
				int nBufLen = 320*240*2;
				ByteBuffer byteBuffer = getVideoByteBuffer(nBufLen);
				byte[] byteBuf = byteBuffer.array();
				int nOfs=0;
				Ptr<Integer> ptrType=new Ptr<Integer>();
				Ptr<Boolean> bPtrInterlaced=new Ptr<Boolean>();
				boolean bDeinterlace=false;
				while (nFrameCount<50&&!WebCamUtils.isThreadCancelled())
				{
					int nLen=getPacket(is,byteBuf,nOfs,ptrType,bPtrInterlaced);
					if (nLen<0)
						return null;

					// Non-video packets and non-final fragments still count toward the 50-packet
					// limit.
					if (ptrType.get()!=98)
					{
						nFrameCount++;
						continue;
					}
					nOfs+=nLen;
					bDeinterlace=bPtrInterlaced.get();
					if (!bDeinterlace)
					{
						nFrameCount++;
						continue;
					}
					// Only reached on a frame-end packet, with the whole frame stored at 0..nOfs.
					bm = decodeVideoFrame(byteBuffer,0,nOfs,nWidth,nHeight);
					if (bm==null)
					{
						nOfs=0;
						nFrameCount++;
						continue;
					}

                    break;
				}
			}
		}
		catch (OutOfMemoryError e)
		{
			// Frees the cached bitmaps and requests a collection; bm stays null, so the finally
			// block disconnects.
			LastBitmapCache.clearCache();
			System.gc();
			Log.e(TAG,"OutOfMemoryError",e);
		}
		catch (Exception e)
		{
			Log.d(TAG,"failed to get frame",e); 
		}
		finally
		{
			// The socket is kept only for a decoded bitmap with bForeground set. Otherwise the
			// next call logs in again.
			if (bm==null || !bForeground)
				disconnect();
		}
		
		return bm;
	}

	void disconnect()
	{
		// Clearing _sData makes the next getBitmap redo the whole handshake.
		CloseUtils.close(_sData);
		_sData=null;
	}

	public void lostFocus()
	{
		// Closes the stream socket before the parent's own lost-focus handling.
		disconnect();
		super.lostFocus();
	}

	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tpp)
	{
		// Probes the fixed port 5000, the same port getBitmap always connects to.
		return canConnectPort(tpp,DEFAULT_PORT,false,false,true);
	}
}
