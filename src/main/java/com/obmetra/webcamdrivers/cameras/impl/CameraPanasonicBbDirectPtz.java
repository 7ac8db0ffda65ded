/*
 * Keeps the parent driver's imaging and replaces its movement. A pan is sent as a click at a fixed
 * point of a 320x240 frame, zoom uses the ZoomTele and ZoomWide commands, and audio is chosen by
 * camera instance. Each command counts any non-null reply within 15 seconds as success.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.util.Locale;

public class CameraPanasonicBbDirectPtz extends CameraPanasonicBlKxSeries {
	public final static String CAMERA_BB_DIRECT_PTZ = "Panasonic BB w/Direct PTZ";
	
	final static int CAPABILITIES = 21263;

    public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String make, String model) {
			super(make, model, CAPABILITIES);
		}
		@Override
		public String getComment() {
			return "You must setup your camera to use MJPEG for Single Camera Refresh Rate.";
		}
    }

	
	public CameraPanasonicBbDirectPtz(
		CameraProviderInterface cameraProvider,
		String strUrlRoot,
		String username,
		String password
	) {
		super(
			cameraProvider,
			strUrlRoot,
			username,
			password
		);
	}

	
	/**
	 * The clicked point is 80 pixels sideways or 60 pixels up or down from the centre (160,120) of
	 * the 320x240 frame named in the URL. So Right gives "NewPosition.x=240&NewPosition.y=120".
	 */
	static final String URL_PATH_PANTILT = "/nphControlCamera?Direction=Direct&Width=320&Height=240&NewPosition.x=%1$d&NewPosition.y=%2$d&Language=0";
	
	@Override
	public boolean panKeyDown(PanDirection dir) {
		int x = 0;
		int y = 0;
		String url = null;
		switch (dir) {
			case Left: {
				url = URL_PATH_PANTILT; 
				x = 80;
				y = 120;
				break;
			} 
			case Right: {
				url = URL_PATH_PANTILT; 
				x = 240;
				y = 120;
				break;
			} 
			case Up: {
				url = URL_PATH_PANTILT; 
				x = 160;
				y = 60;
				break;
			} 
			case Down: {
				url = URL_PATH_PANTILT; 
				x = 160;
				y = 180;
				break;
			} 
		}
		if (url != null) {
			// Locale.US keeps the formatted coordinates as plain ASCII digits whatever the device
			// locale.
			url = m_strUrlRoot + String.format(Locale.US, url, x, y);
			String str = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000);
			return (str != null);
		}
		return false;
	}

	
	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM zoom) {
		String url = null;
		switch (zoom) {
		// IN maps to ZoomTele and OUT to ZoomWide; any other value sends nothing and returns
		// false.
		case IN:
			url = m_strUrlRoot + "/nphControlCamera?Direction=ZoomTele";
			break;
		case OUT:
			url = m_strUrlRoot + "/nphControlCamera?Direction=ZoomWide";
			break;
		}
		if (url != null) {
			String str = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000);
			return (str != null);
		}
		return false;
	}

	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		return true;
	}
	
	@Override
	public AudioStub createAudio() {
		AudioStub audio;
		// The parent's audio is used only for instance 2 and only when the native library is
		// loaded. Otherwise audio is read from the mixed-mode nphAudio URL with the same
		// credentials.
		if (_iCamInstance == 2 && isNativeLoaded())
			audio = super.createAudio();
		else {
			String strUrl = m_strUrlRoot + "/nphAudio?Mode=Mixed";
			audio = new AudioPanasonicWvNpSeries(strUrl, getUsername(), getPassword(), 0);
		}
		return audio;
	}
}
