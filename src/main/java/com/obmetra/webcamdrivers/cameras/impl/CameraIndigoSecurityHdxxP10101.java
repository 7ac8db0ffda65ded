/*
 * Talks to a DVR over a raw TCP socket to pull single H.264 frames. When no socket is open,
 * getBitmap logs in: it sends a fixed welcome packet, builds a login packet from the username, the
 * password and the welcome reply, checks the login reply, and selects one channel. getPacket
 * frames every reply: it checks the 8-byte header and copies the payload into a caller buffer. The
 * socket in _sData is reused only while foreground calls keep getting frames; a failure or a
 * background call closes it through disconnect.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.mpeg4.Mpeg4Utils;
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
import java.util.Arrays;

public class CameraIndigoSecurityHdxxP10101 extends CameraStubMpeg4  {

	public static final String CAMERA_CNB_HDS4848DV = "CNB HDS4848DV DVR";
	public static final String CAMERA_HDXXP_NETWORK = "HD04/08/16P DVR";



    static final int CAPABILITIES = 17;


	static final int DEFAULT_PORT=10101;
	
	static public CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[]{
				new CameraProviderInterface.CompatibleMakeModel("Android", "iMon (2)", CAMERA_HDXXP_NETWORK),
		};
	}	
	

	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		
		public CameraProvider(String strMake, String strModel){
			super(strMake, strModel, CAPABILITIES);
		}
		public String getComment() {
			return String.format("The default %1$s is %2$d.", getPortLabel(), getDefaultPort());
		}
		
		public CameraProviderInterface.PROTOCOL getProtocol() {
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}
		
		public int getDefaultPort() {
			return DEFAULT_PORT;
		}
		
		public String getPortLabel() {
			return "Network Port";
		}
	}
	
	/**
	 * Connection shared between getBitmap calls; null means the next call must log in again.
	 */
	Socket _sData;


	public CameraIndigoSecurityHdxxP10101(CameraProviderInterface cp, String strUrlRoot, String strUsername, String strPassword) {
		super(cp, strUrlRoot, strUsername, strPassword);
	}
	
	
	static final byte[] DATA_WELCOME_PACKET={0x06, 0x17, 0x00, 0x01, 0x00, 0x00, 0x00, 0x08, 0x49, 0x53, 0x4e, 0x50, 0x01, 0x01, 0x01, 0x01, };
	/**
	 * Header only: getBitmap appends the user and password fields and then patches byte 7 with the
	 * payload length.
	 */
	static final byte[] DATA_LOGIN_PACKET_PREFIX={0x06, 0x17, 0x00, 0x02, 0x00, 0x00, 0x00, 0x1f, };
	static final byte[] DATA_SET_CHANNEL={0x06, 0x17, 0x01, 0x03, 0x00, 0x00, 0x00, 0x04, 0x00, 0x00, 0x00, 0x02};
	
	/**
	 * Returns the number of payload bytes stored in b, or a negative code: -1 for a short header
	 * or wrong leading bytes, -2 when the type differs from reqtype (-1 accepts any type), -3 for
	 * a short video header or one with no start code, -9 when the payload would overflow b. Header
	 * bytes 2-3 hold the type and bytes 4-7 the payload length, both big-endian.
	 */
	int getPacket(InputStream is, byte[] b, int reqtype) throws IOException {
		int ibufpos=0;
		byte[] b_local=ResourceUtils.getReadBuf();
		int iread=ResourceUtils.readIntoBuffer(is, b_local, 0, 8);
		if (iread < 8)
			return -1;
		if (b_local[0] != 6 || b_local[1] != 0x17)
			return -1;
		int packettype=ByteUtils.convert2BytesBigEndianToInt(b_local, 2);
		if (reqtype != -1 && packettype != reqtype)
			return -2;
		int packetlen=ByteUtils.convert4BytesBigEndianToInt(b_local, 4);
		// For type 257 the first 68 bytes and the next 128 are consumed, and only data from the
		// first H.264 start code onward is kept, so b begins at a NAL unit. Example: length 1000
		// with the start code at offset 20 of the 128 bytes copies 108 bytes and leaves 804 to
		// read, so a full read returns 912.
		if (packettype == 257) {
			iread=ResourceUtils.readIntoBuffer(is, b_local, 0, 68);
			if (iread < 68)
				return -3;
			packetlen -= iread;
			iread=ResourceUtils.readIntoBuffer(is, b_local, 0, 128);
			if (iread < 128)
				return -3;
			packetlen -= iread;
			int iStartPos=ResourceUtils.findBytes(b_local, 0, iread, Mpeg4Utils.H264_NAL_PREFIX);
			if (iStartPos < 0)
				return -3;
			ibufpos=iread - iStartPos;
			System.arraycopy(b_local, iStartPos, b, 0, ibufpos);
		}
		if (ibufpos + packetlen > b.length)
			return -9;
		// A negative read result is passed through; otherwise the count includes any bytes copied
		// above.
		int iret=ResourceUtils.readIntoBuffer(is, b, ibufpos, packetlen);
		return iret < 0 ? iret : ibufpos + iret;
	}
	
    public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground) {
    	Bitmap bitmap=null;
    	try {
			boolean bReconnected=false;
			InputStream is;
			OutputStream os;
			if (_sData == null) {
				bReconnected=true;
				_sData=WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
				is=_sData.getInputStream();
				os=_sData.getOutputStream();
				os.write(DATA_WELCOME_PACKET);
				byte[] b_local=ResourceUtils.getReadBuf();
				// The last 4 payload bytes of this reply are passed with the password to the
				// encoder below.
				int iread=getPacket(is, b_local, 0x1);
				if (iread < 4)
					return null;
				byte[] b_login=new byte[4];
				System.arraycopy(b_local, iread-4, b_login, 0, 4);

				System.arraycopy(DATA_LOGIN_PACKET_PREFIX, 0, b_local, 0, DATA_LOGIN_PACKET_PREFIX.length);
				int ipos=DATA_LOGIN_PACKET_PREFIX.length;
				// Each of the user and password fields follows two length bytes whose first stays
				// zero. Example: a 5-byte username and an n-byte encoded password make byte 7
				// equal to 2+5+2+n.
				Arrays.fill(b_local, ipos, ipos + 64, (byte)0);
				byte[] b_user=getUsername().getBytes();
				b_local[ipos + 1]=(byte)b_user.length;
				int iposdata=ipos + 2;
				System.arraycopy(b_user, 0, b_local, iposdata, b_user.length);
				ipos=iposdata + b_user.length;
				
				byte[] b_enc=PasswordUtils.encodeIngidoSecurity(getPassword(), b_login);
		    	b_local[ipos + 1]=(byte)b_enc.length;
				iposdata=ipos + 2;
		    	System.arraycopy(b_enc, 0, b_local, iposdata, b_enc.length);
		    	ipos=iposdata + b_enc.length;
		    	b_local[7]=(byte)(ipos - DATA_LOGIN_PACKET_PREFIX.length);
				os.write(b_local, 0, ipos);
				
				iread=getPacket(is, b_local, 0x3);
				if (iread < 1)
					return null;
				// Any first payload byte other than 1 means the login was refused, and it is
				// recorded as a 401 response.
				if (b_local[0] != (byte)0x1) {
					WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
					return null;
				}
				// chose a quad
		    	System.arraycopy(DATA_SET_CHANNEL, 0, b_local, 0, DATA_SET_CHANNEL.length);
		    	// The channel field is a bitmask built from the Ch.# value: channel 3 sets 1<<2 =
		    	// 0x04, and an unset value counts as channel 1.
		    	b_local[0xb]=(byte)(1 << (StringUtils.toint(m_strCamInstance, 1) - 1));
		    	os.write(b_local, 0, DATA_SET_CHANNEL.length);
		    	
		    	if (!isCodecInited())
					setCodec(0, 0);// allows decoder to generate its own size
			}
			if (_sData != null) {
				is=_sData.getInputStream();
				ByteBuffer bb=getVideoByteBuffer(100*1024*1);
				byte[] b=bb.array();
				int iread;
				// At most 20 packets are read per call, stopping early on a read error, a
				// cancelled thread or a decoded frame.
				for (int i=0; (i < 20) && ! WebCamUtils.isThreadCancelled(); i++) {
					iread=getPacket(is, b, -1);
					if (iread < 0)
						break;
					if (b[0] == 0 && b[3] == 1) {
						// after a new connection, wait for an SPS NAL unit before decoding
						if (!bReconnected || (b[4] == 0x67)) {
							bitmap=decodeVideoFrame(bb, 0, iread, iWidth, iHeight);
						}
					}
					if (bitmap!= null) {
						break;
					}
				}
			}
		}
		catch (OutOfMemoryError e) {
			LastBitmapCache.clearCache();
			System.gc();
			Log.e(TAG, "OutOfMemoryError", e);
		}
		catch (Exception e) {
			Log.d(TAG, "failed to get frame", e);
		}
		finally {
			// The socket stays open only after a successful foreground frame, so a live view keeps
			// streaming without logging in again.
			if (bitmap == null || !bForeground)
				disconnect();
		}
    	return bitmap;
    }
    
    void disconnect() {
    	CloseUtils.close(_sData);
    	_sData=null;
    }
    
	public void lostFocus() {
		disconnect();
	}
	
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo portprobeinfo) {
		// The probe uses the fixed default port.
		return canConnectPort(portprobeinfo, DEFAULT_PORT, false, false, true);
	}
	
	public boolean needsPossibleDeinterlace() {
		return true;
	}
}
