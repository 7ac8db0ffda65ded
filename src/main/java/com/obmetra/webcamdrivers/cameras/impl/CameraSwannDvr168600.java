package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.h264.H264Utils;
import com.obmetra.h264.NativeLib;
import com.obmetra.mpeg4.Mpeg4Utils;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.Semaphore;

// DVRs talking a binary command protocol over a TCP port (default 2000)
public class CameraSwannDvr168600 extends CameraStubMpeg4
{
	static final String TAG = CameraSwannDvr168600.class.getSimpleName();
	
	public static final String CAMERA_DVR16_8600 = "Swann DVR16-8600";
	
	public static final String CAMERA_ZOSI_HD_TVI = "Zosi HD-TVI DVR";
	
	public static final String CAMERA_QSDT8DP = "Q-See QSDT8DP";

	public static final String CAMERA_QSD2316L = "Q-See QSD2316L";
	
	public static final String CAMERA_LTS_LTD2508 = "LTS LTD2508 DVR";
	
	public static final String CAMERA_LTS_HS8308 = "LTS HS8308 DVR";
	
	public static final String CAMERA_DVR_C264 = "COP-USA DVR C264";
	
	public static final String CAMERA_TVT_TD23_TD24 = "TVT Digital TD-23xx/24xx";
	
	public static final String CAMERA_TIGERSECU_TS_TVI1080P = "Tigersecu TS-TVI1080P";
	
	public static final String CAMERA_TALOS_DR04 = "Talos DR04/08";
	
	static final int DEFAULT_PORT = 2000;
	
