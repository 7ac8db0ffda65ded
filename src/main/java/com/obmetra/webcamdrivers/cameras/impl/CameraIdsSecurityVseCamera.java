/*
 * Takes snapshots from /jpeg.cgi, while audio, and optionally video, come from an RTSP H.264
 * stream. Its port can be changed through the single "RTSP" port override, and 554 is used when
 * none is set.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;

public class CameraIdsSecurityVseCamera extends CameraStubMjpeg
{
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String make, String model)
		{
			super(make, model, CAPABILITIES);
		}

		@Override
		public int getPortOverrideCount()
		{
			// One override slot is offered; getPortOverrideName labels it "RTSP", which is the key
			// createAudio looks up.
			return 1;
		}

		@Override
		public String getPortOverrideName(int index)
		{
			return "RTSP";
		}

		@Override
		public boolean isDvr()
		{
			return false;
		}

		@Override
		public String getComment()
		{
			return "Audio uses the RTSP port 554.";
		}
	}

	public static final String CAMERA_IDS_VSE_CAMERA = "IDS VSE Camera";
	final static String URL_PATH_IMAGE = "/jpeg.cgi";
	final static int CAPABILITIES = 4113;

	public CameraIdsSecurityVseCamera(CameraProviderInterface cpi, String strUrlRoot, String username, String password)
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
	public AudioStub createAudio()
	{
		// Ch.# is 1-based with 1 as the default. Ch.# "1" gives index 0 and "/h264", while Ch.#
		// "3" gives index 2 and "/h264_2".
		int iChannelIndex = StringUtils.toint(m_strCamInstance, 1) - 1;
		// The "RTSP" override value is parsed as the port, with 554 passed as the default.
		int rtspPort = StringUtils.toint(getPortOverrides().get("RTSP"), 554);

		// first channel uses the main stream, others the second stream
		String strUrl = m_strUrlRoot + (iChannelIndex == 0 ? "/h264" : "/h264_2");
		// The port is applied to the http-form URL first, then the scheme is converted with
		// credentials, so the port survives into the rtsp URL.
		strUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(strUrl, rtspPort);
		strUrl = CameraStubRtsp.convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
		AudioFfmpeg audio = new AudioFfmpeg(strUrl, getUsername(), getPassword());
		// Video is also retrieved from the RTSP session unless PREFER_QUALITY_OVER_SPEED is set.
		if (!isOptionSet(PerCameraBitOptions.PREFER_QUALITY_OVER_SPEED))
			audio.setRetrieveVideo(true);
		return audio;
	}
}
