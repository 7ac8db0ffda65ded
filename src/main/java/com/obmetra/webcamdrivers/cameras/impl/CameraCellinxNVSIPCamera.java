/*
 * Drives a Cellinx-style network camera over its HTTP CGI API: video comes from an MJPEG URL that
 * CameraStubMjpeg reads, and pan, tilt, zoom, preset, home, relay and audio are each a single
 * authenticated request built from m_strUrlRoot. Every control method counts as successful when
 * WebCamUtils.loadWebCamTextManual returns a non-null body within 15 seconds. The nested
 * CameraProvider supplies the capability mask and a setup hint, and getCompatibleMakeModels maps
 * the other makes it lists onto this same driver.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraCellinxNVSIPCamera extends CameraStubMjpeg {

	public static final String CAMERA_CELLINX_NVR = "Cellinx NVR IP Camera";
	static final String TAG = CameraCellinxNVSIPCamera.class.getSimpleName();

	/**
	 * %1$s receives getCamInstance(), so the Ch.# field picks the stream number while InputNumber
	 * stays fixed at 1.
	 */
	final static String URL_PATH_MJPEG = "/api/mjpegvideo.cgi?InputNumber=1&StreamNumber=%1$s";
	final static int CAPABILITIES = 4895;

	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("Pumatronix", "Pumatronix ITSCAM", CAMERA_CELLINX_NVR)
				,
				new CameraProviderInterface.CompatibleMakeModel("Digital Watchdog", "Digital Watchdog DWC-MV421TIR", CAMERA_CELLINX_NVR)
				,
		};

	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String make, String model) {
			super(make, model, CAPABILITIES);
		}

		@Override
		public boolean isDvr() {
			return false;
		}

		@Override
		public String getComment() {
			return "Enter stream number in Ch.# field. Must select MJPEG for stream in camera settings.";
		}

	}	

	public CameraCellinxNVSIPCamera(CameraProviderInterface providerInterface, String urlRoot, String username,
			String password) {
		super(providerInterface, urlRoot, username, password);
	}

	@Override
	public String getMjpegUrl(int width, int height, boolean bForeground) {
		// Width, height and bForeground are ignored; for example, with instance "2" the result is
		// m_strUrlRoot + "/api/mjpegvideo.cgi?InputNumber=1&StreamNumber=2".
		String url = m_strUrlRoot + String.format(URL_PATH_MJPEG,getCamInstance());
		return url;
	}

	@Override
	public boolean gotoHomePosition() {
		String url = m_strUrlRoot + "/api/ptz.cgi?PTZNumber=1&GoHome=do";
		return WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000)!=null;
	}

	@Override
	public boolean gotoPreset(int position) {
		String url = m_strUrlRoot + "/api/ptz.cgi?PTZNumber=1&GotoPreset=" + position;
		return WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000)!=null;
	}

	@Override
	public boolean panKeyDown(PanDirection direction) {
		boolean ok = false;
		String url = null;

		// Tilt uses a speed of ±30 and pan uses ±40, and the sign sets the direction; any other
		// PanDirection leaves url null, so nothing is sent and false is returned.
		switch (direction)
		{
		case Up:
			url = m_strUrlRoot + "/api/ptz.cgi?PTZNumber=1&TiltSpeed=30";
			break;
		case Down:
			url = m_strUrlRoot + "/api/ptz.cgi?PTZNumber=1&TiltSpeed=-30";
			break;
		case Left:
			url = m_strUrlRoot + "/api/ptz.cgi?PTZNumber=1&PanSpeed=-40";
			break;
		case Right:
			url = m_strUrlRoot + "/api/ptz.cgi?PTZNumber=1&PanSpeed=40";
			break;
		}

		if (url != null)
		{
			// downCmdStart and downCmdEnd(ok) bracket only the pan request and receive its real
			// outcome; zoomKeyDown sends its request without this bracket.
			downCmdStart();
			ok = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000)!=null;
			downCmdEnd(ok);
		}

		return ok;

	}

	@Override
	public boolean panKeyUp(PanDirection direction) {
		// The 200 passed to upCmdStart applies to pan release only, because zoomKeyUp sends the
		// same stop request without calling it.
		upCmdStart(200);
		// Pan, tilt and zoom speeds are all set to zero together, so releasing any pan key also
		// stops a zoom in progress, and zoomKeyUp does the same for pan.
		String url = m_strUrlRoot + "/api/ptz.cgi?PTZNumber=1&PanSpeed=0&TiltSpeed=0&ZoomSpeed=0";
		return WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000)!=null;
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM zoom) {
		boolean ok = false;
		String url = null;

		switch (zoom)
		{
		case IN:
			url = m_strUrlRoot + "/api/ptz.cgi?PTZNumber=1&ZoomSpeed=15";
			break;
		case OUT:
			url = m_strUrlRoot + "/api/ptz.cgi?PTZNumber=1&ZoomSpeed=-15";
			break;
		}

		if (url != null)
		{
			ok = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000)!=null;
		}

		return ok;
	}

	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM zoom) {
		String url = m_strUrlRoot + "/api/ptz.cgi?PTZNumber=1&PanSpeed=0&TiltSpeed=0&ZoomSpeed=0";
		return WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000)!=null;
	}

	@Override
	public boolean setRelay(int relay, boolean turnOn) {
		// The relay index is not used: turnOn sends SetAuxOn=1 and otherwise SetAuxOff=1, both on
		// PTZ unit 1.
		String url = m_strUrlRoot + "/api/ptz.cgi?PTZNumber=1&SetAux" + (turnOn?"On=1":"Off=1");
		return WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000)!=null;
	}

	@Override
	public AudioStub createAudio() {
		String url = m_strUrlRoot.replace("http://", "rtsp://") + "/audio1";
		return new AudioRtspFfmpeg(url, getUsername(), getPassword());
	}

}
