/*
 * Drives ABS MegaCam 3Series and 4Series cameras: frames, PTZ moves, presets, zoom and audio. The
 * constructor picks the MJPEG path by model. getBitmap streams from that path through _s and _is.
 * Background calls, and calls made while the microphone is on, close the stream and fetch a still
 * instead. PTZ, preset and zoom methods each send one URL request and succeed when it returns
 * non-null text. createAudio builds a separate audio receiver with its own end marker.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;

public class CameraAbsMegaCamSeries extends CameraInterface.Stub
{
	public static final String CAMERA_4SERIES = "ABS MegaCam 4Series";
	public static final String CAMERA_3SERIES = "ABS MegaCam 3Series";

	final static int CAPABILITIES = 37135;

	final static String URL_PATH_MJPEG3 = "/mjpg/1/video.mjpg";
	final static String URL_PATH_MJPEG4 = "/video.cgi?resolution=VGA";
	final static String URL_PATH_IMAGE = "/jpg/1/image.jpg";

	InputStream _is;
	WebCamUtils.CreateSocketResponse _s;
	byte[] endMarker;
	/**
	 * Set to true in the constructor, so while the microphone is on, frames always come from
	 * stills.
	 */
	boolean _bUseStillWhenAudioOn;
	String _strUrlMjpeg;

    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
    {
    	return new CameraProviderInterface.CompatibleMakeModel[]{
    			new CameraProviderInterface.CompatibleMakeModel("ABS", "ABS CamV", CAMERA_4SERIES)
		};
	}

    public CameraAbsMegaCamSeries(CameraProviderInterface cameraClassStubInterface, String strUrlRoot, String strUsername, String strPassword) {
		super(cameraClassStubInterface, strUrlRoot, strUsername, strPassword);

		// Any make/model other than CAMERA_4SERIES, the 3Series included, uses the /mjpg/1 stream
		// path.
		_strUrlMjpeg = CAMERA_4SERIES.equals(cameraClassStubInterface.getCameraMakeModel()) ? URL_PATH_MJPEG4 : URL_PATH_MJPEG3;

		// switch to still images while the microphone is on
		_bUseStillWhenAudioOn = true;
	}

	@Override
	public Bitmap getBitmap(int viewwidth, int viewheight, boolean bForeground)
	{
		Bitmap bitmap = null;

		// Background calls, and calls while the microphone is on, fetch stills, and lostFocus drops
		// the MJPEG stream on every frame. The stream reopens once the microphone is off and
		// foreground frames are requested.
		if(!bForeground || (_bUseStillWhenAudioOn && isMicrophoneOn())) 
		{
			lostFocus();
			String url = m_strUrlRoot + URL_PATH_IMAGE;
			// bForeground can be true here while the microphone is on, so the still is scaled as a
			// foreground frame.
			int iScale = getScaleState().getScaleDown(bForeground);
			bitmap = WebCamUtils.loadWebCamBitmapManual(url, getUsername(), getPassword(), iScale);
		}
		else
		{
			// Connects lazily. A failure is logged and leaves _s null, so this call returns null
			// and the next streamed call retries.
			if(_s==null)
			{
				String urlmjpeg = m_strUrlRoot + _strUrlMjpeg;
				try
				{
					_s = WebCamUtils.createSocketResponse(urlmjpeg, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, (String)null, true);
					_is = _s.getInputStream();
					endMarker = CameraUtils.getEndMarkerFromHeaders(_s.getResponseHeadersMap(), END_MARKER_BINARY);
				}
				catch(Exception e)
				{
					Log.d(TAG, "create mjpeg connection failed",e);
				}
			}

			if(_s!=null)
			{
				int iScale = getScaleState().getScaleDown(bForeground);
				try
				{
					// A read exception is swallowed and leaves bitmap null.
					bitmap = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScale, endMarker, null, 0);
				}
				catch(Exception e)
				{
				}
				// A good frame keeps the stream open for the next foreground call.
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
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		return true;
	}

	@Override
	public boolean gotoHomePosition()
	{
		// Home and all four moves use the same fixed speed of 20 in the query.
		String url = m_strUrlRoot + "/ptz.cgi?move=home&speed=20";
		return WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000)!=null;
	}

	@Override
	public boolean gotoPreset(int preset)
	{
		// The preset number is sent unchanged, with no 1-based to 0-based shift. setPreset stores
		// to the same number it is given.
		String url = m_strUrlRoot + "/ptz.cgi?gotoserverpresetno=" + preset;
		return WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000)!=null;
	}

	@Override
	public boolean setPreset(int preset)
	{
		String url = m_strUrlRoot + "/ptzconfig.cgi?setserverpresetno=" + preset;
		return WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000)!=null;
	}

	@Override
	public boolean panKeyDown(PanDirection panDirection)
	{
		boolean rc = false;
		String url = null;
		// A direction outside these four leaves url null, so no request is sent and false is
		// returned.
		switch(panDirection)
		{
		case Left:
			url = m_strUrlRoot + "/ptz.cgi?move=left&speed=20";
			break;
		case Right:
			url = m_strUrlRoot + "/ptz.cgi?move=right&speed=20";
			break;
		case Up:
			url = m_strUrlRoot + "/ptz.cgi?move=up&speed=20";
			break;
		case Down:
			url = m_strUrlRoot + "/ptz.cgi?move=down&speed=20";
			break;
		}
		if(url!=null)
		{
			rc = WebCamUtils.loadWebCamTextManual(
				url, getUsername(), getPassword(), 15000
			)!=null;
		}
		return rc;
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM inOrOut)
	{
		boolean rc = false;
		String url = null;
		switch(inOrOut)
		{
		case IN:
			// Relative zoom: +100 to zoom in and -100 to zoom out, both at speed 20.
			url = m_strUrlRoot + "/ptz.cgi?rzoom=100&speed=20";
			break;
		case OUT:
			url = m_strUrlRoot + "/ptz.cgi?rzoom=-100&speed=20";
			break;
		}
		if(url!=null)
		{
			rc = WebCamUtils.loadWebCamTextManual(
				url, getUsername(), getPassword(), 15000
			)!=null;
		}
		return rc;
	}

	/**
	 * getBytes() with no argument encodes with the platform default charset.
	 */
	final static byte[] AUDIO_ENDMARKER = "--==".getBytes();
	@Override
	public AudioStub createAudio()
	{
		String url = m_strUrlRoot + "/camera-cgi/audio/receive.cgi";
		// Each call creates a new AudioAbsMega4 for the receive URL, using the camera's
		// credentials and AUDIO_ENDMARKER.
		return new AudioAbsMega4(url, getUsername(), getPassword(), AUDIO_ENDMARKER);
	}	

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		String _strModel;
		String _strCategory;

		public CameraProvider(String cameraMakeProviding, String strModelProviding) {
			super(cameraMakeProviding, strModelProviding, CAPABILITIES);
		}
	}
}