	final static int CAPABILITIES = 17;
	
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("ELKRON", "ELKRON HL/M Series", CAMERA_TVT_TD23_TD24),
				new CameraProviderInterface.CompatibleMakeModel("Eyecom", "Eyecom H.264-4/8/16", CAMERA_TVT_TD23_TD24),
				new CameraProviderInterface.CompatibleMakeModel("Q-See", "Q-See QSTD2416", CAMERA_QSD2316L),
				new CameraProviderInterface.CompatibleMakeModel("Qihan", "Qihan DVR 16", CAMERA_TVT_TD23_TD24),
				new CameraProviderInterface.CompatibleMakeModel("Anlapus", "Anlapus 8CH 960H", CAMERA_TVT_TD23_TD24),
				new CameraProviderInterface.CompatibleMakeModel("Tigersecu", "Tigersecu TS-AHD960P", CAMERA_TVT_TD23_TD24),
				new CameraProviderInterface.CompatibleMakeModel("Uniden", "Uniden GDVR8T80", CAMERA_TVT_TD23_TD24),
		};
	}

	int dvrVersion;
	
	public CameraSwannDvr168600(CameraProviderInterface cpi, String urlRoot, String username, String password)
	{
		super(cpi, urlRoot, username, password);
		
	    getScaleState().setInitialScaleDown(1, 1);

	    setCodec(0, 0);
	}
	
	int getPacket(InputStream is, byte[] buf, int nCpy) throws IOException
	{
		byte[] readBuf = ResourceUtils.getReadBuf();

		int n = ResourceUtils.readIntoBuffer(is, readBuf, 0, 8);
		
		if(n < 8 || (readBuf[0] & 0xf) != 1 || (readBuf[1] & 0xf) != 1 || (readBuf[2] & 0xf) != 1)
		{
			return -1;
		}
		
		int size = ByteUtils.convert4BytesLittleEndianToInt(readBuf, 4);
		if(size < 0 || nCpy < 0 || nCpy > buf.length || size > buf.length - nCpy)
			return -9;
		
		return ResourceUtils.readIntoBuffer(is, buf, nCpy, size);
	}

	void setChannel(OutputStream os, int nChMain, int nChSub) throws IOException
	{
		byte[] readBuf = ResourceUtils.getReadBuf();

		if(this.dvrVersion == 1)
		{
			Arrays.fill(readBuf, 0, 0x2c, (byte)0);
			readBuf[0] = (byte)1;
			readBuf[1] = (byte)2;
			readBuf[0xc] = (byte)0x1c;
			if(nChMain >= 0)
			{
				if(nChMain < 8)
					readBuf[0x1c] = (byte)(1 << (nChMain));
				else
					readBuf[0x1d] = (byte)(1 << (nChMain - 8));
			}
			sendHeader(os, (byte)0x2c);
			os.write(readBuf, 0, 0x2c);
			os.flush();
		}
		else
		if(this.dvrVersion == 2)
		{
			Arrays.fill(readBuf, 0, 0x24, (byte)0);
			readBuf[0] = (byte)1;
			readBuf[1] = (byte)2;
			readBuf[0x4] = (byte)0x1c;
			if(nChMain >= 0)
			{
				if(nChMain < 8)
					readBuf[0x14] = (byte)(1 << (nChMain));
				else
					readBuf[0x15] = (byte)(1 << (nChMain - 8));
			}
			sendHeader(os, (byte)0x24);
			os.write(readBuf, 0, 0x24);
			os.flush();
		}
		else
		if(this.dvrVersion == 3)
		{
			Arrays.fill(readBuf, 0, 0x20, (byte)0);
			readBuf[0] = (byte)'f';
			readBuf[1] = (byte)'g';
			readBuf[0x4] = (byte)1;
			readBuf[0x5] = (byte)5;
			readBuf[0x8] = (byte)0x14;
			if(nChMain >= 0)
			{
				if(nChMain < 8)
					readBuf[0xc] = (byte)(1 << (nChMain));
				else
					readBuf[0xd] = (byte)(1 << (nChMain - 8));
			}
			sendHeader(os, (byte)0x20);
			os.write(readBuf, 0, 0x20);
			os.flush();
		}
		else
		if(this.dvrVersion == 4)
		{
			Arrays.fill(readBuf, 0, 0x38, (byte)0);
			readBuf[0] = (byte)1;
			readBuf[1] = (byte)2;
			readBuf[0x8] = (byte)4;
			readBuf[0xc] = (byte)0x28;
			readBuf[0x10] = (byte)5;
			if(nChMain >= 0)
			{
				if(nChMain < 8)
					readBuf[0x30] = readBuf[0x20] = (byte)(1 << (nChMain));
				else
					readBuf[0x30 + 1] = readBuf[0x20 + 1] = (byte)(1 << (nChMain - 8));
			}
			sendHeader(os, (byte)0x38);
			os.write(readBuf, 0, 0x38);
			os.flush();
			
			if(nChMain >= 0 && nChSub == 0)
			{
				// second request for the selected channel
				Arrays.fill(readBuf, 0, 0x38, (byte)0);
				readBuf[0] = (byte)2;
				readBuf[1] = (byte)2;
				readBuf[0x8] = (byte)4;
				readBuf[0xc] = (byte)0x28;
				readBuf[0x10] = (byte)5;
				int nChTemp = 1 << nChMain;
				ByteUtils.writeIntTo2BytesLittleEndian(nChTemp, readBuf, 0x18);
				ByteUtils.writeIntTo2BytesLittleEndian(nChTemp, readBuf, 0x30);
				sendHeader(os, (byte)0x38);
				os.write(readBuf, 0, 0x38);
				os.flush();
			}
		}
		else
		if(this.dvrVersion == 5 || this.dvrVersion == 6)
		{
			Arrays.fill(readBuf, 0, 0x34, (byte)0);
			readBuf[0] = (byte)1;
			readBuf[1] = (byte)0x12;
			readBuf[0xc] = (byte)0x24;
			if(nChMain >= 0)
			{
				if(nChMain < 8)
					readBuf[0x1c] = (byte)(1 << (nChMain));
				else
					readBuf[0x1d] = (byte)(1 << (nChMain - 8));
			}
			sendHeader(os, (byte)0x34);
			os.write(readBuf, 0, 0x34);
			os.flush();
			
			if(nChMain >= 0 && nChSub == 0)
			{
				Arrays.fill(readBuf, 0, 0x34, (byte)0);
				readBuf[0] = (byte)2;
				readBuf[1] = (byte)0x12;
				readBuf[0xc] = (byte)0x24;
				if(nChMain >= 0)
				{
					if(nChMain < 8)
						readBuf[0x1c + 16] = readBuf[0x4 + 0x10] = (byte)(1 << (nChMain));
					else
						readBuf[0x1c + 16 + 1] = readBuf[0x4 + 0x10 + 1] = (byte)(1 << (nChMain - 8));
				}
				sendHeader(os, (byte)0x34);
				os.write(readBuf, 0, 0x34);
				os.flush();

				Arrays.fill(readBuf, 0, 0x34, (byte)0);
				readBuf[0] = (byte)1;
				readBuf[1] = (byte)0x12;
				readBuf[0xc] = (byte)0x24;
				if(nChMain >= 0)
				{
					if(nChMain < 8)
						readBuf[0x4 + 0x10] = (byte)(1 << (nChMain));
					else
						readBuf[0x4 + 0x10 + 1] = (byte)(1 << (nChMain - 8));
				}
				sendHeader(os, (byte)0x34);
				os.write(readBuf, 0, 0x34);
				os.flush();
			}
		}
		else
		{
			Arrays.fill(readBuf, 0, 0x34, (byte)0);
			readBuf[0] = (byte)1;
			readBuf[1] = (byte)2;
			readBuf[0xc] = (byte)0x24;
			if(nChMain >= 0)
			{
				if(nChMain < 8)
					readBuf[0x1c] = (byte)(1 << (nChMain));
				else
					readBuf[0x1d] = (byte)(1 << (nChMain - 8));
			}
			sendHeader(os, (byte)0x34);
			os.write(readBuf, 0, 0x34);
			os.flush();
		}
	}
	
	Socket _s = null;
	OutputStream _osBmp = null;
	byte bCmdStartByte = '1';	// command prefix byte, 'A' for version 5 and 6 devices
	boolean _bContinuousConn = false;

	@Override
	public Bitmap getBitmap(int nWidth, int nHeight, boolean bForeground)
	{
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		
		Semaphore threadAcquireSemaphore = (Semaphore)hostInfo._miscData;

		if(threadAcquireSemaphore != null)
		{
			try {
				threadAcquireSemaphore.acquire();
			} catch (InterruptedException e) {
				return null;
			}
	
			if(WebCamUtils.isThreadCancelled())
			{
				threadAcquireSemaphore.release();
				return null;
			}
		}
		
		String strBmpFile = null;

		try
		{
			Bitmap retBmp = null;
			
			boolean bFirstConnectPacket = _s == null;
			
			try
			{
				if(_s == null)
				{
					_s = WebCamUtils.createSocketAndConnect(m_strUrlRoot, getProvider().getDefaultPort(), WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
					
					InputStream is = _s.getInputStream();
					
					if(!is.markSupported())
						is = new BufferedInputStream(is, ResourceUtils.READBUF_SIZE);
					OutputStream os = _s.getOutputStream();
					
					byte[] readBuf = ResourceUtils.getReadBuf();

					int n = is.read(readBuf);
					
					if(n > 0 && readBuf[0] == 'h')
					{
						if((readBuf[8] == (byte)0xfa && readBuf[9] == '\u0011')
							|| ( readBuf[8] == (byte)0xb6 && readBuf[9] == '\u001d'))
						{
							dvrVersion = 4;
						    _bContinuousConn = isOptionSet(PerCameraBitOptions.PREFER_QUALITY_OVER_SPEED) == false;
						}
						else
						if(readBuf[8] == (byte)0xb1 && readBuf[9] == '\u0036')
						{
							dvrVersion = 4;
							synchronized(hostInfo) // shared semaphore serializes access to this host
							{
								if(((Semaphore)hostInfo._miscData) == null)
									hostInfo._miscData = new Semaphore(1, true);
							}
						}
						else
						if(readBuf[14] == '\u0009')
						{
							dvrVersion = 3;
						}
						else
						if(readBuf[8] == 'i' && readBuf[12] == '\n')
						{
							dvrVersion = 5;
							bCmdStartByte = 'A';
						    _bContinuousConn = isOptionSet(PerCameraBitOptions.PREFER_QUALITY_OVER_SPEED) == false;
						}
						else
						if(readBuf[8] == 'l' && readBuf[12] == '\n'
						|| readBuf[8] == 'v' && readBuf[12] == '\n'
						|| readBuf[8] == (byte)0x87 && readBuf[12] == '\n'
						|| readBuf[8] == (byte)0x86 && readBuf[12] == '\n')
						{
							dvrVersion = 6;
							bCmdStartByte = 'A';
						    _bContinuousConn = isOptionSet(PerCameraBitOptions.PREFER_QUALITY_OVER_SPEED) == false;
						}
						else
						if(readBuf[8] == 'd' && readBuf[12] == '\u0004')
						{
							dvrVersion = 7;
						    _bContinuousConn = isOptionSet(PerCameraBitOptions.PREFER_QUALITY_OVER_SPEED) == false;
						}
						else
							dvrVersion = 1;
					}
					else
					if(n > 0 && readBuf[0] == '1') // 0x31 == bCmdStartByte
					{
						dvrVersion = 2;
						
						// read the rest of the handshake
						if(n < 16)
						{
							is.read(readBuf);
						}
					}
					else
					{
						// some other device we need to support
						return null;
					}
					
					if(this.dvrVersion == 1)
					{
						Arrays.fill(readBuf, 0, 0x84, (byte)0);
						readBuf[1] = (byte)1;
						readBuf[0] = (byte)1;
						readBuf[0xc] = (byte)0x74;
						readBuf[0x70] = (byte)4;
						readBuf[0x71] = (byte)0x80;
						readBuf[0x72] = (byte)1;
						readBuf[0x73] = (byte)1;
						readBuf[0x74] = (byte)10;
						byte[] bUser = getUsername().getBytes();
						System.arraycopy(bUser, 0, readBuf, 0x14, bUser.length);
						byte[] bPwd = getPassword().getBytes();
						System.arraycopy(bPwd, 0, readBuf, 0x14+0x20, bPwd.length);
						sendHeader(os, (byte)0x84);
						os.write(readBuf, 0, 0x84);
						os.flush();
					}
					else
					if(this.dvrVersion == 2)
					{
						Arrays.fill(readBuf, 0, 0x78, (byte)0);
						readBuf[1] = (byte)1;
						readBuf[0] = (byte)1;
						readBuf[0x4] = (byte)0x70;
						readBuf[0x68] = (byte)4;
						readBuf[0x69] = (byte)0x80;
						readBuf[0x6a] = (byte)1;
						readBuf[0x6b] = (byte)1;
						readBuf[0x6c] = (byte)10;
						byte[] bUser = getUsername().getBytes();
						System.arraycopy(bUser, 0, readBuf, 12, bUser.length);
						byte[] bPwd = getPassword().getBytes();
						System.arraycopy(bPwd, 0, readBuf, 12+0x20, bPwd.length);
						sendHeader(os, (byte)0x78);
						os.write(readBuf, 0, 0x78);
						os.flush();
					}
					else
					if(this.dvrVersion == 3)
					{
						Arrays.fill(readBuf, 0, 0x60, (byte)0);
						readBuf[0] = (byte)'f';
						readBuf[1] = (byte)'g';
						readBuf[0x5] = (byte)1;
						readBuf[0x4] = (byte)1;
						readBuf[0x6] = (byte)123;
						readBuf[0x7] = (byte)2;
						readBuf[0x8] = (byte)0x54;
			
						readBuf[0x68] = (byte)4;		
						readBuf[0x69] = (byte)10;
						readBuf[0x6a] = (byte)1;
						readBuf[0x6b] = (byte)1;
						readBuf[0x6c] = (byte)0x80;
						byte[] bUser = getUsername().getBytes();
						System.arraycopy(bUser, 0, readBuf, 0x1c, bUser.length);
						byte[] bPwd = getPassword().getBytes();
						System.arraycopy(bPwd, 0, readBuf, 0x1c+0x10, bPwd.length);
						sendHeader(os, (byte)0x60);
						os.write(readBuf, 0, 0x60);
						os.flush();
					}
					else
					if(this.dvrVersion == 4)
					{
						Arrays.fill(readBuf, 0, 0x88, (byte)0);
						readBuf[1] = (byte)1;
						readBuf[0] = (byte)1;
						readBuf[0x8] = (byte)4;
						readBuf[0xc] = (byte)0x78;
						readBuf[0x10] = (byte)1;
						
						readBuf[0x7d] = (byte)12;
						readBuf[0x7e] = (byte)41;
						readBuf[0x7f] = (byte)87;
						readBuf[0x80] = (byte)114;
						readBuf[0x81] = (byte)161;
						
						readBuf[0x84] = (byte)4;
						
						byte[] bUser = getUsername().getBytes();
						System.arraycopy(bUser, 0, readBuf, 0x20, bUser.length);
						byte[] bPwd = getPassword().getBytes();
						System.arraycopy(bPwd, 0, readBuf, 0x20+0x20, bPwd.length);
						sendHeader(os, (byte)0x88);
						os.write(readBuf, 0, 0x88);
						os.flush();
					}
					else
					if(this.dvrVersion == 5)
					{
						Arrays.fill(readBuf, 0, 0x88, (byte)0);
						readBuf[0] = (byte)1;
						readBuf[1] = (byte)0x11;
						readBuf[4] = (byte)0x78;
						readBuf[5] = (byte)1;
						readBuf[6] = (byte)70;
						readBuf[7] = (byte)3;
						readBuf[12] = (byte)0x78;
						readBuf[16] = (byte)3;
						byte[] bUser = getUsername().getBytes();
						System.arraycopy(bUser, 0, readBuf, 24, bUser.length);
						byte[] bPwd = getPassword().getBytes();
						System.arraycopy(bPwd, 0, readBuf, 24+0x20, bPwd.length);
						sendHeader(os, (byte)0x88);
						os.write(readBuf, 0, 0x88);
						os.flush();
					}
					else
					if(this.dvrVersion == 6)
					{
						Arrays.fill(readBuf, 0, 0x88, (byte)0);
						readBuf[0] = (byte)1;
						readBuf[1] = (byte)0x11;
						readBuf[5] = (byte)4;
						readBuf[6] = (byte)0x78;
						readBuf[7] = (byte)3;
						readBuf[12] = (byte)0x78;
						readBuf[16] = (byte)3;
						byte[] bUser = getUsername().getBytes();
						System.arraycopy(bUser, 0, readBuf, 24, bUser.length);
						byte[] bPwd = getPassword().getBytes();
						System.arraycopy(bPwd, 0, readBuf, 24+0x24, bPwd.length);
						sendHeader(os, (byte)0x88);
						os.write(readBuf, 0, 0x88);
						os.flush();
					}
					else
					{
						Arrays.fill(readBuf, 0, 0x88, (byte)0);
						readBuf[0] = (byte)1;
						readBuf[1] = (byte)1;
						readBuf[0x4] = (byte)0x78;
						readBuf[0x5] = (byte)1;
						readBuf[0x6] = (byte)'v';
						readBuf[0x7] = (byte)4;
						readBuf[0xc] = (byte)0x78;
						readBuf[0x10] = (byte)3;
						byte[] bUser = getUsername().getBytes();
						System.arraycopy(bUser, 0, readBuf, 24, bUser.length);
						byte[] bPwd = getPassword().getBytes();
						System.arraycopy(bPwd, 0, readBuf, 24+0x24, bPwd.length);
						sendHeader(os, (byte)0x88);
						os.write(readBuf, 0, 0x88);
						os.flush();
					}
					
					int n2 = getPacket(is, readBuf, 0);
					
					if(n2 == 0)
						n2 = getPacket(is, readBuf, 0);
					
					if(n2 >= 0x20)
					{
						Ptr<Integer> pnStream = new Ptr<Integer>();
						
						int nSubStream;
						
						if(StringUtils.equals(CAMERA_TIGERSECU_TS_TVI1080P, getProvider().getCameraMakeModel()))
						{
							nSubStream = 1;
						}
						else
							nSubStream = 2;
							
						setChannel(os, CameraUtils.getChannelAndStream(m_strCamInstance, pnStream, 1, nSubStream) - 1, pnStream.get() - 1);

						int n3 = getPacket(is, readBuf, 0);   
						
						if(n3 < 0)
						{
							disconnect();
							return null;
						}
					}
					else
					{
						disconnect();
						return null;
					}
				}

				Socket sock = _s;
				
				int nRetryGet = 20;
				
				if(sock != null && this.dvrVersion >= 4)
				{
					InputStream is = sock.getInputStream();

					ByteBuffer bb = getVideoByteBuffer(640*480);
					byte[] buf = bb.array();

					for(int n = 0;n < nRetryGet && !WebCamUtils.isThreadCancelled();n++)
					{
						int n3 = getPacket(is, buf, 0);
						if(n3 < 0)
						{
							disconnect();
							return null;
						}

						if(n3 > 0x60 && buf[0] == 1 && buf[3] == '\n' && buf[20] == 1)
						{
							int nHeaderSize = 0x50;

							if(this.dvrVersion == 5 ||this.dvrVersion == 6)
								nHeaderSize = 0x50-4;
							
							// only H.264 frames ('g' or 'a'), first connect waits for an SPS ('g')
							if((bFirstConnectPacket == false || buf[nHeaderSize+4] == 'g')
									&& (buf[nHeaderSize+4] == 'g'
									|| buf[nHeaderSize+4] == 'a'))
							{
								int nsize = n3-nHeaderSize; 

								if(processFrame(bb, nHeaderSize, nsize, nWidth, nHeight))
								{
									// still processing old data, prefer live
									if(isVideoStale())
									{
										n = 0;
										continue;
									}
									
									retBmp = grabCurrentFrame();
								}
								
								if(retBmp == null)
									continue;
								
								if(bFirstConnectPacket && Mpeg4Utils.isFfmpegGray(retBmp))
								{
									// retry, we want a good full image
									n = 0;
									continue;
								}

								if(bFirstConnectPacket == false && buf[nHeaderSize+4] == 'g')
								{
									if(Mpeg4Utils.isFfmpegGray(retBmp))
									{
										retBmp = decodeVideoFrame(bb, nHeaderSize, nsize, nWidth, nHeight);
									}
									
									sendHeader(_s.getOutputStream(), (byte)0);
								}
								
								break;
							}
							
							n = 0;
						}
						else
						if(n3 > 0x60 && buf[0] == 'P' && buf[1] == 'A' && buf[2] == 'C')
						{
							int nHeaderSize;
							
							if(this.dvrVersion >= 5 && this.dvrVersion <= 7 )
								nHeaderSize = 0x4c;
							else	
								nHeaderSize = 0x50;
							
							nHeaderSize += 0x1c;
							
							// gather the remaining fragments, dropping each fragment's 0x1c byte header
							int nPacketLen = ByteUtils.convert4BytesLittleEndianToInt(buf, 0xc) - (n3 - 0x1c);
							int nCpy = n3;
							while(nPacketLen > 0)
							{
								int n4 = getPacket(is, buf, nCpy);
								if(n4 < 0x1c)
								{
									disconnect();
									return null;
								}
								n4 -= 0x1c;
								System.arraycopy(buf, nCpy+0x1c, buf, nCpy, n4);
								nCpy += n4;
								nPacketLen -= n4;
							}
		
							if((bFirstConnectPacket == false || buf[nHeaderSize+4] == 'g')
									&& (buf[nHeaderSize+4] == 'g'
									|| buf[nHeaderSize+4] == 'a'))
							{
								int nsize = nCpy-nHeaderSize; 
								
	            				retBmp = decodeVideoFrame(bb, nHeaderSize, nsize, nWidth, nHeight);
	            				
	            				if(retBmp != null)
	            				{
									if(bFirstConnectPacket && Mpeg4Utils.isFfmpegGray(retBmp))
									{
										// retry, we want a good full image
										n = 0;
										continue;
									}

									if(bFirstConnectPacket == false && buf[nHeaderSize+4] == 'g')
									{
										if(Mpeg4Utils.isFfmpegGray(retBmp))
										{
		            						retBmp = decodeVideoFrame(bb, nHeaderSize, nsize, nWidth, nHeight);
										}
										
										sendHeader(_s.getOutputStream(), (byte)0);
									}
									
									break;
	            				}						
							}
							else
								n = 0;
						}
						else
						if(n3 > 0x60 && buf[0] == 1 && buf[3] == '\n')
						{
							// what is the format here?
							byte b = buf[20];
						}
					}
				}
				else
				if(sock != null)
				{
					strBmpFile = H264Utils.borrowTempCacheBitmapFilename();
					
					String rawH264Filename = strBmpFile + ".raw";
					
	                _osBmp = new FileOutputStream(rawH264Filename);
					    
					if(H264Utils.readAndWriteH264StillFragment(sock.getInputStream(), _osBmp, 110000, 103, (byte)'1', (byte)'1', (byte)'1', (byte)'1', 32) == false)
					{
						return null;
					}
					
					disconnect();

					String jpgFilename = strBmpFile + ".bmp";
					
					File file = new File(jpgFilename);
					file.delete();

			        BitmapFactory.Options options = WebCamUtils.getScaleDownOptions(getScaleState().getScaleDown(bForeground));
			    
			        synchronized(WebCamUtils.class) // prevent the native decoder from being called at same time
			        {
						int nDecodeReturn = NativeLib.getNativeLib().extractRawH264StillToBmp(rawH264Filename, jpgFilename, 0);
						
						if(nDecodeReturn != 0 || file.exists() == false)
			    		{
							retBmp = null;
			    		}
						else
						{
							retBmp = BitmapFactory.decodeFile(jpgFilename, options);
						}
			        }
				}
			}
			catch (Exception e)
			{
				Log.d(TAG, "failed to get swann dvr16-8600 image", e);
				disconnect();
			}
			finally
			{
				if(_bContinuousConn == false)
				{
					disconnect();

					if(strBmpFile != null)
						H264Utils.returnTempCacheBitmapFilename(strBmpFile);
				}
			}
			
			return retBmp;
		}
		finally
		{
			if(threadAcquireSemaphore != null)
				threadAcquireSemaphore.release();
		}
	}

	void disconnect()
	{
	    // deselect the channels before closing
		if(_s != null)
		try
		{
			WebCamUtils.setIgnoreThreadCancelled(true);
			setChannel(_s.getOutputStream(), -1, -1);
		}
		catch(Exception e)
		{
		}
		finally
		{
			WebCamUtils.setIgnoreThreadCancelled(false);
		}
		
		CloseUtils.close(_s);
		_s = null;
		
		CloseUtils.close(_osBmp);
		_osBmp = null;
	}
	
	@Override
	public void lostFocus()
	{
	    disconnect();
		super.lostFocus();
	}
	
	void sendHeader(OutputStream os, byte cmd) throws IOException
	{
	    for(int i = 4;i > 0;i--)
	    	os.write(bCmdStartByte);
	    os.write(cmd);
	    os.write(0);
	    os.write(0);
	    os.write(0);
	}
	
	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo ppi)
	{
		return canConnectPort(ppi, DEFAULT_PORT, false, false, true);
	}
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strMake, String strModel)
		{
			super(strMake, strModel, CAPABILITIES);
		}

		@Override
		public CameraProviderInterface.PROTOCOL getProtocol()
		{
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}
		
		@Override
		public int getDefaultPort()
		{
			return CAMERA_ZOSI_HD_TVI.equals(getCameraMakeModel()) ? 5000 : DEFAULT_PORT;
		}

		@Override
		public String getComment()
		{
			return "Enter 3,2 in Ch.# field for ch.3 and stream 2.";
		}
		
		@Override
		public String getPortLabel()
		{
			return "Server Port";
		}
	}
}
