/*
 * Foreground frames come from a kept-open MJPEG stream whose parts may carry audio. A custom
 * reader sends audio parts to the G.711 player and returns the loading bitmap as a marker, so the
 * read loop keeps going. Background requests, or a disabled MJPEG path, or the
 * PREFER_QUALITY_OVER_SPEED option, fetch a single JPEG instead. If the first MJPEG attempt of a
 * connection yields nothing, MJPEG is switched off for this object and the same call retries once
 * as a JPEG. _s, _is and endMarker are shared by getBitmap and lostFocus, and m_bUseMjpeg also
 * picks the audio class in createAudio.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class CameraZavio extends CameraLorexLnz4001 {
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(final String strCameraMake, final String strCameraModel) {
			super(strCameraMake, strCameraModel, CAPABILITIES);
		}
		@Override
		public String getComment() {
			return "Enable MJPEG video in camera settings for faster refresh. Select Prefer Quality over Speed in more options if camera crashes a lot.";
		}
	}

	public final static String CAMERA_TPLINK_TLSC2020 = "TP-Link TL-SC2020";
	public final static String CAMERA_BEWARD_N_SERIES = "Beward N Series";
	public final static String CAMERA_ZAVIO_F = "Zavio F Series";
	public final static String CAMERA_ABUS_TVIP11000 = "ABUS TVIP11000";
	public final static String CAMERA_ABUS_TV21550 = "ABUS TV21550";
	public final static String CAMERA_ABUS_TVIP51550 = "ABUS TVIP51550";
	public final static String CAMERA_ABUS_TVIP71500 = "ABUS TVIP71500";
	public final static String CAMERA_ALLNET_2205 = "Allnet 2205";

	/**
	 * Lets other make/model names select this driver, each mapped onto one of the constants above.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("TP-Link", "TP-Link TL-SC3430", CAMERA_TPLINK_TLSC2020),
				new CameraProviderInterface.CompatibleMakeModel("ABUS", "ABUS TV21552", CAMERA_ABUS_TV21550),
		};
	}

	final static String URL_PATH_MJPEG = "/video.mjpg";
	final static String URL_PATH_IMAGE = "/jpg/image.jpg";
	final static int CAPABILITIES = 20495;
	
	/**
	 * Starts true and is only ever set to false here, so one failure disables MJPEG for the life
	 * of this object.
	 */
	boolean m_bUseMjpeg = true;
	public CameraZavio(final CameraProviderInterface provider, final String strUrlRoot, final String strUsername,
			final String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		getScaleState().setInitialScaleDown(1, 2);
		
		// An inner-class instance, so the reader can reach _audio, _audioLock and isMicrophoneOn
		// of this camera.
		_customBitmapReader = new CustomBitmapReader();
	}

	@Override
	public Bitmap getBitmap(final int nWidth, final int nHeight,final boolean bForeground) {
		// Single JPEG path: used for background requests, when MJPEG is disabled, or when PREFER_QUALITY_OVER_SPEED
		// is set. Any open MJPEG stream is closed first.
		if (!bForeground || !m_bUseMjpeg || isOptionSet(PerCameraBitOptions.PREFER_QUALITY_OVER_SPEED)) {
			lostFocus();
			String strJpegUrl = m_strUrlRoot + URL_PATH_IMAGE;
			int nScaleDownJpeg = getScaleState().getScaleDown(bForeground);
			return WebCamUtils.loadWebCamBitmapManual(strJpegUrl, getUsername(), getPassword(), nScaleDownJpeg);
		}
		Bitmap bitmap = null;
		boolean bFirst = false;
		// The stream is opened only when none is held; bFirst records that this call opened it.
		if (_is == null) {
			bFirst = true;
			String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
			try {
				_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
				// A non-200 reply closes everything through lostFocus and leaves _is null. The
				// read loop is then skipped, and the bFirst fallback below takes over.
				if (_s.getStatusCode() != HttpURLConnection.HTTP_OK)
					lostFocus();
				else {
					_is = _s.getInputStream();
					// The part boundary comes from the response headers, with END_MARKER as the
					// default.
					endMarker = CameraUtils.getEndMarkerFromHeaders(_s.getResponseHeadersMap(), END_MARKER);
				}
			} catch (Exception e) {
				Log.d(TAG, "create mjpeg connection failed", e);
				m_bUseMjpeg = false;
			}
		}
		if (_is != null) {
			// At most 100 parts per call. If all of them are audio, the loading bitmap itself is
			// returned.
			int nMaxTries = 100;
			int nScaleDown = getScaleState().getScaleDown(bForeground);
			// audio parts come back as the loading bitmap, keep reading until a frame arrives
			for(int nTry = 0;nTry < nMaxTries; nTry++) {
				try {
					if (Thread.currentThread().isInterrupted())
						break;
					bitmap = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, nScaleDown, endMarker, _customBitmapReader, 0);
					// Compared by identity: an audio part yields exactly the loading bitmap and
					// continues the loop, while a frame or null ends it.
					if (bitmap != LastBitmapCache.getBitmapLoading(null))
						break;
				} catch (Exception e) {
					break;
				}
			}
		}
		// Closing on failure or interrupt makes the next foreground call reconnect.
		if (bitmap == null || Thread.currentThread().isInterrupted())
			lostFocus();
		// m_bUseMjpeg is now false, so the recursive call takes the single-JPEG branch and
		// recurses no further.
		if (bFirst && bitmap == null) {
			m_bUseMjpeg = false;
			if (!Thread.currentThread().isInterrupted())
				bitmap = getBitmap(nWidth, nHeight, bForeground);
		}
		return bitmap;
	}
	
	CustomBitmapReader _customBitmapReader;
	/**
	 * Diverts audio parts of the MJPEG stream. preDecode passes JPEG bytes through unchanged, and
	 * customReadBitmapFromInputStream returns null for any part whose headers lack audio/basic.
	 */
	public class CustomBitmapReader implements WebCamUtils.BitmapPreDecoder {
		@Override
		public byte[] preDecode(byte[] abJpeg) {
			return abJpeg;
		}
		@Override
		public Bitmap customReadBitmapFromInputStream(String strHeaders, int nContentLength, InputStream is,
				boolean bCloseStream, int nScaleDown, byte[] bufEndMarker) throws IOException {
			if (strHeaders.contains("audio/basic")) {
				synchronized(_audioLock) {
					if (_audio != null && _audio instanceof AudioZavio) {
						AudioZavio audio = (AudioZavio)_audio;
						byte[] abBuffer = ResourceUtils.getReadBuf();
						// Exactly nContentLength bytes are consumed, keeping the stream positioned
						// at the next part. The block is played only while the microphone is on.
						int nRead = ResourceUtils.readIntoBuffer(is, abBuffer, 0, nContentLength);
						if (nRead > 0 && CameraZavio.this.isMicrophoneOn() && audio != null)
							audio.addPlaybackG711Block(abBuffer, 0, nRead);
					} else {
						// Skipping the payload when no AudioZavio is active keeps the stream
						// aligned on the next part.
						ResourceUtils.skipBytes(is, nContentLength);
					}
				}
				if (bCloseStream)
					CloseUtils.close(is);
				return LastBitmapCache.getBitmapLoading(null);
			}
			return null;
		}
	}

	InputStream _is;
	WebCamUtils.CreateSocketResponse _s;
	byte[] endMarker;
	@Override
	public void lostFocus() {
		// Two CRLF pairs are written to the socket before closing. Write errors are ignored
		// because the streams are closed right after.
		if (_s != null) {
			try {
				_s.getOutputStream().write("\r\n".getBytes());
				_s.getOutputStream().write("\r\n".getBytes());
			} catch (final Exception e) {
			}
		}
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
		// The stream and socket are closed and nulled first, so the next foreground getBitmap
		// reconnects.
		super.lostFocus();
	}
	
	@Override
	public AudioStub createAudio() {
		String strUrl = m_strUrlRoot + "/cgi-bin/view/transmit";
		AudioStub audio;
		// Uses the same test as the JPEG branch of getBitmap. Without MJPEG, audio comes from
		// /video.mp4; otherwise AudioZavio is fed by CustomBitmapReader from the MJPEG parts. Both
		// take the transmit URL.
		if (!m_bUseMjpeg || isOptionSet(PerCameraBitOptions.PREFER_QUALITY_OVER_SPEED)) {
			String strMp4Url = m_strUrlRoot + "/video.mp4";
			audio = new AudioZavioMp4(strMp4Url, strUrl, getUsername(), getPassword());
		} else
			audio = new AudioZavio(strUrl, getUsername(), getPassword());
		return audio;
	}
}
