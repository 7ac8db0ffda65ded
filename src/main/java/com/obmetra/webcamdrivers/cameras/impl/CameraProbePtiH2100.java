/*
 * Drives a camera that offers HTTP JPEG snapshots and RTSP video, plus pan, zoom, preset and relay
 * control through admin CGI requests. getBitmap first tries JPEG through a helper MJPEG stub that
 * calls back into this class for its URLs, and records the outcome in _iHasJpeg. RTSP through the
 * parent class is used only if JPEG fails on the very first try. The RTSP port is read from the
 * camera's network settings unless an RTSP port override is set. Audio creation also depends on
 * _iHasJpeg, and lostFocus and logout are passed on to both the helper and the parent.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;

public class CameraProbePtiH2100 extends CameraStubRtsp implements CameraStubMjpeg.PathProvider, AudioFfmpeg.PlaybackUrlCallback
{
	public static final String CAMERA_PROBE_PTI_H2100 = "Secubest PTI-H2100";
	public static final String CAMERA_PROBE_DIGITAL = "Secubest ProbeDigital";
	final static String URL_PATH_IMAGE = "/cgi-bin/video.cgi";
	final static int CAPABILITIES = 4893;

	/**
	 * Other make and model names that map onto this driver's two model names.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		return new CameraProviderInterface.CompatibleMakeModel[]
		{
			new CameraProviderInterface.CompatibleMakeModel("VISIONxIP", "VISIONxIP PTI-H2100", CAMERA_PROBE_PTI_H2100),
			new CameraProviderInterface.CompatibleMakeModel("Probe", "Probe PTI-H2100", CAMERA_PROBE_PTI_H2100),
			new CameraProviderInterface.CompatibleMakeModel("Probe", "Probe ProbeDigital", CAMERA_PROBE_DIGITAL),
		};
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strMake, String strModel)
		{
			super(strMake, strModel, CAPABILITIES);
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
		
		@Override
		public String getComment()
		{
			return "Must use admin user account. Uses RTSP port for audio. Lower fps/resolution if video/audio stutters.";
		}		
	}

	/**
	 * Helper that fetches snapshots; it takes its URLs from getJpegUrl and getMjpegUrl on this
	 * object.
	 */
	public CameraStubMjpeg _cameraStubMjpeg;
	/**
	 * Tri-state: -1 means not yet tried, 1 means JPEG worked, and 0 means JPEG failed on the first
	 * try and RTSP is used from then on.
	 */
	int _iHasJpeg;

	public CameraProbePtiH2100(CameraProviderInterface providerInterface, String strHost, String strUsername, String strPassword)
	{
		super(providerInterface, strHost, strUsername, strPassword);
		_cameraStubMjpeg = new CameraStubMjpeg(providerInterface, strHost, strUsername, strPassword);
		_cameraStubMjpeg.setPathProvider(this);		
		_iHasJpeg = -1;
	}
	
	@Override
	public String getJpegUrl(int surfaceWidth, int surfaceHeight, boolean bForeground)
	{
		return m_strUrlRoot + URL_PATH_IMAGE;
	}
	
	@Override
	public String getMjpegUrl(int surfaceWidth, int surfaceHeight, boolean bForeground)
	{
		// Returns null for the MJPEG path, so only the JPEG URL is offered to the helper.
		return null;
	}

	@Override
	protected String getRtspUrl(int surfaceWidth, int surfaceHeight, boolean bForeground)
	{
		// Every call fetches the network settings page, so each RTSP URL costs one HTTP request.
		String strData = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/cgi-bin/admin/network.cgi?msubmenu=ip&action=view", getUsername(), getPassword(), 15000);
		// the port is taken from the "rtsp_port=" line of the network settings
		String strRtspPort = StringUtils.getValueBetween(strData, "rtsp_port=", "\r");
		int iRtspPort = StringUtils.toint(strRtspPort, -1);
		String strOptionRtspPort = getPortOverrides().get("RTSP");
		int iOverrideRtspPort = StringUtils.toint(strOptionRtspPort, -1);
		// A positive override replaces the port the camera reported. If neither yields a port, -1
		// remains and no RTSP URL is built.
		if (iOverrideRtspPort > 0)
			iRtspPort = iOverrideRtspPort;

		if (iRtspPort < 0)
			return null;
		
		// The camera instance is appended as-is, so instance "2" gives /channel2.
		String strUrl = m_strUrlRoot + String.format("/channel%1$s", getCamInstance());
		strUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(strUrl, iRtspPort);
		return convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
	}
	
	@Override
	public Bitmap getBitmap(int surfaceWidth, int surfaceHeight, boolean bForeground)
	{
		Bitmap bitmap = null;
		boolean fDoRtsp = true;
		// Only a first-time failure switches to RTSP. Once JPEG has worked, a later null is
		// returned as-is without trying RTSP. Once the state is 0, the JPEG attempt is skipped
		// entirely.
		if (_iHasJpeg == -1 || _iHasJpeg == 1)
		{
			bitmap = _cameraStubMjpeg.getBitmap(surfaceWidth, surfaceHeight, bForeground);
			if (bitmap != null)
			{
				fDoRtsp = false;
				_iHasJpeg = 1;
			}
			else
			{
				if (_iHasJpeg == -1)
				{
					_iHasJpeg = 0;
				}
				else
				{
					// jpeg already known to work, don't fall back to rtsp
					fDoRtsp = false;
				}
			}
		}
		
		if (fDoRtsp)
		{
			bitmap = super.getBitmap(surfaceWidth, surfaceHeight, bForeground);
		}
		return bitmap;
	}
	
	@Override
	public void lostFocus()
	{
		_cameraStubMjpeg.lostFocus();
		super.lostFocus();
	}
	
	@Override
	public void logout()
	{
		_cameraStubMjpeg.logout();
		super.logout();
	}
	
	@Override
	public boolean gotoPreset(int iPresetNum)
	{
		String strUrl = m_strUrlRoot + "/cgi-bin/admin/ptz.cgi?gotopreset=" + iPresetNum;
		return WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000) != null;
	}
	
	@Override
	public boolean panKeyDown(PanDirection dir)
	{
		String strUrl = null;
		switch (dir)
		{
			case Left: strUrl = m_strUrlRoot + "/cgi-bin/admin/ptz.cgi?move=left&speed=2"; break;
			case Right: strUrl = m_strUrlRoot + "/cgi-bin/admin/ptz.cgi?move=right&speed=2"; break;
			case Up: strUrl = m_strUrlRoot + "/cgi-bin/admin/ptz.cgi?move=up&speed=2"; break;
			case Down: strUrl = m_strUrlRoot + "/cgi-bin/admin/ptz.cgi?move=down&speed=2"; break;
		}

		boolean fPanned = false;
		if (strUrl != null)
		{
			// Wraps the move request in downCmdStart and downCmdEnd, and reports the request's
			// success to downCmdEnd.
			downCmdStart();
			boolean fSuccess = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000) != null;
			downCmdEnd(fSuccess);
			fPanned = fSuccess;
		}
		
		return fPanned;
	}
	
	@Override
	public boolean panKeyUp(PanDirection dir)
	{
		upCmdStart(250);
		String strUrl = m_strUrlRoot + "/cgi-bin/admin/ptz.cgi?move=stop";
		return WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000) != null;
	}
	
	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM zoom)
	{
		String strUrl = null;
		switch (zoom)
		{
			case IN: strUrl = m_strUrlRoot + "/cgi-bin/admin/ptz.cgi?zoom=in"; break;
			case OUT: strUrl = m_strUrlRoot + "/cgi-bin/admin/ptz.cgi?zoom=out"; break;
		}

		boolean fZoomed = false;
		if (strUrl != null)
		{
			downCmdStart();
			boolean fSuccess = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000) != null;
			downCmdEnd(fSuccess);
			fZoomed = fSuccess;
		}
		
		return fZoomed;
	}
	
	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM zoom)
	{
		String strUrl = m_strUrlRoot + "/cgi-bin/admin/ptz.cgi?zoom=stop";
		return WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000) != null;
	}
	
	@Override
	public boolean setRelay(int iIndex, boolean fOn)
	{
		// The request always addresses output1, whatever iIndex is; success requires an HTTP 200
		// status.
		String strUrl = m_strUrlRoot + "/cgi-bin/io.cgi?msubmenu=output&action=apply&output1=" + (fOn ? "1" : "0");
		int iCode = WebCamUtils.getStatusCode(strUrl, getUsername(), getPassword());
		return iCode == 200;
	}

	@Override
	public String getRtspPlaybackUrl()
	{
		// getRtspUrl does not use the size or foreground arguments, so the fixed 320x240 values
		// only fill the signature.
		return getRtspUrl(320, 240, true);
	}
	
	@Override
	public AudioStub createAudio()
	{
		AudioStub audio;
		// A value of 0 means video is coming over RTSP, so the parent's audio is used. A value of
		// -1 or 1 selects ffmpeg audio, which takes its URL from this object as the playback
		// callback.
		if (_iHasJpeg == 0)
		{
			audio = super.createAudio();
		}
		else
		{
			AudioFfmpeg audioFfmpeg = new AudioFfmpeg(this, getUsername(), getPassword());
			// Unless PREFER_QUALITY_OVER_SPEED is set, ffmpeg also retrieves video alongside the audio.
			if (!isOptionSet(PerCameraBitOptions.PREFER_QUALITY_OVER_SPEED))
			{
				audioFfmpeg.setRetrieveVideo(true);
			}
			audio = audioFfmpeg;
		}
		return audio;
	}
}
