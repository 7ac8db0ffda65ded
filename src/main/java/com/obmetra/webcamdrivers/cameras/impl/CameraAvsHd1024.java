/*
 * Reads frames from one MJPEG stream that stays open across getBitmap calls, taking one frame per
 * call. If the stream cannot be opened, or a newly opened stream yields no frame, the instance
 * switches for good to single JPEG snapshots. The connection, its input stream and the frame end
 * marker are shared fields. getBitmap opens them, and lostFocus closes them and sets them to null
 * so that the next call reconnects.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

import java.io.InputStream;

public class CameraAvsHd1024 extends CameraInterface.Stub {
	public static final String CAMERA_AVS_HD1024_SERIES = "AVS Systems HD1024 Series";

	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("AVS", "AVS MegaPixel",
						CAMERA_AVS_HD1024_SERIES),
				new CameraProviderInterface.CompatibleMakeModel("Sunkwang",
						"Sunkwang H.264 IP Camera", CAMERA_AVS_HD1024_SERIES),
				new CameraProviderInterface.CompatibleMakeModel("ANTKR", "ANTKR HD IP Camera",
						CAMERA_AVS_HD1024_SERIES)

		};
	}

	static final int CAPABILITIES = 1;

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		String _strCategory;
		String _strModel;

		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel, CAPABILITIES);
		}

		@Override
		public String getComment() {
			return "Does not work with guest account.";
		}
	}

	public CameraAvsHd1024(CameraProviderInterface camProvider,
			String strUrlRoot, String strUsername, String strPassword) {
		super(camProvider, strUrlRoot, strUsername, strPassword);

		// Sets the starting scale-down factors that getScaleState().getScaleDown later returns for
		// foreground and background reads.
		getScaleState().setInitialScaleDown(2, 4);
		m_bUseMjpeg = true;
	}

	/**
	 * Starts true. It is set false only when opening the stream fails or a fresh stream gives no
	 * frame, and nothing in this class sets it back to true.
	 */
	boolean m_bUseMjpeg;
	WebCamUtils.CreateSocketResponse _s;
	InputStream _is;

	byte[] endMarker;

	static final String URL_PATH_IMAGE = "/pic01/images.jpg";
	/**
	 * The URL-encoded username and password are put into the query, in addition to being passed to
	 * the connection.
	 */
	static final String URL_PATH_MJPEG = "/cgi-bin/image/mjpeg.cgi?id=%1$s&passwd=%2$s";

	@Override
	public Bitmap getBitmap(int nWidth, int nHeight, boolean bForeground) {
		if (!m_bUseMjpeg) {
			// Snapshot mode first closes any open stream so that no connection is left idle.
			lostFocus();

			String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
			int nScaleDown = getScaleState().getScaleDown(bForeground);
			return WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(),
					getPassword(), nScaleDown);
		}

		Bitmap bmp = null;
		// Records whether this call opened the stream. Only a failure on a fresh stream triggers
		// the fallback; a failed read on an older stream just closes it, so the next call reopens
		// it.
		boolean bCreated = _is == null;
		if (_is == null) {
			String strUrl = m_strUrlRoot
					+ String.format(URL_PATH_MJPEG, getUsernameUrlEncoded(),
							getPasswordUrlEncoded());
			try {
				_s = WebCamUtils.createSocketResponse(strUrl, getUsername(),
						getPassword(), null, WebCamUtils.READ_TIMEOUT, (String) null,
						true);
				_is = _s.getInputStream();
				endMarker = CameraUtils.getEndMarkerFromHeaders(
						_s.getResponseHeadersMap(), END_MARKER_BINARY);
			} catch (Exception e) {
				Log.d(TAG, "create mjpeg connection failed", e);
				m_bUseMjpeg = false;
			}
		}
		if (_is != null) {
			int nScale = getScaleState().getScaleDown(bForeground);
			try {
				// Caps one frame read at 2 * 1024 * 1024 = 2,097,152 bytes.
				int nMaxReadLen = 2 * 1024 * 1024;
				bmp = WebCamUtils.readBitmapFromInputStream(_is, false, nScale,
						endMarker, null, nMaxReadLen);
			} catch (Exception e) {
			}
			// Closes the stream unless this is a foreground call that got a frame. A background
			// call in MJPEG mode therefore opens the stream, reads one frame and closes it again.
			if ((bForeground && bmp != null) == false
					|| Thread.currentThread().isInterrupted()) {
				lostFocus();
			}
		}
		if (bCreated && bmp == null) {
			// a fresh stream gave no image, fall back to single jpegs
			m_bUseMjpeg = false;
			// The recursive call takes the snapshot branch because m_bUseMjpeg is now false, so it
			// goes at most one level deep. When the thread is interrupted, null is returned
			// instead.
			if (!Thread.currentThread().isInterrupted())
				return getBitmap(nWidth, nHeight, bForeground);
		}
		return bmp;
	}

	@Override
	public void lostFocus() {
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}
}
