package com.obmetra.webcamdrivers.cameras;

import com.obmetra.webcamdrivers.cameras.impl.*;

/**
 * Registry block of the drivers in impl/ named CameraP* to CameraZ*: each provider with its category and
 * make/model (see CameraFactory's constructor).
 */
class CameraRegistryPtoZ {
	static void register(CameraFactory factory) {
		factory.addProvider(new CameraPanasonicBlKxSeries.CameraProvider("Panasonic", CameraPanasonicBlKxSeries.CAMERA_BL));
		factory.addProvider(new CameraPanasonicBlKxSeries.CameraProvider("Panasonic", CameraPanasonicBlKxSeries.CAMERA_KX));
		factory.addProvider(new CameraPanasonicBlKxSeries.CameraProvider("Panasonic", CameraPanasonicBlKxSeries.CAMERA_BB));
		factory.addProvider(new CameraPanasonicBlKxSeries.CameraProvider("Panasonic", CameraPanasonicBlKxSeries.CAMERA_BB_HCM547));
		factory.addProvider(new CameraSony.CameraProvider("Sony", CameraSony.CAMERA_SONY_SNC_RZ25));
		factory.addProvider(new CameraSony.CameraProvider("Sony", CameraSony.CAMERA_SONY_IP_CAM));
		factory.addProvider(new CameraSony.CameraProvider("Sony", CameraSony.CAMERA_SONY_WEB_CAM));
		factory.addProvider(new CameraStubRtspManualOverHttp.CameraProvider(CameraStubRtspManualOverHttp.CAMERA_GENERIC_RTSP_HTTP_MANUAL, CameraStubRtspManualOverHttp.CAMERA_GENERIC_RTSP_HTTP_MANUAL));
		factory.addProvider(new CameraStubRtspManualOverTcp.CameraProvider(CameraStubRtspManualOverTcp.CAMERA_GENERIC_RTSP_TCP_MANUAL, CameraStubRtspManualOverTcp.CAMERA_GENERIC_RTSP_TCP_MANUAL));
	}
}
