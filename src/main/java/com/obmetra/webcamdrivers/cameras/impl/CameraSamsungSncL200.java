/*
 * Camera driver that supplies fixed JPEG and MJPEG URLs to the inherited frame reader and sends
 * pan and light commands as GET requests to a wap2.cgi page. getBitmap first requests that page to
 * open a session, tracked in _bStartedWap, and only then delegates to the inherited getBitmap. Pan
 * and light presses send the same page with a different cmd value and report success when any text
 * response comes back.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraSamsungSncL200 extends CameraStubMjpeg {
	public static final String CAMERA_SAMSUNG_SNCL200 = "Samsung SNC-L200";	
	static final int CAPABILITIES = 9;

	static final ExtraButtons.EXTRA_LABEL g_extraLabels[] = { ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS };
	
	static final String URL_PATH_IMAGE = "/camimg.jpg";
	static final String URL_PATH_MJPEG = "/cgi-bin/fwstream.cgi?ServerId=0&AppKey=0x00007207&CameraId=1&PauseTime=0&BoundaryType=1&FwCgiVer=0x0101";
	
	/**
	 * True once the session page has answered; cleared after a background frame or a retried
	 * failure, so a later getBitmap requests the page again.
	 */
	boolean _bStartedWap;
	/**
	 * Whether the previous getBitmap returned a frame; gates the single retry so back-to-back
	 * failures are not retried.
	 */
	boolean _bLastImageOk;
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCameraMake, String strCameraModel) {
			super(strCameraMake, strCameraModel, CAPABILITIES);
		}	
	}
	
	public CameraSamsungSncL200(CameraProviderInterface cameraProvider,  String strUrlRoot, String strUsername, String strPassword) {
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
		getScaleState().setInitialScaleDown(1,1);
	}
	
	/**
	 * Requests the session page only when no session is recorded, with a 15 s timeout; a null
	 * response leaves the flag false, so getBitmap returns null and the next call tries again.
	 */
	boolean startWap() {
		if (!_bStartedWap)
			_bStartedWap = (WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/cgi-bin/wap/wap2.cgi?brow=1&page=1&imgsize=2&ptmovetime=400000",
										getUsername(), getPassword(), 15000)!=null);
		return _bStartedWap;
	}
	
	/* (non-Javadoc)
	 * @see com.obmetra.webcamdrivers.cameras.impl.CameraStubMjpeg#getJpegUrl(int, int, boolean)
	 */
	@Override
	public String getJpegUrl(int width, int height, boolean bForeground) {
		// The same path serves every request; width, height and bForeground are ignored.
		return m_strUrlRoot + URL_PATH_IMAGE;
	}

	/* (non-Javadoc)
	 * @see com.obmetra.webcamdrivers.cameras.impl.CameraStubMjpeg#getMjpegUrl(int, int, boolean)
	 */
	@Override
	public String getMjpegUrl(int width, int height, boolean bForeground) {
		return m_strUrlRoot + URL_PATH_MJPEG;
	}

	@Override
	public Bitmap getBitmap(int width, int height, boolean bForeground) {
		if (!startWap())
			return null;
	
		Bitmap bitmap = super.getBitmap(width, height, bForeground);
 		// Retries once, and only after a success: success then failure triggers the retry; if the
 		// retry also fails, _bLastImageOk becomes false and the next failure returns null at once.
 		// The retry skips startWap, but clearing _bStartedWap makes the following call reload the
 		// session page.
 		if (bitmap==null && _bLastImageOk) {
			// retry if a problem occurs
 			_bLastImageOk = false;
			_bStartedWap = false;
			bitmap = super.getBitmap(width, height, bForeground);
		}
		else if (bitmap!=null && !bForeground)
			_bStartedWap = false;
		_bLastImageOk = (bitmap!=null);
		return bitmap;
	}
	
	@Override
	public boolean panKeyDown(PanDirection direction) {
		boolean bOk = false;
		String strPath = null;
		
		// Each of the four directions maps to its own cmd value; any other direction leaves
		// strPath null, so the method returns false without sending a request.
		switch (direction) {
		case Down:
			strPath = "/cgi-bin/wap/wap2.cgi?page=1&userid=&brow=1&imgsize=2&imgf=&cmd=5&ptmovetime=400000";
			break;
		case Left:
			strPath = "/cgi-bin/wap/wap2.cgi?page=1&userid=&brow=1&imgsize=2&imgf=&cmd=2&ptmovetime=400000";
			break;
		case Right:
			strPath = "/cgi-bin/wap/wap2.cgi?page=1&userid=&brow=1&imgsize=2&imgf=&cmd=3&ptmovetime=400000";
			break;
		case Up:
			strPath = "/cgi-bin/wap/wap2.cgi?page=1&userid=&brow=1&imgsize=2&imgf=&cmd=4&ptmovetime=400000";
			break;
		}
		
		if (strPath!=null) {
			bOk = (WebCamUtils.loadWebCamTextManual(m_strUrlRoot + strPath, getUsername(), getPassword(), 15000)!=null);
		}		
		return bOk;
	}
	
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int extraIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, extraIndex);
	}

	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel) {
		ExtraButtons.EXTRA_LABEL list[] = null;
		// Only the light-options label opens a sub-list; any other label, including null, yields
		// null.
		if (ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel))
			list = ExtraButtons.g_extraLabelsLight;
		return list;
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL label) {
		boolean bOk = false;
		String strPath = null;
		
		// Only LIGHT_ON and LIGHT_OFF send a request; other labels return false.
		switch (label) {
		case LIGHT_ON:
			strPath = "/cgi-bin/wap/wap2.cgi?page=1&userid=&brow=1&imgsize=2&imgf=&cmd=6&ptmovetime=400000";
			break;
		case LIGHT_OFF:
			strPath = "/cgi-bin/wap/wap2.cgi?page=1&userid=&brow=1&imgsize=2&imgf=&cmd=7&ptmovetime=400000";
			break;
		}
		
		if (strPath!=null) {
			bOk = (WebCamUtils.loadWebCamTextManual(m_strUrlRoot + strPath, getUsername(), getPassword(), 15000)!=null);
		}
		return bOk;
	}
}
