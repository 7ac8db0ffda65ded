/*
 * Drives the camera through its /operator CGI paths. Video comes from fixed JPEG and MJPEG URLs,
 * camctrl.cgi requests handle presets, pan and zoom, and the audio path depends on whether Ch.# is
 * set. Each control action is a single text GET with a 15000 timeout, and it counts as success
 * whenever any reply text comes back, without inspecting the body.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraIcyBoxIbCam200x extends CameraStubMjpeg
{
	final static String TAG = "CameraIcyBoxIbCam200x";

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String make, String model)
		{
			super(make, model, CAPABILITIES);
		}

		@Override
		public String getComment()
		{
			return "Requires operator/admin account. Select 'ulaw' in camera audio setting. Enter stream number in Ch.# field.";
		}

		@Override
		public boolean isDvr()
		{
			return false;
		}
	}

	public static final String CAMERA_ICYBOX_IBCAM200X = "Icy Box IB-CAM200x";
	public static final String CAMERA_IMEGE_CAMERA = "iMege B1/G1/D1/B2/G2/V2/M2/B3/G3/N3";
	final static String URL_PATH_IMAGE = "/operator/get_jpeg.cgi";
	/**
	 * The MJPEG URL is fixed to channel=1&video=0, so in this class Ch.# affects only audio.
	 */
	final static String URL_PATH_MJPEG = "/operator/get_video.cgi?channel=1&video=0";
	final static int CAPABILITIES = 20765;

	/**
	 * Adds one more make/model entry that maps to the CAMERA_ICYBOX_IBCAM200X name.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		return new CameraProviderInterface.CompatibleMakeModel[]
				{
						new CameraProviderInterface.CompatibleMakeModel("Icy Box", "Icy Box IB-CAM-B321x", CAMERA_ICYBOX_IBCAM200X)
				};
	}

	public CameraIcyBoxIbCam200x(CameraProviderInterface cpi, String strUrlRoot, String username, String password)
	{
		super(cpi, strUrlRoot, username, password);
	}

	@Override
	protected String getJpegUrl(int width, int height, boolean bForeground)
	{
		String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
		return strUrl;
	}

	@Override
	protected String getMjpegUrl(int width, int height, boolean bForeground)
	{
		String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
		return strUrl;
	}

	/**
	 * presetId is appended unchecked, and the result is true for any non-null reply.
	 */
	@Override
	public boolean gotoPreset(int presetId)
	{
		String strUrl = m_strUrlRoot + "/operator/camctrl.cgi?go_preset=" + presetId;
		String strResult = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return (strResult != null);
	}

	/**
	 * Only the four listed directions map to a move URL; a direction with no case leaves strUrl
	 * null and returns false without a request.
	 */
	@Override
	public boolean panKeyDown(PanDirection panDirection)
	{
		String strUrl = null;
		switch (panDirection)
		{
			case Left:
				strUrl = m_strUrlRoot + "/operator/camctrl.cgi?move=left";
				break;
			case Right:
				strUrl = m_strUrlRoot + "/operator/camctrl.cgi?move=right";
				break;
			case Up:
				strUrl = m_strUrlRoot + "/operator/camctrl.cgi?move=up";
				break;
			case Down:
				strUrl = m_strUrlRoot + "/operator/camctrl.cgi?move=down";
				break;
		}
		if (strUrl != null)
		{
			String strResult = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			return (strResult != null);
		}
		return false;
	}

	/**
	 * A zoom value other than IN or OUT sends nothing and returns false.
	 */
	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM zoom)
	{
		String strUrl = null;
		switch (zoom)
		{
			case IN:
				strUrl = m_strUrlRoot + "/operator/camctrl.cgi?zoom=in";
				break;
			case OUT:
				strUrl = m_strUrlRoot + "/operator/camctrl.cgi?zoom=out";
				break;
		}
		if (strUrl != null)
		{
			String strResult = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			return (strResult != null);
		}
		return false;
	}

	/**
	 * With an empty Ch.#, AudioIcyBoxIbCam200x handles audio. Otherwise playback uses the /streamN
	 * path, and sending goes to send_audio.cgi. For example, Ch.# "2" gives root + "/stream2".
	 */
	@Override
	public AudioStub createAudio()
	{
		AudioStub audio;
		if (StringUtils.isEmpty(m_strCamInstance))
		{
			audio = new AudioIcyBoxIbCam200x(m_strUrlRoot, getUsername(), getPassword());
		}
		else
		{
			// RTSP stream for playback, separate CGI for sending audio
			String strUrl = m_strUrlRoot + String.format("/stream%1$s", getCamInstance());
			String strRecordUrl = m_strUrlRoot + "/operator/send_audio.cgi";
			// This playback object is set to retrieve video as well, and it is passed into the
			// RecordPart that becomes its record-only delegate, so both directions share one audio
			// instance.
			audio = new AudioRtspFfmpeg(strUrl, getUsername(), getPassword());
			((AudioRtspFfmpeg) audio).setRetrieveVideo(true);
			((AudioRtspFfmpeg) audio)
					.setRecordOnlyDelegate(new AudioIcyBoxIbCam200x.RecordPart(audio, strRecordUrl, getUsername(), getPassword()));
		}
		return audio;
	}
}
