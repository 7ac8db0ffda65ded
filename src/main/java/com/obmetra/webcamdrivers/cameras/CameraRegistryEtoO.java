package com.obmetra.webcamdrivers.cameras;

import com.obmetra.webcamdrivers.cameras.impl.*;

/**
 * Registry block of the drivers in impl/ named CameraE* to CameraO*: each provider with its category and
 * make/model (see CameraFactory's constructor).
 */
class CameraRegistryEtoO {
	static void register(CameraFactory factory) {
		factory.addProvider(new CameraGenericUrlImage.CameraProvider());
		factory.addProvider(new CameraGenericUrlFfmpeg.CameraProvider(CameraGenericUrlFfmpeg.CAMERA_GENERIC_FFMPEG, CameraGenericUrlFfmpeg.CAMERA_GENERIC_FFMPEG));
		factory.addProvider(new CameraFoscamFiSeries.CameraProvider("Foscam", CameraFoscamFiSeries.CAMERA_FOSCAM_FI8908W));
		factory.addProvider(new CameraFoscamFiSeries.CameraProvider("Foscam", CameraFoscamFiSeries.CAMERA_FOSCAM_FI8910W));
		factory.addProvider(new CameraFoscamFiSeries.CameraProvider("Foscam", CameraFoscamFiSeries.CAMERA_FOSCAM_FI8918W));
		factory.addProvider(new CameraFoscamFiSeries.CameraProvider("Foscam", CameraFoscamFiSeries.CAMERA_FOSCAM_FI8905W));
		factory.addProvider(new CameraFoscamFiSeries.CameraProvider("Foscam", CameraFoscamFiSeries.CAMERA_FOSCAM_FI8904W));
		factory.addProvider(new CameraFoscamFiSeries.CameraProvider("INSTAR", CameraFoscamFiSeries.CAMERA_INSTAR_IN3010));
		factory.addProvider(new CameraFoscamFiSeries.CameraProvider("INSTAR", CameraFoscamFiSeries.CAMERA_INSTAR_IN_SERIES));
		factory.addProvider(new CameraFoscamFiSeries.CameraProvider("INSTAR", CameraFoscamFiSeries.CAMERA_INSTAR_IN4010_V2));
		factory.addProvider(new CameraFoscamFiSeries.CameraProvider("Tenvis", CameraFoscamFiSeries.CAMERA_TENVIS_IP602W));
		factory.addProvider(new CameraFoscamFiSeries.CameraProvider("Tenvis", CameraFoscamFiSeries.CAMERA_TENVIS_PT7131W));
		factory.addProvider(new CameraFoscamFiSeries.CameraProvider("Tenvis", CameraFoscamFiSeries.CAMERA_TENVIS_MINI319));
		factory.addProvider(new CameraFoscamFiSeries.CameraProvider("Tenvis", CameraFoscamFiSeries.CAMERA_TENVIS_JPT3815));
		factory.addProvider(new CameraFoscamFiSeries.CameraProvider("Elro", CameraFoscamFiSeries.CAMERA_ELRO_C903IP));
		factory.addProvider(new CameraFoscamFiSeries.CameraProvider("Elro", CameraFoscamFiSeries.CAMERA_ELRO_C704IP));
		factory.addProvider(new CameraFoscamFiSeries.CameraProvider(CameraProviderInterface.CATEGORY_NO_BRAND, CameraFoscamFiSeries.CAMERA_IPCAM1_2));
		factory.addProvider(new CameraFoscamFiSeries.CameraProvider("HooToo", CameraFoscamFiSeries.CAMERA_HOOTOO_IPCAM));
		factory.addProvider(new CameraFoscamFiSeries.CameraProvider("HooToo", CameraFoscamFiSeries.CAMERA_HOOTOO_HTIP006N));
		factory.addProvider(new CameraFoscamFiSeries.CameraProvider("Apexis", CameraFoscamFiSeries.CAMERA_APEXIS_APM_J011));
		factory.addProvider(new CameraFoscamFiSeries.CameraProvider("Apexis", CameraFoscamFiSeries.CAMERA_APEXIS_J8015));
		factory.addProvider(new CameraFoscamFiSeries.CameraProvider("Apexis", CameraFoscamFiSeries.CAMERA_APEXIS_J_SERIES));
		factory.addProvider(new CameraFoscamFiSeries.CameraProvider("EasyN", CameraFoscamFiSeries.CAMERA_EASYN_FS613));
		factory.addProvider(new CameraFoscamFiSeries.CameraProvider("EasyN", CameraFoscamFiSeries.CAMERA_EASYN_FM1BF));
		factory.addProvider(new CameraFoscamFiSeries.CameraProvider("EasySE", CameraFoscamFiSeries.CAMERA_EASYSE_FBNI));
		factory.addProvider(new CameraFoscamFiSeries.CameraProvider("Storage Options", CameraFoscamFiSeries.CAMERA_STORAGE_OPTIONS_SON_IPC1));
		factory.addProvider(new CameraFoscamFiSeries.CameraProvider("Heden", CameraFoscamFiSeries.CAMERA_HEDEN_CAMHED04IP));
		factory.addProvider(new CameraFoscamFiSeries.CameraProvider("iCam", CameraFoscamFiSeries.CAMERA_ICAM_I908W));
		factory.addProvider(new CameraFoscamFiSeries.CameraProvider("X10", CameraFoscamFiSeries.CAMERA_X10_AIRSIGHT));
		factory.addProvider(new CameraFoscamFiSeries.CameraProvider("Swann", CameraFoscamFiSeries.CAMERA_SWANN_ADS440));
		factory.addProvider(new CameraFoscamFiSeries.CameraProvider("Loftek", CameraFoscamFiSeries.CAMERA_LOFTEK_SENTINEL_D2_D3));
		factory.addProvider(new CameraFoscamFiSeries.CameraProvider("7Links", CameraFoscamFiSeries.CAMERA_7LINKS_PX3615));
		factory.addProvider(new CameraFoscamFiSeries.CameraProvider("PROCCTV", CameraFoscamFiSeries.CAMERA_PROCCTV_CAMVIEW_J002));
		factory.addProvider(new CameraFoscamFiSeries.CameraProvider("PROCCTV", CameraFoscamFiSeries.CAMERA_PROCCTV_PETZVIEW));
		factory.addProvider(new CameraFoscamFiSeries.CameraProvider("EZCam", CameraFoscamFiSeries.CAMERA_EZCAM_PT_V1));
		factory.addProvider(new CameraFoscamFiSeries.CameraProvider("Dericam", CameraFoscamFiSeries.CAMERA_DERICAM_M801W));
		factory.addProvider(new CameraFoscamFiSeries.CameraProvider("Dericam", CameraFoscamFiSeries.CAMERA_DERICAM_M_SERIES));
		factory.addProvider(new CameraFoscamFiSeries.CameraProvider("Wansview", CameraFoscamFiSeries.CAMERA_WANSVIEW_NC541));
		factory.addProvider(new CameraFoscamFiSeries.CameraProvider("Maginon", CameraFoscamFiSeries.CAMERA_MAGINON_SUPRA_IPC1_10_100));
		factory.addProvider(new CameraFoscamFiSeries.CameraProvider("iCam", CameraFoscamFiSeries.CAMERA_ICAM_I918W));
		factory.addProvider(new CameraFoscamFiSeries.CameraProvider("Smarthome", CameraFoscamFiSeries.CAMERA_SMARTHOME_75790));
		factory.addProvider(new CameraFoscamFiSeries.CameraProvider("Acromedia", CameraFoscamFiSeries.CAMERA_ACROMEDIA_INEX));
		factory.addProvider(new CameraFoscamFiSeries.CameraProvider("Polaroid", CameraFoscamFiSeries.CAMERA_POLAROID_IP300B));
		factory.addProvider(new CameraFoscamFiSeries.CameraProvider("Eminent", CameraFoscamFiSeries.CAMERA_EMINENT_EM6564));
		factory.addProvider(new CameraFoscamFiSeries.CameraProvider("CVLM", CameraFoscamFiSeries.CAMERA_CVLM_133));
		factory.addProvider(new CameraFoscamFiSeries.CameraProvider("Wanscam", CameraFoscamFiSeries.CAMERA_WANSCAM_AJC2WA_C198));
		factory.addProvider(new CameraFoscamFiSeries.CameraProvider("Loftek", CameraFoscamFiSeries.CAMERA_LOFTEK_CXS_2200));
		factory.addProvider(new CameraFoscamFiSeries.CameraProvider("Loftek", CameraFoscamFiSeries.CAMERA_LOFTEK_CXS_3200));
		factory.addProvider(new CameraFoscamFiSeries.CameraProvider("Vonnic", CameraFoscamFiSeries.CAMERA_VONNIC_C907IP));
		factory.addProvider(new CameraFoscamFiSeries.CameraProvider("Solwise", CameraFoscamFiSeries.CAMERA_SOLWISE_SEC_C1062));
		factory.addProvider(new CameraFoscamFiSeries.CameraProvider("Zmodo", CameraFoscamFiSeries.CAMERA_ZMODO_CM_I11123BK));
		factory.addProvider(new CameraMjpgStreamer.CameraProvider("MJPG-Streamer", CameraMjpgStreamer.CAMERA_MJPG_STREAMER));
		factory.addProvider(new CameraNuSpectraType3.CameraProvider("NuSpectra", CameraNuSpectraType3.CAMERA_NUSPECTRA_TYPE3));
	}
}
