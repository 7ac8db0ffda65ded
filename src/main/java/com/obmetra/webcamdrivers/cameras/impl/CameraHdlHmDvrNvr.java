/*
 * Streams over RTSP from a URL built from the camera instance and passed with the credentials to
 * convertHttpUrlToRtsp. It also lists compatible make and model entries that reuse this driver's
 * model name.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraHdlHmDvrNvr extends CameraStubRtsp
{
	final static String TAG = "CameraHdlHmDvrNvr";
	
	public final static String CAMERA_LOREX_LHB906 = "Lorex LHB906";
	public final static String CAMERA_HDL_DVRHM_NVRHM = "HDL DVR-HM / NVR-HM";
	final static int CAPABILITIES = 4113;

	final static String URL_PATH_RTSP = "/h264/ch%1$s/main/av_stream";
	
	public CameraHdlHmDvrNvr(CameraProviderInterface camProv, String strUrlRoot, String strUser, String strPassword)
	{
		super(camProv, strUrlRoot, strUser, strPassword);
		
		_bIgnoreInitialNonKeyFrames = false;
	}
	
	@Override
	protected String getRtspUrl(int iWidth, int iHeight, boolean bForeground)
	{
		String strInstance = getCamInstance();
		// For instance "2" the path is "/h264/ch2/main/av_stream", appended to m_strUrlRoot before
		// RTSP conversion.
		return convertHttpUrlToRtsp(m_strUrlRoot + String.format(URL_PATH_RTSP, strInstance), getUsername(), getPassword(), true, false);
	}
	
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		// Both compatible entries map to CAMERA_HDL_DVRHM_NVRHM, so they are served by this
		// driver.
		return new CameraProviderInterface.CompatibleMakeModel[] { new CameraProviderInterface.CompatibleMakeModel("SnapAV", "SnapAV LUM-500", CAMERA_HDL_DVRHM_NVRHM), new CameraProviderInterface.CompatibleMakeModel("Annke", "Annke DW81KD", CAMERA_HDL_DVRHM_NVRHM) };
	}

	public static class CameraProvider extends CameraStubRtsp.CameraProvider
	{
		public CameraProvider(String strMake, String strModel)
		{
			super(strMake, strModel, CAPABILITIES);
		}
	}
}
