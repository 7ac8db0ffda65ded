/*
 * Reads MJPEG frames from a networked DVR over two raw TCP sockets, one for data and one for
 * control messages. The control and data ports are parsed once from the DVR's web page, which is
 * loaded with the site code (the username) and the password; port overrides take precedence. Each
 * getBitmap call connects both sockets and writes an initial packet, a login packet and a
 * channel-select packet to the data socket. It then reads one frame and closes everything again
 * through lostFocus. Access to a host is serialised through HostInfo and a lock on its HostInfo
 * object.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

public class CameraKodicom4400Diginet extends CameraInterface.Stub {
	public static final String CAMERA_KODICOM_4400DIGINET = "Kodicom 4400 Diginet";
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel, CAPABILITIES);
		}

		@Override
		public String getComment() {
			return "Enter Sitecode as Username.";
		}
		
		@Override
		public int getPortOverrideCount() {
			return 2;
		}
		
		@Override
		public String getPortOverrideName(int iIndex) {
			// Index 0 names the control port override and 1 the data port override; getBitmap
			// looks them up by these names, and other indexes have none.
			switch(iIndex) {
			case 0:
				return "Control";
			case 1:
				return "Data";
			}
			return null;
		}
	}

	static final String TAG = CameraKodicom4400Diginet.class.getSimpleName();
	
	static final int CAPABILITIES = 17;
	
	int _iControlPort = -1;
	int _iDataPort;
	Socket _sControl;
	Socket _sData;
	/**
	 * Bit mask of the selected channel, not its number: channel 1 gives 1, channel 3 gives 4, and
	 * an empty or non-numeric entry counts as channel 1.
	 */
	int			m_iCamInstance;
	
	public CameraKodicom4400Diginet(CameraProviderInterface cpi,
			String strUrlRoot, String strUsername, String strPassword) {
		super(cpi, strUrlRoot, strUsername, strPassword);
	}
	
	@Override
	public void setCamInstance(String instance) {
		super.setCamInstance(instance);
		m_iCamInstance = 1 << (StringUtils.toint(instance, 1) - 1); 
	}

	static final byte INITIAL_PACKET[] = {
	  (byte)0x90, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x0c, 0x00, 0x00, 0x00, 0x48, 0x57, 0x53, 0x65,
	  0x74, 0x75, 0x70, 0x2e, 0x64, 0x61, 0x74, 0x00
	};

	/**
	 * Template for the channel-select packet; getBitmap overwrites bytes 12 and 13 with the
	 * channel mask.
	 */
	static final byte SET_CHANNEL_PACKET[] = {
			0x64, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x02, 0x00, 0x00, 0x00, 0x0f, 0x00 
	};
		

	/**
	 * Sequence that ends one frame in the data stream, passed to the frame reader as its end
	 * marker.
	 */
	static final byte[] END_MARKER = {
		(byte)0xff, (byte)0xd9,	0x00, 0x00
	};

	@Override
	public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground) {
		HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		Thread threadExclusionary = hi.startSynchronizedAccess();
		Bitmap bmp = null;
		if (threadExclusionary == null)
			return null;

		try {
			// The one second foreground throttle below runs while this lock and the host access are
			// still held, so other callers for this host wait through it.
			synchronized(hi) {
				try {
					if (_sData == null) {
						if (_iControlPort < 0) {
							String strDigiNet = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + 
									"/webdvr.html?sitecode=" + getUsernameUrlEncoded() + 
									"&pwd=" + getPasswordUrlEncoded() + "&x=55&y=13",
									null, null, 15000);
							if (strDigiNet == null)
								return null;
							String strToken = "(ip, pwd, sc, ";
							int iStart = StringUtils.indexOf(strDigiNet, strToken, 0, true);

							if (iStart < 0)
								return null;

							int iEnd = strDigiNet.indexOf(", ", iStart);
							// The field after the token, up to the next ", ", is the control port,
							// and the field after that, up to ")", is the data port. A page
							// containing "(ip, pwd, sc, 5000, 5001)" gives 5000 and 5001.
							_iControlPort = StringUtils.toint(strDigiNet.substring(iStart, iEnd));
							_iControlPort = StringUtils.toint(getPortOverrides().get("Control"), _iControlPort);
							iStart = iEnd + 2;
							iEnd = strDigiNet.indexOf(")", iStart);
							_iDataPort = StringUtils.toint(strDigiNet.substring(iStart, iEnd));
							_iDataPort = StringUtils.toint(getPortOverrides().get("Data"), _iDataPort);
						}

						_sData = WebCamUtils.createSocketAndConnect(WebCamUtils.changeToOptionalHttpAndPort(m_strUrlRoot, _iDataPort), 
								_iDataPort, 
								WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);

						isData = _sData.getInputStream();
						if (!isData.markSupported())
							isData = new BufferedInputStream(isData, ResourceUtils.READBUF_SIZE);
						osData = _sData.getOutputStream();
							
							// control port is a message port used to bounce responses from data port
						_sControl = WebCamUtils.createSocketAndConnect(WebCamUtils.changeToOptionalHttpAndPort(m_strUrlRoot, _iControlPort), 
								_iControlPort, 
								WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
						InputStream iosControl = _sControl.getInputStream();

						osData.write(INITIAL_PACKET);
						
							// send version string
						byte buf[] = ResourceUtils.getReadBuf();
						// Each control read waits for a message before the next data packet is
						// sent; the bytes read are then overwritten in buf.
						iosControl.read(buf);
						Arrays.fill(buf, 0, 12, (byte)0);
						buf[0] = (byte)200;
						String strVersion = "Version \"WebDigiNet`s1.0\" SiteCode \"" + getUsername() +
								"\" Passwd \"" + getPassword() + "\"";
						buf[4] = (byte)(strVersion.length() + 1);
						System.arraycopy(strVersion.getBytes(), 0, buf, 12, strVersion.length());
						// The header is 12 bytes, with byte 0 set to 200 and byte 4 set to the
						// string length plus its terminator. A 40-character string gives byte 4 =
						// 41 and a 53-byte packet ending in a zero byte.
						int iVersionPacketLen = 12 + buf[4];
						buf[iVersionPacketLen - 1] = 0;
						osData.write(buf, 0, iVersionPacketLen);
						
							// send packet selecting the channel
						iosControl.read(buf);
						System.arraycopy(SET_CHANNEL_PACKET, 0, buf, 0, SET_CHANNEL_PACKET.length);
						buf[12] = (byte)m_iCamInstance;
						// The mask is written low byte first, so channel 10 (mask 0x200) sends
						// 0x00 then 0x02; only the low 16 bits reach the DVR.
						buf[13] = (byte)((m_iCamInstance >> 8) & 0xFF);
						osData.write(buf, 0, SET_CHANNEL_PACKET.length);
					}
					
					int iScaleDown = getScaleState().getScaleDown(bForeground);
					bmp = WebCamUtils.readBitmapFromInputStream(isData, false, iScaleDown, END_MARKER, null, -1);
				} catch (Exception e) {
					Log.d(TAG, "failed to get diginet mjpeg", e);
				} finally {
					// Runs on every path, including the early returns, so both sockets are closed
					// after each frame and the next call reconnects. The cached ports are kept.
					lostFocus();
				}
				
					// throttle foreground frames
				if (bmp != null && bForeground && !Thread.currentThread().isInterrupted())
					ThreadUtils.sleep(1000L);
			}
		} finally {
			hi.endSynchronizedAccessViaUrlRoot();
		}
		
		return bmp;
	}

	InputStream isData;
	OutputStream osData;
	
	@Override
	public void lostFocus() {
		CloseUtils.close(isData);
		CloseUtils.close(osData);
		CloseUtils.close(_sData);
		_sData = null;
		CloseUtils.close(_sControl);
		_sControl = null;
	}

	@Override
	public boolean needsPossibleDeinterlace() {
		return true;
	}

}
