/*
 * Serves stills from /jpeg and a stream from /mjpeg under the URL root. Zoom, torch and focus are
 * driven by posting UpdateCameraConfiguration form data to /update with a 15 second timeout. The
 * current zoom level is scraped once from the /config page and kept in _iCurrZoom, so later steps
 * are computed locally.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;

public class CameraCloudSpyCam extends CameraStubMjpeg {
	public static final String CAMERA_CLOUD_SPY_CAM = "Cloud Spy Cam";

	static final int CAPABILITIES = 257;

	static final String URL_PATH_IMAGE = "/jpeg";
	static final String URL_PATH_MJPEG = "/mjpeg";

	static final ExtraButtons.EXTRA_LABEL g_extraLabels[] = new ExtraButtons.EXTRA_LABEL[] {
			ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS, ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
			ExtraButtons.EXTRA_LABEL.AUTO_FOCUS };

	public CameraCloudSpyCam(CameraProviderInterface iface, String ip, String un, String pw) {
		super(iface, ip, un, pw);
	}

	@Override
	protected String getJpegUrl(int iDesiredWidth, int iDesiredHeight, boolean bForeground) {
		return m_strUrlRoot + URL_PATH_IMAGE;
	}

	@Override
	protected String getMjpegUrl(int iDesiredWidth, int iDesiredHeight, boolean bForeground) {
		return m_strUrlRoot + URL_PATH_MJPEG;
	}

	/**
	 * Last known zoom level, -1 until read from /config. Once set it is never reread, so zoom
	 * changes made elsewhere are not seen.
	 */
	int _iCurrZoom = -1;

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM eZoom) {
		boolean ret = false;
		String strPost = null;

		// On first use it finds the "z" select and then the selected-option marker, and parses the
		// number after a quote in the five characters before that marker. On any miss the level
		// stays -1 and false is returned, so the next call tries again.
		if (_iCurrZoom < 0) {
			String strUrl = m_strUrlRoot + "/config";
			String strConfigData = WebCamUtils.loadWebCamTextManual(strUrl,
					getUsername(), getPassword(), 15000);

			if (strConfigData != null) {
				int iOffset = strConfigData.indexOf("<select name=\"z\"");

				if (iOffset > 0) {
					iOffset = strConfigData.indexOf("\"selected=selected>",
							iOffset);

					if (iOffset > 0) {
						strConfigData = strConfigData.substring(iOffset - 5,
								iOffset);

						String z = StringUtils.getValueBetween(strConfigData,
								"\"", null);

						_iCurrZoom = StringUtils.toint(z, -1);
					}
				}
			}

			if (_iCurrZoom < 0)
				return false;
		}

		// Zoom moves in steps of 10, clamped to 0..59: 55 zoomed in becomes 59, and 5 zoomed out
		// becomes 0. Any other direction leaves strPost null, and false is returned.
		switch (eZoom) {
		case IN:
			_iCurrZoom += 10;
			if (_iCurrZoom > 59)
				_iCurrZoom = 59;

			strPost = String.format("z=%1$d&name=UpdateCameraConfiguration",
					_iCurrZoom);
			break;
		case OUT:
			_iCurrZoom -= 10;
			if (_iCurrZoom < 0)
				_iCurrZoom = 0;
			strPost = String.format("z=%1$d&name=UpdateCameraConfiguration",
					_iCurrZoom);
			break;

		}

		if (strPost != null) {
			String strUrl = m_strUrlRoot + "/update";

			// The post result is not checked; true only means a request was sent.
			WebCamUtils.postWebCamTextManual(strUrl, getUsername(),
					getPassword(), 15000, strPost);
			ret = true;
		}

		return ret;
	}

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int index) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, index);
	}

	/**
	 * Only LIGHT_OPTIONS opens a submenu, listing the shared light labels; any other label gives
	 * null.
	 */
	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String extraButtonLabel) {
		ExtraButtons.EXTRA_LABEL[] ret = null;

		if (ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(extraButtonLabel)) {
			ret = ExtraButtons.g_extraLabelsLight;
		}

		return ret;
	}

	/**
	 * Maps the light and focus labels to their form fields; any other label sends nothing and
	 * returns false.
	 */
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL EL) {
		boolean bPost = true;

		String load = null;

		switch (EL) {

		case LIGHT_OFF:
			load="tm=off&name=UpdateCameraConfiguration";

			break;

		case LIGHT_ON:
			load="tm=torch&name=UpdateCameraConfiguration";

			break;
		case FOCUS_DECR:
			load="afo=turn-off&name=UpdateCameraConfiguration";

			break;
		case AUTO_FOCUS:
			load="afo=force-focus&name=UpdateCameraConfiguration";

			break;
		default:
			bPost = false;
			break;
		}

		if (bPost) {
			WebCamUtils.postWebCamTextManual(m_strUrlRoot+"/update", getUsername(), getPassword(), 15000, load);
		}

		return bPost;
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel, CAPABILITIES);
		}

	}
}
