/*
 * Drives an AbelCam server that hosts several cameras. setCamInstance parses a 0-based index that
 * every stream, still, home, preset, pan and zoom URL then embeds. Foreground frames come from one
 * MJPEG stream held in _s and _is until a failed read or lostFocus closes it. Background frames
 * close that stream and fetch a single still. Unless PREFER_QUALITY_OVER_SPEED is set, both image
 * URLs ask for the view size. Every request sends the literal PASS_BLANK_USERNAME with the
 * password.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.PanDirection;
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;

import java.io.InputStream;

public class CameraAbelCamWebCamServer2 extends CameraInterface.Stub
{
	public static final String CAMERA_MAKE_MODEL = "AbelCam WebCam (2)";

	final static int CAPABILITIES = 287;

	final static String RESOLUTION_PARAMS = "?size=%1$dx%2$d";
	final static String URL_PATH_MJPEG = "/current%1$d.mjpg";
	final static String URL_PATH_IMAGE = "/current%1$d.jpg";

	InputStream _is;
	WebCamUtils.CreateSocketResponse _s;
	byte[] endMarker;
	/**
	 * 0-based camera index. It stays 0 until setCamInstance runs, so URLs built before then target
	 * camera 0.
	 */
	int m_iCamInstance;

    public CameraAbelCamWebCamServer2(CameraProviderInterface cameraClassStubInterface, String strUrlRoot, String strUsername, String strPassword) {
		super(cameraClassStubInterface, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public void setCamInstance(String strCamInstance)
	{
		super.setCamInstance(strCamInstance);
		// camera instances are 1-based in settings, 0-based in urls
		m_iCamInstance = StringUtils.toint(strCamInstance, 1)-1;
	}
	
	@Override
	public Bitmap getBitmap(int viewwidth, int viewheight, boolean bForeground)
	{
		Bitmap bitmap = null;
		if(!bForeground)
		{
			lostFocus();
			// For camera instance 2 (index 1) this is the root plus "/current1.jpg".
			String url = m_strUrlRoot + String.format(URL_PATH_IMAGE, m_iCamInstance);

			// Unless PREFER_QUALITY_OVER_SPEED is set, the view size is requested. For example, 640x480 appends
			// "?size=640x480".
			if(!isOptionSet(PerCameraBitOptions.PREFER_QUALITY_OVER_SPEED))
			{
				url += String.format(RESOLUTION_PARAMS, viewwidth, viewheight);
			}

			int iScale = getScaleState().getScaleDown(bForeground);
			bitmap = WebCamUtils.loadWebCamBitmapManual(url, "PASS_BLANK_USERNAME", getPassword(), iScale);
		}
		else
		{
			// Connects lazily. The size query is fixed when the stream connects, so a later
			// view-size change takes effect only after a reconnect.
			if(_is==null)
			{
				String urlmjpeg = m_strUrlRoot + String.format(URL_PATH_MJPEG, m_iCamInstance);

				if(!isOptionSet(PerCameraBitOptions.PREFER_QUALITY_OVER_SPEED))
				{
					urlmjpeg += String.format(RESOLUTION_PARAMS, viewwidth, viewheight);
				}

				try
				{
					_s = WebCamUtils.createSocketResponse(urlmjpeg, "PASS_BLANK_USERNAME", getPassword(), null, WebCamUtils.READ_TIMEOUT, (String)null, true);
					_is = _s.getInputStream();
					endMarker = CameraUtils.getEndMarkerFromHeaders(_s.getResponseHeadersMap(), END_MARKER_BINARY);
				}
				catch(Exception e)
				{
					Log.d(TAG, "create mjpeg connection failed",e);
				}
			}

			// A read exception is swallowed and leaves bitmap null. A null frame or an interrupted
			// thread then closes the stream, so the next foreground call reconnects.
			if(_is!=null)
			{
				int iScale = getScaleState().getScaleDown(bForeground);
				try
				{
					bitmap = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScale, endMarker, null, 0);
				}
				catch(Exception e)
				{
				}
				if(bitmap==null  || Thread.currentThread().isInterrupted())
				{
					lostFocus();
				}
			}
		}

		return bitmap;
	}

	@Override
	public void lostFocus()
	{
		CloseUtils.close(_is);
		_is = null;

		WebCamUtils.close(_s);
		_s = null;
	}

	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent()
	{
		return true;
	}

	@Override
	public boolean gotoHomePosition()
	{
		// With index 0 this requests the root plus "/pos0-0,0,0".
		String url = m_strUrlRoot + "/pos" + m_iCamInstance + "-0,0,0";
		return WebCamUtils.loadWebCamTextManual(url, "PASS_BLANK_USERNAME", getPassword(), 15000)!=null;
	}

	@Override
	public boolean gotoPreset(int preset)
	{
		// Presets arrive 1-based and are sent 0-based, zero-padded when single-digit: preset 3
		// becomes "02" and preset 12 becomes "11".
		String presetStr = Integer.toString(preset - 1);
		if(presetStr.length()==1) presetStr = "0" + presetStr;
		String url = m_strUrlRoot + "/java/preset" + m_iCamInstance + "-" + presetStr;
		return WebCamUtils.loadWebCamTextManual(url, "PASS_BLANK_USERNAME", getPassword(), 15000)!=null;
	}

	@Override
	public boolean panKeyDown(PanDirection panDirection)
	{
		boolean rc = false;
		String url = null;
		// Each direction sends the root plus "/java/<direction><index>-2". Any other value leaves
		// url null, so nothing is sent and false is returned.
		switch(panDirection)
		{
		case Left:
			url = m_strUrlRoot + "/java/left" + m_iCamInstance + "-2";
			break;
		case Right:
			url = m_strUrlRoot + "/java/right" + m_iCamInstance + "-2";
			break;
		case Up:
			url = m_strUrlRoot + "/java/up" + m_iCamInstance + "-2";
			break;
		case Down:
			url = m_strUrlRoot + "/java/down" + m_iCamInstance + "-2";
			break;
		}
		if(url!=null)
		{
			rc = WebCamUtils.loadWebCamTextManual(url, "PASS_BLANK_USERNAME", getPassword(), 15000)!=null;
		}
		return rc;
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM inOrOut)
	{
		boolean rc = false;
		String url = null;
		// Zoom steps are relative. At index 0, zooming in requests "/zoom0-+0.1" and zooming out
		// requests "/zoom0--0.1".
		switch(inOrOut)
		{
		case IN:
			url = m_strUrlRoot + "/zoom" + m_iCamInstance + "-+0.1";
			break;
		case OUT:
			url = m_strUrlRoot + "/zoom" + m_iCamInstance + "--0.1";
			break;
		}

		if(url!=null)
		{
			rc = WebCamUtils.loadWebCamTextManual(url, "PASS_BLANK_USERNAME", getPassword(), 15000)!=null;
		}

		return rc;
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String cameraMakeProviding, String strModelProviding) {
			super(cameraMakeProviding, strModelProviding, CAPABILITIES);
		}
	}
}
