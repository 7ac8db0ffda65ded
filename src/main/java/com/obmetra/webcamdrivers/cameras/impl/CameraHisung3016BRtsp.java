/*
 * Streams a DVR or camera channel over RTSP through the parent stub and adds pan, zoom and preset
 * control over a separate TCP control connection driven by CameraHisung3016B helpers.
 * setCamInstance parses the channel and stream, and getRtspUrl puts them into the stream URL.
 * preparePtz opens the control connection lazily and stores its session ids, and every PTZ call
 * runs it first. getBitmap sends a keep-alive on that connection after more than 15 seconds, and a
 * failure, or lostFocus, closes it so the next PTZ call opens a new one.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.IOException;
import java.net.Socket;

public class CameraHisung3016BRtsp extends CameraStubRtsp {
		
	final static String TAG = CameraHisung3016BRtsp.class.getSimpleName();

	public final static String CAMERA_HISUNG_DVR_RTSP = "HISUNG 3016B DVR w/ RTSP Port";
    public final static String CAMERA_ICSEE_APP_RTSP = "ICSee Camera (RTSP)";

    /**
     * Set only by setCamInstance and read by getRtspUrl and the PTZ calls.
     */
    int _iStream0Based;
	String m_strChannel0Based;
	
	public static CameraProviderInterface.CompatibleMakeModel []getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
			new CameraProviderInterface.CompatibleMakeModel("Anran","VGB101-IP",CAMERA_HISUNG_DVR_RTSP),
			new CameraProviderInterface.CompatibleMakeModel("Anran","Anran 24NB-IP",CAMERA_HISUNG_DVR_RTSP),
            new CameraProviderInterface.CompatibleMakeModel("ELP","ELP-IP1881",CAMERA_ICSEE_APP_RTSP),
            new CameraProviderInterface.CompatibleMakeModel("Floureon","Floureon AHD DVR",CAMERA_HISUNG_DVR_RTSP)
        };
	}

	/**
	 * Provider for the DVR models; its one port override, "TCP", is read by preparePtz as the
	 * control port.
	 */
	public static class CameraProvider extends CameraStubRtsp.CameraProvider {

		public CameraProvider(String make, String model) {
			super(make, model, CAPABILITIES);
		}

		public String getComment() {
            return "Enter 3,2 in Ch.# field for ch.3 and stream 2.";
        }
		
		@Override
		public int getPortOverrideCount() {
			return 1;
		}

		@Override
		public String getPortOverrideName(int iPortOverride) {
			return "TCP";
		}
	}

    /**
     * Provider whose isDvr is false, which makes setCamInstance fix the channel at "0" and take
     * only a stream from the instance.
     */
    public static class CameraProvider2 extends CameraProvider {

        public CameraProvider2(String make, String model) {
            super(make, model);
        }

        public boolean isDvr() {
            return false;
        }

        public String getComment() {
            return "Enter stream in Ch.# field.";
        }
    }

    final static int CAPABILITIES = 37149;

    public CameraHisung3016BRtsp(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public void setCamInstance(String camInstance) {
		super.setCamInstance(camInstance);
		
		// DVR camera instance "3,2" gives channel "2" and stream 1, both 0-based.
		if (getProvider().isDvr()) {
			Ptr<Integer> piStream = new Ptr<Integer>();
			int iChan0Based = CameraUtils.getChannelAndStream(camInstance, piStream, 1, 2)-1;
			
			m_strChannel0Based = StringUtils.toString(iChan0Based);
			_iStream0Based = piStream.get()-1;
		} else {
			m_strChannel0Based = StringUtils.toString(0);
			// Only the returned value is used here, minus 1, as the 0-based stream.
			_iStream0Based = CameraUtils.getChannelAndStream(camInstance, null, 2, 1)-1;
		}
	}

	final static String URL_PATH_RTSP = "/user=%1$s&password=%2$s&channel=%3$d&stream=%4$d.sdp?real_stream--rtp-caching=100"; // username and password are passed URL encoded

	@Override
	protected String getRtspUrl(int width, int height, boolean bForeground) {
		int iChannel1Based = StringUtils.toint(m_strChannel0Based) + 1;
		
		int iStreamAdjust = _iStream0Based;
		
		// A background request always asks for stream=1. A foreground request passes the 0-based
		// stream, so tag "3,2" gives channel=3&stream=1.
		if (!bForeground)
			iStreamAdjust = 1;
		
String strUrl = m_strUrlRoot + String.format(URL_PATH_RTSP, 
					getUsernameUrlEncoded(), 
					getPasswordUrlEncoded(),
					iChannel1Based,
					iStreamAdjust);

		return convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
	}
	
	/**
	 * Time in ms of the last successful keep-alive or control-connection open; 0 until either
	 * happens.
	 */
	long lLastKeepAlive = 0;
	byte []m_byteSessionId;
	String m_strSessionId;	
	/**
	 * Volatile because getBitmap, lostFocus and the PTZ calls read or clear it without one common
	 * lock; preparePtz assigns it last, so a thread that sees it non-null also sees the session
	 * ids.
	 */
	volatile Socket _sControl = null;
	
	@Override
	public Bitmap getBitmap(int width, int height, boolean bForeground) {
		
		Bitmap bitmap = super.getBitmap(width, height, bForeground);
		
		// see if it is time to do a keep alive.
		if (_sControl != null) {
			long lNow = System.currentTimeMillis();
			// Example: last keep-alive at 100000 ms and now 115500 gives 15500 > 15000, so one is
			// sent; frames arriving sooner skip it.
			if (lNow-lLastKeepAlive > 15000) 
			{
				// it is time to do a keep alive
				boolean bRealKeepAlive = lLastKeepAlive != 0; 
					
				try {
					HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
					synchronized (hostInfo) {
						// control connection use is serialized per host
						if (!CameraHisung3016B.sendKeepAlive(hostInfo, _sControl, m_byteSessionId, m_strSessionId, bRealKeepAlive)) {
							// A false result drops the connection the same way as an IOException
							// below.
							CloseUtils.close(_sControl);
							_sControl = null;
						} else {
							lLastKeepAlive = System.currentTimeMillis();
						}
					}
				} catch (IOException e) {
					// a broken control connection is dropped so the next PTZ call reopens it
					CloseUtils.close(_sControl);
					_sControl = null;
				}
			}
		}
		
		return bitmap;
		
	}	

	/**
	 * Closes the control connection before the parent's handling, so a later PTZ call has to open
	 * it again.
	 */
	@Override
    public void lostFocus() {
		CloseUtils.close(_sControl);
		_sControl = null;
		super.lostFocus();
	}
    
    /**
     * Returns true when a control connection exists or was just opened. The null check is repeated
     * under the host lock so two callers cannot both open one.
     */
    boolean preparePtz() {
		if (_sControl == null) {
			// start a control connection
			
			HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
			synchronized (hostInfo) {
				if (_sControl == null) {

					// The "TCP" override sets the control port, 34567 by default; the fixed
					// iVideoPort is passed separately to openControlConnection.
					int iPort = StringUtils.toint(getPortOverrides().get("TCP"), 34567);
					
					int iVideoPort = 34567;
					
					String strHostBase = WebCamUtils.changeToOptionalHttpAndPort(m_strUrlRoot, iPort);

					Ptr<byte []> ppbSessionId = new Ptr<byte[]>();
					Ptr<String> psSessionId = new Ptr<String>();
					Socket sControl = CameraHisung3016B.openControlConnection(getProvider(), strHostBase, iVideoPort, getUsername(), getPassword(), ppbSessionId, psSessionId);
					if (sControl == null)
						return false;
					
					m_byteSessionId = ppbSessionId.get();
					m_strSessionId = psSessionId.get();
					// Counting from the open delays the first keep-alive by at least 15 seconds.
					lLastKeepAlive = System.currentTimeMillis();
					_sControl = sControl;
				}
			}

			
		}
		
		return true;
    }

	/**
	 * Each PTZ method ensures the control connection, then passes it, the session ids and the
	 * stored channel value to the matching CameraHisung3016B helper; a failed open returns false
	 * without sending anything.
	 */
	@Override
	public boolean gotoPreset(int iPreset) {
		
		if (!preparePtz())
			return false;
		
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		int iChannel1Based = StringUtils.toint(m_strChannel0Based);

		return CameraHisung3016B.internalGotoPreset(hostInfo, _sControl, m_byteSessionId, m_strSessionId, iChannel1Based, iPreset);
	}

	@Override
	public boolean setPreset(int iPreset) {
		
		if (!preparePtz())
			return false;
		
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		int iChannel1Based = StringUtils.toint(m_strChannel0Based);

		return CameraHisung3016B.internalSetPreset(hostInfo, _sControl, m_byteSessionId, m_strSessionId, iChannel1Based, iPreset);
	}

	@Override
	public boolean panKeyDown(PanDirection pdo) {
		if (!preparePtz())
			return false;
		
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		int iChannel1Based = StringUtils.toint(m_strChannel0Based);

		return CameraHisung3016B.internalPanKeyDown(hostInfo, _sControl, m_byteSessionId, m_strSessionId, iChannel1Based, pdo);
	}

	@Override
	public boolean panKeyUp(PanDirection pdo) {
		if (!preparePtz())
			return false;
		
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		int iChannel1Based = StringUtils.toint(m_strChannel0Based);

		return CameraHisung3016B.internalPanKeyUp(hostInfo, _sControl, m_byteSessionId, m_strSessionId, iChannel1Based, pdo);
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM zoom) {
		if (!preparePtz())
			return false;
		
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		int iChannel1Based = StringUtils.toint(m_strChannel0Based);

		return CameraHisung3016B.internalZoomKeyDown(hostInfo, _sControl, m_byteSessionId, m_strSessionId, iChannel1Based, zoom);
	}

	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM zoom) {
		if (!preparePtz())
			return false;
		
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		int iChannel1Based = StringUtils.toint(m_strChannel0Based);

		return CameraHisung3016B.internalZoomKeyUp(hostInfo, _sControl, m_byteSessionId, m_strSessionId, iChannel1Based, zoom);
	}
	
}
