/*
 * Fetches snapshots and sends preset and pan commands to Shixin cameras through CGI endpoints,
 * passing the value from getCamInstance() as the cam parameter. Snapshots are loaded at the height
 * chosen by the scale state, and a blank username is swapped for a placeholder before the request.
 * Each control call is a single GET with a 15-second timeout, and it succeeds when any reply text
 * comes back.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraShixinGeneric extends CameraInterface.Stub {
	public static final String CAMERA_SHIXIN_GENERIC = "Shixin IP Series (Generic)";
	public static final String CAMERA_SHIXIN_IP06_V2 = "Shixin IP06 v2";
	
	static final String URL_PATH_IMAGE = "/pda.cgi?page=image&cam=%1$s";

	static final int CAPABILITIES = 29;

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String company, String model) {
			super(company, model, CAPABILITIES);
		}
	}
	
	public CameraShixinGeneric(CameraProviderInterface provider, String urlRoot,
			String username, String password) {
		super(provider, urlRoot, username, password);
	}
	
	@Override
	public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground) {
		String url = m_strUrlRoot + String.format(URL_PATH_IMAGE, getCamInstance());
		
		// Only the username gets the placeholder; a blank password is passed as it is.
		String strUsername = getUsername();
		// a blank username is sent as a placeholder value
		if (strUsername == null || strUsername.trim().length() == 0) {
			strUsername = "PASS_BLANK_USERNAME";
		}
		
		// The caller's iHeight is ignored, and the scale state decides instead.
		iHeight = getScaleState().getScaleDown(bForeground);
		
		Bitmap bitmap = WebCamUtils.loadWebCamBitmapManual(url, strUsername, getPassword(), iHeight);
		
		return bitmap;
	}
	
	@Override
	public boolean gotoPreset(int id) {
		// target carries the preset id directly. For example, cam 1 and id 3 give
		// /run_hotspot.cgi?cam=1&target=3.
		String pattern = "/run_hotspot.cgi?cam=%1$s&target=%2$d";
		String url = m_strUrlRoot + String.format(pattern, getCamInstance(), id);
		int timeout = 15000;
		
		String resp = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), timeout);
		
		return resp != null;
	}

	@Override
	public boolean panKeyDown(PanDirection eDirection) {
		boolean ok = true;
		
		String url = null;
		
		// Command codes are 1 up, 2 down, 3 left and 4 right. Any other direction returns false
		// without a request.
		switch (eDirection) {
		case Left:
			url = m_strUrlRoot + String.format("/pda.cgi?page=execute&cam=%1$s&command=3", getCamInstance()); // move left
			break;
		case Right:
			url = m_strUrlRoot + String.format("/pda.cgi?page=execute&cam=%1$s&command=4", getCamInstance()); // move right
			break;
		case Up:
			url = m_strUrlRoot + String.format("/pda.cgi?page=execute&cam=%1$s&command=1", getCamInstance()); // move up
			break;
		case Down:
			url = m_strUrlRoot + String.format("/pda.cgi?page=execute&cam=%1$s&command=2", getCamInstance()); // move down
			break;
		default:
			break;
		}
		
		if (url != null) {
			// The reply body is not inspected; only whether one arrived within 15 seconds.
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
