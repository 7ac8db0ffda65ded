/*
 * Reads a continuous MJPEG stream over a raw socket and sends motor commands for a group of camera
 * models. The constructor picks how credentials travel: the AVIOSYS 9060 model gets a fixed Cookie
 * header, and every other model gets query parameters appended to the stream path. getBitmap fills
 * those parameters, opens the socket once, and keeps it in _s and _is for later foreground calls.
 * Each frame is read from the shared stream, and lostFocus drops the connection whenever a read
 * fails, the thread is interrupted or the fetch is a background one.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class CameraAviosysKamera9060Series extends CameraInterface.Stub {
	public static final String CAMERA_AVIOSYS_9060 = "AVIOSYS Kamera 9060 Series";
	public static final String CAMERA_EDIMAX_IC7000_2 = "Edimax IC-7000 (2)";
	public static final String CAMERA_LASER_IPC360 = "Laser NT-IPC360";
	public static final String CAMERA_GEMBIRD_CAM77IP = "Gembird CAM77IP";
	public static final String CAMERA_BLUEJAY_401 = "BlueJay BCN-401";
	public static final String CAMERA_EDIMAX_IC9000 = "Edimax IC-9000";
	public static final String CAMERA_SWANN_MAXIPCAM = "Swann Max-IP-Cam";

	static final int CAPABILITIES = 11;
	static final String URL_PATH_MJPEG = "/cgi-bin/Stream?Video";
	static final String TAG = CameraAviosysKamera9060Series.class.getSimpleName();

	/**
	 * Stream path for this instance; for models other than the 9060 it also carries the %1$s/%2$s
	 * placeholders from SWANN_ADDON.
	 */
	String m_pathMjpeg = URL_PATH_MJPEG;	
	/**
	 * Extra request headers; only the 9060 model sets them, so for the others this stays null.
	 */
	List<Header> m_headers;

	Socket _s;
	InputStream _is;
	

	/**
	 * Format template: %1$s takes the URL-encoded username and %2$s the URL-encoded password.
	 */
	static final String SWANN_ADDON = "?Acc=%1$s?Pwd=%2$s?webcamPWD=UserCookie00000"; 
	
	public CameraAviosysKamera9060Series(CameraProviderInterface provider, String urlRoot,
			String strUsername, String strPassword) {
		super(provider, urlRoot, strUsername, strPassword);

		String strMakeModel = provider.getCameraMakeModel();
		
		if (CAMERA_AVIOSYS_9060.equals(strMakeModel)) {
			m_headers = new ArrayList<Header>();
			m_headers.add(new Header("Cookie", "webcamPWD=RootCookie00000"));
		}
		else {
			m_pathMjpeg += SWANN_ADDON; 
		}
	}

	@Override
	public Bitmap getBitmap(int width, int height, boolean bForeground) {
		Bitmap bitmap = null;

		if (_s == null) {
			// For the 9060 path there are no placeholders, so the format leaves it unchanged and
			// the arguments are ignored.
			String strPath = String.format(m_pathMjpeg, getUsernameUrlEncoded(), getPasswordUrlEncoded());
			String urlMjpeg = m_strUrlRoot + strPath;
			
			try {
				_s = WebCamUtils.createSocketManual(urlMjpeg, getUsername(), getPassword(), m_headers, WebCamUtils.READ_TIMEOUT, (String) null);
				_is = _s.getInputStream();
				
				// The stream is wrapped in a buffer of READBUF_SIZE when it lacks mark support, so
				// the frame reader always gets a stream that supports mark.
				if (!_is.markSupported()) {
					_is = new BufferedInputStream(_is, ResourceUtils.READBUF_SIZE);
				}
			}
			catch (Exception e) {
				// A failed connect leaves _s null, so this call returns null and the next call
				// tries to connect again.
				Log.d(TAG, "create mjpeg input stream failed", e);
			}
		}

		if (_s != null) {
			int scalePower = getScaleState().getScaleDown(bForeground);

			try {
				bitmap = WebCamUtils.readBitmapFromInputStream(_is, false, scalePower, END_MARKER_BINARY, null, -1);
			}
			catch (Exception e) {
			}

			// when bitmap null means connection broke. when interrupted need
			// to kill connection because otherwise waiting on reading stream...
			if (!bForeground || bitmap == null || Thread.currentThread().isInterrupted()) {
				lostFocus();
			}
		}

		return bitmap;
	}

	@Override
	public void lostFocus() {
		// Only the socket is closed; the stream reference is dropped so the next fetch rebuilds
		// both.
		_is = null;
		CloseUtils.close(_s);
		_s = null;
	}

	@Override
	public boolean gotoHomePosition() {
		boolean bResult = false;
		// Each motor command is a plain GET; success means only that some text came back.
		String url = m_strUrlRoot + "/cgi-bin/Motor-center";

		String res = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15 * 1000);
		if (res != null) {
			bResult = true;
		}

		return bResult;
	}

	@Override
	public boolean panKeyDown(PanDirection dir) {
		boolean bResult = false;

		String url = null;

		// Directions other than these four leave url null and return false without a request.
		switch (dir) {
		case Left:
			url = m_strUrlRoot + "/cgi-bin/Motor-left";
			break;

		case Right:
			url = m_strUrlRoot + "/cgi-bin/Motor-right";
			break;

		case Up:
			url = m_strUrlRoot + "/cgi-bin/Motor-up";
			break;

		case Down:
			url = m_strUrlRoot + "/cgi-bin/Motor-down";
			break;
		}

		if (url != null) {
			String res = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15 * 1000);
			if (res != null) {
				bResult = true;
			}
		}

		return bResult;
	}
	
	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo portProbeInfo) {
		// Connectivity is checked with a port probe instead of the base class behaviour.
		return canConnectPort(portProbeInfo, -1, true, false, true);
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String company, String model) { super(company, model, CAPABILITIES); }		
	}
}
