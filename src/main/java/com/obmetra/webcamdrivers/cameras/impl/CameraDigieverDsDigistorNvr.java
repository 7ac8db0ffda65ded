/*
 * Fetches JPEG frames from a recorder over HTTP while holding a separate raw control connection
 * open. On the first call getBitmap gets a session key over HTTP, opens the control socket, sends
 * a GetSession request on it and calls triggerUpdate. It then looks up the camera's image path
 * from the liveview reply using that key, loads each frame over HTTP and calls triggerUpdate after
 * it. Work for one host goes through the HostInfo access calls and a lock on that object. A call
 * that yields no bitmap runs disconnect, which clears the socket and the cached path so the next
 * call starts over.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;

public class CameraDigieverDsDigistorNvr extends CameraInterface.Stub {
	public static final String CAMERA_DIGIEVER_DS_DIGISTOR_NVR 	= "Digiever DS Digistor NVR";

	static final int CAPABILITIES = 17;

	/**
	 * Image path parsed from the liveview reply; null means it is looked up again on the next
	 * frame.
	 */
	String _strImagePath = null;
	/**
	 * Control connection; null means the login sequence runs on the next getBitmap.
	 */
	Socket _sControl = null;

	public CameraDigieverDsDigistorNvr(CameraProviderInterface icpi, String strUrlRoot, String strUsername, String strPassword) {
		super(icpi, strUrlRoot, strUsername, strPassword);
		getScaleState().setInitialScaleDown(1, 1);
	}

	boolean triggerUpdate() throws IOException {
		// Builds 16 camera flags plus a final 0, with 1 only at the chosen camera: instance "3"
		// gives index 2 and "camera=0,0,1,0,...,0,0".
		int index = StringUtils.toint(getCamInstance(), 1) - 1;
		StringBuilder sb = new StringBuilder("GET /mobilect?function=StartGet&camera=");
		for (int i = 0; i < 16; i++) {
			sb.append(i == index ? 1 : 0).append(",");
		}
		sb.append("0");
		InputStream isControl = _sControl.getInputStream();
		_sControl.getOutputStream().write(sb.toString().getBytes());
		// Success only requires that the read did not reach end of stream; the reply content is
		// ignored.
		int ret = isControl.read(ResourceUtils.getReadBuf());
		return ret >= 0;
	}

	@Override
	public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground) {
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());

		Bitmap bmp = null;
		// When access cannot be started, no request is made and the method returns before the try,
		// so endSynchronizedAccessViaUrlRoot is not called.
		if (hostInfo.startSynchronizedAccess() == null) {
			return null;
		}
		try {
			synchronized (hostInfo) {
				try {
					try {
						if (_sControl == null) {
							String strUrl;
							String strSessionId;

							// Login
							strUrl = m_strUrlRoot + "/mobilect?function=GetSession";
							strUrl = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
							// The session key follows "Session=" in the reply; it is stored on the
							// HostInfo so the image-path request below can read it.
							strSessionId = StringUtils.getValueBetween(strUrl, "Session=", null);
							if (strSessionId == null) {
								return null;
							}
							hostInfo._strSessionKey = strSessionId;

							_sControl = WebCamUtils.createSocketAndConnect(m_strUrlRoot, -1, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
							InputStream isControl = _sControl.getInputStream();
							OutputStream osControl = _sControl.getOutputStream();
							StringBuilder sb = new StringBuilder();
							sb.append("GET /mobilect?function=GetSession HTTP/1.1\r\n");
							sb.append("Content-Type: application/x-www-form-urlencoded\r\n");
							sb.append("Host: " + new URL(m_strUrlRoot).getHost() + "\r\n");
							sb.append("Content-Length: 0\r\n");
							osControl.write(sb.toString().getBytes());
							// Any reply, even a single byte, counts as an answer; only end of
							// stream fails.
							int ret = isControl.read(ResourceUtils.getReadBuf());
							if (ret < 0) {
								return null;
							}

							if (!triggerUpdate()) {
								return null;
							}
						}

						if (_sControl != null) {
							if (_strImagePath == null) {
								// Get image path
								String strUrl = m_strUrlRoot + String.format("/cgi-bin/cgi_main.cgi?cgiName=activex_get.cgi&action=phone_liveview&sessionNum=%1$s&username=%2$s", hostInfo._strSessionKey, getUsername());
								strUrl = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
								// Takes the value between "&IPCamImageURL_<instance>=" and the
								// next "&", where the instance is padded to two places with '0'.
								strUrl = StringUtils.getValueBetween(strUrl, String.format("&IPCamImageURL_%1$s=", StringUtils.toStringMinPlaces(getCamInstance(), 2, '0')), "&");
								if (strUrl == null) {
									return null;
								}
								_strImagePath = strUrl;
							}

							// Get image
							String strUrl = m_strUrlRoot + _strImagePath;
							int i = getScaleState().getScaleDown(bForeground);
							// Each frame is a separate HTTP load; the control socket is used only
							// for the triggerUpdate call after it.
							bmp = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), i);

							if (!triggerUpdate()) {
								return null;
							}

						}

					} catch (OutOfMemoryError oome) {
						// On running out of memory, the bitmap cache is cleared and a collection
						// is requested; bmp stays null, so the finally block disconnects.
						LastBitmapCache.clearCache();
						System.gc();
						Log.e(TAG, "OutOfMemoryError", oome);
					} catch (Exception e) {
						Log.d(TAG, "failed to get frame", e);
					}
				} finally {
					// Any exit with no bitmap, including the early returns above, drops the socket
					// and the image path.
					if (bmp == null) {
						disconnect();
					}
				}

			}
		} finally {
			// Runs after every path that passed startSynchronizedAccess, including the early
			// returns.
			hostInfo.endSynchronizedAccessViaUrlRoot();

		}

		return bmp;

	}

	void disconnect() {
		CloseUtils.close(_sControl);
		_sControl = null;
		_strImagePath = null;
	}

	@Override
	public void lostFocus() {
		// Leaves the control socket open; only a call that yields no bitmap, or logout, closes it.
		super.lostFocus();
	}

	@Override
	public void logout() {
		// Closes the control socket before the base class logout runs.
		disconnect();
		super.logout();
	}

	// ******************************************************************************************************************
	// Class
	// ******************************************************************************************************************

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel, CAPABILITIES);
		}

	}

}
