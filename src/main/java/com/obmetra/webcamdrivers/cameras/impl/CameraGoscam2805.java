package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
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

public class CameraGoscam2805 extends CameraStubMpeg4
{
	static final String TAG = "CameraGoscam2805";
	
	public static final String CAMERA_GOSCAM_GD2805 = "Goscam GD2805";
	
	static final int CAPABILITIES = 1;
	
	Socket _sData = null;

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strMake, String strModel)
		{
			super(strMake, strModel, CAPABILITIES);
		}
		
		@Override
		public String getComment()
		{
			return "The default " +getPortLabel() +" is " +getDefaultPort();
		}

		@Override
		public CameraProviderInterface.PROTOCOL getProtocol()
		{
        	return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}

		@Override
		public int getDefaultPort()
		{
			return DEFAULT_PORT;
		}
		
		@Override
		public String getPortLabel()
		{
			return "Data Port";
		}
	}
	
	public CameraGoscam2805(CameraProviderInterface prov, String strUrlRoot, String strUsername, String strPassword)
	{
		super(prov, strUrlRoot, strUsername, strPassword);
		setCodec(0, 0);
	}

	static final int DEFAULT_PORT = 5000;
	static final byte WELCOME_PACKET[] = new byte[] {'G', 'S', 'C', 'O', 'C', '\u0000'}; 
	
	int getPacket(InputStream is, byte bufOut[], int iOutputPos, Ptr<Integer> parsedPacketType) throws IOException
	{
		byte bufPacket[] = ResourceUtils.getReadBuf();
		int iToRead = 32;
		int iRead = ResourceUtils.readIntoBuffer(is, bufPacket, 0, iToRead);
		if (iRead < 16
		|| bufPacket[0] != 'v'
		|| bufPacket[1] != 'i'
		|| bufPacket[2] != 'd')
			return -1;
		
		int iPacketLength = ByteUtils.convert4BytesLittleEndianToInt(bufPacket, 8);
		
		if (iPacketLength < 0 || iPacketLength > bufOut.length -iOutputPos)
			return -2;
		
		int iPayloadLength = iPacketLength;
		iToRead = iPayloadLength;
		iRead = ResourceUtils.readIntoBuffer(is, bufOut, iOutputPos, iToRead);
		if (iRead < iToRead)
			return -10;
		
		parsedPacketType.set((int)bufOut[iOutputPos +4]);
		return iPacketLength;
	}
	
	@Override
	public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground)
	{
		Bitmap bmp = null;
		try
		{
			if (_sData == null)
			{
				_sData = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
				_sData.getInputStream();
				
				OutputStream os = _sData.getOutputStream();
				os.write(WELCOME_PACKET);
			}
			
			if (_sData != null)
			{
				InputStream is = _sData.getInputStream();
				ByteBuffer bb = getVideoByteBuffer(100 *1024);
				byte bufFrame[] = bb.array();
				int iStart = 0;
				if (_iPacket67Length > 0)
				{
					System.arraycopy(_bufPacket67, 0, bufFrame, 0, _iPacket67Length);
					iStart = _iPacket67Length;
					_iPacket67Length = 0;
				}
				Ptr<Integer> parsedPacketType = new Ptr<Integer>();
				for (int i = iStart; i < bufFrame.length;)
				{
					if (Thread.currentThread().isInterrupted())
						break;
					
					int iRead = getPacket(is, bufFrame, i, parsedPacketType);
					if (iRead < 0)
						break;
					
					final int iPacketType = parsedPacketType.get();
					if (iPacketType == 'a' || (iPacketType == 'g' && i > 0))
					{
						// an 'a' packet at the start is not kept; the next packet overwrites it
						if (i > 0)
						{
							bmp = decodeVideoFrame(bb, 0, i, iWidth, iHeight);
							if (bmp != null)
							{
								if (iPacketType == 'g')
								{
									// keep the 'g' packet for the next frame
									if (_bufPacket67 == null || _bufPacket67.length < iRead)
										_bufPacket67 = new byte[Math.max(256, iRead)];
									
									System.arraycopy(bufFrame, i, _bufPacket67, 0, iRead);
									_iPacket67Length = iRead;
								}
							}
							break;
						}
					}
					else
					{
						i += iRead;
					}
				}
			}
		}
		
		catch (OutOfMemoryError e)
		{
			LastBitmapCache.clearCache();
			System.gc();
			Log.e(TAG, "OutOfMemoryError", e);
		}
		
		catch (Exception e)
		{
			Log.d(TAG, "failed to get image", e);
		}
		
		finally
		{
			if (bmp == null || !bForeground)
			{
				disconnect();
			}
		}
		
		return bmp;
	}
	
	public void disconnect()
	{
		CloseUtils.close(_sData);
		_sData = null;
	}
	
	byte _bufPacket67[];
	int _iPacket67Length = 0;
	
	@Override
	public void lostFocus()
	{
		disconnect();
		
		super.lostFocus();
	}

	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tppInfo)
	{
		return canConnectPort(tppInfo, DEFAULT_PORT, false, false, true);
	}
}
