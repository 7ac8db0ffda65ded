/*
 * Grabs single JPEG frames from a DVR over raw TCP sockets, with access serialized per host
 * through HostInfo. When no data socket is open, getBitmap reads /webdvr.html for the info, data
 * and control ports and applies any port overrides. It then connects the data and info sockets,
 * writes a login packet on the data socket, waits for a reply on the info socket, and writes a
 * channel-select packet carrying the mask from setCamInstance. One bitmap is then read up to
 * END_MARKER. Because lostFocus runs in a finally block, the sockets are closed after every frame,
 * while the parsed ports stay cached.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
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

public class CameraWebDiginet5 extends CameraInterface.Stub {
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String make, String model)
		{
			super(make, model, CAPABILITIES);
		}

		@Override
		public int getPortOverrideCount() {
			return 2;
		}

		@Override
		public String getPortOverrideName(int index) {
			switch (index) {
			case 0: return "Info";
			case 1: return "Data";
			default:
				return null;
			}
		}
	}

	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		final CameraProviderInterface.CompatibleMakeModel[] compatibleMakeModels = {
			new CameraProviderInterface.CompatibleMakeModel("Say Security", "Say Security XOS DVR", CAMERA_WEBDIGINET_50),
		};
		return compatibleMakeModels;
	}

	static final String TAG = "CameraWebDiginet5";

	public static final String CAMERA_KODICOM_DIGINET_52 = "Kodicom Diginet 5.2";
	public static final String CAMERA_WEBDIGINET_50 = "WebDVR Diginet 5.0";

	/**
	 * _iControlPort starting at -1 marks the ports as not yet parsed. Once it is non-negative, the
	 * HTML page is not read again.
	 */
	int _iInfoPort, _iDataPort, _iControlPort = -1;
	int m_iCamInstance;
	public CameraWebDiginet5(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public void setCamInstance(String strCamInstance) {
		super.setCamInstance(strCamInstance);
		// The channel is sent as a bit mask: Ch.# 1 gives 1 and Ch.# 3 gives 4, with 1 as the
		// default. Channels 1–32 fit in the four bytes written from offset 12.
		int i = StringUtils.toint(strCamInstance, 1)-1;
		// Java masks shift counts to five bits, so Ch.# 33 gives mask 1 like Ch.# 1, and Ch.# 0
		// gives 1 << -1, the top bit.
		m_iCamInstance = 1 << i;
	}

	@Override
	public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground) {
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		Thread thr = hostInfo.startSynchronizedAccess();
		// If no access slot is granted, the call returns null. On every other path the outer
		// finally releases the slot.
		if (thr == null) return null;
		try {
			synchronized (hostInfo) {
				Bitmap bmp = null;
				try {
					if (_sData == null) {
						if (_iControlPort < 0) {
							final int TIMEOUT = 15000;
							String strWebHtml = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/webdvr.html", null, null, TIMEOUT);
							if (strWebHtml == null) return null;
							// The ports follow this call text in order. For "(ip, un, pwd, 5000,
							// 5001, 5002)" the info, data and control ports become 5000, 5001 and
							// 5002.
							int i = StringUtils.indexOf(strWebHtml, "(ip, un, pwd, ", 0, true);
							if (i < 0) return null;
							int j = strWebHtml.indexOf(", ", i);
							_iInfoPort = StringUtils.toint(strWebHtml.substring(i, j), -1);
							i = j+2;
							_iInfoPort = StringUtils.toint(getPortOverrides().get("Info"), _iInfoPort);

							j = strWebHtml.indexOf(", ", i);
							_iDataPort = StringUtils.toint(strWebHtml.substring(i, j), -1);
							i = j+2;
							_iDataPort = StringUtils.toint(getPortOverrides().get("Data"), _iDataPort);
							
							j = strWebHtml.indexOf(")", i);
							_iControlPort = StringUtils.toint(strWebHtml.substring(i, j), -1);
							_iControlPort = StringUtils.toint(getPortOverrides().get("Control"), _iControlPort);
						}
						
						// A page without a parsable control port returns null, and parsing is
						// retried on the next call.
						if (_iControlPort < 0) return null;
						
						_sData = WebCamUtils.createSocketAndConnect(WebCamUtils.changeToOptionalHttpAndPort(m_strUrlRoot, _iDataPort), _iDataPort, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
						isData = _sData.getInputStream();
						// Wraps the stream so that it supports mark before it is handed to the
						// bitmap reader.
						if (!isData.markSupported())
							isData = new BufferedInputStream(isData, ResourceUtils.READBUF_SIZE);
						osData = _sData.getOutputStream();
						_sInfo = WebCamUtils.createSocketAndConnect(WebCamUtils.changeToOptionalHttpAndPort(m_strUrlRoot, _iInfoPort), _iInfoPort, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
						InputStream isInfo = _sInfo.getInputStream();

						byte[] abBuf = ResourceUtils.getReadBuf();
						// login packet: 12-byte header with payload length at offset 4, then the login text
						Arrays.fill(abBuf, 0, 12, (byte)0);
						abBuf[0] = (byte)200;
						abBuf[4] = (byte)0x2f;
						byte[] abLogin = "Version \"5.0\" SiteCode \"100-000\" Passwd \"1234\"".getBytes();
						System.arraycopy(abLogin, 0, abBuf, 12, abLogin.length);
						// The login text is 46 bytes. With the zero written at offset 58 it fills
						// the 47-byte payload, so 59 bytes are sent.
						int i = 12+abBuf[4]; abBuf[i-1] = 0;
						osData.write(abBuf, 0, i);
						// Blocks until the info socket sends anything. The reply's content is
						// ignored, and end of stream aborts with null.
						if (isInfo.read(abBuf) < 0)
							return null;
						System.arraycopy(SET_CHANNEL_PACKET, 0, abBuf, 0, SET_CHANNEL_PACKET.length);
						// The mask is written little-endian into bytes 12 to 15, replacing the
						// template's 0xff; Ch.# 3 gives 04 00 00 00.
						abBuf[12] = (byte)m_iCamInstance;
						abBuf[13] = (byte)(m_iCamInstance >> 8);
						abBuf[14] = (byte)(m_iCamInstance >> 16);
						abBuf[15] = (byte)(m_iCamInstance >> 24);
						osData.write(abBuf, 0, SET_CHANNEL_PACKET.length);
					}
					int iScaleDown = getScaleState().getScaleDown(bForeground);
					bmp = WebCamUtils.readBitmapFromInputStream(isData, false, iScaleDown, END_MARKER, null, -1);
				}
				catch (Exception ex) {
					Log.d(TAG, "failed to get diginet mjpeg", ex);
				}
				finally {
					lostFocus();
				}
				return bmp;
			}
		}
		finally {
			hostInfo.endSynchronizedAccessViaUrlRoot();
		}
	}

	static final byte[] SET_CHANNEL_PACKET = {100, 0,0,0, 0,0,0,0, 0x04,0,0,0, (byte)0xff,0,0,0}; //cmd=100, len=4, data=12
	/**
	 * 0xff 0xd9 is the JPEG end-of-image marker; two zero bytes follow it here.
	 */
	static final byte[] END_MARKER = {(byte)0xff, (byte)0xd9, 0,0};

	Socket _sData, _sInfo;
	InputStream isData;
	OutputStream osData;
	
	@Override
	public void lostFocus() {
		CloseUtils.close(isData);
		CloseUtils.close(osData);
		CloseUtils.close(_sData);
		_sData = null;
		CloseUtils.close(_sInfo);
		_sInfo = null;
	}

	static final int CAPABILITIES = 17;

	@Override
	public boolean needsPossibleDeinterlace() {
		return true;
	}

}
