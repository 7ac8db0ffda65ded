/*
 * Reuses the inherited video handling and replaces pan/tilt, home and relay control with GET
 * requests to Pantiltctrl.cgi, sending the username and password to the loader. Every command
 * counts as successful when any response body comes back within the 15 s timeout. Several
 * model-name constants are declared on this one class.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraInternetEyeIpCamera extends CameraGrandtecWifiCam {
	public static final String CAMERA_INTERNET_EYE_MPEG4_CAMERA = "Internet EYE MPEG4 Camera";
	public static final String CAMERA_M6830M = "M6830M";
	public static final String CAMERA_BLUEJAY_BCN501 = "BlueJay BCN-501";
	public static final String CAMERA_LASER_IPC360W = "Laser NT-IPC360w";	
	
	final static int CAPABILITIES = 523;

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(final String make, final String model) {
			super(make, model, CAPABILITIES);
		}
	}

	public CameraInternetEyeIpCamera(final CameraProviderInterface provider, final String urlRoot, 
			final String username, final String password) {
		super(provider, urlRoot, username, password);
	}

	@Override
	public boolean gotoHomePosition() {
		// The home command needs no parameter beyond Home=1, and the reply body is not inspected.
		final String url = m_strUrlRoot + "/Pantiltctrl.cgi?Home=1";
		String contents = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), null, 15000);
		return (contents != null);
	}

	@Override
	public boolean panKeyDown(final PanDirection direction) {
		String url = null;
		// Left and right map to Pan=2 and Pan=1, and up and down map to Tilt=2 and Tilt=1.
		switch (direction) {
		case Left:
			url = m_strUrlRoot + "/Pantiltctrl.cgi?Pan=2";
			break;
		case Right:
			url = m_strUrlRoot + "/Pantiltctrl.cgi?Pan=1";
			break;
		case Up:
			url = m_strUrlRoot + "/Pantiltctrl.cgi?Tilt=2";
			break;
		case Down:
			url = m_strUrlRoot + "/Pantiltctrl.cgi?Tilt=1";
			break;
		}

		// success starts true and becomes false either when no URL was chosen for the direction or
		// when the request returns no body.
		boolean success = true;
		if (url != null) {
			String contents = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), null, 15000);
			if (contents == null) {
				success = false;
			}
		} else success = false;
		return success;
	}

	@Override
	public boolean setRelay(final int index, final boolean on) {
		// There doesn't seem to be a separate on and off command, just that same IR command that turns it on and off
		final String url = m_strUrlRoot + "/Pantiltctrl.cgi?IR=3";
		String contents = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), null, 15000);
		if (contents == null) return false;
		return true;
	}
}
