package com.obmetra.webcamdrivers.cameras;

import com.obmetra.webcamdrivers.cameras.impl.*;

/**
 * Registry block of the drivers in impl/ named Audio*, Camera1*, Camera4* and CameraA* to CameraD*: each provider with its category and
 * make/model (see CameraFactory's constructor).
 */
class CameraRegistryAtoD {
	static void register(CameraFactory factory) {
		factory.addProvider(new CameraAxis.CameraProvider("Axis", CameraAxis.CAMERA_AXIS_IP_CAM));
		factory.addProvider(new CameraAxis.CameraProvider("Axis", CameraAxis.CAMERA_AXIS_RTSP_CAM));
		factory.addProvider(new CameraAxis.CameraProvider("Axis", CameraAxis.CAMERA_AXIS_WEB_CAM));
		factory.addProvider(new CameraCanonSharedCam.CameraProvider("Canon", CameraCanonSharedCam.CAMERA_CANON_SHARED_WEB_CAM));
		factory.addProvider(new CameraCanonSharedCam.CameraProvider("NuSpectra", CameraCanonSharedCam.CAMERA_NUSPECTRA_SHARED_CAM));
	}
}
