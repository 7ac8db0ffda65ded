/*
 * Retrieves images either from a persistent MJPEG stream or, failing that, from single JPEG
 * snapshots. It also provides raw PCM audio. `getBitmap` and `lostFocus` share the stream state:
 * the response, its input stream and the frame end marker. Once MJPEG is marked unusable, the
 * shown code never re-enables it for this object, so every later call loads snapshots.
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

import java.io.InputStream;

public class CameraVeoVidiOriteSweex extends CameraInterface.Stub
{
	public final static String			CAMERA_VEO_VIDI					= "Veo/Vidi Observer IP";
	public final static String				CAMERA_PIXORD_P405				= "Pixord P405";

	public final static String			CAMERA_SWEEX_					= "Sweex IP Network Camera";
	public final static String			CAMERA_ORITE_					= "Orite IP-301";
	public final static String			CAMERA_TOSHIBA_WR01A_			= "Toshiba IK-WR01A";
	public final static String			CAMERA_TOSHIBA_WB02A_			= "Toshiba IK-WB02A";
	public final static String				CAMERA_GADSPOT_1000_1600		= "Gadspot NC-1000/1600 Series";

	/**
	 * Cleared when the stream cannot be opened or its first frame fails, and never set back to
	 * true here.
	 */
	boolean								m_bUseMjpeg						= true;

	static final String			URL_PATH_MJPEG								= "/GetData.cgi?Status=0";
	static final String			URL_PATH_IMAGE								= "/Jpeg/CamImg.jpg";

	static final int		CAPABILITIES	= 4097;

	public CameraVeoVidiOriteSweex(CameraProviderInterface parent, String strUrlRoot, String strUsername, String strPassword)
		{
			super(parent, strUrlRoot, strUsername, strPassword);
		}

	@Override
	public Bitmap getBitmap(int width, int height, boolean bForeground)
		{
		Bitmap ret = null;
		if (bForeground && m_bUseMjpeg)
			{
				// True when no stream is open, either on the very first call or after `lostFocus`
				// closed it; only then can a failed frame disable MJPEG.
				boolean bFirstConnect = _s == null;
				if (bFirstConnect)
					{
						String strMjpegUrl = m_strUrlRoot + URL_PATH_MJPEG;
	
						try
							{
								_s = WebCamUtils.createSocketResponse(strMjpegUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, (String) null, true);
								_is = _s.getInputStream();
								// The frame end marker is taken from the response headers, with
								// `END_MARKER` supplied alongside them.
								endMarker = CameraUtils.getEndMarkerFromHeaders(_s.getResponseHeadersMap(), END_MARKER);
							}
						catch (Exception e)
							{
								Log.d(TAG, "create mjpeg connection failed", e);
								// On connection failure, `_s` stays null, so this call returns
								// null and the next call uses snapshots.
								m_bUseMjpeg = false;
							}
					}
		
				if (_s != null)
					{
						int nScaleDown = getScaleState().getScaleDown(bForeground);
						try
							{
								ret = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, nScaleDown, endMarker, null, 0);
							}
						catch(Exception e)
							{
							}
			
						// A failed frame or an interrupt closes the stream, so the next foreground
						// call reconnects.
						if(ret == null || Thread.currentThread().isInterrupted())
							lostFocus();
		
						// first MJPEG frame failed: fall back to single JPEG mode
						if (bFirstConnect && ret == null)
							{
								m_bUseMjpeg = false;
								if (!Thread.currentThread().isInterrupted())
									ret = getBitmap(width, height, bForeground);
							}
					}
			}
		else
			{
				// Switching to snapshots, or to background, first closes any open stream.
				lostFocus();

				// The image path has no format specifiers, so width and height do not change the
				// URL.
				String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, width, height);
				int nScaleDown = getScaleState().getScaleDown(bForeground);
				ret = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), nScaleDown);
			}
		return ret;
	}

	/**
	 * Open MJPEG response, its input stream and the frame end marker; all three are null whenever
	 * no stream is open.
	 */
	WebCamUtils.CreateSocketResponse _s;
	InputStream							_is;
	byte[]								endMarker;

	@Override
	public void lostFocus()
		{
			// The input stream is closed before the response that owns it, and both are nulled so
			// `getBitmap` sees the next call as a first connect.
			CloseUtils.close(_is);
			_is = null;
			WebCamUtils.close(_s);
			_s = null;
		}

	
	
	@Override
	public AudioStub createAudio()
		{
			final String strAudioUrl = "/GetAudioData.cgi?Format=Pcm";
			final String urlFull = m_strUrlRoot + strAudioUrl;
			// Audio is a separate raw PCM HTTP stream, independent of the video connection.
			AudioStub audio = new AudioRawPcm(urlFull, getUsername(), getPassword());
			return audio;
		}		
	
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String make, String model)
		{
			super(make, model, CAPABILITIES);
		}
	}

}
