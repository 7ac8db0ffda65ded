/*
 * RTSP variant of the same camera. Video comes from the /streamN path converted to an rtsp URL
 * with credentials. It uses the same camctrl.cgi GETs for presets, pan and zoom, and sends audio
 * through a RecordPart that is created on first use and kept in the inherited _recordPart field.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraIcyBoxIbCam200xRtsp extends CameraStubRtsp
{
	final static String TAG = "CameraIcyBoxIbCam200xRtsp";

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String make, String model)
		{
			super(make, model, CAPABILITIES);
		}

		@Override
		public String getComment()
		{
			return "Requires operator/admin account. Enter stream number in Ch.# field.";
		}

		@Override
		public boolean isDvr()
		{
			return false;
		}
	}

	public static final String CAMERA_ICYBOX_IBCAM200X_RTSP = "Icy Box IB-CAM200x RTSP";
	public static final String CAMERA_IMEGE_RTSP_CAMERA = "iMege RTSP B1/G1/D1/B2/G2/V2/M2/B3/G3/N3";
	final static int CAPABILITIES = 20765;

	/**
	 * Two extra make/model entries both map to the RTSP driver name.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		return new CameraProviderInterface.CompatibleMakeModel[]
				{
						new CameraProviderInterface.CompatibleMakeModel("2M", "2M IB-CAM-G22xx", CAMERA_ICYBOX_IBCAM200X_RTSP),
						new CameraProviderInterface.CompatibleMakeModel("Icy Box", "Icy Box IB-CAM-B321x RTSP", CAMERA_ICYBOX_IBCAM200X_RTSP)
				};
	}

	public CameraIcyBoxIbCam200xRtsp(CameraProviderInterface cpi, String strUrlRoot, String username, String password)
	{
		super(cpi, strUrlRoot, username, password);
	}

	@Override
	protected String getRtspUrl(int width, int height, boolean bForeground)
	{
		// Ch.# is inserted unchanged. For example, "1" gives root + "/stream1" before the scheme
		// is converted with the username and password.
		String strUrl = m_strUrlRoot + String.format("/stream%1$s", getCamInstance());
		strUrl = convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), false, true);
		return strUrl;
	}

	@Override
	public boolean gotoPreset(int presetId)
	{
		// Succeeds whenever any reply text comes back; the body is not checked.
		String strUrl = m_strUrlRoot + "/operator/camctrl.cgi?go_preset=" + presetId;
		String strResult = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return (strResult != null);
	}

	@Override
	public boolean panKeyDown(PanDirection panDirection)
	{
		// Stays null for a direction with no case, which returns false with no request sent.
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

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM zoom)
	{
		// Only IN and OUT produce a URL; anything else returns false.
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

	@Override
	public void recordAudioInitialize(AudioStub audioRecord)
	{
		// The RecordPart is built once, bound to the first audioRecord passed. Later calls reuse
		// it but still hand the new audioRecord to its recordAudioInitialize.
		if (_recordPart == null)
		{
			String strRecordUrl = m_strUrlRoot + "/operator/send_audio.cgi";
			_recordPart = new AudioIcyBoxIbCam200x.RecordPart(audioRecord, strRecordUrl, getUsername(), getPassword());
		}
		_recordPart.recordAudioInitialize(audioRecord);
	}
}
