/*
 * Drives a Bluecherry DVR channel over HTTP. Frames come from a multipart MJPEG stream, and pan,
 * tilt, zoom and preset moves are single requests to ptz.php. getBitmap opens the stream on first
 * use and keeps _is, _s and endMarker between calls, so later foreground calls read the next frame
 * from the same connection. lostFocus tears that state down, and getBitmap calls it itself after a
 * background read, a failed read or an interrupt. Every PTZ method counts any non-null text reply
 * within 15000 ms as success.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;

public class CameraBluecherryDvr extends CameraInterface.Stub
{
	public static final String CAMERA_MAKE_MODEL = "Bluecherry DVR";
	/**
	 * %1$s is filled with getCamInstance(), so instance 2 requests
	 * /media/mjpeg.php?multipart=true&id=2.
	 */
	static final String URL_PATH_MJPEG = "/media/mjpeg.php?multipart=true&id=%1$s";
	static final int CAPABILITIES = 285;
	static final byte[] END_MARKER = "--BC".getBytes();
	static final String TAG = CameraBluecherryDvr.class.getSimpleName();
	InputStream _is;
	WebCamUtils.CreateSocketResponse _s;
	byte[] endMarker;

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strMake, String strModel)
		{ super(strMake, strModel, CAPABILITIES); }
	}

	public CameraBluecherryDvr(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword)
	{ super(cameraProvider, strUrlRoot, strUsername, strPassword); }

	public Bitmap getBitmap(int scaleWidth, int scaleHeight, boolean bForeground)
	{
		Bitmap bitmap = null;

		// A null stream means there is no open connection, either on the first call or after
		// lostFocus; only then is a new request made.
		if (_is == null)
		{
			String urlMjpeg = m_strUrlRoot+String.format(URL_PATH_MJPEG, getCamInstance());

			try
			{
				_s = WebCamUtils.createSocketResponse(
						urlMjpeg, 
						getUsername(), 
						getPassword(), 
						null, 
						WebCamUtils.READ_TIMEOUT, 
						(String) null, 
						true);

				_is = _s.getInputStream();

				// The marker found here is kept in endMarker and used to split every frame read
				// from this connection.
				endMarker = CameraUtils.getEndMarkerFromHeaders(_s.getResponseHeadersMap(), END_MARKER);
			}
			catch (Exception e)
			{
				// On failure _is stays null, so this call returns null and the next call tries to
				// connect again.
				Log.d(TAG, "create mjpeg connection failed", e);
			}
		}

		if (_is != null)
		{
			int scaleDown = getScaleState().getScaleDown(bForeground);
			// Read errors are swallowed and bitmap stays null, which closes the stream below.
			try { bitmap = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, scaleDown, endMarker, null, 0); } 
			catch (Exception e) {}
			
			// The stream stays open only for foreground reads that got a frame on a thread that was
			// not interrupted. Otherwise it is closed, so the next call reconnects.
			if (!bForeground||bitmap==null||Thread.currentThread().isInterrupted())
			{ lostFocus(); }
		}
		return bitmap;
	}

	/**
	 * Nulling both fields is what makes the next getBitmap reconnect.
	 */
	public void lostFocus()
	{ CloseUtils.close(_is); _is = null; WebCamUtils.close(_s); _s = null; }

	public boolean gotoPreset(int preset)
	{
		String strResponse = null;
		String strUrl = m_strUrlRoot+"/media/ptz.php?id="+getCamInstance()+"&command=go&preset="+preset;
		
		strResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);

		return strResponse != null;
	}

	public boolean panKeyDown(PanDirection panDirection)
	{
		boolean rval = false;
		String strUrl = null;

		int duration = 1;

		// Only the four listed directions build a URL; any other value leaves strUrl null and
		// returns false without sending a request.
		switch (panDirection)
		{
			case Left:
				strUrl = m_strUrlRoot+"/media/ptz.php?id="+getCamInstance()+"&command=move&pan=l&duration="+duration;
			break;
			case Right:
				strUrl = m_strUrlRoot+"/media/ptz.php?id="+getCamInstance()+"&command=move&pan=r&duration="+duration;
			break;
			case Up:
				strUrl = m_strUrlRoot+"/media/ptz.php?id="+getCamInstance()+"&command=move&tilt=u&duration="+duration;
			break;
			case Down:
				strUrl = m_strUrlRoot+"/media/ptz.php?id="+getCamInstance()+"&command=move&tilt=d&duration="+duration;
			break;
		}

		if (strUrl != null)
		{
			downCmdStart();
			rval = (WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000) != null);
			downCmdEnd(rval);
		}

		return rval;
	}

	/**
	 * The same stop command ends any pan direction, and upCmdStart(200) runs before it is sent.
	 */
	public boolean panKeyUp(PanDirection panDirection)
	{ upCmdStart(200); return (WebCamUtils.loadWebCamTextManual(m_strUrlRoot+"/media/ptz.php?id="+getCamInstance()+"&command=stop", getUsername(), getPassword(), 15000) != null); }

	public boolean zoomKeyDown(CameraInterface.ZOOM zoom)
	{
		boolean rval = false;
		String strUrl = null;

		int duration = 1;

		// IN sends zoom=t and OUT sends zoom=w; any other value sends nothing and returns false.
		switch (zoom)
		{
			case IN:
				strUrl = m_strUrlRoot+"/media/ptz.php?id="+getCamInstance()+"&command=move&zoom=t&duration="+duration;
			break;
			case OUT:
				strUrl = m_strUrlRoot+"/media/ptz.php?id="+getCamInstance()+"&command=move&zoom=w&duration="+duration;
			break;
		}

		if (strUrl != null)
		{
			downCmdStart();
			rval = (WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000) != null);
			downCmdEnd(rval);
		}

		return rval;
	}

	public boolean zoomKeyUp(CameraInterface.ZOOM zoom)
	{ upCmdStart(200); return (WebCamUtils.loadWebCamTextManual(m_strUrlRoot+"/media/ptz.php?id="+getCamInstance()+"&command=stop", getUsername(), getPassword(), 15000) != null); }
}
