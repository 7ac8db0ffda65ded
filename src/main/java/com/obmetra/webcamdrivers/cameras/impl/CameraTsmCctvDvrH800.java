/*
 * Drives a DVR that serves one JPEG snapshot per channel from a single CGI path, using the MJPEG
 * base class to fetch it. The user's channel field is turned into the zero-based ch parameter of
 * that path. The constructor sets two base-class flags, so they are in force before any image is
 * requested.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraTsmCctvDvrH800 extends CameraStubMjpeg {
	public static final String CAMERA_TSM_DVRH800 = "TSM CCTVDVRH800";
	public static final String CAMERA_ICATCH_SDVR_411S = "iCatch SDVR 411S";
	public static final String CAMERA_ADT_DYK4500 = "ADT DYK4500";
	public static final String CAMERA_ARCVISION_ARC19220 = "ArcVision ARC-19220";
	public static final String CAMERA_DVRUSA_VIEWMASTER = "DVRUSA Viewmaster Series";
	public static final String CAMERA_GTEC_GT904H = "GTEC GT904H";
	public static final String CAMERA_A_H264_WEB = "Aposonic A H.264 w/ Web Port";
	public static final String CAMERA_GKB_R_DVR = "GKB R Series DVR";
	public static final String CAMERA_RAYVISION_RVH = "Rayvision RVH DVR";
	public static final String CAMERA_GADSPOT_GS2102 = "Gadspot GS2102";
	public static final String CAMERA_SECURITY_LABS_SLD264 = "Security Labs SLD264";
	public static final String CAMERA_YOKO_IVR0422 = "Yoko Tech IV-R0422";
	public static final String CAMERA_TOPICA_TP_S26404DR = "Topica TP-S26404DR";

	final static String TAG = "CameraTsmCctvDvrH800";
	
	final static int CAPABILITIES = 17;
	
	/**
	 * Maps further makes and models onto this driver's model constants, so each listed device uses
	 * the same snapshot URL scheme.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("iCatch", "iCatch DR16-Z8V4X", CAMERA_ICATCH_SDVR_411S),
				new CameraProviderInterface.CompatibleMakeModel("Planet", "Planet DVR1672", CAMERA_TSM_DVRH800),
				new CameraProviderInterface.CompatibleMakeModel("SmartWatch", "SmartWatch Eco 4/8/16", CAMERA_TSM_DVRH800),
				new CameraProviderInterface.CompatibleMakeModel("Digital ID View", "Digital ID View IV-*ECO", CAMERA_TSM_DVRH800),
				new CameraProviderInterface.CompatibleMakeModel("Digital ID View", "Digital ID View IV-HD", CAMERA_TSM_DVRH800),
				new CameraProviderInterface.CompatibleMakeModel("Android", "iWatch Pro", CAMERA_TSM_DVRH800),
				new CameraProviderInterface.CompatibleMakeModel("Android", "Bubo Bubo", CAMERA_TSM_DVRH800),
				new CameraProviderInterface.CompatibleMakeModel("ArcVision", "ArcVision ARC-19226", CAMERA_ARCVISION_ARC19220),
				new CameraProviderInterface.CompatibleMakeModel("DigitalNet", "DigitalNet DN264-HDSDI", CAMERA_TSM_DVRH800),
				new CameraProviderInterface.CompatibleMakeModel("GTC", "GTC 2/9 Series", CAMERA_TSM_DVRH800),
				new CameraProviderInterface.CompatibleMakeModel("Lupus", "Lupus LE 800+", CAMERA_GADSPOT_GS2102),
				new CameraProviderInterface.CompatibleMakeModel("iCatch", "iWatch DVR", CAMERA_ICATCH_SDVR_411S),
		};
	}
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCameraMake, String strCameraMakeModel) {
			super(strCameraMake, strCameraMakeModel, CAPABILITIES);
		}
	}
	
	/**
	 * Format slot 1 takes the zero-based channel number computed in getJpegUrl.
	 */
	static final String URL_PATH_IMAGE = "/cgi-bin/net_jpeg.cgi?ch=%1$d";
	
	public CameraTsmCctvDvrH800(CameraProviderInterface objProvider, String strIp, String strUsername, String strPassword) {
		super(objProvider, strIp, strUsername, strPassword);
		
		// Both flags are set for every instance of this driver, whatever model it was created for.
		_bCloseMjpegIfSingleImage = true;
		_bSynchronizeAccess = true;
	}
	
	/**
	 * Reports that frames may need deinterlacing, unconditionally, for every channel and model
	 * this driver serves.
	 */
	@Override
	public boolean needsPossibleDeinterlace() {
		return true;
	}
	
	@Override
	protected String getJpegUrl(int iWidth, int iHeight, boolean bForeground) {
		// User channels count from 1 while the ch parameter counts from 0. Channel 1 gives ch=0
		// and channel 4 gives ch=3; an empty or non-numeric field falls back to 1 and so to ch=0.
		int iCamMap = StringUtils.toint(m_strCamInstance, 1) - 1;
		return m_strUrlRoot + String.format(URL_PATH_IMAGE, iCamMap);
	}
}
