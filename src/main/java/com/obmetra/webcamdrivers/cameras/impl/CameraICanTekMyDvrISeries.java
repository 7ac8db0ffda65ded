/*
 * Fetches snapshots from DVR web ports through three alternative paths: a kept-open MJPEG stream
 * from snapshot.html, single JPEGs from snapshot_m.html, or stillimg requests serialized per host.
 * getBitmap tries the paths in order 0, 1, 2 until one returns an image, records the winner in
 * _iImagePath and afterwards uses only that path. Path 0 keeps its connection in _s, which
 * lostFocus closes. Path 2 shares the static g_lastCamInstance map, holding the last channel
 * requested per URL root, across all instances.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.InputStream;
import java.util.HashMap;

public class CameraICanTekMyDvrISeries extends CameraInterface.Stub {
	/**
	 * The first two URLs take a zero-based channel (instance "1" gives ch=0); the third takes the
	 * instance string unchanged, e.g. stillimg1.jpg.
	 */
	static final String URL_PATH_IMAGE0 = "/snapshot.html?ch=%1$d";
	static final String URL_PATH_IMAGE1 = "/snapshot_m.html?ch=%1$d";
	static final String URL_PATH_IMAGE2 = "/stillimg%1$s.jpg";

	public static final String CAMERA_ICANTEK_MUDVR_I = "ICanTek myDVR I Series";
	public static final String CAMERA_RAYSHARP_DVR_WEB = "RaySharp H264 DVR w/ Web Port";
	public static final String CAMERA_SVAT_DVR_WEB = "SVAT DVR w/ Web Port";
	public static final String CAMERA_QSEE_DVR_WEB = "Q-See DVR w/ Web Port";
	public static final String CAMERA_SWANN_DVR_WEB = "Swann DVR w/ Web Port";
	public static final String CAMERA_NIGHTOWL_DVR_WEB = "Night Owl FS DVR w/ Web Port";
	public static final String CAMERA_DEFENDER_DVR_WEB = "Defender SN301-8CH w/ Web Port";
	public static final String CAMERA_ZMODO_DVR_WEB = "Zmodo DVR w/ Web Port";
	public static final String CAMERA_GADSPOT_DVR_WEB = "Gadspot GS2002 DVR w/ Web Port";
	public static final String CAMERA_KGUARD_KG_WEB = "KGuard KG-SHA108 w/ Web Port";
	public static final String CAMERA_IKONIC_IKE_D9004_WEB = "IKONIC IKE-D9004 w/ Web Port";
	public static final String CAMERA_CCTVHOTDEALS_9008_WEB = "CCTVHotDeals H9008 w/ Web Port";
	public static final String CAMERA_COVISEC_ALD_400HK = "CoviSec ALD-400HK w/ Web Port";
	public static final String CAMERA_LTS_LTD_WEB = "LTS LTD2294HM w/ Web Port";

	static final int CAPABILITIES = 17;

	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		CameraProviderInterface.CompatibleMakeModel[] retList = {
				new CameraProviderInterface.CompatibleMakeModel("Rosewill", "Rosewill RSVA-1101 w/Web Port", CAMERA_ICANTEK_MUDVR_I),
				new CameraProviderInterface.CompatibleMakeModel("Swann", "Swann DVR8-2500", CAMERA_SWANN_DVR_WEB),
		};
		return retList;
	}
	
	static public class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCameraMake, String strCameraModel) {
			super(strCameraMake, strCameraModel, CAPABILITIES);
		}
	}

	/**
	 * -1 until a path first returns an image; after that the choice is fixed for this object, even
	 * if that path later fails.
	 */
	int _iImagePath = -1;

	public CameraICanTekMyDvrISeries(CameraProviderInterface cmp, String strUrlRoot, String strUsername, String strPassword) {
		super(cmp, strUrlRoot, strUsername, strPassword);
		// The map is created on the first construction and shared by every instance afterwards.
		if (g_lastCamInstance == null) {
			g_lastCamInstance = new HashMap<String, String>();
		}
	}

	WebCamUtils.CreateSocketResponse _s;
	/**
	 * Taken from the stream's response headers, with END_MARKER_BINARY as the default; each MJPEG
	 * frame read stops at it.
	 */
	byte[] endMarker;

	public Bitmap getBitmap0(int width, int height, boolean bForeground) {
		if (_s == null) {
			// A missing or non-numeric instance parses as 1, giving channel 0.
			int iInstance = StringUtils.toint(m_strCamInstance, 1) - 1;
			String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE0, iInstance);
			try {
				_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, (String) null, true);
				endMarker = CameraUtils.getEndMarkerFromHeaders(_s.getResponseHeadersMap(), END_MARKER_BINARY);
			} catch (Exception ex) {
				Log.d(TAG, "create mjpeg connection failed", ex);
			}
		}
		Bitmap retBitmap = null;
		if (_s != null) {
			int sampleSize = getScaleState().getScaleDown(bForeground);
			boolean bBadInput = false;
			try {
				InputStream in = _s.getInputStream();
				retBitmap = WebCamUtils.readBitmapFromInputStreamMjpeg(in, false, sampleSize, endMarker, null, 0);
				// reconnect if the byte after the frame is not the expected one
				if (retBitmap != null) {
					int iNextByte = in.read();
					if (iNextByte != 'J') {
						lostFocus();
					}
				}
				bBadInput = false;
			} catch (Exception ex) {
				bBadInput = true;
			}
			// A read error closes the stream so the next call reconnects.
			if (bBadInput) {
				lostFocus();
			}
			// The connection is kept only for foreground requests that produced a bitmap on a
			// thread that was not interrupted.
			if (!bForeground || (retBitmap == null) || Thread.currentThread().isInterrupted()) {
				lostFocus();
			}
		}
		return retBitmap;
	}

	/**
	 * Closes only the path-0 stream; the next getBitmap0 reconnects and reads the end marker again
	 * from the new headers.
	 */
	@Override public void lostFocus() {
		WebCamUtils.close(_s);
		_s = null;
	}

	public Bitmap getBitmap1(int width, int height, boolean bForeground) {
		// One independent HTTP request per call; this path keeps no state between calls.
		int iInstance = StringUtils.toint(m_strCamInstance, 1) - 1;
		String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE1, iInstance);
		int sampleSize = getScaleState().getScaleDown(bForeground);
		Bitmap retBitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), sampleSize);
		return retBitmap;
	}

	public Bitmap getBitmap2(int width, int height, boolean bForeground) {
		Bitmap retBitmap = null;
		try {
			// The finally below sets the version to "1.0", not back to the value it had before
			// this call.
			WebCamUtils.setThreadLocalHttpVersion("1.1");
			HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
			// If access cannot be started, null is returned and the end call is skipped; the outer
			// finally still resets the HTTP version.
			if (hostInfo.startSynchronizedAccess() == null) return null;
			try {
				// access per host is serialized; the last channel requested per host is remembered
				synchronized (hostInfo) {
					String instance = getCamInstance();
					String lastInstanceSet;
					// The map has its own lock because callers for other hosts use the same map.
					synchronized (g_lastCamInstance) {
						lastInstanceSet = g_lastCamInstance.get(m_strUrlRoot);
					}
					String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE2, instance);
					int sampleSize = getScaleState().getScaleDown(bForeground);
					retBitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), sampleSize);
					// after a channel switch, keep reloading for a while so a current image is returned
					if (lastInstanceSet == null || !lastInstanceSet.equals(instance)) {
						synchronized (g_lastCamInstance) {
							// The map is updated before the result is checked, so a failed first
							// load on a new channel still counts as switched and the next call
							// skips the wait.
							g_lastCamInstance.put(m_strUrlRoot, instance);
						}
						if (retBitmap != null) {
							// Reloads repeat until 1500 ms have passed or the thread is
							// interrupted; with 400 ms loads that is about four reloads, and the
							// result of the last load is returned even if it is null.
							long startTime = System.currentTimeMillis();
							while (true) {
								final int MAX_DELAY = 1500;
								if ((System.currentTimeMillis() - startTime) >= MAX_DELAY) break;
								retBitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), sampleSize);
								if (Thread.currentThread().isInterrupted()) break;
							}
						}
					}
				}
			} finally {
				hostInfo.endSynchronizedAccessViaUrlRoot();
			}
		} finally {
			WebCamUtils.setThreadLocalHttpVersion("1.0");
		}
		return retBitmap;
	}

	/**
	 * Keyed by m_strUrlRoot, holding the instance string last requested on that host.
	 */
	static HashMap<String, String> g_lastCamInstance;

	@Override public Bitmap getBitmap(int width, int height, boolean bForeground) {
		Bitmap retBitmap;
		// Example: if the stream fails and snapshot_m.html returns an image, _iImagePath becomes 1
		// and later calls go straight to getBitmap1; if all three fail, the next call probes
		// again.
		if (_iImagePath < 0) {
			retBitmap = getBitmap0(width, height, bForeground);
			if (retBitmap != null) {
				_iImagePath = 0;
			} else {
				retBitmap = getBitmap1(width, height, bForeground);
				if (retBitmap != null) {
					_iImagePath = 1;
				} else {
					retBitmap = getBitmap2(width, height, bForeground);
					if (retBitmap != null) {
						_iImagePath = 2;
					}
				}
			}
		} else {
			switch (_iImagePath) {
				case 0:
					retBitmap = getBitmap0(width, height, bForeground);
					break;
				case 1:
					retBitmap = getBitmap1(width, height, bForeground);
					break;
				case 2:
					retBitmap = getBitmap2(width, height, bForeground);
					break;
				default:
					retBitmap = null;
					break;
			}
		}
		return retBitmap;
	}

	/**
	 * Every make/model in this class reports that frames may need deinterlacing.
	 */
	@Override public boolean needsPossibleDeinterlace() { return true; }

}
