/*
 * Reads MJPEG frames from an EvoCam stream over HTTP, but first returns any frame already produced
 * by the audio player, which is given the HLS playlist URL. getBitmap tries the two stream paths
 * in order and stores the first one that yields a frame in _iPathIndex; after that it uses only
 * that path. internalGetBitmap owns the open connection in _s and _is, and lostFocus closes it.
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

public class CameraEvoCam extends CameraInterface.Stub implements AudioFfmpeg.PlaybackUrlCallback {

	public static final String CAMERA_MAKE_MODEL = "EvoCam";

	static final String TAG = CameraEvoCam.class.getSimpleName();
	static final String URL_PATH_MJPEG = "/%1$s/video.cgi";
	static final String URL_PATH_MJPEG2 = "/%1$s/stream.mjpg";

	static final int CAPABILITIES = 4113;

	/**
	 * Fallback boundary passed when the end marker is taken from the response headers.
	 */
	static final byte[] END_MARKER = "--v".getBytes();

	WebCamUtils.CreateSocketResponse _s;
	InputStream _is;
	byte[] endMarker;

	/**
	 * Stays -1 until a path has produced a frame; 0 selects video.cgi and 1 selects stream.mjpg.
	 */
	int _iPathIndex = -1;
	
	public CameraEvoCam(CameraProviderInterface provider, String strUrlRoot, String strUsername,
			String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	public Bitmap internalGetBitmap(int iPathIndex, int width, int height, boolean bForeground) {

		Bitmap bm = null;

		// An open connection is reused whatever iPathIndex asks for. A failed connect leaves _s
		// null, so the call returns null.
		if (_s == null) {
			String strPath;
			if (iPathIndex == 0) {
				strPath = URL_PATH_MJPEG;
			} else {
				strPath = URL_PATH_MJPEG2;
			}

			String strUrl2 = m_strUrlRoot + String.format(strPath, getCamInstance());

			try {
				_s = WebCamUtils.createSocketResponse(strUrl2, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, (String) null, true);
				_is = _s.getInputStream();
				endMarker = CameraUtils.getEndMarkerFromHeaders(_s.getResponseHeadersMap(), END_MARKER);
			} catch (Exception e) {
				Log.d(TAG, "create mjpeg connection failed", e);
			}
		}

		if (_s != null) {
			int iScaleDown = getScaleState().getScaleDown(bForeground);

			try {
				bm = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false,
						iScaleDown, endMarker, null, 0);
			} catch (Exception e) {
			}
		}
		// The stream is kept open only after a successful, uninterrupted foreground read. Otherwise the
		// next call reconnects.
		if (!bForeground || bm == null || Thread.currentThread().isInterrupted()) {
			lostFocus();
		}
		return bm;
	}

	@Override
	public void lostFocus() {
		CloseUtils.close(_is);
		_is = null;

		WebCamUtils.close(_s);
		_s = null;
	}

	@Override
	public Bitmap getBitmap(int width, int height, boolean bForeground) {
		// A frame from the audio player takes precedence over opening the MJPEG stream.
		Bitmap bm = getLastFrameFromAudioFfmpeg();
		if (bm != null) {
			return bm;
		}

		
		// If neither path gives a frame, _iPathIndex stays -1 and the next call tries both again.
		if (_iPathIndex == -1) {
			for (int i = 0; i < 2; i++) {
				if (WebCamUtils.isThreadCancelled())
					break;
				bm = internalGetBitmap(i, width, height, bForeground);
				if (bm != null) {
					_iPathIndex = i;
					return bm;
				}
			}
		}

		if (_iPathIndex < 0) {
			return null;
		}

		return internalGetBitmap(_iPathIndex, width, height, bForeground);
	}

	@Override
	public String getRtspPlaybackUrl() {
		// Appends /<instance>/playlist.m3u8 to the URL root.
		String strUrl = m_strUrlRoot + String.format("/%1$s/playlist.m3u8", getCamInstance());
		return strUrl;
	}

	@Override
	public AudioStub createAudio() {
		// Passes this camera as the playback-URL callback and turns on video retrieval in the
		// player.
		AudioFfmpeg af = new AudioFfmpeg(this, getUsername(), getPassword());
		af.setRetrieveVideo(true);
		return af;
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strMake,	String strModel) {
			super(strMake, strModel, CAPABILITIES);
		}
		
		@Override
		public String getComment() { return "You need a recent version of EvoCam that supports iPhone or HTML5 streaming enabled."; }
	}								
}
