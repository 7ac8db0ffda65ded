/*
 * Drives multi-channel FlexWatch-style DVRs (and the Samsung units mapped to them) through the
 * device's CGI pages. Frames arrive as MJPEG over one long-lived socket response that getBitmap
 * opens on first use and reuses across calls; lostFocus closes it so that the next getBitmap
 * reconnects. The module and channel indexes that setCamInstance parses are shared by every URL
 * builder, so that call must come before streaming or PTZ. PTZ, presets, relay and extra buttons
 * each send one request with a 15000 ms timeout and report success when any response text comes
 * back.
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

public class CameraFlexWatch extends CameraStubMpeg4 {
	public static final String CAMERA_MAKE_MODEL  = "FlexWatch DVR";	
	public static final String CAMERA_SAMSUNG_SMT_DVR = "Samsung SMT DVR";
	public static final String MICRODIGITAL_IP_CAMERA = "MicroDigital IP Camera";
	
	/**
	 * Lists the extra make/model pair served by this driver: the Samsung SMO-152QN, shown under
	 * the CAMERA_SAMSUNG_SMT_DVR model name.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
			new CameraProviderInterface.CompatibleMakeModel("Samsung", "Samsung SMO-152QN",
					CAMERA_SAMSUNG_SMT_DVR),			
		};
	}
	
	final static String URL_PATH_MJPEG = 
	"/cgi-bin/fwstream.cgi?ServerId=%1$d&AppKey=0x00006784&PortId=%2$d&CameraId=%3$d&PauseTime=0&BoundaryType=1&FwCgiVer=0x0001";
	final static int CAPABILITIES = 799;
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String make, String model) {
			super(make, model, CAPABILITIES);
		}

		@Override
		public String getComment() {
			// Text for the user that describes the "module,channel" format parsed by
			// setCamInstance.
			return "In Ch.# field: Enter 0,1 for Module 0 Channel 1. Enter 1,2 for Module 1 Channel 2.  Must also disable Encryption and Header Compression Mode in DVR.";
		}
	}

	public CameraFlexWatch(CameraProviderInterface cp, String urlBase,
			String username, String password) {
		super(cp, urlBase, username, password);
	}

	/**
	 * Module index; it is set only when the instance string has a comma, so it otherwise keeps its
	 * previous value (0 by default).
	 */
	int m_iModInstance;
	/**
	 * Zero-based channel index; the 1-based form sent to the device is m_iCamInstance+1.
	 */
	int m_iCamInstance;
	public void setCamInstance(String sz) {
		super.setCamInstance(sz);
		
		// "module,channel" or just "channel"
		if (sz.contains(",")) {
			// Splits at the first comma: for "1,2" the module becomes 1 and the remaining text is
			// "2".
			int index = sz.indexOf(",");
			m_iModInstance = StringUtils.toint(sz.substring(0,index),0);
			sz = sz.substring(index + 1);
		}
		// Converts 1-based to 0-based, with 1 as the fallback passed to toint: "1,2" gives channel
		// 1, and plain "3" gives 2.
		m_iCamInstance = StringUtils.toint(sz,1)-1;
	}	
	
	
	/**
	 * Open stream response, its input stream and the frame end marker; all three are kept between
	 * getBitmap calls and cleared together by lostFocus.
	 */
	WebCamUtils.CreateSocketResponse _s;
	InputStream _is;
	byte[] endMarker;
	public Bitmap getBitmap(int sizeWidth, int sizeHeight,
			boolean bForeground) {
		Bitmap bmp = null;
		
		// Connects only when no stream is open, so consecutive foreground calls read successive
		// frames from the same response.
		if (_s == null) {
			// For instance "1,2" this fills ServerId=1, PortId=1 (zero-based) and CameraId=2
			// (one-based).
			String url = m_strUrlRoot + String.format(URL_PATH_MJPEG, m_iModInstance,m_iCamInstance,(m_iCamInstance+1)); 
			
			try {
				_s = WebCamUtils.createSocketResponse(url, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, (String) null, true);
				
				_is = _s.getInputStream();
				// The boundary for splitting frames is taken from the response headers, with
				// END_MARKER passed in as well.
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
		// Nulling both fields is what tells getBitmap to reconnect.
		WebCamUtils.close(_s);_s = null;
	}
	
	@Override
	public boolean gotoHomePosition() {
		// This URL uses FwModId where the streaming URL uses ServerId, with the same module and
		// channel values.
		String url = m_strUrlRoot + String.format("/cgi-bin/fwptzctr.cgi?FwModId=%1$d&PortId=%2$d&CameraId=%3$d&PtzCode=%4$d&PtzParm=0&RcvData=NO&FwCgiVer=0x0001",
				m_iModInstance,m_iCamInstance,(m_iCamInstance+1), 0x104);

		String ret = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000);
		return ret != null;
	}
	
	public boolean gotoPreset(int preset) {
		//?FwModId=0&PortId=0&CameraId=1&PtzCode=274&PtzParm=0&RcvData=NO&FwCgiVer=0x0001 
		String url = m_strUrlRoot + "/cgi-bin/fwptzctr.cgi?FwModId="+m_iModInstance+"&PortId="+m_iCamInstance
		+"&CameraId="+(m_iCamInstance+1)
		+"&PtzCode=274&PtzParm="+(preset-1)+"&RcvData=NO&FwCgiVer=0x0001";

		String ret = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(),15000);						
		return ret != null;
	}
	
	@Override
	public boolean panKeyDown(PanDirection panDirection) {
		String url = null;
		switch(panDirection) {
		case Up:
			// Pan requests name the camera only by its 1-based PtzId; each direction sends its own
			// PtzCmd number with Weight=2.
			url = m_strUrlRoot + String.format("/cgi-bin/fwptzctr.cgi?ServerId=%1$d&PtzId=%2$d&PtzCmd=%3$d&Weight=2&FwCgiVer=0x0001",
					m_iModInstance,
					(m_iCamInstance+1),
					8); 
			break;
		case Down:
			url = m_strUrlRoot + String.format("/cgi-bin/fwptzctr.cgi?ServerId=%1$d&PtzId=%2$d&PtzCmd=%3$d&Weight=2&FwCgiVer=0x0001",
					m_iModInstance,
					(m_iCamInstance+1),
					2); 
			break;
		case Left:
			url = m_strUrlRoot + String.format("/cgi-bin/fwptzctr.cgi?ServerId=%1$d&PtzId=%2$d&PtzCmd=%3$d&Weight=2&FwCgiVer=0x0001",
					m_iModInstance,
					(m_iCamInstance+1),
					4); 
			break;
		case Right:
			url = m_strUrlRoot + String.format("/cgi-bin/fwptzctr.cgi?ServerId=%1$d&PtzId=%2$d&PtzCmd=%3$d&Weight=2&FwCgiVer=0x0001",
					m_iModInstance,
					(m_iCamInstance+1),
					6); 
			break;
		}
		
		// Directions other than the four above leave url null and return false without sending a
		// request.
		return url != null && WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(),15000) != null;
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM zoom) {
		String url = null;
		switch(zoom) {
		case IN:
			// Zoom sends a letter command (%3$s) with Weight=7, where pan sends a number with
			// Weight=2.
			url = m_strUrlRoot + String.format("/cgi-bin/fwptzctr.cgi?ServerId=%1$d&PtzId=%2$d&PtzCmd=%3$s&Weight=7&FwCgiVer=0x0001",
					m_iModInstance,
					(m_iCamInstance+1),
					"I");
			break;
		case OUT:
			url = m_strUrlRoot + String.format("/cgi-bin/fwptzctr.cgi?ServerId=%1$d&PtzId=%2$d&PtzCmd=%3$s&Weight=7&FwCgiVer=0x0001",
					m_iModInstance,
					(m_iCamInstance+1),
					"O");
			break;
		}
		return url != null && WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(),15000) != null;
	}

	public boolean setRelay(int index, boolean onOff) {
		// ?ServerId=0&DoData=0x0 &FwCgiVer=0x0001
		String url = m_strUrlRoot + String.format("/cgi-bin/fwdoctr.cgi?ServerId=%1$d&DoData=0x0%2$d&FwCgiVer=0x0001",
				m_iModInstance,onOff?1:0);
		String ret = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(),null,15000);
		return ret != null;
	}
	
	/**
	 * The array order sets the button positions that getExtraButtonLabel maps through
	 * ExtraButtons.
	 */
	final static ExtraButtons.EXTRA_LABEL[] g_extraLabels = {
		ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
		ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
		ExtraButtons.EXTRA_LABEL.PATROL,	
		ExtraButtons.EXTRA_LABEL.STOP,
		ExtraButtons.EXTRA_LABEL.LIGHT_OFF,
		ExtraButtons.EXTRA_LABEL.LIGHT_ON,
	};

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int position) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, position);
	}
	
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extraLabel) {
		String ptzCmd = null;
		// Passed as the Weight parameter, so every extra-button command is sent with Weight=0.
		String ptzParm = "0";
		switch(extraLabel) {
		case FOCUS_INCR:ptzCmd = "N";break;
		case FOCUS_DECR:ptzCmd = "F";break;
		case PATROL:	ptzCmd = "A";break;
		case STOP:		ptzCmd = "S";break;
		case LIGHT_OFF:	ptzCmd = "L";break;
		case LIGHT_ON:	ptzCmd = "l";break;
		}
		
		String url = null;
		// Labels not handled in the switch leave ptzCmd null, so no request is made and the method
		// returns false.
		if (ptzCmd != null) {
			url = m_strUrlRoot + String.format("/cgi-bin/fwptzctr.cgi?ServerId=%1$d&PtzId=%2$d&PtzCmd=%3$s&Weight=%4$s&FwCgiVer=0x0001",
					m_iModInstance,
					(m_iCamInstance+1),
					ptzCmd,
					ptzParm);				
		}

		return url != null && WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(),15000) != null;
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
