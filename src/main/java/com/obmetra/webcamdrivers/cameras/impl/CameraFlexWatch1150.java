/*
 * Drives single-camera FlexWatch models: MJPEG frames come over one lazily opened socket response
 * that is reused between getBitmap calls and closed by lostFocus, and PTZ and extra buttons go
 * through ptz.cgi. The camera instance string is used in two ways: as-is for CameraId and ptzcam,
 * and as a zero-based number for PortId.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;

public class CameraFlexWatch1150 extends CameraInterface.Stub {
	public static final String CAMERA_FLEXWATCH_1150 = "FlexWatch 1150 Cam";
	public static final String CAMERA_FLEXWATCH_117x = "FlexWatch 117x Cam";
	public static final String CAMERA_FLEXWATCH_500A = "FlexWatch 500A";	
	final static String URL_PATH_MJPEG = 
	"/cgi-bin/fwstream.cgi?ServerId=0&AppKey=0x331287e3&CameraId=%1$s&PortId=%2$d&PauseTime=1&BoundaryType=1&FwCgiVer=0x0001";
	final static int CAPABILITIES = 281;
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String make, String model) {
			super(make, model, CAPABILITIES);
		}
	}

	public CameraFlexWatch1150(CameraProviderInterface cp, String urlBase,
			String username, String password) {
		super(cp, urlBase, username, password);
	}
	
	/**
	 * Stream state shared by getBitmap and lostFocus; _s being null is the signal to reconnect.
	 */
	WebCamUtils.CreateSocketResponse _s;
	InputStream _is;
	byte[] endMarker;
	public Bitmap getBitmap(int sizeWidth, int sizeHeight,
			boolean bForeground) {
		Bitmap bmp = null;
		
		if (_s == null) {
			// For instance "2" gives PortId=1 while CameraId stays "2"; text that does not parse
			// falls back to 1, giving PortId=0.
			int iChNormalized = StringUtils.toint(m_strCamInstance,1) - 1;
			String url = m_strUrlRoot + String.format(URL_PATH_MJPEG,getCamInstance(),iChNormalized); 
			
			try {
				_s = WebCamUtils.createSocketResponse(url, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, (String) null, true);
				
				_is = _s.getInputStream();
				endMarker = CameraUtils.getEndMarkerFromHeaders(_s.getResponseHeadersMap(),
						END_MARKER);					
			} catch (Exception e) {
				Log.d(TAG, "create mjpeg connection failed",e);
			}			
		}
		
		if (_s != null) {
			int scaleDownSize = getScaleState().getScaleDown(bForeground);

			try {
				bmp = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, scaleDownSize, endMarker, null, 0);
			} catch (Exception e) {
				Log.d(TAG, "read mjpeg frame failed",e);
			}
			
			// last frame, close up
			if (!bForeground || bmp == null || Thread.currentThread().isInterrupted()) lostFocus();
		}
		
		return bmp;
	}

	public void lostFocus() {
		CloseUtils.close(_is);_is = null;
		WebCamUtils.close(_s);_s = null;
	}
	
	@Override
	public boolean panKeyDown(PanDirection panDirection) {
		String url = null;
		switch(panDirection) {
		// Each pattern keeps %1$s for the camera instance, which is filled in only when the
		// request is sent.
		case Up:	url = "/cgi-bin/ptz.cgi?ptzcam=%1$s&ptzcmd=8&speed=5";	break;
		case Down:	url = "/cgi-bin/ptz.cgi?ptzcam=%1$s&ptzcmd=2&speed=5";	break;
		case Left:	url = "/cgi-bin/ptz.cgi?ptzcam=%1$s&ptzcmd=4&speed=5";	break;
		case Right:	url = "/cgi-bin/ptz.cgi?ptzcam=%1$s&ptzcmd=6&speed=5";	break;
		}
		
		if (url != null) {
			String ret = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + String.format(url,getCamInstance()), getUsername(), getPassword(),15000);						
			return ret != null;
		}
		
		// Any direction not listed above sends nothing and reports failure.
		return false;
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM zoom) {
		String url = null;
		switch(zoom) {
		case IN:	url = "/cgi-bin/ptz.cgi?ptzcam=%1$s&ptzcmd=I&speed=5";	break;
		case OUT:	url = "/cgi-bin/ptz.cgi?ptzcam=%1$s&ptzcmd=O&speed=5";	break;
		}
		
		if (url != null) {
			String ret = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + String.format(url,getCamInstance()), getUsername(), getPassword(),15000);						
			return ret != null;
		}
		
		return false;
	}
	
	final static ExtraButtons.EXTRA_LABEL[] g_extraLabels = {
		ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
		ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
		ExtraButtons.EXTRA_LABEL.PATROL,	
		ExtraButtons.EXTRA_LABEL.STOP
	};

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int position) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, position);
	}
	
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extraLabel) {
		String ptzCmd = null;
		// Sent as the speed parameter, matching the speed=5 used by pan and zoom.
		String ptzParm = "5";
		switch(extraLabel) {
		// The focus letters here are the reverse of those in CameraFlexWatch, where FOCUS_INCR
		// sends "N".
		case FOCUS_INCR:ptzCmd = "F";break;
		case FOCUS_DECR:ptzCmd = "N";break;
		case PATROL:	ptzCmd = "A";break;
		case STOP:		ptzCmd = "S";break;
		}
		
		String url = null;
		if (ptzCmd != null) {
			// ptzCmd is concatenated into the pattern before String.format runs; the fixed letters
			// hold no % so formatting leaves them unchanged.
			url = "/cgi-bin/ptz.cgi?ptzcam=%1$s&ptzcmd=" + ptzCmd + "&speed=" + ptzParm;				
		}
		
		String ret = null;
		// The empty branch exists only so the request runs inside the condition; the result is
		// true only when a URL was built and the device returned text.
		if (url != null 
			&& null != (ret = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + String.format(url,getCamInstance()), getUsername(), getPassword(),15000))) {
		} else {ret = null;}
		
		return ret != null;
	}

	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo inf) {
		return canConnectPort(inf, -1, true, false,true);
	}

	@Override
	public boolean needsPossibleDeinterlace() {
		return true;
	}	
}
