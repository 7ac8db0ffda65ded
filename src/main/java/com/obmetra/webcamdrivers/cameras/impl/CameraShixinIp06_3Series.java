/*
 * Supports the Shixin IP06 v1: snapshots come from showimg_pda.cgi and pan moves go through
 * pda_control_hide.cgi. Both put the value from getCamInstance() in the cam parameter. As in the
 * generic Shixin driver, a blank username becomes a placeholder, the scale state sets the image
 * height, and a pan request succeeds when any reply comes back.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraShixinIp06_3Series extends CameraInterface.Stub {
	public static final String CAMERA_SHIXIN_IP06_V1 = "Shixin IP06 v1";

	static final String URL_PATH_IMAGE = "/showimg_pda.cgi?cam=%1$s";
	
	static final int CAPABILITIES = 25;

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String company, String model) {
			super(company, model, CAPABILITIES);
		}
	}
	
	public CameraShixinIp06_3Series(CameraProviderInterface provider, String urlRoot,
			String username, String password) {
		super(provider, urlRoot, username, password);
	}
	
	@Override
	public Bitmap getBitmap(int width, int height, boolean bForeground) {
		String url = m_strUrlRoot + String.format(URL_PATH_IMAGE, getCamInstance());
		
		// Only the username is substituted; the password is sent as given.
		String strUsername = getUsername();
		// a blank username is sent as a placeholder value
		if (strUsername == null || strUsername.trim().length() == 0) {
			strUsername = "PASS_BLANK_USERNAME";
		}
		
		// The height argument is replaced, and only bForeground reaches the scale state.
		height = getScaleState().getScaleDown(bForeground);
		
		Bitmap bitmap = WebCamUtils.loadWebCamBitmapManual(url, strUsername, getPassword(), height);
		
		return bitmap;
	}

	@Override
	public boolean panKeyDown(PanDirection eDirection) {
		boolean ok = true;
		
		String url = null;
		
		// func codes are 1 up, 2 down, 3 left and 4 right. Other directions return false with no
		// request.
		switch (eDirection) {
		case Left:
			url = m_strUrlRoot + String.format("/pda_control_hide.cgi?cam=%1$s&func=3", getCamInstance()); // move left
			break;
		case Right:
			url = m_strUrlRoot + String.format("/pda_control_hide.cgi?cam=%1$s&func=4", getCamInstance()); // move right
			break;
		case Up:
			url = m_strUrlRoot + String.format("/pda_control_hide.cgi?cam=%1$s&func=1", getCamInstance()); // move up
			break;
		case Down:
			url = m_strUrlRoot + String.format("/pda_control_hide.cgi?cam=%1$s&func=2", getCamInstance()); // move down
			break;
		default:
			break;
		}
		
		if (url != null) {
			// 15-second timeout. The reply body is not inspected, only whether one came back.
			int timeout = 15000;
			
			String resp = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), timeout);
			ok = resp != null;
		} else {
			ok = false;
		}
			
		return ok;
	}
	
	@Override
	public boolean needsPossibleDeinterlace() {
		return true;
	}
}
