/*
 * Pulls MPEG-4 frames from a recorder over a binary protocol on TCP port 6100, using two sockets.
 * getBitmap makes both connections when none is open and runs the handshake. The control socket
 * gets a start message, login and start-video request, and each reply is read with
 * getControlPacket. The data socket is greeted with bytes echoed from the first control reply.
 * Frames are then read as packets from the data socket with getDataPacket and decoded. The sockets
 * live in fields shared across calls and are closed by disconnect, which the finally block and
 * lostFocus call.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface.CompatibleMakeModel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;

public class CameraSamsungShr1041	extends CameraStubMpeg4
{
	public static final String CAMERA_SAMSUNG_SHR1040 = "Samsung SHR-1041";

	final static int CAPABILITIES = 17;

	public static CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CompatibleMakeModel[] {
				new CompatibleMakeModel("GVI Security","GVI Security GV-DVR016", CAMERA_SAMSUNG_SHR1040),				
			new CompatibleMakeModel("Digimerge","Digimerge DHU100 Series", CAMERA_SAMSUNG_SHR1040)
		};
	}
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel, CAPABILITIES);
		}
		
		public String getComment() {
			return "This driver has problems. The default " + getPortLabel() + " is " + getDefaultPort();
		}
		
		public PROTOCOL getProtocol() {
			return PROTOCOL.CUSTOM_PORT;
		}
		
		public int getDefaultPort() {
			return DEFAULT_PORT;
		}
		
		public String getPortLabel() {
			return "Video Port";
		}
	}

	public CameraSamsungShr1041(CameraProviderInterface provider, String strUrlRoot, String strUsername,
			String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}


	final static int	DEFAULT_PORT = 6100;


	
	
	/**
	 * Greeting sent on the control socket; its reply supplies the four handshake bytes used on the
	 * data socket.
	 */
	final static byte [] CONTROL_START_1 = {
		0x1,0x1,0x0,0x0
	};
	
	/**
	 * Login template: getBitmap writes the username at offset 4 with its length at 20, and the
	 * password at 36 with its length at 52.
	 */
	final static byte [] CONTROL_LOGIN = {
		(byte)0x1,(byte)0x20,(byte)0x0,(byte)0x40,(byte)0x0,(byte)0x0,(byte)0x0,(byte)0x0,
		(byte)0x0,(byte)0x0,(byte)0x0,(byte)0x0,(byte)0x0,(byte)0x0,(byte)0x0,(byte)0x0,
		(byte)0x0,(byte)0x0,(byte)0x0,(byte)0x0,(byte)0x6,(byte)0x0,(byte)0x0,(byte)0x0,
		(byte)0xf,(byte)0x0,(byte)0x0,(byte)0x0,(byte)0x0,(byte)0x0,(byte)0x0,(byte)0x0,
		(byte)0x0,(byte)0x0,(byte)0x0,(byte)0x0,(byte)0x0,(byte)0x0,(byte)0x0,(byte)0x0,
		(byte)0x0,(byte)0x0,(byte)0x0,(byte)0x0,(byte)0x0,(byte)0x0,(byte)0x0,(byte)0x18,(byte)0x20,(byte)0x0,(byte)0x0,
		(byte)0x0,(byte)0xa,(byte)0x0,(byte)0x0,(byte)0x0,(byte)0xf,(byte)0x0,(byte)0x0,
		(byte)0x0,(byte)0xd6,(byte)0xfa,(byte)0x70,(byte)0x77,(byte)0x8,(byte)0xbc,(byte)0xb4,
		(byte)0x21
	};
	
	final static byte [] CONTROL_START_VIDEO = {
		(byte)0x1,(byte)0x22,(byte)0x0,(byte)0x8,
		(byte)0x1,(byte)0x0,(byte)0x0,(byte)0x0,
		(byte)0x0,(byte)0x0,(byte)0x0,(byte)0x0
	};

		
	/**
	 * Data socket greeting. getBitmap sends its first four bytes and replaces the last four with
	 * the handshake bytes.
	 */
	final static byte [] DATA_START_1 = {
		0x1,0x1,0x0,0x4,
		0x21,-90,0x13,0x9
	};
	
	/**
	 * Zero-based channel used as a bit index in the start-video request.
	 */
	int _iCamInstance;
	
	public void setCamInstance(String strCamInstance) {
		super.setCamInstance(strCamInstance);
		// A channel field of "1" gives 0 and "4" gives 3; an empty or non-numeric field counts as
		// 1.
		_iCamInstance = StringUtils.toint(strCamInstance, 1) - 1;
	}

	Socket	_sControl,_sData;
	Ptr<Integer> _pPacketType;



	/**
	 * Control replies have a 4-byte header whose first byte must be 0x2, followed by a payload
	 * whose big-endian length is in bytes 2 and 3. For example, header bytes 02 ?? 01 04 mean
	 * 0x0104 = 260 payload bytes. It returns -2 on a short or wrong header, otherwise the
	 * readIntoBuffer result.
	 */
	int getControlPacket(InputStream input, byte[] buf, int start) throws IOException {
		byte []tmp = ResourceUtils.getReadBuf();
		if (ResourceUtils.readIntoBuffer(input, tmp,0,4) < 4) {
			return -2;
		}
		
		if (tmp[0] != 0x2) {
			return -2;
		}
		
		int value = tmp[3] & 0xff;
		value |= (tmp[2] & 0xff) << 8;
		return ResourceUtils.readIntoBuffer(input, buf,start, value);
	}
	
	/**
	 * Data packets have an 8-byte header in which bytes 2 and 3 must be 0x00 and 0x01 and byte 1
	 * is the packet type. The length is little-endian in bytes 4 and 5, e.g. 0x10, 0x02 gives
	 * 0x0210 = 528. Sixteen more header bytes are skipped before the payload. It returns -2 on a
	 * bad header and -9 when the payload would overrun buf.
	 */
	int getDataPacket(InputStream input, Ptr<Integer> pType, byte[] buf, int start) throws IOException {
		byte []tmp = ResourceUtils.getReadBuf();
		if (ResourceUtils.readIntoBuffer(input, tmp,0,8) < 8) {
			return -2;
		}
		
		if (tmp[2] != 0  ||  tmp[3] != 0x1) {
			return -2;
		}
		
		pType.set(tmp[1] & 0xff);

		int value = tmp[4] & 0xff;
		value |= (tmp[5] & 0xff) << 8;
		
		ResourceUtils.skipBytes(input, 16);
		
		if (start + value > buf.length) {
			return -9;
		}
		
		return ResourceUtils.readIntoBuffer(input, buf,start,value);
	}
	
	/**
	 * On the first call, or after a disconnect, it performs the whole two-socket handshake. It
	 * then reads up to 20 data packets and returns the first that decodes to a bitmap.
	 */
	public Bitmap getBitmap(int iResizeWidth, int iResizeHeight, boolean bForeground) {
		Bitmap bm = null;
		try {
			if (null == _sControl) {
				if (null == _pPacketType)
					_pPacketType = new Ptr<Integer>();
				
				_sControl = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
				InputStream input = _sControl.getInputStream();
				OutputStream output = _sControl.getOutputStream();
				
				byte [] tmp = ResourceUtils.getReadBuf();
				
				output.write(CONTROL_START_1);
				if (getControlPacket(input, tmp, 0) < 0) return null;

				
				byte [] bHandshake = new byte[4];
				// Copied out because tmp is reused for every later message.
				System.arraycopy(tmp, 0, bHandshake, 0, bHandshake.length);
				
				
				//now try to connect to the data channel
				_sData = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
				InputStream inputData = _sData.getInputStream();
				OutputStream outputData = _sData.getOutputStream();

				System.arraycopy(DATA_START_1, 0, tmp, 0, DATA_START_1.length);
				System.arraycopy(bHandshake, 0, tmp, 4, bHandshake.length);
				outputData.write(tmp,0,DATA_START_1.length);
				
				if (getControlPacket(inputData, tmp, 0) < 0) return null;


				// The shared read buffer doubles as the send buffer, so the template is copied in
				// and the credentials are patched over it.
				System.arraycopy(CONTROL_LOGIN, 0, tmp, 0, CONTROL_LOGIN.length);
				final String strUsername = getUsername();
				byte [] bUsername = strUsername.getBytes();
				System.arraycopy(bUsername, 0, tmp, 4, bUsername.length);
				tmp[20] = (byte)bUsername.length;
				
				final String strPassword = getPassword();
				byte [] bPassword = strPassword.getBytes();
				System.arraycopy(bPassword, 0, tmp, 36, bPassword.length);
				tmp[52] = (byte)bPassword.length;
				
				output.write(tmp,0,CONTROL_LOGIN.length);

				if (getControlPacket(input, tmp, 0) < 0) return null;



				System.arraycopy(CONTROL_START_VIDEO, 0, tmp, 0, CONTROL_START_VIDEO.length);
				// The channel is sent as a bit mask: channel 1 sets 0x01 and channel 3 sets 0x04.
				tmp[4] = (byte)(1 << _iCamInstance);
				output.write(tmp,0,CONTROL_START_VIDEO.length);
				if (getControlPacket(input, tmp, 0) < 0) return null;

				// Discards 24 bytes that precede the first data packet, so the next read starts on
				// a packet header.
				ResourceUtils.skipBytes(inputData, 24);
			}
			
			Socket sData = _sData;
			if (null == sData)
				return null;
			
			
			final InputStream input = sData.getInputStream();
			ByteBuffer byteBuffer = getVideoByteBuffer(1024 * 100);
			byte[] buf = byteBuffer.array();
			
			//give up if we can't find video in 20 packets
			int iPackets = 20;
			
			while(iPackets-- > 0  &&  ! WebCamUtils.isThreadCancelled()) {
				int iRead = getDataPacket(input, _pPacketType, buf,0);
				if (iRead < 0)
					return null;
				
				// Only type 0x4 packets are decoded; other types are skipped but still count
				// toward the 20-packet limit.
				if (_pPacketType.get() == 0x4) {
					bm = decodeVideoFrame(byteBuffer,0,iRead, iResizeWidth, iResizeHeight);
					if (null != bm)
						return bm;
				}
			}
			
		} catch(OutOfMemoryError oome) {
			// The bitmap cache is dropped and a collection requested to free memory before
			// returning no frame.
			LastBitmapCache.clearCache();
			System.gc();
			
			Log.e(TAG, "OutOfMemoryError", oome);
			
			return null;

		} catch (Exception e) {
			Log.d(TAG,"failed to get frame", e);
		} finally {
			// The sockets are kept only when a frame was returned for a foreground
			// request. In every other case they are closed, and the next call repeats the
			// full handshake.
			if (null == bm  ||  !bForeground) {
				disconnect();
			}

		}

		
		return null;
	}

	/**
	 * Nulls both fields so that the next getBitmap rebuilds the connection from scratch.
	 */
	void disconnect() {
		CloseUtils.close(_sControl);
		_sControl = null;

		CloseUtils.close(_sData);
    	_sData = null;
	}


	

	@Override
	public void lostFocus() {
		disconnect();

		super.lostFocus();
	}
	@Override
    public boolean canConnect(NetworkUtils.TcpPortProbeInfo tpi) {
    	// The probe targets the fixed port 6100, the same one getBitmap connects to.
    	return canConnectPort(tpi, DEFAULT_PORT, false, false, true);
    }


}
