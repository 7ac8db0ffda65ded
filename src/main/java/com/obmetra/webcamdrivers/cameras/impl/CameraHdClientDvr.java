/*
 * Drives a DVR over one TCP socket: getBitmap logs in by sending a fixed packet patched with the
 * username, password and a channel bitmask, then reads packets with a length prefix through
 * getPacket. It decodes video payloads and pushes audio payloads to the playback object. The
 * socket in _sData is shared with the PTZ and extra-button methods, which write short command
 * packets on it, so they only succeed while a stream is open. Failed or background frames, and
 * lostFocus, close the socket so that the next call logs in again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;

public class CameraHdClientDvr extends CameraStubMpeg4 {
	public final static String CAMERA_HD_CLIENT_H264_DVR = "hd client H.264 DVR";
	public final static String CAMERA_AMOVISION_AM_NVR6209 = "Amovision AM-NVR6209";
	public final static String CAMERA_IPS_NX1XX = "IPS NX1xx NVR";
	
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
			new CameraProviderInterface.CompatibleMakeModel(
					"Anko-tech",
					"Anko-tech AK-DVR5816M-02A",
					CAMERA_HD_CLIENT_H264_DVR
					),
			new CameraProviderInterface.CompatibleMakeModel(
					"Sunluxy",
					"Sunluxy AK-DVR5108E",
					CAMERA_HD_CLIENT_H264_DVR
					),
			new CameraProviderInterface.CompatibleMakeModel(
					"Sinocam",
					"Sinocam SN-NVK-8004W10",
					CAMERA_HD_CLIENT_H264_DVR
					),
			new CameraProviderInterface.CompatibleMakeModel(
					"Relicam",
					"Relicam RC-RH14/18",
					CAMERA_HD_CLIENT_H264_DVR
					),
		};		
	}
	
	static final int DEFAULT_PORT = 6003;
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel, CAPABILITIES);
		}

		@Override
		public String getComment() {
			// With the values below this reads "The default Mobile Port is 6003."
			return String.format("The default %1$s is %2$d.", getPortLabel(), getDefaultPort());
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
			return "Mobile Port";
		}
	}

	final static int CAPABILITIES = 4377;

	/**
	 * Copied into the read buffer before each login; getBitmap then writes the username from
	 * offset 21, the password from offset 53 and two channel-mask bytes at offset 80, and sends
	 * only DATA_LOGIN_PACKET.length bytes.
	 */
	static final byte[] DATA_LOGIN_PACKET = //
	new byte[] { 0, 0, 0, 84, 0, 0, 0, 0, 40, 0, 4, 0, 5, 0, 0, 0, 41, 0, 68, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, //
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, //
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 1, 2, 0, 0, //

	};

	Socket _sData;
	/**
	 * Set once a 0x00040028 packet carries 120 bytes after its header; from then on getPacket
	 * always skips the 4-byte prefix. disconnect does not clear it.
	 */
	boolean _bLargerDataPackets;
	
	public CameraHdClientDvr(CameraProviderInterface provider, String urlRoot, String username,
			String password) {
		super(provider, urlRoot, username, password);

		setCodec(0, 0);
	}

	/**
	 * Reads one packet into aryBuf and returns the payload byte count, or a negative code: -1 when
	 * the stream ends inside a length or header, -7 when the length is below the 20-byte header,
	 * -8 when the prefix can't be skipped, and -9 when the payload won't fit. The header lands in
	 * the shared read buffer, with the type as a little-endian int at offset 8.
	 */
	int getPacket(InputStream is, byte[] aryBuf, Ptr<Integer> piType) throws IOException {
		byte[] aryData = ResourceUtils.getReadBuf();

		if (ResourceUtils.readIntoBuffer(is, aryData, 0, 4) < 4)
			return -1;
		int nLen = ByteUtils.convert4BytesBigEndianToInt(aryData, 0);

		// A length of 12 marks a 12-byte block that is dropped; the real length follows it.
		if (nLen == 12) {
			ResourceUtils.skipBytes(is, 12);
			if (ResourceUtils.readIntoBuffer(is, aryData, 0, 4) < 4)
				return -1;
			nLen = ByteUtils.convert4BytesBigEndianToInt(aryData, 0);
		}

		// The 20-byte header fills offsets 4 to 23, right after the length.
		if (ResourceUtils.readIntoBuffer(is, aryData, 4, 20) < 20)
			return -1;
		int nType = ByteUtils.convert4BytesLittleEndianToInt(aryData, 8);
		if (piType != null)
			piType.set(nType);

		// Example: a length of 100 leaves 80 bytes; with the 4-byte prefix skipped, 76 payload
		// bytes are read.
		nLen -= 20;
		if (nLen < 0)
			return -7;

		if (nType == 0x00040028 && nLen == 120) {
			_bLargerDataPackets = true;
		}

		// a 4-byte prefix precedes the payload, except for this short reply form
		boolean bSkip = (nType == 0x00040028 && aryData[20] == 2 && aryData[21] == 0 && aryData[22] == 0 && aryData[23] == 0);
		// So the prefix is left unskipped only for that reply form, and only until
		// _bLargerDataPackets is set.
		int nSkip = (bSkip && !_bLargerDataPackets) ? 0 : 4;
		if (nSkip > 0) {
			if (ResourceUtils.skipBytes(is, nSkip) < nSkip)
				return -8;
			nLen -= nSkip;
		}

		if (nLen > aryBuf.length)
			return -9;

		return ResourceUtils.readIntoBuffer(is, aryBuf, 0, nLen);
	}

	@Override
	public Bitmap getBitmap(int nWidth, int nHeight, boolean bForeground) {
		Bitmap bmp = null;
		try {
			// bReset records that this call opened the socket, which makes the frame loop skip
			// video until a payload whose byte 4 is 'g'.
			boolean bReset = (_sData == null);

			if (_sData == null) { //
				_sData = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);			
			
				InputStream isData = _sData.getInputStream();
				OutputStream osData = _sData.getOutputStream();

				byte[] aryData = ResourceUtils.getReadBuf();
	
				//STAGE 1
				System.arraycopy(DATA_LOGIN_PACKET, 0, aryData, 0, DATA_LOGIN_PACKET.length);
				System.arraycopy(getUsername().getBytes(), 0, aryData, 21,
						getUsername().getBytes().length);
				System.arraycopy(getPassword().getBytes(), 0, aryData, 53,
						getPassword().getBytes().length);
				// Channels count from 1, with 1 as the default; channel 3 gives nCam 2 and mask 4,
				// written as two little-endian bytes.
				int nCam = StringUtils.toint(m_strCamInstance, 1) - 1;
				ByteUtils.writeIntTo2BytesLittleEndian(1 << nCam, aryData, 80);
	
				osData.write(aryData, 0, DATA_LOGIN_PACKET.length);
	
				Ptr<Integer> piType = new Ptr<Integer>();
				int nErr = getPacket(isData, aryData, piType);
				// Any reply other than type 0x00040028 with a payload ends the login; an empty
				// reply is recorded as a 401 response.
				if (nErr <= 0 || piType.get() != 0x00040028) {
					if (nErr == 0) {
						WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
					}
					return null;
				}
			}
	
			if (_sData == null)
				return null;
	
			InputStream isData = _sData.getInputStream();
			// The payload is read straight into the video buffer's backing array, so
			// decodeVideoFrame works on the same bytes.
			ByteBuffer byteBuffer = getVideoByteBuffer(100 * 1024);
			byte[] aryData = byteBuffer.array();

			Ptr<Integer> piType = new Ptr<Integer>();
			// At most 100 non-audio packets are read per call; each audio packet resets the
			// counter, so a run of audio alone keeps the loop going.
			for (int i = 0; i < 100; i++) {
				if (WebCamUtils.isThreadCancelled())
					break;

				int nLen = getPacket(isData, aryData, piType);

				// A negative code returns null, and the finally block then drops the socket.
				if (nLen < 0)
					return null;

				int nPacketType = piType.get();

				if (nPacketType == 0x000c0063) {
					// after a fresh connect, wait for a frame starting with 'g'
					if (bReset && aryData[4] != 'g') {
						continue;
					}

					bmp = decodeVideoFrame(byteBuffer, 0, nLen, nWidth, nHeight);
				} else if (nPacketType == 0x00080061) {
					if (_audio != null) {
						synchronized (_audioLock) {
							// The check is repeated under the lock because _audio may change
							// between the first check and taking the lock.
							if (_audio != null && _audio instanceof AudioPushBlocks) {
								((AudioPushBlocks) _audio).addPlaybackBlock(aryData, 0, nLen);
							}
						}
					}
					i = 0;
				} else {
					continue;
				}

				if (bmp != null)
					break;
			}
		} catch (OutOfMemoryError e) {
			// Clearing cached bitmaps frees memory before the next attempt.
			LastBitmapCache.clearCache();
			System.gc();

			Log.e(TAG, "OutOfMemoryError", e);
		} catch (Exception e) {
			Log.d(TAG, "failed to get frame", e);
		} finally {
			// The socket is kept only between successive foreground frames. Any failure, or
			// any background request, forces a reconnect and a fresh login on the next call.
			if (bmp == null || !bForeground) {
				disconnect();
			}
		}

		return bmp;
	}

	void disconnect() {
		// Nulling the field after closing it is what makes the next getBitmap reconnect and log
		// in.
		CloseUtils.close(_sData);
		_sData = null;
	}

	@Override
	public void lostFocus() {
		disconnect();
		super.lostFocus();
	}

	/**
	 * Writes one PTZ packet on the open stream socket; with no socket, the exception from the null
	 * field is caught and false is returned.
	 */
	boolean sendCmd(byte bCmd) {
		try {
			Socket sData = _sData;
	
			OutputStream osData = sData.getOutputStream();
			byte[] aryData = ResourceUtils.getReadBuf();
	
			//STAGE 1
			System.arraycopy(DATA_PTZ_PACKET, 0, aryData, 0, DATA_PTZ_PACKET.length);
			// Offset 17 holds the command code; 0 is sent on every key-up.
			aryData[17] = bCmd;
	
			osData.write(aryData, 0, DATA_PTZ_PACKET.length);
	
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	static final byte[] DATA_PTZ_PACKET = //
	new byte[] { 0, 0, 0, 16, 0, 0, 0, 0, 51, 0, 8, 0, 1, 0, 0, 0, 8, 0, 0, 0, };

	@Override
	public boolean panKeyDown(PanDirection panDirection) {
		int bCmd;
		// Directions other than these four map to 0 and return false without writing.
		switch (panDirection) {
			case Up:
				bCmd = 9;
				break;
			case Down:
				bCmd = 10;
				break;
			case Left:
				bCmd = 11;
				break;
			case Right:
				bCmd = 12;
				break;
			default:
				bCmd = 0;
				break;
		}
		if (bCmd > 0) {
			return sendCmd((byte) bCmd);
		}
		return false;
	}

	@Override
	public boolean panKeyUp(PanDirection panDirection) {
		// Sends 0 whatever direction was released.
		return sendCmd((byte) 0);
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM eZoom) {
		int bCmd;
		switch (eZoom) {
			case IN:
				bCmd = 6;
				break;
			case OUT:
				bCmd = 5;
				break;
			default:
				bCmd = 0;
				break;
		}
		if (bCmd > 0) {
			return sendCmd((byte) bCmd);
		}
		return false;
	}

	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM eZoom) {
		return sendCmd((byte) 0);
	}

	@Override
	public AudioStub createAudio() {
		// getBitmap feeds audio payloads into this object through addPlaybackBlock as 16-bit PCM.
		return new AudioPushBlocks(AudioPushBlocks.ENCODING.PCM_16BIT, 512);
	}

	/**
	 * Index order sets the buttons: 0 focus decrease, 1 focus increase, 2 iris decrease, 3 iris
	 * increase.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[] { //
	ExtraButtons.EXTRA_LABEL.FOCUS_DECR, ExtraButtons.EXTRA_LABEL.FOCUS_INCR, //
			ExtraButtons.EXTRA_LABEL.IRIS_DECR, ExtraButtons.EXTRA_LABEL.IRIS_INCR };

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int i) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, i);
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL el) {
		int bCmd;
		switch (el) {
			case FOCUS_INCR:
				bCmd = 7;
				break;
			case FOCUS_DECR:
				bCmd = 8;
				break;
			case IRIS_INCR:
				bCmd = 13;
				break;
			case IRIS_DECR:
				bCmd = 14;
				break;
			default:
				bCmd = 0;
				break;
		}
		if (bCmd > 0) {
			return sendCmd((byte) bCmd);
		}
		return false;
	}

	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tpInfo) 
	{
		// Probes DEFAULT_PORT, the same port getBitmap always dials.
		return canConnectPort(tpInfo, DEFAULT_PORT, false, false, true);
	}
}
