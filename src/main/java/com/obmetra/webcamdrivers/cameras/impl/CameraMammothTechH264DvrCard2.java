/*
 * Fetches still frames from a networked DVR over a raw media socket, with a second, background
 * driver used on hosts where a second port answers. getBitmap keeps per-host state in a shared
 * HostInfo: the media port read from the web page, the connected socket, the last channel selected
 * and the optional second port. On a new socket it sends a login packet, reads replies through
 * getDataPacket, selects the channel and then reads packets until a video frame decodes. The
 * socket persists across calls and is closed by disconnect when a call produces no bitmap, when
 * the channel changes, or on logout.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Map;

public class CameraMammothTechH264DvrCard2 extends CameraStubMpeg4
{

	public static final String CAMERA_WATCHNET_WTE_DVR_H264 = "WatchNET WTE DVR H.264";
	

	
	/**
	 * Offers this driver under a single make and model, mapped to the WatchNET name constant
	 * above.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("eDigitalDeals", "eDigitalDeals Hybrid nDVR (web port)", CAMERA_WATCHNET_WTE_DVR_H264),
				};
	}
	

	/**
	 * Declares one port override, named MEDIA, which getBitmap reads to replace the media port
	 * found on the web page.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{

		public CameraProvider(String make, String modelName) {
			super(make, modelName, CAPABILITIES);
		}
		

		@Override
		public int getPortOverrideCount()
		{
			return 1;
		}
		
		
		/**
		 * The index is ignored, which is enough because getPortOverrideCount reports a single
		 * override.
		 */
		@Override
		public String getPortOverrideName(int index)
		{
			return "MEDIA";
		}

	}

	
	static final int CAPABILITIES = 17;
	
	// login packet header; the encoded user name and password are appended after it
	static final byte[] DATA_LOGIN_PACKET_PREFIX = new byte[] { 78, 101, 116, 70, 108, 97, 103, 50, 0, 0, 96, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 0, 0, 0, 0, 0, 0, 0, 0, 11, -100, -102, 78, 5, 0, 0, 0, 51,
		50, 50, 51, 51, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 0, 8, 0, 12, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 0, 4,
		0, 4, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	
	// channel select packet; the zero based channel goes at offset 0x70
	static final byte[] DATA_SET_CHANNEL = new byte[] { 78, 101, 116, 70, 108, 97, 103, 50, 0, 0, 100, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 12, -100, -102, 78, 5, 0, 0, 0, 50, 50, 50,
		50, 50, 0, 0, 0, 0, 0, 0, 0, 4, 0, 8, 0, 12, 0, 16, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 0, 4, 0, 4, 0, 4, 0,
		4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 45, 0, 0, 0, 107, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0, 0 };
	
	    
	/**
	 * Created lazily by getBitmapPda and reused afterwards; it is only used when the host answered
	 * on the port after the media port.
	 */
	CameraInterface _driverBackground;
	
	public CameraMammothTechH264DvrCard2(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername,
			String password)
	{
		super(cameraProvider, strUrlRoot, strUsername, password);
	}

	
	/**
	 * Reads one framed packet into buf and returns its useful length, or a negative code: -1 for a
	 * short or unrecognised 0x20 byte header, -2 for a length below 8, -3 for a short 8 byte
	 * preamble, -9 for a short body, and -10 when the body would not fit in buf.
	 */
	int getDataPacket(InputStream data, byte[] buf, Ptr<Boolean> bIsVideo, Ptr<Boolean> bIsKeyFrame) throws IOException
	{
		byte[] tmp = ResourceUtils.getReadBuf();
		int cntRead = ResourceUtils.readIntoBuffer(data, tmp, 0, 0x20);
		if (cntRead < 0x20)
			return -1;
		
		// verify packet header
		if (tmp[0] != 0x4e || (tmp[7] != 0x32))
			return -1;
		
		// The 16 bit little-endian value at 0x0a counts everything after the 0x20 byte header, the
		// 8 byte preamble included.
		int dataLen = ByteUtils.convert2BytesLittleEndianToInt(tmp, 0x0a);
		if (dataLen < 8)
			return -2;
		
		cntRead = ResourceUtils.readIntoBuffer(data, buf, 0, 8);
		if (cntRead < 8)
			return -3;
		
		// The first preamble byte picks the type: 9 is video and anything else is read whole.
		boolean bVideo = buf[0] == 9;
		if (bIsVideo != null)
			bIsVideo.set(bVideo);
		
		if (!bVideo)
		{
			// A non-video body is stored after the preamble, so buf ends up holding dataLen bytes
			// from offset 0.
			int cntBytesLeft = dataLen - 8;
			if (cntBytesLeft > buf.length - 8)
				return -10;
			cntRead = ResourceUtils.readIntoBuffer(data, buf, 8, cntBytesLeft);
			if (cntRead < cntBytesLeft)
				return -9;
			
			return dataLen;
		}
		
		int cntBytesVideoLeft = dataLen - 8;
		
		// video packets start with an 80 byte sub header
		cntRead = ResourceUtils.readIntoBuffer(data, buf, 0, 0x50);
		if (cntRead < 0x50)
			return -9;
		// The sub header overwrites the preamble in buf, and its last byte flags a key frame.
		boolean bKeyFrame = buf[0x4f] == (byte)0xfb;
		
		if (bIsKeyFrame != null)
			bIsKeyFrame.set(bKeyFrame);
		
		cntBytesVideoLeft -= 0x50;
		
		// now skip 22 or 4 bytes depending if key frame
		cntRead = ResourceUtils.skipBytes(data, bKeyFrame ? 22 : 4);
		if (cntRead < (bKeyFrame ? 22 : 4))
			return -9;
		
		// For example, a key frame with dataLen 1000 leaves 1000 - 8 - 80 - 22 = 890 payload
		// bytes.
		cntBytesVideoLeft -= (bKeyFrame ? 22 : 4);
		

		if (cntBytesVideoLeft > buf.length)
			return -10;
		
		// Only the payload remains at offset 0, so the return value is the payload length rather
		// than dataLen.
		cntRead = ResourceUtils.readIntoBuffer(data, buf, 0, cntBytesVideoLeft);
		return cntRead;
	}
	
	
	
	Bitmap getBitmapPda(int scaleWidth, int scaleHeight)
	{
		if (_driverBackground == null)
		{
			// The background driver is pointed at the port that getBitmap stored in _miscData
			// after a successful probe.
			HostInfo info = HostInfo.getHostInfo(m_strUrlRoot, getClass());
			String urlRoot = WebCamUtils.changeToOptionalHttpAndPort(m_strUrlRoot, (Integer)info._miscData);
			_driverBackground = CameraFactory.getSingleton().createCamera(null, "Mammoth Tech h.264 DVR Card", urlRoot, getUsername(), getPassword(), m_strCamInstance);
		}
		
		Bitmap bitmap = _driverBackground.getBitmap(scaleWidth, scaleHeight, false);
		// Each background fetch is followed by lostFocus on the background driver.
		_driverBackground.lostFocus();
		return bitmap;
	}

	
	@Override
	public Bitmap getBitmap(int scaleWidth, int scaleHeight, boolean bForeground)
	{
		HostInfo info = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		// HostInfo is shared by every instance of this class that uses the same URL root, so port
		// discovery runs once per host under its lock.
		synchronized (info)
		{
			if (info._iMediaPort <= 0)
			{
				// the web page lists the media port after m_WebClient
				String strResponse = WebCamUtils.loadWebCamTextManual(m_strUrlRoot+"/", null, null, 15000);
				if (strResponse == null) return null;
				int ndx = strResponse.indexOf("m_WebClient");
				if (ndx < 0) return null;

				// The port is the text between a quote-comma pair and the next comma after the
				// marker; if that does not parse, the port stays -1.
				info._iMediaPort= StringUtils.toint(StringUtils.getValueBetween(strResponse.substring(ndx), "\",", ","), -1);
				
				// check for port overrides
				Map<String,String> oPortOverrides = getPortOverrides();
				// A configured MEDIA override above zero replaces the parsed port.
				int iOverridePort = StringUtils.toint(oPortOverrides.get("MEDIA"), -1);
				if (iOverridePort > 0)
					info._iMediaPort = iOverridePort;
				
				
				// if the port after the media port answers, remember it for the background driver
				if (info._iMediaPort > 0 && info._miscData == null)
				{
					// The probe sends no request; it only tests whether a connection to the next
					// port succeeds.
					String urlRoot = WebCamUtils.changeToOptionalHttpAndPort(m_strUrlRoot, info._iMediaPort+1);
					if (WebCamUtils.canConnectToUrl(urlRoot, info._iMediaPort+1, WebCamUtils.TEST_CAMERA_TYPE.SEND_NO_REQUEST))
						info._miscData = info._iMediaPort+1;				
				}
			}
			
			// media port required
			if (info._iMediaPort < 0)
				return null;
		}
		
		
		// A foreground request, or a host with no second port, reads from the shared socket. Otherwise
		// the background driver is used.
		if (bForeground || info._miscData == null)
		{
			// A null result from startSynchronizedAccess ends the call before any socket work.
			if (info.startSynchronizedAccess() == null) return null;
			Bitmap bitmap = null;
			
			try
			{
			
				synchronized (info)
				{
					// A different channel needs a fresh login, so the open socket is closed and
					// the new channel is recorded.
					if (!StringUtils.equals(m_strCamInstance, info._strLastChannel))
					{
						disconnect();
						info._strLastChannel = m_strCamInstance;
					}
					
					try 
					{
						// Only a newly opened socket must wait for a key frame; a reused one can
						// decode whatever comes next.
						boolean bSkipToKeyFrame = info._sData == null ? true : false;
						
						if (info._sData == null)
						{
							info._sData = WebCamUtils.createSocketAndConnect(
									WebCamUtils.changeToOptionalHttpAndPort(m_strUrlRoot, info._iMediaPort), info._iMediaPort,
									WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
							InputStream dataIn = info._sData.getInputStream();
							OutputStream dataOut = info._sData.getOutputStream();
							
							// write login packet
							byte[] tmp = ResourceUtils.getReadBuf();
							System.arraycopy(DATA_LOGIN_PACKET_PREFIX, 0, tmp, 0, DATA_LOGIN_PACKET_PREFIX.length);
							int ndx = 0;
							byte[] user = PasswordUtils.encodeDahuaNetflag2(getUsername());
							System.arraycopy(user, 0, tmp, DATA_LOGIN_PACKET_PREFIX.length + ndx, user.length);
							ndx += user.length;
							byte[] pswd = PasswordUtils.encodeDahuaNetflag2(getPassword());
							System.arraycopy(pswd, 0, tmp, DATA_LOGIN_PACKET_PREFIX.length + ndx, pswd.length);
							ndx += pswd.length;
							
							// length field
							tmp[0xa] = (byte) (ndx + 0x58);

							// The length field set just above holds the encoded credential bytes
							// plus 0x58; with 20 encoded bytes, for example, it is 108.
							dataOut.write(tmp, 0, DATA_LOGIN_PACKET_PREFIX.length + ndx);
							// read the login reply
							int dataLen = getDataPacket(dataIn, tmp, null, null);
							
							if (dataLen < 0)
								return null;
							
							
							if (dataLen <= 0x54)		// short reply means login rejected
							{
								// Recording a 401 lets callers report the failure as rejected
								// credentials rather than as a network error.
								WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
								return null;
							}					
							
							
							// read the next reply
							dataLen = getDataPacket(dataIn, tmp, null, null);
							// This second reply is read only to consume it; its contents are not
							// checked.
							if (dataLen < 0)
								return null;
							
							// select the channel
							byte[] channelSet = DATA_SET_CHANNEL;
							System.arraycopy(channelSet, 0, tmp, 0, channelSet.length);
							// The channel field is one based with 1 as the fallback passed to
							// toint, so instance "3" writes 2 and an unparsable instance writes 0.
							int ch = StringUtils.toint(m_strCamInstance, 1)-1;
							tmp[0x70] = (byte)ch;
							dataOut.write(tmp, 0, channelSet.length);
							
							// read the channel reply
							dataLen = getDataPacket(dataIn, tmp, null, null);
							if (dataLen < 0)
								return null;
							
							
							// The codec is set up once per driver instance, not once per socket.
							if (!isCodecInited())
							{
								setCodec(1, 0);
							}
						}
		
						
						if (info._sData != null)
						{
							InputStream dataIn = info._sData.getInputStream();
							
							// At most 20 packets are read per call, so a stream with no usable
							// frame gives up instead of blocking indefinitely.
							int iNumFrames = 20;
							// getDataPacket fails with -10 for any payload larger than this 102400
							// byte array.
							ByteBuffer bbFrameData = getVideoByteBuffer(102400);
							byte[] frameData = bbFrameData.array();
							Ptr<Boolean> bVideo = new Ptr<Boolean>();
							Ptr<Boolean> bKeyFrame = new Ptr<Boolean>();
							for (int i = 0; i < iNumFrames && !WebCamUtils.isThreadCancelled(); i++)
							{
								int frameLen = getDataPacket(dataIn, frameData, bVideo, bKeyFrame);
								if (frameLen < 0)
								{
									// if we had a bitmap, can return it here
									if (bitmap != null)
										return bitmap;
									
									// if we got this far with no bitmap, probably error, exit
									return null;
								}
								if (!bVideo.get())
									continue;
								
								// a new connection has to start at a key frame
								if (bSkipToKeyFrame && !bKeyFrame.get())
									continue;

								
								// The payload is decoded from offset 0, and the loop stops at the
								// first frame that yields a bitmap.
								bitmap = decodeVideoFrame(bbFrameData, 0, frameLen, scaleWidth, scaleHeight);
								// if decoding failed, try again
								if (bitmap != null)
									break;
							}
							
							// if no bitmap, probably cancelled, exit
							if (bitmap == null)
								return null;
						}
						else
						{
							return null;
						}
					}
					catch (OutOfMemoryError e)
					{
	    		        // On running out of memory, the bitmap cache is cleared before returning.
	    		        LastBitmapCache.clearCache();		
	    		        System.gc();
	        	        Log.e(TAG, "OutOfMemoryError", e);
	        	        return bitmap;
					}	
					catch (Exception e)
					{
						Log.d(TAG, "failed to get frame", e);
						return bitmap;
					}
					
					return bitmap;
				}
			}
			finally
			{
				// When no frame is produced, the socket is closed here, so the next call starts
				// again with a login.
				if (bitmap == null)
					disconnect();
				info.endSynchronizedAccessViaUrlRoot();
			}
		}
		else
		{
			// Background requests on hosts with a second port go to the separate driver and leave
			// the shared socket alone.
			return getBitmapPda(scaleWidth, scaleHeight);
		}
		
		
	}
	

	

	public void disconnect() 
	{
		// The socket belongs to the per-host HostInfo, so closing it affects every instance of
		// this class on that host.
		HostInfo info = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		synchronized (info)
		{
			info.close();
		}		
	}

	@Override
	public void logout()
	{
		// The socket is closed before the superclass logout runs.
		disconnect();
		super.logout();
	}

	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent()
	{
		// True because getBitmap takes different paths for foreground and background requests.
		return true;
	}

}
