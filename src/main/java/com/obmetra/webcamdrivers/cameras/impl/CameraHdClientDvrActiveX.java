/*
 * Fetches single frames from a DVR over two raw TCP sockets: a command socket for XML requests and
 * a data socket for video packets. getCommandPort reads the command port from command_port.ini and
 * caches it on the shared HostInfo. getBitmap logs in, reads data_port from the reply, opens the
 * data socket, takes a data id from its first packet, and opens a channel. It then reads video
 * packets until one on the chosen channel decodes. Requests are built by getRequestPacket and
 * replies are parsed by getDataPacket and getDataPacketUntil; disconnect sends a close-channel
 * request and drops both sockets so the next call reconnects.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class CameraHdClientDvrActiveX extends CameraStubMpeg4
{
	public final static String CAMERA_AMOVISION_AM_NVR6209_ACTIVEX = "Amovision AM-NVR6209 (active-x)";

	final static int CAPABILITIES = 17;
	
	final static String XML_LOGIN =
		"<?xml version=\"1.0\" ?>\n" +
		"<Message Version=\"1\">\n" +
		"<Header>\n" +
		"<login_request username=\"%1$s\" password=\"%2$s\" />\n" +
		"</Header>\n" +
		"</Message>\n";
	final static String XML_START_VIDEO =
		"<?xml version=\"1.0\" ?>\n" +
		"<Message Version=\"1\">\n" +
		"<Header>\n" +
		"<open_channel_request socket=\"%1$d\" stream=\"%2$d\" />\n" +
		"</Header>\n" +
		"</Message>\n";
	final static String XML_STOP_VIDEO =
		"<?xml version=\"1.0\" ?>\n" +
		"<Message Version=\"1\">\n" +
		"<Header>\n" +
		"<close_channel_request socket=\"%1$d\" stream=\"%2$d\" />\n" +
		"</Header>\n" +
		"</Message>\n";

    static final byte[] REQUEST_PREFIX = { 'Z', 'Z', (byte)0xaa, 'U' };
	
    /**
     * Shared by all instances; each built request writes the current value and then increments it.
     */
    static int g_iSeqNo = 0x5DEF;
    
    /**
     * Carries the login, open-channel and close-channel requests; it stays open while _sData is
     * set.
     */
    Socket _sCommand;
    
    /**
     * A non-null value means the session is already set up, so getBitmap skips login and reads
     * video straight away.
     */
    Socket _sData;
	/**
	 * First 4 payload bytes (LE) of the first data-socket packet; it is sent back as the socket
	 * attribute in the open and close XML.
	 */
	int _iDataId;

	/**
	 * Zero-based; compared against the channel field of each video packet and used to build the
	 * close mask.
	 */
	int _iChannel;
	/**
	 * Zero-based stream index sent in the open and close XML.
	 */
	int _iStreamId;
	String _strLastFrameStart;

	public CameraHdClientDvrActiveX(CameraProviderInterface camProv, String strUrlRoot, String strUser, String strPassword)
	{
		super(camProv, strUrlRoot, strUser, strPassword);

		setCodec(0, 0);
	}

	/**
	 * Returns the cached hi._iMediaPort when positive, otherwise loads the ini under a lock on hi.
	 * Only a positive result is cached, so a failed lookup is retried on the next call.
	 */
	int getCommandPort()
	{
		HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, getClass());
    	
    	int iRet = hi._iMediaPort;
    	if (iRet <= 0)
    	{
    		synchronized (hi)
    		{
    	    	String strUrl = m_strUrlRoot + "/command_port.ini";
    	    	String strProps = WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15000);
    	    	// For example "command_port=6036\n" yields "6036", which converts to 6036.
    	    	String strPort = StringUtils.getValueBetween(strProps, "command_port=", "\n");
    	    	
    	    	iRet = StringUtils.toint(strPort);
    	    	if (iRet > 0)
    	    		hi._iMediaPort = iRet;
    		}
    	}
    	
		return iRet;
	}

	/**
	 * Builds a 32-byte header plus an optional NUL-terminated XML payload. Layout: magic at 0,
	 * sequence number LE at 4, iCode BE at 8, iStreamId BE at 16, channel mask LE at 20, payload
	 * length LE at 28. Example: 100-byte XML gives a length field of 101 and a return of 133. buf
	 * must hold 33 + XML length.
	 */
	int getRequestPacket(byte[] buf, int iCode, int iStreamId, int iChannelMask, String strXml)
	{
	    byte[] xmlBytes = strXml == null ? null : strXml.getBytes();
	    int nXmlLen = xmlBytes == null ? 0 : xmlBytes.length;

	    Arrays.fill(buf, 0, 32, (byte)0);
	    System.arraycopy(REQUEST_PREFIX, 0, buf, 0, REQUEST_PREFIX.length);

		ByteUtils.writeIntTo4BytesLittleEndian(g_iSeqNo++, buf, 4);
		
		ByteUtils.writeIntTo4BytesBigEndian(iCode, buf, 8);
		ByteUtils.writeIntTo4BytesBigEndian(iStreamId, buf, 16);
		ByteUtils.writeIntTo4BytesLittleEndian(iChannelMask, buf, 20);
		ByteUtils.writeIntTo4BytesLittleEndian(nXmlLen == 0 ? 0 : nXmlLen + 1, buf, 28);

		if (nXmlLen > 0)
		{
		    System.arraycopy(xmlBytes, 0, buf, 32, nXmlLen);
		    buf[32 + nXmlLen] = 0;
		}

	    return 32 + (nXmlLen == 0 ? 0 : nXmlLen + 1);
	}
	
	/**
	 * Returns the payload length read. Returns -1 for a short header or bad magic, and -9 when the
	 * payload would not fit in buf. piCode gets the BE field at offset 8 and piStatus the BE field
	 * at offset 24.
	 */
	int getDataPacket(InputStream is, byte[] buf, Ptr<Integer> piCode, Ptr<Integer> piStatus) throws IOException
	{
		// The header goes into the shared read buffer, so buf receives only the payload.
		final byte[] readBuf = ResourceUtils.getReadBuf();
		
		int err = -1;
		
		int nRet = ResourceUtils.readIntoBuffer(is, readBuf, 0, 32);

		// 32-byte header starting with magic 'Z' 'Z' 0xaa 'U'
	    if (nRet >= 32 && readBuf[0] == 'Z' && readBuf[1] == 'Z' && readBuf[2] == (byte)0xaa && readBuf[3] == 'U')
	    {
	    	int iCode = ByteUtils.convert4BytesBigEndianToInt(readBuf, 8);
	    	if (piCode != null)
	    		piCode.set(iCode);
	    	
	    	int iStatus = ByteUtils.convert4BytesBigEndianToInt(readBuf, 24);
	    	if (piStatus != null)
	    		piStatus.set(iStatus);
	    	
			int nLenBelow = ByteUtils.convert4BytesLittleEndianToInt(readBuf, 28);
			if (nLenBelow > buf.length)
	        	return -9;
			
			// Whatever readIntoBuffer returns for the requested length is passed back as the
			// payload length.
			return ResourceUtils.readIntoBuffer(is, buf, 0, nLenBelow);
	    }
		
		return err;
	}

	/**
	 * iCode is matched against the offset-8 field, the same field requests put their iCode in.
	 * Gives up with -10 after 50 packets or on cancellation.
	 */
	int getDataPacketUntil(InputStream is, OutputStream os, byte[] buf, int iCode, Ptr<Integer> piStatus)
		throws IOException
	{
		Ptr<Integer> piCode = new Ptr<Integer>();
		
		// The 0x21030000 reply is sent before the code comparison, so a caller waiting on
		// 0x21030000 still answers it before returning.
		for (int i = 0; i < 50; i++)
		{
			if (WebCamUtils.isThreadCancelled())
				break;
			
			int nRet = getDataPacket(is, buf, piCode, piStatus);
			
			// A negative result from getDataPacket (-1 or -9) is returned as is, so -10 only means
			// no match within 50 packets or cancellation.
			if (nRet < 0)
				return nRet;
			
			// answer requests with code 0x21030000
			
			if (piCode.get() == 0x21030000)
			{
				byte[] sendBuf = ResourceUtils.getReadBuf();
				int nSendLen = getRequestPacket(sendBuf, 0x21030000, 0x01000000, 0, null);
				
				sendBuf[12] = 1; // flag byte in the reply
				
				os.write(sendBuf, 0, nSendLen);
			}
			
			if (piCode.get() == iCode)
				return nRet;
		}
		
		return -10;
	}

	/**
	 * Same scheme as getDataPacket but with a 44-byte header. It returns -1 on a short header or
	 * bad magic and -9 when the payload exceeds buf.
	 */
	int getVideoPacket(InputStream is, byte[] buf, Ptr<Integer> piChannel)
		throws IOException
	{
		final byte[] readBuf = ResourceUtils.getReadBuf(); 
		int err = -1;
		
		int nRet = ResourceUtils.readIntoBuffer(is, readBuf, 0, 44);

		// 44-byte header: magic, channel at offset 4, payload length at offset 40
        if (nRet >= 44 && readBuf[0] == 'Z' && readBuf[1] == 'Z' && readBuf[2] == (byte)0xaa && readBuf[3] == 'U')
        {
        	int nChannel = ByteUtils.convert4BytesLittleEndianToInt(readBuf, 4);
        	if (piChannel != null)
        		piChannel.set(nChannel);
        	
    		int nLenBelow = ByteUtils.convert4BytesLittleEndianToInt(readBuf, 40);
        	if (nLenBelow > buf.length)
        		return -9;

        	return ResourceUtils.readIntoBuffer(is, buf, 0, nLenBelow);
        }
        
        return err;
	}

	@Override
	public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground)
	{
		HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		// A null thread means access was not granted; the outer finally releases access on every
		// other path.
		Thread tr = hi.startSynchronizedAccess();
		if (tr == null)
			return null;
		
		try
		{
			synchronized (hi)
			{
				Bitmap bmp = null;
				try
				{
					boolean bGotIFrame = false;
					// A fresh connection sets bGotIFrame, which limits decoding to frames whose
					// byte 4 is 'g'.
					if (_sData == null)
					{
						Ptr<Integer> piStatus = new Ptr<Integer>();

						bGotIFrame = true;
						
						int iCommandPort = getCommandPort();
						
						byte[] rb = ResourceUtils.getReadBuf();
						if (iCommandPort < 0)
							return null;
						
						String strCommand = WebCamUtils.changeToOptionalHttpAndPort(m_strUrlRoot, iCommandPort);
						
						_sCommand = WebCamUtils.createSocketAndConnect(strCommand, iCommandPort, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
						InputStream cisCmd = _sCommand.getInputStream();
						OutputStream cosCmd = _sCommand.getOutputStream();
						
						// The login uses code 0x64000000 and stream id -1, and the credentials are
						// XML-escaped before formatting.
						int nSendLen = getRequestPacket(rb, 0x64000000, -1, 0, String.format(XML_LOGIN, EncodingUtils.xmlEscape(getUsername(), true), EncodingUtils.xmlEscape(getPassword(), true)));
						cosCmd.write(rb, 0, nSendLen);
						
						int nRecvLen = getDataPacketUntil(cisCmd, cosCmd, rb, 0x64000000, piStatus);

						if (nRecvLen <= 0)
						{
							// piStatus holds the offset-24 field. 0x0D000000 there is
							// recorded as HTTP 401.
							if (piStatus.get() != null && piStatus.get() == 0x0D000000)
								WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
							
							return null;
						}
						
						String strResp = new String(rb, 0, nRecvLen);

						// The value is read from the data_port="…" attribute of the login reply.
						int iDataPort = StringUtils.toint(StringUtils.getValueBetween(strResp, "data_port=\"", "\""));
						if (iDataPort <= 0)
							return null;

						// When the "Data" port override is set it replaces the parsed port;
						// otherwise toint falls back to iDataPort.
						iDataPort = StringUtils.toint(getPortOverrides().get("Data"), iDataPort);
						
						_sData = WebCamUtils.createSocketAndConnect(WebCamUtils.changeToOptionalHttpAndPort(m_strUrlRoot, iDataPort), iDataPort, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);

						InputStream is = _sData.getInputStream();
						@SuppressWarnings("unused")
						OutputStream os = _sData.getOutputStream();
						
						// The first data-socket packet must carry at least 4 payload bytes to
						// provide the data id.
						nRecvLen = getDataPacket(is, rb, null, piStatus);
						if (nRecvLen < 4)
							return null;

						_iDataId = ByteUtils.convert4BytesLittleEndianToInt(rb, 0);

						Ptr<Integer> piStreamId = new Ptr<Integer>();
						// The default channel is 1, and the stream is 1 in the foreground and 2 in
						// the background. Example: channel 3 and stream 2 give _iChannel 2,
						// _iStreamId 1 and mask 1 << 2 = 4.
						int iChannel = CameraUtils.getChannelAndStream(m_strCamInstance, piStreamId, 1, bForeground ? 1 : 2);

						_iChannel = iChannel - 1;
						_iStreamId = piStreamId.get() - 1;
						
						// request video
						int iChannelMask = 1 << iChannel - 1;
						nSendLen = getRequestPacket(rb, 0xc8000000, 0, iChannelMask, String.format(XML_START_VIDEO, _iDataId, _iStreamId));
						cosCmd.write(rb, 0, nSendLen);
						
						// The reply to the open request is awaited but its length is not checked
						// before video reading starts.
						nRecvLen = getDataPacketUntil(cisCmd, cosCmd, rb, 0xc8000000, piStatus);
					}
					
					if (_sData == null)
						return null;
					
					InputStream is = _sData.getInputStream();

					// A video packet larger than this 100 KB buffer makes getVideoPacket return
					// -9, which ends the loop.
					int bufSize = 1024 * 100;
					
					ByteBuffer bbTemp = getVideoByteBuffer(bufSize);
					byte[] buf = bbTemp.array();

					Ptr<Integer> piChannel = new Ptr<Integer>();
					
					for (int i = 0; i < 100; i++)
					{
						if (WebCamUtils.isThreadCancelled())
							break;
						
						int nLen = getVideoPacket(is, buf, piChannel);
						if (nLen < 0)
							break;

						if (piChannel.get() != _iChannel)
							continue;
						
						// On a reused connection any frame on the channel is tried; on a fresh one
						// only 'g' frames are decoded.
						if (!bGotIFrame || buf[4] == 'g')
						{
							bmp = decodeVideoFrame(bbTemp, 0, nLen, iWidth, iHeight);
							if (bmp != null)
							{
								// On a reused connection, a decoded 'g' frame is followed by
								// reading the command socket until a 0x21030000 packet, which gets
								// answered.
								if (!bGotIFrame && buf[4] == 'g')
								{
									InputStream isCmd = _sCommand.getInputStream();
									OutputStream osCmd = _sCommand.getOutputStream();

									getDataPacketUntil(isCmd, osCmd, buf, 0x21030000, null);									
								}
								
								break;
							}
						}
					}

					// Only foreground callers return here with the connection kept; the finally
					// block still runs.
					if (bmp != null && bForeground)
					{
						return bmp;
					}
				}
				catch (OutOfMemoryError oome)
				{
					LastBitmapCache.clearCache();
					System.gc();
					Log.e(TAG, "OutOfMemoryError", oome);
					return bmp;
				}
				catch (Exception e)
				{
					// maybe not the best to catch here, but the connection needs resetting
					// but if prev frame, at least display
					Log.d(TAG, "failed to get frame", e);

					return bmp;
				}
				finally
				{
					// need to destroy and release
					if (bmp == null || !bForeground)
						disconnect();
				}
				
				return bmp;
			}
		}
		finally
		{
			hi.endSynchronizedAccessViaUrlRoot();
		}
	}

	@Override
	public void lostFocus()
	{
		disconnect();
		
		super.lostFocus();
	}

	/**
	 * The close request is best effort: any exception while sending it is ignored, so both sockets
	 * are still closed and nulled.
	 */
	void disconnect()
	{
		if (_sCommand != null)
		{
			try
			{
				OutputStream osCmd = _sCommand.getOutputStream();
				byte[] buf = ResourceUtils.getReadBuf();

				// send disconnect
				String strStop = String.format(XML_STOP_VIDEO, _iDataId, _iStreamId);
				// The mask matches the channel opened in getBitmap. Channel 2 gives mask 2.
				int iChannelMask = 1 << _iChannel;
				int nSendLen = getRequestPacket(buf, 0xca000000, 0, iChannelMask, strStop);
				osCmd.write(buf, 0, nSendLen);
			}
			catch (Exception e)
			{
				
			}
		}
		
		CloseUtils.close(_sData);
		_sData = null;
		
		CloseUtils.close(_sCommand);
		_sCommand = null;
	}

	/**
	 * Declares one port override, "Data", which getBitmap reads through getPortOverrides.
	 * getPortOverrideName returns "Data" for any index.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strMake, String strModel)
		{
			super(strMake, strModel, CAPABILITIES);
		}

		@Override
		public String getComment()
		{
			return "Driver has issues, can crash periodically.";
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
}
