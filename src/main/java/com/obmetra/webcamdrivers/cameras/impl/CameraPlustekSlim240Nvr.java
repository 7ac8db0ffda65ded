/*
 * Drives a multi-channel recorder through HTTP CGI requests. Each operation builds a URL from the
 * root, a format string and the zero-based channel index kept by setCamInstance, then fetches it
 * with the shared web-cam loader and the stored credentials. Snapshots come back as bitmaps,
 * scaled down according to the scale state. Home, preset and pan commands only check that a text
 * reply arrived. Until setCamInstance runs, the channel field keeps its default of 0.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

/**
 * Plustek Slim 240 NVR; the channel is selected by the camera instance (1-based).
 */
public class CameraPlustekSlim240Nvr extends CameraInterface.Stub
{
	public static final String CAMERA_PLUSTEK_SLIM240 = "Plustek Slim 240 NVR";
	/**
	 * Both %1$d placeholders take the same argument, so a single channel index fills both the
	 * capture and resolution parameters for that channel.
	 */
	final static String URL_PATH_IMAGE = "/cgi/snapshot.cgi?action=getdata&channel.%1$d.capture=true&channel.%1$d.resolution=1";
	final static String TAG = CameraPlustekSlim240Nvr.class.getSimpleName();
	final static int CAPABILITIES = 31;

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strMake, String strModel)
		{
			super(strMake, strModel, CAPABILITIES);
		}
	}

	/**
	 * Zero-based channel index inserted into every request URL.
	 */
	int _iCamInstance;

	public CameraPlustekSlim240Nvr(CameraProviderInterface providerInterface, String strHost, String strUsername, String strPassword)
	{
		super(providerInterface, strHost, strUsername, strPassword);
	}
	
	@Override
	public void setCamInstance(String camInstance)
	{
		super.setCamInstance(camInstance);
		// The instance string is 1-based, so "3" becomes channel 2. The fallback of 1 passed to
		// StringUtils.toint maps to channel 0.
		_iCamInstance = StringUtils.toint(camInstance, 1) - 1;
	}
	
	@Override
	public Bitmap getBitmap(int surfaceWidth, int surfaceHeight, boolean bForeground)
	{
		String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, _iCamInstance);
		// The scale-down factor depends on whether the view is in the foreground.
		int iScaleDown = getScaleState().getScaleDown(bForeground);
		return WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
	}
	
	@Override
	public boolean gotoHomePosition()
	{
		String strUrl = m_strUrlRoot + String.format("/cgi/ptz.cgi?action=set&channel.%1$d.move=home", _iCamInstance);
		// Success means only that a non-null reply came back within the 15000 timeout; the reply
		// text is not examined.
		return WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000) != null;
	}

	@Override
	public boolean gotoPreset(int iPreset)
	{
		String strUrl = m_strUrlRoot + String.format("/cgi/presetpos.cgi?action=get&channel.%1$d.name=%2$d", _iCamInstance, iPreset);
		return WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000) != null;
	}
	
	@Override
	public boolean panKeyDown(PanDirection dir)
	{
		// Stays false for any direction not listed in the switch, so nothing is sent and the
		// caller sees the direction as unsupported.
		boolean fSupported = false;
		
		String strUrl = null;		
		switch (dir)
		{
			case Left: strUrl = "left"; break;
			case Right: strUrl = "right"; break;
			case Up: strUrl = "up"; break;
			case Down: strUrl = "down"; break;
		}
		
		if (strUrl != null)
		{
			// The direction word fills the move parameter; Left on channel 0 gives
			// .../ptz.cgi?action=set&channel.0.move=left. The result of the request is ignored, so
			// a listed direction always returns true.
			strUrl = m_strUrlRoot + String.format("/cgi/ptz.cgi?action=set&channel.%1$d.move=%2$s", _iCamInstance, strUrl);
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			fSupported = true;
		}
		
		return fSupported;
	}
}
