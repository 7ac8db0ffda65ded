/*
 * Pulls a continuous MJPEG stream for one DVR channel over a socket that stays open, and sends
 * pan, zoom and preset commands to the same CGI. getBitmap opens the stream on first use and reads
 * one frame per call. lostFocus closes the stream after background requests, failed reads or
 * thread interruption, so the next call reconnects. getBitmap sets the 0-based channel in
 * _iCamInstance, and the control commands read it.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.HexUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;

//Supports Unitek UDR DVR and UNIMO UDR-708
public class CameraUnitekUdrDvr extends CameraInterface.Stub {
	final static String TAG = CameraUnitekUdrDvr.class.getSimpleName();
	final static int CAPABILITIES = 285;
	public final static String CAMERA_UNITEK_UDR_DVR = "Unitek UDR DVR";
	public final static String CAMERA_UNIMO_UDR_708 = "UNIMO UDR-708";
	
	/**
	 * Lists two other make and model names that reuse this driver.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		CameraProviderInterface.CompatibleMakeModel[] cmms = new CameraProviderInterface.CompatibleMakeModel[] {
			new CameraProviderInterface.CompatibleMakeModel("XDH", "XDH CT16", CAMERA_UNITEK_UDR_DVR),
			new CameraProviderInterface.CompatibleMakeModel("Vicon", "Vicon VDR-7xx", CAMERA_UNIMO_UDR_708)
		};
		return cmms;
	}
	
	/**
	 * Credentials travel URL-encoded in the query, and CH takes the hex channel mask.
	 */
	final static String URL_PATH_MJPEG = "/cgi-bin/webapp.cgi?MODE=8&ID=%1$s&PW=%2$s&VER=3000&CH=%3$s";
	
	public CameraUnitekUdrDvr(CameraProviderInterface factory, 
			String urlRoot, String username, String password) {
		super(factory, urlRoot, username, password);
	}
	
	/**
	 * Stays 0 until the first getBitmap call, so control commands sent before any frame go to
	 * channel 0.
	 */
	int _iCamInstance;
	InputStream _is;
	WebCamUtils.CreateSocketResponse _s;
    @Override
    public Bitmap getBitmap(int reqWidth, int reqHeight, boolean bForeground) {
    	if (_is == null) {
    		_iCamInstance = StringUtils.toint(getCamInstance(), 1) - 1;
    		//channel is selected by a bit mask
    		int ch = 1 << _iCamInstance;
    		
    		StringBuilder sb = new StringBuilder();
    		// Two bytes, high byte first: channel 3 gives mask 1 << 2 = 4, sent as bytes 0x00 and
    		// 0x04. Only channels 1 to 16 fit in these two bytes.
    		HexUtils.appendHex(sb, (byte)((ch >> 8) & 0xFF));
    		HexUtils.appendHex(sb, (byte)((ch >> 0) & 0xFF));
    		
			String url = m_strUrlRoot + 
					String.format(URL_PATH_MJPEG, getUsernameUrlEncoded(), getPasswordUrlEncoded(), sb.toString());
			
	    	try {
	    		_s = WebCamUtils.createSocketResponse(url, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, (String)null, true);
	    		_is = _s.getInputStream();
				// An HTML reply means no stream. If it starts with two 0xFB bytes the last
				// response is marked 401, and the connection is closed either way.
				if (StringUtils.equals(_s.getContentType(), "text/html")) {
					int c1 = _is.read();
					int c2 = _is.read();
					if ((byte)c1 == (byte)0xfb && (byte)c2 == (byte)0xfb)
						WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
					lostFocus();
					return null;
				}
				// Frame boundaries come from the response headers, falling back to END_MARKER.
				endMarker = CameraUtils.getEndMarkerFromHeaders(_s.getResponseHeadersMap(), END_MARKER);
			} catch (Exception e) {
				Log.d(TAG, "create mjpeg connection failed", e);
			}
    	}
    	
    	if (_is != null) {
			int scaleDown = getScaleState().getScaleDown(bForeground);
			Bitmap bm = null;
			try {
				bm = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, scaleDown, endMarker, null, 0);
			} catch (Exception e) {
				//OK if bm is null
			}
			// A foreground request with a good frame keeps the stream open for the next call; any
			// other outcome closes it.
			if (!bForeground || bm == null || Thread.currentThread().isInterrupted())
				lostFocus();
			return bm;
    	}
    	return null;
    }
    
    static final byte[] END_MARKER = "--Da".getBytes();
	byte[] endMarker;
    
	@Override
	public void lostFocus() {
		//close any left over streaming http connections now for quick re-connect
		CloseUtils.close(_is);
		// Nulling both fields makes the next getBitmap reconnect.
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}
    
	/**
	 * The preset number is appended to REQ=9g, so preset 3 on channel index 0 sends CH=0&REQ=9g3;
	 * the reply is ignored and true is always returned.
	 */
	@Override
	public boolean gotoPreset(int preset) {
		//e.g. /cgi-bin/webapp.cgi?MODE=5&CID=1&OP=7&CH=4&LEN=1&REQ=9g0
		WebCamUtils.loadWebCamTextManual(
				m_strUrlRoot + String.format("/cgi-bin/webapp.cgi?MODE=5&CID=1&OP=7&CH=%1$d&LEN=1&REQ=9g%2$d", _iCamInstance, preset),
				getUsername(), getPassword(), 15000);
		return true;
	}
	
	@Override
	public boolean panKeyDown(PanDirection pan) {
		// REQ codes 5, 4, 6 and 7 are sent for left, right, up and down; any other direction sends
		// nothing and returns false.
		String sCmd;
		switch (pan) {
		case Left:
			sCmd = "/cgi-bin/webapp.cgi?MODE=5&CID=1&OP=7&CH=%1$d&LEN=1&REQ=5";
			break;
		case Right:
			sCmd = "/cgi-bin/webapp.cgi?MODE=5&CID=1&OP=7&CH=%1$d&LEN=1&REQ=4";
			break;
		case Up:
			sCmd = "/cgi-bin/webapp.cgi?MODE=5&CID=1&OP=7&CH=%1$d&LEN=1&REQ=6";
			break;
		case Down:
			sCmd = "/cgi-bin/webapp.cgi?MODE=5&CID=1&OP=7&CH=%1$d&LEN=1&REQ=7";
			break;
		default:
			sCmd = null;
			break;
		}

		if (sCmd != null) {
			downCmdStart();
			WebCamUtils.loadWebCamTextManual(
					m_strUrlRoot + String.format(sCmd, _iCamInstance), getUsername(), getPassword(), 15000);
			downCmdEnd(true);
			return true;
		}
		
		return false;
	}
	
	@Override
	public boolean panKeyUp(PanDirection pan) {
		// The same REQ=8 command ends both pan and zoom key presses.
		String sCmd = "/cgi-bin/webapp.cgi?MODE=5&CID=1&OP=7&CH=%1$d&LEN=1&REQ=8";
		
		upCmdStart(200);
		WebCamUtils.loadWebCamTextManual(
				m_strUrlRoot + String.format(sCmd, _iCamInstance), getUsername(), getPassword(), 15000);
		return true;
	}
	
	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM zoom) {
		// REQ=1 is sent for zoom in and REQ=0 for zoom out; other values send nothing.
		String sCmd = null;
		switch (zoom) {
		case IN:
			sCmd = "/cgi-bin/webapp.cgi?MODE=5&CID=1&OP=7&CH=%1$d&LEN=1&REQ=1";
			break;
		case OUT:
			sCmd = "/cgi-bin/webapp.cgi?MODE=5&CID=1&OP=7&CH=%1$d&LEN=1&REQ=0";
			break;
		default:
			break;
		}
		
		if (sCmd != null) {
			downCmdStart();
			WebCamUtils.loadWebCamTextManual(
					m_strUrlRoot + String.format(sCmd, _iCamInstance), getUsername(), getPassword(), 15000);
			downCmdEnd(true);
			return true;
		}
		return false;
	}

	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM zoom) {
		String sCmd = "/cgi-bin/webapp.cgi?MODE=5&CID=1&OP=7&CH=%1$d&LEN=1&REQ=8";
		
		upCmdStart(200);
		WebCamUtils.loadWebCamTextManual(
				m_strUrlRoot + String.format(sCmd, _iCamInstance), getUsername(), getPassword(), 15000);
		return true;
	}
	
	@Override
	public boolean needsPossibleDeinterlace()
	{
		return true;
	}
    
    public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String make, String model) {
			super(make, model, CAPABILITIES);
		}
    }
}
