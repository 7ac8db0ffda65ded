/*
 * Fetches a still image in two steps, first requesting snapshot.cgi and then loading snapshot.jpg
 * only if that request returned text. Pan and home commands are plain GET requests to
 * cgi-bin/controlpanel.cgi with a DIRECTION parameter. Each request uses the camera credentials
 * and a 15000 ms timeout, and success means a non-null response.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraGkbP6620 extends CameraInterface.Stub {
	public static final String CAMERA_GKB_P6620 = "GKB P6620";
	public static final String CAMERA_EMINENT_EM6250 = "Eminent EM6250";
	public static final String CAMERA_LOREX_LNC104 = "Lorex LNC104";
	public static final String CAMERA_PROCCTV_M502 = "PROCCTV M502";
	static final String URL_PATH_IMAGE = "/snapshot.jpg";
	static final String URL_PATH_REFRESH = "/snapshot.cgi";
	static final int CAPABILITIES = 11;
	
	
	static public class CameraProvider extends CameraProviderInterface.ClassStub {

		public CameraProvider(String strCameraMake,
				String strCameraModel) {
			super(strCameraMake, strCameraModel, CAPABILITIES);
		}
	}

	public CameraGkbP6620(CameraProviderInterface cameraProvider,
			String strURLRoot, String strUsername, String strPassword) {
		super(cameraProvider, strURLRoot, strUsername, strPassword);
	}

	@Override
	public Bitmap getBitmap(int width, int height, boolean bForeground) {
		Bitmap bitmap = null;
		String strCommand = null;

		// refresh
		strCommand = m_strUrlRoot+URL_PATH_REFRESH;
		
		// image is only loaded if the refresh succeeded
		if (WebCamUtils.loadWebCamTextManual(strCommand, getUsername(), getPassword(), 15000) != null)  {
			strCommand = m_strUrlRoot+URL_PATH_IMAGE;
			// The scale-down depends on whether the image is for the foreground or the background.
			int scaleDown = getScaleState().getScaleDown(bForeground);
			bitmap = WebCamUtils.loadWebCamBitmapManual(strCommand, getUsername(), getPassword(), scaleDown);
		}
		
		return bitmap;
	}
	
	
	@Override
	public boolean gotoHomePosition() {
		// http://ip:port/cgi-bin/controlpanel.cgi?DIRECTION=home
		return WebCamUtils.loadWebCamTextManual(m_strUrlRoot+"/cgi-bin/controlpanel.cgi?DIRECTION=home", getUsername(), getPassword(), 15000) != null;
	}

	@Override
	public boolean panKeyDown(PanDirection panDirection) {
		String strCommand = null;

		// There is no default case, so any other direction leaves the command null and the method
		// returns false without sending a request.
		switch (panDirection) {
		case Left:
			strCommand = m_strUrlRoot+"/cgi-bin/controlpanel.cgi?DIRECTION=left";
			break;
		case Right:
			strCommand = m_strUrlRoot+"/cgi-bin/controlpanel.cgi?DIRECTION=right";
			break;
		case Up:
			strCommand = m_strUrlRoot+"/cgi-bin/controlpanel.cgi?DIRECTION=up";
			break;
		case Down:
			strCommand = m_strUrlRoot+"/cgi-bin/controlpanel.cgi?DIRECTION=down";
			break;
		}

		// Returns true only when a command was built and the request returned some text.
		return strCommand != null ? WebCamUtils.loadWebCamTextManual(strCommand, getUsername(), getPassword(),
				15000) == null ? false : true
				: false;
	}
}
