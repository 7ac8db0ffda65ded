/*
 * Reads an MJPEG stream from /snapshot.html over a socket that can stay open between getBitmap
 * calls, and closes it through lostFocus whenever the stream should not be reused. PTZ control
 * sends serial-style command strings through /ptzcmd. The baud rate and device address used in
 * those strings are read once from /ptz.html by getBaudRate and kept in fields. Every PTZ method
 * calls getBaudRate before it reads _iPtzAddress, so the first command already uses the address
 * read from the page.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;

public class CameraCip06Series extends CameraInterface.Stub {

	public static final String CAMERA_SHIXIN_IP510 = "Shixin IP-510";
	public static final String CAMERA_CIP_06 = "CIP-06";
	public static final String CAMERA_UNKNOWN_IP06 = "Unknown IP-06";

	final static String URL_PATH_MJPEG = "/snapshot.html";
	final static int CAPABILITIES = 269;

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String make, String model) {
			super(make, model, CAPABILITIES);
		}

		@Override
		public String getComment() {
			return "May require admin username/password.";
		}

	}

	/**
	 * These three fields hold the open connection's state together; they are set in getBitmap and
	 * cleared together in lostFocus.
	 */
	byte[] endMarker;
	WebCamUtils.CreateSocketResponse _s;
	InputStream _is;

	public CameraCip06Series(CameraProviderInterface providerInterface, String urlRoot, String username,
			String password) {
		super(providerInterface, urlRoot, username, password);
	}

	@Override
	public Bitmap getBitmap(int width, int height, boolean bForeground) {
		if (_s==null)
		{
			String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
			try
			{
				// If this fails, the error is logged and _s stays null, so the call returns null
				// and the next call tries to connect again.
				_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, (String) null, true);
				_is = _s.getInputStream();
				// The frame delimiter comes from the response headers, with END_MARKER_BINARY
				// passed in as well.
				endMarker = CameraUtils.getEndMarkerFromHeaders(_s.getResponseHeadersMap(), END_MARKER_BINARY);
			}
			catch (Exception e) {
				Log.d(TAG, "create mjpeg connection failed", e);
			}
		}

		Bitmap bmp = null;
		if (_s!=null)
		{
			int nScaleDown = getScaleState().getScaleDown(bForeground);
			try {
				bmp = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, nScaleDown, endMarker, null, 0);
				if (bmp!=null)
				{
					// keep the connection only if the next byte is 'J'
					int b = _is.read();
					if (b=='J')
					{
					}
					else
						lostFocus();
				}
			}
			catch (Exception e) {
				// Any read error closes the connection, so the next call opens a new one.
				lostFocus();
			}

			// The stream stays open between calls only for bForeground with a good frame and no
			// interrupt. Otherwise every call reconnects.
			if (!bForeground || bmp==null || Thread.currentThread().isInterrupted())
				lostFocus();

		}

		return bmp;
	}

	@Override
	public void lostFocus() {
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}

	/**
	 * A value of 0 means the PTZ page has not been parsed yet, or gave no baud rate, so
	 * getBaudRate fetches it again.
	 */
	int _iPtzBaud;
	int _iPtzAddress = 1;

	/**
	 * A baud value that does not parse falls back to 2400, and an address that does not parse
	 * falls back to 1; if the page has no BAUDRATE entry, 0 is returned and the page is fetched
	 * again on the next call.
	 */
	int getBaudRate() {
		if (_iPtzBaud==0) {
			String url = m_strUrlRoot + "/ptz.html";
			String ptz = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000);
			if (ptz!=null)
			{
				int baudIndex = StringUtils.indexOf(ptz, "BAUDRATE = \"", 0, true);
				if (baudIndex>0) {
					int end = ptz.indexOf('"', baudIndex);
					_iPtzBaud = StringUtils.toint(ptz.substring(baudIndex, end), 2400);
				}
				int addrIndex = StringUtils.indexOf(ptz, "address = ", 0, true);
				if (addrIndex>0) {
					int end = ptz.indexOf(';', addrIndex);
					_iPtzAddress = StringUtils.toint(ptz.substring(addrIndex, end), 1);
				}
			}
		}
		return _iPtzBaud;
	}

	@Override
	public boolean gotoPreset(int position) {		
		// This call comes first so _iPtzAddress is loaded before it is used in the hex suffix.
		getBaudRate();

		// For example, preset 3 at address 1 gives 8+3+0=11, hex "b", padded to "0b", so the
		// command is "0xff01000700030b".
		String hv = Integer.toHexString(8 + position + (_iPtzAddress - 1));
		if (hv.length()<2)
			hv = '0' + hv;
		String url = m_strUrlRoot +  "/ptzcmd&baud=" + getBaudRate() + "n81&cmd=0xff0" + _iPtzAddress + "0007000" + position + hv;
		WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000);
		// True is returned whatever the request returns; the response is not checked.
		return true;
	}

	@Override
	public boolean panKeyDown(PanDirection direction) {
		boolean ok = false;
		String url = null;

		switch (direction)
		{
		case Up:
			// With address 1, the trailing decimal value is 28 for Up, 30 for Down, 24 for Left
			// and 22 for Right, appended as-is after the fixed command digits.
			url = m_strUrlRoot + "/ptzcmd&baud=" + getBaudRate() + "n81&cmd=0xff0" + _iPtzAddress + "0008001f" + (_iPtzAddress + 28 - 1);
			break;
		case Down:
			url = m_strUrlRoot + "/ptzcmd&baud=" + getBaudRate() + "n81&cmd=0xff0" + _iPtzAddress + "0010001f" + (_iPtzAddress + 30 - 1);
			break;
		case Left:
			url = m_strUrlRoot + "/ptzcmd&baud=" + getBaudRate() + "n81&cmd=0xff0" + _iPtzAddress + "00041f00" + (_iPtzAddress + 24 - 1);
			break;
		case Right:
			url = m_strUrlRoot + "/ptzcmd&baud=" + getBaudRate() + "n81&cmd=0xff0" + _iPtzAddress + "00021f00" + (_iPtzAddress + 22 - 1);
			break;
		}

		if (url != null)
		{
			downCmdStart();
			// downCmdEnd is always given true, so a failed request still counts as success.
			WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000);
			downCmdEnd(true);
			ok = true;
		}

		return ok;

	}

	@Override
	public boolean panKeyUp(PanDirection direction) {
		upCmdStart(750);
		// The stop command is sent twice in a row, and its result is ignored; pan release waits
		// 750 while zoom release waits 200.
		String url = m_strUrlRoot + "/ptzcmd&baud=" + getBaudRate() + "n81&cmd=0xff0" + _iPtzAddress + "000000000" + (_iPtzAddress + 1 - 1);
		for (int i=0;i<2;i++)
			WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000);
		return true;
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM zoom) {
		boolean ok = false;
		String url = null;

		switch (zoom)
		{
		case IN:
			url = m_strUrlRoot + "/ptzcmd&baud=" + getBaudRate() + "n81&cmd=0xff0" + _iPtzAddress + "00400000" + (_iPtzAddress + 41 - 1);
			break;
		case OUT:
			url = m_strUrlRoot + "/ptzcmd&baud=" + getBaudRate() + "n81&cmd=0xff0" + _iPtzAddress + "00200000" + (_iPtzAddress + 21 - 1);
			break;
		}

		if (url != null)
		{
			downCmdStart();
			WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000);
			downCmdEnd(true);
			ok = true;
		}

		return ok;
	}

	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM zoom) {
		upCmdStart(200);
		String url = m_strUrlRoot + "/ptzcmd&baud=" + getBaudRate() + "n81&cmd=0xff0" + _iPtzAddress + "000000000" + (_iPtzAddress + 1 - 1);
		for (int i=0;i<2;i++)
			WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000);
		return true;
	}

	@Override
	public boolean needsPossibleDeinterlace() {
		return true;
	}

}
