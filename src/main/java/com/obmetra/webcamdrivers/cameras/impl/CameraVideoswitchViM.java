/*
 * Fetches frames from the DVR over two TCP sockets: a command socket on the configured port and a
 * video socket on a second port. On the first call, getBitmap reads a greeting from the video
 * socket, then logs in on the command socket with bracketed text packets, sends the hex-encoded
 * password and discards one video packet. After that each call reads length-prefixed packets
 * through getVideoPacket until decodeVideoFrame yields a bitmap. Both sockets stay in fields
 * between calls, and disconnect clears them so the next call repeats the whole handshake.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.HexUtils;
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

//=============================================================================
// VideoswitchViM
//=============================================================================
public class CameraVideoswitchViM extends CameraStubMpeg4
{
	public static final String CAMERA_VIDEOSWITCH_VIM = "Videoswitch Vi-M DVR";

	static final int CAPABILITIES = 17;

	Socket _sControl;
	Socket _sData;

	static final int DEFAULT_PORT = 9221;

	/**
	 * In the first packet, %1$s is the two-character prefix taken from the greeting and %2$s is
	 * the hex channel mask; the second packet uses only the prefix.
	 */
	static final String CONTROL_PACKET_1 = "[%1$sFF4A%2$s]\r\n";
	static final String CONTROL_PACKET_2 = "[%1$sFF4B00]\r\n";


	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strMake, String strModel)
		{
			super(strMake, strModel, CAPABILITIES);
		}

		@Override
		public String getComment() {
			return "The default " + getPortLabel() + " is " + getDefaultPort();
		}

		@Override
		public CameraProviderInterface.PROTOCOL getProtocol() {
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}

		@Override
		public int getDefaultPort() {
			return DEFAULT_PORT;
		}

		@Override
		public String getPortLabel() {
			return "Command Port";
		}

		@Override
		public int getPortOverrideCount() {
			return 1;
		}
		/**
		 * The same name is returned for every index, and getBitmap reads the override under this
		 * exact key, so both strings must stay identical.
		 */
		@Override
		public String getPortOverrideName(int nIndex) {
			return "Video";
		}

	}


	//-------------------------------------------------------------------------
	public CameraVideoswitchViM(
			CameraProviderInterface handler,
			String _strUrlRoot,
			String strUsername,
			String strPassword)
	{
		super(handler, _strUrlRoot, strUsername, strPassword);
	}


	//-------------------------------------------------------------------------
	int getVideoPacket(InputStream vin, byte buf[], Ptr<Integer> packetType) throws IOException
	{
		// Returns the payload byte count from readIntoBuffer or skipBytes, -1 if the 76-byte
		// header is short, or -9 if the payload does not fit in buf.
		byte bytAppend[] = ResourceUtils.getReadBuf();
		// fixed-size packet header; the first 4 bytes hold the total packet length
		final int BYTES_1ST = 76;
		int cur = 0;
		int iNum = 0;
		if(ResourceUtils.readIntoBuffer(vin, bytAppend, 0, BYTES_1ST) < BYTES_1ST) {
			return -1;
		}
		if(packetType != null) {
			// The cast keeps the byte's sign, so header values above 127 arrive as negative types.
			packetType.set((int)bytAppend[23]);	
		}
		
		iNum = ByteUtils.convert4BytesBigEndianToInt(bytAppend, 0);
		// The length field includes the header, so a field value of 1076 leaves 1000 payload bytes
		// to read.
		iNum -= BYTES_1ST;
		if(buf != null) {
			if(iNum > buf.length) {
				return -9;
			}
			cur = ResourceUtils.readIntoBuffer(vin, buf, 0, iNum);
		} else {
			// With no buffer the payload is skipped, which is how the packet after login is
			// discarded.
			cur = ResourceUtils.skipBytes(vin, iNum);
		}
		return cur;
	}

	//-------------------------------------------------------------------------
	@Override
	public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground)
	{
		Bitmap bm = null;

		try
		{
			// A null command socket means no session exists yet, either on the first call or after
			// disconnect.
			if(_sControl == null) {
				Ptr<String> strHost = new Ptr<String>();
				Ptr<Integer> nPort = new Ptr<Integer>();
				Ptr<Boolean> bHttps = new Ptr<Boolean>();
				final int DEFAULT_PORT = getProvider().getDefaultPort();
				WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot, DEFAULT_PORT, strHost, nPort, bHttps);
				// With no override the video port is the command port plus one, e.g. 9221 gives
				// 9222.
				final int DEFAULT_PORT_VID = nPort.get() + 1; 
				int nPortVid = StringUtils.toint(getPortOverrides().get("Video"), DEFAULT_PORT_VID);
				
				_sData = WebCamUtils.createSocketAndConnect(WebCamUtils.changeToOptionalHttpAndPort(m_strUrlRoot, nPortVid), nPortVid, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
				InputStream vin = _sData.getInputStream();

				// read greeting ///////////////////////////////////////////////////////////
				byte bytRead[] = ResourceUtils.getReadBuf();
				final int EXPECTED_READ = 12;
				if(ResourceUtils.readIntoBuffer(vin, bytRead, 0, EXPECTED_READ) < EXPECTED_READ) {
					return bm;
				}
				if(bytRead[0] != 1) {
					// read error
					return bm;
				}
				// Byte 10 must be the character '0' while byte 11 must be the raw value 4.
				if(bytRead[10] != '0' || bytRead[11] != 4) {
					// read error
					return bm;
				}
				String strA101 = new String(bytRead, 1, 2);
				String strCamId = m_strCamInstance;
				int iCam = StringUtils.toint(strCamId, 1);
				// The camera instance is 1-based and defaults to 1; instance 3 becomes bit 2, so
				// the mask is 1 << 2 = 4, written "04".
				iCam--;
				// one bit per channel
				String strHexCam = String.format("%02X", (1 << iCam));

				// open the main command socket ///////////////////////////////////////////////////////////
				_sControl = WebCamUtils.createSocketAndConnect(strHost.get(), nPort.get(), bHttps.get(), WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
				InputStream cis = _sControl.getInputStream();
				OutputStream cout = _sControl.getOutputStream();
		
				// send login packet ///////////////////////////////////////////////////////////
				final String packet4A = String.format(CONTROL_PACKET_1, strA101, strHexCam);
				cout.write(packet4A.getBytes());

				// read the server response
				final int EXPECTED_READ1 = 132;
				if(ResourceUtils.readIntoBuffer(cis, bytRead, 0, EXPECTED_READ1) < EXPECTED_READ1) {
					return bm;
				}
				// The 132-byte reply is accepted only if it starts with the value 1 followed by
				// the characters '0' '0'.
				if(	bytRead[0] != 1 ||
					bytRead[1] != '0' ||
					bytRead[2] != '0') 
				{
					// read error
					return bm;
				}

				final String packet4B = String.format(CONTROL_PACKET_2, strA101);
				cout.write(packet4B.getBytes());
				
				// Control-channel data after the second packet is not examined; 2000 bytes of it
				// are skipped.
				ResourceUtils.skipBytes(cis, 2000);
				
				// send password as hex ///////////////////////////////////////////////////////////
				String strHexPass;
				{
					String strPassword = getPassword();
					byte bytPass[] = strPassword.getBytes();
					strHexPass = HexUtils.bytesToHexStr(bytPass, 0, bytPass.length, false);
				}
				// A password "ab" has the bytes 0x61 0x62, so this packet becomes "[" + prefix +
				// "FF6162" + "4600]\r\n".
				String strA101Pass   = String.format("[%1$sFF", strA101) + strHexPass + "4600]\r\n";
				cout.write(strA101Pass.getBytes());
				
				cout.write(packet4A.getBytes());
				cout.write(packet4B.getBytes());
				
				// One packet is read and discarded before the frame loop; a negative result
				// aborts, and the finally block then closes both sockets.
				if(getVideoPacket(vin, null, null) < 0) {
					// failed
					return bm;
				}
			}

			if(_sData == null) {
				return bm;
			}
			InputStream vin = _sData.getInputStream();

			// getVideoPacket returns -9 for any payload larger than this array, which ends the
			// loop without a frame.
			final int MAX_VIDEO_FRAME = 100 * 1024;
			ByteBuffer vbb = getVideoByteBuffer(MAX_VIDEO_FRAME);
			byte bytRead[] = vbb.array();
			Ptr<Integer> packetType = new Ptr<Integer>();
			do
			{
				if(WebCamUtils.isThreadCancelled()) {
					break;
				}
				int iLen = getVideoPacket(vin, bytRead, packetType);
				if(iLen < 0) {
					break;
				}
				// Packets that do not decode to a bitmap are skipped, and reading continues with
				// the next one.
				bm = decodeVideoFrame(vbb, 0, iLen, iWidth, iHeight);
				if(bm != null) {
					// return first video frame
					return bm;
				}
			} while(true);
		} catch(OutOfMemoryError e) {
			// The bitmap cache is dropped and a collection requested so later calls have memory to
			// decode.
			LastBitmapCache.clearCache();
			System.gc();
			Log.e(TAG, "OutOfMemoryError", e);
		} catch(Exception e) {
			Log.d(TAG, "failed to get frame", e);
		} finally {
			// drop the connection when no frame was obtained
			if(bm == null && !Thread.currentThread().isInterrupted()) {
				// A failed attempt tears down both sockets unless the thread was interrupted; a
				// successful one keeps them for the next call.
				disconnect();
			}
		}

		return bm;
	}

	//-------------------------------------------------------------------------
    void disconnect()
    {
        // Both fields are set to null so that the next getBitmap call performs a new connect and
        // login.
        CloseUtils.close(_sControl);
        _sControl = null;
        CloseUtils.close(_sData);
        _sData = null;
    }

	//-------------------------------------------------------------------------
	@Override
	public void logout()
	{
		disconnect();
		super.logout();
	}

	//-------------------------------------------------------------------------
	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo pbi)
	{
		return canConnectPort(pbi, -1, true, false, true);
	}

}
