/*
 * Generic driver for an RTSP URL entered as over TCP: convertHttpUrlToRtsp receives the URL as
 * typed with its first flag true, and CameraStubRtsp runs the session and decoding. Buffer size,
 * analysis multiplier and non-key-frame handling are set exactly as in the UDP and HTTP variants.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;

public class CameraGenericUrlRtspTcp extends CameraStubRtsp
{
	public static final String CAMERA_GENERIC_RTSP_TCP = " Generic RTSP over TCP";

	static final String TAG = CameraGenericUrlRtspTcp.class.getSimpleName();
	final static int CAPABILITIES = 69633;

	public static class CameraProvider extends CameraStubRtsp.CameraProvider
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
			return "Enter the full RTSP over TCP URL (eg. rtsp://x.com:554/video.mp4). If output is gray, enable Prefer Quality over Speed in More Options.";
		}
	}

	public CameraGenericUrlRtspTcp(CameraProviderInterface cameraProvider, String urlRoot, String username, String password)
	{
		super(cameraProvider, urlRoot, username, password);
		
		// Set after super() so these override the base values.
		_iImageBufferKiloBytes = 450;
		_fMaxAnalyzeDurationMultiplier  = 3f;
	}
	
	@Override
	public void setBitOptions(long iOptions)
	{
		// With PREFER_QUALITY_OVER_SPEED unset the skip flag becomes true, and with it set the
		// flag becomes false, on each call.
		super.setBitOptions(iOptions);
		// if not set prefer quality, ignore initial flush of non-key frames
		_bIgnoreInitialNonKeyFrames = !isOptionSet(PerCameraBitOptions.PREFER_QUALITY_OVER_SPEED);
	}

	@Override
	protected String getRtspUrl(int iScaledWidth, int iScaledHeight, boolean bForeground)
	{
		
		// Only the URL as entered is used; the flag pair (true, false) is the same one
		// CameraGeniusSmartCam220 passes.
		return convertHttpUrlToRtsp(getUrlRoot(),getUsername(), getPassword(), true, false);
	}

}
