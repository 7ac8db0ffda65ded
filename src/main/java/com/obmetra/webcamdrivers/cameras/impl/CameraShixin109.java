/*
 * Drives pan/tilt and zoom on the Shixin IP-109 by sending HTTP GETs to a /ptzcmd endpoint under
 * the URL root, each with a fixed command string and baud setting. Image fetching and all other
 * behaviour come from the CameraCip06Series parent. Key-down methods wrap their request in the
 * parent's downCmdStart and downCmdEnd(true). Key-up methods call upCmdStart(200) and then send a
 * single stop command.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraShixin109 extends CameraCip06Series {
	public static final String CAMERA_SHIXIN_IP109 = "Shixin IP-109";
	/**
	 * Handed to the provider stub below, which registers this model's features.
	 */
	static final int CAPABILITIES = 265;
	
	public CameraShixin109(CameraProviderInterface provider, String urlRoot,
			String username, String password) {
		super(provider, urlRoot, username, password);
	}
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String company, String model) {
			super(company, model, CAPABILITIES);
		}
	}

	@Override
	public boolean panKeyDown(PanDirection eDirection) {
		boolean ok = true;
		
		String url = null;
		
		// Only the four directions map to a command. Any other value leaves url null, so the
		// method returns false without sending a request.
		switch (eDirection) {
		case Left:
			url = m_strUrlRoot + "/ptzcmd&baud=9600n81&cmd=0xa001f0400c3c81af"; // move left
			break;
		case Right:
			url = m_strUrlRoot + "/ptzcmd&baud=9600n81&cmd=0xa001f0800c7c01af"; // move right
			break;
		case Up:
			url = m_strUrlRoot + "/ptzcmd&baud=9600n81&cmd=0xa001f0200c1cc1af";
			break;
		case Down:
			url = m_strUrlRoot + "/ptzcmd&baud=9600n81&cmd=0xa001f0100c0ce1af";
			break;
		default:
			break;
		}
		
		if (url != null) {
			// The reply text is never checked, so a request that gets no answer still makes this
			// return true.
			downCmdStart();

			int timeout = 15000;
			
			WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), timeout);
			
			downCmdEnd(true);
		} else {
			ok = false;
		}
			
		return ok;
	}

	@Override
	public boolean panKeyUp(PanDirection eDirection) {
		// The stop request goes out after upCmdStart(200), and its reply is ignored, so this
		// returns true whatever the camera does.
		upCmdStart(200);

		int timeout = 15000;
		// This one stop command ends a move in any pan direction.
		String url = m_strUrlRoot + "/ptzcmd&baud=9600n81&cmd=0xa001f0000cfc01af";
		WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), timeout);
		
		return true;
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM eDirection) {
		boolean ok = true;
		
		String url = null;
		
		switch (eDirection) {
		case IN:
			url = m_strUrlRoot + "/ptzcmd&baud=9600n81&cmd=0xff010020000021"; // zoom-in
			break;
		case OUT:
			url = m_strUrlRoot + "/ptzcmd&baud=9600n81&cmd=0xff010040000041"; // zoom-out
			break;
		default:
			break;
		}
		
		if (url != null) {
			downCmdStart();

			int timeout = 15000;
			
			WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), timeout);
			
			downCmdEnd(true);
		} else {
			ok = false;
		}
			
		return ok;
	}

	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM eDirection) {
		upCmdStart(200);

		int timeout = 15000;
		// A single stop command serves both zoom directions.
		String url = m_strUrlRoot + "/ptzcmd&baud=9600n81&cmd=0xff010000000001";
		WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), timeout);
		
		return true;
	}
}
