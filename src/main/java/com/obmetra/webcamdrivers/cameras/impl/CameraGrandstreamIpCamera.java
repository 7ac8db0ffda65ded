/*
 * Maps the Ch.# field of Grandstream IP cameras to URLs for JPEG snapshots, MJPEG streams and RTSP
 * playback, on top of the CameraGrandstreamVideoServer driver. JPEG and MJPEG use one stream-index
 * mapping that depends on foreground or background use. RTSP playback subtracts one from the field
 * directly, and a per-camera option can force it to channel 4. The provider reports these cameras
 * as not DVRs.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;

public class CameraGrandstreamIpCamera extends CameraGrandstreamVideoServer
{
	public static final String CAMERA_LEGRAND_CM7100 = "Legrand CM7100";
	public static final String CAMERA_HUACAM_HCV = "Huacam HCV IP Camera";
	public static final String CAMERA_GRANDSTREAM_GXV3610_FHD_v2 = "Grandstream GXV3610_FHD v2";
	public static final String CAMERA_GRANDSTREAM_IP_CAMERA_3 = "Grandstream IP Camera (3)";
	public static final String CAMERA_GRANDSTREAM_GXV3611 = "Grandstream GXV3611";
	public static final String CAMERA_GRANDSTREAM_IP_CAMERA = "Grandstream IP Camera";
	
	/**
	 * Extra makes that use the Huacam entry of this driver.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		CameraProviderInterface.CompatibleMakeModel[] acmm =
		{
			new CameraProviderInterface.CompatibleMakeModel("Inesun", "Inesun INS-HDIPCAM04", CAMERA_HUACAM_HCV),
			new CameraProviderInterface.CompatibleMakeModel("Wi8", "Wi8 OM13", CAMERA_HUACAM_HCV),
		};
		
		return acmm;
	}
	
	public static class CameraProvider extends CameraGrandstreamVideoServer.CameraProvider
	{
		public CameraProvider(String strMake, String strModel)
		{
			super(strMake, strModel);
		}
		
		@Override
		public boolean isDvr()
		{
			// The provider inherits from the video server provider, but it reports these cameras
			// as not being DVRs.
			return false;
		}
		
		@Override
		public String getComment()
		{
			return "Enter stream in Ch.# field. Select MJPEG for stream in camera settings. Lower resolution/framerate if video/audio stutters. Data port must be accessible for ptz or audio.";
		}
	}
	
	public CameraGrandstreamIpCamera(CameraProviderInterface prov, String strUrlRoot, String strUsername, String strPassword)
	{
		super(prov, strUrlRoot, strUsername, strPassword);
	}
	
	/**
	 * Maps the one-based Ch.# field to a stream index. Background requests always use 4. Foreground ones
	 * use 4 only when the field is 5 or unset, and 0 otherwise. For example, field "2" in the foreground
	 * gives 0.
	 */
	int getJpegMjpegCamInstance(boolean bForeground)
	{
		// The default of 5 becomes index 4 after one is subtracted, which is the unset case in the
		// description above.
		int iCamInstance = StringUtils.toint(m_strCamInstance, 5) -1;
		if (!bForeground)
			iCamInstance = 4;
		else if (iCamInstance != 4)
			iCamInstance = 0;
		
		return iCamInstance;
	}
	
	@Override
	protected String getJpegUrl(int iMaxWidth, int iMaxHeight, boolean bForeground)
	{
		// The selected model name is compared against the constants above to decide whether a
		// snapshot path exists.
		String strGrandsteamIpCamera = getProvider().getCameraMakeModel();
		String strUrl;
		if (CAMERA_GRANDSTREAM_IP_CAMERA_3.equals(strGrandsteamIpCamera)
		|| CAMERA_GRANDSTREAM_GXV3610_FHD_v2.equals(strGrandsteamIpCamera)) {
			// These two models get no snapshot URL from this method.
			strUrl = null;
		}
		else {
			int iCamInstance = getJpegMjpegCamInstance(bForeground);
			// Field "2" in the foreground gives "/snapshot/view0.jpg", and a background request
			// always gives "/snapshot/view4.jpg".
			strUrl = m_strUrlRoot +String.format("/snapshot/view%1$d.jpg", iCamInstance);
		}
		return strUrl;
	}
	
	@Override
	protected String getMjpegUrl(int iMaxWidth, int iMaxHeight, boolean bForeground)
	{
		int iCamInstance = getJpegMjpegCamInstance(bForeground);
		// Uses the same index as the snapshot, so field "5" in the foreground gives channel=4.
		return m_strUrlRoot +String.format("/goform/stream?cmd=get&channel=%1$d", iCamInstance);
	}

	@Override
	public String getRtspPlaybackUrl()
	{
		String strUrl = null;
		// Unlike the JPEG/MJPEG mapping, the field is used directly here: field "2" gives "/1".
		// PREFER_QUALITY_OVER_SPEED forces channel 4.
		int iChannel = StringUtils.toint(m_strCamInstance, 5) -1;
		if (isOptionSet(PerCameraBitOptions.PREFER_QUALITY_OVER_SPEED))
			iChannel = 4;
		
		// The "/channel" path and _iDataPort go to changeToOptionalRtspTcpUdpAndPort, and its
		// result is turned into an rtsp URL that includes the credentials.
		String strOptionalUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(m_strUrlRoot+String.format("/%1$d", iChannel), _iDataPort);
		strUrl = CameraStubRtsp.convertHttpUrlToRtsp(strOptionalUrl, getUsername(), getPassword(), true, false);
		return strUrl;
	}
}
