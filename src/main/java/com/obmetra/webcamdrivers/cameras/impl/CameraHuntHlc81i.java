/*
 * Drives a family of HTTP cameras that share a /GetImage.cgi snapshot path, a /GetData.cgi MJPEG
 * stream and a /SetPTZ.cgi control path. getBitmap tries fetch methods through getBitmapInternal
 * until one yields a frame, then records it in _iMethodType and uses only that method afterwards.
 * Stream methods keep one socket response (_s) and its input stream (m_is) open across calls and
 * read one frame per call. lostFocus closes both, so the next stream call reconnects. Pan, zoom,
 * preset, focus, relay and patrol commands are each a single authenticated GET with a 15 second
 * timeout whose response is ignored.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;

public class CameraHuntHlc81i extends CameraInterface.Stub
{
	/**
	 * Make/model names the provider can report; getBitmapInternal compares the ABUS and DLink
	 * names to choose a default channel.
	 */
	public static final String CAMERA_HUNT_HLV1CI = "Hunt HLV-1CI";
	public static final String CAMERA_HUNT_HLTS30 = "Hunt HLT-S30";
	public static final String CAMERA_HUNT_HLT87Z = "Hunt HLT-87Z";
	public static final String CAMERA_ABUS_TVIP92600 = "ABUS TVIP92600";
	public static final String CAMERA_DLINK_DCS7517 = "DLink DCS-7517";
	public static final String CAMERA_TRENDNET_TVIP302 = "TRENDnet TV-IP302PI";
	public static final String CAMERA_HUNT_HLC81I = "Hunt HLC-81i";
	public static final String CAMERA_LUPUS_LE970 = "Lupus LE970";
	public static final String CAMERA_INVID_VKS87 = "INVID VKS87";
	public static final String CAMERA_INVID_MK21 = "INVID MK21";
	public static final String CAMERA_NOVUS_NVIP_TDN4401V = "NOVUS NVIP-TDN4401V";
	public static final String CAMERA_YUDOR_YUC_H = "Yudor YUC-Hxxxx";
	public static final String CAMERA_4XX = "Asoni 4xx Series";
	public static final String HIQVIEW_HIQ6390 = "hiQview HIQ-B series";
	
	public static class CameraProvider
	extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strMake, String strModel)
		{
			super(strMake, strModel, CAPABILITIES);
		}
		
		@Override
		public String getComment()
		{
			return "Enter stream number in Ch.# field.";
		}
		
		@Override
		public boolean isDvr()
		{
			return false;
		}
	}
	static final int CAPABILITIES = 21279;

	/**
	 * Pairs other makes and models with a make/model name from this class; the Viotech and
	 * Wirepath entries both pair with the Hunt HLC-81i name.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("Lupus", "Lupus LE Series", CAMERA_LUPUS_LE970),
				new CameraProviderInterface.CompatibleMakeModel("Hunt HLC", "Hunt HLC 79AG", CAMERA_HUNT_HLC81I),
				new CameraProviderInterface.CompatibleMakeModel("Viotech", "Viotech ATCP-VM501", CAMERA_HUNT_HLC81I),
				new CameraProviderInterface.CompatibleMakeModel("Wirepath", "Wirepath WPS-750-BUL-IP-WH", CAMERA_HUNT_HLC81I),
			};
	}

	public CameraHuntHlc81i(CameraProviderInterface cpi, String strUrlRoot, String strUsername, String strPassword)
	{
		super(cpi, strUrlRoot, strUsername, strPassword);
		
		getScaleState()
			.setInitialScaleDown(2, 4);
	}
	

	/**
	 * Labels for the extra buttons, looked up by index in getExtraButtonLabel; extraButtonKeyDown
	 * handles each label listed here.
	 */
	static final ExtraButtons.EXTRA_LABEL s_extraLabels[] =
		new ExtraButtons.EXTRA_LABEL[] {
			ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
			ExtraButtons.EXTRA_LABEL.AUTO_FOCUS,
			ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
			ExtraButtons.EXTRA_LABEL.PAN_HORZ,
			ExtraButtons.EXTRA_LABEL.PATROL,
			ExtraButtons.EXTRA_LABEL.STOP,
		};

	static final String URL_PATH_IMAGE = "/GetImage.cgi";
	static final String URL_PATH_MJPEG = "/GetData.cgi?Status=0";

	/**
	 * Input stream of _s, from which each stream call reads one MJPEG frame; it is null whenever
	 * no stream is open.
	 */
	InputStream m_is;
	WebCamUtils.CreateSocketResponse _s;
	/**
	 * Frame boundary for the stream, computed from the response headers with END_MARKER also
	 * passed in.
	 */
	byte[] _endMarker;
	/**
	 * Fetch method that last produced a frame; -1 means none yet, which makes getBitmap probe.
	 * lostFocus does not reset it, so a dropped stream is reopened with the same method.
	 */
	int _iMethodType = -1;
	
	// method types 0-2 use the MJPEG stream, 3-5 use single snapshots
	public Bitmap getBitmapInternal(int iMethodType, int iWidth, int iHeight, boolean bForeground)
	{
		// Snapshot path. Any open stream is closed first, so moving from a stream type to a
		// snapshot type releases the socket.
		if (iMethodType >= 3 && iMethodType <= 5)
		{
			lostFocus();

			String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
			switch (iMethodType)
			{
			case 3:
				// The channel comes from the camera instance text, and non-numeric text gives -1.
				// The URL carries the value minus one, so ABUS with no channel sends CH=1 and
				// instance "3" sends CH=2. Any other model without a numeric channel makes type 3
				// return null, so probing moves on.
				int iCh = StringUtils.toint(m_strCamInstance, -1);
				if (CAMERA_ABUS_TVIP92600.equals(getProvider().getCameraMakeModel()) && iCh < 0)
					iCh = 2;
				if (iCh < 0)
					return null;
				strUrl = strUrl + "?CH=" + (iCh-1);
				break;
				
			case 4:
				// getSize picks the size from the requested width; for example, width 800 gives
				// Size=800x600.
				strUrl = strUrl + "?Size=" + getSize(iWidth);
				break;
			}
			int iScaleDown = getScaleState().getScaleDown(bForeground);
			
			Bitmap bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
			// Only a successful fetch records the method, so a failed probe leaves _iMethodType
			// unchanged.
			if (bitmap != null)
				_iMethodType = iMethodType;
			return bitmap;
		}
		
		// A connection is opened only when none is held, so later calls just read the next frame
		// from the open stream.
		if (_s == null)
		{
			String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
			switch (iMethodType)
			{
			case 0:
				// The stream URL carries the channel unchanged: ABUS or DLink with no numeric
				// channel sends CH=2, and instance "1" sends CH=1. Other models without one return
				// null before connecting.
				int iCh = StringUtils.toint(m_strCamInstance, -1);
				String strMake = getProvider().getCameraMakeModel();
				if ((CAMERA_ABUS_TVIP92600.equals(strMake) || CAMERA_DLINK_DCS7517.equals(strMake)) && iCh < 0)
					iCh = 2;
				if (iCh < 0)
					return null;
				strUrl += "&CH=" + iCh;
				break;
				
			case 1:
				strUrl += "&Size=" + getSize(iWidth);
				break;
			}
			
			// A failure in createSocketResponse is logged and leaves _s null, so this call returns
			// null and the next call tries to connect again.
			try
			{
				_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, (String) null, true);
				m_is = _s.getInputStream();
				_endMarker = CameraUtils.getEndMarkerFromHeaders(_s.getResponseHeadersMap(), END_MARKER);
			}
			catch (Exception e)
			{
				Log.d(TAG, "create mjpeg connection failed", e);
			}
		}
		
		Bitmap bitmap = null;
		if (_s != null)
		{
			int iScaleDown = getScaleState().getScaleDown(bForeground);

        	try
        	{
        		// Read errors are swallowed and treated as no frame.
        		bitmap = WebCamUtils.readBitmapFromInputStreamMjpeg(m_is, false, iScaleDown, _endMarker, null, 0);
        	}
        	catch (Exception e)
        	{
        	}
			// Closing on a missing frame or an interrupted thread makes the next call reconnect
			// instead of reading from a broken or half-read stream.
			if (bitmap == null || Thread.currentThread().isInterrupted())
				lostFocus();
		}
		
		if (bitmap != null)
			_iMethodType = iMethodType;
		return bitmap;
	}

    @Override
    public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground)
    {
		Bitmap bitmap;
		// Probe order is types 0 to 5 (streams, then snapshots) with bForeground, and only 3 to 5
		// otherwise. Probing stops at the first frame or when the thread is cancelled.
		if (_iMethodType == -1)
		{
			int iMethodType = bForeground ? 0 : 3;
			bitmap = null;
			for (; iMethodType <= 5 && bitmap == null && !WebCamUtils.isThreadCancelled(); iMethodType++)
			{
				bitmap = this.getBitmapInternal(iMethodType, iWidth, iHeight, bForeground);
			}
		}
		else
		{
			// Once a method has worked it is used alone, with no fallback to the other methods
			// when it fails.
			bitmap = this.getBitmapInternal(_iMethodType, iWidth, iHeight, bForeground);
		}
        return bitmap;
    }
    

	@Override
    public void lostFocus()
    {
		CloseUtils.close(m_is);
		m_is = null;
		WebCamUtils.close(_s);
		_s = null;
    }

	@Override
	public boolean gotoHomePosition()
	{
		WebCamUtils.loadWebCamTextManual(
			m_strUrlRoot + "/SetPTZ.cgi?Dir=Home",
			getUsername(),
			getPassword(),
			null,
			15000);
		return true;
	}

	@Override
	public boolean gotoPreset(int iPreset)
	{
		// The preset number is appended directly, so preset 3 sends Dir=Point3; the response is
		// ignored and true is returned.
		WebCamUtils.loadWebCamTextManual(
			m_strUrlRoot + "/SetPTZ.cgi?Dir=Point" + iPreset,
			getUsername(),
			getPassword(),
			null,
			15000);
		return true;
	}

	@Override
	public boolean panKeyDown(PanDirection dir)
	{
		String strUrl = null;
		// Any direction other than these four leaves strUrl null and returns false without sending
		// a request.
		switch (dir)
		{
		case Left:
			strUrl = m_strUrlRoot + "/SetPTZ.cgi?Dir=Left";
			break;
		case Right:
			strUrl = m_strUrlRoot + "/SetPTZ.cgi?Dir=Right";
			break;
		case Up:
			strUrl = m_strUrlRoot + "/SetPTZ.cgi?Dir=Up";
			break;
		case Down:
			strUrl = m_strUrlRoot + "/SetPTZ.cgi?Dir=Down";
			break;
		}
		if (strUrl != null)
		{
			WebCamUtils.loadWebCamTextManual(
					strUrl,
					getUsername(),
					getPassword(),
					null,
					15000);
			return true;
		}
		return false;
	}
	

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM zoom)
	{
		String strUrl = null;
		switch (zoom)
		{
		case IN:
			strUrl = m_strUrlRoot + "/SetPTZ.cgi?Dir=ZoomIn";
			break;
		case OUT:
			strUrl = m_strUrlRoot + "/SetPTZ.cgi?Dir=ZoomOut";
			break;
		}
		if (strUrl != null)
		{
			WebCamUtils.loadWebCamTextManual(
					strUrl,
					getUsername(),
					getPassword(),
					null,
					15000);
			return true;
		}
		return false;
	}
	
	@Override
	public boolean setRelay(int id, boolean bOn)
	{
		// The relay id is ignored; each call sets Out1STA to 1 for on or 0 for off.
		WebCamUtils.loadWebCamTextManual(
			m_strUrlRoot + "/SetGPIO.cgi?Out1STA=" + (bOn ? "1" : "0"),
			getUsername(),
			getPassword(),
			null,
			15000);
		return true;
	}
	
	@Override
	public AudioStub createAudio()
	{
		return new AudioHunt(m_strUrlRoot, getUsername(), getPassword());
	}

    
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iWhich)
	{
		return ExtraButtons.getExtraButtonLabel(s_extraLabels, iWhich);
	}
    
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL btn)
	{
		String strCommand = null;
		switch (btn)
		{
		case FOCUS_INCR: 
			strCommand = m_strUrlRoot + "/SetPTZ.cgi?Dir=FocusFar";
		    break;
		case FOCUS_DECR: 
			strCommand = m_strUrlRoot + "/SetPTZ.cgi?Dir=FocusNear";
		    break;
		case AUTO_FOCUS: 
			strCommand = m_strUrlRoot + "/SetPTZ.cgi?Dir=FocusAUTO";
		    break;
		// STOP sends PanStop here and PatrolStop below, ending either a pan started by PAN_HORZ or
		// a patrol started by PATROL.
		case STOP: 
			WebCamUtils.loadWebCamTextManual(
					m_strUrlRoot + "/SetPTZ.cgi?Dir=PanStop",
					getUsername(),
					getPassword(),
					15000);
			strCommand = m_strUrlRoot + "/SetPTZ.cgi?Dir=PatrolStop";
		    break;
		case PAN_HORZ: 
			strCommand = m_strUrlRoot + "/SetPTZ.cgi?Dir=PanStart";
		    break;
		case PATROL: 
			strCommand = m_strUrlRoot + "/SetPTZ.cgi?Dir=PatrolStart";
		    break;
		}
		
		if (strCommand != null)
		{
			WebCamUtils.loadWebCamTextManual(strCommand, getUsername(), getPassword(), 15000);
			return true;
		}
		return false;
	}

	
	
	/**
	 * Widths above 640 give 800x600, so 1000 is capped at 800x600. Widths from 321 to 640 give
	 * 640x480, so 400 gives 640x480. Widths of 320 or less give 320x240.
	 */
	static String getSize(int iWidth)
	{
		return iWidth > 640 ? "800x600" : iWidth > 320 ? "640x480" : "320x240";
	}
	 
}
