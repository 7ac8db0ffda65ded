/*
 * Fetches frames from Mobotix cameras over HTTP, either from an MJPEG stream kept open across
 * calls or from single JPEG snapshots, and handles their extra buttons. getBitmap calls
 * getBitmapInternal, which picks stream or snapshot and falls back to snapshots when a newly
 * opened stream yields no frame. The open stream (_s) and the camera's saved quickcontrol size
 * (_strSavedSize) are shared between getBitmapInternal and lostFocus. lostFocus closes the stream
 * and writes the saved size back. For the D12 model the returned frame is cropped to one half of a
 * side-by-side image.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;

public class CameraMobotixMSeries extends CameraInterface.Stub {
	public static final String CAMERA_MOBOTIX_M_SERIES = "Mobotix M Series";
	public static final String CAMERA_MOBOTIX_Q_SERIES = "Mobotix Q Series";
	public static final String CAMERA_MOBOTIX_D12 = "Mobotix D12";
	public static final String CAMERA_MOBOTIX_S15 = "Mobotix S15";

	static final int CAPABILITIES = 20497;

	static final String URL_PATH_IMAGE = "/record/current.jpg?sync=-99";
	/**
	 * Takes width then height, so 800 and 600 give "size=800x600".
	 */
	static final String URL_PATH_IMAGE_SIZE = "/cgi-bin/image.jpg?size=%1$dx%2$d";
	static final String URL_PATH_MJPEG = "/cgi-bin/faststream.jpg?stream=full&needlength&fps=3.0";

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel, CAPABILITIES);
		}
		@Override
		public String getComment() {
			return "For split image cameras, enter 1 or 2 in Ch.# field. Experimental audio: will stutter on slow network.";
		}
		@Override
		public boolean isDvr() {
			return false;
		}
	}

	/**
	 * The Q Series requests enlarged sizes, a non-empty PTZ root turns on sized JPEG URLs and
	 * quickcontrol resizing, and the D12 turns on half-image cropping.
	 */
	public CameraMobotixMSeries(CameraProviderInterface cp, String strUrlRoot, String strUrlPtzRoot, String strCamInstance) {
		super(cp, strUrlRoot, strUrlPtzRoot, strCamInstance);
		_bIncreaseImageSize = CAMERA_MOBOTIX_Q_SERIES.equals(cp.getCameraMakeModel());
		_bUseJpegImageSize = !StringUtils.isEmpty(strUrlPtzRoot);
		_bSideBySideImage = CAMERA_MOBOTIX_D12.equals(cp.getCameraMakeModel());
	}
	
	@Override
	public void setBitOptions(long lBitOptions) {
		super.setBitOptions(lBitOptions);
		// MJPEG is used only when a username is set, and PREFER_QUALITY_OVER_SPEED forces snapshots.
		m_bUseMjpeg = !StringUtils.isEmpty(getUsername());
		// PREFER_QUALITY_OVER_SPEED: snapshot only
		if (isOptionSet(PerCameraBitOptions.PREFER_QUALITY_OVER_SPEED)) {
			m_bUseMjpeg = false;
		}
	}

	/**
	 * Non-null only while an MJPEG stream is open; lostFocus closes it and sets it back to null,
	 * so the next foreground call reconnects.
	 */
	WebCamUtils.CreateSocketResponse _s;
	/**
	 * Built from the stream's response headers and END_MARKER when the stream opens, then passed
	 * to every frame read.
	 */
	byte[] endMarker;
	boolean _bIncreaseImageSize;
	boolean _bUseJpegImageSize;
	boolean _bSideBySideImage;

	/**
	 * Recursion ends because each retry first clears m_bUseMjpeg or _bUseJpegImageSize.
	 */
	public Bitmap getBitmapInternal(int iMaxWidth, int iMaxHeight, boolean bForeground) {
		// For example, a width of 700 becomes 800x600 and 400 becomes 600x480, while 1024 is left
		// unchanged.
		if (_bIncreaseImageSize) {
			if (iMaxWidth >= 640 && iMaxWidth < 800) {
				iMaxWidth = 800;
				iMaxHeight = 600;
			} else if (iMaxWidth >= 320 && iMaxWidth < 640) {
				iMaxWidth = 600;
				iMaxHeight = 480;
			}
		}
		if (bForeground && m_bUseMjpeg) {
			// On the first foreground MJPEG frame, save the camera's current size and set it to the
			// requested one. lostFocus puts the saved value back.
			if (_strSavedSize == null && _bUseJpegImageSize) {
				// Locks on the class so the read-and-set of the camera size does not interleave
				// with another instance's restore in lostFocus.
				synchronized (CameraMobotixMSeries.class) {
					_strSavedSize = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/control/control?read&section=quickcontrol&size", getUsername(), getPassword(), 15000);
					if (_strSavedSize != null) {
						// Trimmed because lostFocus appends it directly after "&" in the set URL.
						_strSavedSize = _strSavedSize.trim();

						WebCamUtils.loadWebCamTextManual(
								m_strUrlRoot + String.format("/control/control?set&section=quickcontrol&size=%1$dx%2$d",
										iMaxWidth, iMaxHeight),
								getUsername(), getPassword(), 15000);
					}//else - try mjpeg
				}
			}
			// Records whether this call opened the stream, so the snapshot fallback below runs
			// only when a fresh stream gives no frame.
			boolean bStartedMjpeg = (_s == null);
			if (_s == null) {
				try {
					_s = WebCamUtils.createSocketResponse(m_strUrlRoot + URL_PATH_MJPEG, getUsername(), getPassword(), null,
						WebCamUtils.READ_TIMEOUT, (String) null, true);
					endMarker = CameraUtils.getEndMarkerFromHeaders(_s.getResponseHeadersMap(), END_MARKER);
				} catch (Exception e) {
					Log.d(TAG, "create mjpeg connection failed", e);
					// Restores any saved size and leaves _s null, so the code below falls through
					// to the fallback.
					lostFocus();
				}
			}
			Bitmap bmpRet = null;
			if (_s != null) {
				int iSampleSize = getScaleState().getScaleDown(bForeground);
				try {
					bmpRet = WebCamUtils.readBitmapFromInputStreamMjpeg(_s.getInputStream(), false, iSampleSize, endMarker, null, 0);
				} catch (Exception e) {
				}
				// A background call, a failed decode or an interrupt closes the stream so that it
				// is not held open idle.
				if (!bForeground || bmpRet == null || Thread.currentThread().isInterrupted()) {
					lostFocus();
				}
			}
			if (bStartedMjpeg && bmpRet == null) {
				//try one shot
				m_bUseMjpeg = false;
				if (!Thread.currentThread().isInterrupted()) {
					lostFocus();
					return getBitmapInternal(iMaxWidth, iMaxHeight, bForeground);
				}
			}
			return bmpRet;
		} else {
			// Closes any open stream and restores the size before each snapshot.
			lostFocus();
			// The sized URL is used only when both flags are set, e.g. 800x600 gives
			// "/cgi-bin/image.jpg?size=800x600".
			String strUrl = (_bUseJpegImageSize && m_bUseMjpeg)
					? m_strUrlRoot + String.format(URL_PATH_IMAGE_SIZE, iMaxWidth, iMaxHeight)
					: m_strUrlRoot + URL_PATH_IMAGE;
			int iSampleSize = getScaleState().getScaleDown(bForeground);
			Bitmap bmp = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iSampleSize);
			if (bmp == null && _bUseJpegImageSize && !Thread.currentThread().isInterrupted()) {
				// retry without the sized image url
				_bUseJpegImageSize = false;
				bmp = getBitmapInternal(iMaxWidth, iMaxHeight, bForeground);
			}
			return bmp;
		}
	}

	@Override
	public Bitmap getBitmap(int iMaxWidth, int iMaxHeight, boolean bForeground) {
		Bitmap bmp = getBitmapInternal(iMaxWidth, iMaxHeight, bForeground);
		if (bmp != null && _bSideBySideImage && !StringUtils.isEmpty(m_strCamInstance)) {
			int c = StringUtils.toint(m_strCamInstance, 1);
			try {
				// Channel 2 takes the right half and any other value takes the left half; for a
				// 1280-wide frame, channel 2 starts at x=640 with width 640.
				Bitmap bmpSbS = Bitmap.createBitmap(bmp, c == 2 ? bmp.getWidth()/2 : 0, 0, bmp.getWidth()/2, bmp.getHeight());
				Bitmap bmpFull = bmp;
				bmp = bmpSbS;
				// The full frame is recycled only after the crop succeeds; on OutOfMemoryError the
				// uncropped frame is returned.
				bmpFull.recycle();
			} catch (OutOfMemoryError q) {
				LastBitmapCache.clearCache();
				System.gc();
				Log.e(getClass().getSimpleName(), "OutOfMemoryError", q);
			}
		}
		return bmp;
	}

	@Override
	public void lostFocus() {
		WebCamUtils.close(_s);
		_s = null;
		if (_strSavedSize != null) {
			synchronized (CameraMobotixMSeries.class) {
				try {
					// Lets the restore request go out even if the current thread was cancelled.
					WebCamUtils.setIgnoreThreadCancelled(true);
					WebCamUtils.loadWebCamTextManual(
							m_strUrlRoot + String.format("/control/control?set&section=quickcontrol&%1$s", _strSavedSize),
							getUsername(), getPassword(), 15000);
				} finally {
					WebCamUtils.setIgnoreThreadCancelled(false);
					// Cleared in finally, so the restore is tried once even if the request fails.
					_strSavedSize = null;
				}
			}
		}
	}

	@Override
	public AudioStub createAudio() {
		return new AudioMobotix(m_strUrlRoot, getUsername(), getPassword());
	}

	boolean m_bUseMjpeg;
	String _strSavedSize;
	
	/**
	 * The array order sets the cycle that MODE_INCR steps through.
	 */
	static final String[] g_displayModes = { "simple", "lenscorr_l11", "surround", "panorama", "pano_focus", "pano_dbl" };
	/**
	 * -1 means the camera's current mode is not known yet.
	 */
	int _iDisplayMode = -1;
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = {
			ExtraButtons.EXTRA_LABEL.MODE_INCR, ExtraButtons.EXTRA_LABEL.MODE_DEFAULT,
			ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS, ExtraButtons.EXTRA_LABEL.TRIGGER_OPTIONS
	};

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iIndex);
	}

	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String sLabel) {
		if (ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(sLabel)) {
			return ExtraButtons.g_extraLabelsLight;
		} else if (ExtraButtons.EXTRA_LABEL.TRIGGER_OPTIONS.getLabel().equals(sLabel)) {
			return ExtraButtons.g_extraLabelsTriggers;
		} else
			return null;
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL l) {
		String strUrl = null;
		boolean bRet = false;
		switch (l) {
			case MODE_INCR:
				// The first press only reads the current mode from the camera and sends nothing;
				// later presses advance it, e.g. index 5 wraps to (5+1)%6 = 0, "simple".
				if (_iDisplayMode < 0) {
					String sLine = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/control/control?read&section=quickcontrol&display_mode", getUsername(), getPassword(), 15000);
					if (sLine != null) {
						int p = StringUtils.indexOf(sLine, "=", 0, true);
						if (p > 0) {
							sLine = sLine.substring(p).trim();
							for (int i=0; i<g_displayModes.length; ++i) {
								if (g_displayModes[i].equals(sLine)) {
									bRet = true;
									_iDisplayMode = i;
									break;
								}
							}
						}
					}
				} else {
					_iDisplayMode = (_iDisplayMode + 1) % g_displayModes.length;
					strUrl = m_strUrlRoot + "/control/control?set&section=quickcontrol&display_mode=" + g_displayModes[_iDisplayMode];
					bRet = true;
				}
				break;
			case MODE_DEFAULT:
				// Only forgets the index, so the next MODE_INCR reads the mode again; no request
				// is sent.
				_iDisplayMode = -1;
				bRet = true;
				break;
			case TRIGGER_ON:
			case TRIGGER_OFF:
				bRet = true;
				// TRIGGER_ON gives "sigouthigh" and TRIGGER_OFF "sigoutlow" on output mask 0x1;
				// the TRIGGER2 cases use mask 0x2.
				strUrl = m_strUrlRoot + String.format("/control/rcontrol?action=sigout%1$s&time=5&outmask=0x1", l == ExtraButtons.EXTRA_LABEL.TRIGGER_ON ? "high" : "low");
				break;
			case TRIGGER2_ON:
			case TRIGGER2_OFF:
				bRet = true;
				strUrl = m_strUrlRoot + String.format("/control/rcontrol?action=sigout%1$s&time=5&outmask=0x2", l == ExtraButtons.EXTRA_LABEL.TRIGGER2_ON ? "high" : "low");
				break;
			case LIGHT_ON:
				bRet = true;
				strUrl = m_strUrlRoot + "/control/rcontrol?action=customfunction&action=irledson";
				break;
			case LIGHT_OFF:
				bRet = true;
				strUrl = m_strUrlRoot + "/control/rcontrol?action=customfunction&action=irledsoff";
				break;
		}
		// When a URL was built, the result is true only if the camera answered; labels with no
		// case here return false.
		if (strUrl != null) {
			strUrl = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(),getPassword(), 15000);
			if (strUrl == null)
				bRet = false;
		}
		return bRet;
	}

	@Override
	public boolean needsPossibleDeinterlace() {
		// Tied to the same option that forces snapshot mode in setBitOptions.
		return isOptionSet(PerCameraBitOptions.PREFER_QUALITY_OVER_SPEED);
	}
}
