/*
 * Loads camera snapshots over HTTP at the resolution the caller asks for, and sends pan, home and
 * preset commands as CGI GET requests. Every command uses loadWebCamTextManual with a 15-second
 * timeout and counts any non-null reply as success.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraOptivision extends CameraInterface.Stub {
	public final static String CAMERA_MAKE_MODEL = "Optivision OV Series";
    
    final static int CAPABILITIES = 32783;

    public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String make, String model) {
			super(make, model, CAPABILITIES);
		}
    }


	public CameraOptivision( 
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
    	getScaleState().setInitialScaleDown(1, 1);
	}

	

	static final String URL_PATH_IMAGE = "/jpg/image.cgi?date=1&clock=1&resolution=%1$dx%2$d";

	@Override
	public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground) {
			// The width and height arguments fill in the requested resolution,
			// so 640 and 480 give "resolution=640x480".
			String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, iWidth, iHeight);
			// The scale-down factor depends on bForeground and is passed to the bitmap loader.
			int scaleDown = getScaleState().getScaleDown(bForeground);
			Bitmap bm = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), scaleDown);
			return bm;
	}

	@Override
	public boolean gotoHomePosition() {
		// Success only means that some text came back; the reply's content isn't checked.
		String url = m_strUrlRoot + "/ptz.cgi?move=home"; 
        String str = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000);
        if (str == null)
            return false;
        return true;
	}

	@Override
	public boolean gotoPreset(int iPresetPosition) {
		// The preset number is appended as it is, with no range check.
		String url = m_strUrlRoot + "/ptz.cgi?gotoserverpresetno=" + iPresetPosition; 
        String str = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000);
        if (str == null)
            return false;
        return true;
	}

	@Override
	public boolean setPreset(int iPresetNumber) {
		// Storing a preset goes to ptzconfig.cgi, while moving and recalling use ptz.cgi.
		String url = m_strUrlRoot + "/ptzconfig.cgi?setserverpresetno=" + iPresetNumber; 
        String str = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000);
        if (str == null)
            return false;
        return true;
	}


	
	@Override
	public boolean panKeyDown(PanDirection dir) {
		String url = null;
		// Any direction other than the four listed leaves url null, so no request is sent and
		// false is returned.
		switch (dir) {
			case Left: {
				url = m_strUrlRoot + "/ptz.cgi?move=left"; 
				break;
			} 
			case Right: {
				url = m_strUrlRoot + "/ptz.cgi?move=right"; 
				break;
			} 
			case Up: {
				url = m_strUrlRoot + "/ptz.cgi?move=up"; 
				break;
			} 
			case Down: {
				url = m_strUrlRoot + "/ptz.cgi?move=down"; 
				break;
			} 
		}
		if (url != null) {
			String str = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000);
			return (str != null);
		}
		return false;
	}
	
}
