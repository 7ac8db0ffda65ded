/*
 * Controls a mobile camera over CGI requests. getBitmap prefers the last frame decoded by the
 * audio/video player. Otherwise it takes one JPEG snapshot in background mode, or reads from a
 * persistent MJPEG socket in foreground mode. The socket and its stream live in fields across
 * calls, and lostFocus drops them on failure, on interruption or on a switch to background.
 * Movement, presets, the light relay and the day/night buttons each issue a single nav or debug
 * request, while getRtspPlaybackUrl and createAudio feed the player.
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
import com.obmetra.webcamdrivers.cameras.ExtraButtons.EXTRA_LABEL;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.util.Map;

public class CameraWowWeeRovio extends CameraInterface.Stub implements AudioFfmpeg.PlaybackUrlCallback
{
	public static final String CAMERA_MAKE_MODEL = "WowWee Rovio";

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strMake, String strMakeModel)
		{
			super(strMake, strMakeModel, CAPABILITIES);
		}


		@Override
		public int getPortOverrideCount()
		{
			return 1;
		}

		@Override
		public String getPortOverrideName(int iIndex)
		{
			return "RTSP";
		}
	}

	public CameraWowWeeRovio(CameraProviderInterface cameraClass, String strUrlRoot, String strUsername, String strPassword)
	{
		super(cameraClass, strUrlRoot, strUsername, strPassword);
	}

	static final int CAPABILITIES = 21263;

	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[]{EXTRA_LABEL.DAY_MODE, EXTRA_LABEL.NIGHT_MODE};

	/**
	 * _s, _is and endMarker together hold the open MJPEG connection. _s is opened on the first
	 * foreground frame, _is is its body stream, and endMarker is the frame boundary derived from
	 * its headers; lostFocus clears _s and _is.
	 */
	WebCamUtils.CreateSocketResponse _s;
	InputStream _is;
	byte[] endMarker;

	@Override
	public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground)
	{
		{
			// A frame already decoded by the audio/video player takes priority over both HTTP
			// paths.
			Bitmap bm = getLastFrameFromAudioFfmpeg();
			if (bm != null)
				return bm;
		}

		Bitmap bm = null;

		if (bForeground == false)
		{
			// A background request first closes any MJPEG socket left open by foreground use.
			lostFocus();

			String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
			// iWidth is reused here to hold the scale-down factor for the loader, not a width.
			iWidth = getScaleState().getScaleDown(bForeground);

			bm = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iWidth);

		}
		else
		{
			if (_s == null)
			{
				String strUrlMjpeg = m_strUrlRoot + URL_PATH_MJPEG;
				try
				{
					// Opened once and then reused. A failure leaves _s null, so this call returns
					// null and the next foreground call tries again.
					_s = WebCamUtils.createSocketResponse(strUrlMjpeg, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, (String)null, true);
					_is = _s.getInputStream();
					// The boundary is taken from the response headers, with END_MARKER_BINARY
					// passed in as well.
					endMarker = CameraUtils.getEndMarkerFromHeaders(_s.getResponseHeadersMap(), END_MARKER_BINARY);
				}
				catch (Exception e)
				{
					Log.d(TAG, "create mjpeg connection failed", e);
				}
			}

			if (_s != null)
			{
				iWidth = getScaleState().getScaleDown(bForeground);

				try { bm = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iWidth, endMarker, null, 0); }
				catch (Exception eIgnore) {}
			}
		}
		if (bm == null || Thread.currentThread().isInterrupted())   // close if interrupted or failed
		{
			lostFocus();
		}
		return bm;
	}

	/**
	 * Both fields are set to null after closing, so the next foreground getBitmap reconnects from
	 * scratch.
	 */
	@Override
	public void lostFocus()
	{
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}

	@Override
	public boolean gotoHomePosition()
	{
		// Returns true whatever the request's outcome.
		String strUrl = m_strUrlRoot + "/rev.cgi?Cmd=nav&action=13";
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
		return true;
	}

	@Override
	public boolean gotoPreset(int iPreset)
	{
		// presets map to fixed drive commands
		int iPresetWeirdHardCoded = iPreset == 2 ? 13 : iPreset == 3 ? 11 : 12;
		String strUrl = m_strUrlRoot + "/rev.cgi?Cmd=nav&action=18&drive=" + iPresetWeirdHardCoded;
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return true;
	}

	@Override
	public boolean panKeyDown(PanDirection pan)
	{
		String strUrl = null;

		// Up and Down map to drive 1 and 2, Left and Right to 5 and 6, all at speed 5. Here true
		// means only that a URL was built, because the response is not checked.
		switch (pan)
		{
		case Left: strUrl = m_strUrlRoot + "/rev.cgi?Cmd=nav&action=18&drive=5&speed=5"; break;
		case Right: strUrl = m_strUrlRoot + "/rev.cgi?Cmd=nav&action=18&drive=6&speed=5"; break;
		case Up: strUrl = m_strUrlRoot + "/rev.cgi?Cmd=nav&action=18&drive=1&speed=5"; break;
		case Down: strUrl= m_strUrlRoot + "/rev.cgi?Cmd=nav&action=18&drive=2&speed=5"; break;
		};

		boolean bResponse;
		if (strUrl == null)
			bResponse = false;
		else
		{
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
			bResponse = true;
		}
		return bResponse;
	}



	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM zoom)
	{
		String strUrl = null;
		switch (zoom)
		{
		// The zoom buttons map to drive codes 17 and 18 at speed 2; true is returned whenever a
		// URL was built.
		case IN: strUrl = m_strUrlRoot + "/rev.cgi?Cmd=nav&action=18&drive=17&speed=2&angle=03"; break;
		case OUT: strUrl = m_strUrlRoot + "/rev.cgi?Cmd=nav&action=18&drive=18&speed=2&angle=03"; break;
		};

		boolean bResponse;
		if (strUrl == null)
			bResponse = false;
		else
		{
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bResponse = true;
		}
		return bResponse;
	}

	@Override
	public boolean setRelay(int iChannel, boolean bOn)
	{
		// The channel argument is not used; bOn selects LIGHT=1 or 0, and success needs a non-null
		// response.
		String strUrl = m_strUrlRoot + "/rev.cgi?Cmd=nav&action=19&LIGHT=" + (bOn ? "1" : "0");

		boolean bResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000) != null;
		return bResponse;
	}
	
	@Override
	public String getRtspPlaybackUrl()
	{
		// The port is read from the RTSP_TCP line of GetUPnP.cgi, defaulting to 554 when absent or
		// 0, and a positive RTSP override then replaces it. Example: a page giving 8554 and an
		// empty override yields 8554, while an override of 600 yields 600.
		String strXmlResponse = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/GetUPnP.cgi", getUsername(), getPassword(), 15000);
		int iRtspPort = StringUtils.toint(StringUtils.getValueBetween(strXmlResponse, "RTSP_TCP = ", "\n"), 554);
		if (iRtspPort == 0)
			iRtspPort = 554;
		
		Map map = getPortOverrides();
		int iUserPort = StringUtils.toint((String)map.get("RTSP"), -1);
		if (iUserPort > 0)
			iRtspPort = iUserPort;
		
		String strUrl = m_strUrlRoot  + "/webcam";
		strUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(strUrl, iRtspPort);
		
		return CameraStubRtsp.convertHttpUrlToRtsp(strUrl,
				getUsername(), getPassword(), true, false);
	}

	@Override
	public AudioStub createAudio()
	{
		// The audio object is given this camera and the credentials, and setRetrieveVideo(true)
		// has it fetch video as well as audio.
		String strUrl = m_strUrlRoot + "/GetAudio.cgi";
		
		AudioRovioWowwee audio = new AudioRovioWowwee(this, strUrl, getUsername(), getPassword());
		audio.setRetrieveVideo(true);
		return audio;
	}
	
	
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iIndex)
	{
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iIndex);
	}
	
	
	@Override
	public boolean extraButtonKeyDown(EXTRA_LABEL labelCalled)
	{
		String strUrl = null;

		// Day and night both write register 0x14 through the debug CGI with different values; any
		// other label returns false without a request.
		switch (labelCalled)
		{

		case DAY_MODE:
			strUrl = m_strUrlRoot + "/debug.cgi?action=write_i2c&address=0x14&value=0x38";
			break;
		case NIGHT_MODE:
			strUrl = m_strUrlRoot + "/debug.cgi?action=write_i2c&address=0x14&value=0x58";
			break;
		}

		boolean bResponse;
		if (strUrl == null)
			bResponse = false;
		else
		{
			bResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000) != null;
		}
		return bResponse;
	}

	
	static final String URL_PATH_MJPEG = "/GetData.cgi";
	static final String URL_PATH_IMAGE = "/Jpeg/CamImg.jpg";
	
	
	/**
	 * Reports that frame requests differ by mode: snapshots in background, the MJPEG socket in
	 * foreground.
	 */
	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent()
	{
		return true;
	}
}
