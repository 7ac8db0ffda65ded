/*
 * Connects to a networked video recorder over a custom binary protocol on two TCP sockets, then
 * returns decoded frames for one of up to 16 channels. getBitmap logs in on a control socket,
 * learns a data port, opens the data socket and sends the start request; it then reads packets
 * from the data socket through getDataPacket. Sockets and per-channel buffers live in a HostInfo
 * shared by every instance with the same URL root and class. A frame read for another channel is
 * parked in that channel's buffer for the instance serving it. Any call that ends without a frame
 * tears both sockets down through disconnect.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.ByteBufferUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class CameraGeDigia2 extends CameraStubMpeg4
{
	public final static String CAMERA_GE_DIGIA_2	= "GE Digia 2";
	final static int CAPABILITIES 					= 4113;
	final static int DEFAULT_PORT					= 1600;
	final static int MAX_CHANNELS					= 16;

	/**
	 * Reports a custom-port protocol with one extra port, named "Data"; getBitmap reads that name
	 * from the port overrides to replace the data port the device reports.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strMake, String strModel)
		{
			super(strMake, strModel, CAPABILITIES);
		}
		
		@Override
		public PROTOCOL getProtocol()
		{
			return PROTOCOL.CUSTOM_PORT;
		}

		@Override
		public String getComment() {
			return "Enter 'User' as username and Network Pass Code as password. The default " + this.getPortLabel() + " is " + this.getDefaultPort();
		}

		@Override
		public int getDefaultPort() {
			return DEFAULT_PORT;
		}

		@Override
		public String getPortLabel() {
			return "Control Port";
		}
		
		@Override
		public int getPortOverrideCount() {
			return 1;
		}

		@Override
		public String getPortOverrideName(int index) {
			return "Data";
		}
	}

	public CameraGeDigia2(CameraProviderInterface provider, String strUrlRoot, String strUser, String strPassword)
	{
		super(provider, strUrlRoot, strUser, strPassword);
	}
	
	@Override
	public void setCamInstance(String strCamInstance)
	{
		super.setCamInstance(strCamInstance);
		// Turns the one-based instance string into a zero-based channel index, defaulting to
		// channel 0: "3" gives 2 and an unparsable value gives 0. The index is compared with the
		// channel byte of each data packet.
		_iCamInstance = StringUtils.toint(strCamInstance, 1) - 1;
	}

	//////////////////////////////////////////////////////////////////////////////////
	
	int _iCamInstance;
	
	static final byte LOGIN_USER_PACKET[] = {0x04, 0x00, 0x04, 0x02, (byte)0xea, (byte)0xc0, 0x29, (byte)0xe2, (byte)0xf3, (byte)0x82, 0x37, (byte)0x85, (byte)0xd6, 0x0f, 0x7c, (byte)0xb2, (byte)0xd3, (byte)0x8b, 0x63, 0x5c, 0x30, 0x30, 0x30, 0x31, 0x00, 0x00, 0x00, 0x00 };
	static final byte LOGIN_PASSWORD_PACKET[] = {0x0e, 0x00, 0x05, 0x02, (byte)0xe2, (byte)0xee, (byte)0xca, 0x0a, 0x76, 0x19, (byte)0xa5, (byte)0xa4, (byte)0x82, 0x25, 0x2a, 0x0a, (byte)0x92, 0x67, (byte)0x8c, (byte)0xf0, 0x30, 0x30, 0x30, 0x31, 0x00, 0x00, 0x00, 0x00 };
	static final byte SET_SOCKET_MODE[] = {0x01, 0x00, 0x0d, 0x02, 0x43, (byte)0xb4, 0x75, 0x41, 0x36, 0x02, 0x7e, 0x00, (byte)0xbc, (byte)0xbd, (byte)0x93, 0x2b, 0x78, (byte)0x8c, (byte)0xc4, (byte)0xce, 0x30, 0x30, 0x30, 0x31, 0x00, 0x00, 0x00, 0x00, 0x00 };
	static final byte GET_DATA_PORT[] = {0x04, 0x00, 0x01, 0x01, (byte)0xfb, (byte)0xe1, 0x72, (byte)0xf0, 0x7b, (byte)0xce, 0x39, (byte)0xd2, (byte)0xf5, (byte)0x89, (byte)0xc1, (byte)0x94, 0x33, 0x61, 0x04, (byte)0xe2, 0x30, 0x30, 0x30, 0x31, 0x00, 0x00, 0x00, 0x00, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff };
	static final byte START_VIDEO[] = {0x00, 0x00, 0x0b, 0x02, 0x09, (byte)0xd0, (byte)0xc6, 0x13, 0x15, 0x13, 0x10, 0x24, 0x41, (byte)0xd1, 0x21, 0x4a, (byte)0xd5, 0x18, 0x33, 0x2d, 0x30, 0x30, 0x30, 0x31, 0x00, 0x00, 0x00, 0x00 };
	static final byte LOGOUT[] = {0x00, 0x00, 0x06, 0x02, 0x0f, (byte)0xf5, 0x4e, (byte)0xe1, (byte)0xdc, (byte)0xdb, (byte)0xaf, 0x4a, (byte)0xb1, (byte)0xc9, 0x68, (byte)0xf3, (byte)0xb8, (byte)0x97, 0x2c, (byte)0xb6, 0x30, 0x30, 0x30, 0x31, 0x00, 0x00, 0x00, 0x00 };
	
	/**
	 * Reads one control reply: a fixed 28-byte header, then a payload whose length is header byte
	 * 0 (0 to 255), stored at abBuf[iOffset]. Returns the byte count from the payload read, or -2
	 * for a short header and -3 when header bytes 20 to 22 are not ASCII '0'. The outgoing packets
	 * above carry those same bytes at those offsets.
	 */
	int getControlPacket(InputStream inc, byte abBuf[], int iOffset) throws IOException
	{
		int iRet;
		byte abHeader[] = ResourceUtils.getReadBuf();

		iRet = ResourceUtils.readIntoBuffer(inc, abHeader, 0, 28);
		if(iRet < 28)
			return -2;
		
		if((abHeader[20] != '0') || (abHeader[21] != '0') || (abHeader[22] != '0'))
			return -3;
		
		int cbResponse = abHeader[0] & 0xff;
		return ResourceUtils.readIntoBuffer(inc, abBuf, iOffset, cbResponse);
	}

	/**
	 * Reads one data packet into the buffer of the channel named in its header and returns the
	 * payload length read. Returns -2 on a short header, -3 on a bad signature or channel, and -9
	 * when the payload is negative or does not fit. The channel and the signed type byte are
	 * returned through the two Ptr arguments.
	 */
	int getDataPacket(InputStream inc, HostInfo hostInfo, int iOffset, Ptr<Integer> piChannel, Ptr<Integer> piType) throws IOException
	{
		byte abBuf[] = ResourceUtils.getReadBuf();
		int iTotalLength;
		
		//data packet header (74 bytes)
		//	[0-3]	= signature
		//	[5]		= channel
		//	[10-11]	= length, payload is length - 28
		//	[71]	= packet type
		
		int iRet = ResourceUtils.readIntoBuffer(inc, abBuf, 0, 74);
		if(iRet < 74)
			return -2;

		if((abBuf[0] != (byte)0xa7) || (abBuf[1] != (byte)'O') || (abBuf[2] != (byte)0x80) || (abBuf[3] != (byte)0xe6))
		{
			return -3;
		}
		
		// Big-endian length: bytes 0x01, 0x2c give 300, so the payload read below is 272 bytes.
		iTotalLength = (abBuf[11] & 0xff) | ((abBuf[10] & 0xff) << 8);
		
		// The channel byte is signed, so values 0x80 and above are negative and rejected here, as
		// is any value of 16 or more; this keeps getPerChannel inside its 16 slots.
		if((abBuf[5] < 0) || (abBuf[5] >= MAX_CHANNELS))
			return -3;
		
		piChannel.set(new Integer(abBuf[5]));
		piType.set(new Integer(abBuf[71]));
		
		iTotalLength -= 28;
		if(iTotalLength < 0)
			return -9;
	
		HostInfo.PerChannel perChannel = hostInfo.getPerChannel(MAX_CHANNELS, piChannel.get());
		if(perChannel._data == null)
		{
			// Each channel gets its own 100 KiB buffer on first use and keeps it. A payload that
			// would overrun it is refused with -9 rather than truncated.
			perChannel._dataDirect = ByteBufferUtils.allocateDirectWithArrayAccessIfPossible(100 * 1024);
			perChannel._data = perChannel._dataDirect.array();
		}
		
		if((iOffset + iTotalLength) > perChannel._data.length)
			return -9;
		
		iRet = ResourceUtils.readIntoBuffer(inc, perChannel._data, iOffset, iTotalLength);
		
		return iRet;
	}


	@Override
	public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground)
	{
		Bitmap bmRet = null;

		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		Thread threadSync = hostInfo.startSynchronizedAccess();
		if(threadSync == null)
			return null;
		
		try
		{
			synchronized(hostInfo)
			{
				try
				{
					HostInfo.PerChannel perChannel = hostInfo.getPerChannel(MAX_CHANNELS, _iCamInstance);
					byte abData[] = perChannel._data;

					// A frame parked for this channel by an earlier call on another channel is
					// decoded first, so no socket read is needed. Zeroing the length keeps the
					// same frame from being decoded twice.
					if((abData != null) && (perChannel._dataLength > 0))
					{
						bmRet = decodeVideoFrame(perChannel._dataDirect, 0, perChannel._dataLength, iWidth, iHeight);
						perChannel._dataLength = 0;
					}

					if(bmRet == null)
					{
						boolean bControlSocketClosed = (hostInfo._sControl == null);
						// true when the control connection is opened by this call
						boolean bNewConnection = bControlSocketClosed;

						// The login sequence runs inside do/while(false) so that any failed step
						// can break out. In that case bControlSocketClosed stays true, the data
						// loop below is skipped and the finally block disconnects.
						if(hostInfo._sControl == null)
						{
							Ptr<String> pstrHost = new Ptr<String>();
							Ptr<Integer> piPort = new Ptr<Integer>();
							Ptr<Boolean> pbSecure = new Ptr<Boolean>();
							int iDefaultPort = DEFAULT_PORT;
							int iRet;
							InputStream inc;
							OutputStream onc;
							byte abBuf[];
							
							iDefaultPort = getProvider().getDefaultPort();
							WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot, iDefaultPort, pstrHost, piPort, pbSecure);
							
							//establish a connection to the host
							hostInfo._sControl = WebCamUtils.createSocketAndConnect(pstrHost.get(), piPort.get(), pbSecure.get(), WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
							inc = hostInfo._sControl.getInputStream();
							onc = hostInfo._sControl.getOutputStream();
	
							do
							{
								iRet = inc.read();
								if(iRet < 0)
								{
									break;
								}
								
								// A first byte of 0xff means the device accepts no more
								// connections; this is recorded as a custom status instead of 401.
								if(iRet == 0xff)
								{
									WebCamUtils.getLastUrlResponse().set(null, WebCamUtils.CUSTOM_HTTP_STATUS_CODE_DEVICE_CONN_MAXED, -1, null);
									break;
								}
							
								String strUserName = getUsername().toLowerCase();
								
								//login user
								abBuf = ResourceUtils.getReadBuf();
								System.arraycopy(LOGIN_USER_PACKET, 0, abBuf, 0, LOGIN_USER_PACKET.length);
								// Byte 0 of the user packet is overwritten with the name length,
								// matching the header byte getControlPacket reads as payload
								// length. The lower-cased name follows as the payload.
								abBuf[0] = (byte)strUserName.length();
								onc.write(abBuf, 0, LOGIN_USER_PACKET.length);
								onc.write(strUserName.getBytes());
								
								//try to read login reply
								iRet = getControlPacket(inc, abBuf, 0);
								if((iRet < 0) || (abBuf[0] != 'H'))
								{
									WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
									break;
								}
								
								//send password
								Arrays.fill(abBuf, 0, 0x0e, (byte)0);
								System.arraycopy(getPassword().getBytes(), 0, abBuf, 0, getPassword().getBytes().length);
								onc.write(LOGIN_PASSWORD_PACKET);
								onc.write(abBuf, 0, 0x0e);
								
								//try to read password reply
								iRet = getControlPacket(inc, abBuf, 0);
								if((iRet < 3) || (abBuf[0] != 0))
								{
									WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
									break;
								}				
								
								//set socket mode
								onc.write(SET_SOCKET_MODE);
								
								//try to read set socket mode reply
								iRet = getControlPacket(inc, abBuf, 0);
								// The socket-mode reply is accepted only if it has at least 27
								// bytes and byte 26 is 'P'.
								if((iRet < 0x1b) || (abBuf[0x1a] != 'P'))
									break;
								
								//get data port packet
								onc.write(GET_DATA_PORT);
								
								//try to read data port reply
								iRet = getControlPacket(inc, abBuf, 0);
								if(iRet < 13)
									break;
								
								//connect to data port
								String strRet = new String(abBuf, 0, iRet);
								iRet = Integer.parseInt(strRet.substring(10));
	
								iDefaultPort = iRet;
								// A "Data" port override takes precedence over the reported port,
								// and getRealPort is then applied to whichever port was chosen.
								iDefaultPort = StringUtils.toint(getPortOverrides().get("Data"), iDefaultPort);
								iDefaultPort = WebCamUtils.getRealPort(iDefaultPort, pbSecure);
								
								hostInfo._sData = WebCamUtils.createSocketAndConnect(pstrHost.get(), iDefaultPort, pbSecure.get(), WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
								
								//login the data socket
								hostInfo._sData.getOutputStream().write("1".getBytes());
								
								//start the video
								onc.write(START_VIDEO);
								
								//try to read start video reply
								iRet = getControlPacket(inc, abBuf, 0);
								if(iRet < 0)
									break;
									
								// Set only after the start request has been answered, so the data
								// socket is read only after a complete login.
								bControlSocketClosed = false;
							} while(false);
						}

						if((hostInfo._sData != null) && !bControlSocketClosed)
						{
							InputStream inc = hostInfo._sData.getInputStream();
							Ptr<Integer> piChannel = new Ptr<Integer>();
							Ptr<Integer> piType = new Ptr<Integer>();
							
							// only video packets stored for other channels count towards the read limit
							int iDataOffset = 0;
							// Reading stops when 48 video frames have been parked for other
							// channels, a frame decodes for this channel, a packet is malformed,
							// or the thread is cancelled. Audio packets and skipped video do not
							// count toward the limit.
							int iMaxRead = 48;
							while((iDataOffset < iMaxRead) && !WebCamUtils.isThreadCancelled())
							{
								int cbChunk = getDataPacket(inc, hostInfo, 0, piChannel, piType);
								if(cbChunk < 0)
									break;

								int iChannel = piChannel.get();
								perChannel = hostInfo.getPerChannel(MAX_CHANNELS, iChannel);
								abData = perChannel._data;
								// Zeroed for every packet, so a parked frame on this channel is
								// dropped when a newer packet for the same channel overwrites its
								// buffer.
								perChannel._dataLength = 0;

								// Type 1 is audio for this channel. Type -1 (byte 0xff) is video.
								// On a connection opened by this call, video is taken only when
								// payload byte 3 is 0. On an existing connection, it is also taken
								// for foreground requests.
								if(piType.get() != -1)
								{
									if(piType.get() == 1)
									{
										if((iChannel == _iCamInstance) && bForeground && (_audio != null))
										{
											synchronized(_audioLock)
											{
												if(_audio != null)
												{
													((AudioPushBlocks)_audio).addPlaybackBlock(abData, 0, cbChunk - 28);
												}
											}
										}
									}
								}
								else if((!bNewConnection && bForeground) || (abData[3] == (byte)0))
								{
									if(iChannel == _iCamInstance)
									{
										bmRet = decodeVideoFrame(perChannel._dataDirect, 0, cbChunk, iWidth, iHeight);
										perChannel._dataLength = 0;

										if(bmRet != null)
											break;
									}
									else
									{
										// Frames for other channels are left in their buffer with
										// a length, so the instance serving that channel decodes
										// them at the start of its next call.
										perChannel._dataLength = cbChunk;
										iDataOffset++;
									}
								}
							}

							// read limit reached without a frame, fall back to the last cached one
							if((bmRet == null) && (iDataOffset >= iMaxRead))
								bmRet = LastBitmapCache.getLastBitmap(getUrlRoot());
						}
					}
				}
				catch(OutOfMemoryError ex)
				{
					bmRet = null;
					LastBitmapCache.clearCache();
					// The bitmap cache is cleared before the garbage collector is requested, so
					// the cached images can be reclaimed.
					System.gc();
					Log.e(TAG, "OutOfMemoryError", ex);
				}
				catch(Exception ex)
				{
					bmRet = null;
					Log.d(TAG, "failed to get frame", ex);
				}
				finally
				{
					// Any call that ends without a frame closes both sockets, forcing a fresh
					// login next time. An interrupted thread skips this step.
					if ((bmRet == null) && !Thread.currentThread().isInterrupted())
						disconnect();
				}
			}
		}
		finally
		{
			// Runs even when startSynchronizedAccess succeeded but the body threw, so the host's
			// access slot is always released.
			hostInfo.endSynchronizedAccessViaUrlRoot();
		}
		
		return bmRet;
	}

	void disconnect()
	{
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());

		synchronized(hostInfo)
		{
			if(hostInfo._sControl != null)
			{
				try
				{
					// Cancellation checks are suspended around the logout write and restored in
					// finally. Write errors are ignored so that hostInfo.close still runs.
					WebCamUtils.setIgnoreThreadCancelled(true);
					
					//logout before closing the socket
					hostInfo._sControl.getOutputStream().write(LOGOUT);
				}
				catch(Exception ex)
				{
				}
				finally
				{
					WebCamUtils.setIgnoreThreadCancelled(false);
				}
			}
			
			hostInfo.close();
		}
	}

	@Override
	public void logout()
	{
		disconnect();
		super.logout();
	}
	
	@Override
	public AudioStub createAudio()
	{
		// Creates the push-based audio sink that getBitmap feeds with type-1 packets for this
		// channel, using G711 encoding.
		return new AudioPushBlocks(AudioPushBlocks.ENCODING.G711, 2560);
	}
	
	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo portInfo)
	{
		return canConnectPort(portInfo, DEFAULT_PORT, false, false, true);
	}
}
