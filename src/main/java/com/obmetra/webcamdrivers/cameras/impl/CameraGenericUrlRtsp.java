/*
 * Generic RTSP driver that treats the URL the user entered as the full stream address and hands
 * it, with credentials, to CameraStubRtsp, which does the streaming and decoding. It only tunes
 * that base class: a larger image buffer, a longer analysis window, and whether non-key frames at
 * the start of a stream are skipped, which depends on the per-camera options.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;

public class CameraGenericUrlRtsp extends CameraStubRtsp
{
	// ok, this one is not a normal driver. just enter the full rtsp url
	public static final String CAMERA_GENERIC_RTSP = " Generic RTSP over UDP";

	static final String TAG = CameraGenericUrlRtsp.class.getSimpleName();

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
			return "Enter the full RTSP over UDP URL (eg. rtsp://x.com:554/video.mp4). If output is gray, enable Prefer Quality over Speed in More Options.";
		}
	}

	public CameraGenericUrlRtsp(CameraProviderInterface cameraProvider, String urlRoot, String username, String password)
	{
		super(cameraProvider, urlRoot, username, password);
		
		// Assigned after super() so these replace whatever the base constructor left; the TCP and
		// HTTP variants use the same 450 and 3x values.
		_iImageBufferKiloBytes = 450; 
		_fMaxAnalyzeDurationMultiplier  = 3f;
	}
	
	@Override
	public void setBitOptions(long iOptions)
	{
		super.setBitOptions(iOptions);
		
		// if not set prefer quality, ignore initial flush of non-key frames
		_bIgnoreInitialNonKeyFrames = !isOptionSet(PerCameraBitOptions.PREFER_QUALITY_OVER_SPEED);
	}

	@Override
	protected String getRtspUrl(int iScaledWidth, int iScaledHeight, boolean bForeground)
	{
		// Width, height and foreground play no part; both flags are false here, while the TCP
		// variant passes true first and the HTTP variant passes true second.
		return convertHttpUrlToRtsp(getUrlRoot(), getUsername(), getPassword(), false, false);
	}

}
