/*
 * Fetches one still frame from a networked video recorder over its binary TCP protocol. getBitmap
 * holds a lock on the host's HostInfo and opens a control socket. It sends a login packet and
 * takes a two-byte session id from the reply. That id is echoed on a second socket, which logs in
 * for the chosen channel. A final control packet starts the stream, whose H.264 data is read from
 * the data socket and decoded. getControlPacket parses every reply, and both sockets are closed on
 * every exit path.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.h264.H264Utils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

public class CameraGuardianIiKDvr extends CameraStubMpeg4 {
	public static final String CAMERA_GUARDIAN_II_KDVR = "Guardian II K-DVR";

	static final int CAPABILITIES = 17;

	/**
	 * Passed as the port to both socket connections in getBitmap, and reported to the user by the
	 * provider.
	 */
	static final int DEFAULT_PORT = 8101;
	static final byte[] CONTROL_LOGIN_PACKET;
	static final byte[] DATA_LOGIN_PACKET_PREFIX;
	/**
	 * The bytes read from the data socket are cut at the first occurrence of this marker before
	 * decoding; if it is absent the whole buffer is decoded.
	 */
	static final byte[] VIDEO_END_MARKER = new byte[] { 72, 66, 77, 83 };
	/**
	 * Copied over the 16-byte field at offset 48 of the login packet only when the password equals
	 * that word; any other password leaves the template bytes in place.
	 */
	static final byte[] PASSWORD_LET1ME2IN = new byte[] { (byte) 155, (byte) 157, (byte) 216, (byte) 243, 79, 119, (byte) 179, 36, 122, 104, (byte) 153, 109, (byte) 148, 119, 51, 28 };
	static {
		CONTROL_LOGIN_PACKET = new byte[] { 83,68,86,82,0,0,0,0,0,0,56,0,0,0,0,0,97,0,0,0,0,0,(byte)145,124,(byte)244,33,(byte)225,2,0,0,21,0,0,0,0,0,(byte)192,(byte)242,22,0,(byte)219,(byte)233,1,16,(byte)192,(byte)242,22,0,80,119,100,6,(byte)199,67,(byte)184,(byte)128,(byte)196,(byte)178,20,(byte)142,55,45,(byte)138,(byte)182,5,0,0,0,16,0,0,0 };
		DATA_LOGIN_PACKET_PREFIX = new byte[] { 83,68,86,82,0,0,0,0,2,0,21,0,0,0,0,0 };
	}


	public static class CameraProvider extends CameraProviderInterface.ClassStub {

		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment() {
			// With the defaults this reads "The default Command Port is 8101. …".
			return String.format(
					"The default %1$s is %2$d. Password must be '888888' or 'let1me2in'. Username can be anything.",
					getPortLabel(), getDefaultPort());
		}

		@Override
		public CameraProviderInterface.PROTOCOL getProtocol() {
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}

		@Override
		public String getPortLabel() {
			return "Command Port";
		}

		@Override
		public int getDefaultPort() {
			return DEFAULT_PORT;
		}
	}

	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] { new CameraProviderInterface.CompatibleMakeModel(
				"DMZ", "DMZ HB7016", CAMERA_GUARDIAN_II_KDVR) };
	}

	public CameraGuardianIiKDvr(CameraProviderInterface provider, String strUrlRoot, 
			String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		setCodec(0, 0);
	}

	/**
	 * Reads one packet whose 16-byte header begins with 'S','D' and carries a little-endian
	 * payload length at offset 10, then reads that payload in after the header. It returns the
	 * total byte count, or -1 for a short or unrecognised header, -9 if the payload would overflow
	 * buf, and -10 if the stream ends early.
	 */
	int getControlPacket(InputStream is, byte[] buf) throws IOException {
		int iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 16);
		int i;
		
		if (iRead < 16 || buf[0] != 'S' || buf[1] != 'D') {
			i = -1;
		} else {
			// For example, bytes 1,0 at offsets 10-11 mean one payload byte, so a complete packet
			// returns 17.
			int iLength = ByteUtils.convert2BytesLittleEndianToInt(buf, 10);
			// With the 10240-byte buffer used by getBitmap, the largest payload accepted is 10224
			// bytes.
			if (iLength +16 > buf.length) {
				i = -9;
			} else {
			iRead = ResourceUtils.readIntoBuffer(is, buf, 16, iLength);
				if (iRead < iLength) {
				i = -10;	
				} else { 
					i = iRead+16;
				}
			}
		}
		return i;
	}

	@Override
	public Bitmap getBitmap (int iScreenWidth, int iScreenHeight, boolean bIsVisible){
		Bitmap output = null;
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		
		// Serializes sessions among callers that receive the same HostInfo object, so their login
		// exchanges do not interleave.
		synchronized (hostInfo) {
			byte[] buf;
			InputStream isControl;
			OutputStream osControl;
			byte[] bufSession;
			Socket sControl = null;
			Socket sData = null;
			

			try {

				sControl = WebCamUtils	.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT,
						WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
				isControl = sControl.getInputStream();
				osControl = sControl.getOutputStream();

				// One buffer is reused for every packet sent and received on both sockets, so each
				// step rewrites only the bytes it sends.
				buf = new byte[10240];
				System.arraycopy(CONTROL_LOGIN_PACKET, 0, buf, 0,
						CONTROL_LOGIN_PACKET.length);
				// The username bytes overwrite the template starting at offset 16.
				byte[] field = getUsername().getBytes();
				System.arraycopy(field, 0, buf, 16, field.length);
				if ("let1me2in".equals(getPassword())) {
					field = PASSWORD_LET1ME2IN;
					System.arraycopy(field, 0, buf, 48, field.length);
				}
				
				osControl.write(buf, 0, CONTROL_LOGIN_PACKET.length);
				int iRead = getControlPacket(isControl, buf);
				// A reply under 32 bytes means the login failed. A 17-byte reply whose single
				// payload byte is 3 is recorded as HTTP 401, so callers can report bad
				// credentials.
				if (iRead < 32) {
					if (iRead == 17 && buf[16] == 3/*access denied*/)
						WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
					return null;
				}

				// The session id sits at offsets 4-5 of the login reply and is copied into every
				// later header on both sockets.
				bufSession = new byte[2];
				System.arraycopy(buf, 4, bufSession, 0, 2);
				
				// Builds a header-only packet: the zeroed length field at offset 10 announces no
				// payload, and byte 8 carries the command value 0x38.
				Arrays.fill(buf, 0, 16, (byte)0);
				System.arraycopy(CONTROL_LOGIN_PACKET, 0, buf, 0, 4);
				System.arraycopy(bufSession, 0, buf, 4, bufSession.length);
				buf[8] = 0x38;
				
				osControl.write(buf, 0, 16);
				if (getControlPacket(isControl, buf)<0)
					return null;
				

				sData = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT,
						WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
				InputStream isData = sData.getInputStream();
				OutputStream osData = sData.getOutputStream();

				// Builds the data-socket login: the 16-byte prefix plus 21 zeroed payload bytes,
				// the session at offset 4, the 0-based channel at offset 16 and a 1 at offset 17.
				System.arraycopy(DATA_LOGIN_PACKET_PREFIX, 0, buf, 0, DATA_LOGIN_PACKET_PREFIX.length);
				Arrays.fill(buf, DATA_LOGIN_PACKET_PREFIX.length, DATA_LOGIN_PACKET_PREFIX.length+21, (byte)0);
				System.arraycopy(bufSession, 0, buf, 4, bufSession.length);
				// An instance of "3" becomes channel byte 2; 1 is the fallback passed to toint,
				// which gives channel 0.
				int iCamInstance = StringUtils.toint(m_strCamInstance, 1);
				--iCamInstance; //change to 0 based
				buf[4+4+8] = (byte)iCamInstance;
				buf[4+4+8+1] = 1;
				
				osData.write(buf, 0, DATA_LOGIN_PACKET_PREFIX.length+21);
				
				int iRead1 = getControlPacket(isData, buf);
				// The data-socket reply must carry at least 21 payload bytes after its header.
				if (iRead1 < 16+21) {
					return null;
				}
				
				// Sets byte 10, the length field, to 1, so this header announces one payload byte:
				// the channel at offset 16. Byte 8 is the command value 6. It goes out only after
				// the data socket is logged in, and the video then arrives on the data socket.
				Arrays.fill(buf, 0, 17, (byte)0);
				System.arraycopy(CONTROL_LOGIN_PACKET, 0, buf, 0, 4);
				System.arraycopy(bufSession, 0, buf, 4, bufSession.length);
				buf[8] = 6;
				buf[4+4+2] = 1;
				buf[16] = (byte)iCamInstance;
				osControl.write(buf, 0, 17);
				if (getControlPacket(isControl, buf)<0)
					return null;
				
				ByteArrayOutputStream baBuf = ResourceUtils.getBaBuf();
				// Reads a still H.264 fragment from the data socket into the shared buffer, with
				// 400*1000 passed as the limit; failure returns null.
				if (!H264Utils.readAndWriteH264StillFragment(isData, baBuf, 400*1000, 0))
					return null;
				
				byte[] bufSrc = baBuf.toByteArray();
				int iEnd = ResourceUtils.findBytes(bufSrc, 0, bufSrc.length, VIDEO_END_MARKER);
				if (iEnd < 0)
					iEnd = bufSrc.length;
				
				output = decodeVideoFrame(bufSrc, 0, iEnd, iScreenWidth, iScreenHeight);

			} catch (OutOfMemoryError e) {
				LastBitmapCache.clearCache();
				System.gc();
				Log.e(TAG, "OutOfMemoryError", e);
			} catch (Exception e) {
				Log.d(TAG, "failed to get frame", e);
			} finally {
				CloseUtils.close(sData);
				CloseUtils.close(sControl);
			}

			return output;
		}
	}
}
