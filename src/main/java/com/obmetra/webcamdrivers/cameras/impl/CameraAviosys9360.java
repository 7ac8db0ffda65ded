/*
 * Adds pan, zoom and home-position control to a camera that takes its image handling from
 * CameraCip06Series. Each command is one GET to ptz.html with the same fixed parameter string,
 * differing only in the Action value. A command counts as successful when the request returns any
 * text.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraAviosys9360 extends CameraCip06Series {
	public static final String CAMERA_AVIOSYS_9360 = "AVIOSYS 9360";

	/**
	 * Capability flags for this model, handed to the provider below.
	 */
	static final int CAPABILITIES = 267;

	/**
	 * Lists other make/model names that this driver also serves.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		CameraProviderInterface.CompatibleMakeModel[] result = {
				new CameraProviderInterface.CompatibleMakeModel("AVIOSYS", "AVIOSYS 9310", "AVIOSYS 9360"),
		};
		return result;
	}

	public CameraAviosys9360(CameraProviderInterface provider,
			String urlRoot, String strUsername, String strPassword) {
		super(provider, urlRoot, strUsername, strPassword);
	}

	@Override
	public boolean gotoHomePosition() {
		boolean bResult = false;
		// Home is sent as Action=0.
		String url = m_strUrlRoot + "/ptz.html?V_PTZ1=0&V_PTZ2=0&Action=0&UpTime=1&DownTime=1&LeftTime=1&RightTime=1&FocusITime=1&FocusDTime=1&ZoomITime=1&ZoomDTime=1&AutoTime=1&StopTime=1&Run_Step_Set=0&Run_Step=0";

		String res = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15 * 1000);
		if (res != null) {
			bResult = true;
		}
		return bResult;
	}

	@Override
	public boolean panKeyDown(PanDirection dir) {
		boolean bResult = false;

		String url = null;

		// Action values per direction: Left 4, Right 8, Up 1, Down 2. Any other direction leaves
		// url null and returns false.
		switch (dir) {
		case Left:
			url = m_strUrlRoot + "/ptz.html?V_PTZ1=0&V_PTZ2=0&Action=4&UpTime=1&DownTime=1&LeftTime=1&RightTime=1&FocusITime=1&FocusDTime=1&ZoomITime=1&ZoomDTime=1&AutoTime=1&StopTime=1&Run_Step_Set=0&Run_Step=0";
			break;

		case Right:
			url = m_strUrlRoot + "/ptz.html?V_PTZ1=0&V_PTZ2=0&Action=8&UpTime=1&DownTime=1&LeftTime=1&RightTime=1&FocusITime=1&FocusDTime=1&ZoomITime=1&ZoomDTime=1&AutoTime=1&StopTime=1&Run_Step_Set=0&Run_Step=0";
			break;

		case Up:
			url = m_strUrlRoot + "/ptz.html?V_PTZ1=0&V_PTZ2=0&Action=1&UpTime=1&DownTime=1&LeftTime=1&RightTime=1&FocusITime=1&FocusDTime=1&ZoomITime=1&ZoomDTime=1&AutoTime=1&StopTime=1&Run_Step_Set=0&Run_Step=0";
			break;

		case Down:
			url = m_strUrlRoot + "/ptz.html?V_PTZ1=0&V_PTZ2=0&Action=2&UpTime=1&DownTime=1&LeftTime=1&RightTime=1&FocusITime=1&FocusDTime=1&ZoomITime=1&ZoomDTime=1&AutoTime=1&StopTime=1&Run_Step_Set=0&Run_Step=0";
			break;
		}

		if (url != null) {
			String res = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15 * 1000);

			if (res != null) {
				bResult = true;
			}
		}

		return bResult;
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		boolean bResult = false;

		String url = null;

		// Zoom in sends Action=32 and zoom out Action=16; other values return false without a
		// request.
		switch (dir) {
		case IN:
			url = m_strUrlRoot + "/ptz.html?V_PTZ1=0&V_PTZ2=0&Action=32&UpTime=1&DownTime=1&LeftTime=1&RightTime=1&FocusITime=1&FocusDTime=1&ZoomITime=1&ZoomDTime=1&AutoTime=1&StopTime=1&Run_Step_Set=0&Run_Step=0";
			break;

		case OUT:
			url = m_strUrlRoot + "/ptz.html?V_PTZ1=0&V_PTZ2=0&Action=16&UpTime=1&DownTime=1&LeftTime=1&RightTime=1&FocusITime=1&FocusDTime=1&ZoomITime=1&ZoomDTime=1&AutoTime=1&StopTime=1&Run_Step_Set=0&Run_Step=0";
			break;
		}

		if (url != null) {
			String res = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15 * 1000);

			if (res != null) {
				bResult = true;
			}
		}

		return bResult;
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String company, String model) { super(company, model, CAPABILITIES); }
	}
}
