/*
 * Drives a camera that streams video and takes pan, zoom, preset, iris and focus commands over two
 * raw TCP sockets, each opened lazily with its own login. getBitmap owns the video socket: it logs
 * in, then reads length-prefixed packets tagged FRME and hands each one to a still-image decoder
 * or to the stream codec. Every control command goes through sendControlPayload, which logs in on
 * the control socket on first use and puts an 8-byte header in front of each payload.
 * calculatePorts derives the control and audio ports from the video port, and lostFocus closes
 * both sockets.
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
import java.util.Arrays;

public class CameraAgileMeshG2 extends CameraStubMpeg4 {
	public final static String CAMERA_AGILEMESH_G2 = "AgileMesh G2";

	static final int CAPABILITIES = 37133;
	static final int DEFAULT_PORT = 7000;
	/**
	 * Size of the video packet buffer; a packet whose declared length exceeds it makes
	 * getDataPacket return -9.
	 */
	static final int PACKET_SIZE = 200*1024;
	
	/**
	 * getExtraButtonLabel looks labels up by index in this array, and each label here has key-down
	 * and key-up codes in the extraButton methods.
	 */
	static final ExtraButtons.EXTRA_LABEL g_extraLabels[] = new ExtraButtons.EXTRA_LABEL[] {
		ExtraButtons.EXTRA_LABEL.IRIS_DECR,
		ExtraButtons.EXTRA_LABEL.IRIS_INCR,
		ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
		ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
	};
	
	/**
	 * These ports stay zero until calculatePorts runs; _iVideoPort also goes into the header of
	 * every control command.
	 */
	int _iAudioPort;
	int _iControlPort;
	int _iVideoPort;
	Socket _sControl;
	Socket _sVideo = null;

	public CameraAgileMeshG2(CameraProviderInterface provider, String strUrl, String strUser, String strPwd) {
		super(provider, strUrl, strUser, strPwd);
	}
	/**
	 * Runs only while _iVideoPort is unset. The video port is parsed from the URL, with
	 * DEFAULT_PORT passed as the fallback. The control and audio ports keep its last two digits
	 * under 7400 and 7600, so video port 7023 gives control port 7423 and audio port 7623. Port
	 * overrides named Control and Audio replace these values where they are set.
	 */
	void calculatePorts() {
		if (_iVideoPort <= 0) {
			Ptr<String> hostname = new Ptr<String>();
			Ptr<Integer> port = new Ptr<Integer>();
			WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot, DEFAULT_PORT, hostname, port, null);
			_iVideoPort = port.get();
			int last2Digits = port.get()%100;
			_iControlPort = 7400 + last2Digits;
			_iControlPort = StringUtils.toint(getPortOverrides().get("Control"), _iControlPort);
			_iAudioPort = 7600 + last2Digits;
			_iAudioPort = StringUtils.toint(getPortOverrides().get("Audio"), _iAudioPort);
		}
	}
	/**
	 * Reads one video packet into buf. The packet has an 8-byte header, the tag FRME followed by a
	 * 4-byte big-endian length, and then that many payload bytes. It returns the count reported by
	 * readIntoBuffer, -1 when the tag or header cannot be read, or -9 when the length exceeds buf,
	 * in which case the payload is left unread.
	 */
	int getDataPacket(InputStream is, byte[]buf) throws IOException {
		int ret = -1;
		byte readBuf[] = ResourceUtils.getReadBuf();
		if (ResourceUtils.readIntoBuffer(is, readBuf, 0, 8) < 8 ||
			readBuf[0] != (byte)'F' ||
			readBuf[1] != (byte)'R' ||
			readBuf[2] != (byte)'M' ||
			readBuf[3] != (byte)'E') {
			// didn't find it, hunt for it
			final int SEEK_LIMIT = 8192;
			// The marker is consumed by the skip, so only the 4 length bytes remain to be read,
			// and they go into readBuf[4..7], where the length is parsed below.
			if (ResourceUtils.skipUntilMarker(is, SEEK_LIMIT, (byte)'F', (byte)'R', (byte)'M', (byte)'E')) {
				// we should have seen marker now, read 4 more bytes
				if (ResourceUtils.readIntoBuffer(is, readBuf, 4, 4) < 4)
					return ret;
			}
			else {
				// coun't find marker in SEEK_LIMIT bytes
				return ret;
			}
		}
		int readAmt = 0;
		// For example, header bytes 00 00 10 00 give a length of 4096.
		int length = ByteUtils.convert4BytesBigEndianToInt(readBuf, 4);
		if (length <= buf.length)
			readAmt = length;
		else {
			// packet too large for buffer
			ret = -9;
			return ret;
		}
		ret = ResourceUtils.readIntoBuffer(is, buf, 0, readAmt);
		return ret;
	}
	@Override
	public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground) {
		Bitmap ret = null;
		try {
			try {
				if (_sVideo == null) {
					if (isCodecInited() == false)
						setCodec(0, 0);
					calculatePorts();
					_sVideo = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
					// login: username at 0, password at 10, flag byte at 20
					InputStream is = _sVideo.getInputStream();
					OutputStream os = _sVideo.getOutputStream();
					byte readBuf[] = ResourceUtils.getReadBuf();
					// Zero-filling first pads short credentials. The flag byte is 1 here, while
					// the control-socket login sends 0.
					Arrays.fill(readBuf, 0, 21, (byte)0);
					byte bytes[] = getUsername().getBytes();
					System.arraycopy(bytes, 0, readBuf, 0, Math.min(bytes.length, 10));
					bytes = getPassword().getBytes();
					System.arraycopy(bytes, 0, readBuf, 10, bytes.length);
					readBuf[20] = 1;
					os.write(readBuf, 0, 21);
					// The login is answered by one status byte. 0 accepts it, 1 is recorded as
					// HTTP 401 and 2 as the device's connection limit; any other nonzero value
					// fails without recording a status.
					int statusCode = is.read();
					if (statusCode != 0) {
						if (statusCode == 1)
							WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
						else if (statusCode == 2)
							WebCamUtils.getLastUrlResponse().set(null, WebCamUtils.CUSTOM_HTTP_STATUS_CODE_DEVICE_CONN_MAXED, -1, null);
						disconnect();
						return null;
					}
				}
				if (_sVideo != null) {
					InputStream fromvid = _sVideo.getInputStream();
					// payload is the ByteBuffer's own array, so decodeVideoFrame reads the same
					// bytes that getDataPacket wrote.
					ByteBuffer bb = getVideoByteBuffer(PACKET_SIZE);
					byte payload[] = bb.array();
					Bitmap frame = null;
					// At most 20 packets are read per call. The loop stops early on the first
					// decoded frame or on thread cancellation, and packets of neither kind are
					// passed over.
					for (int i=0; i<20 && WebCamUtils.isThreadCancelled() == false; i++) {
						int dataLength = getDataPacket(fromvid, payload);
						if (dataLength < 0) {
							// On a read error the socket is kept only when the call is
							// a foreground one and a frame is already in hand.
							if (frame == null || bForeground == false) {
								disconnect();
								return null;
							}
							else {
								ret = frame;
								frame = null;
								break;
							}
						}
						// A packet with 0xff at byte 0 goes to the still-image decoder at the
						// foreground or background scale. A packet with 0 at byte 0 and 1 at byte
						// 3 goes to the codec set up by setCodec.
						if (payload[0] == (byte)0xff) {
							frame = WebCamUtils.decodeBitmapFromBuf(payload, getScaleState().getScaleDown(bForeground));
						}
						else if (payload[0] == 0 && payload[3] == 0x1) {
							frame = decodeVideoFrame(bb, 0, dataLength, iWidth, iHeight);
						}
						if (frame != null) {
							ret = frame;
							break;
						}
					}
				}
			}
			catch (OutOfMemoryError e) {
				// Cached bitmaps are dropped and a collection is requested to free memory. A
				// foreground call that already holds a frame keeps its socket and returns that
				// frame.
				LastBitmapCache.clearCache();
				System.gc();
				Log.e(TAG, "OutOfMemoryError", e);
				if (ret == null || bForeground == false) {
					disconnect();
					return null;
				}
			}
			catch (Exception e) {
				Log.d(TAG, "failed to get frame", e);
				if (ret == null || bForeground == false) {
					disconnect();
					return null;
				}
			}
		} finally {
			// Background calls always drop the socket, so each such call logs in again.
			if (ret == null || bForeground == false)
				disconnect();
		}
		return ret;
	}
	void disconnect() {
		CloseUtils.close(_sVideo);
		_sVideo = null;
	}
	/**
	 * Before closing, sends a header-only command (protocol 3, payload 0x12). A failed send is
	 * ignored so that the socket still gets closed.
	 */
	void closeControl() {
		if (_sControl != null) {
			try {
				sendControlPayload(3, 0x12, 0, ResourceUtils.getReadBuf());
			} catch (Exception e) {
				// ignore
			}
			CloseUtils.close(_sControl);
			_sControl = null;
		}
	}
	@Override
	public void lostFocus() {
		disconnect();
		closeControl();
		super.lostFocus();
	}
	/**
	 * Shifts the first payloadLength bytes of buf up by 8 in place, which arraycopy handles
	 * despite the overlap. It then writes four 2-byte big-endian fields in front: protocolVer,
	 * payloadVer, _iVideoPort and payloadLength, so buf needs room for payloadLength + 8 bytes.
	 * For example, gotoPreset(3) with video port 7000 yields 00 05 00 16 1B 58 00 01 03 and
	 * returns 9.
	 */
	int wrapControlPayload(int protocolVer, int payloadVer, int payloadLength, byte buf[]) {
		// wrap the inbuf
		int headerLength = 8;
		System.arraycopy(buf, 0, buf, headerLength, payloadLength);
		ByteUtils.writeIntTo2BytesBigEndian(protocolVer, buf, 0);
		ByteUtils.writeIntTo2BytesBigEndian(payloadVer, buf, 2);
		ByteUtils.writeIntTo2BytesBigEndian(_iVideoPort, buf, 4);
		ByteUtils.writeIntTo2BytesBigEndian(payloadLength, buf, 6);
		return headerLength + payloadLength;
	}
	/**
	 * Reads one control reply into buf: an 8-byte header whose last two bytes give the body
	 * length, then the body. The length is capped at 1016 so the whole reply fits in 1024 bytes.
	 * Returns header plus body length, or -1 when there is no socket, a read comes up short or the
	 * length is too large.
	 */
	int readResponse(byte buf[]) throws IOException {
		int ret = -1;
		Socket s = _sControl;
		if (s != null) {
			InputStream is = s.getInputStream();
			final int HEADER_LENGTH = 8;
			if (ResourceUtils.readIntoBuffer(is, buf, 0, HEADER_LENGTH) == HEADER_LENGTH) {
				int length = ByteUtils.convert2BytesBigEndianToInt(buf, 6);
				if (length <= 1016) {
					if (ResourceUtils.readIntoBuffer(is, buf, HEADER_LENGTH, length) >= length)
						ret = length + HEADER_LENGTH;
				}
			}
		}
		return ret;
	}
	/**
	 * Sends one wrapped command, first opening the control socket and logging in if none is open.
	 * Returns true only once the command has been written. Any failure, including a rejected login
	 * or an exception, closes the control socket, so the next call logs in again.
	 */
	boolean sendControlPayload(int protocolVer, int payloadVer, int payloadLength, byte buf[]) {
		boolean ret = false;
		try {
			if (_sControl == null) {
				boolean authenticated = false;
				calculatePorts();
				String urlModified = WebCamUtils.changeToOptionalHttpAndPort(m_strUrlRoot, _iControlPort);
				_sControl = WebCamUtils.createSocketAndConnect(urlModified, _iControlPort, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
				_sControl.getInputStream();
				OutputStream os = _sControl.getOutputStream();
				byte readBuf[] = ResourceUtils.getReadBuf();
				Arrays.fill(readBuf, 0, 21, (byte)0);
				String username = getUsername();
				byte bytes[] = username.getBytes();
				System.arraycopy(bytes, 0, readBuf, 0, Math.min(bytes.length, 10));
				String password = getPassword();
				bytes = password.getBytes();
				System.arraycopy(bytes, 0, readBuf, 10, bytes.length);
				readBuf[20] = 0;
				// The control login sends the same 21-byte credential block, wrapped as protocol
				// 1, payload 1.
				os.write(readBuf, 0, wrapControlPayload(1, 1, 21, readBuf));
				int length = readResponse(readBuf);
				if (length >= 0) {
					// The reply is accepted only when the low header bytes show protocol 0x21,
					// payload 1 and a 1-byte body. The status is that body byte, with the same
					// 0/1/2 meanings as the video login.
					if (readBuf[1] == 0x21 &&
							readBuf[3] == 0x01 &&
							readBuf[7] == 1) {
						byte statusCode = readBuf[8];
						if (statusCode == 0) {
							authenticated = true;
						}
						else if (statusCode == 1) {
							authenticated = false;
							WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
						}
						else if (statusCode == 2) {
							authenticated = false;
							WebCamUtils.getLastUrlResponse().set(null, WebCamUtils.CUSTOM_HTTP_STATUS_CODE_DEVICE_CONN_MAXED, -1, null);
						}
					}
				}
				if (authenticated == false)
					return false;
			}
			if (_sControl != null) {
				OutputStream os = _sControl.getOutputStream();
				os.write(buf, 0, wrapControlPayload(protocolVer, payloadVer, payloadLength, buf));
				ret = true;
			}
		} catch (Exception e) {
			// ignore
		}
		finally {
			if (ret == false) {
				CloseUtils.close(_sControl);
				_sControl = null;
			}
		}
		return ret;
	}
	@Override
	public boolean gotoPreset(int preset) {
		// The preset travels as a single payload byte, so the cast keeps only its low 8 bits.
		// gotoPreset sends payload code 0x16 and setPreset sends 0x14.
		byte buf[] = ResourceUtils.getReadBuf();
		buf[0] = (byte)preset;
		return sendControlPayload(5, 0x16, 1, buf);
	}
	@Override
	public boolean setPreset(int preset) {
		byte buf[] = ResourceUtils.getReadBuf();
		buf[0] = (byte)preset;
		return sendControlPayload(5, 0x14, 1, buf);
	}
	@Override
	public boolean panKeyDown(PanDirection direction) {
		int payloadVer = -1;
		// Each direction is a header-only command. A direction without a case leaves -1 and
		// returns false without sending.
		switch (direction) {
		case Up: payloadVer = 0x1; break;
		case Down: payloadVer = 0x2; break;
		case Left: payloadVer = 0x3; break;
		case Right: payloadVer = 0x4; break;
		}
		if (payloadVer >= 0)
			return sendControlPayload(5, payloadVer, 0, ResourceUtils.getReadBuf());
		else
			return false;
	}
	@Override
	public boolean panKeyUp(PanDirection direction) {
		// A single stop code is sent whatever the direction; zoomKeyUp does the same with 0x18.
		return sendControlPayload(5, 0x17, 0, ResourceUtils.getReadBuf());
	}
	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM direction) {
		int payloadVer = -1;
		switch (direction) {
		case IN: payloadVer = 0xa; break;
		case OUT: payloadVer = 0xb; break;
		}
		if (payloadVer >= 0)
			return sendControlPayload(5, payloadVer, 0, ResourceUtils.getReadBuf());
		else
			return false;
	}
	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM direction) {
		return sendControlPayload(5, 0x18, 0, ResourceUtils.getReadBuf());
	}
	@Override
	public AudioStub createAudio() {
		Ptr<String> hostname = new Ptr<String>();
		// Only the host is taken from the URL; the audio port is whatever calculatePorts last set.
		WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot, -1, hostname, null, null);
		return new AudioAgileMeshG2(hostname.get(), _iAudioPort, getUsername(), getPassword());
	}
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int index) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, index);
	}
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL label) {
		int payloadVer = -1;
		switch (label) {
		case IRIS_INCR: payloadVer = 0x10; break;
		case IRIS_DECR: payloadVer = 0x11; break;
		case FOCUS_INCR: payloadVer = 0xc; break;
		case FOCUS_DECR: payloadVer = 0xd; break;
		}
		if (payloadVer >= 0)
			return sendControlPayload(5, payloadVer, 0, ResourceUtils.getReadBuf());
		else
			return false;
	}
	@Override
	public boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL label) {
		// On release, one stop code covers each pair of buttons: 0x1a for either iris button and
		// 0x19 for either focus button.
		int payloadVer = -1;
		switch (label) {
		case IRIS_INCR:
		case IRIS_DECR: payloadVer = 0x1a; break;
		case FOCUS_INCR:
		case FOCUS_DECR: payloadVer = 0x19; break;
		}
		if (payloadVer >= 0)
			return sendControlPayload(5, payloadVer, 0, ResourceUtils.getReadBuf());
		else
			return false;
	}
	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo info) {
		return canConnectPort(info, DEFAULT_PORT, false, false, true);
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String make, String model) {
			super(make, model, CAPABILITIES);
		}
		@Override
		public String getComment() {
			// For example, this gives "The default Video Port is 7000."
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
			return "Video Port";
		}
		@Override
		public int getPortOverrideCount() {
			return 2;
		}
		@Override
		public String getPortOverrideName(int index) {
			// These names are the keys that calculatePorts reads from getPortOverrides, so they
			// must match there.
			switch (index) {
			case 0: return "Control";
			case 1: return "Audio";
			}
			return null;
		}
	}
}
