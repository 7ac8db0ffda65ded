package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;

public class CameraGenericUrlRtspHttp extends CameraStubRtsp
{
	public static final String CAMERA_GENERIC_RTSP_HTTP = " Generic RTSP over HTTP";

	static final String TAG = CameraGenericUrlRtspHttp.class.getSimpleName();
	final static int CAPABILITIES = 69633;

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strMake, String strModel)
		{
			super(strMake, strModel, CAPABILITIES);
		}

		public PROTOCOL getProtocol()
		{
			return PROTOCOL.GENERIC_URL;
		}

		public String getComment()
		{
			return "Enter the full RTSP over HTTP URL (eg. http://x.com:80/media.sdp). If output is gray, enable Prefer Quality over Speed in More Options.";
		}
	}

	public CameraGenericUrlRtspHttp(CameraProviderInterface cameraProvider, String urlRoot, String username, String password)
	{
		super(cameraProvider, urlRoot, username, password);
		
		_iImageBufferKiloBytes = 450;
		_fMaxAnalyzeDurationMultiplier  = 3f;
	}

	@Override
	public void setBitOptions(long iOptions)
	{
		// Recomputed on every options change, so toggling PREFER_QUALITY_OVER_SPEED takes effect
		// without recreating the camera; enabling it, as getComment advises for gray output, turns
		// the skipping off.
		super.setBitOptions(iOptions);
		// if not set prefer quality, ignore initial flush of non-key frames
		_bIgnoreInitialNonKeyFrames = !isOptionSet(PerCameraBitOptions.PREFER_QUALITY_OVER_SPEED);
	}
	
	@Override
	protected String getRtspUrl(int iScaledWidth, int iScaledHeight, boolean bForeground)
	{
		return convertHttpUrlToRtsp(getUrlRoot(),getUsername(), getPassword(), false, true);
	}

}
