/*
 * Reads frames from a single MJPEG stream that stays open across calls. The first getBitmap opens
 * a socket response to /GetData.cgi, takes the frame end marker from the response headers, and
 * keeps the socket, input stream and marker in fields. Later calls decode one frame each from the
 * same input stream. lostFocus closes both and clears them, which is what makes the next getBitmap
 * reconnect.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

import java.io.InputStream;

public class CameraHesavisionTcn20Bm extends CameraInterface.Stub {
	final static String TAG = "CameraHesavisionTcn20Bm";
	public final static String CAMERA_HESAVISION_TCN20BM = "Hesavision TCN-20BM";
	public final static String CAMERA_PLANET_ICA_HM132_136_316 = "Planet ICA-HM132/136/316";
    final static int CAPABILITIES = 1;
    /**
     * %1$s receives either an empty string or the resolution suffix, e.g. 320x240 gives
     * "/GetData.cgi?CH=2&Size=320x240".
     */
    final static String URL_PATH_MJPEG = "/GetData.cgi?CH=2%1$s";
	final static String RESOLUTION_APPEND = "&Size=%1$dx%2$d";

    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String cameraMake, String cameraModel) {
            super(cameraMake, cameraModel, CAPABILITIES);
        }
    }
    
    public CameraHesavisionTcn20Bm(CameraProviderInterface camera_provider,
    		String strUrlRoot, String strUsername, String strPassword) {
    	super(camera_provider, strUrlRoot, strUsername, strPassword);
    }

	/**
	 * _s, _is and endMarker are shared by getBitmap and lostFocus, and a null _s means no
	 * connection is open.
	 */
	WebCamUtils.CreateSocketResponse _s;
	InputStream _is;
	byte[] endMarker;
    @Override
    public Bitmap getBitmap(int iMaxWidth, int iMaxHeight, boolean bForeground) {
		if (_s == null) {
            String strRes = "";
            // A size is only requested for widths up to 640; a width of 800 leaves strRes empty,
            // so the URL is just "/GetData.cgi?CH=2".
            if (iMaxWidth <= 640)
                strRes = String.format(RESOLUTION_APPEND, iMaxWidth, iMaxHeight);
			String strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, strRes);
			try {
				_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, (String) null, true);
				_is = _s.getInputStream();
				endMarker = CameraUtils.getEndMarkerFromHeaders(_s.getResponseHeadersMap(), END_MARKER);
			} catch (Exception e) {
				// A failure here is only logged; if the socket response was never created, _s
				// stays null and the call returns null.
				Log.d(TAG, "create mjpeg connection failed", e);
			}
		}
		Bitmap ret = null;
		if (_s != null) {
			int iScaleDown = getScaleState().getScaleDown(bForeground);
			try {
				// Decode errors are swallowed and leave ret null, which leads to lostFocus below.
				ret = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);			
			} catch (Exception e) {}
			// The stream is kept only after a good foreground frame. A background request, a failed
			// frame or an interrupt closes it, so the next call reconnects.
			if (!bForeground || (ret == null) || Thread.currentThread().isInterrupted())
				lostFocus();
		}
		return ret;
    }
    
	@Override
	public void lostFocus() {
        // The input stream is closed before the socket response, and both fields are nulled so
        // that getBitmap's null check opens a new connection.
        CloseUtils.close(_is);
        _is = null;
        WebCamUtils.close(_s);
        _s = null;
	}
    
    @Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpPortProbeInfo) {
    	return canConnectPort(tcpPortProbeInfo, -1, true, false, true);
	}
    
}
