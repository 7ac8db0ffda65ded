/*
 * HTTP driver for Panasonic WV-NP240 family cameras, built on the MJPEG base class. It supplies
 * the JPEG and MJPEG URLs, the pan, tilt, zoom, preset, relay and scan commands, and the audio
 * stream URL, each a cgi-bin request sent with the camera's username and password. _iPtzType
 * selects between two pan command sets and is 1 only for the WV-NS324. _iScreenWidth, 640 by
 * default, is appended as a resolution parameter unless the quality option or a subclass sets it
 * to -1.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;

public class CameraPanasonicWvNp240 extends CameraStubMjpeg
{
	public static final String			CAMERA_WV_NW484				= "Panasonic WV_NW484";
	public static final String			CAMERA_WV_NM100				= "Panasonic WV-NM100";
	public static final String			CAMERA_WV_NS324				= "Panasonic WV-NS324";
	public static final String			CAMERA_WV_NP1000			= "Panasonic WV-NP1000";
	public static final String			CAMERA_WV_NP1004			= "Panasonic WV-NP1004";
	public static final String			CAMERA_WV_NP240				= "Panasonic WV-NP240";
	public static final String			CAMERA_WV_NP244				= "Panasonic WV-NP244";

	static final String					URL_PATH_MJPEG				= "/cgi-bin/jpeg?connect=start&vmdinfo=none&UID=9&ch=%1$s";
	static final String					URL_PATH_IMAGE				= "/cgi-bin/camera?ch=%1$s";

	static final int					CAPABILITIES				= 21263;

	/**
	 * Button index 0 is the horizontal pan scan and index 1 is the patrol.
	 */
	static final ExtraButtons.EXTRA_LABEL		g_extraLabels[] =
														{ ExtraButtons.EXTRA_LABEL.PAN_HORZ, ExtraButtons.EXTRA_LABEL.PATROL };

	////////////////////////////////////////////////////////////////////////////////////////////////
	int 								_iPtzType;

	/**
	 * Width sent as the resolution parameter; any value at or below 0 leaves the parameter off.
	 */
	int									_iScreenWidth				= 640;
	
	public CameraPanasonicWvNp240(CameraProviderInterface cpi, String strUrlRoot, String strUsername, String strPassword)
	{
		super(cpi, strUrlRoot, strUsername, strPassword);

		_iPtzType = 0;
		// The WV-NS324 uses directctrl with fixed PAN/TILT values and needs a stop request on key
		// up.
		if (CAMERA_WV_NS324.equals(cpi.getCameraMakeModel()))
			_iPtzType = 1;
		setHttpVersion("1.1");
	}
	
	@Override
	public void setBitOptions(long lBitFlags)
	{
		super.setBitOptions(lBitFlags);
		// When PREFER_QUALITY_OVER_SPEED is set, the resolution parameter is left off.
		if (isOptionSet(PerCameraBitOptions.PREFER_QUALITY_OVER_SPEED))
			_iScreenWidth = -1;
	}
	
	@Override
	public String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bForeground)
	{
		// With defaults this gives "/cgi-bin/camera?ch=1&resolution=640" after the root.
		String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, getCamInstance());
		if (_iScreenWidth > 0)
			strUrl = String.format("%1$s&resolution=%2$d", strUrl, _iScreenWidth);
		return strUrl;
	}

	@Override
	public String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bForeground)
	{
		// With defaults this gives the MJPEG path ending "&ch=1&resolution=640".
		String strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, getCamInstance());
		if (_iScreenWidth > 0)
			strUrl = String.format("%1$s&resolution=%2$d", strUrl, _iScreenWidth);
		return strUrl;
	}

	@Override
	public String getCamInstance()
	{
		// Fixed at channel 1 here; subclasses may override it to honour the configured instance.
		final String CAM_INSTANCE = "1";
		return CAM_INSTANCE;
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bForeground)
	{
		boolean bFrameFromMjpeg = false;
		// When _is is null before the call, the frame returned is treated as the first of a new
		// MJPEG connection and gets the gray check.
		if (_is == null)
			bFrameFromMjpeg = true;
		Bitmap bitmap = super.getBitmap(iScreenWidth, iScreenHeight, bForeground);
		if (bFrameFromMjpeg && bitmap != null)
		{
			// reject a gray first frame as a failure
			if (CameraPanasonicBlKxSeries.isGray(bitmap))
				return null;
		}
		return bitmap;
	}
	
	@Override
	public boolean gotoHomePosition()
	{
		// Preset 0 serves as home; the method returns true whatever the camera replies.
		String strHome = m_strUrlRoot + String.format("/cgi-bin/camctrl?ch=%1$s&preset=0", getCamInstance());
		String strResult = WebCamUtils.loadWebCamTextManual(strHome, getUsername(), getPassword(), 15 * 1000);
		return true;
	}
	
	@Override
	public boolean gotoPreset(int iPreset)
	{
		// The preset number is appended after formatting, so iPreset 3 gives "...&preset=3".
		String strPreset = m_strUrlRoot + String.format("/cgi-bin/camctrl?ch=%1$s&preset=", getCamInstance()) + iPreset;
		String strResult = WebCamUtils.loadWebCamTextManual(strPreset, getUsername(), getPassword(), 15 * 1000);
		return true;
	}

	@Override
	public boolean panKeyDown(PanDirection panDirection)
	{
		String strUrl = null;
		// Type 0 sends a single camctrl step of -1 or 1 on pan or tilt per key press. Type 1 sends
		// directctrl with PAN or TILT of -8 or 8, which the key-up handler later zeroes.
		if (_iPtzType == 0)
		{
			switch (panDirection)
			{
			case Left:
				strUrl = m_strUrlRoot + String.format("/cgi-bin/camctrl?ch=%1$s&pan=-1", getCamInstance());
				break;
			case Right:
				strUrl = m_strUrlRoot + String.format("/cgi-bin/camctrl?ch=%1$s&pan=1", getCamInstance());
				break;
			case Up:
				strUrl = m_strUrlRoot + String.format("/cgi-bin/camctrl?ch=%1$s&tilt=-1", getCamInstance());
				break;
			case Down:
				strUrl = m_strUrlRoot + String.format("/cgi-bin/camctrl?ch=%1$s&tilt=1", getCamInstance());
				break;
			}
		}
		else if (_iPtzType == 1)
		{
			switch (panDirection)
			{
			case Left:
				strUrl = m_strUrlRoot + "/cgi-bin/directctrl?UID=208&PAN=-8&TILT=0";
				break;
			case Right:
				strUrl = m_strUrlRoot + "/cgi-bin/directctrl?UID=208&PAN=8&TILT=0";
				break;
			case Up:
				strUrl = m_strUrlRoot + "/cgi-bin/directctrl?UID=208&PAN=0&TILT=-8";
				break;
			case Down:
				strUrl = m_strUrlRoot + "/cgi-bin/directctrl?UID=208&PAN=0&TILT=8";
				break;
			}
		}
		if (strUrl == null)
			return false;
		String strResult = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15 * 1000);
		return true;
	}
	
	@Override
	public boolean panKeyUp(PanDirection panDirection)
	{
		String strUrl = null;
		// Only type 1 sends a stop, PAN=0&TILT=0; for type 0 the method returns false without a
		// request.
		if (_iPtzType == 1)
		{
			strUrl = m_strUrlRoot + "/cgi-bin/directctrl?UID=208&PAN=0&TILT=0";
		}
		if (strUrl == null)
			return false;
		String strResult = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15 * 1000);
		return true;
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM zm)
	{
		String strUrl = null;
		switch (zm)
		{
		case IN:
			// Zoom uses directctrl with a step of 2 in or -2 out, and a missing reply reports
			// failure.
			strUrl = m_strUrlRoot + String.format("/cgi-bin/directctrl?ch=%1$s&zoom=2", getCamInstance());
			break;
		case OUT:
			strUrl = m_strUrlRoot + String.format("/cgi-bin/directctrl?ch=%1$s&zoom=-2", getCamInstance());
			break;
		}
		if (strUrl == null)
			return false;
		String strResult = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15 * 1000);
		if (strResult == null)
			return false;
		return true;
	}

	@Override
	public boolean setRelay(int iRelayNumber, boolean bRelayOn)
	{
		// aux=0 is sent for on and aux=1 for off; any non-null reply counts as success.
		String strUrl = m_strUrlRoot + String.format("/cgi-bin/auxoutput?ch=%1$s&aux=", getCamInstance()) + (bRelayOn ? "0" : "1");
		return WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15 * 1000) != null;
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iButtonIndex)
	{
		// Maps the button index onto g_extraLabels, so reordering that array changes which command
		// each button sends.
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iButtonIndex);
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extraLabel)
	{
		String strUrl = null;
		switch (extraLabel)
		{
		case PAN_HORZ:
			strUrl = m_strUrlRoot + String.format("/cgi-bin/camctrl?ch=%1$s&pan=scan", getCamInstance());
			break;
		case PATROL:
			strUrl = m_strUrlRoot + String.format("/cgi-bin/camctrl?ch=%1$s&preset=scan", getCamInstance());
			break;
		}
		if (strUrl == null)
			return false;
		String strResult = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15 * 1000);
		if (strResult == null)
			return false;
		return true;
	}
	
	@Override
	public AudioStub createAudio()
	{
		// Audio comes from the audio cgi over HTTP on the same channel; the provider comment asks
		// for 32kbps g726 to be selected on the camera.
		String strAudioUrl = m_strUrlRoot + String.format("/cgi-bin/audio?connect=start&protocol=http&ch=%1$s", getCamInstance());
		return new AudioPanasonicWvNpSeries(strAudioUrl, getUsername(), getPassword(), 0);
	}

	////////////////////////////////////////////////////////////////////////////////////////////////

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strMake, String strModel)
		{
			super(strMake, strModel, CAPABILITIES);
		}

		/**
		 * Lets a subclass provider such as the WJ-NT304 one pass its own capability value.
		 */
		public CameraProvider(String strMake, String strModel, int capabilities)
		{
			super(strMake, strModel, capabilities);
		}

		@Override
		public String getComment()
		{
			return "For audio, select 32kbps g726 audio in the camera settings.";
		}
	}
}
