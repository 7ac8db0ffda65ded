/*
 * Drives an Etrovision/Micronet camera that can be read two ways: through the inherited stream
 * path, which needs a stream port read from the camera's video config, or through a
 * CameraStubMjpeg that fetches /jpeg.cgi and /mjpg.cgi over HTTP. getBitmap picks between them on
 * its first calls and records the choice in _iUseHttp, and lostFocus and logout release the stub
 * before the superclass. Pan, zoom, focus, preset and relay commands are authenticated GETs to
 * /config CGI scripts, each returning true when the camera answered with any text.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraEtrovisionEvXx5xH264 extends CameraEtrovisionEvXx5x implements CameraStubMjpeg.PathProvider {
	public static final String CAMERA_ETROVISION_EV6250A = "Etrovision EV6250A";
	public static final String CAMERA_MICRONET_GAIA_D1 = "Micronet Gaia/D1 Series";
	
	/**
	 * Make/model pairs this driver also serves; the single entry maps the Micronet SP5711HD onto
	 * the Gaia/D1 model string.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
			new CameraProviderInterface.CompatibleMakeModel("Micronet", "Micronet SP5711HD", CAMERA_MICRONET_GAIA_D1),
		};
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String _strMake, String _strModel) {
			super(_strMake, _strModel, CAPABILITIES);
		}
		
		@Override
		public String getComment() {
        	return "Select TCP Stream Protocol in camera settings and enter stream number in Ch.# field.";
    	}
		
		@Override
		public boolean isDvr() {
			return false;
		}
	}
	
	/**
	 * Labels for the two extra buttons; extraButtonKeyDown and extraButtonKeyUp act on exactly
	 * these two.
	 */
	static final ExtraButtons.EXTRA_LABEL g_extraLabels[] = {
		ExtraButtons.EXTRA_LABEL.FOCUS_DECR, ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
	};

	static final int CAPABILITIES = 21277;

	static final String URL_PATH_IMAGE = "/jpeg.cgi";
	static final String URL_PATH_MJPEG = "/mjpg.cgi";

	/**
	 * Source choice for getBitmap: -1 until decided, 0 for the stream path (also set after the
	 * HTTP fallback failed once), 1 to always use the MJPEG stub.
	 */
	int _iUseHttp = -1;
	CameraStubMjpeg _cameraStubMjpeg;
	public CameraEtrovisionEvXx5xH264(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername,
			String strPassword) {
		super(cameraProvider, strUrlRoot, strUsername, strPassword);

		_cameraStubMjpeg = new CameraStubMjpeg(cameraProvider, strUrlRoot, strUsername, strPassword);
		// The stub gets this object as its PathProvider, the interface this class implements.
		_cameraStubMjpeg.setPathProvider(this);
	}

	@Override
	public String getJpegUrl(int width, int height, boolean bForeground) {
		return m_strUrlRoot + URL_PATH_IMAGE;
	}

	@Override
	public String getMjpegUrl(int width, int height, boolean bForeground) {
		return m_strUrlRoot + URL_PATH_MJPEG;
	}
	
	@Override
	public Bitmap getBitmap(int width, int height, boolean bForeground) {
		if (_iUseHttp == 1)
			return _cameraStubMjpeg.getBitmap(width, height, bForeground);
		
		// The stream port is looked up from the port= line of the video config for the current
		// camera instance; if no such line is found the port stays negative and the lookup repeats
		// on the next call.
		if (_iStreamPort < 0) {
			String result = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/config/video.cgi?profileid=" + getCamInstance(),
	        		getUsername(), getPassword(), 15000);
			if (result != null) {
				int i = StringUtils.indexOf(result, "\nport=", 0, true);
				if (i > 0) {
					int i2 = result.indexOf("\r", i);
					_iStreamPort = StringUtils.toint(result.substring(i, i2 < 0 ? result.length() : i2), -1);
				}
			}
		}
		
		Bitmap bitmap = null;
		boolean bError = true;
		// A successful stream frame fixes _iUseHttp at 0, so a later stream failure never tries
		// the HTTP fallback.
		if (_iStreamPort > 0) {
			bitmap = super.getBitmap(width, height, bForeground);
			if (bitmap != null) {
				_iUseHttp = 0;
				bError = false;
			}
		}
		
		// stream port unavailable or failed, try falling back to http mjpeg once
		if (bError && _iUseHttp < 0) {
			if (WebCamUtils.isThreadCancelled())
				return null;
			
			bitmap = _cameraStubMjpeg.getBitmap(width, height, bForeground);
			// The fallback is tried once: a frame here makes every later call go straight to the
			// stub, while a null sets 0 so later failures just return null.
			_iUseHttp = bitmap == null ? 0 : 1;
		}
		
		return bitmap;
	}
	
	@Override
	public void lostFocus() {
		// The stub's connection is released before the superclass's.
		_cameraStubMjpeg.lostFocus();
		super.lostFocus();
	 }
	
	@Override
	public void logout() {
        _cameraStubMjpeg.logout();
        super.logout();
	}
	
	@Override
	public boolean gotoPreset(int index) {
    	return WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/config/ptz_preset.cgi?name=" + index + "&act=go",
				getUsername(), getPassword(), 15000) != null;
    }
	
	@Override
	public boolean panKeyDown(PanDirection pd) {
        String url = null;
		switch (pd) {
		case Up: url = m_strUrlRoot + "/config/ptz_move_cont.cgi?p=0&t=2&z=0"; break;
		case Down: url = m_strUrlRoot + "/config/ptz_move_cont.cgi?p=0&t=-2&z=0"; break;
		case Left: url = m_strUrlRoot + "/config/ptz_move_cont.cgi?p=-2&t=0&z=0"; break;
		case Right: url = m_strUrlRoot + "/config/ptz_move_cont.cgi?p=2&t=0&z=0"; break;
		}

        boolean result = false;
		if (url != null) {
			// downCmdStart and downCmdEnd bracket the request, and downCmdEnd is told whether the
			// camera answered.
			downCmdStart();
			result = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000) != null;
			downCmdEnd(result);
		}

		return result;
	}
	
	@Override
	public boolean panKeyUp(PanDirection pd) {
		// Stops all motion with zero pan, tilt and zoom speeds, whichever direction key was
		// released.
		upCmdStart(200);
		return WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/config/ptz_move_cont.cgi?p=0&t=0&z=0",
				getUsername(), getPassword(), 15000) != null;
	}
	
	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM zoomType) {
        String url = null;
		switch (zoomType) {
		case IN: url = m_strUrlRoot + "/config/ptz_move_cont.cgi?p=0&t=0&z=2"; break;
		case OUT: url = m_strUrlRoot + "/config/ptz_move_cont.cgi?p=0&t=0&z=-2"; break;
		}

        boolean result = false;
		if (url != null) {
			downCmdStart();
			result = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000) != null;
			downCmdEnd(result);
		}

		return result;
	}
	
	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM zoomType) {
		upCmdStart(200);
		return WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/config/ptz_move_cont.cgi?p=0&t=0&z=0",
				getUsername(), getPassword(), 15000) != null;
	}
	
	@Override
	public boolean setRelay(int index, boolean isOn) {
		// Switches output out1 on or off.
		return WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/config/io.cgi?out1=" + (isOn ? "on" : "off"),
				getUsername(), getPassword(), 15000) != null;
	}
	
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int index) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, index);
	}
	
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extraLabel) {
		String url = null;
		switch (extraLabel) {
		case FOCUS_DECR:
			// FOCUS_DECR sends a positive focus speed and FOCUS_INCR a negative one; any other
			// label leaves url null and returns false.
			url = m_strUrlRoot + "/config/focus_cont.cgi?f=32";
			break;
		case FOCUS_INCR:
			url = m_strUrlRoot + "/config/focus_cont.cgi?f=-32";
			break;
		}

		boolean result = false;
		if (url != null)
			result = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000) != null;
		
		return result;
	}
	
	@Override
	public boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL extraLabel) {
		String url = null;
		switch (extraLabel) {
		case FOCUS_DECR:
		case FOCUS_INCR:
			// Releasing either focus button sends speed 0 to stop focusing.
			url = m_strUrlRoot + "/config/focus_cont.cgi?f=0";
			break;
		}

		boolean result = false;
		if (url != null)
			result = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000) != null;
		
		return result;
	}
}
