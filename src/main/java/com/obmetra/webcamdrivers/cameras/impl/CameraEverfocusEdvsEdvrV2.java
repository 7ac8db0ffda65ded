/*
 * Connects to a DVR over a binary control socket and a separate media socket, then reads
 * channel-tagged packets to decode video frames and pass audio to the player. getBitmap logs in on
 * the control socket and opens the media socket. It sends the session id received there back over
 * the control socket, then requests one channel's video. Later calls reuse both sockets while they
 * stay open; disconnect, called from getBitmap's cleanup and from lostFocus, closes them so the
 * next call repeats the handshake.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.ByteUtils;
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

public class CameraEverfocusEdvsEdvrV2 extends CameraStubMpeg4 {

	public static final String CAMERA_COPUK_INSPIRE = "COP Security Inspire DVR";

	static final int CAPABILITIES = 4113;

	static final int DEFAULT_PORT = 5050;

	/**
	 * Control packets start with a big-endian 2-byte type and a little-endian 2-byte body length;
	 * here the type is 0x0018 and the length is 100, so the login packet is 104 bytes.
	 */
	static final byte[] CONTROL_LOGIN_PACKET_PREFIX = new byte[]{0, 24, 100, 0};

	/**
	 * Type 0x0063 with a 4-byte body, which carries the session id.
	 */
	static final byte[] CONTROL_SET_DATA = new byte[]{0, 99, 4, 0};

	/**
	 * Type 0x0065 with a 24-byte body; getBitmap sets the byte at offset 8 plus the zero-based
	 * channel to select that channel.
	 */
	static final byte[] CONTROL_START_VIDEO = new byte[]{ 
	   00, 101,
	   24, 00,
	   00, 00, 00, 00,
	   00, 00, 00, 00,
	   00, 00, 00, 00,
	   00, 00, 00, 00,
	   00, 00, 00, 00,
	   76, 37, 116, 05,
    };
	
	Socket _sControl;
	Socket _sData;
	
	public CameraEverfocusEdvsEdvrV2(CameraProviderInterface provider, String strUrlRoot,
			String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		setCodec(0, 0);
	}
	
	/**
	 * Reads one control packet and leaves only its body at the start of buf, overwriting the
	 * header. For header bytes 01 18 08 00 the type is 0x118 and the body is 8 bytes. Returns the
	 * body length, or -1 for a short header, -2 for a negative length, -9 for a body larger than
	 * buf, or -10 for a body cut short.
	 */
	int getControlPacket(InputStream is, byte[] buf, Ptr<Integer> ptrType) throws IOException {
		if(ResourceUtils.readIntoBuffer(is, buf, 0, 4) < 4) return -1;
		int iType = ByteUtils.convert2BytesBigEndianToInt(buf, 0);
		if(ptrType != null) ptrType.set(iType);
		int iLen = ByteUtils.convert2BytesLittleEndianToInt(buf, 2);
		if(iLen < 0) return -2;
		if(iLen > buf.length) return -9;
		int iGot = ResourceUtils.readIntoBuffer(is, buf, 0, iLen);
		if(iGot < iLen) {
			return -10;
		}
		return iGot;
	}
	
	/**
	 * Reads one media packet. Its 24-byte header must start with 2,0,0,0,84, and its little-endian
	 * int at offset 20 is the payload length. A 16-byte subheader then gives the channel and type,
	 * and video types 0x10 and 0x40 carry 22 more bytes, which are skipped. A length of 1000
	 * leaves 1000 - 16 - 22 = 962 frame bytes at the start of buf.
	 */
	int getDataPacket(InputStream is, byte[] buf, Ptr<Integer> ptrChannel, Ptr<Integer> ptrType) throws IOException {
		if(ResourceUtils.readIntoBuffer(is, buf, 0, 24) < 24) return -1;
		if(buf[0] != 2 || buf[1] != 0 || buf[2] != 0 || buf[3] != 0 || buf[4] != 84) return -1;
		int iPayloadLen = ByteUtils.convert4BytesLittleEndianToInt(buf, 20);
		if(ResourceUtils.readIntoBuffer(is, buf, 0, 16) < 16) return -2;
		iPayloadLen -= 16;
		int iChannel = ByteUtils.convert4BytesLittleEndianToInt(buf, 0);
		if(ptrChannel != null) ptrChannel.set(iChannel);
		int iType = ByteUtils.convert4BytesLittleEndianToInt(buf, 4);
		if(ptrType != null) ptrType.set(iType);

		if(iType == 0x10 || iType == 0x40) {			
			if(ResourceUtils.skipBytes(is, 22) < 22) return -3;
			iPayloadLen -= 22;
		}
		
		if(iPayloadLen > buf.length) return -9;		

		int iGot = ResourceUtils.readIntoBuffer(is, buf, 0, iPayloadLen);

		if(iGot < iPayloadLen) {
			return -10;
		}

		return iGot;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public Bitmap getBitmap(int width, int height, boolean bForeground) {
		Bitmap bm = null;
		boolean bFail = false;
		InputStream is = null;

		try {
			if(_sControl == null) {			
				HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, getClass());
			
				// If access to the shared HostInfo is not granted, the call returns no frame.
				if(hi.startSynchronizedAccess() != null) {
					try {
						synchronized(hi) {
							byte abBuf[] = ResourceUtils.getReadBuf();
							
							Ptr<String> ptrHost = new Ptr<String>();
							Ptr<Integer> ptrPort = new Ptr<Integer>();
							Ptr<Boolean> ptrSsl = new Ptr<Boolean>();
							WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot, getProvider().getDefaultPort(), ptrHost, ptrPort, ptrSsl);
		
							_sControl = WebCamUtils.createSocketAndConnect(ptrHost.get(), ptrPort.get(), ptrSsl.get(), WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
		
							OutputStream os = null;
							is = _sControl.getInputStream();
							os = _sControl.getOutputStream();		
		
							// single pass; break leaves early on failure
							for(;;) {
								// Login body: the username at offset 4 and the password at offset
								// 54, inside 104 zeroed bytes.
								Arrays.fill(abBuf, 0, 104, (byte) 0);
		
								System.arraycopy(CONTROL_LOGIN_PACKET_PREFIX, 0, abBuf, 0, CONTROL_LOGIN_PACKET_PREFIX.length);
		
								byte abUser[] = getUsername().getBytes();
								System.arraycopy(abUser, 0, abBuf, 4, abUser.length);
		
								byte abPass[] = getPassword().getBytes();
								System.arraycopy(abPass, 0, abBuf, 4 + 50, abPass.length);
								os.write(abBuf, 0, 104);
		
								Ptr<Integer> ptrType = new Ptr<Integer>();
								int iPktLen = getControlPacket(is, abBuf, ptrType);
								// The reply must be a 0x118 packet whose first body byte is 1; any
								// other first byte is recorded as a 401 response.
								if(iPktLen <  1 || ptrType.get() != 0x118) {
									bFail = true;
									break;
								}
								if(abBuf[0] != 0x01) {
									WebCamUtils.getLastUrlResponse().set(null, -1, 401, null);
									bFail = true;
									break;
								}
							
								// The media port is the command port plus 1000, so 5050 gives
								// 6050, unless the Stream override is set.
								int iDataPort = ptrPort.get() + 1000;
								String strProbeDataPort = getPortOverrides().get("Stream");
								iDataPort = WebCamUtils.getRealPort(StringUtils.toint(strProbeDataPort, iDataPort), ptrSsl);
		
								_sData = WebCamUtils.createSocketAndConnect(ptrHost.get(), iDataPort, ptrSsl.get(), WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);		
								// The media socket first sends 12 bytes; bytes 8 to 11 are the
								// session id that goes into the set-data packet.
								if(ResourceUtils.readIntoBuffer(_sData.getInputStream(), abBuf, 0, 12) < 12) {
									bFail = true;
									break;
								}
		
								byte abSession[] = new byte[4];
								System.arraycopy(abBuf, 8, abSession, 0, 4);
								
								Arrays.fill(abBuf, 0, 8, (byte) 0);
								System.arraycopy(CONTROL_SET_DATA, 0, abBuf, 0, CONTROL_SET_DATA.length);
								System.arraycopy(abSession, 0, abBuf, 4, 4);
								
								os.write(abBuf, 0, 8);
		
								if(getControlPacket(is, abBuf, ptrType) < 0) {
									bFail = true;
									break;
								}
		
								System.arraycopy(CONTROL_START_VIDEO, 0, abBuf, 0, CONTROL_START_VIDEO.length);			
								// The camera instance is one-based, so instance 2 sets abBuf[9];
								// an unparsable instance falls back to channel 0.
								int iChannel = StringUtils.toint(m_strCamInstance, 1) - 1;
								abBuf[8 + iChannel] = 1;
		
								os.write(abBuf, 0, CONTROL_START_VIDEO.length);
		
								if(getControlPacket(is, abBuf, ptrType) < 0) {
									bFail = true;
									break;
								}			
		
								break;
							}
						}
					} finally {
						hi.endSynchronizedAccessViaUrlRoot();
					}
		
					if(bFail) {
						return null;
					}
				} else {
					return null;
				}
			}

			if(_sData != null) {
				is = _sData.getInputStream();
				
				ByteBuffer bb = getVideoByteBuffer(320 * 480);
				byte abBuf[] = bb.array();
				
				int iChannel = StringUtils.toint(m_strCamInstance, 1) - 1;
				Ptr<Integer> ptrChannel = new Ptr<Integer>();
				Ptr<Integer> ptrType = new Ptr<Integer>();

				// Reads at most 50 packets per call and ignores other channels. A frame that fails
				// to decode or decodes gray keeps the loop going, and the first good frame ends
				// it.
				for(int i = 0; i < 50; i++) {
					if(WebCamUtils.isThreadCancelled()) break;
					int iLen = getDataPacket(is, abBuf, ptrChannel, ptrType);
					if(iLen < 0) {
						return null;
					}
										
					int iType = ptrType.get();
					
					if(ptrChannel.get() == iChannel) {					
						if(iType == 0x10 || iType == 0x40) {
							bm = decodeVideoFrame(bb, 0, iLen, width, height);
							if(bm == null || Mpeg4Utils.isFfmpegGray(bm)) {
								continue;
							}
							break;
						} else if(iType == 8) {
							if(_audio != null) {
								synchronized (_audioLock) {
									if(_audio != null) {
										AudioPushBlocks audioThread = (AudioPushBlocks) _audio;
										// Each audio block has an 18-byte header whose
										// little-endian int at offset 14 is its data length. With
										// iLen 100 and a first length of 30, the data spans 18 to
										// 47 and the next block starts at 48. A header past the
										// end, or a length beyond the payload, stops the walk.
										for(int idxAudio = 0, audioBlockLen; idxAudio < iLen; idxAudio = 18 + idxAudio + audioBlockLen) {
											if(idxAudio > iLen - 18) {
												break;
											}
											audioBlockLen = ByteUtils.convert4BytesLittleEndianToInt(abBuf, 14 + idxAudio);
				
											int idxStart = 18 + idxAudio;
											if(audioBlockLen < 0 || audioBlockLen > iLen - idxStart) {
												break;
											}
											if(idxStart + audioBlockLen <= iLen) {
												audioThread.addPlaybackBlock(abBuf, idxStart, audioBlockLen);
											}
										}
									}
								}
							}
						}
					}
				}
			}
		} catch(OutOfMemoryError e) {
			LastBitmapCache.clearCache();
			System.gc();      	 
			Log.e(TAG, "OutOfMemoryError", e);
		} catch(Exception e) {
			Log.d(TAG, "failed to get frame", e);
		} finally {
			// keep the connection open only after a frame for a foreground request
			if(bm == null || !bForeground) {
				disconnect();
			}
		}
		
		return bm;
	}	
	
	/**
	 * Closes the media socket, then the control socket, and clears both fields so the next
	 * getBitmap call reconnects.
	 */
	void disconnect() {
		CloseUtils.close(_sData);
		_sData = null;
		CloseUtils.close(_sControl);
		_sControl = null;					
	}
	
	@Override
	public void lostFocus() {
		disconnect();

		super.lostFocus();
	}

	@Override
	public AudioStub createAudio() {
		// Blocks parsed from type-8 media packets are pushed into this player as 16-bit PCM.
		return new AudioPushBlocks(AudioPushBlocks.ENCODING.PCM_16BIT, 2048);
	}
	
	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo probe) {
		return canConnectPort(probe, DEFAULT_PORT, false, false, true);
	}
	
	/**
	 * Declares one port override, Stream, which getBitmap reads in place of the derived media
	 * port.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strMake,	String strModel) {
			super(strMake, strModel, CAPABILITIES);
		}
		
		@Override
		public String getComment() { return "Default Command Port is " + DEFAULT_PORT + ". Assumes Media Port is Command Port + 1000."; }
		
		@Override
		public int getDefaultPort() { 
			return DEFAULT_PORT;
		}
		@Override
		public CameraProviderInterface.PROTOCOL getProtocol() { return CameraProviderInterface.PROTOCOL.CUSTOM_PORT; }
		@Override
		public int getPortOverrideCount() { return 1; }
		@Override
		public String getPortOverrideName(int iIdx) { return "Stream"; }
		@Override
		public String getPortLabel() { return "Command Port"; }
	}			
}
